/*
 * Drives the mod through Host at the points where Sodium, Iris and a shader pack reach it, and
 * checks what each of them sees. That covers which cells a Sodium meshing task treats as air and
 * the light it reads there, and which later build takes a popping block back. It also covers
 * whether the shadow pass draws moving blocks as the frame does, and the block id and phase a
 * tagged buffer gets. Counters such as Pops.handedOff and GbufferPrograms.phaseChanges are read at
 * a test's start and compared as differences, so no test depends on what earlier tests counted.
 */
package io.github.evmefen.snappyblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pop.ShaderPack;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.layer.GbufferPrograms;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The hooks other mods' code calls: Sodium's section builds, a shader pack's ids and phase, and its shadow pass. */
class CompatTest {
    static final BlockPos AT = new BlockPos(0, 0, 0);
    /**
     * Two cells from AT on x, so it is not one of AT's six neighbours, yet both lie in section (0,
     * 0, 0).
     */
    static final BlockPos NEXT = new BlockPos(2, 0, 0);
    static final BlockState STONE = Blocks.STONE.defaultBlockState();

    @Test
    void sodiumBuildsLeaveOutAPoppingBlockUntilABuildAfterItsReleaseHandsItBack() throws Exception {
        Host.start("{}");
        // Written to the level directly, past Host.setBlock, so no hook sees it: NEXT is stone
        // already standing, not a placement.
        Host.level.setBlock(NEXT, STONE, 3, 512);
        int handedOff = Pops.handedOff;
        // These are section coordinates, not block ones; sodiumBuildStarts and sodiumResults key
        // the section by SectionPos.asLong, the node that both AT and NEXT fall in.
        RenderSection section = new RenderSection(0, 0, 0);

        Host.setBlock(AT, STONE, true);
        // The build starts while AT is still hidden, so its recorded start comes before the
        // release.
        Host.sodiumBuildStarts(section);
        // SodiumMeshingTaskInit6/7/8Mixin: a meshing task made now captures the hidden cells.
        LongSet task = Hidden.snapshot();
        assertTrue(Host.sodiumBlock(task, AT).isAir(), "the popping block is meshed as air");
        assertEquals(STONE, Host.sodiumBlock(task, NEXT));
        // Its cell reads its neighbours' light, a step dimmer: block light 10 beside it, full sky above.
        assertEquals(0xF9, Host.sodiumLight(task, AT, (x, y, z) -> x == 0 && y == 0 && z == 0 ? 0 : 0xFA));
        assertEquals(0x35, Host.sodiumLight(task, NEXT, (x, y, z) -> 0x35));

        // Six ticks and frames take the pop past its release, and the assertion below shows the
        // hidden set emptying to null.
        for (int i = 0; i < 6; i++) {
            Host.tick();
            Host.frame();
        }
        assertNull(Hidden.snapshot(), "released");
        // The build that started before the release has no block in it: the pop stays.
        Host.sodiumResults(new BuilderTaskOutput(section));
        assertFalse(Host.blocks(Host.frame(), AT).isEmpty());
        // A build started after the release meshes the stone, so when its results go live the pop
        // is handed off and no longer drawn.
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
        // m11 is the pose's y-axis scale term; the shadow copy of the pop must match the frame's
        // to within 1e-6.
        assertEquals(Host.blocks(frame, AT).get(0).pose().m11(), Host.blocks(shadow, AT).get(0).pose().m11(), 1e-6);
        assertFalse(Host.blocks(shadow, NEXT).isEmpty(), "the shaking block casts too");
    }

    /** A buffer of Iris's kind: notes each block begun on it, and at its end the phase and AO split then. */
    static final class Sensitive implements VertexConsumer, BlockSensitiveBufferBuilder {
        final List<String> calls = new ArrayList<>();

        @Override public void beginBlock(int id, byte first, byte emission, int x, int y, int z) {
            calls.add("begin " + id + " at " + x + " " + y + " " + z);
        }
        /**
         * Phase and aoCopy are read at the moment the block ends, which is what proves they were
         * still set while it was meshed.
         */
        @Override public void endBlock() { calls.add("end " + GbufferPrograms.overridePhase + " ao " + ShaderPack.aoCopy); }
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    @Test
    void shaderPackGivesAPopItsBlockIdAndTheTerrainPhaseWhileItIsMeshed() throws Exception {
        // Section-local this is (13, 1, 2): x -3 is 13 within its section (-16 to -1), y 17 is 1
        // into the second section, and z stays 2.
        BlockPos at = new BlockPos(-3, 17, 2);
        Host.start("{}");
        Host.setBlock(at, STONE, true);
        var pop = Host.blocks(Host.frame(), at).get(0);
        // Host.renderBlock sets the phase once and clears it once, hence the expected rise of 2.
        int changes = GbufferPrograms.phaseChanges;
        // This is global Iris state; the finally block puts it back so no later test sees a pack
        // in use.
        Iris.packInUse = true;
        WorldRenderingSettings.INSTANCE.blockStateIds = new Object2IntOpenHashMap<>(Map.of(STONE, 7));
        WorldRenderingSettings.INSTANCE.separateAo = true;
        try {
            Sensitive buffer = new Sensitive();
            Host.renderBlock(pop, buffer, false);
            // The id is begun at the block's place in its section and ended while the phase holds.
            assertEquals(List.of("begin 7 at 13 1 2", "end TERRAIN_CUTOUT ao true"), buffer.calls);
            assertNull(GbufferPrograms.overridePhase);
            assertEquals(changes + 2, GbufferPrograms.phaseChanges);
        } finally {
            Iris.packInUse = false;
            WorldRenderingSettings.INSTANCE.blockStateIds = null;
            WorldRenderingSettings.INSTANCE.separateAo = false;
        }
    }
}
