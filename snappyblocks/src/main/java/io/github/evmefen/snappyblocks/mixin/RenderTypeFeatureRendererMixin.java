/*
 * Passes each vertex consumer that getVertexBuilder returns to ShaderPack.tag, after vanilla has
 * built it.
 */
package io.github.evmefen.snappyblocks.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.snappyblocks.pop.ShaderPack;

import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

//tags the vertex consumers this renderer hands out
@Mixin(RenderTypeFeatureRenderer.class)
public abstract class RenderTypeFeatureRendererMixin {

    /**
     * With require = 0 a missing target is tolerated instead of failing at load, and the consumers
     * are simply left untagged.
     */
    @Inject(method = "getVertexBuilder", at = @At("RETURN"), require = 0)
    private void snappy_blocks$tag(RenderType renderType, CallbackInfoReturnable<VertexConsumer> cir) {
        ShaderPack.tag(cir.getReturnValue());
    }
}
