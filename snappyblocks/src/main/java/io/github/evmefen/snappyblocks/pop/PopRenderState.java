package io.github.evmefen.snappyblocks.pop;

import io.github.evmefen.snappyblocks.RenderPass;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.joml.Matrix3fc;

/**
 * The moving-block state a pop submits with. It answers block and light reads
 * around the pop, optionally as if the pop stood alone in open air, lit by the
 * brightest cell around it.
 */
public final class PopRenderState extends MovingBlockRenderState
{
    public ClientLevel level;

    /** Every neighbour reads as air, lit by the brightest cell around the pop. */
    public boolean loose;

    /** Occluding direct neighbours read as air too. */
    public boolean allSides;

    /** Face shades for a turned pose, in direction order. */
    private final float[] shades = new float[6];

    private boolean turned;

    /**
     * Shades the faces for the given normal transform, starting from the
     * world's own cardinal lighting, and keeps the world's when nothing is turned.
     */
    public void turn(Matrix3fc normals)
    {
        CardinalLighting world = level.cardinalLighting();
        // Reads level, so init must come first.
        turned = Shades.turned(normals, d -> world.byFace(d), shades);
        // A new lighting object is built only when turned. Otherwise the world's own object is
        // used.
        cardinalLighting = turned
            ? new CardinalLighting(shades[0], shades[1], shades[2], shades[3], shades[4], shades[5])
            : world;
    }

    public void init(ClientLevel level, BlockPos pos, BlockState state)
    {
        this.level = level;
        // Reset on every init, so flags from an earlier pop don't carry over.
        loose = false;
        allSides = false;
        blockPos = pos;
        randomSeedPos = pos;
        blockState = state;
        biome = level.getBiome(pos);
        cardinalLighting = level.cardinalLighting();
        lightEngine = level.getLightEngine();
    }

    public void state(BlockState state)
    {
        blockState = state;
    }

    private static int looseLight(ClientLevel level, BlockPos pos, LightLayer layer)
    {
        // Unlike Hidden.openLight, neighbours are not dimmed by a step.
        int light = level.getBrightness(layer, pos);
        for (Direction d : Direction.values())
        {
            light = Math.max(light, level.getBrightness(layer, pos.relative(d)));
        }
        return light;
    }

    /** An occluding direct neighbour, when all sides are to be opened up. */
    private boolean uncovered(ClientLevel level, BlockPos at, BlockPos p)
    {
        // Only the six face neighbours count. Diagonal cells keep their real state.
        return allSides && p.distManhattan(at) == 1 && level.getBlockState(p).canOcclude();
    }

    public void draw(RenderPass pass)
    {
        // Order 0 submits straight to the collector. Any other order goes through an ordered
        // collector.
        var c = pass.order == 0 ? pass.collector : pass.collector.order(pass.order);
        c.submitMovingBlock(pass.ps, this, 0);
    }

    public BlockState getBlockState(BlockPos pos)
    {
        // The pop's own cell always answers with its state, even when loose.
        if (pos.equals(blockPos)) return blockState;
        // Loose or uncovered neighbours read as air.
        if (loose || uncovered(level, blockPos, pos)) return Blocks.AIR.defaultBlockState();
        return level.getBlockState(pos);
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos)
    {
        // Always measured around the pop's own position, so every opened cell reads the same
        // light.
        if (loose || uncovered(level, blockPos, pos)) return looseLight(level, blockPos, layer);
        return super.getBrightness(layer, pos);
    }

    public FluidState getFluidState(BlockPos pos)
    {
        // Fluids follow getBlockState, so neighbours that read as air have no fluid.
        return getBlockState(pos).getFluidState();
    }

    public int getHeight() { return level.getHeight(); }

    public int getMinY() { return level.getMinY(); }
}
