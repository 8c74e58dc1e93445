/*
 * Wraps the meshing of moving blocks. When the render state is one of the mod's PopRenderState
 * copies, it first sets up ShaderPack's block tag, buffer tag, terrain phase and ambient occlusion
 * flag, then calls the original. Other moving blocks pass straight through.
 */
package io.github.evmefen.snappyblocks.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.snappyblocks.pop.PopRenderState;
import io.github.evmefen.snappyblocks.pop.ShaderPack;

import net.minecraft.client.renderer.feature.MovingBlockFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * meshes a copy of ours for the shader pack: its buffer carries the pack's id for the block, the
 * terrain program draws it, and with separate ambient occlusion the shade goes into the alpha;
 * all of it is taken off again once the copy is meshed
 */
@Mixin(MovingBlockFeatureRenderer.class)
public abstract class MovingBlockFeatureRendererMixin {

    @WrapMethod(method = "renderBlock")
    private void snappy_blocks$copy(MovingBlockFeatureRenderer.Submit submit, VertexConsumer buffer,
            boolean translucent, Operation<Void> original) {
        // other moving blocks (pistons, falling blocks) are meshed as they are
        if (!(submit.movingBlockRenderState() instanceof PopRenderState copy)) {
            original.call(submit, buffer, translucent);
            return;
        }
        // Records which block and position are being meshed, for the tag that follows.
        ShaderPack.tagging(copy.blockState, copy.blockPos);
        ShaderPack.tag(buffer);
        // The translucent flag chooses which terrain phase is named.
        ShaderPack.phase(translucent ? "TERRAIN_TRANSLUCENT" : "TERRAIN_CUTOUT");
        // Set only for this copy, and reset to false once meshing is done.
        ShaderPack.aoCopy = ShaderPack.separateAo();
        // The finally block resets every setting even when the original throws, so no later mesh
        // inherits this copy's setup.
        try {
            original.call(submit, buffer, translucent);
        } finally {
            ShaderPack.untag(buffer);
            ShaderPack.aoCopy = false;
            ShaderPack.phase(null);
            // no later buffer gets this block's id
            ShaderPack.tagging(null, null);
        }
    }
}
