// Stand-in for Minecraft's Blocks (no registry serves Minecraft): the blocks the mods name, and
// stone for a run to place.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", SoundType.STONE, false);
    public static final Block STONE = new Block("minecraft:stone", SoundType.STONE, true);
    public static final Block SANDSTONE = new Block("minecraft:sandstone", SoundType.STONE, true);
    public static final Block HOPPER = new Block("minecraft:hopper", SoundType.STONE, false);
    public static final Block MOVING_PISTON = new Block("minecraft:moving_piston", SoundType.STONE, false);

    static {
        SANDSTONE.mapColor = new MapColor(0xF7E9A3);
        HOPPER.blockEntity = true;
        MOVING_PISTON.blockEntity = true;
        MOVING_PISTON.renderShape = RenderShape.INVISIBLE;
    }

    private Blocks() {
    }
}
