package io.github.evmefen.snappyblocks.mixin;

import io.github.evmefen.snappyblocks.Rtt;

import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

//reads the sequence a prediction was just started with, so the round trip can be timed
@Mixin(BlockStatePredictionHandler.class)
public abstract class BlockStatePredictionHandlerMixin {

    /**
     * read at RETURN, so the sequence is whatever startPredicting left it at; Rtt.acked later
     * matches on that same number
     */
    @Inject(method = "startPredicting", at = @At("RETURN"))
    private void snappy_blocks$sent(CallbackInfoReturnable<BlockStatePredictionHandler> cir) {
        Rtt.sent(cir.getReturnValue().currentSequence());
    }
}
