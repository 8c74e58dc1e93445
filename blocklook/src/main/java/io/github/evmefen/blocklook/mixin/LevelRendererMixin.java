package io.github.evmefen.blocklook.mixin;

import io.github.evmefen.blocklook.Journal;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells the journal a section's mesh went live, before its transient blocks are removed. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
    /**
     * HEAD, so the journal hears of the mesh while the section's transient blocks still exist; the
     * compile start time is passed on unchanged.
     */
    @Inject(method = "removeTransientBlocksInSection", at = @At("HEAD"))
    private void profet_blocklook$meshLive(long sectionNode, long compileTaskStartTimeNs, CallbackInfo ci) {
        Journal.meshLive(sectionNode, compileTaskStartTimeNs);
    }
}
