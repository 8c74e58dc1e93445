// Stand-in for Minecraft's BlockEntityRenderDispatcher (no registry serves Minecraft): no block
// entity has a renderer here.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    public Object getRenderer(BlockEntity be) { return null; }
}
