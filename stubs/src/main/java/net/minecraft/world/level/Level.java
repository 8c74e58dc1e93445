// Stand-in for Minecraft's Level (no registry serves Minecraft): a map of block states and light
// values, and the entities in it. No simulation.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class Level implements BlockAndTintGetter {
    protected final Map<Long, BlockState> blocks = new HashMap<>();
    /** Sky light in bits 4-7, block light in bits 0-3; absent cells have full sky light. */
    protected final Map<Long, Integer> light = new HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    public long gameTime;
    private final LevelLightEngine lightEngine = new LevelLightEngine(layer -> pos -> getBrightness(layer, pos));

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    /** Writes a state; answers whether anything changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int limit) {
        // The flags and limit are ignored here, so nothing is notified; Minecraft uses them for
        // neighbour updates and client syncing.
        BlockState old = blocks.put(pos.immutable().asLong(), state);
        return !state.equals(old == null ? Blocks.AIR.defaultBlockState() : old);
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        int packed = light.getOrDefault(pos.asLong(), 0xF0);
        return layer == LightLayer.SKY ? packed >> 4 : packed & 0xF;
    }

    public void setLight(BlockPos pos, int sky, int block) { light.put(pos.asLong(), sky << 4 | block); }

    public LevelLightEngine getLightEngine() { return lightEngine; }

    public Entity getEntity(int id) { return entities.get(id); }

    public void addEntity(Entity e) { entities.put(e.getId(), e); }

    public void removeEntity(int id) {
        Entity e = entities.remove(id);
        if (e != null) e.removed = true;
    }

    public long getGameTime() { return gameTime; }

    public int getMinY() { return -64; }

    public int getHeight() { return 384; }

    /**
     * Tests only the height range; Minecraft tests whether the chunk at x and z is loaded.
     */
    public boolean hasChunkAt(BlockPos pos) { return pos.getY() >= getMinY() && pos.getY() < getMinY() + getHeight(); }
}
