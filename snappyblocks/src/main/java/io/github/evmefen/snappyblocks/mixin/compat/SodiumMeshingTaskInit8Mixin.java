/*
 * Stores Hidden.snapshot() on a Sodium meshing task once its eight-argument constructor returns,
 * using the HiddenHolder setter that SodiumMeshingTaskMixin adds to the same target.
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
 * Captures the hidden-block snapshot into a meshing task built by the eight-argument constructor,
 * which also takes a capture time.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask", remap = false)
public abstract class SodiumMeshingTaskInit8Mixin {
    /**
     * captureTime is declared only so the signature matches this constructor; the hook ignores it.
     * Because TAIL follows the constructor body, the snapshot reflects the hidden set as it stood
     * when the task was created.
     */
    @Inject(method = "<init>", at = @At("TAIL"), remap = false)
    private void snappy_blocks$capture(RenderSection render, int buildTime, Vector3dc camera, ChunkRenderContext context, SortBehavior sort, boolean forceSort, boolean blocking, long captureTime, CallbackInfo ci) {
        ((HiddenHolder) this).snappy_blocks$setHidden(Hidden.snapshot());
    }
}
