/*
 * Hooks the end of one constructor shape of Sodium's meshing task and hands the new task
 * Hidden.snapshot() through HiddenHolder, which SodiumMeshingTaskMixin adds to the same class.
 */
package io.github.evmefen.snappyblocks.mixin.compat;

import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.HiddenHolder;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.SortBehavior;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the hidden-block snapshot into a meshing task built by the six-argument constructor.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask", remap = false)
public abstract class SodiumMeshingTaskInit6Mixin {
    /**
     * TAIL runs after the constructor body, so the set is taken at creation on the creating
     * thread. The parameter list must match the six-argument constructor exactly, or the injection
     * finds no target.
     */
    @Inject(method = "<init>", at = @At("TAIL"), remap = false)
    private void snappy_blocks$capture(RenderSection render, int buildTime, Vector3dc camera, ChunkRenderContext context, SortBehavior sort, boolean forceSort, CallbackInfo ci) {
        ((HiddenHolder) this).snappy_blocks$setHidden(Hidden.snapshot());
    }
}
