// Stand-in for Minecraft's ClientboundAddEntityPacket (no registry serves Minecraft): an entity's
// id, type and position.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.EntityType;

public record ClientboundAddEntityPacket(int getId, EntityType<?> getType, double getX, double getY, double getZ) {
}
