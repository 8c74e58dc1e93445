// Stand-in for Minecraft's FluidState (no registry serves Minecraft): no block here holds a fluid.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean isEmpty() { return this == EMPTY; }

    /**
     * Gives air for any fluid state, while Minecraft gives the fluid's own block.
     */
    public BlockState createLegacyBlock() { return Blocks.AIR.defaultBlockState(); }
}
