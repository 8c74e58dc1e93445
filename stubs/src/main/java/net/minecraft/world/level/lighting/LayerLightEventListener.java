// Stand-in for Minecraft's LayerLightEventListener (no registry serves Minecraft): reads one light
// layer.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);
}
