/*
 * Gives a meshing task made by Sodium's seven-argument constructor its own copy of
 * Hidden.snapshot(), stored through the HiddenHolder interface that SodiumMeshingTaskMixin adds to
 * the task.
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
 * Captures the hidden-block snapshot into a meshing task built by the seven-argument constructor.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask", remap = false)
public abstract class SodiumMeshingTaskInit7Mixin {
    /**
     * The trailing blocking flag separates this signature from the six-argument form. Storing the
     * set also marks SodiumHidden as wired, so that flag is set by the first task built this way.
     */
    @Inject(method = "<init>", at = @At("TAIL"), remap = false)
    private void snappy_blocks$capture(RenderSection render, int buildTime, Vector3dc camera, ChunkRenderContext context, SortBehavior sort, boolean forceSort, boolean blocking, CallbackInfo ci) {
        ((HiddenHolder) this).snappy_blocks$setHidden(Hidden.snapshot());
    }
}
