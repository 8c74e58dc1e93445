// Stand-in for Minecraft's TickRateManager (no registry serves Minecraft): the game always runs
// normally here.
package net.minecraft.world;

public class TickRateManager {
    public boolean runsNormally() { return true; }
}
