/*
 * Finds Iris's API and hooks by reflection on first use and caches the handles in static fields.
 * shaders reports whether a pack is on, hooks fetches the pack settings and the buffer's begin and
 * end calls, tag marks a buffer with the id the pack gives the copy's block and always hands back
 * a LookBuffer wrapper, and untag ends the mark. A handle that fails is set to null, so that path
 * is not tried again and copies are drawn untagged.
 */
package io.github.evmefen.blocklook.compat;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.blocklook.BlockLook;
import io.github.evmefen.blocklook.Copy;
import io.github.evmefen.blocklook.LookBuffer;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The bridge to Iris shaders. Iris is reached by reflection only, so blocklook never needs it.
 */
public final class Iris {
    private Iris() {}

    /** IrisApi's "is a shader pack in use", bound to the API; null without Iris. */
    private static MethodHandle inUse;
    /**
     * Makes the look-up run once, whether it succeeded or not.
     */
    private static boolean tried;

    /** The pack's settings: its block state ids and whether it takes ambient occlusion apart. */
    private static MethodHandle ids;
    private static MethodHandle separateAo;
    /** Iris's BlockSensitiveBufferBuilder, and its hooks that give the next vertices a block id. */
    private static Class<?> sensitive;
    private static MethodHandle begin;
    private static MethodHandle end;
    /** Set on the first look-up, so a failed one is not tried again. */
    private static boolean hooksTried;

    /** Whether Iris has a shader pack in use. */
    public static boolean shaders() {
        if (!tried) {
            tried = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                inUse = MethodHandles.publicLookup()
                    .findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class))
                    .bindTo(api.getMethod("getInstance").invoke(null));
            } catch (ClassNotFoundException absent) {
                // No Iris: no pack is ever in use.
            } catch (Throwable t) {
                BlockLook.LOG.warn("blocklook: can't ask Iris whether a shader pack is on ({})", t.toString());
            }
        }
        if (inUse == null) return false;
        try {
            // invokeExact needs the call type to match the bound handle exactly, a no-argument
            // call returning boolean, which the cast supplies.
            return (boolean) inUse.invokeExact();
        } catch (Throwable t) {
            // A handle that throws once is dropped, so every later call answers false without
            // asking Iris again.
            inUse = null;
            return false;
        }
    }

    /** Looks Iris's hooks up once; false when they can't be had. */
    private static boolean hooks() {
        if (!hooksTried) {
            hooksTried = true;
            try {
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                Class<?> settings = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
                Object instance = settings.getField("INSTANCE").get(null);
                ids = lookup.findVirtual(settings, "getBlockStateIds", MethodType.methodType(Object2IntMap.class))
                    .bindTo(instance);
                separateAo = lookup.findVirtual(settings, "shouldUseSeparateAo", MethodType.methodType(boolean.class))
                    .bindTo(instance);
                sensitive = Class.forName("net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder");
                end = lookup.findVirtual(sensitive, "endBlock", MethodType.methodType(void.class));
                begin = lookup.findVirtual(sensitive, "beginBlock", MethodType.methodType(void.class,
                    int.class, byte.class, byte.class, int.class, int.class, int.class));
            } catch (Throwable t) {
                // Only begin is cleared and hooks() tests only begin, so a partial look-up counts
                // as no hooks even if ids or separateAo were set.
                begin = null;
                BlockLook.LOG.warn("blocklook: can't reach the shader pack's block ids ({})", t.toString());
            }
        }
        return begin != null;
    }

    /** Whether the pack takes ambient occlusion apart from the colour. */
    private static boolean separateAo() {
        // hooks() runs first so separateAo has been looked up; with no pack in use nothing is ever
        // split.
        if (!shaders() || !hooks() || separateAo == null) return false;
        try {
            return (boolean) separateAo.invokeExact();
        } catch (Throwable t) {
            separateAo = null;
            return false;
        }
    }

    /** Tags the buffer for the copy, splitting its ambient occlusion where the pack asks for that. */
    public static VertexConsumer tag(VertexConsumer vc, Copy c) {
        return tag(vc, c, separateAo());
    }

    /**
     * Gives the buffer the id the pack maps the copy's block to, until {@link Copy#untagAll}, and
     * returns it wrapped to repaint the copy's vertices.
     */
    public static VertexConsumer tag(VertexConsumer vc, Copy c, boolean ao) {
        // All three must hold: a pack in use, the hooks found, and a buffer of Iris's kind;
        // otherwise the buffer is only wrapped.
        if (shaders() && hooks() && sensitive.isInstance(vc)) {
            try {
                BlockState state = c.state;
                @SuppressWarnings("unchecked")
                Object2IntMap<BlockState> map = (Object2IntMap<BlockState>) ids.invoke();
                // -1 for a pack with no ids or a block it doesn't map: that buffer is left untagged.
                int id = map == null ? -1 : map.getOrDefault(state, -1);
                // Worked: home (4, 70, 4) gives local coordinates 4, 6, 4, since 70 & 15 = 6; & 15
                // also maps a negative coordinate such as -1 to 15.
                if (id >= 0) {
                    // The block's place within its section, and its own light emission.
                    begin.invoke(vc, id, (byte) 0, (byte) state.getLightEmission(),
                        c.home.getX() & 15, c.home.getY() & 15, c.home.getZ() & 15);
                    // The buffer is recorded only after beginBlock returned, so untagAll ends only
                    // blocks that were begun.
                    c.tagged.add(vc);
                }
            } catch (Throwable t) {
                // Clearing begin turns hooks() false for good, so no later copy is tagged.
                begin = null;
                BlockLook.LOG.warn("blocklook: can't give a copy its shader-pack id ({})", t.toString());
            }
        }
        // The wrapper is returned whether or not the buffer was tagged, so callers always write
        // through it.
        return LookBuffer.wrap(vc, c, ao);
    }

    /** Takes the block id off a buffer {@link #tag} gave one. */
    public static void untag(VertexConsumer vc) {
        // end is null when the look-up failed or an earlier end threw; then nothing is ended.
        if (end == null) return;
        try {
            end.invoke(vc);
        } catch (Throwable t) {
            end = null;
            BlockLook.LOG.warn("blocklook: can't take the shader-pack id off a buffer ({})", t.toString());
        }
    }
}
