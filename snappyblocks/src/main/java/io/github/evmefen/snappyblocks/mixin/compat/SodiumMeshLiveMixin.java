package io.github.evmefen.snappyblocks.mixin.compat;

import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.Pops;

import java.util.ArrayList;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sodium re-meshes a section on the worker pool and applies the finished meshes on the render
 * thread in processChunkBuildResults — the moment the new look goes live. Pops and Bursts are
 * told about each section then, so their animations start with the mesh.
 *
 * {@code Hidden.compileStarted} stamps the section's node when its rebuild task is created, and
 * the live hook hands that start time along with the node.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class SodiumMeshLiveMixin {
    /**
     * The explicit parameters must match createRebuildTask(RenderSection, int) exactly.
     */
    @Inject(method = "createRebuildTask", at = @At("HEAD"), remap = false)
    private void snappy_blocks$compileStart(RenderSection section, int frame, CallbackInfoReturnable<?> cir) {
        Hidden.compileStarted(SectionPos.asLong(section.getChunkX(), section.getChunkY(), section.getChunkZ()), Util.getNanos());
    }

    @Inject(method = "processChunkBuildResults", at = @At("RETURN"), remap = false)
    private void snappy_blocks$live(ArrayList<BuilderTaskOutput> results, CallbackInfoReturnable<Boolean> cir) {
        for (BuilderTaskOutput output : results) {
            // In this layout the output's section field is named render.
            RenderSection section = output.render;
            // This is the same key that was stamped when the task was created.
            long node = SectionPos.asLong(section.getChunkX(), section.getChunkY(), section.getChunkZ());
            long compileStart = Hidden.compileStart(node);
            Pops.meshLive(node, compileStart);
            Bursts.meshLive(node, compileStart);
        }
    }
}
