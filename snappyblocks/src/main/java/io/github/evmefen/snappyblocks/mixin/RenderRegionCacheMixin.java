/*
 * Each new compile region is timed and given a hidden snapshot through the HiddenRegion interface,
 * which RenderSectionRegion implements in its own mixin.
 */
package io.github.evmefen.snappyblocks.mixin;

import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.HiddenRegion;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

//when a compile region is created: record the compile start, then hand the region the current hidden snapshot
@Mixin(RenderRegionCache.class)
public abstract class RenderRegionCacheMixin {

    @Inject(method = "createRegion", at = @At("RETURN"))
    private void snappy_blocks$hidden(ClientLevel level, long sectionNode,
            CallbackInfoReturnable<RenderSectionRegion> cir) {
        // The start time is taken before the snapshot and keyed by the section node, so it never
        // postdates the snapshot's contents.
        Hidden.compileStarted(sectionNode, Util.getNanos());
        ((HiddenRegion) cir.getReturnValue()).snappy_blocks$setHidden(Hidden.snapshot());
    }
}
