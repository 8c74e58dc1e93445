package io.github.evmefen.snappyblocks.burst;

import io.github.evmefen.snappyblocks.RenderPass;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4fc;

/** Baked looks: currently draws nothing. */
public final class Looks {
    /** Baked quads drawn; always zero. */
    public static int drawn;

    /**
     * This is a static holder; no instances are made.
     */
    private Looks() {
    }

    /** No-op; always returns false. */
    static boolean draw(RenderPass pass, Matrix4fc base, BlockState state, BlockPos home, double yaw) {
        return false;
    }
}
