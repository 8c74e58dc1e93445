package io.github.evmefen.snappyblocks.mixin.compat;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Applies no changes; the mixin class is kept empty.
 */
@Mixin(Minecraft.class)
public abstract class SodiumOldLightMixin {
}
