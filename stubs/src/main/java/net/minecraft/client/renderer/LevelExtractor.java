// Stand-in for Minecraft's LevelExtractor (no registry serves Minecraft): records the block
// ranges marked for a rebuild.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

public class LevelExtractor {
    /** Each range as {x0, y0, z0, x1, y1, z1}. */
    public final List<int[]> dirty = new ArrayList<>();

    public void setBlocksDirty(int x0, int y0, int z0, int x1, int y1, int z1) {
        dirty.add(new int[] {x0, y0, z0, x1, y1, z1});
    }
}
