// Stand-in for Minecraft's VoxelShape (no registry serves Minecraft): a shape held as one box,
// or none.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB box;

    public VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() { return box == null; }

    public AABB bounds() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }
}
