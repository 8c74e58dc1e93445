// Stand-in for Minecraft's LightCoordsUtil (no registry serves Minecraft): packs block and sky
// light, block light in the low 16 bits and sky light in the high 16, each times 16.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    public static int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
        return pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }
}
