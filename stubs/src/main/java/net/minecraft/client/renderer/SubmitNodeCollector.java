// Stand-in for Minecraft's SubmitNodeCollector (no registry serves Minecraft): what a frame's
// renderers submit to.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector {
    void submitMovingBlock(PoseStack ps, MovingBlockRenderState state, int outlineColor);

    void submitCustomGeometry(PoseStack ps, RenderType type, CustomGeometryRenderer renderer);

    void submitEntity(EntityRenderState state, PoseStack ps);

    /** The same collector, its submits ordered after those of lower orders. */
    SubmitNodeCollector order(int order);

    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer out);
    }
}
