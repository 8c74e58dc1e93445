// Stand-in for Minecraft's BlockAndTintGetter (no registry serves Minecraft): reads block states
// and light.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;

public interface BlockAndTintGetter extends BlockGetter {
    int getBrightness(LightLayer layer, BlockPos pos);
}
