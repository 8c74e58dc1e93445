// Stand-in for Minecraft's MovingBlockRenderState (no registry serves Minecraft): a block drawn
// away from the mesh, with the world it reads light and neighbours from.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class MovingBlockRenderState implements BlockAndTintGetter {
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockPos randomSeedPos = BlockPos.ZERO;
    public BlockState blockState = Blocks.AIR.defaultBlockState();
    public Holder<Biome> biome;
    public CardinalLighting cardinalLighting = CardinalLighting.DEFAULT;
    public LevelLightEngine lightEngine;

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return pos.equals(blockPos) ? blockState : Blocks.AIR.defaultBlockState();
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return lightEngine == null ? 0 : lightEngine.getLayerListener(layer).getLightValue(pos);
    }
}
