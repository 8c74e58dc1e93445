// Stand-in for Minecraft's GrowingPlantBlock (no registry serves Minecraft): a kind of block the mods test for.
package net.minecraft.world.level.block;

public class GrowingPlantBlock extends Block {
    public GrowingPlantBlock(String id) {
        super(id, SoundType.STONE, false);
    }
}
