package io.github.evmefen.snappyblocks.burst;

import io.github.evmefen.snappyblocks.Clock;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.Tune;
import io.github.evmefen.snappyblocks.pop.Pops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
Place effects: turns a block settling into a puff of bits, a little dust, a
shockwave or an explosion of shards, scaled by strength, fired when the block's
pop peaks and limited by the particle budget.
*/
public final class Puff {
    static final String CHIPS  = Tune.def("place.chips",      12.0);
    static final String SPEED  = Tune.def("place.speed",     1.25);
    static final String SIZE   = Tune.def("place.size",      1.0);
    /** Chips for an explosive place at full strength. */
    static final String BLAST = Tune.def("place.explosion", 20.0);

    private static final double RANGE = 32;
    private static final int CAP = 32;
    /** Push away from the support, and a touch of rise. */
    public static final double AWAY = 0.035, UP = 0.03;
    /** Fly time, ticks. */
    public static final int LIFE = 9;
    /** Fly time of a blasted piece, ticks, and its random spread. */
    public static final int BLAST_LIFE = 10;
    public static final int BLAST_SPREAD = 8;

    public enum Effect { OFF, BITS, POOF, SHOCKWAVE, EXPLOSION }

    /** Config names of the effects, in Effect order. */
    public static final String[] EFFECTS = {"off", "bits", "poof", "shockwave", "explosion"};

    /** A settled block waiting for its puff, released at the peak of its pop. */
    private record Waiting(BlockPos pos, BlockState state, Direction support, double due) {}

    private static final List<Waiting> WAITING = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();

    /** Puffs fired, chips made. */
    public static int puffs, chipsMade;

    private Puff() {}

    /** Drop the queue and any dust. */
    static void clear() {
        WAITING.clear();
        Dust.clear();
    }

    /** The selected place effect. */
    public static Effect effect() {
        if (!Config.get().enabled) return Effect.OFF;
        // An unknown config name falls back to OFF. EFFECTS must stay in Effect's order for this
        // index to pick the right constant.
        int i = Arrays.asList(EFFECTS).indexOf(Config.get().placeEffect);
        return i < 0 ? Effect.OFF : Effect.values()[i];
    }

    public static boolean on() {
        return effect() != Effect.OFF;
    }

    /**
    Queue a settle for its pop peak, or nothing when the effect is off or the queue
    is full.
    */
    public static void queue(BlockPos pos, BlockState state, Direction support, double at) {
        // When the queue is full, new settles are dropped rather than evicting older ones.
        if (!on() || WAITING.size() >= CAP) return;
        // An immutable copy keeps a reused mutable position from moving the queued entry.
        WAITING.add(new Waiting(pos.immutable(), state, support, at));
    }

    /**
    How far after settle the puff fires: the pop's animation time times its peak, so
    the puff lands as the block breathes out and scales with the pop.
    */
    public static double delay() {
        double pop = Config.get().pop ? Pops.popTicks() : Tune.get(Tune.POP_TICKS);
        // Example: a peak at 0.4 of a 6 tick pop fires after 2.4 ticks. The floor of 0.05 keeps a
        // zero peak from firing on the settle tick.
        return Math.max(0.05, Tune.get(Tune.POP_PEAK_AT)) * pop;
    }

    /** Strength clamped to 25-200%, 1.0 at 100. */
    public static double strength() {
        // Example: 150 gives 1.5, 300 is capped at 2.0 and 10 is raised to 0.25.
        return Math.max(25, Math.min(200, Config.get().placeStrength)) / 100.0;
    }

    /** Chip speed: the tuned speed times amplitude, pushed further by strength. */
    public static double speed() {
        // Strength 1.0 leaves speed unchanged, 0.25 gives 0.55 times and 2.0 gives 1.6 times.
        return Tune.get(SPEED) * Config.get().amplitude() * (0.4 + 0.6 * strength());
    }

    /** Chip width for one place -varied so a puff is not a uniform sheet. */
    public static float size(double r) {
        // R in [0, 1) gives 0.8 to 1.3 times the tuned size.
        return (float) (Tune.get(SIZE) * (0.8 + 0.5 * r));
    }

    /** Chip count, scaled by strength and the player's particle setting. */
    public static int chipCount() {
        return limited((int) Math.round(Tune.get(CHIPS)));
    }

    public static int blastCount() {
        return limited((int) Math.round(Tune.get(BLAST)));
    }

    private static int limited(int base) {
        // Example: 12 chips at strength 1.5 give 18, halved to 9 on DECREASED by integer division.
        // MINIMAL always gives 0.
        int n = (int) Math.round(base * strength());
        return switch (Minecraft.getInstance().options.particles().get()) {
            case MINIMAL   -> 0;
            case DECREASED -> n / 2;
            default        -> n;
        };
    }

    /** Per client tick: fire the puffs whose peak has come up. */
    static void update() {
        if (WAITING.isEmpty()) return;
        double now = Clock.now();
        Iterator<Waiting> it = WAITING.iterator();
        while (it.hasNext()) {
            Waiting w = it.next();
            if (now < w.due) continue;
            // The effect is read again at fire time, so a config change between queueing and
            // firing decides what the puff does, and a switch to OFF drops it.
            Effect mode = effect();
            int want = mode == Effect.BITS ? chipCount() : mode == Effect.EXPLOSION ? blastCount() : 0;
            // A zero grant from the budget stops the whole pass: this entry and every later one
            // stay queued and are tried again next tick. POOF and SHOCKWAVE want 0 chips, so they
            // never wait on the budget here.
            if (want > 0 && Bursts.spend(want) == 0) return;
            it.remove();
            puff(w, mode, want);
        }
    }

    /**
    Where a chip leaves its slab, as (u, v, velocity along u, velocity along v) in
    unit extents. The low two bits of i pick the edge, the next ones one of three
    slots along it, so chips share the edges evenly.
    */
    public static double[] edge(int i, double r, double s) {
        // Example: i = 6 gives edge 2 and slot 1. With r = 0.5, along = (1 + 0.5) / 3 - 0.5 = 0,
        // the middle of that edge. Along always stays in [-0.5, 0.5).
        return ring(i & 3, ((i >> 2) % 3 + r) / 3 - 0.5, s);
    }

    /** The same recipe pinned to one edge: bit 1 picks the axis, bit 0 the sign. */
    public static double[] ring(int side, double along, double s) {
        // Out runs 0.5 to 0.55, just past the half extent of a unit slab. Speed runs 0.07 to 0.12,
        // both growing with s.
        double out = 0.5 + 0.05 * s;
        double speed = 0.07 + 0.05 * s;
        double drift = along * 0.05;
        double[] e = (side & 2) == 0
                ? new double[]{along, out, drift, speed}
                : new double[]{out, along, speed, drift};
        // On the negative edges, only the outward position and its velocity are flipped. Index a
        // is where "out" sits, so e[a + 2] is its speed; the along drift keeps its sign.
        if ((side & 1) != 0) {
            int a = (side & 2) == 0 ? 1 : 0;
            e[a] = -e[a];
            e[a + 2] = -e[a + 2];
        }
        return e;
    }

    /**
    The raw (unscaled) launch velocity for a chip blown out of this face -out by r,
    sprayed along the crosswise axes, lifted a touch. The caller scales it.
    */
    public static double[] blast(Direction face, double a, double b, double r) {
        double out = 0.07 + 0.08 * r;
        double[] v = {face.getStepX() * out, face.getStepY() * out, face.getStepZ() * out};
        Direction.Axis[] across = across(face.getAxis());
        // The velocity is indexed by Axis ordinal, relying on X, Y, Z mapping to indices 0, 1, 2,
        // as put() also does.
        v[across[0].ordinal()] += a * 0.08;
        v[across[1].ordinal()] += b * 0.08;
        // The lift is always world Y, whatever the face.
        v[1] += 0.07;
        return v;
    }

    /** The two axes a face's plane spans, as (u, v). */
    public static Direction.Axis[] across(Direction.Axis axis) {
        // X gives (Y, Z), Y gives (X, Z), Z gives (X, Y): the same first and second axes that
        // puff() and dust() build inline.
        return new Direction.Axis[]{
            axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X,
            axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z,
        };
    }

    /** Chip width for one blasted piece -varied wider, for mixed shards. */
    public static float blastSize(double r) {
        // 0.6 to 1.2 times the tuned size. Squaring r leans the mix toward small shards.
        return (float) (Tune.get(SIZE) * (0.6 + 0.6 * r * r));
    }

    /** The puff itself: chips rebuilt from the texture and pushed off the support. */
    private static void puff(Waiting w, Effect effect, int chips) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        BlockState state = w.state;
        // The entry is already off the queue and its chips already spent, so a block that has
        // changed or gone since the settle just ends the puff.
        if (effect == Effect.OFF || level == null
                || level.getBlockState(w.pos).getBlock() != state.getBlock()) return;
        // only while the camera is close enough to see it
        if (mc.gameRenderer.mainCamera().position().distanceToSqr(
                w.pos.getX() + 0.5, w.pos.getY() + 0.5, w.pos.getZ() + 0.5) > RANGE * RANGE) return;
        VoxelShape shape = state.getShape(level, w.pos);
        // An empty shape falls back to the unit cube, so span and mid still have extents.
        AABB box = shape.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : shape.bounds();

        if (effect == Effect.POOF || effect == Effect.SHOCKWAVE) {
            dust(w, level, box, effect == Effect.POOF ? Dust.Style.POOF : Dust.Style.SHOCKWAVE);
            return;
        }
        // Zero chips comes from the particle setting or rounding at low strength.
        if (chips == 0) return;
        if (!state.shouldSpawnTerrainParticles()) return;
        if (effect == Effect.EXPLOSION) {
            explode(w, level, box, chips);
            return;
        }

        // Chips leave along the two axes across the support; an edge whose
        // neighbour is a full block gets no chip.
        Direction.Axis axis = w.support.getAxis();
        Direction.Axis first = axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        Direction.Axis second = axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        double speed = speed();
        Chip.Material m = Chip.Material.of(state);
        int made = 0;
        // Shifting i by a random 0 to 3 changes which edge takes the extra chips when the count is
        // not a multiple of 4.
        int turn = RANDOM.nextInt(4); // which edge goes first, so no two puffs match
        for (int i = 0; i < chips; i++) {
            double[] e = edge(i + turn, RANDOM.nextDouble(), RANDOM.nextDouble());
            Direction.Axis outAxis = Math.abs(e[0]) > Math.abs(e[1]) ? first : second;
            double outSign = Math.abs(e[0]) > Math.abs(e[1]) ? e[0] : e[1];
            Direction side = Direction.fromAxisAndDirection(outAxis,
                    outSign > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
            // A chip skipped next to a full block is not counted in made, though its share of the
            // budget was already spent.
            if (full(level, w.pos.relative(side))) continue;
            float size = size(RANDOM.nextDouble());
            // Starting half a chip plus 0.01 out keeps the chip from overlapping the block it
            // leaves.
            double clear = Chip.half(size) + 0.01;
            double[] p = new double[3], v = new double[3];
            put(p, first, mid(box, first) + e[0] * span(box, first)
                    + (outAxis == first ? Math.signum(outSign) * clear : 0));
            put(p, second, mid(box, second) + e[1] * span(box, second)
                    + (outAxis == second ? Math.signum(outSign) * clear : 0));
            // just inside the support face, clear of the support block
            double face = w.support.getAxisDirection() == Direction.AxisDirection.POSITIVE
                    ? box.max(axis) : box.min(axis);
            // The chip is moved off the support face, into the block, by the same clearance.
            put(p, axis, face - w.support.getAxisDirection().getStep() * clear);
            put(v, first, e[2] * speed);
            put(v, second, e[3] * speed);
            // pushed away from the support and up
            put(v, axis, -w.support.getAxisDirection().getStep() * AWAY * speed);
            v[1] += UP * speed;
            Chip c = new Chip(level, w.pos.getX() + p[0], w.pos.getY() + p[1], w.pos.getZ() + p[2],
                    0, 0, 0, state, w.pos);
            c.sized(size);
            // Life is LIFE plus 0 to 8 ticks.
            c.fly(m, v[0], v[1], v[2], LIFE + RANDOM.nextInt(9));
            mc.particleEngine.add(c);
            made++;
        }
        if (made > 0) puffs++;
        chipsMade += made;
    }

    /**
    The explosion effect: pieces fly out of every free face except the support,
    taking turns between the faces.
    */
    private static void explode(Waiting w, ClientLevel level, AABB box, int n) {
        List<Direction> sides = new ArrayList<>();
        for (Direction d : Direction.values())
            if (d != w.support && !full(level, w.pos.relative(d))) sides.add(d);
        if (sides.isEmpty()) return;
        Chip.Material m = Chip.Material.of(w.state);
        // Explosion pieces fly at the bits speed divided by 1.25.
        double speed = speed() / 1.25;
        int made = 0;
        for (int i = 0; i < n; i++) {
            // Faces take turns, so 20 pieces over 5 free faces gives 4 each.
            Direction side = sides.get(i % sides.size());
            Direction.Axis axis = side.getAxis();
            Direction.Axis[] across = across(axis);
            double a = RANDOM.nextDouble() - 0.5, b = RANDOM.nextDouble() - 0.5;
            float size = blastSize(RANDOM.nextDouble());
            double clear = Chip.half(size) + 0.01;
            double[] p = new double[3];
            put(p, across[0], mid(box, across[0]) + a * span(box, across[0]));
            put(p, across[1], mid(box, across[1]) + b * span(box, across[1]));
            boolean positive = side.getAxisDirection() == Direction.AxisDirection.POSITIVE;
            put(p, axis, (positive ? box.max(axis) : box.min(axis)) + (positive ? clear : -clear));
            // P is relative to the block, so on a floor this keeps a piece from starting below the
            // block's base.
            if (w.support == Direction.DOWN) p[1] = Math.max(p[1], clear); // rides the floor
            double[] raw = blast(side, a, b, RANDOM.nextDouble());
            double[] v = m.speed(raw[0] * speed, raw[1] * speed, raw[2] * speed);
            Chip c = new Chip(level, w.pos.getX() + p[0], w.pos.getY() + p[1], w.pos.getZ() + p[2],
                    0, 0, 0, w.state, w.pos);
            c.sized(size);
            c.fly(m, v[0], v[1], v[2], BLAST_LIFE + RANDOM.nextInt(BLAST_SPREAD));
            Minecraft.getInstance().particleEngine.add(c);
            made++;
        }
        if (made > 0) puffs++;
        chipsMade += made;
    }

    /**
    Dust on the support face: a poof of clouds thrown across it, or a shockwave of
    a ground ring plus radially growing wisps. Nothing is spawned toward a full
    neighbour block.
    */
    private static void dust(Waiting w, ClientLevel level, AABB box, Dust.Style style) {
        Direction.Axis axis = w.support.getAxis();
        Direction.Axis first = axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        Direction.Axis second = axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        double away = -w.support.getAxisDirection().getStep();
        double speed = Dust.speed();
        double face = w.support.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? box.max(axis) : box.min(axis);
        int rgb = Dust.color(w.state.getMapColor(level, w.pos).col);

        // the center: mid-point of the support face, in world coordinates
        double[] mid = new double[3], up = new double[3];
        put(mid, first, mid(box, first));
        put(mid, second, mid(box, second));
        put(mid, axis, face);
        // Adding the block position turns the local face centre into world coordinates.
        for (Direction.Axis a : Direction.Axis.values()) mid[a.ordinal()] += w.pos.get(a);
        // "up" points away from the support
        put(up, axis, away);

        int n = Dust.count(style);
        if (n == 0) return;

        if (style == Dust.Style.POOF) {
            // clouds thrown across the surface from the face's edges
            for (int i = 0; i < n; i++) {
                double[] e = Dust.ring(i, n, RANDOM.nextDouble(), RANDOM.nextDouble());
                if (full(level, w.pos.relative(side(first, second, e[0], e[1])))) continue;
                double a = e[0] * span(box, first), b = e[1] * span(box, second);
                double fast = speed * (0.4 + 0.3 * RANDOM.nextDouble());
                double va = e[2] * fast, vb = e[3] * fast;
                Dust.spawn(level, DustArt.Sheet.POOF, (age, out) -> {
                    double far = Dust.travel(age);
                    set(out, mid, first, a + va * far, second, b + vb * far, up,
                            Dust.poofHeight(age));
                }, null, null, rgb, Dust.poofLife(RANDOM.nextDouble()), RANDOM.nextBoolean());
            }
            return;
        }

        double[] light = open(level, w);

        // the ring only shows when most of the ground around the support is solid
        int ground = 0;
        // This counts the 8 blocks around the support block, in the support's plane. The ring
        // needs at least 5 of them with collision.
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                if (i == 0 && j == 0) continue;
                BlockPos at = w.pos.relative(w.support)
                        .relative(along(first), i).relative(along(second), j);
                if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) ground++;
            }
        }
        if (ground >= 5) {
            Dust.spawn(level, DustArt.Sheet.RING,
                    (age, out) -> set(out, mid, first, 0, second, 0, up, 0.015),
                    up, light, rgb, Dust.ringLife(), false);
        }

        // the wisps: a star-ish field of radially growing faint streaks
        double turn = RANDOM.nextDouble();
        for (int i = 0; i < n; i++) {
            // Each wisp gets its own 1/n slice of the circle, shifted by one shared turn and
            // jittered up to 0.4 of a slice.
            double angle = (i + turn + 0.4 * RANDOM.nextDouble()) / n * Math.PI * 2;
            double c = Math.cos(angle), d = Math.sin(angle);
            // no wisp into a wall
            if (full(level, w.pos.relative(side(first, second, c, d)))) continue;
            int life = Dust.wispLife(RANDOM.nextDouble());
            double ahead = 0.04 + 0.2 * RANDOM.nextDouble(); // phase skew along the ray
            double rise = 0.006 + 0.012 * RANDOM.nextDouble();
            Dust.spawn(level, DustArt.Sheet.WISP,
                    (age, out) -> {
                        double r = Dust.radius(age / Dust.ringLife()) + ahead * speed;
                        set(out, mid, first, c * r, second, d * r, up,
                                Dust.WISP_HALF * Dust.size() * 0.7 + rise * speed * age);
                    }, null,
                    light, rgb, life, RANDOM.nextBoolean());
        }
    }

    /**
    The center of an open neighbour: the one opposite the support if it doesn't
    occlude, else the first non-occluding one other than the support.
    */
    private static double[] open(ClientLevel level, Waiting w) {
        BlockPos best = w.pos.relative(w.support.getOpposite());
        if (level.getBlockState(best).canOcclude()) {
            for (Direction d : Direction.values())
                if (d != w.support && !level.getBlockState(w.pos.relative(d)).canOcclude()) {
                    best = w.pos.relative(d);
                    break;
                }
        }
        // If every other side occludes too, the neighbour opposite the support is used anyway.
        return new double[]{best.getX() + 0.5, best.getY() + 0.5, best.getZ() + 0.5};
    }

    /** The face toward a direction in the plane of the two crosswise axes. */
    private static Direction side(Direction.Axis first, Direction.Axis second,
            double a, double b) {
        boolean along = Math.abs(a) > Math.abs(b);
        return Direction.fromAxisAndDirection(along ? first : second,
                (along ? a : b) > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
    }

    private static Direction along(Direction.Axis a) {
        return Direction.fromAxisAndDirection(a, Direction.AxisDirection.POSITIVE);
    }

    /** A sheet point: face mid, lifted h along up, plus the offset along the two axes. */
    private static void set(double[] out, double[] mid, Direction.Axis first, double a,
            Direction.Axis second, double b, double[] up, double h) {
        // Up is a unit vector along the support axis, so h is a distance away from the face.
        for (int k = 0; k < 3; k++) out[k] = mid[k] + up[k] * h;
        out[first.ordinal()] += a;
        out[second.ordinal()] += b;
    }

    private static boolean full(ClientLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // Full means both occluding and a full cube shape, so slabs and glass-like blocks do not
        // block chips or dust.
        return s.canOcclude() && Block.isShapeFullBlock(s.getShape(level, pos));
    }

    private static double mid(AABB b, Direction.Axis a) {
        return (b.min(a) + b.max(a)) / 2;
    }

    private static double span(AABB b, Direction.Axis a) {
        return b.max(a) - b.min(a);
    }

    private static void put(double[] to, Direction.Axis a, double v) {
        to[a.ordinal()] = v;
    }
}
