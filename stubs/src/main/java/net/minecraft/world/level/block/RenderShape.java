// Stand-in for Minecraft's RenderShape (no registry serves Minecraft).
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
