package io.github.evmefen.snappyblocks.mixin.compat;

import io.github.evmefen.snappyblocks.SnappyBlocks;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.Pops;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sodium re-meshes a section on the worker pool and applies the finished meshes on the render
 * thread in processChunkBuildResults — the moment the new look goes live. Pops and Bursts are
 * told about each section then, so their animations start with the mesh.
 *
 * {@code Hidden.compileStarted} stamps the section's node when its rebuild task is created, and
 * the live hook hands that start time along with the node.
 *
 * This targets Sodium 0.5's package layout, whose classes are reached by reflection.
 */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class Sodium05MeshLiveMixin {
    /**
     * These handles are resolved once, on first use, and typed to Object so this class can call
     * them without naming Sodium 0.5's classes.
     */
    @Unique private static MethodHandle snappy_blocks$x;
    @Unique private static MethodHandle snappy_blocks$y;
    @Unique private static MethodHandle snappy_blocks$z;
    @Unique private static MethodHandle snappy_blocks$render;

    @Unique
    private static long snappy_blocks$node(Object section) throws Throwable {
        // A null x marks the handles as unresolved. All four are assigned together in this block.
        if (snappy_blocks$x == null) {
            Class<?> sectionClass = Class.forName("me.jellysquid.mods.sodium.client.render.chunk.RenderSection");
            MethodType getInt = MethodType.methodType(int.class);
            snappy_blocks$x = MethodHandles.publicLookup().findVirtual(sectionClass, "getChunkX", getInt).asType(MethodType.methodType(int.class, Object.class));
            snappy_blocks$y = MethodHandles.publicLookup().findVirtual(sectionClass, "getChunkY", getInt).asType(MethodType.methodType(int.class, Object.class));
            snappy_blocks$z = MethodHandles.publicLookup().findVirtual(sectionClass, "getChunkZ", getInt).asType(MethodType.methodType(int.class, Object.class));
            Class<?> outputClass = Class.forName("me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput");
            // The getter reads the output's render field, which holds the RenderSection. Its
            // result is typed to Object for invokeExact.
            snappy_blocks$render = MethodHandles.publicLookup().findGetter(outputClass, "render", sectionClass).asType(MethodType.methodType(Object.class, Object.class));
        }
        // This is the same packed section key that the start stamp and the live hook both use.
        return SectionPos.asLong(
            (int) snappy_blocks$x.invokeExact(section),
            (int) snappy_blocks$y.invokeExact(section),
            (int) snappy_blocks$z.invokeExact(section));
    }

    /**
     * The start time is stamped at HEAD, before the rebuild task exists.
     */
    @Inject(method = "createRebuildTask", at = @At("HEAD"), remap = false)
    private void snappy_blocks$compileStart(@Coerce Object section, int frame, CallbackInfoReturnable<?> cir) {
        try {
            Hidden.compileStarted(snappy_blocks$node(section), Util.getNanos());
        } catch (Throwable t) {
            SnappyBlocks.LOG.warn("Snappy Blocks: can't read a Sodium section ({})", t.toString());
        }
    }

    @Inject(method = "processChunkBuildResults", at = @At("RETURN"), remap = false)
    private void snappy_blocks$live(ArrayList<?> results, CallbackInfo ci) {
        try {
            for (Object output : results) {
                // The (Object) cast must match the handle's Object return type exactly, or
                // invokeExact throws.
                long node = snappy_blocks$node((Object) snappy_blocks$render.invokeExact(output));
                long compileStart = Hidden.compileStart(node);
                Pops.meshLive(node, compileStart);
                Bursts.meshLive(node, compileStart);
            }
        } catch (Throwable t) {
            SnappyBlocks.LOG.warn("Snappy Blocks: can't read Sodium's mesh results ({})", t.toString());
        }
    }
}
