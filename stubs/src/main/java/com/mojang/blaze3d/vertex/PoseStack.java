// Stand-in for Minecraft's PoseStack (no registry serves Minecraft): a stack of pose and normal
// matrices over JOML.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public Pose last() { return stack.peek(); }

    public void pushPose() {
        Pose p = last();
        stack.push(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    public void popPose() { stack.pop(); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        // Equal sizes of mixed sign, such as (2, -2, 2), scale the normal by (0.5, -0.5, 0.5)
        // here. Minecraft's PoseStack only flips signs, giving (1, -1, 1).
        if (x != y || y != z) p.normal.scale(1f / x, 1f / y, 1f / z);
        else if (x < 0) p.normal.scale(-1f);
    }

    public void rotateAround(Quaternionfc q, float x, float y, float z) {
        Pose p = last();
        p.pose.rotateAround(q, x, y, z);
        p.normal.rotate(q);
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }

        public Matrix3f normal() { return normal; }
    }
}
