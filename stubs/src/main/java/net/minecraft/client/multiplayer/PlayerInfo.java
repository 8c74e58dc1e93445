// Stand-in for Minecraft's PlayerInfo (no registry serves Minecraft): a player's latency.
package net.minecraft.client.multiplayer;

public record PlayerInfo(int getLatency) {
}
