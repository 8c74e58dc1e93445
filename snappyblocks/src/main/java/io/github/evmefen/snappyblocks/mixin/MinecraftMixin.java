/*
 * Forwards three client events to the mod: the end of every client tick, each replacement of the
 * level, and each press of the drop key just before the player's drop call.
 */
package io.github.evmefen.snappyblocks.mixin;

import io.github.evmefen.snappyblocks.SnappyBlocks;
import io.github.evmefen.snappyblocks.item.ItemFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * the client's own heartbeat: ticks the mod, tells it when the level is replaced or cleared, and
 * when the drop key throws an item
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void snappy_blocks$tick(CallbackInfo ci) {
        // The instance is cast through Object because at compile time the mixin class is not a
        // subtype of Minecraft.
        SnappyBlocks.onClientTick((Minecraft) (Object) this);
    }

    //HEAD, so the effects of the old level are dropped before the new one is in place
    @Inject(method = "updateLevelInEngines", at = @At("HEAD"))
    private void snappy_blocks$level(ClientLevel level, CallbackInfo ci) {
        // Runs at the head of every call, including one that clears the level, so each change
        // starts the mod from empty.
        SnappyBlocks.onLevelChange();
    }

    /**
     * right before the key's drop call, so the press is remembered before the thrown item entity
     * arrives
     */
    @Inject(method = "handleKeybinds", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;drop(Z)Z"))
    private void snappy_blocks$drop(CallbackInfo ci) {
        // Fires at the drop call inside handleKeybinds, so a press that never reaches that call
        // records nothing.
        ItemFx.dropPressed((Minecraft) (Object) this);
    }
}
