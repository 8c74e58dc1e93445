package io.github.evmefen.snappyblocks.pop;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyblocks.Clock;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.Probe;
import io.github.evmefen.snappyblocks.RenderPass;
import io.github.evmefen.snappyblocks.SnappyBlocks;
import io.github.evmefen.snappyblocks.Tune;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.burst.Puff;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2BooleanOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.HangingRootsBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;

/**
 * The manager class: a placed block is hidden from its section by {@link Hidden} and drawn here while
 * it pops; once released, the pop is dropped when a mesh compiled after the release lands.
 */
public final class Pops {
    static final long HIDE_LIMIT_TICKS = 20;
    /** How long a released pop waits for a mesh to take over before it is dropped. */
    static final long HANDOFF_LIMIT_NS = 1_000_000_000L;
    /** Past this many pops in flight, new placements are not popped. */
    static final int CAP = 64;

    static final class Pop {
        final BlockPos pos;
        BlockState state;
        final double t0;
        final long startTick = Clock.ticks();
        /** The point the pop scales about, in block units. */
        final float px, py, pz;
        final PopRenderState render = new PopRenderState();
        boolean entity;
        /** Re-growing something already standing rather than a fresh placement. */
        boolean regrow;
        /** The scale a re-grow starts from. */
        double from;
        Place.Style style = Place.Style.POP;
        /** What it sprang from. */
        Direction support = Direction.DOWN;
        Direction side = Direction.EAST;
        boolean tight;
        boolean blocked;
        int anchor;
        /** When the pop was released, on the clock mesh compiles are timed with; 0 while still popping. */
        long releaseNs;
        long releaseWallNs;

        Pop(BlockPos pos, BlockState state, double t0, float px, float py, float pz) {
            this.pos = pos;
            this.state = state;
            this.t0 = t0;
            this.px = px;
            this.py = py;
            this.pz = pz;
        }
    }

    /** Linked, so pops are visited in the order they began. */
    private static final Long2ObjectLinkedOpenHashMap<Pop> POPS = new Long2ObjectLinkedOpenHashMap<>();
    /** A live section received on a mesh thread, handed to the render thread. */
    private static final ConcurrentLinkedQueue<long[]> LIVE = new ConcurrentLinkedQueue<>();

    /** Recent sounds as [x, y, z, tick, sound]. */
    private static final List<Object[]> SOUNDS = new ArrayList<>();

    /** A remote block change that came with no place sound yet: held for the frame in case the sound
     * lands on it later. Only ever touched on the render thread. */
    private record Unsounded (BlockState state, long tick) {
    }
    private static final Long2ObjectOpenHashMap<Unsounded> UNSOUNDED = new Long2ObjectOpenHashMap<>();

    /** Whether a state's model has any quads, cached per state. */
    private static final Reference2BooleanOpenHashMap<BlockState> QUADS = new Reference2BooleanOpenHashMap<>();

    /** How far from the camera remote placements pop, in blocks. */
    private static final double REMOTE_RANGE = 16;

    /** How long a re-grow takes, in ticks. */
    static final String REGROW_TICKS = Tune.def("deny.regrow", 4.0);

    /** Where the last click landed, as {@link #clickedFace} reported it, valid for one tick. */
    private static Direction lastFace;
    private static BlockPos lastReplaceable;
    private static long lastFaceTick = -1;

    public static int shadowDrawn;
    /** Pops started per style. */
    public static final int[] styled = new int[Place.STYLES.length];
    public static int started;
    public static int handedOff;
    /** Pops released early or dropped by the watchdogs. */
    public static int watchdogs;
    /** Remote placements popped here. */
    public static int remote;
    /** A subset of {@link #remote}: popped once a late place sound arrived. */
    public static int lateSounds;
    public static int entityPops;
    /** Re-growth pops played. */
    public static int regrows;
    /** Pops whose block vanished during a sync. */
    public static int denied;
    /** Pops skipped by the cap. */
    public static int overCap;
    /** Pops released early because the clock stopped. */
    public static int stopReleases;
    /** The longest handed-off pop observed, in ticks. */
    public static double maxLife;
    /** Time spent in {@link #submit}. */
    public static long spentNanos;
    /** Placement modes: local prediction, remote change, re-grow. */
    private static final int LOCAL = 0, REMOTE = 1, REGROW = 2;

    private Pops() {
    }

    public static void clear() {
        // Pops are dropped without a release or remesh; Hidden is emptied as well so no block
        // stays hidden.
        POPS.clear();
        LIVE.clear();
        SOUNDS.clear();
        UNSOUNDED.clear();
        QUADS.clear();
        Hidden.clear();
    }

    /** Start of each frame, render thread: changes still waiting for a sound are given up. */
    public static void frame() {
        UNSOUNDED.clear();
    }

    public static int active() {
        return POPS.size();
    }

    /** What the block at this position is doing: a pop in flight, or null. */
    public static Place.Style styleAt(BlockPos pos) {
        Pop p = POPS.get(pos.asLong());
        return p == null ? null : p.style;
    }

    public static boolean popping(BlockPos pos) {
        return POPS.containsKey(pos.asLong());
    }

    /** The face of a block the player just clicked, remembered for one tick so a predicted placement
     * can spring from it. */
    public static void clickedFace(BlockPos clicked, Direction face) {
        ClientLevel level = Minecraft.getInstance().level;
        // The clicked block is remembered only if it could be replaced, for support to compare
        // against.
        lastReplaceable = level != null && level.getBlockState(clicked).canBeReplaced() ? clicked.immutable() : null;
        lastFace = face;
        lastFaceTick = Clock.ticks();
    }

    /** A sound played: remembered briefly, and it may let a held remote change pop. */
    public static void sound(double x, double y, double z, SoundEvent sound) {
        // The lists below are only touched on the render thread.
        if (!Minecraft.getInstance().isSameThread())
            return;
        // Drops sounds older than two ticks, the same window placeSound accepts, so the list stays
        // short.
        SOUNDS.removeIf(e -> Clock.ticks() - (long) e[3] > 2);
        SOUNDS.add(new Object[] {
            x, y, z, Clock.ticks(), sound
        });
        if (UNSOUNDED.isEmpty())
            return;
        BlockPos pos = BlockPos.containing(x, y, z);
        Unsounded u = UNSOUNDED.get(pos.asLong());
        Minecraft mc = Minecraft.getInstance();
        // The held change pops only if the sound lands on the tick it was held, the block still
        // has exactly that state, and a matching place sound was heard here.
        if (u == null || u.tick != Clock.ticks() || mc.level == null || mc.level.getBlockState(pos) != u.state
                || !placeSound(pos, u.state))
            return;
        UNSOUNDED.remove(pos.asLong());
        // placed can refuse (off, cap, nothing to pop); then no counter moves and held neighbours
        // stay held until the frame ends.
        if (!placed(pos, u.state, Clock.now(), null, REMOTE))
            return;
        remote++;
        lateSounds++;

        // Held neighbours of the same block pop along with it, from the same anchor.
        Pop first = POPS.get(pos.asLong());
        if (first == null)
            return;
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            Unsounded h = UNSOUNDED.get(n.asLong());
            if (h != null && h.state.getBlock() == u.state.getBlock() && mc.level.getBlockState(n) == h.state) {
                UNSOUNDED.remove(n.asLong());
                // Starting from the first pop's t0 and anchor keeps both parts of a multi-block
                // placement scaling as one.
                start(n, h.state, first.t0, first, REMOTE);
            }
        }
    }

    /** Whether a place sound of this state's sound, played within two ticks, came from here. */
    private static boolean placeSound(BlockPos pos, BlockState state) {
        SoundEvent want = state.getSoundType().getPlaceSound();
        for (Object[] e : SOUNDS) {
            if (e[4] == want && Clock.ticks() - (long) e[3] <= 2) {
                double dx = (double) e[0] - pos.getX() - 0.5, dy = (double) e[1] - pos.getY() - 0.5,
                        dz = (double) e[2] - pos.getZ() - 0.5;
                // 0.09 is 0.3 squared, so the sound must come from within 0.3 blocks of the
                // block's centre. For example, a sound at (10.7, 64.5, 3.5) for the block at (10,
                // 64, 3) is 0.2 off and counts.
                if (dx * dx + dy * dy + dz * dz < 0.09)
                    return true;
            }
        }
        return false;
    }

    public static void blockChanged(BlockPos pos, BlockState old, BlockState now, boolean predicted) {
        Pop p = POPS.get(pos.asLong());
        // A plant that turned into a different block: the pop was for the wrong one.
        if (p != null && !Probe.empty(now) && replaceablePlant(p.state) && now.getBlock() != p.state.getBlock()) {
            cancel(p);
            p = null;
        }
        if (p != null) {
            if (Probe.empty(now)) {
                // Removed during a sync: fades out from where the pop left it.
                if (Probe.syncing && !p.regrow) {
                    denied++;
                    double t = Clock.now() - p.t0;
                    // Only a POP-style pop still running has a partial scale; a released or styled
                    // one fades from full size.
                    Bursts.fade(p.pos, p.state, p.releaseNs == 0 && p.style == Place.Style.POP ? scale(p, t) : 1, p.px, p.py,
                            p.pz);
                }
                cancel(p);
                return;
            }
            // A state change keeps the pop running with the same timing instead of restarting it.
            p.state = now; // the block changed state under the pop
            p.render.state(now);
            return;
        }
        if (!Config.get().enabled || (!popOn() && !Puff.on()) || Compat.onSubLevel(Minecraft.getInstance().level, pos))
            return;
        // Only placements into empty or replaceable space pop; removals and changes of a solid
        // block are ignored.
        if ((!Probe.empty(old) && !old.canBeReplaced()) || Probe.empty(now))
            return;
        // A replaceable result pops only when it is a plant that replaced a different block.
        if (now.canBeReplaced() && !(replaceablePlant(now) && old.getBlock() != now.getBlock()))
            return;
        if (predicted) {
            // A local prediction springs from the clicked face.
            placed(pos.immutable(), now, Clock.now(), null, LOCAL);
            return;
        }
        // Remote changes pop only near the camera.
        Minecraft mc = Minecraft.getInstance();
        // 16 blocks from the camera, compared squared to avoid a square root.
        if (mc.player == null || mc.gameRenderer.mainCamera().position().distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > REMOTE_RANGE * REMOTE_RANGE)
            return;
        // A neighbouring pop of the same block still running: this one joins it from the same anchor.
        Pop half = null;
        for (Direction d : Direction.values()) {
            Pop q = POPS.get(pos.relative(d).asLong());
            // Only unreleased, non-regrow pops of the same block qualify; if several do, the last
            // in Direction order is used.
            if (q != null && !q.regrow && q.releaseNs == 0 && q.state.getBlock() == now.getBlock())
                half = q;
        }
        if (half != null) {
            start(pos.immutable(), now, half.t0, half, REMOTE);
        } else if (placeSound(pos, now)) {
            if (placed(pos.immutable(), now, Clock.now(), null, REMOTE))
                remote++;
        } else {
            // No place sound yet: hold the change for the frame in case it arrives later.
            UNSOUNDED.put(pos.asLong(), new Unsounded(now, Clock.ticks()));
        }
    }

    /** A plant that other blocks can be placed into. */
    private static boolean replaceablePlant(BlockState s) {
        return s.canBeReplaced() && (s.getBlock() instanceof VegetationBlock || s.getBlock() instanceof HangingRootsBlock);
    }

    /** Pops a block already standing, growing from {@code from} of its full size. */
    public static void regrow(BlockPos pos, BlockState state, double from) {
        if (POPS.containsKey(pos.asLong()) || Compat.onSubLevel(Minecraft.getInstance().level, pos)
                || kind(pos, state) == Kind.NONE)
            return;
        if (start(pos, state, Clock.now(), null, REGROW)) {
            Pop p = POPS.get(pos.asLong());
            // Clamped to [0, 1] so the ease in scale() never starts below nothing or above full
            // size.
            p.from = Math.max(0, Math.min(1, from));
            regrows++;
        }
    }

    /** Which pop a block gets: drawn by the section mesh, or by its block entity. */
    enum Kind {
        MESH,
        ENTITY,
        NONE
    }

    /** What draws the block now, decided the way {@link #start} would decide it. */
    static Kind kind(BlockPos pos, BlockState s) {
        if (!drawnLikeModel(s))
            return Kind.NONE;
        if (!s.hasBlockEntity())
            return eligible(s) ? Kind.MESH : Kind.NONE;
        // A block entity without a renderer pops in the mesh if its model has quads.
        Minecraft mc = Minecraft.getInstance();
        BlockEntity be = mc.level == null ? null : mc.level.getBlockEntity(pos);
        boolean renderer = be != null && mc.getBlockEntityRenderDispatcher().getRenderer(be) != null;
        boolean quads = hasQuads(s);
        // A block entity with no renderer is drawn by its quads alone, so it pops in the mesh like
        // a plain block.
        if (!renderer)
            return quads && !stillInPack(s) ? Kind.MESH : Kind.NONE;
        // Drawn both by quads and by the renderer: not popped.
        return quads ? Kind.NONE : Kind.ENTITY;
    }

    /** Whether the block is drawn as a model. */
    public static boolean drawnLikeModel(BlockState s) {
        return s.getRenderShape() == RenderShape.MODEL;
    }

    /** Whether a pop would happen for this block here. */
    public static boolean wouldPop(BlockPos pos, BlockState s) {
        return kind(pos, s) != Kind.NONE;
    }

    /** Whether any part of the block's model has a quad, on any side or none. */
    public static boolean hasQuads(BlockState s) {
        // Cached per state and only emptied by clear().
        if (QUADS.containsKey(s))
            return QUADS.getBoolean(s);
        boolean any = false;
        BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(s);
        List<BlockStateModelPart> parts = new ArrayList<>();
        // A fixed seed makes the check repeatable for models that pick parts at random.
        model.collectParts(RandomSource.create(42), parts);
        for (BlockStateModelPart part : parts) {
            if (!part.getQuads(null).isEmpty())
                any = true;
            for (Direction d : Direction.values())
                if (!part.getQuads(d).isEmpty())
                    any = true;
        }
        QUADS.put(s, any);
        return any;
    }

    /** Whether this block can pop in the mesh: it draws as a model, has no block entity, and is not
     * left to a shader pack. */
    public static boolean eligible(BlockState s) {
        return s.getRenderShape() == RenderShape.MODEL && !s.hasBlockEntity() && !stillInPack(s);
    }

    /** With a shader pack active: a block that glows, or one that neither occludes nor collides, dry
     * plants aside. */
    private static boolean stillInPack(BlockState s) {
        // Reads as: glows, or else neither occludes nor collides and is not a dry plant.
        return ShaderPack.active()
            && (s.getLightEmission() > 0 || !s.canOcclude() && s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty() && !dryPlant(s));
    }

    /** A plant with no fluid in it. */
    private static boolean dryPlant(BlockState s) {
        Block b = s.getBlock();
        return s.getFluidState().isEmpty() && (b instanceof VegetationBlock || b instanceof HangingRootsBlock
            || b instanceof SugarCaneBlock || b instanceof GrowingPlantBlock);
    }

    private static boolean popOn() {
        return Config.get().pop && !Compat.popAside();
    }

    /** A finished placement: a pop when on, and the puff. Returns whether it popped. */
    private static boolean placed(BlockPos pos, BlockState state, double t0, Pop half, int mode) {
        // The upper half of a double block or the head of a bed gets no puff of its own.
        boolean second = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
            && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER
            || state.hasProperty(BlockStateProperties.BED_PART) && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD;
        // popOn is checked first, so with popping off the puff below still plays.
        boolean popped = popOn() && start(pos, state, t0, half, mode);
        // A styled pop delays the puff by its travel time.
        if (!second && drawnLikeModel(state)) {
            Pop p = popped ? POPS.get(pos.asLong()) : null;
            // A plain pop delays the puff by Puff.delay(); a styled one by the time it takes to
            // arrive.
            Puff.queue(pos, state, support(pos, mode), t0 + (p != null && p.style != Place.Style.POP ? Place.travel(p.style) : Puff.delay()));
        }
        return popped;
    }

    /** The face a pop springs from: opposite the clicked face for a local placement this tick, unless
     * the clicked block itself was replaced; otherwise down. */
    private static Direction support(BlockPos pos, int mode) {
        // Clicking a replaceable block puts the new block in its place, so the clicked face says
        // nothing about support there and down is used.
        return mode == LOCAL && lastFaceTick == Clock.ticks() && lastFace != null
            && !pos.equals(lastReplaceable) ? lastFace.getOpposite() : Direction.DOWN;
    }

    private static boolean start(BlockPos pos, BlockState state, double t0, Pop half, int mode) {
        Kind kind = kind(pos, state);
        if (kind == Kind.NONE)
            return false;
        // Checked after kind, so blocks that would not pop anyway are not counted in overCap.
        if (POPS.size() >= CAP) {
            overCap++;
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        Direction support = support(pos, mode);
        // The pivot sits in the middle of the support face: DOWN gives (0.5, 0, 0.5), EAST gives
        // (1, 0.5, 0.5).
        float px = 0.5f + 0.5f * support.getStepX();
        float py = 0.5f + 0.5f * support.getStepY();
        float pz = 0.5f + 0.5f * support.getStepZ();
        if (mode == REGROW) {
            // A re-grow is never LOCAL, so its support is DOWN and px, pz are already 0.5.
            py = 0.5f; // scales about the centre
        } else if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            // A double block scales about the bottom of its lower half.
            px = 0.5f; pz = 0.5f;
            // For the upper half, -1 is the bottom of the block below, so both halves share one
            // pivot.
            py = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER ? -1 : 0;
        } else if (half != null) {
            // The neighbour's pivot moved into this block's coordinates, e.g. a neighbour one
            // above with py 0 gives py 1.
            px = half.px + half.pos.getX() - pos.getX();
            py = half.py + half.pos.getY() - pos.getY();
            pz = half.pz + half.pos.getZ() - pos.getZ();
        }
        Pop p = new Pop(pos, state, t0, px, py, pz);
        p.entity = kind == Kind.ENTITY;
        p.regrow = mode == REGROW;
        p.render.init(level, pos, state);
        Place.fit(p, mode == REGROW ? Place.Style.POP : Place.style(), level, mc.player, support);
        // Styled pops move and turn, so faces culled against neighbours would show gaps.
        p.render.allSides = p.style != Place.Style.POP;
        POPS.put(pos.asLong(), p);
        // Entity pops are not hidden from the section; only mesh pops are.
        if (p.entity)
            entityPops++;
        else
            Hidden.add(pos.asLong());
        started++;
        styled[p.style.ordinal()]++;
        return true;
    }

    private static void release(Pop p) {
        // Release may run twice, from the watchdog and from cancel.
        if (p.releaseNs != 0)
            return; // already released
        if (p.entity) {
            // Two clocks: Util.getNanos is compared with mesh compile start times, System.nanoTime
            // times the handoff limit.
            p.releaseNs = Util.getNanos();
            p.releaseWallNs = System.nanoTime();
            return;
        }
        // Rebuild the section so the mesh takes over the block again; the pop stays drawn until the
        // live mesh arrives.
        Hidden.remove(p.pos.asLong());
        p.releaseNs = Util.getNanos();
        p.releaseWallNs = System.nanoTime();
        remesh(p.pos);
    }

    /** Marks the block dirty for a rebuild, with its neighbours when the mesh is replaced. The handoff
     * waits for a mesh compiled after the release. */
    public static void remesh(BlockPos b) {
        // A radius of 1 dirties the 3×3×3 blocks around it.
        int r = Compat.meshReplaced ? 1 : 0;
        Minecraft.getInstance().levelExtractor.setBlocksDirty(b.getX() - r, b.getY() - r, b.getZ() - r, b.getX() + r, b.getY() + r, b.getZ() + r);
    }

    /** Releases the pop and forgets it. */
    private static void cancel(Pop p) {
        release(p);
        POPS.remove(p.pos.asLong());
    }

    /** A section mesh compiled since {@code compileStartNs}, called on a mesh thread: queued for the
     * render thread. */
    public static void meshLive(long sectionNode, long compileStartNs) {
        if (!POPS.isEmpty())
            LIVE.add(new long[] {sectionNode, compileStartNs});
        Pulses.meshLive(sectionNode, compileStartNs);
    }

    /** Handoffs and the watchdogs, render thread. */
    public static void update() {
        for (long[] live; (live = LIVE.poll()) != null;)
            for (var it = POPS.values().iterator(); it.hasNext();) {
                Pop p = it.next();
                // Handed off only by a mesh of the pop's own section whose compile started
                // strictly after the release, so an older mesh without the block cannot end the
                // pop. One mesh can end several pops.
                if (p.releaseNs != 0 && live[1] > p.releaseNs && SectionPos.blockToSection(p.pos.asLong()) == live[0]) {
                    it.remove();
                    handedOff++;
                    maxLife = Math.max(maxLife, Clock.now() - p.t0);
                }
            }

        if (POPS.isEmpty())
            return;
        double now = Clock.now();
        long wall = System.nanoTime();
        // A stopped clock would freeze the pop: release it instead.
        boolean stopped = Clock.stopped();
        for (var it = POPS.values().iterator(); it.hasNext();) {
            Pop p = it.next();
            double ticks = ticks(p);
            // Counted in ticks, so a pop that runs far past its length still ends.
            boolean late = Clock.ticks() - p.startTick > Math.max(HIDE_LIMIT_TICKS, (long) Math.ceil(ticks) + 6);
            if (p.entity) {
                // Entity pops have no mesh to wait for, so they end with their length.
                if (now - p.t0 >= ticks || late)
                    it.remove();
                continue;
            }
            if (p.releaseNs == 0 && (now - p.t0 >= ticks || late || stopped)) {
                // Normal ends are not counted; early ones count as a stop release or a watchdog.
                if (stopped && now - p.t0 < ticks)
                    stopReleases++;
                else if (now - p.t0 < ticks)
                    watchdogs++;
                release(p);
            } else if (p.releaseNs != 0 && wall - p.releaseWallNs > HANDOFF_LIMIT_NS) {
                // No mesh took over in time: stop drawing the pop.
                it.remove();
                watchdogs++;
                SnappyBlocks.LOG.warn("Snappy Blocks: no mesh took over the pop at {} within 1 s", p.pos);
            }
        }
    }


    /** The pop's duration in ticks: the style's, or the re-grow length. */
    static double ticks(Pop p) {
        // At least one tick, so the division in scale never divides by zero.
        return p.regrow ? Math.max(1, Tune.get(REGROW_TICKS)) : Place.ticks(p.style);
    }

    /** Playback speed from the config, clamped: 100 is normal speed. */
    public static double speed() {
        // 40 to 150 becomes 0.4 to 1.5; popTicks divides by it, so speed 50 doubles the length.
        return Math.max(40, Math.min(150, Config.get().popSpeed)) / 100.0;
    }

    /** The pop's duration in ticks at the configured speed. */
    public static double popTicks() {
        return Tune.get(Tune.POP_TICKS) / speed();
    }

    /** Scale at {@code t} ticks in; a re-grow eases out from its starting scale. */
    static double scale(Pop p, double t) {
        if (!p.regrow)
            return scale(t);
        // An ease-out with a small overshoot, from {@code from} to full size.
        double u = Math.min(1, Math.max(0, t / ticks(p)));
        double c = 1.2;
        double v = u - 1;
        // At the start (u 0, v -1) this gives from; at the end (u 1, v 0) it gives 1, overshooting
        // a little just before.
        return p.from + (1 - p.from) * (1 + (c + 1) * v * v * v + c * v * v);
    }

    /** Scale at {@code t} ticks in: from the tuned start up to the peak, then settling to full size,
     * with the amplitude slider flattening both. */
    public static double scale(double t) {
        double ticks = popTicks();
        // At least 5% of the length, so the rise never divides by zero.
        double peakAt = Math.max(0.05, Tune.get(Tune.POP_PEAK_AT)) * ticks;
        // Amplitude 0 makes start and peak 1, i.e. no visible pop; e.g. a tuned start of 0.5 at
        // amplitude 0.5 gives 0.75.
        double start = 1 - (1 - Tune.get(Tune.POP_START)) * Config.get().amplitude();
        double peak = 1 + (Tune.get(Tune.POP_PEAK) - 1) * Config.get().amplitude();
        if (t <= 0) {
            return start;
        } else if (t < peakAt) {
            // Out-cubic rise to the peak.
            double u = 1 - t / peakAt;
            return start + (peak - start) * (1 - u * u * u);
        } else if (t < ticks) {
            double u = (t - peakAt) / (ticks - peakAt);
            // A smoothstep from the peak down to 1.
            return peak + (1 - peak) * (u * u * (3 - 2 * u));
        }
        // Exactly 1 after the end, which lets pose skip the transform.
        return 1;
    }

    /** Draws the popping blocks into the shadow pass. */
    public static void submitShadow(RenderPass pass) {
        Pulses.submitShadow(pass);
        if (POPS.isEmpty())
            return;
        PoseStack ps = pass.ps;
        Vec3 cam = pass.cam;
        double now = Clock.now();
        for (Pop p : POPS.values()) {
            if (p.entity)
                continue;
            ps.pushPose();
            ps.translate(p.pos.getX() - cam.x, p.pos.getY() - cam.y, p.pos.getZ() - cam.z);
            // A released pop is drawn at full size until a mesh takes over.
            if (p.releaseNs == 0)
                pose(ps, p, now - p.t0);
            p.render.draw(pass);
            ps.popPose();
            shadowDrawn++;
        }
    }

    /** Updates the pops and draws the mesh ones, timing the work in {@link #spentNanos}. */
    public static void submit(RenderPass pass) {
        // The finally counts the time even when the method returns early.
        long t0 = System.nanoTime();
        try {
            update();
        if (POPS.isEmpty())
            return;
        PoseStack ps = pass.ps;
        Vec3 cam = pass.cam;
        double now = Clock.now();
        // Built once per frame, not once per pop.
        Matrix3f unturn = new Matrix3f(ps.last().normal()).invert();
        Matrix3f turn = new Matrix3f();
        for (Pop p : POPS.values()) {
            if (p.entity)
                continue;
            ps.pushPose();
            ps.translate(p.pos.getX() - cam.x, p.pos.getY() - cam.y, p.pos.getZ() - cam.z);
            if (p.releaseNs == 0)
                pose(ps, p, now - p.t0);
            if (p.style != Place.Style.POP)
                p.render.turn(p.releaseNs == 0 ? unturn.mul(ps.last().normal(), turn) : null);
            p.render.draw(pass);
            ps.popPose();
        }
        } finally {
            spentNanos += System.nanoTime() - t0;
        }
    }

    public static void transform(PoseStack ps, BlockPos pos) {
        if (POPS.isEmpty())
            return;
        Pop p = POPS.get(pos.asLong());
        // Applies the same pose a mesh pop gets; nothing once released.
        if (p != null && p.releaseNs == 0)
            pose(ps, p, Clock.now() - p.t0);
    }

    private static void pose(PoseStack ps, Pop p, double t) {
        if (p.style != Place.Style.POP) {
            Place.apply(ps, p, t);
            return;
        }
        double s = scale(p, t);
        if (s == 1)
            return;
        float f = (float) s;
        // Translating to the pivot, scaling, and translating back makes the block grow out of the
        // pivot instead of the corner.
        ps.translate(p.px, p.py, p.pz);
        ps.scale(f, f, f);
        ps.translate(-p.px, -p.py, -p.pz);
    }
}
