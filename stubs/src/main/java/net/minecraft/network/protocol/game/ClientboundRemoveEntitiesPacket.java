// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket (no registry serves Minecraft).
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntList;

public record ClientboundRemoveEntitiesPacket(IntList entityIds) {
}
