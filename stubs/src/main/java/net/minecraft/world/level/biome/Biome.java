// Stand-in for Minecraft's Biome (no registry serves Minecraft): a named biome.
package net.minecraft.world.level.biome;

public record Biome(String name) {
}
