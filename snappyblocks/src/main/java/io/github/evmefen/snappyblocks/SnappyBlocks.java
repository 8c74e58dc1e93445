/*
 * Acts as the static entry point that the platform loader calls into. init keeps the given
 * Platform for platform(), resets all effect state and then loads the config. onClientTick
 * advances the effects on each client tick. onLevelChange logs what happened in the level that
 * ended and wipes the running effects.
 */
package io.github.evmefen.snappyblocks;

import io.github.evmefen.profetsettings.ProfetSettings;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.item.Ghosts;
import io.github.evmefen.snappyblocks.item.ItemFx;
import io.github.evmefen.snappyblocks.platform.Platform;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pulse.Pulses;
import io.github.evmefen.snappyblocks.ui.SnappySettings;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SnappyBlocks {
    public static final String ID = "snappy_blocks";
    public static final Logger LOG = LoggerFactory.getLogger("Snappy Blocks");

    private static Platform platform;

    public static Platform platform() { return platform; }

    public static void init(Platform host) {
        platform = host;
        Bursts.clear();
        Pulses.clear();
        Pops.clear();
        ItemFx.clear();
        Ghosts.clear();
        // The effect registries are emptied before the config loads, so calling init again starts
        // from a blank state.
        Config.load();
        Compat.detect();
        ProfetSettings.register(ID, SnappySettings::create);
        LOG.info("Snappy Blocks loaded on {} (enabled={}, intensity={}%)", host.loader(), Config.get().enabled, Config.get().intensity);
    }

    public static void onClientTick(Minecraft mc) {
        // The clock holds itself while paused; item flights and landings freeze with the game
        // here.
        Clock.tick(mc);
        // Item flights and pickups advance only while the game is unpaused. Pops and bursts still
        // update, and the config is checked for a reload, on every tick.
        if (!mc.isPaused()) {
            ItemFx.tick(mc);
            Ghosts.tick(mc);
        }
        Pops.update();
        Bursts.update();
        Config.pollReload();
    }

    /**
     * Holds the counter values from the last log, in the same order as the now array below.
     * Subtracting them gives per-level counts: 14 pops now against 10 at the last log reports 4.
     */
    private static int[] logged = new int[6];

    /** Clears all running effects on a level change, and logs the counts seen in the level
     *  that ended when any of them moved. */
    public static void onLevelChange() {
        int[] now = {Pops.started, Pops.handedOff, Bursts.started, Pulses.started,
                ItemFx.landings, Ghosts.pickups};
        if (now[0] != logged[0] || now[2] != logged[2] || now[3] != logged[3]
                || now[4] != logged[4] || now[5] != logged[5]) {
            LOG.info("Snappy Blocks: in that level {} pops ({} handed off), {} bursts, {} pulses, {} landings, {} pickups",
                    now[0] - logged[0], now[1] - logged[1], now[2] - logged[2],
                    now[3] - logged[3], now[4] - logged[4], now[5] - logged[5]);
            // The baseline moves only when a log line was written.
            logged = now;
        }
        // The counters were read above, before any of the clears below run.
        Clock.reset();
        Probe.reset();
        Pops.clear();
        Bursts.clear();
        Pulses.clear();
        ItemFx.clear();
        Ghosts.clear();
        Rtt.clear();
    }
}
