package io.github.evmefen.snappyblocks.pop;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The positions of blocks currently hidden from rendering, with a cached
 * immutable snapshot of them and the start times of pending section compiles.
 */
public final class Hidden
{
    private static final LongOpenHashSet SET = new LongOpenHashSet();
    /**
     * Null means stale: every real change to SET drops it, and snapshot() rebuilds it on demand.
     */
    private static LongSet snapshot;

    private Hidden() {}

    public static void add(long pos)
    {
        // Only an actual change drops the cache, so adding a position already present keeps the
        // snapshot.
        if (SET.add(pos)) snapshot = null;
    }

    public static void remove(long pos)
    {
        if (SET.remove(pos)) snapshot = null;
    }

    public static void clear()
    {
        SET.clear();
        snapshot = null;
        // Clearing also forgets every recorded compile start.
        COMPILE_STARTS.clear();
    }

    /** When each section node's compile began, keyed by the section node. */
    private static final ConcurrentHashMap<Long, Long> COMPILE_STARTS
        = new ConcurrentHashMap<>();

    /** A compile of this node began at the given time. */
    public static void compileStarted(long section, long now)
    {
        // A later compile of the same node replaces the earlier start time.
        COMPILE_STARTS.put(section, now);
    }

    /** When this node's compile began, or 0 if none is recorded. */
    public static long compileStart(long section)
    {
        Long ns = COMPILE_STARTS.get(section);
        // A start recorded at time 0 can't be told apart from no record.
        return ns == null ? 0L : ns;
    }

    /** Whether nothing is hidden. */
    public static boolean isEmpty()
    {
        return SET.isEmpty();
    }

    /**
     * An immutable copy of the hidden positions, cached until the set changes.
     * Null when nothing is hidden.
     */
    public static LongSet snapshot()
    {
        if (SET.isEmpty()) return null;
        LongSet s = snapshot;
        // A copy, so a snapshot already handed out never sees later adds or removes.
        if (s == null) snapshot = s = LongSets.unmodifiable(new LongOpenHashSet(SET));
        return s;
    }

    /**
     * The light for a hidden cell: the brightest of its own light and its six
     * neighbours' light one step dimmer. Full sky light from directly above
     * passes down undimmed.
     */
    public static int openLight(ToIntFunction<BlockPos> near, boolean sky, BlockPos p, int own)
    {
        int best = own;
        // One mutable position is reused for all six reads, so near must not keep the position it
        // is given.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values())
        {
            int n = near.applyAsInt(m.setWithOffset(p, d));
            // A neighbour at light 10 gives 9. Sky light of 15 from directly above stays 15, but
            // 15 from any other side gives 14.
            if (!sky || d != Direction.UP || n != 15) n--;
            best = Math.max(best, n);
        }
        return best;
    }

    /** Air in the hidden block's place, or its fluid if it held one. */
    public static BlockState standIn(BlockState real)
    {
        return real.getFluidState().isEmpty() ? Blocks.AIR.defaultBlockState()
            : real.getFluidState().createLegacyBlock();
    }
}
