// Stand-in for Minecraft's ClientLevel (no registry serves Minecraft): the client's level; keeps
// its blocks, light and entities, and records the sounds played and the sections marked dirty.
// Each tick advances its game time by one.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome("minecraft:plains"));

    /** Every sound played, as "name@x,y,z". */
    public final List<String> sounds = new ArrayList<>();
    /** Packed section positions marked for a rebuild. */
    public final Set<Long> dirtySections = new LinkedHashSet<>();
    private final TickRateManager tickRate = new TickRateManager();

    public CardinalLighting cardinalLighting() { return CardinalLighting.DEFAULT; }

    public Iterable<Entity> entitiesForRendering() { return entities.values(); }

    /**
     * Plains at every position; Minecraft's level gives the biome stored at that position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return PLAINS; }

    /**
     * A new block entity on each call for any state that has one, so a change to one never shows
     * in the next; Minecraft returns the one held in the chunk.
     */
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockState state = getBlockState(pos);
        return state.hasBlockEntity() ? new BlockEntity(pos, state) : null;
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source,
                               float volume, float pitch, boolean delayed) {
        sounds.add(sound.name() + "@" + x + "," + y + "," + z);
    }

    public void setSectionRangeDirty(int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) dirtySections.add(SectionPos.asLong(x, y, z));
    }

    public TickRateManager tickRateManager() { return tickRate; }

    /** blocklook's mixin target: a block write that changed the state calls it. */
    public void setBlocksDirty(BlockPos pos, BlockState old, BlockState now) {}

    /** blocklook's mixin target: the client ticks the level once per tick, which advances its game time. */
    public void tick(java.util.function.BooleanSupplier haveTime) { gameTime++; }

    /** A level event (2001: a block destroyed) reaches the client; a mixin target. */
    public void levelEvent(Entity source, int type, BlockPos pos, int data) {}
}
