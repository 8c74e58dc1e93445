package io.github.evmefen.blocklook.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.blocklook.AsEntity;
import io.github.evmefen.blocklook.BlockLook;
import io.github.evmefen.blocklook.Copy;
import io.github.evmefen.blocklook.Probe;
import io.github.evmefen.blocklook.compat.Iris;

import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderTypeFeatureRenderer.class)
public abstract class RenderTypeFeatureRendererMixin {
    /** Returns a capture buffer from Probe or AsEntity, when one is active, instead of the normal buffer. */
    @Inject(method = "getVertexBuilder", require = 0, cancellable = true, at = @At("HEAD"))
    private void profet_blocklook$probe(RenderType renderType, CallbackInfoReturnable<VertexConsumer> cir) {
        // Probe takes priority, and AsEntity is asked only when Probe has no buffer for this
        // render type.
        VertexConsumer capture = Probe.capture(renderType);
        if (capture == null) {
            capture = AsEntity.capture();
        }
        // With no capture, the call runs normally and the RETURN hook below handles the buffer.
        if (capture != null) {
            cir.setReturnValue(capture);
        }
    }

    /** Re-entry guard for the entity-path remap below (we re-invoke getVertexBuilder). */
    @Unique private static boolean profet_blocklook$inner;

    @Shadow
    protected abstract VertexConsumer getVertexBuilder(RenderType renderType);

    @Inject(method = "getVertexBuilder", require = 0, cancellable = true, at = @At("RETURN"))
    private void profet_blocklook$buffer(RenderType renderType, CallbackInfoReturnable<VertexConsumer> cir) {
        // This skips the nested getVertexBuilder call made below, so that buffer is neither
        // remapped again nor tagged twice. Only the outer call tags it.
        if (BlockLook.current == null || profet_blocklook$inner) {
            return;
        }

        // Entity-colour copy under shaders: route the solid/cutout moving-block render types
        // onto the item cutout render type for the block atlas.
        Copy c = BlockLook.current;
        if (c.group != null && c.group.asEntity && Iris.shaders()
            && (renderType == RenderTypes.solidMovingBlock() || renderType == RenderTypes.cutoutMovingBlock())) {
            // The flag must be set before re-entering. The finally resets it even on an exception,
            // or every later call would skip tagging.
            profet_blocklook$inner = true;
            try {
                // Both moving-block types get the item-cutout buffer for the block atlas, tagged
                // with false instead of the default tag.
                cir.setReturnValue(Iris.tag(getVertexBuilder(RenderTypes.itemCutout(TextureAtlas.LOCATION_BLOCKS)),
                    BlockLook.current, false));
            } finally {
                profet_blocklook$inner = false;
            }
            return;
        }

        // Otherwise tag the returned buffer for the current copy.
        cir.setReturnValue(Iris.tag(cir.getReturnValue(), BlockLook.current));
    }
}
