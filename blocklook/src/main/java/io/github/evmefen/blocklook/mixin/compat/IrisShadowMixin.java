package io.github.evmefen.blocklook.mixin.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.blocklook.LookPass;
import io.github.evmefen.blocklook.Shadows;

import net.minecraft.client.renderer.SubmitNodeStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Soft-dep: replays look-copy shadows after Iris's shadow renderer has drawn entities.
 *  {@code @Pseudo} + {@code require = 0} keep this inert when Iris or the method is
 *  absent, and {@code remap = false} because the targets are Iris members, not MC symbols. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
public abstract class IrisShadowMixin {
    @Shadow(remap = false) @Final private SubmitNodeStorage submitNodeStorage;

    @Inject(
        method = "renderEntities",
        require = 0,
        remap = false,
        at = @At("RETURN"))
    private void profet_blocklook$shadows(
        @Coerce Object level, @Coerce Object dispatcher, PoseStack ps, float delta,
        @Coerce Object frustum, double x, double y, double z,
        CallbackInfoReturnable<Integer> cir
    ) {
        // This runs at RETURN, after Iris has drawn entities into the shadow pass. It reuses
        // Iris's x, y, z and its node storage, and leaves the returned count unchanged.
        Shadows.replay(ps, x, y, z, LookPass.shadow(submitNodeStorage));
    }
}
