package io.github.evmefen.snappyblocks.burst;

import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.Tune;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** One chip of the crumble burst: a flat tile that flies, skips, and rocks where it lands. */
public final class Chip extends TerrainParticle {
    /** How a crumbling block typically falls apart. */
    public enum Material {
        /**
         * Arguments run speed, lift, gravity, friction, bounce, skid, which is not the field
         * order. GLASS therefore falls at 1.10 gravity, keeps 0.98 drag, rebounds 0.7 and skids
         * 1.15.
         */
        PLAIN  (1.0, 1.0, 1.00, 0.98f, 0.55, 0.85), // chippy, chunky debris
        GLASS  (1.3, 0.35, 1.10, 0.98f, 0.7, 1.15), // glassy shards: far flung, flat arc, skate long
        LEAVES (0.7, 0.80, 0.18, 0.90f, 0.0, 1.00), // dead leaves: high tumbling drift, no rebound, simmer down
        GRANULAR(0.8, 0.60, 1.70, 0.98f, 0.0, 1.00), // sand and gravel: heavy, no rebound
        WOOL   (0.55, 0.80, 0.80, 0.94f, 0.25, 0.5); // soft and woolly: light, soft rebound, slows sliding

        final double speed;
        final double lift;
        final double bounce;
        final double skid;
        final float gravity;
        final float friction;

        Material(double speed, double lift, double gravity, float friction, double bounce, double skid) {
            this.speed = speed;
            this.lift = lift;
            this.gravity = (float) gravity;
            this.friction = friction;
            this.bounce = bounce;
            this.skid = skid;
        }

        /**
         * Only the vertical part gets lift. GLASS turns (1, 1, 1) into (1.3, 0.455, 1.3), a
         * flatter arc.
         */
        public double[] speed(double xd, double yd, double zd) {
            return new double[] {xd * speed, yd * speed * lift, zd * speed};
        }

        /** Fall rate multiplier. */
        public float gravity() {
            return gravity;
        }

        /** Airborne drag multiplier. */
        public float friction() {
            return friction;
        }

        /** Horizontal fling kept on each landing. */
        public double skid() {
            return skid;
        }

        // Picked from the block's tags and sound type, not from its textures.
        public static Material of(BlockState state) {
            // The leaves tag is checked before the sound type, so a leaf block always counts as
            // LEAVES whatever its sound.
            if (state.is(BlockTags.LEAVES)) {
                return LEAVES;
            }
            SoundType s = state.getSoundType();
            if (s == SoundType.GLASS) {
                return GLASS;
            }
            if (s == SoundType.SAND
                    || s == SoundType.GRAVEL
                    || s == SoundType.SUSPICIOUS_SAND
                    || s == SoundType.SUSPICIOUS_GRAVEL) {
                return GRANULAR;
            }
            if (s == SoundType.WOOL) {
                return WOOL;
            }
            return PLAIN;
        }
    }

    static final String BOUNCE = Tune.def("chip.bounce", 1.0);
    static final String SPIN = Tune.def("chip.spin", 0.30);
    /** Most skips a chip makes. */
    public static final int BOUNCES = 2;
    /** Below this fall speed a landing is ground, not a one-more-skip. */
    public static final double BOUNCE_MIN = 0.08;
    /** Base quad size, before the size factor. */
    public static final float BASE = 0.075f;
    public static final float FADE_TICKS = 6.0f;

    /** Running counters: skips, chips stopped under a ceiling, chips hung there, shrinking frames. */
    public static int bounced, roofed, hung, shrunk;

    private int still;
    private Material material = Material.PLAIN;
    private int bounces;
    private float spin;

    public Chip(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xd,
            double yd,
            double zd,
            BlockState state,
            BlockPos pos) {
        // The parent gets zero speed and the given velocity is set afterwards, so the chip keeps
        // exactly the velocity it was given.
        super(level, x, y, z, 0.0D, 0.0D, 0.0D, state, pos);
        setParticleSpeed(xd, yd, zd);
    }

    /**
     * Landing response: the fall reversed, scaled by material bounce and the Bounce setting, and
     * tamed by Calm Mode; returns 0 once the skips are used up or the fall is too slow.
     */
    public static double bounce(Material mat, double fall, int bounces) {
        // With a fall of -0.2 on PLAIN at Bounce 1.0 and Calm Mode off, the chip rises at 0.11. A
        // fall of -0.05 gives 0, and so does every landing once two skips are used.
        return bounces >= BOUNCES || fall > -BOUNCE_MIN
                ? 0.0
                : -fall * mat.bounce * Tune.get(BOUNCE) * (Config.get().calm ? 0.3 : 1.0);
    }

    /**
     * Roll speed for a signed random value, by the Spin setting, kept away from zero, and quieted
     * by Calm Mode through {@link Config#amplitude()}.
     */
    public static float spin(double r) {
        // r in [-0.5, 0.5) becomes a magnitude of 0.5 to 1.0, so the roll never nears zero. At r =
        // 0.1 and Spin 0.30, with amplitude 1, this is 0.18 rad per tick.
        return (float) (Tune.get(SPIN) * (r < 0.0 ? r - 0.5 : r + 0.5) * Config.get().amplitude());
    }

    @Override
    public void tick() {
        // The fall speed is taken before super.tick, because landing zeroes yd. The 0.04 * gravity
        // step matches the parent's per-tick pull.
        double fall = this.yd - 0.04 * this.gravity;
        // Ground state is read before the move, so a landing is seen only on the tick it happens.
        boolean wasOnGround = this.onGround;
        super.tick();
        // An airborne chip whose y did not change is pressed against something above. roofed
        // counts it on the first such tick, hung on the fifth.
        if (!this.onGround && this.y == this.yo && !this.removed) {
            if (++this.still == 1) {
                roofed++;
            }
            if (this.still == 5) {
                hung++;
            }
        } else {
            this.still = 0;
        }
        if (!wasOnGround && this.onGround) {
            double up = bounce(this.material, fall, this.bounces);
            if (up > 0.0) {
                this.bounces++;
                bounced++;
                this.yd = up;
                // Dividing by 0.7 means a skid above 0.7 speeds the chip up on a skip. GLASS gives
                // 1.15 / 0.7 ≈ 1.64, WOOL gives about 0.71.
                this.xd *= this.material.skid / 0.7;
                this.zd *= this.material.skid / 0.7;
                // Clearing onGround keeps the chip airborne, so the roll below keeps spinning
                // after the skip.
                this.onGround = false;
                // Each skip damps the spin.
                this.spin *= 0.6f;
            }
        }
        // The previous roll is saved before it changes, so the roll is interpolated between
        // frames.
        this.oRoll = this.roll;
        if (!this.onGround) {
            this.roll += this.spin;
        } else {
            this.roll = rest(this.roll);
        }
    }

    /**
     * The chip edges half way to the nearest quarter turn each tick, so the final settle never snaps.
     */
    public static float rest(float roll) {
        float quarter = (float) (Math.PI / 2.0);
        // At roll 1.0 the nearest quarter turn is 1.5708, so the roll moves to 1.2854. The gap
        // halves every tick.
        return roll + (Math.round(roll / quarter) * quarter - roll) * 0.5f;
    }

    @Override
    public float getQuadSize(float a) {
        return super.getQuadSize(a) * shrink(this.lifetime, this.age + a, FADE_TICKS);
    }

    /** Decay instead of a hard pop: linear down to zero over the last {@code fadeTicks}. */
    public static float shrink(int lifetime, float age, float fadeTicks) {
        // With lifetime 20 and 6 fade ticks, the chip is full size until age 14, half at 17, and
        // zero at 20.
        return Math.clamp((lifetime - age) / fadeTicks, 0.0f, 1.0f);
    }

    /** Shrink over half the lifetime, kept between 1 and 6 ticks, and count the shrinking frames. */
    public static float crumbShrink(int lifetime, float age) {
        // Lifetime 4 fades over 2 ticks, lifetime 20 over 6, and lifetime 1 over 1.
        float fade = shrink(lifetime, age, Math.clamp(lifetime / 2.0f, 1f, FADE_TICKS));
        if (fade < 1f) {
            // This counts each call in the fade window, once per drawn frame, not once per chip.
            shrunk++;
        }
        return fade;
    }

    /** Half-edge of a chip for a size factor, scaled by Cubes Size when cubes are on. */
    public static double half(float factor) {
        return BASE * factor * (Cubes.on() ? Cubes.size() : 1f);
    }

    /** Sets the quad size and a matching collision box around the chip. */
    public Chip sized(float factor) {
        // The quad keeps the plain size, while the collision box follows Cubes Size when cubes are
        // on.
        this.quadSize = BASE * factor;
        double h = half(factor);
        this.setSize((float) (2.0 * h), (float) (2.0 * h));
        // The box is centred on the chip rather than standing on its y, which matches
        // setLocationFromBoundingbox below.
        this.setBoundingBox(new AABB(x - h, y - h, z - h, x + h, y + h, z + h));
        return this;
    }

    @Override
    protected void setLocationFromBoundingbox() {
        AABB box = this.getBoundingBox();
        // Position is read back as the box centre on every axis, y included, so moves and
        // collisions keep the chip centred.
        this.x = (box.minX + box.maxX) / 2.0;
        this.y = (box.minY + box.maxY) / 2.0;
        this.z = (box.minZ + box.maxZ) / 2.0;
    }

    /**
     * This replaces the constructor's speed with the material-scaled one and overrides gravity,
     * drag and lifetime.
     */
    public Chip fly(Material mat, double xd, double yd, double zd, int lifetime) {
        double[] s = mat.speed(xd, yd, zd);
        setParticleSpeed(s[0], s[1], s[2]);
        this.material = mat;
        this.gravity = mat.gravity;
        this.friction = mat.friction;
        this.lifetime = lifetime;
        this.spin = spin(this.random.nextDouble() - 0.5);
        return this;
    }
}
