// Stand-in for Minecraft's BlockStateProperties (no registry serves Minecraft): the two
// properties the mods read.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class BlockStateProperties {
    public static final Property<BedPart> BED_PART = new Property<>("part", List.of(BedPart.values()));
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new Property<>("half", List.of(DoubleBlockHalf.values()));

    private BlockStateProperties() {
    }
}
