// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (no registry serves Minecraft).
package net.minecraft.network.protocol.game;

public record ClientboundContainerSetSlotPacket(int getContainerId, int getSlot) {
}
