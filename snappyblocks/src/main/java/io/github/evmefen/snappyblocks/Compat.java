package io.github.evmefen.snappyblocks;

import io.github.evmefen.snappyblocks.platform.Platform;
import io.github.evmefen.snappyblocks.pop.SodiumHidden;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Detects other installed mods whose effects overlap ours, so ours stand aside rather than fighting them for the same block. */
public final class Compat {
    /**
     * Ids must match exactly; display names are compared lowercased and trimmed against
     * PLACE_NAMES.
     */
    private static final Set<String> PLACE_IDS = Set.of("a_good_place", "stupid-block-animations", "blockmotion", "block_motion", "fresh-blocks-animation", "fresh_block_animations", "freshblockanimations");
    private static final Set<String> PLACE_NAMES = Set.of("a good place", "stupid block animations", "block motion", "fresh block animations");
    private static final Set<String> LAND_IDS = Set.of("itemphysiclite", "itemphysic");
    private static final Set<String> PICKUP_IDS = Set.of("pickupanimations", "tiny_pickup_animation");

    public static boolean placeAside;
    public static boolean pulseAside;
    public static boolean landAside;
    public static boolean pickupAside;
    /** Sodium (or a fork) is installed: it replaces the block renderer's meshing. */
    private static boolean sodiumPresent;
    private static boolean unwiredLogged;
    public static boolean meshReplaced;
    /** HarvestSweep is installed: crop breaks belong to it. */
    public static boolean harvestSweep;

    /** Sable: looks up the sub-level containing a position, so blocks carried on one are left still. */
    private static MethodHandle subLevelAt;

    /** Having a Blast: asks whether it hides an entity's drops. */
    private static MethodHandle blastHidden;

    public static final List<String> found = new ArrayList<>();
    /** Entities skipped because Having a Blast hides them. */
    public static int blastSkips;

    private Compat() {
    }

    /**
     * These flags are only ever switched on here, never back off.
     */
    static void detect() {
        /* Any member of the Sodium family replaces the chunk mesh. */
        for (String id : new String[] {"sodium", "embeddium", "rubidium"})
            meshReplaced |= SnappyBlocks.platform().isModLoaded(id);
        // Taken from meshReplaced after the Sodium family check and before the mod loop, which
        // never changes meshReplaced.
        sodiumPresent = meshReplaced;

        for (Platform.ModInfo mod : SnappyBlocks.platform().mods()) {
            String id = mod.id();
            String name = mod.name().toLowerCase(Locale.ROOT).trim();
            /* Place animation mods are matched by id or by display name. */
            if (PLACE_IDS.contains(id) || PLACE_NAMES.contains(name)) {
                placeAside = true;
                pulseAside = true;
                found(mod, "our place pop and mining pulse stand aside");
            }
            if (LAND_IDS.contains(id)) {
                landAside = true;
                found(mod, "our item landing stands aside");
            }
            if (PICKUP_IDS.contains(id)) {
                pickupAside = true;
                found(mod, "our pickup flight stands aside");
            }
            if (id.equals("harvestsweep")) {
                harvestSweep = true;
                found(mod, "crop breaks are left to it");
            }

            if (id.equals("sable")) {
                try {
                    Class<?> api = Class.forName("dev.ryanhcode.sable.companion.SableCompanion");
                    Class<?> access = Class.forName("dev.ryanhcode.sable.companion.SubLevelAccess");
                    Object companion = api.getField("INSTANCE").get(null);
                    // The handle is bound to the companion instance and its return type widened to
                    // Object. This gives it the exact (Level, Vec3i)Object type that the
                    // invokeExact call in onSubLevel is written against.
                    subLevelAt = MethodHandles.publicLookup()
                            .findVirtual(api, "getContaining", MethodType.methodType(access, Level.class, Vec3i.class))
                            .bindTo(companion)
                            .asType(MethodType.methodType(Object.class, Level.class, Vec3i.class));
                    found(mod, "blocks on its sub-levels are left still");
                } catch (ReflectiveOperationException | LinkageError e) {
                    SnappyBlocks.LOG.warn("Snappy Blocks: Sable found, but not its sub-level lookup ({})", e.toString());
                }
            }

            if (id.equals("havingablast")) {
                try {
                    Class<?> drops = Class.forName("io.github.evmefen.havingablast.client.Drops");
                    // The (Entity)boolean type must stay in step with the invokeExact call in
                    // blastHides, or every call throws.
                    blastHidden = MethodHandles.publicLookup()
                            .findStatic(drops, "hidden", MethodType.methodType(boolean.class, Entity.class));
                    found(mod, "the drops it hides are left alone");
                } catch (ReflectiveOperationException | LinkageError e) {
                    SnappyBlocks.LOG.warn("Snappy Blocks: Having a Blast found, but not its Drops.hidden ({})", e.toString());
                }
            }
        }
    }

    private static void found(Platform.ModInfo mod, String what) {
        found.add(mod.id());
        SnappyBlocks.LOG.info("Snappy Blocks: {} ({}) is installed: {}", mod.name(), mod.id(), what);
    }

    /** The place pop stands aside when another place animation mod is installed, or when Sodium is here without the hook the pop needs (logged once). */
    public static boolean popAside() {
        if (placeAside) return true;
        // SodiumHidden.wired is read on each call, but the warning is logged at most once.
        if (sodiumPresent && !SodiumHidden.wired) {
            if (!unwiredLogged) {
                unwiredLogged = true;
                SnappyBlocks.LOG.warn("Snappy Blocks: Sodium (or a fork) is installed but this build of it has no hook for the place pop: the pop stands aside, the other effects stay");
            }
            return true;
        }
        return false;
    }

    /** Whether hiding a block during the pop works here at all. */
    public static boolean hideWorks() {
        // Unlike popAside, this ignores placeAside and logs nothing.
        return !sodiumPresent || SodiumHidden.wired;
    }

    /** True when the block at this position is part of a Sable sub-level. */
    public static boolean onSubLevel(Level level, BlockPos pos) {
        if (subLevelAt == null || level == null) return false;
        try {
            // The casts make the call site match the handle's type exactly; invokeExact throws
            // without them.
            return (Object) subLevelAt.invokeExact(level, (Vec3i) pos) != null;
        } catch (Throwable t) {
            // After one failure the handle is dropped, so later calls return false without asking
            // again.
            subLevelAt = null;
            SnappyBlocks.LOG.warn("Snappy Blocks: Sable's sub-level lookup failed, no longer asked ({})", t.toString());
            return false;
        }
    }

    /** True when Having a Blast hides this entity's drops; counted in blastSkips. */
    public static boolean blastHides(Entity e) {
        if (blastHidden == null) return false;
        try {
            boolean hidden = (boolean) blastHidden.invokeExact(e);
            if (hidden) blastSkips++;
            return hidden;
        } catch (Throwable t) {
            // After one failure the handle is dropped and later calls return false, so blastSkips
            // stops counting.
            blastHidden = null;
            SnappyBlocks.LOG.warn("Snappy Blocks: Having a Blast's Drops.hidden failed, no longer asked ({})", t.toString());
            return false;
        }
    }
}
