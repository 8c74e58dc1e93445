/*
 * Ties Embeddium's section rebuilds to the animation timers. When a rebuild task is created, the
 * section's key is stamped with the current nano time. After a batch of build outputs is applied,
 * each output's section is looked up again and reported, with that stamp, to Pops and Bursts. Both
 * hooks share handles that are resolved on the first key lookup, and any failure to read a section
 * is caught and logged instead of propagating.
 */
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
 * The same mesh-live hooks, targeted at Embeddium's renderer. Its render sections expose their
 * position through {@code RenderSection.getChunkX()} and friends, and each {@code ChunkBuildOutput}
 * holds its {@code RenderSection} in the {@code render} field, so both hooks key on the same
 * {@code SectionPos} long. The Embeddium classes are reached by reflection. {@code @Pseudo} leaves
 * the mixin inert when Embeddium isn't installed.
 */
@Pseudo
@Mixin(targets = "org.embeddedt.embeddium.impl.render.chunk.RenderSectionManager", remap = false)
public abstract class EmbeddiumMeshLiveMixin {
    /**
     * Each coordinate handle is retyped to (Object)int so invokeExact can take an Object receiver;
     * all four stay null until the first key lookup.
     */
    @Unique private static MethodHandle snappy_blocks$x;
    @Unique private static MethodHandle snappy_blocks$y;
    @Unique private static MethodHandle snappy_blocks$z;
    /**
     * Reads a ChunkBuildOutput's render field, retyped to (Object)Object.
     */
    @Unique private static MethodHandle snappy_blocks$render;

    /**
     * A section at chunk (2, -1, 5) gives SectionPos.asLong(2, -1, 5), the key both Hidden calls
     * use. Throws if the classes or members are missing, or if section is not a RenderSection.
     */
    @Unique
    private static long snappy_blocks$node(Object section) throws Throwable {
        if (snappy_blocks$x == null) {
            Class<?> sectionClass = Class.forName("org.embeddedt.embeddium.impl.render.chunk.RenderSection");
            MethodType getInt = MethodType.methodType(int.class);
            snappy_blocks$x = MethodHandles.publicLookup().findVirtual(sectionClass, "getChunkX", getInt).asType(MethodType.methodType(int.class, Object.class));
            snappy_blocks$y = MethodHandles.publicLookup().findVirtual(sectionClass, "getChunkY", getInt).asType(MethodType.methodType(int.class, Object.class));
            snappy_blocks$z = MethodHandles.publicLookup().findVirtual(sectionClass, "getChunkZ", getInt).asType(MethodType.methodType(int.class, Object.class));
            Class<?> outputClass = Class.forName("org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildOutput");
            snappy_blocks$render = MethodHandles.publicLookup().findGetter(outputClass, "render", sectionClass).asType(MethodType.methodType(Object.class, Object.class));
        }
        // The (int) casts make each call site int(Object), which invokeExact needs in order to
        // match the retyped handle exactly.
        return SectionPos.asLong(
            (int) snappy_blocks$x.invokeExact(section),
            (int) snappy_blocks$y.invokeExact(section),
            (int) snappy_blocks$z.invokeExact(section));
    }

    @Inject(method = "createRebuildTask", at = @At("HEAD"), remap = false)
    private void snappy_blocks$compileStart(@Coerce Object section, int frame, CallbackInfoReturnable<?> cir) {
        try {
            Hidden.compileStarted(snappy_blocks$node(section), Util.getNanos());
        } catch (Throwable t) {
            SnappyBlocks.LOG.warn("Snappy Blocks: can't read an Embeddium section ({})", t.toString());
        }
    }

    /**
     * RETURN runs after processChunkBuildResults has applied the whole batch.
     */
    @Inject(method = "processChunkBuildResults", at = @At("RETURN"), remap = false)
    private void snappy_blocks$live(ArrayList<?> results, CallbackInfo ci) {
        try {
            for (Object output : results) {
                // The (Object) cast gives this call site the (Object)Object type that invokeExact
                // requires.
                long node = snappy_blocks$node((Object) snappy_blocks$render.invokeExact(output));
                long compileStart = Hidden.compileStart(node);
                Pops.meshLive(node, compileStart);
                Bursts.meshLive(node, compileStart);
            }
        } catch (Throwable t) {
            // An exception on one output ends the loop, so later outputs in the same batch go
            // unreported for that call.
            SnappyBlocks.LOG.warn("Snappy Blocks: can't read Sodium's mesh results ({})", t.toString());
        }
    }
}
