// Stand-in for Minecraft's SugarCaneBlock (no registry serves Minecraft): a kind of block the mods test for.
package net.minecraft.world.level.block;

/**
 * Plays the stone sound, while Minecraft's sugar cane sounds as grass.
 */
public class SugarCaneBlock extends Block {
    public SugarCaneBlock(String id) {
        super(id, SoundType.STONE, false);
    }
}
