package io.github.evmefen.snappyblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The hooks other mods' code calls: Sodium's section builds and a shader pack's shadow pass. */
class CompatTest {
    static final BlockPos AT = new BlockPos(0, 0, 0);
    static final BlockPos NEXT = new BlockPos(2, 0, 0);
    static final BlockState STONE = Blocks.STONE.defaultBlockState();

    @Test
    void sodiumBuildsLeaveOutAPoppingBlockUntilABuildAfterItsReleaseHandsItBack() throws Exception {
        Host.start("{}");
        Host.level.setBlock(NEXT, STONE, 3, 512);
        int handedOff = Pops.handedOff;
        RenderSection section = new RenderSection(0, 0, 0);

        Host.setBlock(AT, STONE, true);
        Host.sodiumBuildStarts(section);
        // SodiumMeshingTaskInit6/7/8Mixin: a meshing task made now captures the hidden cells.
        LongSet task = Hidden.snapshot();
        assertTrue(Host.sodiumBlock(task, AT).isAir(), "the popping block is meshed as air");
        assertEquals(STONE, Host.sodiumBlock(task, NEXT));
        // Its cell reads its neighbours' light, a step dimmer: block light 10 beside it, full sky above.
        assertEquals(0xF9, Host.sodiumLight(task, AT, (x, y, z) -> x == 0 && y == 0 && z == 0 ? 0 : 0xFA));
        assertEquals(0x35, Host.sodiumLight(task, NEXT, (x, y, z) -> 0x35));

        for (int i = 0; i < 6; i++) {
            Host.tick();
            Host.frame();
        }
        assertNull(Hidden.snapshot(), "released");
        // The build that started before the release has no block in it: the pop stays.
        Host.sodiumResults(new BuilderTaskOutput(section));
        assertFalse(Host.blocks(Host.frame(), AT).isEmpty());
        Host.sodiumBuildStarts(section);
        Host.sodiumResults(new BuilderTaskOutput(section));
        assertTrue(Host.blocks(Host.frame(), AT).isEmpty());
        assertEquals(handedOff + 1, Pops.handedOff);
    }

    @Test
    void shadowPassCastsPoppingAndShakingBlocksAsTheFrameDrawsThem() throws Exception {
        Host.start("{\"pulseStyle\": \"shake\"}");
        Host.level.setBlock(NEXT, STONE, 3, 512);
        Host.setBlock(AT, STONE, true);
        Pulses.hit(NEXT, Direction.UP);
        Host.tick();

        var frame = Host.frame();
        var shadow = Host.shadowPass();
        assertEquals(Host.blocks(frame, AT).get(0).pose().m11(), Host.blocks(shadow, AT).get(0).pose().m11(), 1e-6);
        assertFalse(Host.blocks(shadow, NEXT).isEmpty(), "the shaking block casts too");
    }
}
