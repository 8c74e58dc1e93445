// Stand-in for Minecraft's BlockStateModelSet (no registry serves Minecraft): every state that
// draws as a model has a plain cube model, one quad a face.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    public BlockStateModel get(BlockState state) {
        boolean cube = state.getRenderShape() == RenderShape.MODEL;
        BlockStateModelPart part = side -> cube && side != null ? List.of(side) : List.of();
        return new BlockStateModel() {
            @Override public void collectParts(net.minecraft.util.RandomSource random, List<BlockStateModelPart> out) {
                out.add(part);
            }
            @Override public boolean hasMaterialFlag(int flag) { return false; }
        };
    }
}
