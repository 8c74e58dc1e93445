// Stand-in for Minecraft's ChunkSectionLayer (no registry serves Minecraft).
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer { SOLID, CUTOUT, TRANSLUCENT }
