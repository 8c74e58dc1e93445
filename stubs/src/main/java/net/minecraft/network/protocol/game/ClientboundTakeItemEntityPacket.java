// Stand-in for Minecraft's ClientboundTakeItemEntityPacket (no registry serves Minecraft).
package net.minecraft.network.protocol.game;

public record ClientboundTakeItemEntityPacket(int getItemId, int getPlayerId, int getAmount) {
}
