// Stand-in for Minecraft's SubmitNodeStorage (no registry serves Minecraft): keeps every submit
// of a frame, by order, so a run can read the frame back. Custom geometry is run at once into a
// list of vertices.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.MovingBlockFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final Map<Integer, List<Object>> phases = new TreeMap<>();
    /** Custom geometry as drawn: its render type and vertices, {x, y, z} each. */
    public record CustomGeometrySubmit(RenderType type, List<float[]> vertices) {
    }

    /** An entity render state at a pose. */
    public record EntitySubmit(EntityRenderState state, Matrix4f pose) {
    }

    @Override
    public void submitMovingBlock(PoseStack ps, MovingBlockRenderState state, int outlineColor) {
        add(new MovingBlockFeatureRenderer.Submit(new Matrix4f(ps.last().pose()), state, outlineColor, false));
    }

    @Override
    public void submitCustomGeometry(PoseStack ps, RenderType type, CustomGeometryRenderer renderer) {
        List<float[]> vertices = new ArrayList<>();
        // The renderer runs at once and only vertex positions are kept; colour, UV, light and
        // normal are dropped. The game instead keeps the renderer and calls it later, at draw
        // time, into a real buffer that takes every attribute.
        renderer.render(ps.last(), new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) {
                vertices.add(new float[] {x, y, z});
                return this;
            }
            @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        });
        add(new CustomGeometrySubmit(type, vertices));
    }

    @Override
    public void submitEntity(EntityRenderState state, PoseStack ps) {
        add(new EntitySubmit(state, new Matrix4f(ps.last().pose())));
    }

    @Override
    public SubmitNodeCollector order(int order) {
        SubmitNodeStorage outer = this;
        return new SubmitNodeStorage() {
            @Override
            void add(Object submit) { outer.phases.computeIfAbsent(order, k -> new ArrayList<>()).add(submit); }
        };
    }

    void add(Object submit) { phases.computeIfAbsent(0, k -> new ArrayList<>()).add(submit); }

    /** Hands each order's submits on, lowest order first, and forgets them. */
    public void drainPhases(java.util.function.Consumer<Phase> each) {
        for (List<Object> submits : phases.values()) each.accept(sink -> submits.forEach(s -> sink.accept(s, false)));
        phases.clear();
    }

    public interface Phase {
        void sortInto(Sink sink);
    }

    public interface Sink {
        void accept(Object submit, boolean strictlyOrdered);
    }
}
