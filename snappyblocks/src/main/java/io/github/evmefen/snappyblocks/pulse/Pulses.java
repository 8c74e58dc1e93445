/*
 * Animates blocks the player hits: each hit may start or extend a pulse, which is a short scale,
 * shake or wobble of the block's render, and it spawns chip particles off the struck face. Pulses
 * are keyed by packed block position in one map that hit, transform and the submit methods all
 * share. hit creates or feeds pulses, and submit draws each one with its current shape and drops
 * those that settle, lose their block state or outlive a one-second release. A shape is a double
 * array of three scales and three offsets, plus three rotation angles for shake and wobble. Shake
 * pulses hide the real block from the world mesh and redraw it themselves, so unhiding triggers a
 * remesh and the pulse stays until meshLive reports a mesh compiled after the release.
 */
package io.github.evmefen.snappyblocks.pulse;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyblocks.Clock;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.Probe;
import io.github.evmefen.snappyblocks.RenderPass;
import io.github.evmefen.snappyblocks.Rtt;
import io.github.evmefen.snappyblocks.Tune;
import io.github.evmefen.snappyblocks.burst.Chip;
import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.PopRenderState;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pop.ShaderPack;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class Pulses {

    /**
     * Tunable keys with defaults: PEAK is the peak scale of a plain pulse and TICKS its length in
     * ticks, which is also the minimum gap before a new hit is handled.
     */
    static final String PEAK = Tune.def("pulse.peak", 1.03);
    static final String TICKS = Tune.def("pulse.ticks", 2.0);
    /**
     * Base chips per hit, and the cap on extra chips earned by repeated hits.
     */
    static final String CHIPS = Tune.def("pulse.chips", 2.0);
    static final String CHIPS_MORE = Tune.def("pulse.chipsMore", 2.0);
    /**
     * Hits on one block more than 12 ticks apart restart the hit count, and the struck face is
     * remembered for 20 ticks.
     */
    static final long HIT_GAP_TICKS = 12;
    static final long FACE_TICKS = 20;
    /**
     * Chip lifetime is LIFE plus a random 0 to LIFE_SPREAD - 1, so 12 to 19 ticks.
     */
    public static final int LIFE = 12;
    public static final int LIFE_SPREAD = 8;
    /**
     * At 0.5 or below, no new pulse starts while a shader pack is active, but chips still spawn.
     */
    static final String SHADED = Tune.def("pulse.shaded", 1.0);

    public enum Style {PULSE, SHAKE, WOBBLE}

    /**
     * Kept in the same order as the Style constants, because style() maps an index here to
     * Style.values().
     */
    public static final String[] STYLES = {"pulse", "shake", "wobble"};

    public static Style style() {
        var cfg = Config.get();
        // Disabled pulses or an unknown name give -1, which falls back to PULSE.
        int i = cfg.pulse ? Arrays.asList(STYLES).indexOf(cfg.pulseStyle) : -1;
        return i < 0 ? Style.PULSE : Style.values()[i];
    }

    /**
     * Config percent clamped to 25..200 and turned into a factor, so 300 gives 2.0 and 10 gives
     * 0.25.
     */
    public static double strength() { return Math.max(25, Math.min(200, Config.get().pulseStrength)) / 100.0; }

    /**
     * Clamped to 25..150 percent. Below 100, pulses use the continuous flow mode (see
     * Pulse.flows).
     */
    public static double speed() { return Math.max(25, Math.min(150, Config.get().pulseSpeed)) / 100.0; }

    /**
     * Every shape and chip speed is multiplied by this.
     */
    public static double amplitude() { return Config.get().amplitude() * strength(); }

    private Pulses() {
    }

    /**
     * One running animation at a block. t0, rise and fed are Clock.now() times in ticks. Fixed
     * pulses run from t0, while flowing pulses (speed below 1) keep swinging while fed and fade
     * once quiet.
     */
    static final class Pulse {
        final BlockPos pos;
        final BlockState state;
        final double t0;
        final Direction face;
        final int hits;
        /**
         * Shake needs the real block hidden, so it falls back to PULSE when hiding does not work.
         */
        final Style style = style() == Style.SHAKE && !Compat.hideWorks() ? Style.PULSE : style();
        final PopRenderState render = new PopRenderState();

        final double speed = speed();
        /**
         * fed is the last hit time, rise the start of the attack ramp, and grace extra ticks
         * before quiet time starts counting.
         */
        double fed;
        double rise;
        double grace;
        /**
         * Last shape and its time, kept by measure for fastestStep.
         */
        double[] drawn;
        double drawnAt;
        /**
         * releasedNs is 0 until unhide and is compared against mesh compile start times in
         * handOff. releasedWallNs feeds the one-second watchdog in submit.
         */
        boolean hidden;
        long releasedNs;
        long releasedWallNs;

        Pulse(BlockPos pos, BlockState state, double t0, Direction face, int hits) {
            this.pos = pos;
            this.state = state;
            this.t0 = t0;
            this.face = face;
            this.hits = hits;
            rise = fed = t0;
            // Only flowing pulses get the first-hit grace, capped at FLOW_GRACE ticks.
            if (flows()) grace = Math.min(FLOW_GRACE, Rtt.ticks());
        }

        /**
         * release keeps full strength until this passes FLOW_HOLD.
         */
        double quiet(double now) { return now - fed - grace; }

        boolean flows() { return speed < 1.0; }

        double[] shape(double now) {
            // Fixed pulses stretch time by speed, so speed 1.5 ends the animation in two thirds of
            // the time.
            return flows() ? flow(style, speed, now - t0, now - rise, quiet(now), face)
                    : Pulses.shape(style, (now - t0) * speed, face, hits);
        }

        /**
         * Extends a flowing pulse on a new hit. If the current release level is below the attack
         * envelope, rise is moved by the inverse of ease, so the envelope continues from that
         * level; for example, left 0.5 gives x 0.5 and rise = now - attackTicks / 2.
         */
        void feed(double now) {
            double left = release(quiet(now));
            // Move the rise back so the attack envelope picks up from the current release level.
            if (left < ease((now - rise) / attackTicks(speed))) rise = now - attackTicks(speed) * (0.5 - Math.sin(Math.asin(1.0 - 2.0 * left) / 3.0));
            // Resetting fed and grace restarts the hold.
            fed = now;
            grace = 0;
        }

        boolean settled(double now) {
            // Flowing pulses settle when release reaches 0, at quiet 9 (FLOW_HOLD 5 + FLOW_RELEASE
            // 4). Fixed ones settle when scaled time reaches the style's duration.
            return flows() ? quiet(now) >= FLOW_HOLD + FLOW_RELEASE
                    : (now - t0) * speed >= duration(style);
        }

        /**
         * A hidden fixed pulse gives the block back HOLD_TICKS after t0.
         */
        boolean letGo(double now) { return flows() ? settled(now) : now - t0 >= HOLD_TICKS; }
    }

    /**
     * Running pulses keyed by BlockPos.asLong, at most one per block.
     */
    private static final Long2ObjectOpenHashMap<Pulse> PULSES = new Long2ObjectOpenHashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Hit streak at one block: last face, hits so far, tick of the last hit.
     */
    private static final class Mined {
        Direction face;
        int hits;
        long tick;
    }

    private static final Long2ObjectOpenHashMap<Mined> MINED = new Long2ObjectOpenHashMap<>();

    public static void clear() {
        PULSES.clear();
        MINED.clear();
        LIVE.clear();
    }

    public static Direction minedFace(BlockPos pos) {
        var m = MINED.get(pos.asLong());
        // Null once FACE_TICKS have passed since the last hit.
        return m != null && Clock.ticks() - m.tick <= FACE_TICKS ? m.face : null;
    }

    /**
     * Returns the earlier hits in the current streak, so the first hit gives 0. Entries older than
     * FACE_TICKS are pruned only once the map holds more than 32.
     */
    private static int count(BlockPos pos, Direction face) {
        long now = Clock.ticks();
        if (MINED.size() > 32) MINED.values().removeIf(e -> now - e.tick > FACE_TICKS);
        var m = MINED.get(pos.asLong());
        if (m == null || now - m.tick > HIT_GAP_TICKS) MINED.put(pos.asLong(), m = new Mined());
        m.face = face;
        m.tick = now;
        return m.hits++;
    }

    public static int active() { return PULSES.size(); }

    /**
     * Only occluding blocks that Pops accepts can start a pulse.
     */
    static boolean eligible(BlockState s) { return s.canOcclude() && Pops.eligible(s); }

    public static void hit(BlockPos pos, Direction face) {
        var cfg = Config.get();
        if (!cfg.enabled || !cfg.pulse || Compat.pulseAside) return;
        var mc = Minecraft.getInstance();
        var running = PULSES.get(pos.asLong());
        // A hit within TICKS (at least 0.5) of the running pulse's last feed, or of its start for
        // fixed pulses, is ignored completely: no count, no chips.
        if (running != null && Clock.now() - (running.flows() ? running.fed : running.t0) < Math.max(0.5, Tune.get(TICKS))) return;
        var level = mc.level;
        if (level == null || mc.player == null) return;
        if (Compat.onSubLevel(level, pos)) return;
        // Squared distance check against RANGE of 24 blocks.
        if (mc.player.distanceToSqr(Vec3.atCenterOf(pos)) > RANGE * RANGE) return;
        var state = level.getBlockState(pos);
        if (Probe.empty(state)) return;
        var at = pos.immutable();
        // The streak is counted before deciding between feed and new pulse, so hits raise chip
        // count and force even when no pulse starts.
        int hits = count(at, face);
        // A flowing, unreleased pulse with the same state is fed instead of restarted.
        if (running != null && running.flows() && running.releasedNs == 0 && running.state == state) {
            running.feed(Clock.now());
        } else if (eligible(state) && !Pops.popping(at) && (Tune.get(SHADED) > 0.5 || !ShaderPack.active())) {
            var p = new Pulse(at, state, Clock.now(), face, hits);
            p.render.init(level, at, state);
            // Shake draws every face itself and hides the block. If the replaced pulse already hid
            // it, no second hide or remesh happens.
            if (p.style == Style.SHAKE) {
                p.render.allSides = true;
                p.hidden = true;
                if (running == null || !running.hidden) {
                    hid++;
                    Hidden.add(at.asLong());
                    Pops.remesh(at);
                }
            } else if (running != null) {
                unhide(running);
            }
            PULSES.put(at.asLong(), p);
            started++;
        }
        // Reached whether the pulse was fed, started or skipped as ineligible.
        chips(level, at, state, face, hits);
    }

    /**
     * Counters: pulses started, fastest per-tick shape change, blocks hidden and watchdog drops.
     */
    public static int started;
    public static double fastestStep;
    public static int hid;
    public static int watchdogs;

    public static void blockChanged(BlockPos pos) {
        if (PULSES.isEmpty()) return;
        // Removes first, so unhide only restores the mesh and the pulse no longer draws.
        var p = PULSES.remove(pos.asLong());
        if (p != null) unhide(p);
    }

    /**
     * A no-op for pulses that never hid the block, so their releasedNs stays 0. Otherwise the
     * pulse stays in PULSES covering the block until handOff, a state change or the watchdog
     * removes it.
     */
    private static void unhide(Pulse p) {
        if (!p.hidden) return;
        p.hidden = false;
        p.releasedNs = Util.getNanos();
        p.releasedWallNs = System.nanoTime();
        Hidden.remove(p.pos.asLong());
        Pops.remesh(p.pos);
    }

    private static void chips(ClientLevel level, BlockPos pos, BlockState state, Direction face, int hits) {
        // Only states that spawn terrain particles get chips.
        if (!state.shouldSpawnTerrainParticles()) return;
        int n = hitChips(hits);
        double amp = amplitude();
        for (int i = 0; i < n; i++) {
            double u = RANDOM.nextDouble() - 0.5;
            double v = RANDOM.nextDouble() - 0.5;
            float size = 1.3F + 0.6F * RANDOM.nextFloat();
            // Starts each chip 0.51 plus its half size out from the centre along the face normal.
            double out = 0.51 + Chip.half(size);
            double x = pos.getX() + 0.5 + face.getStepX() * out;
            double y = pos.getY() + 0.5 + face.getStepY() * out;
            double z = pos.getZ() + 0.5 + face.getStepZ() * out;
            // u and v spread chips by up to 0.4 along the face's two in-plane axes. The normal
            // axis is untouched.
            if (face.getAxis() != Direction.Axis.X) x += u * 0.8;
            if (face.getAxis() != Direction.Axis.Y) y += (face.getAxis() == Direction.Axis.X ? u : v) * 0.8;
            if (face.getAxis() != Direction.Axis.Z) z += v * 0.8;
            double[] s = chipSpeed(face, u, v, amp * hitForce(hits));
            var chip = new Chip(level, x, y, z, 0, 0, 0, state, pos);
            chip.sized(size);
            chip.fly(Chip.Material.of(state), s[0], s[1], s[2], LIFE + RANDOM.nextInt(LIFE_SPREAD));
            Minecraft.getInstance().particleEngine.add(chip);
            chipsMade++;
        }
    }

    public static int chipsMade;

    public static int chipCount() {
        if (!Config.get().chips) return 0;
        // Capped at 1 for decreased particles and 0 for minimal, and 0 when chips are off.
        int n = (int) Math.round(Tune.get(CHIPS));
        return switch (Minecraft.getInstance().options.particles().get()) {
            case ALL -> n;
            case DECREASED -> Math.min(n, 1);
            case MINIMAL -> 0;
        };
    }

    public static int hitChips(int hits) {
        int n = chipCount();
        // Extra chips only when the particle setting left the base count uncut: one per three
        // hits, up to CHIPS_MORE. With defaults, hit 7 gives 2 + min(2, 2) = 4.
        if (n >= (int) Math.round(Tune.get(CHIPS)) && n != 0) n += Math.min((int) Math.round(Tune.get(CHIPS_MORE)), hits / 3);
        return n;
    }

    /**
     * From 1.0 on the first hit to 1.5 from the tenth on (hits 9); hits 3 gives about 1.167.
     */
    public static double hitForce(int hits) { return 1.0 + 0.5 * Math.min(1.0, hits / 9.0); }

    public static double[] chipSpeed(Direction face, double u, double v, double amp) {
        // 0.12 * amp outward along the normal, a constant 0.08 up, and up to 0.025 sideways jitter
        // from u and v in -0.5..0.5.
        double out = 0.12 * amp;
        return new double[]{
                face.getStepX() * out + u * 0.05,
                face.getStepY() * out + 0.08,
                face.getStepZ() * out + v * 0.05
        };
    }

    /**
     * The bump rises to 1 at a third of TICKS and falls to 0 at TICKS. With PEAK 1.03, amplitude 1
     * and TICKS 2, t = 2/3 gives 1.03; at t 0 or 2 it is exactly 1.
     */
    public static double scale(double t) {
        double ticks = Math.max(0.5, Tune.get(TICKS));
        if (t <= 0 || t >= ticks) return 1.0;

        double u = t / ticks;
        double bump = u < 1.0 / 3
                ? 1.0 - Math.pow(1.0 - u * 3, 2)
                : 1.0 - Math.pow((u - 1.0 / 3) * 1.5, 2);
        return 1.0 + (Tune.get(PEAK) - 1.0) * amplitude() * bump;
    }

    public static double duration(Style style) {
        // Tunable length per style, at least 0.5 ticks.
        return Math.max(0.5, Tune.get(switch (style) {
            case PULSE -> TICKS;
            case SHAKE -> SHAKE_TICKS;
            case WOBBLE -> WOBBLE_TICKS;
        }));
    }

    static final double HOLD_TICKS = 7.0;

    public static double[] shape(Style style, double t, Direction face, int hits) {
        if (style == Style.PULSE) {
            double s = scale(t);
            return new double[]{s, s, s, 0, 0, 0};
        }
        // Shake and wobble add three rotation slots; outside (0, duration) they return this
        // neutral array.
        double[] p = new double[]{1, 1, 1, 0, 0, 0, 0, 0, 0};

        double ticks = duration(style);
        if (t <= 0 || t >= ticks) return p;

        // Ramps in over 0.4 ticks and falls linearly to 0 at the end. With duration 3.6 at t 1.8
        // it is 0.5.
        double fade = Math.min(1.0, t / 0.4) * (1.0 - t / ticks);
        double amp = amplitude() * hitForce(hits);

        for (int i = 0; i < 3; i++) p[i] = 1.008;
        // The shake direction flips on every other hit.
        move(p, style, face, amp * fade,
                2 * Math.PI * t / Math.max(0.5, Tune.get(SHAKE_PERIOD)),
                2 * Math.PI * t / Math.max(0.5, Tune.get(WOBBLE_PERIOD)),
                (hits & 1) == 0 ? 1 : -1);
        return p;
    }

    static final String SHAKE_REACH = Tune.def("twist.reach", 0.018);
    static final String SHAKE_YAW = Tune.def("twist.yaw", 7.0);
    static final String SHAKE_PITCH = Tune.def("twist.pitch", 5.0);
    static final String SHAKE_TICKS = Tune.def("twist.ticks", 3.6);
    static final String SHAKE_PERIOD = Tune.def("twist.period", 2.2);
    static final long COVER_LIMIT_NS = 1_000_000_000L;

    static final String WOBBLE_REACH = Tune.def("wobble.reach", 0.100);
    static final String WOBBLE_TICKS = Tune.def("wobble.ticks", 3.0);
    static final String WOBBLE_PERIOD = Tune.def("wobble.period", 2.0);

    static final double HIT_EVERY = 4.0;
    /**
     * min(6, 2 / speed): speed 0.5 gives 4 ticks and 0.25 gives 6.
     */
    static double attackTicks(double speed) { return Math.min(6.0, HIT_EVERY / speed / 2.0); }

    /**
     * Full strength for FLOW_HOLD ticks after the last hit, then a FLOW_RELEASE-tick fade. Swings
     * grow by half over FLOW_RAMP ticks of age.
     */
    static final double FLOW_HOLD = 5.0;
    static final double FLOW_RELEASE = HIT_EVERY;
    static final double FLOW_GRACE = 8.0;
    static final double FLOW_SWING = 0.85;
    static final double FLOW_RAMP = 36.0;

    private static double ease(double x) {
        // Smoothstep on x clamped to 0..1, so 0.5 maps to 0.5.
        x = Math.min(1.0, Math.max(0.0, x));
        return x * x * (3 - 2 * x);
    }

    private static double release(double quiet) {
        // 1 until quiet reaches FLOW_HOLD, then eases to 0 at FLOW_HOLD + FLOW_RELEASE; quiet 7
        // gives 0.5.
        return ease(1.0 - (quiet - FLOW_HOLD) / FLOW_RELEASE);
    }

    public static double[] flow(Style style, double speed, double age, double risen, double quiet, Direction face) {
        double[] p = style == Style.PULSE
                ? new double[]{1, 1, 1, 0, 0, 0}
                : new double[]{1, 1, 1, 0, 0, 0, 0, 0, 0};
        // The smaller of the attack ramp and the release sets the motion strength.
        double env = Math.min(ease(risen / attackTicks(speed)), release(quiet));
        if (age <= 0 || env <= 0) return p;

        // One cycle every HIT_EVERY / speed ticks, for example 8 ticks at speed 0.5.
        double angle = 2 * Math.PI * age * speed / HIT_EVERY;

        if (style == Style.PULSE) {
            // (1 - cos) / 2 is 0 at age 0, so the block starts at rest and peaks mid-cycle.
            double s = 1.0 + (Tune.get(PEAK) - 1.0) * amplitude() * env * (1 - Math.cos(angle)) / 2;
            p[0] = p[1] = p[2] = s;
            return p;
        }

        for (int i = 0; i < 3; i++) p[i] = 1.004 + 0.004 * env;
        double hard = 1.0 + 0.5 * Math.min(1.0, age / FLOW_RAMP);
        // side fixed at 1: flowing shakes do not alternate.
        move(p, style, face, amplitude() * hard * env * FLOW_SWING, angle, angle, 1);
        return p;
    }

    public static double[] mined(Style style, Direction face, double first, double last, int hits) {
        double speed = speed();
        // first is used as both age and rise time and last as quiet; fixed shapes instead use last
        // scaled by speed.
        return speed < 1.0 ? flow(style, speed, first, first, last, face) : shape(style, last * speed, face, hits);
    }

    private static void move(double[] p, Style style, Direction face, double kick, double shake, double wobble, double side) {
        // u and v index the two axes in the struck face: for an X face, z and y.
        int u = face.getAxis() == Direction.Axis.X ? 2 : 0;
        int v = face.getAxis() == Direction.Axis.Y ? 2 : 1;
        // Shake writes offsets along the face at two frequencies, yaw into slot 7, and pitch into
        // slot 6 (slot 8 for X faces).
        if (style == Style.SHAKE) {
            double reach = Tune.get(SHAKE_REACH) * kick;
            p[3 + u] = side * reach * Math.sin(shake);
            p[3 + v] = 0.7 * reach * Math.sin(shake * 1.37);
            p[7] = side * Math.toRadians(Tune.get(SHAKE_YAW)) * kick * Math.sin(shake);
            p[face.getAxis() == Direction.Axis.X ? 8 : 6] =
                    Math.toRadians(Tune.get(SHAKE_PITCH)) * kick * Math.sin(shake * 0.8 + side * 0.6);
        } else {
            double reach = Tune.get(WOBBLE_REACH) * kick;
            double swing = Math.sin(wobble);
            // The wobble stretches the two in-plane axes in opposite phase, and their additions
            // always sum to reach.
            p[u] += reach * (1 + swing) / 2;
            p[v] += reach * (1 - swing) / 2;
        }
    }

    public static void transform(PoseStack ps, BlockPos pos) {
        transform(ps, pos, 1.0);
    }

    public static void transformCrack(PoseStack ps, BlockPos pos) {
        // Same pose, scaled up by CRACK_OUT.
        transform(ps, pos, CRACK_OUT);
    }

    private static void transform(PoseStack ps, BlockPos pos, double out) {
        if (PULSES.isEmpty()) return;
        var p = PULSES.get(pos.asLong());
        if (p == null) return;
        double[] sc = p.shape(Clock.now());
        // Skips the pose when nothing would change, since pose would still apply the FLOOR scale.
        // A hidden block is always posed.
        if (sc[0] == 1 && sc[1] == 1 && sc[2] == 1 && out == 1 && !p.hidden) return;
        pose(ps, sc, 0.5, 0.5, 0.5, out);
    }

    static final double CRACK_OUT = 1.002;
    static final double FLOOR = 1.004;
    static final double RANGE = 24.0;

    public static Quaternionf turn(double[] sc) {
        // Slots 7, 6 and 8 become rotations about Y, X and Z.
        return new Quaternionf().rotationYXZ((float) sc[7], (float) sc[6], (float) sc[8]);
    }

    /**
     * Section node and compile start time of meshes that went live, taken by handOff on the next
     * submit.
     */
    private static final ConcurrentLinkedQueue<long[]> LIVE = new ConcurrentLinkedQueue<>();

    public static void meshLive(long sectionNode, long compileStartNs) {
        // Queued only while pulses exist.
        if (!PULSES.isEmpty()) LIVE.add(new long[]{sectionNode, compileStartNs});
    }

    // Drops released pulses once a mesh of their section, compiled after the release, is live.
    private static void handOff() {
        long[] live;
        while ((live = LIVE.poll()) != null)
            for (var it = PULSES.values().iterator(); it.hasNext(); ) {
                var p = it.next();
                // The mesh must have started compiling after the release, or it may still exclude
                // the block.
                if (p.releasedNs != 0 && live[1] > p.releasedNs && SectionPos.blockToSection(p.pos.asLong()) == live[0])
                    it.remove();
            }
    }

    public static void submitShadow(RenderPass pass) {
        double now = Clock.now();
        for (var p : PULSES.values()) {
            // Only shake pulses hide the world block, so only they need their own shadow.
            if (p.style != Style.SHAKE) continue;
            pass.ps.pushPose();
            pose(pass.ps, p.shape(now), p.pos.getX() + 0.5 - pass.cam.x,
                    p.pos.getY() + 0.5 - pass.cam.y, p.pos.getZ() + 0.5 - pass.cam.z, 1);
            p.render.draw(pass);
            pass.ps.popPose();
        }
    }

    private static void measure(Pulse p, double[] shape, double now) {
        if (p.drawn != null) {
            // Samples closer than 0.05 ticks are skipped, to avoid dividing by a tiny interval.
            if (now - p.drawnAt < 0.05) return;
            for (int i = 0; i < shape.length; i++)
                fastestStep = Math.max(fastestStep, Math.abs(shape[i] - p.drawn[i]) / (now - p.drawnAt));
        }
        p.drawn = shape;
        p.drawnAt = now;
    }

    private static void pose(PoseStack ps, double[] sc, double x, double y, double z, double out) {
        // Moves to the block centre plus offsets, rotates 9-slot shapes, scales each axis by at
        // least FLOOR times out, then shifts back half a block so the 0..1 model scales about its
        // centre.
        ps.translate(x + sc[3], y + sc[4], z + sc[5]);
        if (sc.length > 6) ps.rotateAround(turn(sc), 0, 0, 0);
        ps.scale((float) (Math.max(FLOOR, sc[0]) * out), (float) (Math.max(FLOOR, sc[1]) * out), (float) (Math.max(FLOOR, sc[2]) * out));
        ps.translate(-0.5f, -0.5f, -0.5f);
    }

    public static void submit(RenderPass pass) {
        if (PULSES.isEmpty()) return;
        long t0 = System.nanoTime();
        try {
            // Released pulses whose new mesh is live are dropped before drawing.
            handOff();
            var ps = pass.ps;
            var cam = pass.cam;
            double now = Clock.now();
            var level = Minecraft.getInstance().level;

            // Reset to 0 in finally even if drawing throws.
            pass.order = -1;
            for (var it = PULSES.values().iterator(); it.hasNext(); ) {
                var p = it.next();
                // The block state is compared by identity.
                boolean gone = level == null || level.getBlockState(p.pos) != p.state;
                // Gives the block back but keeps drawing until a newer mesh is live.
                if (!gone && p.hidden && p.letGo(now)) unhide(p);
                // A released pulse still covering after one second of wall time is dropped.
                boolean late = p.releasedNs != 0 && System.nanoTime() - p.releasedWallNs > COVER_LIMIT_NS;
                if (late) watchdogs++;
                // Only unreleased pulses end by settling. Released ones wait for the mesh or the
                // watchdog.
                boolean done = p.releasedNs == 0 && !p.hidden && p.settled(now);
                if (gone || late || done) {
                    unhide(p);
                    it.remove();
                    continue;
                }
                double[] shape = p.shape(now);
                if (p.flows()) measure(p, shape, now);

                ps.pushPose();
                pose(ps, shape, p.pos.getX() + 0.5 - cam.x, p.pos.getY() + 0.5 - cam.y, p.pos.getZ() + 0.5 - cam.z, 1);
                p.render.draw(pass);
                ps.popPose();
            }
        } finally {
            pass.order = 0;
            // Time spent here accumulates into spentNanos.
            spentNanos += System.nanoTime() - t0;
        }
    }

    public static long spentNanos;
}
