package io.github.evmefen.snappyblocks.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.evmefen.snappyblocks.pop.ShaderPack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sodium's non-terrain block renderer shades a quad by {@code mulRGB}-ing its colour by a
 * brightness. While {@code ShaderPack.aoCopy} is set, the brightness (clamped to 0..1) scales the
 * colour's alpha byte instead and the RGB is left untouched; otherwise Sodium's multiply runs.
 *
 * {@code require = 0}: the target is optional.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.frapi.render.NonTerrainBlockRenderContext", remap = false)
public abstract class SodiumNonTerrainAoMixin {
    @WrapOperation(method = "shadeQuad", remap = false, require = 0,
        at = @At(value = "INVOKE", remap = false,
            target = "Lnet/caffeinemc/mods/sodium/api/util/ColorARGB;mulRGB(IF)I"))
    private int snappy_blocks$aoAlpha(int color, float ao, Operation<Integer> original) {
        if (!ShaderPack.aoCopy) return original.call(color, ao);
        // The >>> keeps the sign bit out of the alpha byte. For example, colour 0x80FFFFFF with ao
        // 0.5 gives round(0.5 × 128) = 64, so the result is 0x40FFFFFF. An ao of 1.3 is clamped to
        // 1 and leaves the alpha at 128.
        int alpha = Math.round(Math.max(0.0f, Math.min(1.0f, ao)) * ((color >>> 24) & 0xFF));
        // The low 24 bits are kept as they are, so only the alpha byte changes.
        return (alpha << 24) | (color & 0xFFFFFF);
    }
}
