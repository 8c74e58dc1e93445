package io.github.evmefen.blocklook;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * The draw path. A copy is submitted as a moving block through the collector, or as an entity
 * where {@link AsEntity} applies.
 */
final class Engine {
    private Engine() {
    }

    /** Submits the copy; returns whether it was drawn. */
    static boolean draw(Copy c, PoseStack pose, LookPass pass) {
        // Store the block centre as transformed by the current pose.
        pose.last().pose().transformPosition(0.5F, 0.5F, 0.5F, c.centre);

        View view = new View(c);

        // Both paths still reach the shadow step below.
        if (AsEntity.applies(c))
            AsEntity.submit(c, view, pose, pass);
        else
            pass.collector.submitMovingBlock(pose, view, pass.outline);

        // Shadow copies, and copies whose group draws its own shadow, add none here.
        if (!c.shadow && (c.group == null || !c.group.ownShadow))
            Shadows.add(c, pose.last().pose());

        // Always true; no path here skips the draw.
        return true;
    }
}
