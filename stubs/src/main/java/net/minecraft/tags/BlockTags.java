// Stand-in for Minecraft's BlockTags (no registry serves Minecraft): the tags the mods read.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> CROPS = new TagKey<>("crops");
    public static final TagKey<Block> LEAVES = new TagKey<>("leaves");

    private BlockTags() {
    }
}
