// Stand-in for Minecraft's ClientboundSetEntityDataPacket (no registry serves Minecraft).
package net.minecraft.network.protocol.game;

public record ClientboundSetEntityDataPacket(int id) {
}
