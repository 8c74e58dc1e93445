// Stand-in for Minecraft's ItemStackRenderState (no registry serves Minecraft): the stack drawn,
// as a flat item of one sixteenth's depth.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public class ItemStackRenderState {
    public ItemStack model = ItemStack.EMPTY;

    public AABB getModelBoundingBox() { return new AABB(-0.25, -0.25, -0.03125, 0.25, 0.25, 0.03125); }
}
