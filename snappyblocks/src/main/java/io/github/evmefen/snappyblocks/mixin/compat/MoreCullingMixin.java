package io.github.evmefen.snappyblocks.mixin.compat;

import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.SodiumHidden;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MoreCulling decides whether to draw each face of a block by handing
 * {@code BlockState.skipRendering} the neighbour's state. Where the current build hides the
 * neighbour, the face is answered here against the neighbour's stand-in state instead, so the
 * face culls the same way the mesher draws it. Every other face runs through MoreCulling's own
 * code.
 *
 * {@code require = 0}: absent without MoreCulling.
 */
@Pseudo
@Mixin(targets = "ca.fxco.moreculling.utils.CullingUtils", remap = false)
public abstract class MoreCullingMixin {

    @Inject(method = "shouldDrawSideCulling", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void snappy_blocks$hidden(BlockState thisState, BlockState sideState, BlockGetter world,
            BlockPos thisPos, Direction side, BlockPos sidePos, CallbackInfoReturnable<Boolean> cir) {
        // The hidden set is keyed by BlockPos.asLong of the neighbour's position. Only hidden
        // neighbours are taken over here.
        if (SodiumHidden.hides(sidePos.asLong())) {
            cir.setReturnValue(!thisState.skipRendering(Hidden.standIn(sideState), side));
        }
    }
}
