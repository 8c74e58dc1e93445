package io.github.evmefen.snappyblocks.mixin.compat;

import com.llamalad7.mixinextras.sugar.Local;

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
public abstract class SodiumMeshLive09Mixin {
    @Inject(method = "createRebuildTask", at = @At("HEAD"), remap = false)
    private void snappy_blocks$compileStart(CallbackInfoReturnable<?> cir, @Local(argsOnly = true) RenderSection section) {
        Hidden.compileStarted(SectionPos.asLong(section.getChunkX(), section.getChunkY(), section.getChunkZ()), Util.getNanos());
    }

    /**
     * In this layout processChunkBuildResults returns a value, hence CallbackInfoReturnable. The
     * results list is bound by type.
     */
    @Inject(method = "processChunkBuildResults", at = @At("RETURN"), remap = false)
    private void snappy_blocks$live(CallbackInfoReturnable<?> cir, @Local(argsOnly = true) ArrayList<BuilderTaskOutput> results) {
        for (BuilderTaskOutput output : results) {
            // In this layout the output's section field is named section, not render.
            RenderSection section = output.section;
            // This must match the key stamped in compileStart, or compileStart(node) would not
            // find the stamp.
            long node = SectionPos.asLong(section.getChunkX(), section.getChunkY(), section.getChunkZ());
            long compileStart = Hidden.compileStart(node);
            Pops.meshLive(node, compileStart);
            Bursts.meshLive(node, compileStart);
        }
    }
}
