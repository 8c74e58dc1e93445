// Stand-in for Minecraft's BlockState (no registry serves Minecraft): a block with its property
// values; every answer comes from the block's own fields.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private static final VoxelShape EMPTY = new VoxelShape(null);
    private static final VoxelShape CUBE = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block) {
        this(block, new HashMap<>());
        for (Property<?> p : block.properties()) values.put(p, p.getPossibleValues().get(0));
    }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return block.tags.contains(tag); }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean canOcclude() { return block.solid; }

    /**
     * Only air is replaceable here, while in Minecraft plants, snow layers and fluids can also be
     * replaced.
     */
    public boolean canBeReplaced() { return isAir(); }

    public boolean hasBlockEntity() { return block.blockEntity; }

    public boolean shouldSpawnTerrainParticles() { return !isAir(); }

    public int getLightEmission() { return block.lightEmission; }

    public RenderShape getRenderShape() { return isAir() ? RenderShape.INVISIBLE : block.renderShape; }

    public SoundType getSoundType() { return block.soundType; }

    /**
     * Always empty, unlike Minecraft, where a water or lava block reports its fluid.
     */
    public FluidState getFluidState() { return FluidState.EMPTY; }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.defaultMapColor(); }

    /**
     * Every block but air is a full cube here, whereas Minecraft gives each block its own shape,
     * such as half a cube for a slab.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return isAir() ? EMPTY : CUBE; }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.solid ? CUBE : EMPTY; }

    /** A face is skipped against a neighbour of the same block, as between two panes of glass. */
    public boolean skipRendering(BlockState neighbour, Direction side) {
        // Minecraft's default returns false, and only blocks such as glass override it, while here
        // any non-solid block skips faces against itself.
        return !block.solid && neighbour.block == block;
    }

    public Collection<Property<?>> getProperties() { return block.properties(); }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("No property " + p.getName() + " on " + block);
        return (T) values.get(p);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() { return "Block{" + block.id + "}" + (values.isEmpty() ? "" : values); }
}
