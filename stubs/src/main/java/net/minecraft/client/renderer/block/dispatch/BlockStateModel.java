// Stand-in for Minecraft's BlockStateModel (no registry serves Minecraft): a model made of parts.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> out);

    boolean hasMaterialFlag(int flag);
}
