// Stand-in for Minecraft's TerrainParticle (no registry serves Minecraft): a crumb of a block.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends SingleQuadParticle {
    protected final BlockState blockState;
    protected final BlockPos pos;

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                           BlockState state, BlockPos pos) {
        super(level, x, y, z);
        this.blockState = state;
        this.pos = pos;
        // The speed is taken exactly as given. Minecraft adds a small random jitter to a
        // particle's starting motion.
        setParticleSpeed(xd, yd, zd);
        this.gravity = 1.0F;
    }
}
