/*
 * Turns a block state and home cell into one Copy, records it with the journal so other copies'
 * views can see it, and hands it to the engine to submit at the given pose. Nothing is kept here
 * between calls except what Journal.mark records.
 */
package io.github.evmefen.blocklook;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * blocklook's entry: draws a copy of a block's model at any pose.
 */
public final class BlockLook {
    public static final Logger LOG = LoggerFactory.getLogger("blocklook");

    /** The copy whose vertices are being built; null between copies. */
    public static Copy current;

    private BlockLook() {}

    /**
     * Draws a copy of the block at {@code home} at the pose, {@code moved} blocks from its home at
     * most and turned by {@code turnedDeg} degrees; both 0 is at rest. Returns false where it
     * refuses: with no level, or for a block that draws no model.
     */
    public static boolean draw(BlockState state, BlockPos home, PoseStack pose, LookPass pass, float moved, float turnedDeg) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || state.getRenderShape() != RenderShape.MODEL) return false;
        // home is made immutable because the copy keeps it past this call and uses it as a key;
        // the pass alone decides whether this becomes a shadow copy.
        Copy c = new Copy(level, home.immutable(), state, moved, turnedDeg, pass.shadow);
        Journal.mark(c);
        return Engine.draw(c, pose, pass);
    }
}
