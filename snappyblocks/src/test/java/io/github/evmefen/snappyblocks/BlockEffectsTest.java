/*
 * Exercises the mod end to end through Host. Each test starts Host with a JSON settings string,
 * drives block writes, level events, ticks and mesh announcements, then reads back what frames
 * submit, the particles spawned and the mod's static counters. Counters such as Pops.handedOff and
 * Bursts.started persist between tests, so tests compare them against a baseline taken at the
 * start. Compat flags are reset by hand after the one test that changes them.
 */
package io.github.evmefen.snappyblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.evmefen.blocklook.LookView;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.burst.Chip;
import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Placing, mining and breaking blocks, from the hooks the game calls to what a frame submits. */
class BlockEffectsTest {
    /**
     * Every test works at the origin block.
     */
    static final BlockPos AT = new BlockPos(0, 0, 0);
    static final BlockState STONE = Blocks.STONE.defaultBlockState();
    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** The scale the frame drew the block at, or NaN when it drew none. */
    static double drawnScale(List<Object> frame) {
        var blocks = Host.blocks(frame, AT);
        // Reads m11 of the first block's pose, which is the vertical scale while the block is only
        // scaled.
        return blocks.isEmpty() ? Double.NaN : blocks.get(0).pose().m11();
    }

    @Test
    void placedBlockPopsThenTheMeshTakesItBack() throws Exception {
        // An empty JSON object starts the mod with its default settings.
        Host.start("{}");
        // The counter carries over from earlier tests, so only its increase is checked.
        int handedOff = Pops.handedOff;

        Host.setBlock(AT, STONE, true);
        // The position is checked in its packed long form.
        assertTrue(Hidden.snapshot().contains(AT.asLong()), "the block leaves the mesh while it pops");
        List<Double> scales = new ArrayList<>();
        // Each frame is drawn before the next tick, so scales[0] is the block before any tick has
        // passed.
        for (int i = 0; i < 5; i++) {
            scales.add(drawnScale(Host.frame()));
            Host.tick();
        }
        // The pop begins at 70% of full size.
        assertEquals(0.7, scales.get(0), 1e-6);
        assertTrue(scales.get(2) > 1, "it overshoots: " + scales);
        assertTrue(scales.get(1) > scales.get(0) && scales.get(4) < scales.get(2), "it grows, then settles: " + scales);

        // Past its length the pop is released: the block is meshed again and drawn at full size meanwhile.
        assertEquals(1.0, drawnScale(Host.frame()), 1e-6);
        assertNull(Hidden.snapshot());
        // Releasing the pop marks the area dirty so that the block is meshed again.
        assertFalse(Host.MC.levelExtractor.dirty.isEmpty());
        Host.meshLive(AT);
        // Once the mesh is announced live, the mod stops drawing its own copy.
        assertTrue(Host.blocks(Host.frame(), AT).isEmpty());
        assertEquals(handedOff + 1, Pops.handedOff);
    }

    @Test
    void miningHitPulsesTheBlockAndKnocksChipsOffTheHitFace() throws Exception {
        Host.start("{}");
        // Written straight to the level, so no hook sees it and no pop starts.
        Host.level.setBlock(AT, STONE, 3, 512);

        // ClientLevelMixin, on addBreakingBlockEffects with a sound.
        Pulses.hit(AT, Direction.NORTH);
        assertEquals(1, Pulses.active());
        double rest = drawnScale(Host.frame());
        Host.tick();
        // The swell is measured against the frame before the tick.
        assertTrue(drawnScale(Host.frame()) > rest, "the block swells on the hit");
        var chips = Host.MC.particleEngine.particles;
        assertFalse(chips.isEmpty(), "chips came");
        // The chip count must match what hitChips(0) gives.
        assertEquals(Pulses.hitChips(0), chips.size());
        // North is toward negative z, so every chip's box must end before z 0.
        assertTrue(chips.stream().allMatch(c -> c instanceof Chip && c.getBoundingBox().maxZ < AT.getZ()), "chips leave the north face");

        // Two more ticks are enough for the pulse to end.
        Host.ticks(2);
        Host.frame();
        assertEquals(0, Pulses.active(), "the pulse is over");
    }

    @Test
    void brokenBlockBurstsAndItsDropIsHeldThenSprungOut() throws Exception {
        Host.start("{}");
        Host.level.setBlock(AT, STONE, 3, 512);
        // Baseline for the shared counter.
        int started = Bursts.started;

        // The destroy event and the block change pair up, in either order.
        Host.levelEvent(2001, AT, Block.getId(STONE));
        Host.setBlock(AT, AIR, false);
        // The burst starts once the event and the change have both arrived.
        assertEquals(started + 1, Bursts.started);
        // The drop spawns at the broken block's centre.
        ItemEntity drop = Host.addDrop(new ItemEntity(new ItemStack(Items.EMERALD, 1)), 0.5, 0.5, 0.5);
        // It falls to the floor meanwhile.
        drop.setPos(0.5, 0.1, 0.5);

        Host.meshLive(AT);
        Host.frame();
        Host.tick();
        List<Object> frame = Host.frame();
        assertFalse(Host.blocks(frame, AT).isEmpty(), "the burst draws the block");
        assertTrue(Double.isNaN(drawnItemY(frame)), "the drop is held, not drawn, while the block bursts");
        int ticks = 0;
        // Waits at most ten ticks for the drop to reappear.
        while (Double.isNaN(drawnItemY(frame)) && ticks++ < 10) {
            assertTrue(Bursts.hidden(drop), "only a drop the burst holds goes undrawn");
            Host.tick();
            frame = Host.frame();
        }
        assertTrue(Host.MC.particleEngine.particles.stream().anyMatch(p -> p instanceof Chip), "the burst threw chips");

        // Shown where the block was, then sprung out to where the drop really is.
        assertTrue(drawnItemY(frame) > 0.45, "starts at the block's centre: " + drawnItemY(frame));
        Host.ticks((int) Bursts.dropSpringTicks());
        // After the spring time the drawn height equals the entity's height of 0.1 exactly.
        assertEquals(0.1, drawnItemY(Host.frame()), 1e-9);
    }

    /** The height the frame drew its one item at, or NaN when it drew none. */
    static double drawnItemY(List<Object> frame) {
        // Returns the height of the first entity submit. The tests that call this add only one
        // drop.
        for (Object o : frame)
            if (o instanceof SubmitNodeStorage.EntitySubmit e) return e.state().y;
        return Double.NaN;
    }

    @Test
    void twirlBreakSpinsACopyDrawnThroughBlocklook() throws Exception {
        // The twirl break style draws its spinning copy through blocklook.
        Host.start("{\"breakStyle\": \"twirl\"}");
        Host.level.setBlock(AT, STONE, 3, 512);

        Host.levelEvent(2001, AT, Block.getId(STONE));
        Host.setBlock(AT, AIR, true);
        Host.meshLive(AT);
        Host.frame();
        Host.ticks(4);
        var copy = Host.blocks(Host.frame(), AT).get(0);
        assertTrue(copy.movingBlockRenderState() instanceof LookView, "drawn by blocklook");
        // A nonzero m20 means the pose is turned about the vertical axis.
        assertTrue(Math.abs(copy.pose().m20()) > 0.05, "turned about the vertical: " + copy.pose());
    }

    @Test
    void placeEffectSpawnsAsThePopPeaks() throws Exception {
        // With the bits place effect, particles appear only once the pop reaches its peak.
        Host.start("{\"placeEffect\": \"bits\"}");

        Host.setBlock(AT, STONE, true);
        Host.frame();
        // None appear on the frame right after placing.
        assertTrue(Host.MC.particleEngine.particles.isEmpty());
        Host.ticks(3);
        Host.frame();
        // Three ticks later the effect has spawned 12 particles.
        assertEquals(12, Host.MC.particleEngine.particles.size());
    }

    @Test
    void levelChangeClearsEveryEffect() throws Exception {
        Host.start("{}");
        Host.setBlock(AT, STONE, true);
        Pulses.hit(AT.above(1), Direction.UP);
        Host.level.setBlock(AT.relative(Direction.EAST), STONE, 3, 512);
        Pulses.hit(AT.relative(Direction.EAST), Direction.UP);
        Host.tick();

        // Called with a pop and two pulses running.
        SnappyBlocks.onLevelChange();

        assertEquals(0, Pops.active());
        assertEquals(0, Pulses.active());
        assertNull(Hidden.snapshot());
        // The clock goes back to zero as well.
        assertEquals(0, Clock.ticks());
        // After the reset, a frame submits nothing at all.
        assertTrue(Host.frame().isEmpty());
    }

    @Test
    void popsStandAsideForAnotherPlaceAnimationMod() throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // This resource directory holds a mod description, and Compat reads it through the context
        // class loader.
        URL mod = getClass().getResource("/place_mod/");
        try {
            thread.setContextClassLoader(new URLClassLoader(new URL[] {mod}, loader));
            Host.start("{}");
            // Compat detects the other mod by its id, blockmotion.
            assertTrue(Compat.found.contains("blockmotion"));
            Host.setBlock(AT, STONE, true);
            // With that mod present, placing a block starts no pop and hides nothing from the
            // mesh.
            assertEquals(0, Pops.active());
            assertNull(Hidden.snapshot());
        } finally {
            thread.setContextClassLoader(loader);
            // Compat only ever switches these on; the other tests run without that mod.
            Compat.placeAside = false;
            Compat.pulseAside = false;
        }
    }
}
