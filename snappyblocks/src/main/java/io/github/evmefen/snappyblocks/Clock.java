package io.github.evmefen.snappyblocks;

import net.minecraft.client.Minecraft;

/** A client tick counter that only advances while the world runs: it stops with no world, while the game is paused, and while the tick rate is frozen. */
public final class Clock {
    private static long ticks;
    /**
     * -1 means not frozen; any other value is the System.nanoTime() at which the freeze began.
     * Only its sign is read here.
     */
    private static long frozenSince = -1;

    private Clock() {}

    static void tick(Minecraft mc) {
        if (mc.level == null || mc.isPaused()) return;
        /* A frozen tick rate leaves the level loaded: note when the freeze began and hold the count until the rate runs again. */
        if (!mc.level.tickRateManager().runsNormally()) {
            if (frozenSince < 0) frozenSince = System.nanoTime();
            return;
        }
        // Clearing this on the first running tick is what lets now() add the partial tick again.
        frozenSince = -1;
        ticks++;
    }

    static void reset() {
        ticks = 0;
        frozenSince = -1;
    }

    public static long ticks() {
        return ticks;
    }

    /** Counted ticks, partial tick included - or, while stopped or frozen, the whole count held still. */
    public static double now() {
        Minecraft mc = Minecraft.getInstance();
        // No partial tick is added while held, so the returned value cannot creep ahead of a count
        // that is not moving.
        if (mc.level == null || mc.isPaused() || frozenSince >= 0) return ticks;
        return ticks + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /** True while the tick rate itself is frozen. */
    public static boolean frozen() {
        return frozenSince >= 0;
    }

    /** Nothing advances, whatever the cause: no world, a paused game, or a frozen tick rate. */
    public static boolean stopped() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null || mc.isPaused() || frozenSince >= 0;
    }
}
