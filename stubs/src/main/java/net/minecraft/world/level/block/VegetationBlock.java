// Stand-in for Minecraft's VegetationBlock (no registry serves Minecraft): a kind of block the mods test for.
package net.minecraft.world.level.block;

public class VegetationBlock extends Block {
    public VegetationBlock(String id) {
        super(id, SoundType.STONE, false);
    }
}
