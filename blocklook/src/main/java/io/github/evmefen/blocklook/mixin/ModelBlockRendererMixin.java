/*
 * Hooks vanilla block tessellation for look copies. When the level passed in is a LookView, face
 * culling is forced on if its copy culls, and tesselateBlock publishes the copy in
 * BlockLook.current so buffer hooks can tag its vertices, clearing it and untagging the copy on
 * return.
 */
package io.github.evmefen.blocklook.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.evmefen.blocklook.BlockLook;
import io.github.evmefen.blocklook.LookView;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.ModelBlockRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockRendererMixin {
    @ModifyExpressionValue(method = "shouldRenderFace", at = @At(value = "FIELD",
        target = "Lnet/minecraft/client/renderer/block/ModelBlockRenderer;cull:Z"))
    private boolean profet_blocklook$cullAtRest(boolean cull, @Local(argsOnly = true) BlockAndTintGetter level) {
        // ORs into the renderer's own cull flag, so ordinary levels keep vanilla behaviour and
        // this can only add culling, never remove it.
        return cull || level instanceof LookView view && view.lookCopy().culls();
    }

    /** While a copy's block is tessellated, it is the copy whose vertices are being built. */
    @Inject(method = "tesselateBlock", require = 0, at = @At("HEAD"))
    private void profet_blocklook$begin(CallbackInfo ci, @Local(argsOnly = true) BlockAndTintGetter level) {
        if (level instanceof LookView view) BlockLook.current = view.lookCopy();
    }

    @Inject(method = "tesselateBlock", require = 0, at = @At("RETURN"))
    private void profet_blocklook$end(CallbackInfo ci, @Local(argsOnly = true) BlockAndTintGetter level) {
        if (level instanceof LookView view) {
            // Cleared on return so blocks from ordinary levels tessellated afterwards are not
            // tagged as this copy.
            BlockLook.current = null;
            view.lookCopy().untagAll();
        }
    }
}
