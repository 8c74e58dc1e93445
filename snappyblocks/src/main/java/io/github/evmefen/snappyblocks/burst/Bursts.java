/*
 * Turns client block-break signals into short break animations, each with chip particles, and
 * hides the item drops that spawn inside a broken block until the animation reveals them. A break
 * starts only when both halves arrive within one tick of each other, in either order: a level
 * event carrying the broken state id and a block change from non-empty to empty. Whichever half
 * comes first waits in EVENTS or REMOVED. Each burst waits for a section re-mesh (or a timeout)
 * before its clock starts. update() drives mesh readiness, drop reveal and expiry, and submit()
 * calls it every frame before spawning chips and drawing each squashed, scaled or rotated block.
 */
package io.github.evmefen.snappyblocks.burst;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyblocks.Clock;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.Probe;
import io.github.evmefen.snappyblocks.RenderPass;
import io.github.evmefen.snappyblocks.Rtt;
import io.github.evmefen.snappyblocks.Tune;
import io.github.evmefen.snappyblocks.item.ItemPose;
import io.github.evmefen.snappyblocks.pop.PopRenderState;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class Bursts {
    /**
     * Tuning keys registered through Tune.def and read back later with Tune.get, so live tuning
     * changes take effect without restarting.
     */
    static final String HOLD = Tune.def("burst.hold", 1.0);
    static final String SQUASH = Tune.def("burst.squash", 0.12);
    static final String SHRINK = Tune.def("burst.shrink", 4.0);
    static final String CHIPS = Tune.def("burst.bits", 12.0);
    static final String CHIP_SIZE = Tune.def("burst.chipSize", 2.2);
    static final String CHIP_SPEED = Tune.def("burst.chipSpeed", 1.6);
    static final String DROP_SPRING = Tune.def("drop.spring", 6.0);
    /**
     * Minimum number of ticks a claimed drop may stay hidden before update() reveals it anyway.
     */
    static final long HIDE_LIMIT_TICKS = 6; 
    static final double FADE_TICKS = 3.0;
    /**
     * Chip lifetime is LIFE plus a random 0 to LIFE_SPREAD-1, so 18 to 29 ticks.
     */
    public static final int LIFE = 18;
    public static final int LIFE_SPREAD = 12;
    /**
     * Reveal delay added per extra drop claimed by the same burst, so the drops pop out one after
     * another.
     */
    static final double FAN_STEP = 0.5;
    /**
     * State of one break animation; t0 restarts when the block's section is re-meshed, while born
     * keeps the original break time.
     */
    static final class Burst {
        final BlockPos pos;
        final BlockState state;
        Direction face;
        double t0;
        final double born;
        /**
         * Taken with Util.getNanos so it can be compared with the compile start times passed to
         * meshLive.
         */
        final long breakNs = Util.getNanos();
        /**
         * Wall-clock break time used only for the mesh-wait timeout in update().
         */
        final long breakWallNs = System.nanoTime();
        boolean live;
        final double cx, cy, cz;
        final PopRenderState whole = new PopRenderState();
        boolean chipped;
        /**
         * Entity id of the first claimed drop, -1 until one is claimed; used to give that drop an
         * arc once a second drop joins.
         */
        int first = -1;
        boolean lite;
        boolean bare;
        Break.Style style = Break.Style.BURST;
        /**
         * True when any horizontal neighbour occludes, passed to Break.shape so the animation can
         * adapt.
         */
        boolean tight;
        boolean fade;
        boolean covered;
        double from = 1;
        float px = 0.5F;
        float py = 0.5F, pz = 0.5F;
        /**
         * Latest Clock.now() at which drops may still be claimed, and the burst is kept at least
         * until then.
         */
        final double claimUntil;
        int claims;
        Burst(BlockPos pos, BlockState state, double t0, double claimUntil) {
            this.pos = pos;
            this.state = state;
            this.t0 = t0;
            this.born = t0;
            this.cx = pos.getX() + 0.5;
            this.cy = pos.getY() + 0.5;
            this.cz = pos.getZ() + 0.5;
            this.claimUntil = claimUntil;
        }
    }
    /**
     * A hidden item drop tied to a burst; ox, oy and oz hold the block centre the drop springs out
     * from once shown.
     */
    static final class Claim {
        final double ox, oy, oz;
        final Burst burst;
        final double revealAfter;
        double arc;
        final long hiddenTick = Clock.ticks();
        /**
         * NaN while the drop is hidden; set to the reveal time by update().
         */
        double shownAt = Double.NaN;
        Claim(Burst burst, double revealAfter) {
            this.burst = burst;
            this.ox = burst.cx;
            this.oy = burst.cy;
            this.oz = burst.cz;
            this.revealAfter = revealAfter;
        }
    }
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Pending halves of a break keyed by BlockPos.asLong(): EVENTS holds {tick, state id} from
     * level events, REMOVED holds {tick, old state} from block changes.
     */
    private static final Long2ObjectOpenHashMap<double[]> EVENTS = new Long2ObjectOpenHashMap<>();
    private static final Long2ObjectOpenHashMap<Object[]> REMOVED = new Long2ObjectOpenHashMap<>();
    /**
     * Claims keyed by entity id.
     */
    private static final Int2ObjectOpenHashMap<Claim> CLAIMS = new Int2ObjectOpenHashMap<>();
    /**
     * Item spawns not yet claimed, as {id, x, y, z, tick}, kept for two ticks so a burst that
     * starts a little later can still claim them.
     */
    private static final List<double[]> RECENT = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Filled by meshLive, which may be called off the main thread, and drained in update().
     */
    private static final ConcurrentLinkedQueue<long[]> LIVE = new ConcurrentLinkedQueue<>();
    /**
     * How long a burst waits for a re-mesh before it goes live anyway: 150 ms normally, 45 ms when
     * meshing is replaced and no meshLive call has ever been seen.
     */
    static final long MESH_LIMIT_NS = 150_000_000L;
    static final long MESH_LIMIT_BLIND_NS = 45_000_000L;
    private static boolean meshSeen;
    /**
     * Per-tick start budget: the first 8 starts within 32 blocks get full effects, and starts past
     * 40 in one tick are dropped.
     */
    static final int FULL_BUDGET = 8;
    static final int LITE_BUDGET = 32;
    static final double FULL_RANGE = 32.0;
    static final double RANGE = 64.0;
    private static long budgetTick = -1;
    private static int budgetUsed;
    /**
     * Running counters bumped by the paths below and not read in this class.
     */
    public static int started, claimed, revealed, watchdogs, overBudget, lite, fades, denied, meshWaits, stopReveals, covered;
    public static double latestReveal;
    public static Chip.Material lastMaterial;
    public static int chipsMade;
    public static double maxClaimDelay;
    public static long spentNanos, chipNanos;
    public static double lastFanSpread;
    private Bursts() {
    }
    public static void clear() {
        Puff.clear();
        BURSTS.clear();
        EVENTS.clear();
        REMOVED.clear();
        CLAIMS.clear();
        RECENT.clear();
    }
    public static int active() {
        return BURSTS.size();
    }
    /**
     * Counts claims whose drop is still hidden.
     */
    public static int hiddenDrops() {
        int n = 0;
        for (Claim c : CLAIMS.values())
            if (Double.isNaN(c.shownAt)) n++;
        return n;
    }
    /**
     * Pairs a block-destroyed level event with a matching block change at the same position.
     */
    public static void levelEvent(int type, BlockPos pos, int data) {
        // 2001: block destroyed event
        if (type != 2001 || !on()) return;
        long key = pos.asLong();
        Object[] removed = REMOVED.remove(key);
        BlockState state = Block.stateById(data);
        // The block change came first and no more than one tick ago, so start now; if the event's
        // state is air, the old state from the block change is drawn instead.
        if (removed != null && Clock.ticks() - (long) removed[0] <= 1)
            start(pos.immutable(), state.isAir() ? (BlockState) removed[1] : state);
        else
            EVENTS.put(key, new double[] {Clock.ticks(), data});
    }
    /**
     * Handles every client block change: it forwards to Pulses, handles blocks that come back, and
     * pairs removals with level events.
     */
    public static void blockChanged(BlockPos pos, BlockState old, BlockState now) {
        Pulses.blockChanged(pos);
        // While Probe is syncing, a block reappearing where one was just broken cancels that break
        // and regrows it.
        if (Probe.syncing && Probe.empty(old) && !Probe.empty(now)) {
            deny(pos, now);
            return;
        }
        // Something placed into a broken block's spot hides the burst's drawing, while chips still
        // spawn.
        if (Probe.empty(old) && !Probe.empty(now) && !now.is(Blocks.MOVING_PISTON)) cover(pos);
        // Only a removal (non-empty to empty) can start a burst.
        if (!on() || Probe.empty(old) || !Probe.empty(now)) return;
        long key = pos.asLong();
        double[] ev = EVENTS.remove(key);
        if (ev != null && Clock.ticks() - (long) ev[0] <= 1) {
            BlockState state = Block.stateById((int) ev[1]);
            start(pos.immutable(), state.isAir() ? old : state);
        } else
            REMOVED.put(key, new Object[] {Clock.ticks(), old});
    }
    /**
     * Marks every uncovered burst at this position and counts each one.
     */
    private static void cover(BlockPos pos) {
        for (Burst b : BURSTS)
            if (!b.covered && b.pos.equals(pos)) {
                b.covered = true;
                covered++;
            }
    }
    private static boolean on() {
        return Config.get().enabled && Config.get().burst;
    }
    /**
     * Runs the start checks: world and player present, state drawn like a model, not on a
     * sub-level, crops skipped during harvest sweep, and within 64 blocks of the camera.
     */
    private static void start(BlockPos pos, BlockState state) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) return;
        if (!Pops.drawnLikeModel(state)) return;
        if (Compat.onSubLevel(level, pos)) return;
        if (Compat.harvestSweep && state.is(BlockTags.CROPS)) return;
        double distSq = mc.gameRenderer.mainCamera().position()
            .distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (distSq > RANGE * RANGE) return;
        // The budget counter resets on the first start of each new tick.
        if (budgetTick != Clock.ticks()) {
            budgetTick = Clock.ticks();
            budgetUsed = 0;
        }
        // For example, the 9th start in a tick, or any start beyond 32 blocks, is lite; the 41st
        // and later starts are dropped.
        boolean full = ++budgetUsed <= FULL_BUDGET && distSq <= FULL_RANGE * FULL_RANGE;
        if (!full && budgetUsed > FULL_BUDGET + LITE_BUDGET) {
            overBudget++;
            return;
        }
        double now = Clock.now();
        // Claim window is the round-trip time in ticks plus 4, so drops from the server still
        // arrive in time.
        Burst b = new Burst(pos, state, now, now + Rtt.ticks() + 4);
        b.face = Pulses.minedFace(pos);
        b.lite = !full;
        b.bare = !Pops.hasQuads(state);
        b.style = Break.style();
        for (Direction d : Direction.Plane.HORIZONTAL)
            b.tight |= level.getBlockState(pos.relative(d)).canOcclude();
        setup(b.whole, level, pos, state);
        b.whole.loose = b.style != Break.Style.BURST;
        BURSTS.add(b);
        started++;
        if (b.lite) lite++;
        // Claims item spawns that arrived before this break started, removing each one claimed
        // from RECENT.
        Iterator<double[]> it = RECENT.iterator();
        while (it.hasNext()) {
            double[] r = it.next();
            if (tryClaim(b, (int) r[0], r[1], r[2], r[3])) it.remove();
        }
    }
    /**
     * Starts a burst that skips the mesh wait and chips and shrinks the block from scale `from` to
     * zero about the pivot (px, py, pz) over FADE_TICKS; it can never claim drops.
     */
    public static void fade(BlockPos pos, BlockState state, double from, float px, float py, float pz) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || Compat.onSubLevel(level, pos)) return;
        double now = Clock.now();
        Burst b = new Burst(pos, state, now, now);
        b.live = true;
        b.chipped = true;
        b.lite = true;
        b.fade = true;
        b.from = from;
        b.px = px;
        b.py = py;
        b.pz = pz;
        setup(b.whole, level, pos, state);
        BURSTS.add(b);
        fades++;
    }
    /**
     * Removes only the first non-fade burst at pos and regrows the block from its current uniform
     * scale, or from 1 if the burst had not gone live.
     */
    private static void deny(BlockPos pos, BlockState now) {
        double t = Clock.now();
        Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            Burst b = it.next();
            if (b.fade || !b.pos.equals(pos)) continue;
            it.remove();
            denied++;
            Pops.regrow(pos.immutable(), now, b.live ? shape(b, t - b.t0)[2] : 1);
            return;
        }
    }
    private static void setup(PopRenderState r, ClientLevel level, BlockPos pos, BlockState state) {
        r.init(level, pos, state);
    }
    /**
     * Item entities are claimed by the first burst still inside its window that accepts them;
     * otherwise they wait in RECENT.
     */
    public static void entityAdded(int id, EntityType<?> type, double x, double y, double z) {
        if (type != EntityTypes.ITEM || !Config.get().items) return;
        double now = Clock.now();
        for (Burst b : BURSTS) {
            if (now <= b.claimUntil && tryClaim(b, id, x, y, z)) return;
        }
        RECENT.add(new double[] {id, x, y, z, Clock.ticks()});
    }
    /**
     * Accepts a drop only within 0.55 horizontally and 0.6 vertically of the block centre, at most
     * 8 per burst, never for fades.
     */
    private static boolean tryClaim(Burst b, int id, double x, double y, double z) {
        if (b.fade || b.claims >= 8) return false;
        double dx = x - b.cx, dy = y - b.cy, dz = z - b.cz;
        if (Math.abs(dx) > 0.55 || Math.abs(dy) > 0.6 || Math.abs(dz) > 0.55) return false;
        int i = b.claims++;
        maxClaimDelay = Math.max(maxClaimDelay, Clock.now() - b.born);
        double open = Break.revealAfter(b.style, b.bare); 
        // Example with an open delay of 1: the first drop is revealed at 1, the second at 1.5 and
        // the third at 2 ticks after the burst goes live.
        double after = open + i * FAN_STEP;
        if (Break.speed() < 1) after = Math.min(after, Break.REVEAL_LATEST);
        latestReveal = Math.max(latestReveal, after);
        Claim c = new Claim(b, after);
        // Once a second drop is claimed, every drop of that burst, the first one included, gets an
        // arc.
        if (i > 0) {
            c.arc = 0.35; 
            Claim first = CLAIMS.get(b.first);
            if (first != null) first.arc = 0.35; 
            lastFanSpread = Math.max(lastFanSpread, i * FAN_STEP);
        } else
            b.first = id; 
        CLAIMS.put(id, c);
        claimed++;
        return true;
    }
    public static boolean hidden(Entity e) {
        if (CLAIMS.isEmpty()) return false;
        Claim c = CLAIMS.get(e.getId());
        return c != null && Double.isNaN(c.shownAt);
    }
    /**
     * Pulls a shown drop's drawn pose back toward the block centre and adds a hop, over
     * dropSpringTicks.
     */
    public static void offset(int id, ItemPose pose) {
        Claim c = CLAIMS.get(id);
        if (c == null || Double.isNaN(c.shownAt)) return;
        double u = (Clock.now() - c.shownAt) / Math.max(1, Tune.get(DROP_SPRING));
        if (u >= 1) return;
        double k = springBack(u);
        pose.x += (c.ox - pose.x) * k;
        // The hop 4u(1-u) peaks at u = 0.5; with arc 0.35 that is 0.35 blocks, while the spring
        // pull k is 0.125 there.
        pose.y += (c.oy - pose.y) * k + c.arc * 4 * u * (1 - u);
        pose.z += (c.oz - pose.z) * k;
    }
    public static double revealAfter(boolean bare) {
        return Break.revealAfter(Break.style(), bare);
    }
    /**
     * Cubic ease-out of the remaining distance: u 0 gives 1, u 0.5 gives 0.125, u 1 or more gives
     * 0.
     */
    public static double springBack(double u) {
        double k = 1 - Math.min(1, Math.max(0, u));
        return k * k * k;
    }
    public static double dropSpringTicks() {
        return Math.max(1, Tune.get(DROP_SPRING));
    }
    public static double burstTicks() {
        return Break.duration(Break.style(), false);
    }
    /**
     * Records that a section compile started at compileStartNs; queued only while bursts exist.
     */
    public static void meshLive(long sectionNode, long compileStartNs) {
        meshSeen = true;
        if (!BURSTS.isEmpty()) LIVE.add(new long[] {sectionNode, compileStartNs});
    }
    /**
     * Ticks bursts live on re-mesh or timeout, reveals drops, and expires bursts, claims and
     * pending halves.
     */
    public static void update() {
        double now = Clock.now();
        long wall = System.nanoTime();
        for (long[] l; (l = LIVE.poll()) != null; ) {
            for (Burst b : BURSTS)
                if (!b.live && l[1] > b.breakNs && SectionPos.blockToSection(b.pos.asLong()) == l[0]) {
                    b.live = true;
                    b.t0 = now;
                }
        }
        long limit = Compat.meshReplaced && !meshSeen ? MESH_LIMIT_BLIND_NS : MESH_LIMIT_NS;
        for (Burst b : BURSTS)
            if (!b.live && wall - b.breakWallNs > limit) {
                b.live = true;
                b.t0 = now;
                meshWaits++;
            }
        double spring = Tune.get(DROP_SPRING);
        for (Iterator<Claim> it = CLAIMS.values().iterator(); it.hasNext(); ) {
            Claim c = it.next();
            if (Double.isNaN(c.shownAt)) {
                // Watchdog limit: 6 ticks for the default style at normal speed, otherwise
                // ceil(revealAfter)+4 but at least 6, e.g. 2.5 gives 7 ticks.
                long hide = c.burst.style == Break.Style.BURST && Break.speed() >= 1
                    ? HIDE_LIMIT_TICKS : Math.max(HIDE_LIMIT_TICKS, (long) Math.ceil(c.revealAfter) + 4);
                boolean stopped = Clock.stopped();
                boolean late = Clock.ticks() - c.hiddenTick >= hide;
                boolean due = c.burst.live && now >= c.burst.t0 + c.revealAfter;
                // Reveals when due, when the watchdog limit passes, or at once when the clock is
                // stopped, counting which reason applied.
                if (due || late || stopped) {
                    c.shownAt = now;
                    revealed++;
                    if (!due && stopped) stopReveals++;
                    else if (!due) watchdogs++;
                }
            } else if (now - c.shownAt > spring + 1)
                it.remove();
        }
        // A burst stays until it is live, past its duration plus one tick (FADE_TICKS for fades),
        // and past its claim window.
        BURSTS.removeIf(b -> b.live && now - b.t0 > (b.fade ? FADE_TICKS : Break.duration(b.style, b.bare) + 1) && now > b.claimUntil);
        long t = Clock.ticks();
        // Unpaired halves expire after one tick, matching the pairing window.
        EVENTS.values().removeIf(e -> t - (long) e[0] > 1);
        REMOVED.values().removeIf(r -> t - (long) r[0] > 1);
        RECENT.removeIf(r -> t - (long) r[4] > 2);
    }
    /**
     * Grants the whole request while fewer than 16 chips were spent this frame, so a frame can
     * overshoot by one request.
     */
    static int spend(int want) {
        if (frameChips >= CHIPS_PER_FRAME) return 0;
        frameChips += want;
        return want;
    }
    public static void frame() {
        frameChips = 0;
    }
    public static int chipCount() {
        if (!Config.get().chips) return 0;
        // Example: 12 bits at strength 1 gives 12 chips, 6 with decreased particles, 0 with
        // minimal.
        int n = (int) Math.round(Tune.get(CHIPS) * Break.strength());
        return switch (Minecraft.getInstance().options.particles().get()) {
            case MINIMAL -> 0;
            case DECREASED -> n / 2;
            default -> n;
        };
    }
    public static double chipSpeed() {
        return 0.2 * Tune.get(CHIP_SPEED) * Config.get().amplitude() * (0.4 + 0.6 * Break.strength());
    }
    /**
     * Chip tiers by index: for n = 12, chips 0-1 are largest and slowest, 2-5 are medium, and 6-11
     * are smallest and fastest.
     */
    public static double sizeFactor(int i, int n) {
        return i * 6 < n ? 0.85 : i * 2 < n ? 0.7 : 0.5;
    }
    public static double speedFactor(int i, int n) {
        return i * 6 < n ? 0.75 : i * 2 < n ? 1.0 : 1.3;
    }
    /**
     * Horizontal offset is doubled and vertical gets a 0.6 upward bias; the mined face pushes
     * chips outward, but only an upward face adds lift.
     */
    public static double[] burstSpeed(double ox, double oy, double oz, double speed, Direction face) {
        double x = ox * speed * 2, y = (oy + 0.6) * speed, z = oz * speed * 2;
        if (face != null) {
            x += face.getStepX() * speed * 0.6;
            y += Math.max(0, face.getStepY()) * speed * 0.35;
            z += face.getStepZ() * speed * 0.6;
        }
        return new double[] {x, y, z};
    }
    public static double chipSize() {
        return Tune.get(CHIP_SIZE);
    }
    static final int CHIPS_PER_FRAME = 16;
    private static int frameChips;
    /**
     * Lite bursts and states without terrain particles spawn no chips.
     */
    private static int chips(Burst b) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || b.lite || !b.state.shouldSpawnTerrainParticles()) return 0;
        int n = chipCount();
        Chip.Material material = Chip.Material.of(b.state);
        lastMaterial = material;
        for (int i = 0; i < n; i++) {
            double r = RANDOM.nextDouble();
            double s = RANDOM.nextDouble();
            double u = RANDOM.nextDouble();
            float size = (float) (chipSize() * sizeFactor(i, n) * (0.9 + 0.2 * RANDOM.nextDouble()));
            // Break.launch returns a start offset (x and z from the centre, y from the block's
            // bottom) followed by a velocity.
            double[] launch = Break.launch(b.style, i, n, r, s, u, size, b.face);
            Chip c = new Chip(mc.level, b.cx + launch[0], b.pos.getY() + launch[1], b.cz + launch[2],
                0, 0, 0, b.state, b.pos);
            c.sized(size);
            c.fly(material, launch[3], launch[4], launch[5], LIFE + RANDOM.nextInt(LIFE_SPREAD));
            mc.particleEngine.add(c);
        }
        chipsMade += n;
        return n;
    }
    public static double hold(boolean bare) {
        if (bare || Config.get().calm) return 0;
        return Tune.get(HOLD);
    }
    /**
     * Shape array: horizontal scale, vertical scale, uniform scale, Y rotation, Y offset.
     */
    static double[] shape(Burst b, double t) {
        if (b.fade) {
            double u = Math.min(1, t / FADE_TICKS);
            // Fade scale falls as from*(1-u²); with from 1 at t = 1.5, u is 0.5 and the scale is
            // 0.75.
            return new double[] {1, 1, b.from * (1 - u * u), 0, 0};
        }
        return Break.shape(b.style, b.bare, b.tight, t);
    }
    public static double[] shape(boolean bare, double t) {
        return Break.shape(Break.style(), bare, false, t);
    }
    /**
     * Called each frame; spentNanos accumulates in finally, so early returns are timed too.
     */
    public static void submit(RenderPass pass) {
        long t0 = System.nanoTime();
        try {
            update();
            Puff.update();
            Dust.submit(pass);
            if (BURSTS.isEmpty()) return;
            PoseStack ps = pass.ps;
            Vec3 cam = pass.cam;
            double now = Clock.now();
            for (Burst b : BURSTS) {
                if (!b.live) continue;
                double t = now - b.t0;
                // Chips spawn once; if this frame's chip budget is used up, chipped stays false
                // and spawning retries on a later frame.
                if (t >= Break.chipsAt(b.style, b.bare) && !b.chipped && frameChips < CHIPS_PER_FRAME) {
                    b.chipped = true;
                    long chipStart = System.nanoTime();
                    frameChips += chips(b);
                    chipNanos += System.nanoTime() - chipStart;
                }
                if (b.bare || b.covered || t >= (b.fade ? FADE_TICKS : Break.duration(b.style, false))) continue;
                double[] sc = shape(b, t);
                // Copies the pose before pushPose so Looks.draw gets the camera-space base without
                // the burst transform.
                Matrix4f base = new Matrix4f(ps.last().pose());
                ps.pushPose();
                if (b.fade) {
                    ps.translate(b.pos.getX() - cam.x, b.pos.getY() - cam.y, b.pos.getZ() - cam.z);
                    ps.translate(b.px, b.py, b.pz);
                    ps.scale((float) sc[2], (float) sc[2], (float) sc[2]);
                    ps.translate(-b.px, -b.py, -b.pz);
                } else {
                    // Squash scales from the block's bottom centre, so the block stays resting on
                    // the ground while it flattens.
                    ps.translate(b.cx - cam.x, b.pos.getY() + sc[4] - cam.y, b.cz - cam.z);
                    ps.scale((float) sc[0], (float) sc[1], (float) sc[0]);
                    // Rotation and uniform scale then pivot about the block's centre, and the last
                    // translate returns to the corner the model is drawn from.
                    ps.translate(0.0, 0.5, 0.0);
                    if (sc[3] != 0)
                        ps.rotateAround(new Quaternionf().rotationY((float) sc[3]), 0f, 0f, 0f);
                    ps.scale((float) sc[2], (float) sc[2], (float) sc[2]);
                    ps.translate(-0.5, -0.5, -0.5);
                }
                // Fades always use the saved render state; other bursts use it only when
                // Looks.draw declines.
                if (b.fade || !Looks.draw(pass, base, b.state, b.pos, sc[3]))
                    b.whole.draw(pass);
                ps.popPose();
            }
        } finally {
            spentNanos += System.nanoTime() - t0;
        }
    }
}
