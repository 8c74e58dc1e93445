// Stand-in for Minecraft's LivingEntity (no registry serves Minecraft): an entity that may be a
// spectator.
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    public boolean spectator;

    public boolean isSpectator() { return spectator; }
}
