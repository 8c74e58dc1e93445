package io.github.evmefen.snappyblocks.mixin.compat;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyblocks.Probe;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flerovium draws block breaking through its own renderBreakingTexture. The Pop and Pulse
 * transforms are applied to the crack's pose so it follows the animated block. Probe counts
 * each call. @Pseudo so the mixin is inert without Flerovium.
 */
@Pseudo
@Mixin(targets = "com.moepus.flerovium.functions.BlockBreaking.BlockBreakingRenderer", remap = false)
public abstract class FleroviumCrackMixin {
    /**
     * argsOnly picks the parameters by type, so the target must have exactly one PoseStack and one
     * BlockPos parameter. require = 0 lets the mixin apply nothing if the method is not found.
     */
    @Inject(method = "renderBreakingTexture", at = @At("HEAD"), remap = false, require = 0)
    private static void snappy_blocks$crack(CallbackInfo ci, @Local(argsOnly = true) PoseStack ps, @Local(argsOnly = true) BlockPos pos) {
        Probe.cracks++;
        // Both transforms edit the pose in place at HEAD, so Flerovium's own draw uses the shifted
        // pose. The Pop transform is applied before the Pulse one.
        Pops.transform(ps, pos);
        Pulses.transformCrack(ps, pos);
    }
}
