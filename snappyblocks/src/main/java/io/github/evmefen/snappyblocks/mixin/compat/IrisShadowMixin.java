/*
 * Adds popping blocks to Iris's shadow pass. When the shadow renderer's renderEntities returns, it
 * hands Pops a RenderPass built from the shadow pose stack, the renderer's own node storage and
 * the camera position that Iris passes in.
 */
package io.github.evmefen.snappyblocks.mixin.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyblocks.RenderPass;
import io.github.evmefen.snappyblocks.pop.Pops;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The shader pack's shadow pass: once Iris's shadow renderer has drawn the entities, the popping
 * and shaking blocks are drawn into it too, from Iris's camera position and into its node storage,
 * where blocklook replays its own copies' shadows.
 *
 * {@code require = 0}: absent without Iris.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
public abstract class IrisShadowMixin {
    /**
     * The shadow renderer's own storage, so the mod's shadows land in the same place as the shadow
     * pass's entities.
     */
    @Shadow(remap = false) @Final private SubmitNodeStorage submitNodeStorage;

    @Inject(method = "renderEntities", at = @At("RETURN"), remap = false, require = 0)
    private void snappy_blocks$shadows(@Coerce Object level, @Coerce Object dispatcher, PoseStack ps, float delta,
            @Coerce Object frustum, double x, double y, double z, CallbackInfoReturnable<Integer> cir) {
        // Only Pops submits shadows here. x, y and z become the pass's camera position.
        Pops.submitShadow(new RenderPass(ps, submitNodeStorage, new Vec3(x, y, z)));
    }
}
