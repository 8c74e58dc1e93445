package io.github.evmefen.snappyblocks.burst;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyblocks.Clock;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.RenderPass;
import io.github.evmefen.snappyblocks.Tune;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Dust clouds: counts, sizes and lives from the settings, and the quads that wear
 * {@link DustArt}. Counts follow the particle setting: none on Minimal, half on Decreased.
 */
public final class Dust {
    /** What a broken block leaves behind. */
    public enum Style {
        OFF, POOF, SHOCKWAVE
    }

    /** Where a cloud is after {@code t} ticks, written into {@code out}. */
    @FunctionalInterface
    interface Path {
        void at(double t, double[] out);
    }

    static final String SIZE = Tune.def("dust.size", 1.0);
    static final String SPEED = Tune.def("dust.speed", 1.0);
    static final String PACE = Tune.def("dust.pace", 1.0);
    static final String ALPHA = Tune.def("dust.alpha", 1.0);
    static final String PUFFS = Tune.def("dust.poofs", 8.0);
    static final String WISPS = Tune.def("dust.wisps", 14.0);

    /** Lives in ticks, before pace. */
    private static final int POOF_LIFE = 8;
    private static final int POOF_SPREAD = 3;
    private static final int RING_LIFE = 8;
    private static final int WISP_LIFE = 5;
    private static final int WISP_SPREAD = 3;

    /** Quad half-extents in blocks. */
    public static final double POOF_HALF = 0.375;
    public static final double WISP_HALF = 0.1875;
    public static final double RING_HALF = 1.5;

    /** Ring radius keyframes over the ring's life, before size and reach. */
    private static final double[] RING_RADIUS =
            {0.65625, 0.84375, 1.0, 1.125, 1.21875, 1.30000, 1.35625, 1.39375};

    /** Per-tick velocity decay of a poof. */
    private static final double DRAG = 0.72;

    private static final double PALE = 0.68;
    private static final int PALE_COLOR = 0xF4EEE2;
    /** Cap on live clouds. */
    private static final int CAP = 512;

    private static final List<Cloud> LIVE = new ArrayList<>();

    /** Clouds made / rings among them, for the status line. */
    public static int made, rings;
    /** Clouds drawn / drawn with zero light. */
    public static int drawn, dim;

    private Dust() {
    }

    /** Dust style for the current puff effect. */
    public static Style style() {
        return switch (Puff.effect()) {
            case POOF -> Style.POOF;
            case SHOCKWAVE -> Style.SHOCKWAVE;
            default -> Style.OFF;
        };
    }

    /** Particles for this style: the configured amount, scaled by the particle setting. */
    public static int count(Style s) {
        // Only POOF reads the poofs count; other styles use wisps. Decreased rounds down, so 7
        // becomes 3.
        int n = (int) Math.round(Tune.get(s == Style.POOF ? PUFFS : WISPS) * Puff.strength());
        return switch (Minecraft.getInstance().options.particles().get()) {
            case MINIMAL -> 0;
            case DECREASED -> n / 2;
            default -> n;
        };
    }

    /** Ticks, stretched when Pace slows the cloud. */
    private static int paced(int ticks) {
        // Pace is floored at 0.2, so lives stretch at most 5×, and a life is never under 2 ticks.
        // At pace 0.5, 8 ticks become 16.
        return Math.max(2, (int) Math.round(ticks / Math.max(0.2, Tune.get(PACE))));
    }

    /** Poof life for a seeded r in [0,1). */
    public static int poofLife(double r) {
        // r < 1 adds 0 to 3 ticks, giving 8 to 11 ticks before pace.
        return paced(POOF_LIFE + (int) (r * 4.0));
    }

    /** Ring life. */
    public static int ringLife() {
        return paced(RING_LIFE);
    }

    /** Wisp life for a seeded r in [0,1). */
    public static int wispLife(double r) {
        return paced(WISP_LIFE + (int) (r * 4.0));
    }

    /** Worst-case ticks one cloud of this style can live. */
    public static int longest(Style s) {
        // 0.999 gives the longest poof, 11 ticks before pace. Other styles use the 8-tick ring,
        // which a wisp (at most 8) never outlasts.
        return s == Style.POOF ? poofLife(0.999) : ringLife();
    }

    /** Global size multiplier. */
    public static double size() {
        return Tune.get(SIZE);
    }

    /** Ring footprint scale from the puff strength. */
    public static double reach() {
        double s = Puff.strength();
        // The footprint is continuous at 1: strength 0 gives 0.4, 1 gives 1.0, and 2 gives 1.25.
        return s < 1.0 ? 0.4 + 0.6 * s : 1.0 + 0.25 * (s - 1.0);
    }

    /** Quad half-extent for a sheet, size and footprint applied. */
    public static double half(DustArt.Sheet s) {
        double base = s == DustArt.Sheet.RING ? RING_HALF * reach()
                : (s == DustArt.Sheet.WISP ? WISP_HALF : POOF_HALF);
        return base * size();
    }

    /** Base launch speed in blocks per tick. */
    public static double speed() {
        return Tune.get(SPEED) * Config.get().amplitude() * (0.6 + 0.4 * Puff.strength());
    }

    /** Spawn offset of ring sprite {@code i} of {@code n}, spread along one of four sides. */
    public static double[] ring(int i, int n, double r, double s) {
        // For n = 10, perSide is 3. i & 3 picks the side, i >> 2 the slot along it, and the offset
        // stays inside (-0.5, 0.5).
        int perSide = Math.max(1, (n + 3) / 4);
        double[] e = Puff.ring(i & 3, (((i >> 2) + 0.15 + 0.7 * r) / perSide) - 0.5, s);
        int out = Math.abs(e[0]) > Math.abs(e[1]) ? 0 : 1;
        // An axis of exactly 0 has signum 0 and is not pushed.
        e[out] += Math.signum(e[out]) * 0.14; // push the spawn outward along its main axis
        return e;
    }

    /** Distance covered after t ticks of decaying velocity, in units of the starting speed. */
    public static double travel(double t) {
        // This is a geometric sum: t = 1 gives 1, t = 2 gives 1.72, and it tends to 1 / 0.28 ≈
        // 3.57.
        return (1.0 - Math.pow(DRAG, Math.max(0.0, t))) / (1.0 - DRAG);
    }

    /** Poof height above its origin after t ticks. */
    public static double poofHeight(double t) {
        return POOF_HALF * size() * 0.46 + 0.007 * speed() * travel(t);
    }

    /** Ring radius at normalised age u, interpolated between the keyframes. */
    public static double radius(double u) {
        // u = 0.5 lands at 3.5, giving 1.171875. The index is capped at 6, so u = 1 reads the last
        // keyframe.
        double at = Math.max(0, Math.min(1, u)) * (RING_RADIUS.length - 1);
        int i = Math.min(RING_RADIUS.length - 2, (int) at);
        return (RING_RADIUS[i] + (RING_RADIUS[i + 1] - RING_RADIUS[i]) * (at - i))
                * size() * reach();
    }

    /** Opacity for a sheet at normalised age; fades over the second half of life. */
    public static float alpha(DustArt.Sheet sheet, double u) {
        double full = sheet == DustArt.Sheet.RING ? 0.62 : (sheet == DustArt.Sheet.WISP ? 0.78 : 0.64);
        // left stays 1 until half life, then drops to 0. Opacity bottoms out at 0.35 of full,
        // never 0.
        double left = Math.min(1.0, Math.max(0.0, (1.0 - u) / 0.5));
        return (float) Math.max(0.0, Math.min(1.0,
                full * Tune.get(ALPHA) * (0.55 + 0.45 * Puff.strength()) * (0.35 + 0.65 * left)));
    }

    /** Blends a block's map colour into the pale dust colour; 0 means no colour. */
    public static int color(int mapColor) {
        // A map colour of exactly 0 also counts as no colour.
        if (mapColor == 0) {
            return PALE_COLOR;
        }
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            // Each channel is 68% pale and 32% block. Pale 0xF4 (244) mixed with 0 gives 166.
            double c = ((PALE_COLOR >> shift) & 0xFF) * PALE
                    + ((mapColor >> shift) & 0xFF) * (1.0 - PALE);
            out |= ((int) Math.round(c)) << shift;
        }
        return out;
    }

    /** Starts a cloud if its sheet is loaded and the cap allows. */
    static void spawn(ClientLevel level, DustArt.Sheet sheet, Path path, double[] flat, double[] lit,
                      int rgb, int life, boolean mirrored) {
        // A cloud refused here is dropped, not queued.
        if (!DustArt.ready(sheet) || LIVE.size() >= CAP) {
            return;
        }
        Cloud c = new Cloud(level, sheet, path, flat, lit, rgb, life, mirrored);
        // The start position is set before the first light sample, so that sample is taken where
        // the cloud begins.
        path.at(0.0, c.at);
        c.relight();
        LIVE.add(c);
        made++;
        if (sheet == DustArt.Sheet.RING) {
            rings++;
        }
    }

    static void clear() {
        LIVE.clear();
    }

    /** Live-cloud count. */
    public static int active() {
        return LIVE.size();
    }

    /** One billboard, transformed and packed — built fresh each frame. */
    private static final class Quad {
        final float[] x = new float[4];
        final float[] y = new float[4];
        final float[] z = new float[4];
        final float[] u = new float[4];
        final float[] v = new float[4];
        float r, g, b, a;
        int light;

        void face(float cx, float cy, float cz) {
            // Swap the winding when the quad's normal points away from the camera.
            float ax = this.x[1] - this.x[0];
            float ay = this.y[1] - this.y[0];
            float az = this.z[1] - this.z[0];
            float bx = this.x[2] - this.x[0];
            float by = this.y[2] - this.y[0];
            float bz = this.z[2] - this.z[0];
            if ((ay * bz - az * by) * cx + (az * bx - ax * bz) * cy + (ax * by - ay * bx) * cz <= 0) {
                return;
            }
            // Swapping corners 1 and 3 reverses the winding and leaves corners 0 and 2, the
            // diagonal submit uses for the centre, in place.
            for (float[] arr : new float[][] {this.x, this.y, this.z, this.u, this.v}) {
                float swap = arr[1];
                arr[1] = arr[3];
                arr[3] = swap;
            }
        }
    }

    /** Live cloud: the path, render-stable attributes, and the one drawn world position. */
    private static final class Cloud {
        final ClientLevel level;
        final DustArt.Sheet sheet;
        final Path path;
        final Quaternionf lie;
        final double[] lit;
        final int rgb;
        final int life;
        final boolean mirrored;
        final double born = Clock.now();
        final double[] at = new double[3];
        private int light = -1;

        Cloud(ClientLevel level, DustArt.Sheet sheet, Path path, double[] flat, double[] lit,
              int rgb, int life, boolean mirrored) {
            this.level = level;
            this.sheet = sheet;
            this.path = path;
            // A null flat makes a camera-facing billboard. Otherwise the quad's +Z is turned onto
            // flat.
            this.lie = flat == null ? null
                    : new Quaternionf().rotationTo(0, 0, 1,
                            (float) flat[0], (float) flat[1], (float) flat[2]);
            this.lit = lit;
            this.rgb = rgb;
            this.life = life;
            this.mirrored = mirrored;
        }

        /** Samples light at the light point (or the cloud's position); keeps the last value over unloaded chunks. */
        void relight() {
            double[] p = lit != null ? lit : at;
            BlockPos pos = BlockPos.containing(p[0], p[1], p[2]);
            if (!level.hasChunkAt(pos)) {
                // A first sample over an unloaded chunk turns -1 into 0.
                this.light = Math.max(0, this.light);
            } else if (this.light < 0
                    || !level.getBlockState(pos).canOcclude()) { // inside an opaque block the first sample is kept
                this.light = LightCoordsUtil.getLightCoords(level, pos);
            }
        }

        Quad quad(double age, Vec3 cam, Quaternionf facing) {
            this.path.at(age, this.at);
            relight();
            // Counts grow every frame a cloud is drawn, not once per cloud.
            if (this.light == 0) {
                dim++;
            }
            drawn++;
            Quad q = new Quad();
            q.light = this.light;
            // Frame and fade step by whole ticks; the position uses the exact age.
            int tick = Mth.floor(age);
            int frame = this.sheet.frame((double) tick / this.life);
            q.a = alpha(this.sheet, (double) tick / this.life);
            q.r = ((this.rgb >> 16) & 255) / 255f;
            q.g = ((this.rgb >> 8) & 255) / 255f;
            q.b = (this.rgb & 255) / 255f;
            // Each frame spans 1 / frames of the strip. Mirroring swaps the u edges to flip it
            // horizontally.
            float u0 = (float) (this.mirrored ? frame + 1 : frame) / this.sheet.frames;
            float u1 = (float) (this.mirrored ? frame : frame + 1) / this.sheet.frames;
            float cx = (float) (this.at[0] - cam.x);
            float cy = (float) (this.at[1] - cam.y);
            float cz = (float) (this.at[2] - cam.z);
            Quaternionf turn = this.lie != null ? this.lie : facing;
            float h = (float) Dust.half(this.sheet);
            for (int i = 0; i < 4; i++) {
                int[] c = CORNERS[i];
                Vector3f p = new Vector3f(c[0], c[1], 0).rotate(turn).mul(h).add(cx, cy, cz);
                q.x[i] = p.x;
                q.y[i] = p.y;
                q.z[i] = p.z;
                q.u[i] = c[0] > 0 ? u1 : u0;
                // v is 0 at the top corners.
                q.v[i] = c[1] > 0 ? 0f : 1f;
            }
            q.face(cx, cy, cz);
            return q;
        }
    }

    /** Quad corners in the billboard plane, v=1 at the bottom. */
    private static final int[][] CORNERS = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};

    /** Age of a cloud, or negative once it has expired or belongs to another level. */
    private static double age(Cloud c, double now) {
        double age = now - c.born;
        // A cloud from a level other than the current one is dropped, not drawn.
        return c.level != Minecraft.getInstance().level || age >= c.life
                ? -1 : Math.max(0.0, age);
    }

    /** Submits every live cloud and drops the expired ones. */
    static void submit(RenderPass pass) {
        // Expired clouds leave only here or in clear(), so nothing ages out while no camera is
        // set.
        if (LIVE.isEmpty() || pass.camera == null) {
            return;
        }
        double now = Clock.now();
        PoseStack ps = pass.ps;
        Iterator<Cloud> it = LIVE.iterator();
        while (it.hasNext()) {
            Cloud c = it.next();
            double age = age(c, now);
            if (age < 0) {
                it.remove();
                continue;
            }
            Quad q = c.quad(age, pass.cam, pass.camera.orientation);
            // Corners 0 and 2 are diagonal, so their midpoint is the quad's centre.
            float cx = (q.x[0] + q.x[2]) / 2f;
            float cy = (q.y[0] + q.y[2]) / 2f;
            float cz = (q.z[0] + q.z[2]) / 2f;
            // Translate to the quad's centre and emit the corners relative to it.
            ps.pushPose();
            ps.translate(cx, cy, cz);
            pass.collector.submitCustomGeometry(ps, RenderTypes.text(DustArt.id(c.sheet)),
                    (pose, out) -> {
                        for (int i = 0; i < 4; i++) {
                            out.addVertex(pose, q.x[i] - cx, q.y[i] - cy, q.z[i] - cz)
                                    .setColor(q.r, q.g, q.b, q.a)
                                    .setUv(q.u[i], q.v[i])
                                    .setLight(q.light);
                        }
                    });
            ps.popPose();
        }
    }
}
