package io.github.evmefen.snappyblocks.burst;

import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.Tune;

import net.minecraft.client.particle.TerrainParticle;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The Cubes toggle: terrain chips drawn as small tumbling cubes instead of flat tiles. */
public final class Cubes {
    static final String SIZE = Tune.def("cube.size", 0.75);
    static final String SPIN = Tune.def("cube.spin", 0.32);
    public static final float SETTLE_TICKS = 2.5f;
    /** Rotation of each of the six cube sides from the +Z facing quad. */
    private static final Quaternionf[] FACES = {
            new Quaternionf().rotateX((float) (Math.PI / 2)),
            new Quaternionf().rotateX((float) (-Math.PI / 2)),
            new Quaternionf().rotateY((float) Math.PI),
            new Quaternionf(),
            new Quaternionf().rotateY((float) (-Math.PI / 2)),
            new Quaternionf().rotateY((float) (Math.PI / 2))
    };
    public static final int SIDES = 6;

    /** Cubes drawn, for the status line. */
    public static int drawn;
    /** Cumulative time spent drawing cubes. */
    public static long spentNanos;

    private Cubes() {
    }

    /** The mod and the Cubes option are both on. */
    public static boolean on() {
        // Both flags must be set.
        return Config.get().enabled && Config.get().cubes;
    }

    /** True when the particle is a terrain chip that should be drawn as a cube. */
    public static boolean draws(Object particle) {
        return particle instanceof TerrainParticle && on();
    }

    /** Cube size multiplier, cached per frame. */
    public static float size() {
        return size;
    }

    /**
     * These hold the Tune defaults until frame() first runs.
     */
    private static float size = 0.75f;
    private static float spin = 0.32f;

    /** Cache the slider values once per frame. */
    public static void frame() {
        size = (float) Tune.get(SIZE);
        spin = (float) (Tune.get(SPIN) * Config.get().amplitude());
    }

    /**
     * A pseudo-random tumbling orientation derived from the chip's seed: a stable yaw plus a
     * per-axis spin rate and direction around X and Z, composed as Ry(yaw) * Rx * Rz into
     * {@code out}.
     */
    public static Quaternionf rotation(int seed, float t, float landed, Quaternionf out) {
        // The seed bits map as follows: 0–9 give yaw, 10–17 the X rate, 18 the X sign, 19–26 the Z
        // rate and 27 the Z sign. Rates span 0.5 to 1.5 × spin, and yaw 512 is about π.
        float yaw = ((seed) & 1023) / 1023f * 6.2831855f;
        float wx = spin * (0.5f + ((seed >>> 10) & 255) / 255f) * (((seed >>> 18) & 1) == 0 ? 1 : -1);
        float wz = spin * (0.5f + ((seed >>> 19) & 255) / 255f) * (((seed >>> 27) & 1) == 0 ? 1 : -1);
        return out.rotationY(yaw)
                .rotateX(angle(wx, t, landed))
                .rotateZ(angle(wz, t, landed));
    }

    /**
     * Angle at tick {@code t} for a chip whose spin froze at tick {@code landed} (negative = still flying).
     * Spins at {@code w}, then eases into rest at the nearest quarter turn over {@link #SETTLE_TICKS}, so a
     * landed cube comes to rest square instead of on a tilt.
     */
    private static float angle(float w, float t, float landed) {
        if (landed < 0f) {
            return w * t;
        }
        float from = w * landed;
        float quarter = (float) (Math.PI / 2);
        // The cube settles on the quarter turn nearest its angle when it landed, not its angle at
        // tick t.
        float to = Math.round(from / quarter) * quarter;
        float u = Math.min(1f, Math.max(0f, (t - landed) / SETTLE_TICKS));
        // One tick after landing, u is 0.4 and eases to 0.64.
        u = 1f - (1f - u) * (1f - u); // ease-out
        return from + (to - from) * u;
    }

    /** Side {@code i}'s world rotation into {@code quad}; {@code normal} out: its +Z in world space. */
    public static void side(int i, Quaternionf turn, Quaternionf quad, Vector3f normal) {
        // The face rotation is applied first, in the cube's own frame, then the cube's turn.
        turn.mul(FACES[i], quad);
        quad.transform(normal.set(0, 0, 1));
    }

    /** Directional shade for a side normal: brightest on top, darkest underneath. */
    public static float shade(Vector3f n) {
        // For unit normals, the top shades 1.45, the bottom 0.75, ±X 0.95 and ±Z 1.15.
        return n.x * n.x * 0.95f + n.z * n.z * 1.15f + n.y * n.y * (n.y > 0 ? 1.45f : 0.75f);
    }
}
