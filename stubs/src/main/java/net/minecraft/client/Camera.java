// Stand-in for Minecraft's Camera (no registry serves Minecraft): a position a run sets.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 position = new Vec3(0, 0, 0);

    public Vec3 position() { return position; }
}
