package io.github.evmefen.snappyblocks.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.evmefen.snappyblocks.pop.SodiumHidden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sodium reads each cell's packed light word through its light data cache. For a cell the
 * current build hides, the word is reopened from its neighbours' words, so the stand-in is lit
 * like open air rather than like the block it replaces. Other cells keep their word.
 *
 * {@code require = 0}: absent without Sodium.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess", remap = false)
public abstract class SodiumLightMixin {
    @Shadow(remap = false)
    public abstract int get(int x, int y, int z);

    @ModifyReturnValue(method = "get(III)I", at = @At("RETURN"), remap = false, require = 0)
    private int snappy_blocks$open(int word, int x, int y, int z) {
        return SodiumHidden.openWord(word, x, y, z, this::get);
    }
}
