// Stand-in for Minecraft's BlockEntity (no registry serves Minecraft): a position and state.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    public final BlockPos pos;
    public final BlockState state;

    /**
     * Takes no type, unlike Minecraft's BlockEntity, which also needs a BlockEntityType.
     */
    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }
}
