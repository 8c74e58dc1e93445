package io.github.evmefen.blocklook;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Camera helpers. */
final class Cam {
    private Cam() {
    }

    static Vec3 position(Minecraft mc) {
        return mc.gameRenderer.mainCamera().position();
    }

    /**
     * Rotation from view space to world space. Null means view space is world space.
     */
    static Quaternionf viewToWorld(Minecraft mc) {
        // Always null for now, so callers treat view space as world space.
        return null;
    }
}
