// Stand-in for Minecraft's ItemEntityRenderState (no registry serves Minecraft): a dropped
// stack's render state.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public class ItemEntityRenderState extends EntityRenderState {
    public final ItemStackRenderState item = new ItemStackRenderState();
    public int count;
    public float bobOffset;
}
