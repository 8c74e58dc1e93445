/*
 * Applies the drop animation in two stages. When the render state is extracted, the entity's
 * interpolated position is run through ItemFx and Bursts, and the result replaces the state's
 * position while its squash factors are stored on the state. When the state is later submitted,
 * those stored factors scale the pose stack, so the squash set at extraction shows up at drawing
 * time.
 */
package io.github.evmefen.snappyblocks.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyblocks.Probe;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.item.ItemFx;
import io.github.evmefen.snappyblocks.item.ItemFxState;
import io.github.evmefen.snappyblocks.item.ItemPose;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * moves a drop to its animated pose when its render state is extracted, and draws it with the
 * squash that pose carries
 */
@Mixin(ItemEntityRenderer.class)
public abstract class ItemEntityRendererMixin {

    //TAIL: the state holds the drop's interpolated position by now
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void snappy_blocks$pose(ItemEntity item, ItemEntityRenderState state, float pt, CallbackInfo ci) {
        // Counts how often the hook runs, once per extracted drop.
        Probe.itemPoses++;
        // One shared pose serves every drop. Each call overwrites it, and its values are copied
        // into the state before the call returns.
        ItemPose pose = ItemPose.SHARED;
        pose.x = state.x;
        pose.y = state.y;
        pose.z = state.z;
        // ItemFx adjusts the pose first and Bursts then adds its offset.
        ItemFx.extract(item, pose);
        Bursts.offset(item.getId(), pose);
        state.x = pose.x;
        state.y = pose.y;
        state.z = pose.z;
        ((ItemFxState) state).snappy_blocks$squash(pose.sxz, pose.sy);
    }

    /**
     * the dispatcher has moved the pose to the drop's feet and pops it afterwards, so the squash
     * stays with this drop
     */
    @Inject(method = "submit", at = @At("HEAD"))
    private void snappy_blocks$squash(ItemEntityRenderState state, PoseStack ps, SubmitNodeCollector collector,
            CameraRenderState camera, CallbackInfo ci) {
        ItemFxState fx = (ItemFxState) state;
        // x and z share one factor and y has its own. With sxz 1.1 and sy 0.8 the drop draws wider
        // and flatter, and with 1 and 1 it is unchanged.
        ps.scale(fx.snappy_blocks$sxz(), fx.snappy_blocks$sy(), fx.snappy_blocks$sxz());
    }
}
