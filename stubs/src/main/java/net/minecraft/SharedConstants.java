// Stand-in for Minecraft's SharedConstants (no registry serves Minecraft): the game's version.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }

    /**
     * A new record with a fixed name on each call; Minecraft gives the version data built into the
     * game.
     */
    public static Version getCurrentVersion() { return new Version("stand-in"); }

    public record Version(String name) {
    }
}
