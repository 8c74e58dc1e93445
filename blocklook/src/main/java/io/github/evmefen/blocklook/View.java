/*
 * Each view is built for one copy and fills the moving-block fields from its home. Block, fluid
 * and light queries then pass through the journal and LightHold, so the model sees neighbouring
 * copies and the recent past rather than only the live world.
 */
package io.github.evmefen.blocklook;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * The moving-block state a copy is submitted with, and the world its model reads through: the copy
 * at its home, other copies where they were drawn, and the journal's record of recent changes.
 */
final class View extends MovingBlockRenderState implements LookView {
    private final Copy c;
    /** The section of the copy's home, whose light a resting copy may hold. */
    private final long section;

    View(Copy c) {
        this.c = c;
        section = SectionPos.asLong(c.home);
        blockPos = c.home;
        randomSeedPos = c.home;
        blockState = c.state;
        biome = c.level.getBiome(c.home);
        cardinalLighting = c.level.cardinalLighting();
        lightEngine = c.level.getLightEngine();
    }

    @Override
    public Copy lookCopy() {
        return c;
    }

    public BlockState getBlockState(BlockPos pos) {
        if (pos.equals(blockPos)) return blockState;
        long k = pos.asLong();
        // Another copy drawn at that block stands there, unless it has moved away.
        Journal.Mark m = Journal.mark(k, c.tick);
        // A copy marked at that cell takes the place of the live block there, or reads as air once
        // it has moved off.
        if (m != null) return m.leaving() ? Blocks.AIR.defaultBlockState() : m.state();
        // A recent change reads as the state before it while the mesh still shows that.
        BlockState old = Journal.state(k, c.tick);
        return old != null && Journal.shows(pos) ? old : c.level.getBlockState(pos);
    }

    public FluidState getFluidState(BlockPos pos) {
        // Fluids follow the block state answered above, so a neighbour copy or a remembered state
        // also decides the fluid.
        return getBlockState(pos).getFluidState();
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // The section is the copy's home section, not pos's, so one hold covers every light this
        // copy reads, even across a section boundary.
        return LightHold.light(section, layer, pos.asLong(),
                () -> Journal.light(layer, pos.asLong(), c.tick, c.level, pos));
    }
}
