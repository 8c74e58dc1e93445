// Stand-in for Minecraft's HangingRootsBlock (no registry serves Minecraft): a kind of block the mods test for.
package net.minecraft.world.level.block;

public class HangingRootsBlock extends Block {
    public HangingRootsBlock(String id) {
        super(id, SoundType.STONE, false);
    }
}
