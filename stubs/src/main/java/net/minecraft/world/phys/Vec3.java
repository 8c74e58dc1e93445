// Stand-in for Minecraft's Vec3 (no registry serves Minecraft): a double triple.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atCenterOf(Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5); }

    public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
