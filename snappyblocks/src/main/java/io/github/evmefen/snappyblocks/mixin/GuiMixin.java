/*
 * Skips the hotbar draw for any stack that Ghosts reports as hidden, by cancelling renderSlot at
 * its head.
 */
package io.github.evmefen.snappyblocks.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import io.github.evmefen.snappyblocks.item.Ghosts;

import net.minecraft.client.gui.Gui;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

//a hotbar slot whose item is still flying in is drawn empty until the flight lands
@Mixin(Gui.class)
public abstract class GuiMixin {

    @Inject(method = "renderSlot", at = @At("HEAD"), cancellable = true)
    private void snappy_blocks$hidden(CallbackInfo ci, @Local(argsOnly = true) ItemStack stack) {
        // Cancelling at HEAD skips the whole rest of renderSlot for this stack. Slots holding any
        // other stack draw as usual.
        if (Ghosts.hiddenSlot(stack)) {
            ci.cancel();
        }
    }
}
