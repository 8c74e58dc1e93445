package io.github.evmefen.snappyblocks.pop;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_778;

/**
 * Hook for Forge-specific block layer drawing. This build has no Forge layers,
 * so the hook never draws anything.
 */
public final class ForgeLayers {
    /**
     * Static hook only; never instantiated.
     */
    private ForgeLayers() {}

    /**
     * Draws the Forge mod layers.
     *
     * @return always {@code false}; nothing is drawn here.
     */
    public static boolean draw(class_778 renderer, PopRenderState level, class_2680 state, class_2338 pos, class_4587 ps, class_4597 buffers, boolean cull, int overlay) {
        // Every argument is ignored, and false reports that no layer was drawn.
        return false;
    }
}
