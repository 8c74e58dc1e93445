/*
 * Keeps a drop held by a break burst out of the frame. At the head of shouldRender it asks Bursts
 * whether the entity is hidden, and if so it answers false before any of the dispatcher's own
 * checks run.
 */
package io.github.evmefen.snappyblocks.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import io.github.evmefen.snappyblocks.burst.Bursts;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

//a drop that a break burst holds is not drawn until the burst lets it out of the block
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void snappy_blocks$held(CallbackInfoReturnable<Boolean> cir, @Local(argsOnly = true) Entity entity) {
        // Only a true answer changes the result. Every other entity goes through the original
        // visibility tests unchanged.
        if (Bursts.hidden(entity)) {
            cir.setReturnValue(false);
        }
    }
}
