package io.github.evmefen.snappyblocks.item;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyblocks.Clock;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.RenderPass;
import io.github.evmefen.snappyblocks.Tune;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Client-side flights of picked up, merged and vanished item entities. */
public final class Ghosts {

    // Duration of a pickup or slot flight, in ticks.
    static final String PICKUP_TICKS = Tune.def("pickup.ticks", 5.0);

    // Base duration of a merge flight into the absorbing item entity, in ticks.
    static final String MERGE_TICKS = Tune.def("merge.ticks", 3.0);

    // Duration of the melt-in-place of an item nobody took, in ticks.
    static final String DESPAWN_TICKS = Tune.def("despawn.ticks", 3.0);

    /** Never more flights than this in the air; new ones are skipped. */
    static final int CAP = 64;

    /** Ticks a removed item waits for a merge before it melts in place. */
    static final int MERGE_WAIT = 2;

    // View-space depth in front of the camera at which a hotbar cell is placed.
    static final double SLOT_DEPTH = 0.9;

    static final double ARC = 0.35;

    public static final double SLOT_ARC = 0.12;

    /** Scale a merge flight shrinks to. */
    public static final double MERGE_SCALE = 0.8;

    /** How a ghost moves. A null kind marks a ghost to drop. */
    enum Kind {
        /** To the picker-upper. */
        PICKUP,
        /** To a hotbar slot of the local player. */
        SLOT,
        /** A removed item waiting to see whether another item entity absorbed it. */
        PENDING,
        /** Into the item entity that absorbed it. */
        MERGE,
        /** No inventory and no surviving entity took it: melt in place. */
        DESPAWN,
    }

    /** One item mid-air: the frozen render plus the numbers that animate it. */
    static final class Ghost {
        final GhostItem item;
        final ItemStack stack; // copy of the entity's stack, matched against slot updates
        final int entityId; // the item entity this was captured from
        Kind kind;
        double t0;
        double dur;
        double sx, sy, sz;
        boolean camSet;
        double cax, cay, caz; // camera at first submit — comoving is this offset
        double lx, ly, lz, ls = 1; // last drawn position+scale
        double s0 = 1;
        Entity target; // pickup receiver or merge target
        int slot = -1; // the inventory slot it's flying to
        boolean bound; // matched a slot update
        boolean local; // picked up by the local player
        ItemStack hidden; // slot stack kept hidden while the flight is still landing
        long hiddenTick; // the tick the hiding started — the hiding is time-boxed to it
        long removedTick; // the tick the item entity was removed
        final double born = Clock.now(); // clock time at creation, for the animation age
        float age0; // the item's render age when captured

        Ghost(GhostItem item, ItemStack stack, int entityId) {
            this.item = item;
            this.stack = stack;
            this.entityId = entityId;
        }

        /**
         * Flight progress from 0 to 1; a non-positive duration counts as finished. With t0 10, dur
         * 5 and now 12.5, u is 0.5.
         */
        double u(double now) {
            return this.dur <= 0 ? 1 : Math.clamp((now - this.t0) / this.dur, 0, 1);
        }
    }

    private static final List<Ghost> GHOSTS = new ArrayList<>();
    /**
     * Scratch buffers reused on every call; slotPoint overwrites them, so nothing in them outlives
     * one frame.
     */
    private static final Matrix4f INV = new Matrix4f();
    private static final Vector4f V4 = new Vector4f();
    private static final Vector3f V3 = new Vector3f();
    private static final Vector3f SLOT_AT = new Vector3f();

    // The player's position last tick, for teleport detection.
    private static double lastPx, lastPy, lastPz;
    private static long teleportTick = -(1L << 62);

    private static double partial; // this frame's partial tick, for interpolating targets

    /** The last slot a flight was bound to. */
    public static int lastSlot = -1;
    /** Launched pickup flights. */
    public static int pickups;
    /** Pickups launched as flights to a hotbar slot. */
    public static int slotFlights;
    /** Slot flights that arrived and bumped their slot. */
    public static int slotBumps;
    /** Removed items flown into an item entity that absorbed them. */
    public static int merges;
    /** Removed items melted in place. */
    public static int despawns;
    /** Ghosts removed before finishing their flight. */
    public static int dropped;
    /** Slot flights re-aimed once the real slot was known. */
    public static int retargets;
    /** Slot stacks hidden under a landing flight; those revealed again, and those revealed while the clock
     *  was stopped. */
    public static int hiddenSlots, slotReveals, slotStopReveals;

    public static long spentNanos;

    /** When set, slot flights append one path sample per ghost per frame to {@link #trace}. */
    public static boolean record;
    public static final List<double[]> trace = new ArrayList<>();
    private static float slotNx, slotNy; // NDC of the last computed slot point

    private Ghosts() {}

    /** Smoothstep: zero velocity at both ends, so a fly-in can't begin or end with a jump. */
    public static double smooth(double u) {
        // For example, u 0.25 gives 0.15625 and u 0.5 gives 0.5.
        return u * u * (3 - 2 * u);
    }

    public static double pickupTicks() {
        // The floor of one tick keeps a tuned zero or negative value from making a flight that is
        // finished the moment it starts.
        return Math.max(1.0, Tune.get(PICKUP_TICKS));
    }

    public static double mergeTicks() {
        return Math.max(1.0, Tune.get(MERGE_TICKS));
    }

    public static double despawnTicks() {
        return Math.max(1.0, Tune.get(DESPAWN_TICKS));
    }

    public static void clear() {
        // Hidden slot stacks become visible again before the pool is dropped.
        for (Ghost g : GHOSTS) g.hidden = null;
        GHOSTS.clear();
    }

    public static int active() {
        return GHOSTS.size();
    }

    static boolean on() {
        return Config.get().enabled && Config.get().items;
    }

    // Freeze the entity's render and start the ghost where the item is drawn.
    private static Ghost ghost(ItemEntity e, int count) {
        var item = GhostItem.capture(e, count);
        if (item == null) {
            return null;
        }
        // A copy, so a later change to the entity's stack does not change what slot updates are
        // matched against.
        Ghost g = new Ghost(item, e.getItem().copy(), e.getId());
        g.age0 = item.age0;
        double lift = item.lift();
        // The last drawn pose starts at the capture point, so a retarget or despawn before the
        // first frame starts from there.
        g.sx = g.lx = item.x;
        g.sy = g.ly = item.y + lift; // the flight starts at the item's drawn center
        g.sz = g.lz = item.z;
        return g;
    }

    /** Starts a pickup flight for an item taken by an entity; true only when a ghost was launched.
     *  {@code amount} is the picked up count, 0 or less when unknown. */
    public static boolean take(Entity from, LivingEntity to, int amount) {
        if (!(on() && Config.get().pickup && !Compat.pickupAside)
                || !(from instanceof ItemEntity item)
                || to == null) {
            return false;
        }
        // Items hidden by an explosion effect get no flight.
        if (Compat.blastHides(item)) return false;
        Minecraft mc = Minecraft.getInstance();
        // No flights to spectators, nor to a spectating local player.
        if (mc.player == null
                || to.isSpectator()
                || (mc.player.isSpectator() && to == mc.player)) {
            return false;
        }
        if (GHOSTS.size() >= CAP || item.getItem().isEmpty()) { // full pool, or nothing to draw
            return false;
        }
        Ghost g = ghost(item, amount);
        if (g == null) {
            return false;
        }
        g.target = to;
        g.t0 = Clock.now();
        g.dur = pickupTicks();
        g.kind = Kind.PICKUP;
        // Local pickups fly to the slot the stack will land in, when that slot is on the HUD.
        if (to == mc.player) {
            g.local = true;
            Inventory inv = mc.player.getInventory();
            // This is only a guess made before the server's slot update arrives; slotSet corrects
            // it.
            int slot = predictSlot(inv, item.getItem());
            // A full inventory predicts -1, which fails hudSlot, so the ghost stays a plain pickup
            // flight.
            if (slotFlight(mc) && hudSlot(slot)) {
                g.kind = Kind.SLOT;
                g.slot = slot;
                slotFlights++;
            }
        }
        GHOSTS.add(g);
        pickups++;
        return true;
    }

    // Where the inventory would put the stack: a stack with room left, else the first free slot.
    private static int predictSlot(Inventory inv, ItemStack stack) {
        int slot = inv.getSlotWithRemainingSpace(stack);
        return slot >= 0 ? slot : inv.getFreeSlot();
    }

    // Only hotbar slots and the offhand (40) are drawn on the HUD.
    private static boolean hudSlot(int slot) {
        return (slot >= 0 && slot < 9) || slot == 40;
    }

    // Slot flights aim at the HUD from the first-person view, so they need that view with the HUD visible.
    private static boolean slotFlight(Minecraft mc) {
        return mc.options.getCameraType().isFirstPerson()
                && !mc.gui.hud.isHidden() // F1: the hotbar is not drawn
                && mc.gui.screen() == null; // a screen is open
    }

    /** An inventory slot was set on the client: binds the first matching local flight to that slot, re-aims it
     *  if it was flying elsewhere, and hides a stack that filled an empty slot while the flight is still
     *  landing. */
    public static void slotSet(int menuSlot, ItemStack now, boolean wasEmpty) {
        if (GHOSTS.isEmpty() || now.isEmpty()) return;
        // For example, menu slot 36 maps to hotbar slot 0, 44 to 8, and 45 to the offhand at 40.
        int slot = menuSlot == 45
                ? 40 // offhand
                : menuSlot >= 36 && menuSlot < 45
                        ? menuSlot - 36 // hotbar
                        : menuSlot >= 9 && menuSlot < 36
                                ? menuSlot // main inventory
                                : -1; // armor, crafting — no inventory slot to bind
        if (slot < 0) return;
        Minecraft mc = Minecraft.getInstance();
        for (Ghost g : GHOSTS) {
            // Only the first unbound match is taken, so one slot update binds at most one ghost.
            if (g.local
                    && !g.bound
                    && (g.kind == Kind.SLOT || g.kind == Kind.PICKUP)
                    && ItemStack.isSameItemSameComponents(g.stack, now)) {
                g.bound = true;
                double t = Clock.now();
                // Read before any retarget, which resets t0 and would make u read 0.
                boolean flying = g.u(t) < 1;
                if (g.kind == Kind.SLOT && g.slot != slot) {
                    // The predicted slot was wrong: re-aim from where the flight is now.
                    retarget(g, t, hudSlot(slot) && slotFlight(mc) ? Kind.SLOT : Kind.PICKUP);
                }
                g.slot = slot;
                lastSlot = slot;
                if (g.kind == Kind.SLOT && flying) {
                    // The flight stands in for vanilla's pop; a stack that filled an empty slot also stays
                    // hidden until the flight lands.
                    now.setPopTime(0);
                    if (wasEmpty) {
                        // Kept by reference: hiddenSlot matches the very same stack object, not an
                        // equal one.
                        g.hidden = now;
                        g.hiddenTick = Clock.ticks();
                        hiddenSlots++;
                    }
                }
                return;
            }
        }
    }

    // Restart from the last drawn pose with what is left of the flight time, at least 2 ticks.
    private static void retarget(Ghost g, double now, Kind kind) {
        // The new start is the last drawn pose and scale. Clearing camSet makes the comoving
        // offset start from the camera of the next frame.
        g.sx = g.lx;
        g.sy = g.ly;
        g.sz = g.lz;
        g.s0 = g.ls;
        g.camSet = false;
        // What is left of the flight, floored at 2 ticks: dur 5 at u 0.8 leaves 1, so it becomes
        // 2.
        g.dur = Math.max(2.0, g.dur * (1 - g.u(now)));
        g.t0 = now;
        g.kind = kind;
        retargets++;
    }

    /** Slot stacks hidden right now. */
    public static int hiddenNow() {
        int n = 0;
        for (Ghost g : GHOSTS) if (g.hidden != null) n++;
        return n;
    }

    /** Whether this slot stack should not be drawn yet. Hiding lasts at most {@link #HIDE_LIMIT_TICKS} ticks
     *  and ends at once while the clock is stopped. */
    public static boolean hiddenSlot(ItemStack stack) {
        if (GHOSTS.isEmpty()) return false;
        for (Ghost g : GHOSTS) {
            // Compared by reference, matching the object stored in slotSet.
            if (g.hidden != stack) continue;
            if (!Clock.stopped() && Clock.ticks() - g.hiddenTick < HIDE_LIMIT_TICKS) return true;
            g.hidden = null; // out of time, or the stopped clock could never run it out
            slotReveals++;
            if (Clock.stopped()) slotStopReveals++;
        }
        return false;
    }

    // Longest a slot stack stays hidden, in ticks.
    static final long HIDE_LIMIT_TICKS = 6;

    static final double MERGE_RANGE = 48.0; // blocks

    /** An item entity left the world near the player: keep a pending ghost that either flies into a grown
     *  neighbour or melts in place. */
    public static void removed(ItemEntity e) {
        if (!on()
                || GHOSTS.size() >= CAP
                || !ItemFx.near(e.getId())
                || Compat.blastHides(e)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !inRange(mc, e.position()) || Clock.ticks() - teleportTick <= 1) return;
        Ghost g = ghost(e, 0);
        if (g == null) return;
        g.kind = Kind.PENDING;
        g.t0 = Clock.now();
        g.removedTick = Clock.ticks();
        // Pending ghosts never finish by time: tick skips them for the u test, and submit draws
        // them whatever u is.
        g.dur = 1; // placeholder until it merges or despawns
        GHOSTS.add(g);
    }

    private static boolean inRange(Minecraft mc, Vec3 at) {
        // Effective render distance in blocks, capped at 96, less a margin of 8.
        double range = Math.min(96, mc.options.getEffectiveRenderDistance() * 16) - 8;
        return mc.player.position().distanceToSqr(at) < range * range;
    }

    /** An item entity grew: nearby pending ghosts of the same stack, nearest first, fly into it as long as
     *  their counts fit in the growth. */
    public static void grew(ItemEntity target, int growth) {
        if (GHOSTS.isEmpty()) return;
        List<Ghost> hits = new ArrayList<>();
        for (Ghost g : GHOSTS) {
            if (g.kind != Kind.PENDING
                    || g.entityId == target.getId()
                    || !ItemStack.isSameItemSameComponents(g.stack, target.getItem())
                    || distSq(g, target) > MERGE_RANGE * MERGE_RANGE) {
                continue;
            }
            hits.add(g);
        }
        if (hits.isEmpty()) return;
        // Sorted nearest first, so the closest ghosts claim the growth.
        hits.sort((x, y) -> Double.compare(distSq(x, target), distSq(y, target)));
        int left = growth;
        for (Ghost g : hits) {
            // An empty stack still counts as 1, so it cannot merge into zero growth.
            int c = Math.max(1, g.stack.getCount());
            // Skip rather than stop: a smaller ghost further down may still fit in what is left.
            if (c > left) continue;
            left -= c;
            g.kind = Kind.MERGE;
            g.target = target;
            g.t0 = Clock.now();
            // Longer for farther ghosts, at one tick per 6 blocks, capped at 6: 24 blocks away
            // gives 3 + 4 = 7 ticks.
            g.dur = mergeTicks() + Math.min(6.0, Math.sqrt(distSq(g, target)) / 6.0);
            merges++;
            if (left <= 0) return;
        }
    }

    private static double distSq(Ghost g, ItemEntity target) {
        double dx = target.getX() - g.sx;
        double dz = target.getZ() - g.sz;
        // sy is the drawn center; taking away lift compares entity positions.
        double dy = target.getY() - (g.sy - g.item.lift());
        return dx * dx + dy * dy + dz * dz;
    }

    public static void tick(Minecraft mc) {
        if (mc.player != null) {
            double dx = mc.player.getX() - lastPx;
            double dy = mc.player.getY() - lastPy;
            double dz = mc.player.getZ() - lastPz;
            // 64 is 8 blocks squared: a move of more than 8 blocks in one tick counts as a
            // teleport.
            if (dx * dx + dy * dy + dz * dz > 64) {
                teleportTick = Clock.ticks();
                // Pending ghosts near the old position are marked null and removed by the loop
                // below.
                for (Ghost g : GHOSTS) if (g.kind == Kind.PENDING) g.kind = null;
            }
            lastPx = mc.player.getX();
            lastPy = mc.player.getY();
            lastPz = mc.player.getZ();
        }
        if (GHOSTS.isEmpty()) return;
        double now = Clock.now();
        // Runs backwards so remove(i) does not skip the next ghost.
        for (int i = GHOSTS.size() - 1; i >= 0; i--) {
            Ghost g = GHOSTS.get(i);
            // No grew claimed it within MERGE_WAIT ticks: it melts from its last drawn pose. The
            // continue keeps it from being removed on this same tick.
            if (g.kind == Kind.PENDING && Clock.ticks() - g.removedTick >= MERGE_WAIT) {
                g.kind = Kind.DESPAWN;
                g.t0 = now;
                g.dur = despawnTicks();
                g.sx = g.lx;
                g.sy = g.ly;
                g.sz = g.lz;
                despawns++;
                continue;
            }
            // null kind: dropped after a teleport; a merge whose target is gone ends too.
            boolean gone = g.kind == null || (g.target != null && g.target.isRemoved() && g.kind == Kind.MERGE);
            // A pending ghost is never ended by time, only by becoming a despawn, a merge, or
            // null.
            if (gone || (g.kind != Kind.PENDING && g.u(now) >= 1)) {
                if (g.kind == Kind.SLOT) arrive(mc, g);
                if (gone) dropped++;
                g.hidden = null; // reveal any stack it hid
                GHOSTS.remove(i);
            }
        }
    }

    // A bound slot flight lands: the slot gets vanilla's pickup pop.
    private static void arrive(Minecraft mc, Ghost g) {
        if (!g.bound || mc.player == null) return;
        ItemStack s = mc.player.getInventory().getItem(g.slot);
        if (!s.isEmpty()) {
            // A pop time of 5 starts the slot's bounce; an empty slot gets none.
            s.setPopTime(5);
            slotBumps++;
        }
    }

    /** Draws every ghost for this frame; runs after camera setup. */
    public static void submit(RenderPass pass) {
        if (GHOSTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        PoseStack ps = pass.ps;
        Vec3 cam = pass.cam;
        double now = Clock.now();
        partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (Ghost g : GHOSTS) {
            // Marked to drop; the next tick removes it.
            if (g.kind == null) continue;
            double u = g.u(now);
            // Finished flights are not drawn; the next tick removes them.
            if (g.kind != Kind.PENDING && u >= 1) continue;
            GhostItem s = g.item;
            // Continue the item's own age so bob and spin carry on from the captured pose.
            s.age((float) (g.age0 + now - g.born));
            double cx = g.sx, cy = g.sy, cz = g.sz;
            double scale = g.s0;
            switch (g.kind) {
                case PICKUP -> {
                    // Aim at half the picker-upper's eye height.
                    Entity t = g.target;
                    double tx = Mth.lerp(partial, t.xo, t.getX());
                    double ty = Mth.lerp(partial, t.yo, t.getY()) + t.getEyeHeight() / 2.0F;
                    double tz = Mth.lerp(partial, t.zo, t.getZ());
                    // The arc term 4·ARC·u·(1−u) is zero at both ends and peaks at 0.35 blocks at u
                    // 0.5.
                    double e = u * u; // ease-in: drifts off, then commits
                    cx += (tx - cx) * e;
                    cy += (ty - cy) * e + 4 * ARC * u * (1 - u);
                    cz += (tz - cz) * e;
                    // The picked up item shrinks toward 0.45 of its size as it closes in.
                    scale += (0.45 - scale) * e;
                }
                case SLOT -> {
                    // A skipped frame leaves the last drawn pose as it was.
                    if (!slotPoint(mc, pass, g.slot)) continue; // no usable slot point: draw nothing
                    if (!g.camSet) {
                        g.camSet = true;
                        g.cax = cam.x;
                        g.cay = cam.y;
                        g.caz = cam.z;
                    }
                    // Comoving: the start moves along with the camera since the first frame.
                    cx += cam.x - g.cax;
                    cy += cam.y - g.cay;
                    cz += cam.z - g.caz;
                    // SLOT_AT is relative to the camera, so the target follows the camera every
                    // frame.
                    double tx = cam.x + SLOT_AT.x, ty = cam.y + SLOT_AT.y, tz = cam.z + SLOT_AT.z;
                    double size = s.size();
                    // Sizes the item to about 16 GUI pixels at SLOT_DEPTH. A height of size·k
                    // spans size·k·m11/0.9 in NDC, which is times h/2 in pixels, and 28.8 =
                    // 16·2·0.9. The 0.1 floor keeps a tiny model from blowing up the scale.
                    double k = 28.8
                            / (Math.max(0.1, size) * pass.projection.m11()
                                    * mc.getWindow().getGuiScaledHeight());
                    double e = smooth(u);
                    cx += (tx - cx) * e;
                    cy += (ty - cy) * e + 4 * SLOT_ARC * u * (1 - u); // arc over the straight path
                    cz += (tz - cz) * e;
                    scale += (k - scale) * e;
                    if (record) { // [id, u, ghost NDC x,y, clip w, slot NDC x,y, target NDC x,y, e]
                        V4.set((float) (cx - cam.x), (float) (cy - cam.y), (float) (cz - cam.z), 1);
                        pass.viewRotation.transform(V4);
                        pass.projection.transform(V4);
                        double ix = V4.x / V4.w, iy = V4.y / V4.w, iw = V4.w;
                        V4.set((float) (tx - cam.x), (float) (ty - cam.y), (float) (tz - cam.z), 1);
                        pass.viewRotation.transform(V4);
                        pass.projection.transform(V4);
                        trace.add(new double[] {
                            g.entityId,
                            u,
                            ix,
                            iy,
                            iw,
                            slotNx,
                            slotNy,
                            V4.x / V4.w,
                            V4.y / V4.w,
                            e
                        });
                    }
                }
                case MERGE -> {
                    Entity t = g.target;
                    double tx = Mth.lerp(partial, t.xo, t.getX());
                    double ty = Mth.lerp(partial, t.yo, t.getY()) + s.lift(); // into the target's drawn center
                    double tz = Mth.lerp(partial, t.zo, t.getZ());
                    double e = smooth(u);
                    cx += (tx - cx) * e;
                    cy += (ty - cy) * e;
                    cz += (tz - cz) * e;
                    scale += (MERGE_SCALE - scale) * e;
                }
                // Smoothstep from the start scale down to 0 at u 1.
                case DESPAWN -> scale *= 1.0 - u * u * (3 - 2 * u); // melt
                default -> {}
            }
            // Stored before the scale cut-off, so a retarget or despawn picks up from what was
            // last computed, even when it was too small to draw.
            g.lx = cx;
            g.ly = cy;
            g.lz = cz;
            g.ls = scale;
            // Too small to see: the draw call is skipped.
            if (scale <= 0.001) continue;
            double lift = s.lift();
            ps.pushPose();
            // Camera-relative translation, the same origin the pass's pose uses.
            ps.translate(cx - cam.x, cy - cam.y, cz - cam.z);
            ps.scale((float) scale, (float) scale, (float) scale);
            s.draw(pass, lift, cx, cy, cz);
            ps.popPose();
        }
    }

    // The hotbar cell's screen point, unprojected to SLOT_DEPTH in front of the camera and rotated into
    // camera-relative world axes, stored in SLOT_AT. False when no finite point exists.
    private static boolean slotPoint(Minecraft mc, RenderPass pass, int slot) {
        // sprite center: 20px cells, hotbar from w/2-91, offhand 26 more to the left, +8 sprite offset
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        double gy = h - 19 + 8;
        double gx;
        if (slot == 40) {
            Player p = mc.player;
            if (p == null) return false;
            // The offhand cell sits on the side opposite the main arm.
            gx = p.getMainArm().getOpposite() == HumanoidArm.LEFT
                    ? (w / 2 - 91 - 26) + 8
                    : w / 2 + 91 + 10 + 8;
        } else gx = w / 2 - 90 + slot * 20 + 2 + 8;
        // GUI pixels to NDC; y flips because screen y grows downward. The middle of the screen, gx
        // = w/2, gives nx 0.
        float nx = (float) (gx / w * 2 - 1), ny = (float) (1 - gy / h * 2);
        slotNx = nx;
        slotNy = ny;
        INV.set(pass.projection).invert();
        // unproject the near and far points of the cell's ray into view space
        V4.set(nx, ny, -1, 1).mul(INV);
        // A zero w has no finite point, so the guard comes before the divide.
        if (V4.w == 0) return false;
        V3.set(V4.x / V4.w, V4.y / V4.w, V4.z / V4.w); // near-plane point on the cell's ray
        V4.set(nx, ny, 1, 1).mul(INV);
        if (V4.w == 0) return false;
        double dz = V4.z / V4.w - V3.z;
        if (dz == 0) return false;
        // View space looks down −z, so SLOT_DEPTH ahead is z = −0.9; s is how far along the
        // near-to-far ray that lies.
        double s = (-SLOT_DEPTH - V3.z) / dz;
        SLOT_AT.set(
                (float) (V3.x + s * (V4.x / V4.w - V3.x)),
                (float) (V3.y + s * (V4.y / V4.w - V3.y)),
                (float) (V3.z + s * dz));
        // view space to camera-relative world space (rotation only)
        INV.set(pass.viewRotation).invert();
        INV.transformPosition(SLOT_AT);
        return Float.isFinite(SLOT_AT.x);
    }
}
