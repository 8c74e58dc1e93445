// Stand-in for Minecraft's LevelRenderer (no registry serves Minecraft): a mixin target; nothing
// is rendered here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;

public class LevelRenderer {
    /** A section's new mesh went live, compiled from the given start time. */
    public void removeTransientBlocksInSection(long sectionNode, long compileTaskStartTimeNs) {}

    /** Submits the frame's entities to the collector. */
    public void submitEntities(PoseStack ps, LevelRenderState state, SubmitNodeCollector collector) {}

    /** Submits the crack overlay of a block being broken. */
    public void submitCrumbling(PoseStack ps, BlockPos pos, int progress) {}

    /** Submits the outline of the block the player aims at. */
    public void submitHitOutline(PoseStack ps, BlockPos pos) {}
}
