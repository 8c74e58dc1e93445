package io.github.evmefen.snappyblocks.pop;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.snappyblocks.SnappyBlocks;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The bridge to a shader pack under Iris or Oculus. Everything is found by
 * reflection, so Snappy Blocks never needs those mods.
 */
public final class ShaderPack {
    private ShaderPack() {
    }

    /** Iris's "is a shader pack in use" check - looked up once, null when unavailable. */
    private static MethodHandle inUse;
    /**
     * Set on the first call even when the lookup fails, so the lookup is never repeated and a
     * failed one leaves inUse null for good.
     */
    private static boolean tried;

    /** GbufferPrograms.setOverridePhase(WorldRenderingPhase), or null once it failed. */
    private static MethodHandle setPhase;

    /** GbufferPrograms.runPhaseChangeNotifier, run after each phase override. */
    private static MethodHandle notifyPhase;

    /** WorldRenderingPhase's constants, by their names. */
    private static Class<?> phases;

    /**
     * Set before the lookups in phase(), so a failing lookup is not retried on every call.
     */
    private static boolean phaseTried;

    /** WorldRenderingSettings.shouldUseSeparateAo, bound to its instance. */
    private static MethodHandle separateAo;

    private static boolean aoTried;

    /**
     * The pack's block state -> id map, the lookup into it, and the buffer
     * hooks that give the following vertices a block id.
     */
    private static MethodHandle stateIds;

    private static MethodHandle idOf;
    private static MethodHandle beginBlock;
    private static MethodHandle endBlock;

    /** True when beginBlock still takes the old short-sized ids instead of the int-sized ones. */
    private static boolean shortIds;

    /** Iris's BlockSensitiveBufferBuilder class. */
    private static Class<?> sensitive;

    private static boolean tagTried;

    /** The block state and position the next tag call uses. */
    private static BlockState tagState;
    private static BlockPos tagPos;

    public static boolean aoCopy;

    /**
     * Set Iris's override rendering phase by the constant's name, or clear it with null.
     */
    public static void phase(String terrainPhase) {
        // Without an active pack there is no phase to override, and the lookups below are never
        // attempted.
        if (!active()) {
            return;
        }

        try {
            if (!phaseTried) {
                // Marked first: if any lookup below throws, the catch nulls setPhase and no later
                // call looks again.
                phaseTried = true;
                phases = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
                Class<?> programs = Class.forName("net.irisshaders.iris.layer.GbufferPrograms");

                setPhase = MethodHandles.publicLookup()
                        .findStatic(programs, "setOverridePhase", MethodType.methodType(void.class, phases));
                notifyPhase = MethodHandles.publicLookup()
                        .findStatic(programs, "runPhaseChangeNotifier", MethodType.methodType(void.class));
            }

            if (setPhase != null) {
                // Enum.valueOf throws on a name WorldRenderingPhase lacks, which lands in the
                // catch and turns the override off for good; null clears it.
                setPhase.invoke(terrainPhase == null ? null : Enum.valueOf((Class) phases, terrainPhase));
                // Iris is told after every change, clearing included, so its programs follow the
                // new phase.
                notifyPhase.invoke();
            }
        } catch (Throwable t) {
            // Give up on the phase override; copies keep the entity program.
            setPhase = null;
            SnappyBlocks.LOG.warn("Snappy Blocks: can't set Iris's rendering phase, copies keep the entity program ({})",
                    t.toString());
        }
    }

    /**
     * Whether the active pack asks for separate ambient occlusion.
     */
    public static boolean separateAo() {
        if (!active()) {
            return false;
        }

        try {
            if (!aoTried) {
                // Marked before the lookup, so one failure is final and later calls just return
                // false.
                aoTried = true;

                Class<?> settings = Class
                        .forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
                Object instance = settings.getField("INSTANCE").get(null);
                separateAo = MethodHandles.publicLookup()
                        .findVirtual(settings, "shouldUseSeparateAo", MethodType.methodType(boolean.class))
                        .bindTo(instance);
            }

            // After a failed lookup or call separateAo is null, and the answer is false.
            return separateAo != null && (boolean) separateAo.invoke();
        } catch (Throwable t) {
            separateAo = null;
            SnappyBlocks.LOG.warn("Snappy Blocks: can't ask Iris about separate ambient occlusion ({})", t.toString());
            return false;
        }
    }

    /** The block the next tag call gives its id to. */
    public static void tagging(BlockState state, BlockPos pos) {
        tagState = state;
        tagPos = pos;
    }

    /**
     * Give a copy's buffer the id the pack maps its block to, if Iris's
     * BlockSensitiveBufferBuilder is what is taking these vertices. Blocks the
     * pack doesn't map are left untagged.
     */
    public static void tag(VertexConsumer vc) {
        // tagging() must have run first; the block it gave holds until the next tagging() call.
        if (tagState == null || !active()) {
            return;
        }

        try {
            if (!tagTried) {
                // Lookups happen once; a failure anywhere leaves beginBlock null, which turns
                // tagging off.
                tagTried = true;

                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                Class<?> settings = Class
                        .forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");

                stateIds = lookup.findVirtual(settings, "getBlockStateIds",
                        MethodType.methodType(Class.forName("it.unimi.dsi.fastutil.objects.Object2IntMap")))
                        .bindTo(settings.getField("INSTANCE").get(null));
                idOf = lookup.findVirtual(Class.forName("it.unimi.dsi.fastutil.objects.Object2IntFunction"),
                        "getOrDefault", MethodType.methodType(int.class, Object.class, int.class));

                sensitive = Class.forName("net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder");
                endBlock = lookup.findVirtual(sensitive, "endBlock", MethodType.methodType(void.class));

                // The int-id form takes an id, two bytes and the cell's x, y, z; older Iris takes
                // two shorts instead.
                try {
                    beginBlock = lookup.findVirtual(sensitive, "beginBlock",
                            MethodType.methodType(void.class, int.class, byte.class, byte.class,
                                    int.class, int.class, int.class));
                } catch (NoSuchMethodException old) {
                    shortIds = true;
                    beginBlock = lookup.findVirtual(sensitive, "beginBlock", MethodType.methodType(void.class,
                            short.class, short.class, int.class, int.class, int.class));
                }
            }

            // beginBlock is checked first: whenever it is non-null, sensitive was found, so
            // isInstance never sees null.
            if (beginBlock == null || !sensitive.isInstance(vc)) {
                return;
            }

            Object ids = stateIds.invoke();
            if (ids == null) {
                return;
            }

            // -1 is the default for states the pack's map lacks; any negative id means untagged.
            int id = (int) idOf.invoke(ids, tagState, -1);
            if (id < 0) {
                return;
            }

            // Position within the 16-block section, negatives included: x = -17 gives -17 & 15 =
            // 15.
            int x = tagPos.getX() & 15;
            int y = tagPos.getY() & 15;
            int z = tagPos.getZ() & 15;

            if (shortIds) {
                // The old signature gets the id as a short and -1 as its second short.
                beginBlock.invoke(vc, (short) id, (short) -1, x, y, z);
            } else {
                // The second byte carries the state's own light emission.
                beginBlock.invoke(vc, id, (byte) 0, (byte) tagState.getLightEmission(), x, y, z);
            }
        } catch (Throwable t) {
            // Stop trying; copies are drawn without a block id.
            beginBlock = null;
            SnappyBlocks.LOG.warn("Snappy Blocks: can't give block copies their shader-pack id ({})",
                    t.toString());
        }
    }

    /**
     * Take the id off again, once the copy's mesh is drawn.
     */
    public static void untag(VertexConsumer vc) {
        // Only buffers tag() could have written to are ended; a failed beginBlock or endBlock
        // lookup skips this entirely.
        if (beginBlock == null || endBlock == null || !active() || !sensitive.isInstance(vc)) {
            return;
        }

        try {
            endBlock.invoke(vc);
        } catch (Throwable t) {
            // Stop trying; later calls skip endBlock.
            endBlock = null;
            SnappyBlocks.LOG.warn("Snappy Blocks: can't take the shader-pack id off a buffer ({})", t.toString());
        }
    }

    /**
     * Whether Iris reports a shader pack in use. A throwing check nulls inUse, so every hook in
     * this class becomes a no-op from then on.
     */
    public static boolean active() {
        if (!tried) {
            tried = true;

            // Only look the check up when Iris or Oculus is loaded.
            if (SnappyBlocks.platform().isModLoaded("iris") || SnappyBlocks.platform().isModLoaded("oculus")) {
                try {
                    // Only a missing quick check falls back to the API; other failures reach the
                    // outer catch.
                    try {
                        // Newer Iris has a quick static check.
                        inUse = MethodHandles.publicLookup().findStatic(Class.forName("net.irisshaders.iris.Iris"),
                                "isPackInUseQuick", MethodType.methodType(boolean.class));
                    } catch (NoSuchMethodException older) {
                        // An Iris without the quick check is asked through its API.
                        Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");

                        inUse = MethodHandles.publicLookup()
                                .findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class))
                                .bindTo(api.getMethod("getInstance").invoke(null));
                    }
                } catch (Throwable t) {
                    // inUse stays null, so no pack is treated as active.
                    SnappyBlocks.LOG.warn("Snappy Blocks: can't ask Iris whether a shader pack is on ({})",
                            t.toString());
                }
            }
        }

        if (inUse == null) {
            return false;
        }
        try {
            // invokeExact needs the exact ()boolean type, which both the static handle and the
            // bound API handle have.
            return (boolean) inUse.invokeExact();
        } catch (Throwable t) {
            inUse = null;
            return false;
        }
    }
}
