/*
 * Drives the public paths end to end against a test level and frame: each test sets up blocks,
 * light or journal changes, draws copies and reads the submits back to check the pose, the view's
 * answers, light holds, Iris tagging, shadow replay and the probe report. The code under test
 * keeps its state in statics, so each test starts from a fresh current level at tick 100, and
 * tests that change Iris or camera globals put them back in finally blocks.
 */
package io.github.evmefen.blocklook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.blocklook.compat.Iris;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.MovingBlockFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host's part is played here: the level, the frame, and the hooks the mixins would call. */
class BlockLookTest {
    static final BlockState AIR = Blocks.AIR.defaultBlockState();
    static final BlockState STONE = Blocks.STONE.defaultBlockState();
    static final BlockState SANDSTONE = Blocks.SANDSTONE.defaultBlockState();
    static final BlockPos HOME = new BlockPos(4, 70, 4);

    ClientLevel level;
    /**
     * Every draw in a test goes into this storage, and submits() reads them back from it.
     */
    SubmitNodeStorage frame = new SubmitNodeStorage();

    @BeforeEach
    void level() {
        level = new ClientLevel();
        // Tick 100 is the time copies and journal changes are stamped with unless a test moves it.
        level.gameTime = 100;
        Minecraft.getInstance().level = level;
        // A new level wipes the journal, the ghosts and the light holds.
        Journal.tick(level);
    }

    /** Draws a copy into the frame and answers the view it was submitted with. */
    View draw(BlockState state, BlockPos home, float moved, float turned) {
        assertTrue(BlockLook.draw(state, home, new PoseStack(), LookPass.of(frame), moved, turned));
        // The view is the submit's moving-block state, and its lookCopy gives back the Copy that
        // was drawn.
        return (View) submits().getLast().movingBlockRenderState();
    }

    List<MovingBlockFeatureRenderer.Submit> submits() {
        List<MovingBlockFeatureRenderer.Submit> out = new ArrayList<>();
        frame.drainPhases(phase -> phase.sortInto((s, ordered) -> out.add((MovingBlockFeatureRenderer.Submit) s)));
        return out;
    }

    @Test
    void drawSubmitsOneMovingBlockAtThePose() {
        BlockPos side = HOME.offset(1, 0, 0);
        Journal.changed(level, side, STONE, AIR);
        PoseStack pose = new PoseStack();
        pose.translate(1, 2, 3);

        // Moved 0.5 and turned 90, so this copy does not rest; the pose's translation must still
        // reach the submit unchanged.
        assertTrue(BlockLook.draw(STONE, HOME, pose, LookPass.of(frame), 0.5F, 90));

        List<MovingBlockFeatureRenderer.Submit> submits = submits();
        assertEquals(1, submits.size());
        assertEquals(new Matrix4f().translation(1, 2, 3), submits.get(0).pose());
        View view = (View) submits.get(0).movingBlockRenderState();
        assertEquals(HOME, view.blockPos);
        assertSame(STONE, view.getBlockState(HOME));
        // The neighbour changed a moment ago: the view still shows the state before the change.
        assertSame(STONE, view.getBlockState(side));
        // West was never changed, so the live level's air shows.
        assertSame(AIR, view.getBlockState(HOME.offset(-1, 0, 0)));
    }

    @Test
    void drawRefusesWithoutALevelOrAModel() {
        // Air has no model render shape, so draw refuses before a level is needed.
        assertFalse(BlockLook.draw(AIR, HOME, new PoseStack(), LookPass.of(frame), 0, 0));
        Minecraft.getInstance().level = null;
        // With no current level even stone is refused, and neither call submitted anything.
        assertFalse(BlockLook.draw(STONE, HOME, new PoseStack(), LookPass.of(frame), 0, 0));
        assertTrue(submits().isEmpty());
    }

    @Test
    void copyAtRestCullsAndAMovingOneDoesNot() {
        assertTrue(draw(STONE, HOME, 0, 0).lookCopy().culls());
        // Any non-zero move or turn, however small, stops culling.
        assertFalse(draw(STONE, HOME, 0.25F, 0).lookCopy().culls());
        assertFalse(draw(STONE, HOME, 0, 30).lookCopy().culls());
    }

    @Test
    void viewReadsNeighbourCopiesAndChangesTheMeshStillShows() {
        BlockPos east = HOME.offset(1, 0, 0), west = HOME.offset(-1, 0, 0), up = HOME.offset(0, 1, 0);
        // West holds stone in the level, yet the copy drawn there moved a block, so its neighbours
        // see it as gone.
        level.setBlock(west, STONE, 3, 512);
        draw(SANDSTONE, east, 0, 0);
        draw(STONE, west, 1, 0);
        Journal.changed(level, up, STONE, AIR);
        View view = draw(STONE, HOME, 0, 0);

        // A copy resting next door stands there; one that moved away leaves its block empty.
        assertSame(SANDSTONE, view.getBlockState(east));
        assertSame(AIR, view.getBlockState(west));
        assertSame(STONE, view.getBlockState(up));
        // Once a mesh build of the section starts after the change, the live world shows.
        Journal.meshLive(SectionPos.asLong(up), System.nanoTime());
        assertSame(AIR, view.getBlockState(up));
    }

    @Test
    void journalForgetsAChangeAndItsLightAfterTheWindow() {
        BlockPos pos = HOME;
        long key = pos.asLong();
        level.setLight(pos, 15, 0);
        Journal.changed(level, pos, STONE, AIR);
        level.setLight(pos, 4, 0);
        // A second change within the window keeps the state from before the first.
        level.gameTime = 102;
        // Worked: the first change is at tick 100, so reads up to tick 110 still see it and it is
        // gone at 111, although the second change came at 102.
        Journal.changed(level, pos, AIR, SANDSTONE);

        assertSame(STONE, Journal.state(key, 110));
        // The light kept is the sky light 15 read at the first change, not the 4 set after it.
        assertEquals(15, Journal.light(LightLayer.SKY, key, 110, level, pos));
        assertNull(Journal.state(key, 111));
        assertEquals(4, Journal.light(LightLayer.SKY, key, 111, level, pos));
        // Past KEEP ticks the tick prunes the entry, whatever time it is read for.
        level.gameTime = 115;
        Journal.tick(level);
        assertNull(Journal.state(key, 100));
    }

    @Test
    void ghostedCellIsLeftOutOnTheMeshersSide() {
        BlockPos above = HOME.offset(0, 1, 0);
        // Adding a ghost also marks its section dirty in the level.
        Ghost.add(level, HOME);
        assertTrue(Ghost.has(HOME));
        assertFalse(Ghost.has(above));
        assertTrue(level.dirtySections.contains(SectionPos.asLong(HOME)));

        // A worker with a filter of its own reads only that.
        Ghost.only(LongOpenHashSet.of(above.asLong()));
        try {
            assertFalse(Ghost.has(HOME));
            assertTrue(Ghost.has(above));
        } finally {
            // The filter is reset in finally so a failing assertion cannot leave it set for later
            // tests.
            Ghost.only(null);
        }
        Ghost.remove(level, HOME);
        assertFalse(Ghost.has(HOME));
    }

    @Test
    void restingCopyHoldsItsSectionsLight() {
        BlockPos side = HOME.offset(0, 0, 1);
        // setLight takes sky light then block light: block light is 9 before the change and 2
        // after it.
        level.setLight(side, 15, 9);
        Journal.changed(level, HOME, AIR, STONE);
        level.setLight(side, 15, 2);
        // The copy reads 9, the light from before the change, not the live 2.
        assertEquals(9, draw(STONE, HOME, 0, 0).getBrightness(LightLayer.BLOCK, side));

        // Past the journal's window the copy still rests there each tick, so the light holds.
        for (level.gameTime = 101; level.gameTime <= 112; level.gameTime++) {
            // Each tick is followed by a resting draw, so the hold is refreshed every tick and
            // outlives the ten-tick change window.
            Journal.tick(level);
            draw(STONE, HOME, 0, 0);
        }
        assertEquals(9, draw(STONE, HOME, 0, 0).getBrightness(LightLayer.BLOCK, side));
        // A tick with no resting copy lets it go.
        level.gameTime = 115;
        Journal.tick(level);
        // Worked: the last resting draw was at tick 113, so by 115 the hold is gone and the change
        // at 100 is too old to open a new one, leaving the live 2.
        assertEquals(2, draw(STONE, HOME, 0, 0).getBrightness(LightLayer.BLOCK, side));
    }

    /** Keeps the colour and light of the last vertex. */
    static class Last implements VertexConsumer {
        int color, light;

        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packed as ARGB so assertions can compare against literals such as 0xFF808080.
            color = a << 24 | r << 16 | g << 8 | b;
            return this;
        }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) {
            // u | v << 16 rebuilds the packed light int, so block 7 and sky 12 read back as 7 << 4
            // | 12 << 20.
            light = u | v << 16;
            return this;
        }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    @Test
    void taggedBufferRelightsAMovedCopyAndSplitsGreyShade() {
        // Two blocks up from home, the copy's top face looks into the cell above it.
        BlockPos above = HOME.offset(0, 3, 0);
        level.setLight(above, 12, 7);
        PoseStack pose = new PoseStack();
        pose.translate(HOME.getX(), HOME.getY() + 2, HOME.getZ());
        // The move is non-zero and the pose carries the centre out of the home cell, so paint
        // replaces the vertex's 0xF000F0 with the light of the cell the face looks into.
        assertTrue(BlockLook.draw(STONE, HOME, pose, LookPass.of(frame), 2, 0));
        Copy c = ((View) submits().get(0).movingBlockRenderState()).lookCopy();

        Last out = new Last();
        Iris.tag(out, c).addVertex(0, 1, 0, 0xFF808080, 0, 0, 0, 0xF000F0, 0, 1, 0);
        assertEquals(7 << 4 | 12 << 20, out.light);
        // No pack is in use, so tag wrapped without AO splitting and the grey colour passes
        // unchanged.
        assertEquals(0xFF808080, out.color);

        // With the pack's separate AO, a grey shade moves to alpha and a tint is kept.
        VertexConsumer ao = LookBuffer.wrap(out, c, true);
        ao.setColor(0xFF808080);
        assertEquals(0x80FFFFFF, out.color);
        ao.setColor(0xFF79C05A);
        assertEquals(0xFF79C05A, out.color);
    }

    /** A buffer of Iris's kind: notes each block begun and ended on it. */
    static final class Sensitive extends Last implements BlockSensitiveBufferBuilder {
        final List<String> calls = new ArrayList<>();

        @Override public void beginBlock(int id, byte first, byte emission, int x, int y, int z) {
            // Notes the local coordinates tag passes, so the test can check the & 15 reduction.
            calls.add("begin " + id + " at " + x + " " + y + " " + z);
        }
        @Override public void endBlock() { calls.add("end"); }
    }

    @Test
    void underAShaderPackACopyIsTaggedAndCastAgainInTheShadowPass() {
        Minecraft.getInstance().gameRenderer.mainCamera().position = new Vec3(10, 70, 10);
        net.irisshaders.iris.Iris.packInUse = true;
        // Stone maps to id 7, so tag begins block 7 on a buffer of Iris's kind.
        WorldRenderingSettings.INSTANCE.blockStateIds = new Object2IntOpenHashMap<>(Map.of(STONE, 7));
        try {
            PoseStack pose = new PoseStack();
            pose.translate(1, 2, 3);
            assertTrue(BlockLook.draw(STONE, HOME, pose, LookPass.of(frame), 0, 0));
            Copy c = ((View) submits().get(0).movingBlockRenderState()).lookCopy();
            // RenderTypeFeatureRendererMixin tags the copy's buffer; the mesh's end untags it.
            Sensitive buffer = new Sensitive();
            Iris.tag(buffer, c);
            c.untagAll();
            // HOME (4, 70, 4) reduces to 4, 6, 4 within its section, and untagAll ends the block
            // exactly once.
            assertEquals(List.of("begin 7 at 4 6 4", "end"), buffer.calls);

            // IrisShadowMixin: the shadow camera stands at (12, 80, 4).
            SubmitNodeStorage shadow = new SubmitNodeStorage();
            Shadows.replay(new PoseStack(), 12, 80, 4, LookPass.shadow(shadow));
            frame = shadow;
            List<MovingBlockFeatureRenderer.Submit> cast = submits();
            assertEquals(1, cast.size());
            // Worked: (10 - 12 + 1, 70 - 80 + 2, 10 - 4 + 3) = (-1, -8, 9), the shift to the
            // shadow camera followed by the copy's own translation.
            assertEquals(new Matrix4f().translation(-1, -8, 9), cast.get(0).pose());
        } finally {
            // The pack flag, the ids and the camera are shared globals, so they are put back even
            // when an assertion fails.
            net.irisshaders.iris.Iris.packInUse = false;
            WorldRenderingSettings.INSTANCE.blockStateIds = null;
            Minecraft.getInstance().gameRenderer.mainCamera().position = new Vec3(0, 0, 0);
        }
    }

    @Test
    void probeWritesOneRowPerPosition(@TempDir Path dir) throws Exception {
        BlockPos a = HOME, b = HOME.offset(20, 0, 0), air = HOME.offset(0, 1, 0);
        level.setBlock(a, STONE, 3, 512);
        level.setBlock(b, SANDSTONE, 3, 512);
        Path out = dir.resolve("probe/report.json");

        // Three positions: two solid blocks twenty apart and the air above the first.
        Probe.Result r = Probe.run(level, List.of(a, b, air), out);

        JsonObject json = JsonParser.parseString(Files.readString(out)).getAsJsonObject();
        JsonArray rows = json.getAsJsonArray("results");
        assertEquals(3, rows.size());
        assertEquals("EXACT", rows.get(0).getAsJsonObject().get("result").getAsString());
        assertEquals("air", rows.get(2).getAsJsonObject().get("why").getAsString());
        // Each copy drawn gave one moving-block submit, so there is nothing to warn of.
        assertEquals(0, json.getAsJsonArray("warnings").size());
        assertEquals(2, r.states());
        // The air position is skipped, so only two states are counted.
        assertEquals(1, r.skipped());
    }
}
