/*
 * While a shader pack is in use, records each copy drawn in the frame with its pose, then replays
 * that list into the shadow pass and empties it. add and replay share the static CASTS list, so a
 * replay draws whatever was added since the last replay or since add last dropped stale casts.
 */
package io.github.evmefen.blocklook;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.blocklook.compat.Iris;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The copies a frame drew, drawn again as shadow copies in the next shadow pass.
 */
public final class Shadows {
    /** A copy and the pose it was drawn with, relative to the camera. */
    private record Cast(Copy c, Matrix4f pose) {}

    private static final List<Cast> CASTS = new ArrayList<>();

    private Shadows() {}

    static void add(Copy c, Matrix4f pose) {
        // Only a shader pack has a shadow pass to replay into.
        if (!Iris.shaders()) return;
        // A pack that draws no shadows never replays, so copies from before the last tick go.
        if (!CASTS.isEmpty() && c.tick - CASTS.get(0).c.tick > 1) CASTS.clear();
        // The pose passed is live, so a copy of it is kept.
        CASTS.add(new Cast(c, new Matrix4f(pose)));
    }

    /** Draws the recorded copies into the shadow pass, whose camera stands at x, y, z. */
    public static void replay(PoseStack ps, double x, double y, double z, LookPass pass) {
        Vec3 cam = Cam.position(Minecraft.getInstance());
        for (Cast s : CASTS) {
            Copy c = s.c;
            ps.pushPose();
            // From the frame's camera to the shadow camera, then the copy's own pose. A shadow
            // takes no normals, so only the pose matrix is turned.
            ps.translate(cam.x - x, cam.y - y, cam.z - z);
            ps.last().pose().mul(s.pose);
            Engine.draw(new Copy(c.level, c.home, c.state, c.moved, c.turned, true), ps, pass);
            ps.popPose();
        }
        CASTS.clear();
    }
}
