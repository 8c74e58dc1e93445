// Stand-in for Minecraft's SectionCompiler (no registry serves Minecraft): there is no mesher
// here, so a compile renders no layer.
package net.minecraft.client.renderer.chunk;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelSet;
import net.minecraft.core.SectionPos;

public class SectionCompiler {
    /**
     * Every argument is ignored, so no option, model set or colour changes what a compile gives
     * here.
     */
    public SectionCompiler(boolean ambientOcclusion, boolean cutoutLeaves, BlockStateModelSet blocks,
                           Object fluids, BlockColors colors) {
    }

    public Results compile(SectionPos pos, RenderSectionRegion region, VertexSorting sorting,
                           SectionBufferBuilderPack pack) {
        return new Results();
    }

    public static final class Results {
        public final Map<ChunkSectionLayer, MeshData> renderedLayers = new EnumMap<>(ChunkSectionLayer.class);

        public void release() {
            renderedLayers.clear();
        }
    }
}
