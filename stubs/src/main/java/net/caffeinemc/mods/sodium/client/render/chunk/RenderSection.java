// Stand-in for Sodium's RenderSection (no registry serves Sodium): a section's coordinates, as
// the compat mixins read them.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSection {
    private final int x;
    private final int y;
    private final int z;

    public RenderSection(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getChunkX() { return x; }

    public int getChunkY() { return y; }

    public int getChunkZ() { return z; }
}
