// Stand-in for Minecraft's LiquidBlock (no registry serves Minecraft): a kind of block the mods test for.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
    public LiquidBlock(String id) {
        super(id, SoundType.STONE, false);
    }
}
