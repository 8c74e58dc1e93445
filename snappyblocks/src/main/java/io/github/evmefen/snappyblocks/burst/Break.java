package io.github.evmefen.snappyblocks.burst;

import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.Tune;

import java.util.Arrays;

import net.minecraft.core.Direction;

/**
 * The break animation: the shape a broken block takes over time and how its chips launch,
 * for the burst and twirl styles.
 */
public final class Break {
    public enum Style { BURST, TWIRL }

    /**
     * Config names for the styles, in the same order as Style, since style() maps an index here to
     * Style.values().
     */
    public static final String[] STYLES = { "burst", "twirl" };

    static final String WINDUP = Tune.def("twirl.windup", 1.5);
    static final String SPIN = Tune.def("twirl.spin", 6.5);
    static final String TURN = Tune.def("twirl.turn", 270);
    static final String LIFT = Tune.def("twirl.lift", 0.28);
    static final String GATHER = Tune.def("twirl.gather", 0.72);
    /**
     * Upper bound on revealAfter, applied only when speed is below 1.
     */
    static final double REVEAL_LATEST = 8.0;

    private Break() {}

    /** How strongly breaks read, as a multiplier of intensity, clamped to 0.25-2.0. */
    public static double strength() {
        return Math.max(25, Math.min(200, Config.get().breakStrength)) / 100.0;
    }

    /** How fast it all plays, as a multiplier, clamped to 0.5-1.5. */
    public static double speed() {
        return Math.max(50, Math.min(150, Config.get().breakSpeed)) / 100.0;
    }

    /** The break amplitude: the configured amplitude scaled by strength. */
    private static double amplitude() {
        return Config.get().amplitude() * strength();
    }

    /** The twirl's turning amount, capped at 1.6. */
    private static double turning() {
        // Amplitude is capped at 1.1 before strength is applied. Amplitude 1.0 at strength 2.0
        // gives 2.0, which is then capped to 1.6.
        return Math.min(1.6, Math.min(1.1, Config.get().amplitude()) * strength());
    }

    public static Style style() {
        // With bursts off, or an unrecognised style name, the result is BURST.
        int i = Config.get().burst ? Arrays.asList(STYLES).indexOf(Config.get().breakStyle) : -1;
        return i < 0 ? Style.BURST : Style.values()[i];
    }

    /** The held beat before the pop: the burst's hold, or a twirl's windup unless bare or calm. */
    private static double ready(Style style, boolean bare) {
        double beat = style == Style.BURST ? Bursts.hold(bare)
                : bare || Config.get().calm ? 0 : Math.max(0, Tune.get(WINDUP));
        // The divisor never drops below 1, so slow speeds don't stretch the held beat, while fast
        // ones shorten it. At speed 1.5 a beat of 3 becomes 2.
        return beat / Math.max(1, speed());
    }

    private static double shrink() {
        return Math.max(1, Tune.get(Bursts.SHRINK)) / speed();
    }

    /** How long the whole break lasts: the held beat plus the shrink or the spin. */
    public static double duration(Style style, boolean bare) {
        return ready(style, bare) + switch (style) {
            case BURST -> shrink();
            case TWIRL -> spin();
        };
    }

    /** When the style's chips scatter: a burst's as its hold ends, a twirl's partway through the spin. */
    public static double chipsAt(Style style, boolean bare) {
        return ready(style, bare) + switch (style) {
            case BURST -> 0;
            case TWIRL -> spin() * 0.45;
        };
    }

    /** When the revealed block is let in: at once for a bare break, one beat after a burst's hold,
     *  or shortly before a twirl ends. Capped at REVEAL_LATEST when playing slower than normal. */
    public static double revealAfter(Style style, boolean bare) {
        if (bare) {
            return 0;
        }
        double at = switch (style) {
            case BURST -> ready(style, false) + 1 / speed();
            // The twirl reveals 0.75/speed before its end. At speed 1 that is 0.75 before the
            // finish.
            case TWIRL -> duration(style, false) - 0.75 / speed();
        };
        return speed() < 1 ? Math.min(at, REVEAL_LATEST) : at;
    }

    private static double spin() {
        // The defaults give 6.5 × sqrt(1.6) ≈ 8.2 at full turning and speed 1. The spin is never
        // shorter than 2 × sqrt(1) / 1.5 ≈ 1.33.
        return Math.max(2, Tune.get(SPIN)) * Math.sqrt(Math.max(1, turning())) / speed();
    }

    /** The shape at time t: {width, height, size, yaw, lift}. */
    public static double[] shape(Style style, boolean bare, boolean tight, double t) {
        double amp = amplitude();
        double ready = ready(style, bare);
        return switch (style) {
            case BURST -> burst(ready, t, amp);
            case TWIRL -> twirl(ready, t, amp, tight);
        };
    }

    private static double[] burst(double hold, double t, double amp) {
        double squash = Tune.get(Bursts.SQUASH) * amp;
        if (t < hold) {
            // The floor keeps a near-zero hold from dividing by almost nothing.
            double a = out(t / Math.max(0.05, hold));
            // Order is {width, height, size, yaw, lift}. The block widens by half of what it loses
            // in height.
            return new double[] { 1 + squash * 0.5 * a, 1 - squash * a, 1, 0, 0 };
        }
        double u = Math.min(1, (t - hold) / shrink());
        // The squash eases back over the first 35% of the shrink while size falls as 1 - u². At u
        // = 0.5 the squash is gone and size is 0.75.
        double back = Math.max(0, 1 - u / 0.35);
        return new double[] { 1 + squash * 0.5 * back, 1 - squash * back, 1 - u * u, 0, 0 };
    }

    /**
     * The twirl: a crouching coil-back during the windup, then the release - a stretch and an
     * accelerating spin that shrinks the block away while lifting it. tight limits the coil and
     * gathers the block smaller.
     */
    private static double[] twirl(double windup, double t, double amp, boolean tight) {
        // There is only a coil-back when there is a windup. A tight twirl caps it at 12 degrees.
        double back = windup > 0 ? Math.toRadians(tight ? Math.min(12, 18 * amp) : 18 * Math.min(1.5, amp)) : 0;
        double gather = tight ? Math.min(1.0, Math.max(0.4, Tune.get(GATHER))) : 1.0;
        double crouch = Math.min(0.30, 0.12 * amp);
        double broad = Math.min(0.12, 0.07 * amp);
        if (t < windup) {
            double a = out(t / windup);
            return new double[] { 1 + broad * a, 1 - crouch * a, 1 + (gather - 1) * a, -back * a, 0 };
        }
        double u = Math.min(1, (t - windup) / spin());
        double release = windup > 0 ? Math.max(0, 1 - u / 0.2) : 0;
        // Without a windup, the gather happens over the first 20% of the spin instead.
        double size = windup > 0 ? gather : 1 + (gather - 1) * out(u / 0.2);
        // The stretch rises and falls as one sine hump between u = 0.1 and u = 0.85, with
        // amplitude capped at 2.
        double stretch = Math.sin(Math.PI * Math.min(1, Math.max(0, (u - 0.1) / 0.75))) * Math.min(2.0, amp);
        double turn = Math.toRadians(Tune.get(TURN) * turning() / Math.max(1, speed()));
        // Yaw runs from -back to +turn. The 1.7 power makes the spin accelerate.
        double yaw = -back + (back + turn) * Math.pow(u, 1.7);
        return new double[] { 1 + broad * release - 0.08 * stretch, 1 - crouch * release + 0.14 * stretch,
                size * (1 - Math.pow(u, 2.4)), yaw, Tune.get(LIFT) * amp * Math.sin(Math.PI * u) };
    }

    /**
     * Quadratic ease-out on an input clamped to 0-1. out(0.5) = 0.75.
     */
    private static double out(double a) {
        a = Math.min(1, Math.max(0, a));
        return 1 - (1 - a) * (1 - a);
    }

    /**
     * The launch of chip i of n. Returns {ox,oy,oz,vx,vy,vz}.
     * Burst: thrown out from where the chip sat in the block, through the given face.
     * Twirl: flung off a ring round the block along the spin's tangent.
     */
    public static double[] launch(Style style, int i, int n, double a, double b, double c, float size, Direction face) {
        // Keeps a chip's centre at least half its size above the floor, so it never starts inside
        // the ground.
        double clear = Chip.half(size) + 0.01;
        double speed = Bursts.chipSpeed() * Bursts.speedFactor(i, n);
        if (style == Style.BURST) {
            double ox = a - 0.5, oy = b - 0.5, oz = c - 0.5;
            double[] v = Bursts.burstSpeed(ox, oy, oz, speed, face);
            // Start positions are pulled to 70% of the chip's offset from the block centre.
            return new double[] { ox * 0.7, Math.max(clear, 0.5 + oy * 0.7), oz * 0.7, v[0], v[1], v[2] };
        }
        // Chips are spread evenly round the ring, and a shifts each within its slot. n must be
        // above 0.
        double angle = (i + a) / n * Math.PI * 2;
        double x = Math.cos(angle), z = Math.sin(angle);
        double lift = Tune.get(LIFT) * amplitude();
        // Horizontal velocity runs along the ring's tangent, plus 0.45 of the outward direction.
        return new double[] { x * 0.42, Math.max(clear, 0.5 + lift + (b - 0.5) * 0.6), z * 0.42,
                (z + 0.45 * x) * speed * 0.9, speed * (0.15 + 0.4 * c), (-x + 0.45 * z) * speed * 0.9 };
    }
}
