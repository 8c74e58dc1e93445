/*
 * Two static maps keyed by section drive the holds: candidate stamps when a section last changed,
 * rest opens a hold only within WINDOW ticks of that stamp and refreshes it each tick a resting
 * copy is drawn, and tick drops old stamps and any hold not refreshed on the previous tick. light
 * then answers from the hold's first reads, or reads anew when the section has no hold.
 */
package io.github.evmefen.blocklook;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.IntSupplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.LightLayer;

/**
 * A copy at rest over a recently changed block holds its section's light: while copies keep resting
 * there, each light they read stays as it was first read, so a resting copy does not flicker as the
 * world relights around the change.
 */
final class LightHold {
    /** Ticks after a change during which a resting copy starts a hold. */
    private static final int WINDOW = 10;

    /** One held section: the tick a copy last rested there, and the light read since, by block. */
    private static final class Hold {
        long rested;
        final Long2IntOpenHashMap sky   = new Long2IntOpenHashMap();
        final Long2IntOpenHashMap block = new Long2IntOpenHashMap();
    }

    /** Section -> tick of its latest change. */
    private static final Long2LongOpenHashMap       CHANGED = new Long2LongOpenHashMap();
    private static final Long2ObjectOpenHashMap<Hold> HELD  = new Long2ObjectOpenHashMap<>();

    private LightHold() {}

    static void clear() {
        CHANGED.clear();
        HELD.clear();
    }

    /** A block of the section changed. */
    static void candidate(ClientLevel level, long section, long tick) {
        CHANGED.put(section, tick);
    }

    /** A copy rests over a changed block of the section: hold it if the change is recent. */
    static void rest(ClientLevel level, long section, long tick) {
        Hold h = HELD.get(section);
        if (h == null) {
            // Worked: after a change at tick 100 a copy resting at tick 110 opens a hold (110 -
            // 100 = 10), one at tick 111 does not; an existing hold is refreshed whatever the
            // change's age.
            if (!CHANGED.containsKey(section) || tick - CHANGED.get(section) > WINDOW) return;
            HELD.put(section, h = new Hold());
        }
        h.rested = tick;
    }

    /** Once per client tick: a hold no copy rested in since the last tick is let go. */
    static void tick(ClientLevel level) {
        long t = level.getGameTime();
        CHANGED.values().removeIf(v -> t - v > WINDOW);
        // A hold refreshed at tick 112 survives the tick at 113 but is dropped at 114, so a copy
        // must rest every tick to keep it.
        HELD.values().removeIf(h -> t - h.rested > 1);
    }

    /** The light a copy of the section reads at a block: held once read, else read anew. */
    static int light(long section, LightLayer layer, long key, IntSupplier read) {
        Hold h = HELD.get(section);
        // A probe compares with the live world, so it reads through any hold.
        if (h == null || Probe.active()) return read.getAsInt();
        Long2IntOpenHashMap held = layer == LightLayer.SKY ? h.sky : h.block;
        // The first read is stored per layer and block key, so later reads return it even after
        // the world relights.
        if (!held.containsKey(key)) held.put(key, read.getAsInt());
        return held.get(key);
    }
}
