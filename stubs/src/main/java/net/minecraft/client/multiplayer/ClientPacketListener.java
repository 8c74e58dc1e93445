// Stand-in for Minecraft's ClientPacketListener (no registry serves Minecraft): the connection's
// player list.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> players = new HashMap<>();

    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
}
