package io.github.evmefen.snappyblocks.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Minecraft.class)
public abstract class SectionMeshLiveMixin {
}
