/*
 * Watches client-level block writes and a few level callbacks and reports them to Probe, Pops,
 * Bursts, Pulses and Rtt. Each tracked write is bracketed. A HEAD hook pushes the block state at
 * the position onto a per-level stack, and the matching end hook polls it, so the before and after
 * states can be compared and only real changes are forwarded. Ordinary setBlock writes carry
 * whether a prediction is open on the handler, while server-verified writes always report false.
 * The sound, hit, level-event and acknowledgement hooks pass their arguments straight through.
 */
package io.github.evmefen.snappyblocks.mixin;

import io.github.evmefen.snappyblocks.Probe;
import io.github.evmefen.snappyblocks.Rtt;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    /**
     * Shadowed so the return hook can ask whether the current write happens inside a prediction.
     */
    @Shadow @Final private BlockStatePredictionHandler blockStatePredictionHandler;

    /**
     * For setBlock this is touched only on the main thread; an empty stack makes the end hooks
     * return without reporting anything.
     */
    @Unique private final ArrayDeque<BlockState> snappy_blocks$old = new ArrayDeque<>();

    //a stack rather than a single field: setBlock calls can nest, and each return must pair with its own head
    @Inject(method = "setBlock", at = @At("HEAD"))
    private void snappy_blocks$before(BlockPos pos, BlockState state, int flags, int limit,
            CallbackInfoReturnable<Boolean> cir) {
        // Both setBlock hooks use the same thread test, so a skipped push is never followed by a
        // poll that would take another write's state.
        if (!Minecraft.getInstance().isSameThread()) {
            return;
        }
        snappy_blocks$old.push(((ClientLevel) (Object) this).getBlockState(pos));
    }

    @Inject(method = "setBlock", at = @At("RETURN"))
    private void snappy_blocks$after(BlockPos pos, BlockState state, int flags, int limit,
            CallbackInfoReturnable<Boolean> cir) {
        if (!Minecraft.getInstance().isSameThread()) {
            //off-thread writes are not tracked
            return;
        }
        BlockState old = snappy_blocks$old.poll();
        // Nothing is reported when setBlock returned false, or when the new state is the very same
        // instance as the old one.
        if (old == null || !cir.getReturnValueZ() || old == state) {
            return;
        }
        // Read when the write returns, so the flag reflects whether the handler has an open
        // prediction while this change is applied.
        boolean predicted = this.blockStatePredictionHandler.isPredicting();
        Probe.blockChanged(pos, old, state, predicted);
        Pops.blockChanged(pos, old, state, predicted);
        Bursts.blockChanged(pos, old, state);
    }

    //server-verified state is reported as a change of its own, compared against what was there before
    @Inject(method = "setServerVerifiedBlockState", at = @At("HEAD"))
    private void snappy_blocks$serverBefore(BlockPos pos, BlockState state, int flags, CallbackInfo ci) {
        snappy_blocks$old.push(((ClientLevel) (Object) this).getBlockState(pos));
    }

    @Inject(method = "setServerVerifiedBlockState", at = @At("TAIL"))
    private void snappy_blocks$serverAfter(BlockPos pos, BlockState state, int flags, CallbackInfo ci) {
        BlockState old = snappy_blocks$old.poll();
        // Reads what the level holds after the call rather than the argument, so the report
        // matches the state actually applied.
        BlockState now = ((ClientLevel) (Object) this).getBlockState(pos);
        if (old == null || old == now) {
            return;
        }
        Probe.blockChanged(pos, old, now, false);
        Pops.blockChanged(pos, old, now, false);
        Bursts.blockChanged(pos, old, now);
    }

    @Inject(method = "syncBlockState", at = @At("HEAD"))
    private void snappy_blocks$syncBefore(BlockPos pos, BlockState state, Vec3 playerPos, CallbackInfo ci) {
        // Raised for the duration of syncBlockState so code reached from inside it can tell it is
        // part of a sync; the RETURN hook lowers it again.
        Probe.syncing = true;
    }

    @Inject(method = "syncBlockState", at = @At("RETURN"))
    private void snappy_blocks$syncAfter(BlockPos pos, BlockState state, Vec3 playerPos, CallbackInfo ci) {
        Probe.syncing = false;
    }

    @Inject(
            method = "playSeededSound(Lnet/minecraft/world/entity/Entity;DDDLnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V",
            at = @At("HEAD")
    )
    private void snappy_blocks$sound(Entity except, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch, long seed, CallbackInfo ci) {
        //one chokepoint for every positioned sound
        Pops.sound(x, y, z, sound.value());
    }

    /**
     * Fires at the start of the hit effects with the hit block and face, before vanilla spawns its
     * particles.
     */
    @Inject(method = "addBreakingBlockEffects", at = @At("HEAD"))
    private void snappy_blocks$hit(BlockPos pos, Direction direction, boolean withSound, CallbackInfo ci) {
        //only hits that play a sound count
        if (withSound) {
            Pulses.hit(pos, direction);
        }
    }

    //a block destroyed (2001) starts a burst once its block change is seen too
    @Inject(method = "levelEvent", at = @At("HEAD"))
    private void snappy_blocks$levelEvent(Entity source, int type, BlockPos pos, int data, CallbackInfo ci) {
        // Probe sees every level event, and Bursts gets the same raw type, position and data.
        Probe.levelEvent(type, pos, data);
        Bursts.levelEvent(type, pos, data);
    }

    @Inject(method = "handleBlockChangedAck", at = @At("HEAD"))
    private void snappy_blocks$ack(int sequence, CallbackInfo ci) {
        // Closes the round trip opened in BlockStatePredictionHandlerMixin, which hands Rtt the
        // sequence a prediction started with.
        Rtt.acked(sequence);
    }
}
