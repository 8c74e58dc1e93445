// Stand-in for Minecraft's ItemEntityRenderer (no registry serves Minecraft): a mixin target;
// EntityRenderDispatcher does the extracting and submitting here.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.item.ItemEntity;

public class ItemEntityRenderer {
    public void extractRenderState(ItemEntity item, ItemEntityRenderState state, float pt) {}

    public void submit(ItemEntityRenderState state, PoseStack ps, SubmitNodeCollector collector, CameraRenderState camera) {}
}
