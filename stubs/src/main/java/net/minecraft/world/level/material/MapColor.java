// Stand-in for Minecraft's MapColor (no registry serves Minecraft): an RGB colour.
package net.minecraft.world.level.material;

public class MapColor {
    public final int col;

    public MapColor(int col) {
        this.col = col;
    }
}
