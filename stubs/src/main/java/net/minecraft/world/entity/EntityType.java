// Stand-in for Minecraft's EntityType (no registry serves Minecraft): a named entity type.
package net.minecraft.world.entity;

public record EntityType<T extends Entity>(String name) {
}
