/*
 * Records the block and face of each item use at the head of useItemOn, so that Pops knows which
 * face a block placed next gets to spring from.
 */
package io.github.evmefen.snappyblocks.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import io.github.evmefen.snappyblocks.pop.Pops;

import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

//the face the player uses an item on, so a block placed against it springs from that face
@Mixin(targets = "net.minecraft.client.multiplayer.MultiPlayerGameMode")
public abstract class MultiPlayerGameModeMixin {

    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void snappy_blocks$clicked(CallbackInfoReturnable<?> cir, @Local(argsOnly = true) BlockHitResult hit) {
        // Every use is recorded, including one that ends up placing nothing.
        Pops.clickedFace(hit.getBlockPos(), hit.getDirection());
    }
}
