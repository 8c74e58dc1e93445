package io.github.evmefen.snappyblocks.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin targeting {@code Minecraft}; it adds no members or injections.
 */
@Mixin(Minecraft.class)
public abstract class SectionCompilerNeoForgeMixin {}
