/*
 * Captures what the mod logs across a placement, a break and two level changes, and checks the
 * trace lines and the per-level summaries. Each onLevelChange logs the counts gathered since the
 * one before it, so the first summary holds the pop and the second holds the burst.
 */
package io.github.evmefen.snappyblocks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The log lines: the trace (the build runs the tests with -Dsnappy_blocks.trace) and the per-level counts. */
class DiagnosticsTest {
    static final BlockPos AT = new BlockPos(0, 0, 0);
    static final BlockPos UP = new BlockPos(0, 1, 0);
    static final BlockState STONE = Blocks.STONE.defaultBlockState();
    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** What the mod logged while this ran: slf4j-simple writes to the System.err of the moment. */
    static String logged(Runnable run) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush puts every line in the buffer before toString reads it, and the old stream
        // comes back in finally even if run throws.
        System.setErr(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    void traceLogsPlacesAndBreaksAndEachLevelChangeLogsTheCountsOfTheLevelThatEnded() throws Exception {
        Host.start("{}");
        // Set directly so the trace logs no placement for it.
        Host.level.setBlock(UP, STONE, 3, 512);
        String log = logged(() -> {
            Host.setBlock(AT, STONE, true);
            SnappyBlocks.onLevelChange();
            // The level event followed by the unpredicted write of air is counted as one burst.
            Host.levelEvent(2001, UP, Block.getId(STONE));
            Host.setBlock(UP, AIR, false);
            SnappyBlocks.onLevelChange();
        });
        assertTrue(log.contains("[probe] placed [0, 0, 0] Block{minecraft:stone} predicted=true"), log);
        assertTrue(log.contains("[probe] 2001 [0, 1, 0]"), log);
        assertTrue(log.contains("in that level 1 pops (0 handed off), 0 bursts, 0 pulses, 0 landings, 0 pickups"), log);
        assertTrue(log.contains("in that level 0 pops (0 handed off), 1 bursts, 0 pulses, 0 landings, 0 pickups"), log);
    }
}
