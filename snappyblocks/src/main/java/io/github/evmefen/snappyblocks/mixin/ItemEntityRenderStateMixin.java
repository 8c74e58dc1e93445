/*
 * Adds a two-axis squash scale to the item entity render state through ItemFxState. Both values
 * start at 1, which leaves an unsquashed item at normal size, and squash always overwrites both
 * together.
 */
package io.github.evmefen.snappyblocks.mixin;

import io.github.evmefen.snappyblocks.item.ItemFxState;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ItemEntityRenderState.class)
public abstract class ItemEntityRenderStateMixin implements ItemFxState {

    //horizontal and vertical squash scale carried to the item renderer
    @Unique private float snappy_blocks$sxz = 1.0F;
    @Unique private float snappy_blocks$sy = 1.0F;

    @Override
    public float snappy_blocks$sxz() {
        return snappy_blocks$sxz;
    }

    @Override
    public float snappy_blocks$sy() {
        return snappy_blocks$sy;
    }

    @Override
    public void snappy_blocks$squash(float sxz, float sy) {
        snappy_blocks$sxz = sxz;
        snappy_blocks$sy = sy;
    }
}
