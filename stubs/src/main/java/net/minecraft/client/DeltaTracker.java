// Stand-in for Minecraft's DeltaTracker (no registry serves Minecraft): the partial tick a run sets.
package net.minecraft.client;

public class DeltaTracker {
    public float partialTick;

    /**
     * The argument is ignored here; the game's tracker can return a different partial tick
     * depending on it.
     */
    public float getGameTimeDeltaPartialTick(boolean ignoreFreeze) { return partialTick; }
}
