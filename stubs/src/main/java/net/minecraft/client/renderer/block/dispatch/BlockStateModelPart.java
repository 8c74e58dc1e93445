// Stand-in for Minecraft's BlockStateModelPart (no registry serves Minecraft): a model part's
// quads by cull face, each quad named here by the face it lies on.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    List<Direction> getQuads(Direction side);
}
