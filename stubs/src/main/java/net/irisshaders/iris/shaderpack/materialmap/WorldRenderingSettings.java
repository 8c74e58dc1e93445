// Stand-in for Iris's WorldRenderingSettings (no registry serves Iris): holds the pack's block
// state ids and whether it takes ambient occlusion apart, as a run sets them.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

public final class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    /** The pack's block state -> id map; null while the pack gives none. */
    public Object2IntMap<BlockState> blockStateIds;
    public boolean separateAo;

    private WorldRenderingSettings() {}

    public Object2IntMap<BlockState> getBlockStateIds() { return blockStateIds; }

    public boolean shouldUseSeparateAo() { return separateAo; }
}
