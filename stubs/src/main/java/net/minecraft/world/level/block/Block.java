// Stand-in for Minecraft's Block (no registry serves Minecraft): a block type with the few
// properties the mods read, and the state ids level events carry.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private static final List<BlockState> IDS = new ArrayList<>();

    public final String id;
    public final SoundType soundType;
    /** A full, opaque cube: it occludes and collides. */
    public final boolean solid;
    public int lightEmission;
    public boolean blockEntity;
    public RenderShape renderShape = RenderShape.MODEL;
    public Set<TagKey<Block>> tags = Set.of();
    public MapColor mapColor = new MapColor(0x707070);
    private final List<Property<?>> properties;
    private final BlockState defaultState;

    public Block(String id, SoundType soundType, boolean solid, Property<?>... properties) {
        this.id = id;
        this.soundType = soundType;
        this.solid = solid;
        this.properties = List.of(properties);
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() { return defaultState; }

    public List<Property<?>> properties() { return properties; }

    public MapColor defaultMapColor() { return mapColor; }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape.isEmpty()) return false;
        // Checks only that the bounds cover the unit cube; Minecraft requires the shape to equal
        // the full cube exactly, so a hollow or oversized shape passes only here.
        AABB b = shape.bounds();
        return b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
    }

    /** The id a level event carries for a state; given out on first use. */
    public static synchronized int getId(BlockState state) {
        int i = IDS.indexOf(state);
        if (i < 0) {
            IDS.add(state);
            i = IDS.size() - 1;
        }
        return i;
    }

    public static synchronized BlockState stateById(int id) {
        return id >= 0 && id < IDS.size() ? IDS.get(id) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() { return "Block{" + id + "}"; }
}
