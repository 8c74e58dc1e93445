package io.github.evmefen.snappyblocks.mixin.compat;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Has no members or injectors, so applying it changes nothing in Minecraft.
 */
@Mixin(Minecraft.class)
public abstract class SodiumLightMixin {}
