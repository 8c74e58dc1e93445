// Stand-in for Minecraft's MovingBlockFeatureRenderer (no registry serves Minecraft): takes a
// group of moving-block submits; there is no renderer here, so nothing is meshed.
package net.minecraft.client.renderer.feature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.MovingBlockRenderState;

import org.joml.Matrix4f;

public class MovingBlockFeatureRenderer {
    /** The group prepared and not yet executed. */
    public final List<Submit> prepared = new ArrayList<>();

    public record Submit(Matrix4f pose, MovingBlockRenderState movingBlockRenderState, int outlineColor,
                         boolean translucent) {
    }

    public void prepareGroup(FeatureFrameContext context, List<Submit> group, boolean translucent) {
        prepared.addAll(group);
    }

    public void finishExecute(FeatureFrameContext context) {
        prepared.clear();
    }
}
