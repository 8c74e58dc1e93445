// Stand-in for Minecraft's Particle (no registry serves Minecraft): a particle's position,
// motion, age and box; a tick ages it and moves it by its motion, with no collisions.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean removed;
    protected int age;
    protected int lifetime = 20;
    protected float gravity;
    protected float friction = 0.98F;
    protected float roll;
    protected float oRoll;
    protected final RandomSource random = RandomSource.create();
    private boolean stoppedByCollision;
    private AABB box;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.xo = this.x = x;
        this.yo = this.y = y;
        this.zo = this.z = z;
        this.box = new AABB(x - 0.1, y, z - 0.1, x + 0.1, y + 0.2, z + 0.1);
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            removed = true;
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    public void move(double dx, double dy, double dz) {
        // Shifts the box by the whole step, with no collision against blocks, and never sets
        // onGround or stoppedByCollision. Minecraft instead stops a particle that has physics at
        // block shapes.
        setBoundingBox(new AABB(box.minX + dx, box.minY + dy, box.minZ + dz, box.maxX + dx, box.maxY + dy, box.maxZ + dz));
        setLocationFromBoundingbox();
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    protected void setSize(float w, float h) {
        box = new AABB(x - w / 2, box.minY, z - w / 2, x + w / 2, box.minY + h, z + w / 2);
    }

    public AABB getBoundingBox() { return box; }

    public void setBoundingBox(AABB box) { this.box = box; }

    protected void setLocationFromBoundingbox() {
        x = (box.minX + box.maxX) / 2.0;
        y = box.minY;
        z = (box.minZ + box.maxZ) / 2.0;
    }

    protected int getLightCoords(float pt) { return LightCoordsUtil.getLightCoords(level, BlockPos.containing(x, y, z)); }
}
