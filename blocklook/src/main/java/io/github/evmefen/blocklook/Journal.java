package io.github.evmefen.blocklook;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's record of recent block changes: the state before each change and the light around
 * it, kept for a few ticks so they can be read back while the world catches up.
 */
public final class Journal {
    private static final int    WINDOW = 10;
    private static final int    KEEP   = 14;
    private static final int    CAP    = 512 * 512;
    private static final long   SHOWS_NS = 3_000_000_000L;

    /** One block's remembered state, and when it changed. */
    private record Entry(BlockState old, long tick, long ns) {}

    /** A block a copy was drawn for, with its state and whether the copy had moved away. */
    public record Mark(long tick, BlockState state, boolean leaving) {}

    private static final Long2ObjectOpenHashMap<Entry> STATE = new Long2ObjectOpenHashMap<>();
    /** By block: tick, sky and block light packed together. The neighbours of each change are recorded too. */
    private static final Long2LongOpenHashMap LIGHT = new Long2LongOpenHashMap();
    /** Keyed by the block a copy left. */
    private static final Long2ObjectOpenHashMap<Mark> MARKS = new Long2ObjectOpenHashMap<>();
    /** Section -> start time of its latest mesh build. */
    private static final Long2LongOpenHashMap LIVE = new Long2LongOpenHashMap();

    private static WeakReference<ClientLevel> level = new WeakReference<>(null);
    private static long pruned;

    private Journal() {}

    /**
     * Everything here is keyed by position, so it has to be thrown away the moment the world behind
     * the keys changes.
     */
    private static void own(ClientLevel now) {
        // A different level, including null after the weak reference is cleared, wipes every
        // position-keyed table. The weak reference does not keep an old level alive.
        if (level.get() == now) return;
        level = new WeakReference<>(now);
        LightHold.clear();
        Ghost.clear();
        STATE.clear(); LIGHT.clear(); MARKS.clear(); LIVE.clear();
    }

    /**
     * A real block change, as it reaches the client.
     */
    public static void changed(ClientLevel world, BlockPos pos, BlockState old, BlockState now) {
        // Compared by identity. The same state instance means nothing changed.
        if (old == now) return;
        own(world);
        record(world, pos, old);
    }

    static void record(ClientLevel world, BlockPos pos, BlockState old) {
        own(world);
        long t = world.getGameTime();
        long k = pos.asLong();

        Entry e = STATE.get(k);
        // An entry younger than WINDOW ticks is kept. Several quick changes therefore remember the
        // state from before the first one. Beyond CAP (512 * 512 = 262,144) entries, new positions
        // are not recorded.
        if ((e == null || t - e.tick > WINDOW) && STATE.size() < CAP)
            STATE.put(k, new Entry(old, t, System.nanoTime()));
        LightHold.candidate(world, SectionPos.asLong(pos), t);
        // The cap is checked before the loop, so the 27 writes below can push LIGHT up to 26
        // entries past CAP.
        if (LIGHT.size() >= CAP) return;

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    p.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    long kk = p.asLong();
                    // Layout is tick << 16, then sky light << 8, then block light. Tick 100 with
                    // sky 15 and block 7 packs to 6,553,600 + 3,840 + 7 = 6,557,447. The tick
                    // reads back as v >>> 16.
                    if (!LIGHT.containsKey(kk) || t - (LIGHT.get(kk) >>> 16) > WINDOW)
                        LIGHT.put(kk, (t << 16)
                                | ((long) world.getBrightness(LightLayer.SKY, p) << 8)
                                | world.getBrightness(LightLayer.BLOCK, p));
                }
    }

    /** The state before a recent change; null outside the window and while probing. */
    static BlockState state(long key, long t) {
        // While probing, readers get null and fall back to the live world.
        if (Probe.active()) return null;
        Entry e = STATE.get(key);
        return e != null && t - e.tick <= WINDOW ? e.old : null;
    }

    static int light(LightLayer layer, long key, long t, ClientLevel world, BlockPos pos) {
        if (Probe.active()) return world.getBrightness(layer, pos);
        long v = LIGHT.get(key);
        // 0 is the map's value for a missing key, so a missing key reads the world's light.
        if (v != 0 && t - (v >>> 16) <= WINDOW)
            return (int) (layer == LightLayer.SKY ? (v >> 8) & 0xF : v & 0xF);
        return world.getBrightness(layer, pos);
    }

    static Mark mark(long key, long t) {
        if (Probe.active()) return null;
        Mark m = MARKS.get(key);
        // A mark is valid on its own tick and the next; prune drops it after 2.
        return m != null && t - m.tick <= 1 ? m : null;
    }

    static void mark(Copy c) {
        if (Probe.active()) return;
        own(c.level);
        MARKS.put(c.home.asLong(), new Mark(c.tick, c.state, c.moved > 0));
        // A copy at rest over a recently changed block holds its section's light.
        if (c.moved == 0 && c.turned == 0 && STATE.containsKey(c.home.asLong()))
            LightHold.rest(c.level, SectionPos.asLong(c.home), c.tick);
    }

    /** Once per client tick. */
    public static void tick(ClientLevel world) {
        own(world);
        long t = world.getGameTime();
        // Prunes at most once per game tick, however often tick() is called.
        if (t != pruned) { pruned = t; prune(t); }
        LightHold.tick(world);
    }

    private static void prune(long t) {
        for (var it = MARKS.values().iterator(); it.hasNext();)
            if (t - it.next().tick > 2) it.remove();
        if (!STATE.isEmpty())
            for (var it = STATE.values().iterator(); it.hasNext();)
                if (t - it.next().tick > KEEP) it.remove();
        if (!LIGHT.isEmpty()) LIGHT.values().removeIf(v -> t - (v >>> 16) > KEEP);
    }

    /**
     * Records the start of a mesh build for a section, keeping the latest.
     */
    public static void meshLive(long section, long startNs) {
        // A missing section reads 0, so the first start is recorded. After that only a later start
        // replaces it.
        if (LIVE.get(section) < startNs) LIVE.put(section, startNs);
    }

    /** Whether the compiled geometry is believed to still show a hole here. */
    static boolean shows(BlockPos pos) {
        Entry e = STATE.get(pos.asLong());
        // A hole is believed shown for at most 3 s after the change, and only while no mesh build
        // of its section has started since.
        if (e == null || System.nanoTime() - e.ns > SHOWS_NS) return false;
        return LIVE.get(SectionPos.asLong(pos)) <= e.ns;
    }
}
