// Stand-in for Minecraft's TagKey (no registry serves Minecraft): a named tag.
package net.minecraft.tags;

public record TagKey<T>(String name) {
}
