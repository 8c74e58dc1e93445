package io.github.evmefen.blocklook.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.github.evmefen.blocklook.LookView;

import net.minecraft.client.renderer.block.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Indigo's model-cull gate, the counterpart of ModelBlockRendererMixin.
 *  Target resolved by string; {@code require = 0} on the injector so missing
 *  members leave Indigo's own cull unchanged. */
@Mixin(targets = "net.fabricmc.fabric.impl.client.indigo.renderer.render.AltModelBlockRendererImpl")
public abstract class IndigoCullMixin {
    /**
     * This reads whichever level the Indigo renderer currently holds, since the injector captures
     * no locals.
     */
    @Shadow private BlockAndTintGetter level;

    /**
     * Both methods read cull. require = 0 means a missing one is skipped without failing the whole
     * mixin.
     */
    @ModifyExpressionValue(
        method = {"tesselateBlock", "transform"},
        require = 0,
        at = @At(value = "FIELD",
            target = "Lnet/fabricmc/fabric/impl/client/indigo/renderer/render/AltModelBlockRendererImpl;cull:Z"))
    private boolean profet_blocklook$cullAtRest(boolean cull) {
        // This uses the same rule as ModelBlockRendererMixin: it can only turn culling on, and
        // only for a LookView.
        return cull || level instanceof LookView view && view.lookCopy().culls();
    }
}
