/*
 * Checks the rules behind the effects end to end through Host. These are the drop style and its
 * half-speed timing, a shake hiding its block, the chip budget per frame, and the watchdogs that
 * end a pop or burst whose mesh never goes live. They also include how a server refusal turns a
 * placement into a fade and a break into a regrow. hidden reads the same cell set that Sodium
 * tasks capture.
 */
package io.github.evmefen.snappyblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.Place;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The rules the effects rest on: the config's speeds and styles, the chip budget, the watchdogs, refusals. */
class RulesTest {
    static final BlockPos AT = new BlockPos(0, 0, 0);
    static final BlockPos NEXT = new BlockPos(2, 0, 0);
    static final BlockState STONE = Blocks.STONE.defaultBlockState();
    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    static boolean hidden(BlockPos pos) {
        // A null snapshot means no cell is hidden.
        return Hidden.snapshot() != null && Hidden.snapshot().contains(pos.asLong());
    }

    @Test
    void stylesAndSpeedsComeFromTheConfig() throws Exception {
        Host.start("{\"popStyle\": \"drop\", \"popSpeed\": 50, \"pulseStyle\": \"shake\"}");
        Host.level.setBlock(NEXT, STONE, 3, 512);
        Pulses.hit(NEXT, Direction.UP);
        assertTrue(hidden(NEXT), "a shake hides the block and draws a moving copy");

        Host.setBlock(AT, STONE, true);
        assertEquals(Place.Style.DROP, Pops.styleAt(AT));
        var first = Host.blocks(Host.frame(), AT).get(0).pose();
        // m31 is the camera-relative y of the copy; being above the block's camera-relative y plus
        // half a block means it starts high.
        assertTrue(first.m31() > AT.getY() - Host.MC.gameRenderer.mainCamera().position().y + 0.5, "it falls in from above");
        // 3 ticks of fall and 5.5 of settle at half speed.
        Host.ticks(16);
        Host.frame();
        // At half speed the 8.5 ticks take 17: after 16 the block is still hidden, and the 17th
        // tick releases it.
        assertTrue(hidden(AT), "still dropping at half speed");
        Host.tick();
        Host.frame();
        assertFalse(hidden(AT));
    }

    @Test
    void chipsPerFrameAreBudgeted() throws Exception {
        Host.start("{\"placeEffect\": \"bits\"}");
        var particles = Host.MC.particleEngine.particles;

        for (int x = 0; x < 3; x++) Host.setBlock(new BlockPos(x * 2, 0, 0), STONE, true);
        Host.ticks(3);
        Host.frame();
        // Each puff is 12 chips. The budget check sees 0 and then 12, both under 16, so two puffs
        // make 24; at 24 the third puff waits for the next frame.
        assertEquals(24, particles.size(), "the third puff waits: 16 chips a frame, checked before each puff");
        Host.frame();
        assertEquals(36, particles.size());
    }

    @Test
    void watchdogsEndWhatNoMeshTakesOver() throws Exception {
        Host.start("{}");
        int popWatchdogs = Pops.watchdogs;
        int meshWaits = Bursts.meshWaits;
        Host.level.setBlock(NEXT, STONE, 3, 512);

        Host.setBlock(AT, STONE, true);
        Host.levelEvent(2001, NEXT, Block.getId(STONE));
        Host.setBlock(NEXT, AIR, false);
        // The pop's ticks are over, but no meshLive call ever comes for its section.
        Host.ticks(5);
        Host.frame();
        assertFalse(hidden(AT), "released, waiting for a mesh");
        // The watchdogs go by wall time, so only a real wait of more than a second sets them off.
        Thread.sleep(1100);
        var frame = Host.frame();
        assertTrue(Host.blocks(frame, AT).isEmpty() && !Host.blocks(frame, NEXT).isEmpty(), "only the burst is still drawn");
        assertEquals(popWatchdogs + 1, Pops.watchdogs);
        assertEquals(meshWaits + 1, Bursts.meshWaits, "the burst went on without its mesh");
    }

    @Test
    void refusedPlacementFadesAndRefusedBreakRegrows() throws Exception {
        Host.start("{}");
        int fades = Bursts.fades;
        int regrows = Pops.regrows;
        Host.level.setBlock(NEXT, STONE, 3, 512);
        Host.setBlock(AT, STONE, true);
        Host.levelEvent(2001, NEXT, Block.getId(STONE));
        Host.setBlock(NEXT, AIR, true);
        assertEquals(1, Bursts.active());

        // ClientLevelMixin, around syncBlockState: the server puts back what it had.
        Probe.syncing = true;
        // Writes made while syncing count as the server's correction; the flag is reset in finally
        // so no later write is taken as one.
        try {
            // AT going back to air turns the refused placement into a fade; NEXT coming back as
            // stone regrows it as a POP.
            Host.setBlock(AT, AIR, false);
            Host.setBlock(NEXT, STONE, false);
        } finally {
            Probe.syncing = false;
        }
        assertEquals(fades + 1, Bursts.fades);
        assertEquals(regrows + 1, Pops.regrows);
        assertNull(Pops.styleAt(AT));
        assertEquals(Place.Style.POP, Pops.styleAt(NEXT));
        assertTrue(hidden(NEXT) && !hidden(AT));

        Host.tick();
        var fade = Host.blocks(Host.frame(), AT).get(0);
        // One tick in, the refused copy's y scale is already under 0.7.
        assertTrue(fade.pose().m11() < 0.7, "the refused block shrinks away: " + fade.pose().m11());
    }
}
