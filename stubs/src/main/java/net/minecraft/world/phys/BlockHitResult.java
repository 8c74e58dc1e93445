// Stand-in for Minecraft's BlockHitResult (no registry serves Minecraft): the block face a use
// aims at.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult {
    private final BlockPos pos;
    private final Direction direction;

    /**
     * Holds no hit location, unlike Minecraft's, whose constructor also takes a Vec3 and an inside
     * flag.
     */
    public BlockHitResult(BlockPos pos, Direction direction) {
        this.pos = pos;
        this.direction = direction;
    }

    public BlockPos getBlockPos() { return pos; }

    public Direction getDirection() { return direction; }
}
