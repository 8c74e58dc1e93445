package io.github.evmefen.snappyblocks.mixin;

import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.pop.Pops;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The vanilla counterpart of the Sodium mesh-live mixins: a compiled section goes live when its
 * transient blocks are removed, and Pops and Bursts are told with the compile's start time.
 */
@Mixin(LevelRenderer.class)
public abstract class SectionMeshLiveMixin {
    @Inject(method = "removeTransientBlocksInSection", at = @At("HEAD"))
    private void snappy_blocks$live(long sectionNode, long compileTaskStartTimeNs, CallbackInfo ci) {
        Pops.meshLive(sectionNode, compileTaskStartTimeNs);
        Bursts.meshLive(sectionNode, compileTaskStartTimeNs);
    }
}
