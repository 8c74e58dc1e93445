package io.github.evmefen.blocklook.mixin;

import io.github.evmefen.blocklook.Journal;

import java.util.function.BooleanSupplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the journal each real block change as it reaches the client, and each client tick. */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {
    /** A block write that changed the state calls this with the states before and after. */
    @Inject(method = "setBlocksDirty", at = @At("HEAD"))
    private void profet_blocklook$changed(BlockPos pos, BlockState old, BlockState now, CallbackInfo ci) {
        Journal.changed((ClientLevel) (Object) this, pos, old, now);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void profet_blocklook$tick(BooleanSupplier haveTime, CallbackInfo ci) {
        Journal.tick((ClientLevel) (Object) this);
    }
}
