package io.github.evmefen.snappyblocks.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.evmefen.snappyblocks.pop.SodiumHidden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@link SodiumLightMixin} for Sodium's light data cache in its older package.
 *
 * {@code require = 0}: absent without such a Sodium.
 */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess", remap = false)
public abstract class SodiumOldLightMixin {
    @Shadow(remap = false)
    public abstract int get(int x, int y, int z);

    @ModifyReturnValue(method = "get(III)I", at = @At("RETURN"), remap = false, require = 0)
    private int snappy_blocks$open(int word, int x, int y, int z) {
        return SodiumHidden.openWord(word, x, y, z, this::get);
    }
}
