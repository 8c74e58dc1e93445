// Stand-in for Minecraft's ModelManager (no registry serves Minecraft): the block and fluid model
// sets.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelSet;

public class ModelManager {
    private final BlockStateModelSet blocks = new BlockStateModelSet();
    private final Object fluids = new Object();

    public BlockStateModelSet getBlockStateModelSet() { return blocks; }

    public Object getFluidStateModelSet() { return fluids; }
}
