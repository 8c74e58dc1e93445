// Stand-in for Minecraft's RenderSectionRegion (no registry serves Minecraft): the level as a
// section compile reads it.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Reads the live level on each call; Minecraft's region reads chunk copies taken when built.
 */
public class RenderSectionRegion implements BlockAndTintGetter {
    private final ClientLevel level;
    public final long sectionNode;

    public RenderSectionRegion(ClientLevel level, long sectionNode) {
        this.level = level;
        this.sectionNode = sectionNode;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) { return level.getBrightness(layer, pos); }

    public LevelLightEngine getLightEngine() { return level.getLightEngine(); }
}
