package io.github.evmefen.blocklook;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.blocklook.compat.Iris;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.MovingBlockFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.joml.Matrix4f;

/**
 * Under Iris shaders, copies of groups marked as entities are submitted as custom geometry and meshed
 * through {@link MovingBlockFeatureRenderer} into the Iris-tagged buffer, instead of as a plain moving block.
 */
public final class AsEntity {
    /**
     * Static holder only; never instantiated.
     */
    private AsEntity() {
    }

    /**
     * One renderer is shared by every mesh call, and the static target and owner hold only one
     * call's state at a time.
     */
    private static final MovingBlockFeatureRenderer RENDERER = new MovingBlockFeatureRenderer();

    /** The tagged buffer the current mesh call writes into. */
    private static VertexConsumer target;
    /** The thread running the current mesh call. */
    private static Thread owner;

    static boolean applies(Copy c) {
        // Applies only to copies whose group is marked as an entity, and only while Iris shaders
        // are on.
        if (c.group == null || !c.group.asEntity || !Iris.shaders()) return false;
        // Blocks whose model has material flag 1 keep the plain moving-block path.
        return !Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(c.state).hasMaterialFlag(1);
    }

    static void submit(Copy c, View view, PoseStack pose, LookPass pass) {
        pass.collector.submitCustomGeometry(pose, RenderTypes.itemCutout(TextureAtlas.LOCATION_BLOCKS),
                (entry, buf) -> mesh(c, view, entry.pose(), buf));
    }

    private static void mesh(Copy c, View view, Matrix4f pose, VertexConsumer vc) {
        Minecraft mc = Minecraft.getInstance();
        OptionsRenderState opt = new OptionsRenderState();
        opt.ambientOcclusion = mc.options.ambientOcclusion().get();
        opt.cutoutLeaves = mc.options.cutoutLeaves().get();

        FeatureFrameContext ctx = new FeatureFrameContext(opt, null, mc.getModelManager().getBlockStateModelSet(),
                mc.getBlockColors(), null, null, null, null);

        // Set before meshing so capture() hands the renderer's writes to this tagged buffer
        // instead of the one it would pick.
        target = Iris.tag(vc, c, false);
        owner = Thread.currentThread();
        try {
            RENDERER.prepareGroup(ctx, List.of(
                    new MovingBlockFeatureRenderer.Submit(new Matrix4f(pose), view, 0, false)), false);
            RENDERER.finishExecute(ctx);
        } finally {
            // Cleared in finally so that a throw while meshing does not leave capture() returning
            // a stale buffer.
            target = null;
            owner = null;
            c.untagAll();
        }
    }

    /**
     * The buffer the current mesh call writes into, or null when no mesh call is running on this thread.
     */
    public static VertexConsumer capture() {
        // Other threads get null even while a mesh call is running, so they keep their own
        // buffers.
        return owner == Thread.currentThread() ? target : null;
    }
}
