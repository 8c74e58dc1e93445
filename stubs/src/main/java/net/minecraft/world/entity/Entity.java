// Stand-in for Minecraft's Entity (no registry serves Minecraft): keeps its id, position, motion,
// facing and flags as set; no physics.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    public double xo;
    public double yo;
    public double zo;
    private double x;
    private double y;
    private double z;
    private Vec3 motion = new Vec3(0, 0, 0);
    private float xRot;
    private float yRot;
    private boolean onGround;
    public boolean removed;
    public boolean inWater;
    public boolean silent;
    public float eyeHeight = 1.62F;

    public int getId() { return id; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    /** Moves the entity, keeping the old position as the previous tick's. */
    public void setPos(double x, double y, double z) {
        // Minecraft's setPos leaves xo, yo and zo alone; only this stub moves them here.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }

    public double distanceToSqr(Vec3 v) { return position().distanceToSqr(v); }

    public Vec3 getDeltaMovement() { return motion; }

    public void setDeltaMovement(Vec3 v) { motion = v; }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isRemoved() { return removed; }

    public boolean isInWater() { return inWater; }

    /**
     * Always false in this stub; Minecraft tracks contact with lava.
     */
    public boolean isInLava() { return false; }

    public boolean isSilent() { return silent; }

    public float getEyeHeight() { return eyeHeight; }

    public Vec3 getEyePosition() { return new Vec3(x, y + eyeHeight, z); }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    /** The unit vector the entity looks along, from its yaw and pitch in degrees. */
    public Vec3 getLookAngle() {
        double p = Math.toRadians(xRot), yw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yw) * Math.cos(p), -Math.sin(p), Math.cos(yw) * Math.cos(p));
    }

    /** The horizontal face the entity looks toward. */
    public Direction getDirection() {
        int q = Math.floorMod(Math.round(yRot / 90.0F), 4);
        return new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[q];
    }
}
