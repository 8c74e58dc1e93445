package io.github.evmefen.blocklook;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/**
 * Marks real-world positions whose block should be driven invisible while a copy of that block is
 * shown.
 * <p>
 * Accessed from the chunk-mesh worker threads, so membership is kept in a concurrent set.
 */
public final class Ghost {
    public static final boolean SUPPORTED = true;

    /**
     * Keys are BlockPos.asLong values.
     */
    private static final Set<Long>             ALL  = ConcurrentHashMap.newKeySet();
    private static final ThreadLocal<LongSet>  ONLY = new ThreadLocal<>();
    /** Live marks, across the shared set and every worker's filter. Read on every block query. */
    private static volatile int live;

    private Ghost() {}

    public static boolean has(BlockPos pos) {
        // With nothing marked, has() returns before any set lookup. It is called on every block
        // query, so this skips the hashing.
        if (live == 0) return false;
        LongSet only = ONLY.get();
        // A thread with a filter consults only that filter and ignores the shared set.
        return only != null ? only.contains(pos.asLong()) : ALL.contains(pos.asLong());
    }

    /** Idempotent: re-adding an already-ghosted position is a no-op. */
    static boolean add(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        // live changes only when the position was newly added. The section is marked dirty so it
        // is meshed again without the block.
        if (ALL.add(pos.asLong())) { synchronized (Ghost.class) { live++; } dirty(level, pos); }
        return true;
    }

    static void remove(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        if (ALL.remove(pos.asLong())) { synchronized (Ghost.class) { live--; } dirty(level, pos); }
    }

    /** Real state, ignoring any mesh-worker filter. */
    static boolean ghosted(BlockPos pos) {
        return pos != null && ALL.contains(pos.asLong());
    }

    /** Sets this thread's filter. Null clears back to the global set. */
    static void only(LongSet cells) {
        synchronized (Ghost.class) {
            // A filter counts as one live mark, so has() does not return early while a worker
            // filters. Swapping one filter for another does not count again.
            if (cells != null && ONLY.get() == null) live++;
            if (cells == null && ONLY.get() != null) live--;
            if (cells == null) ONLY.remove(); else ONLY.set(cells);
        }
    }

    static void clear() {
        // Only the shared set's marks are subtracted; live marks held by worker filters stay
        // counted.
        synchronized (Ghost.class) { live -= ALL.size(); ALL.clear(); }
    }

    private static void dirty(ClientLevel level, BlockPos pos) {
        int sx = SectionPos.blockToSectionCoord(pos.getX());
        int sy = SectionPos.blockToSectionCoord(pos.getY());
        int sz = SectionPos.blockToSectionCoord(pos.getZ());
        // A range of one section: only the section holding the block is marked dirty.
        level.setSectionRangeDirty(sx, sy, sz, sx, sy, sz);
    }
}
