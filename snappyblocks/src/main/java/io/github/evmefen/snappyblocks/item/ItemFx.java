package io.github.evmefen.snappyblocks.item;

import io.github.evmefen.snappyblocks.Clock;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.Rtt;
import io.github.evmefen.snappyblocks.Tune;
import io.github.evmefen.snappyblocks.burst.Bursts;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayDeque;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ItemFx {
    /**
     * Tunable dials for the item feedback (see {@link Tune}). {@code land.*} shape the landing rebound and its sound,
     * and {@code throw.spring} how long a thrown drop springs from your hand.
     */
    static final String LAND_HOP = Tune.def("land.hop", 0.04);
    static final String LAND_VOLUME = Tune.def("land.volume", 0.15);
    static final String LAND_AIR = Tune.def("land.air", 6.0);
    static final String THROW_SPRING = Tune.def("throw.spring", 4.0);

    /** Slime landing dials: squash depth, cap on the fall stretch, hop height. */
    static final String SLIME_SQUASH = Tune.def("slime.squash", 0.45);
    static final String SLIME_STRETCH = Tune.def("slime.stretch", 0.30);
    static final String SLIME_HOP = Tune.def("slime.hop", 0.07);

    /** Landing styles: {@code hop} a small rebound; {@code slime} a wobbly bounce. */
    public static final String[] LANDINGS = {"hop", "slime"};

    /** Length of a slime landing, in ticks. */
    static final double SLIME_TICKS = 11.0;

    /** Ticks a slime landing takes to go from the fall's stretch to the full squash. */
    static final double SLIME_HIT = 1.2;

    /** Only the nearest this-many dropped items are tracked each tick. */
    static final int NEAREST = 64;

    static final int SQUASH_TICKS = 2;

    static final int HOP_TICKS = 4;

    /** Minimum ticks between two landings of the same drop. */
    static final int LAND_GAP = 20;

    /** With more drops than this on one block, a drop's landing is not animated. */
    static final int CROWD = 16;

    /** Most landing sounds a single tick may play. */
    static final int SOUNDS_PER_TICK = 4;

    /** Per-drop animation state, pooled and reused. */
    static final class Tracked {
        /** Ticks this drop has been seen in the air (0 once it is seen on the ground). */
        int air;
        /** The {@link Clock#now} a landing started at, or {@code NaN} if none. */
        double landedAt = Double.NaN;
        /** The {@link Clock#ticks} of the last landing, or {@code -(1L << 62)}. */
        long lastLand = -(1L << 62);
        /**
         * The fall stretch at the previous and at this tick, eased between at render time; {@code fall} is the
         * downward speed last seen in the air.
         */
        float stretch0, stretch;
        double fall;
        /** How hard the current landing hit. */
        double hit;
        /** The stretch the drop had when it landed, un-amplified; the slime landing starts from it. */
        double hitStretch;
        /** The {@link Clock#now} a drop you threw started springing from your hand, or NaN. */
        double throwAt = Double.NaN;

        /** Where that spring starts. */
        double hx, hy, hz;
        /**
         * The Clock.ticks of the last tick this drop was within the budget; a stale value marks it
         * for recycling.
         */
        long seenTick;
    }

    /**
     * Animation state by entity id, for drops within the nearest budget and drops just thrown.
     */
    private static final Int2ObjectOpenHashMap<Tracked> TRACKED = new Int2ObjectOpenHashMap<>();
    /** Spent drops, kept for reuse. */
    private static final ArrayDeque<Tracked> POOL = new ArrayDeque<>();
    /**
     * Last seen stack count by entity id, for stackChanged.
     */
    private static final Int2IntOpenHashMap COUNTS = new Int2IntOpenHashMap();

    /** This tick's blocks and how many drops sit on each. */
    private static final Long2IntOpenHashMap CELLS = new Long2IntOpenHashMap();

    /** The ids of the drops inside this tick's {@link #NEAREST} budget. */
    private static final IntOpenHashSet NEAR = new IntOpenHashSet();

    /** Scratch arrays for this tick's drops and their distances; grown as needed and reused. */
    private static ItemEntity[] scratch = new ItemEntity[256];
    private static double[] dist = new double[256];

    /** When drop was pressed, or NaN; handed from dropPressed() to added(). */
    private static double throwPressed = Double.NaN;
    private static double thx, thy, thz; // ...and where the throw spring starts

    // Statistics; spentNanos is the time spent in tick().
    public static int landings;
    public static int sounds;
    public static int thrown;
    public static int tracked;
    public static long spentNanos;

    private ItemFx() {
    }

    /**
     * POOL is kept, so spent entries stay reusable.
     */
    public static void clear() {
        TRACKED.clear();
        COUNTS.clear();
        NEAR.clear();
        throwPressed = Double.NaN;
    }

    /** Whether item effects are enabled. */
    static boolean on() {
        return Config.get().enabled && Config.get().items;
    }

    /**
     * Whether the drop was within this tick's nearest budget.
     */
    public static boolean near(int id) {
        return NEAR.contains(id);
    }

    public static void tick(Minecraft mc) {
        var t0 = System.nanoTime();
        try {
            track(mc);
        } finally {
            spentNanos += System.nanoTime() - t0;
        }
    }

    private static void track(Minecraft mc) {
        ClientLevel level = mc.level;
        // NEAR is cleared too so near() reports no drop while effects are off or no world is
        // loaded.
        if (level == null || mc.player == null || !on()) {
            if (!TRACKED.isEmpty()) {
                TRACKED.clear();
            }
            NEAR.clear();
            return;
        }

        long now = Clock.ticks();
        Vec3 eye = mc.player.getEyePosition();

        int n = 0;
        // Collect the dropped items, their distances, and how many share each block.
        CELLS.clear();
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof ItemEntity item && !item.isRemoved()) {
                if (n == scratch.length) {
                    // dist grows with scratch so an index refers to the same drop in both arrays.
                    scratch = Arrays.copyOf(scratch, n * 2);
                    dist = Arrays.copyOf(dist, n * 2);
                }
                scratch[n] = item;
                dist[n] = item.distanceToSqr(eye);
                n++;
                // Every collected drop is counted per block, not only the nearest ones, so the
                // crowd check sees the full count.
                CELLS.addTo(item.blockPosition().asLong(), 1);
            }
        }

        // Only the NEAREST nearest are tracked; the cut is the NEAREST-th smallest distance.
        double cut = Double.MAX_VALUE;
        if (n > NEAREST) {
            double[] d = Arrays.copyOf(dist, n);
            Arrays.sort(d);
            // With n = 100, d[63] is the 64th smallest distance; drops farther than that are
            // skipped.
            cut = d[NEAREST - 1];
        }
        NEAR.clear();
        int sound = 0;

        for (int i = 0; i < n; i++) {
            // Ties at the cut are taken until the budget is full.
            if (dist[i] > cut || NEAR.size() >= NEAREST) {
                continue;
            }
            ItemEntity e = scratch[i];
            // Clearing each slot as it is used, plus the fill below for skipped slots, keeps
            // scratch from holding removed entities.
            scratch[i] = null;

            NEAR.add(e.getId());
            Tracked t = TRACKED.get(e.getId());
            if (t == null) {
                t = POOL.isEmpty() ? new Tracked() : POOL.pop();
                t.air = 0;
                t.landedAt = Double.NaN;
                // This is -4611686018427387904, far enough back that the first landing always
                // passes the LAND_GAP check, yet small enough that now minus it cannot overflow.
                t.lastLand = -(1L << 62);
                t.throwAt = Double.NaN;
                t.stretch = t.stretch0 = 0;
                t.fall = 0;
                TRACKED.put(e.getId(), t);
            }
            t.seenTick = now;
            t.stretch0 = t.stretch;

            if (!e.onGround()) {
                t.air++;
                double down = -e.getDeltaMovement().y;
                // No stretch and no fall in liquids.
                boolean wet = e.isInWater() || e.isInLava();
                // A drop must be in the air for two ticks before it stretches.
                t.stretch = wet || t.air < 2 ? 0 : (float) stretchFor(down);
                t.fall = wet ? 0 : Math.max(0, down);
                continue;
            }

            // Landed after a long enough fall: start the landing animation and play a sound.
            if (t.air >= Tune.get(LAND_AIR) && now - t.lastLand >= LAND_GAP && !Compat.landAside && landable(level, e)) {
                t.landedAt = Clock.now();
                t.lastLand = now;
                t.hit = (float) hitFor(t.fall); // scale the whole arc by how hard this one hit
                t.hitStretch = t.stretch;
                landings++;
                // The cap counts sounds actually played, so a silent drop or one over air does not
                // use up a slot.
                if (sound < SOUNDS_PER_TICK && sound(level, e)) {
                    sound++;
                }
            }
            t.air = 0;
            t.stretch = 0;
            t.fall = 0;
        }
        // Drop the references the loop above left behind.
        Arrays.fill(scratch, 0, n, null);

        // Recycle the drops not seen this tick.
        for (ObjectIterator<Int2ObjectMap.Entry<Tracked>> it = TRACKED.int2ObjectEntrySet().fastIterator(); it.hasNext(); ) {
            Tracked t = it.next().getValue();
            // A drop outside this tick's budget, or no longer present, is not stamped with now and
            // goes back to the pool.
            if (t.seenTick != now) {
                it.remove();
                POOL.push(t);
            }
        }
        tracked = TRACKED.size();

        // A press whose drop never showed up expires after the round trip plus two ticks.
        if (!Double.isNaN(throwPressed) && Clock.now() - throwPressed > Math.max(Rtt.ticks(), 1) + 2) {
            throwPressed = Double.NaN;
        }
    }

    /** Whether a drop may land where it stands: not in liquid, not in a crowded block, not on a hopper. */
    private static boolean landable(ClientLevel level, ItemEntity e) {
        if (e.isInWater() || e.isInLava()) return false;
        if (CELLS.get(e.blockPosition().asLong()) > CROWD) return false;
        return !level.getBlockState(e.getOnPos()).is(Blocks.HOPPER);
    }

    private static boolean sound(ClientLevel level, ItemEntity e) {
        if (e.isSilent()) return false;
        BlockPos on = e.getOnPos();
        BlockState below = level.getBlockState(on);
        if (below.isAir()) return false;
        // Amplitude above 1 does not raise the volume: 0.15 at the default dial.
        float volume = (float) (Tune.get(LAND_VOLUME) * Math.min(1.0, Config.get().amplitude()));
        if (volume <= 0) return false;
        // A local sound: played on the client only.
        level.playLocalSound(e.getX(), e.getY(), e.getZ(), below.getSoundType().getStepSound(), SoundSource.NEUTRAL, volume, 1.6f, false);
        sounds++;
        return true;
    }

    /** Records the drop's stack count and returns the change since the last call, or 0 the first time. */
    public static int stackChanged(ItemEntity e) {
        int count = e.getItem().getCount();
        int old = COUNTS.put(e.getId(), count);
        // The map returns 0 for an unknown id, so a first call (or a recorded count of 0) reports
        // no change.
        return old > 0 ? count - old : 0;
    }

    /** Forgets a drop's recorded stack count. */
    public static void forget(int id) {
        COUNTS.remove(id);
    }

    /**
     * Drop was pressed: remember where the thrown item should spring from, for {@link #added} to pick up.
     */
    public static void dropPressed(Minecraft mc) {
        if (!on() || mc.player == null || mc.gui.screen() != null) return;
        // Only on a low-latency connection.
        if (Rtt.ticks() > 2) return;

        Entity p = mc.player;
        float yaw = p.getYRot() * Mth.DEG_TO_RAD, pitch = p.getXRot() * Mth.DEG_TO_RAD;
        Vec3 look = p.getLookAngle();
        // At yaw 0 the player faces +z and this gives (-1, 0), the -x side.
        double rx = -Mth.cos(yaw), rz = -Mth.sin(yaw); // the player's right
        if (mc.options.getCameraType().isFirstPerson()) {
            // In first person, start in front of the camera, down and to the right, where the hand is seen.
            Vec3 eye = p.getEyePosition();
            // Camera up vector; the spring starts 0.55 ahead along the look, 0.32 right and 0.32
            // down along it.
            double ux = -Mth.sin(yaw) * Mth.sin(pitch), uy = Mth.cos(pitch), uz = Mth.cos(yaw) * Mth.sin(pitch);
            thx = eye.x + look.x * 0.55 + rx * 0.32 - ux * 0.32;
            thy = eye.y + look.y * 0.55 - uy * 0.32;
            thz = eye.z + look.z * 0.55 + rz * 0.32 - uz * 0.32;
        } else {
            thx = p.getX() + rx * 0.35 + look.x * 0.3;
            thy = p.getY() + 0.75;
            thz = p.getZ() + rz * 0.35 + look.z * 0.3;
        }
        // Mirror to the other side for a left-handed player.
        if (mc.player.getMainArm() == HumanoidArm.LEFT) {
            // 0.64 is twice the first-person side offset of 0.32, moving the start to the left
            // side.
            thx -= rx * 0.64;
            thz -= rz * 0.64;
        }
        throwPressed = Clock.now();
    }

    /**
     * A drop was added to the world: if a drop press is pending and it appeared near your eyes, you threw it - spring it from your hand.
     */
    public static void added(ItemEntity e) {
        if (Double.isNaN(throwPressed)) return;
        Minecraft mc = Minecraft.getInstance();
        // 6.25 is 2.5 squared, compared against the squared distance.
        if (mc.player == null || e.distanceToSqr(mc.player.getEyePosition()) > 6.25) return; // 2.5 blocks

        Tracked t = TRACKED.get(e.getId());
        if (t == null) {
            t = POOL.isEmpty() ? new Tracked() : POOL.pop();
            t.air = 0;
            t.landedAt = Double.NaN;
            t.lastLand = -(1L << 62);
            t.stretch = t.stretch0 = 0;
            t.fall = 0;
            // Stamped with this tick so the sweep in track() does not recycle it before it is next
            // seen.
            t.seenTick = Clock.ticks();
            TRACKED.put(e.getId(), t);
        }
        t.throwAt = Clock.now();
        t.hx = thx;
        t.hy = thy;
        t.hz = thz;
        // Consumed here so one press springs at most one drop.
        throwPressed = Double.NaN;
        thrown++;
    }

    /**
     * Writes this drop's animated pose into {@code state}: the throw spring, the landing, and the slime fall stretch. An untracked drop gets an un-squashed pose.
     */
    public static void extract(ItemEntity e, ItemPose state) {
        // A reused pose such as SHARED would otherwise keep the previous drop's scale.
        state.squash(1, 1);
        if (TRACKED.isEmpty()) return;
        Tracked t = TRACKED.get(e.getId());
        if (t == null) return;
        double now = Clock.now();

        // Just thrown: spring from your hand to the item's position (see Bursts.springBack).
        if (!Double.isNaN(t.throwAt)) {
            double u = (now - t.throwAt) / throwTicks();
            if (u >= 1) {
                t.throwAt = Double.NaN;
            } else {
                double k = Bursts.springBack(u);
                state.x += (t.hx - state.x) * k;
                // The spring ends 0.2 below the recorded hand height.
                state.y += (t.hy - 0.2 - state.y) * k;
                state.z += (t.hz - state.z) * k;
                float grow = throwGrow(k);
                state.squash(grow, grow);
            }
        }

        // The slime style is off while Compat.landAside is set.
        boolean slime = slimy() && !Compat.landAside;

        // Play the landing until it settles.
        if (!Double.isNaN(t.landedAt)) {
            double dt = now - t.landedAt;
            double[] pose = slime ? slime(dt, t.hit, t.hitStretch) : landing(dt);
            if (pose != null) {
                state.y += pose[2];
                // Multiplying keeps any throw scale set above combined with the landing.
                state.squash(state.sxz * (float) pose[0], state.sy * (float) pose[1]);
                return;
            }
            // Settled: the landing is over.
            if (dt >= (slime ? SLIME_TICKS : HOP_TICKS * 1.5)) t.landedAt = Double.NaN;
        }

        if (!slime || Config.get().calm) {
            return;
        }

        // Stretch a falling slime drop by its fall speed, eased between the last two ticks.
        double part = now - Math.floor(now);
        double s = (t.stretch0 + (t.stretch - t.stretch0) * part) * Config.get().amplitude();
        if (s > 0.001) {
            state.squash(state.sxz * (float) (1 / Math.sqrt(1 + s)), state.sy * (float) (1 + s));
        }
    }

    /**
     * The fall stretch for a drop falling {@code down} blocks/tick, capped by {@code slime.stretch}. Not amplitude-scaled.
     */
    public static double stretchFor(double down) {
        // down = 0.5 gives (0.5 - 0.1) * 0.8 = 0.32, capped to 0.30 by default; 0.1 or slower
        // gives none.
        return Math.min(Tune.get(SLIME_STRETCH), Math.max(0, (down - 0.1) * 0.8));
    }

    /**
     * The landing impact strength on {@code [0.35,1]}, by fall speed {@code down}.
     */
    public static double hitFor(double down) {
        // down = 0.2 gives 0.44; 0.1 gives 0.22, raised to 0.35; 0.45 or faster gives 1.
        return Math.min(1.0, Math.max(0.35, down / 0.45));
    }

    /** Whether the slime landing style is selected. */
    public static boolean slimy() {
        return "slime".equals(Config.get().landingStyle);
    }

    /**
     * The slime landing at {@code dt} ticks after contact, for impact strength {@code hit} and the fall's {@code stretch}: the stretch eases into a squash, then a damped wobble and a small hop, settled by {@link #SLIME_TICKS}. Returns {@code {sxz, sy, dy}} (the horizontal and vertical scale and the upward offset), or {@code null} once settled or when animation is off.
     */
    public static double[] slime(double dt, double hit, double stretch) {
        double amp = Config.get().calm ? 0 : Config.get().amplitude();
        if (dt >= SLIME_TICKS || amp <= 0) {
            return null;
        }
        // The 0.6 cap keeps 1 + s at least 0.4 below, so the square root and scales stay positive.
        double deep = Math.min(0.6, Tune.get(SLIME_SQUASH) * hit * amp);
        double s;
        if (dt < SLIME_HIT) {
            // Contact: the fall's stretch eases into the full squash.
            s = stretch * amp + (-deep - stretch * amp) * Math.sin(Math.PI / 2 * dt / SLIME_HIT);
        } else {
            // Then a damped wobble, faded out over the last 2.8 ticks.
            double w = dt - SLIME_HIT, env = Math.min(1, Math.max(0, (SLIME_TICKS - dt) / 2.8));
            s = -deep * Math.exp(-w / 3.2) * Math.cos(2 * Math.PI * w / 4.8) * env * env * (3 - 2 * env);
        }
        // A small parabolic hop between 1.8 and 5.4 ticks after contact.
        double at = (dt - 1.8) / 3.6;
        // 4 * at * (1 - at) peaks at 1 when dt = 3.6, a hop of 0.07 at full hit and amplitude.
        double dy = at > 0 && at < 1 ? Tune.get(SLIME_HOP) * hit * amp * 4 * at * (1 - at) : 0;
        // wider as it flattens, keeping the volume
        return new double[]{1 / Math.sqrt(1 + s), 1 + s, dy};
    }

    /** The throw spring's length in ticks, at least one. */
    public static double throwTicks() {
        return Math.max(1, Tune.get(THROW_SPRING));
    }

    /**
     * The thrown drop's scale at spring progress {@code k}: 1 at {@code k = 0}, 0.25 at {@code k = 1}.
     */
    public static float throwGrow(double k) {
        return (float) (1 - 0.75 * k);
    }

    /**
     * The hop landing at {@code dt} ticks after contact: a quick flatten over two ticks, then a little hop until six. Same {@code {sxz, sy, dy}} shape, or {@code null} once settled or when animation is off.
     */
    public static double[] landing(double dt) {
        double amp = Config.get().calm ? 0 : Config.get().amplitude();
        // HOP_TICKS * 1.5 is 6 ticks, the full length of the hop landing.
        if (dt >= HOP_TICKS * 1.5 || amp <= 0) return null;

        if (dt < SQUASH_TICKS) {
            // At dt = 1 and amplitude 1 the drop is at sy 0.88, sxz 1.06.
            double s = Math.sin(Math.PI * dt / SQUASH_TICKS) * amp; // 0 -> 1 -> 0
            return new double[]{1 + 0.06 * s, 1 - 0.12 * s, 0};
        }
        double v = (dt - SQUASH_TICKS) / HOP_TICKS;
        double s = Math.sin(Math.PI * v) * amp;
        // The hop peaks at dt = 4 at land.hop times amplitude, 0.04 by default, and lands at dt =
        // 6.
        return new double[]{1 - 0.02 * s, 1 + 0.04 * s, Tune.get(LAND_HOP) * amp * 4 * v * (1 - v)};
    }
}
