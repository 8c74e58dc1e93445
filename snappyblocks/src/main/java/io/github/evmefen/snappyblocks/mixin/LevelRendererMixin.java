/*
 * Hooks the level renderer at three points. After the entities are submitted, it advances each
 * effect once and lets Pops, Pulses, Bursts and Ghosts submit through a single RenderPass. Before
 * the crack overlay and the hit outline are drawn, it applies the transforms that Pops and Pulses
 * keep for that position to the pose stack, so both follow the animated block. Probe counts the
 * crack and outline calls.
 */
package io.github.evmefen.snappyblocks.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyblocks.Probe;
import io.github.evmefen.snappyblocks.RenderPass;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.burst.Cubes;
import io.github.evmefen.snappyblocks.item.Ghosts;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * starts each frame's effects and hands them one render pass, built from the level render's pose
 * stack, collector and state; and moves the crack overlay and the selection outline with the
 * block they cover
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    //once per rendered frame, after the entities are submitted
    @Inject(method = "submitEntities", at = @At("RETURN"))
    private void snappy_blocks$submit(PoseStack ps, LevelRenderState state, SubmitNodeCollector collector,
            CallbackInfo ci) {
        // Every effect advances before anything submits, so all four submitters see the same
        // frame's state.
        Pops.frame();
        Bursts.frame();
        Cubes.frame();
        // One pass, wrapping the renderer's pose stack, collector and state, is shared by all four
        // submitters.
        RenderPass pass = new RenderPass(ps, collector, state);
        Pops.submit(pass);
        Pulses.submit(pass);
        Bursts.submit(pass);
        Ghosts.submit(pass);
    }

    /**
     * HEAD, so the overlay is drawn in the pose the popping or pulsing block has; the pop's
     * transform first, as for Flerovium
     */
    @Inject(method = "submitCrumbling", at = @At("HEAD"))
    private void snappy_blocks$crack(PoseStack ps, BlockPos pos, int progress, CallbackInfo ci) {
        // Counts crack overlay draws.
        Probe.cracks++;
        Pops.transform(ps, pos);
        // The crack uses the pulse's transformCrack, whereas the outline below uses plain
        // transform.
        Pulses.transformCrack(ps, pos);
    }

    //the selection outline of the targeted block follows it the same way, at the block's own size
    @Inject(method = "submitHitOutline", at = @At("HEAD"))
    private void snappy_blocks$outline(PoseStack ps, BlockPos pos, CallbackInfo ci) {
        // Counts outline draws.
        Probe.outlines++;
        Pops.transform(ps, pos);
        Pulses.transform(ps, pos);
    }
}
