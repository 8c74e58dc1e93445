package io.github.evmefen.snappyblocks.ui;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.profetsettings.Preview;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.burst.Break;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.burst.Chip;
import io.github.evmefen.snappyblocks.burst.Dust;
import io.github.evmefen.snappyblocks.burst.DustArt;
import io.github.evmefen.snappyblocks.burst.Puff;
import io.github.evmefen.snappyblocks.item.ItemFx;
import io.github.evmefen.snappyblocks.pop.Place;
import io.github.evmefen.snappyblocks.pop.Pops;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import java.util.Objects;
import java.util.Random;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * Shared helpers for the settings previews: the scene clock, the arm poses, and the chips, dust, drops and placing motion drawn by the scenes, all read from the live config.
 */
abstract class SnappyScene extends Preview {
    /**
     * Milliseconds in one tick, so 20 ticks make a second.
     */
    static final float MS = 50.0F;
    /** How long, in ms, the arm takes to raise before the first blow lands. */
    static final float RAISE = 5 * MS;

    static Identifier tex(String block) {
        return Identifier.tryParse("textures/block/" + block + ".png");
    }

    static Identifier itemTex(String item) {
        return Identifier.tryParse("textures/item/" + item + ".png");
    }

    float time(Ctx c, float period) {
        var k = Config.get();
        // Hashes the settings the scenes read, so the key given to the clock changes when any of
        // them does.
        return clock(c, Objects.hash(k.enabled, k.intensity, k.calm,
                k.pop, k.popStyle, k.popSpeed, k.breakSpeed,
                k.pulse, k.pulseStyle, k.pulseSpeed, k.pulseStrength,
                k.burst, k.breakStyle, k.breakStrength, k.chips,
                k.placeEffect, k.placeStrength, k.cubes, k.items, k.landingStyle, k.pickup), period);
    }

    static String t(String key, Object... args) {
        return I18n.get("snappy_blocks.preview." + key, args);
    }

    static int rest() {
        // Frame layout: 0..17 slow swing, 18..48 lowering, 49..64 raising, 65..76 quick swing.
        // Lowering ends on 48, the rest frame.
        return 48;
    }

    /**
     * An arm pose for a strike. The arm raises for {@link #RAISE} ms before {@code first}, swings until {@code end}, then lowers.
     */
    static int swing(float t, float first, float end, boolean quick) {
        if (t < first - RAISE) return rest();
        if (t < first) return Diorama.RAISE + frame(t - (first - RAISE), Diorama.RAISE_FRAMES);
        if (t >= end) return Diorama.FOLLOW + frame(t - end, Diorama.FOLLOW_FRAMES);
        int hold = quick ? Diorama.MINE : Diorama.SWING;
        int frames = quick ? Diorama.MINE_FRAMES : Diorama.SWING_FRAMES;
        float ago = t - first;
        // The 0.01 stops float error from dropping a frame. For example, 50 ms should be exactly
        // frame 3, not 2.
        return hold + ((int) (ago * 60 / 1000 + 0.01f)) % frames;
    }

    /** The frame {@code ms} into an animation at 60 frames a second, clamped to the {@code frames} the sheet holds. */
    static int frame(float ms, int frames) {
        // For example, 100 ms is frame 6. Negative times clamp to 0.
        return Math.max(0, Math.min(frames - 1, (int) (ms * 60 / 1000)));
    }

    /** Break chips, with the live chip count. */
    static void burstChips(Gfx g, float cx, float floor, Identifier tex, float t, float gone, boolean front) {
        burstChips(g, cx, floor, tex, Bursts.chipCount(), t, gone, front);
    }

    /**
     * Break chips thrown the way the live break style launches them, starting when that style releases its chips.
     */
    static void burstChips(Gfx g, float cx, float floor, Identifier tex, int n,
            float t, float gone, boolean front) {
        var style = Break.style();
        // Chip age and gone are both counted from the tick the style releases its chips.
        float at = (float) Break.chipsAt(style, false);
        float age = t - at;
        if (age < 0) return;
        // A fixed seed gives the same chips every frame. Adding or reordering random draws
        // reshuffles every later chip.
        var rng = new Random(41L);
        var mat = Chip.Material.PLAIN;
        for (int i = 0; i < n; i++) {
            double a = rng.nextDouble(), b = rng.nextDouble(), b2 = rng.nextDouble();
            float size = (float) (Bursts.chipSize() * Bursts.sizeFactor(i, n)
                    * (0.9 + 0.2 * rng.nextDouble()));
            double[] s = Break.launch(style, i, n, a, b, b2, size, Direction.EAST);
            double[] v = mat.speed(s[3], s[4], s[5]);
            Diorama.chip(g, rng, cx, floor, tex, age, s[0], s[1], s[2], v, mat, size,
                    18 + rng.nextInt(12), gone - at, front);
        }
    }

    /** Whether a shape covers enough of the block to be worth drawing as one. */
    static boolean covers(double[] shape) {
        return shape != null && shape[2] * Math.min(1, shape[1]) > 0.35;
    }

    /**
     * Chips knocked off the east face by one pulse hit, scaled by the pulse amplitude and that hit's force.
     */
    static void hitChips(Gfx g, float cx, float floor, Identifier tex, int hit, float age, float gone, boolean front) {
        if (age < 0) return;
        // Each hit has its own seed, so hits differ from each other but stay stable across frames.
        var rng = new Random(7 + hit * 31L);
        double speed = Pulses.amplitude() * Pulses.hitForce(hit);
        for (int i = 0; i < Pulses.hitChips(hit); i++) {
            double su = rng.nextDouble() - 0.5;
            double sv = rng.nextDouble() - 0.5;
            double[] s = Pulses.chipSpeed(Direction.EAST, su, sv, speed);
            float size = 1.3f + 0.6f * rng.nextFloat();
            // 0.51 plus half the chip size starts it just outside the east face, which sits at 0.5
            // from the center.
            Diorama.chip(g, rng, cx, floor, tex, age, 0.51 + Chip.half(size), 0.5 + su * 0.8, sv * 0.8, s,
                    Chip.Material.PLAIN, size, 12 + rng.nextInt(8), gone, front);
        }
    }

    /**
     * Chips thrown out from the block's bottom edges by a puff, using {@link Puff}'s layout and speed.
     */
    static void puffChips(Gfx g, float cx, float floor, Identifier tex, float age, float gone, boolean front) {
        if (age < 0) return;
        var rng = new Random(23);
        double speed = Puff.speed();
        var mat = Chip.Material.PLAIN;
        for (int i = 0; i < Puff.chipCount(); i++) {
            double[] e = Puff.edge(i, rng.nextDouble(), rng.nextDouble());
            float size = Puff.size(rng.nextDouble());
            double ease = Chip.half(size) + 0.01;
            // Push the chip clear of the face it starts on.
            boolean along = Math.abs(e[0]) > Math.abs(e[1]);
            double ex = e[0] + (along ? Math.signum(e[0]) * ease : 0);
            double ez = e[1] + (along ? 0 : Math.signum(e[1]) * ease);
            double[] s = mat.speed(e[2] * speed, 0.065 * speed, e[3] * speed);
            Diorama.chip(g, rng, cx, floor, tex, age, ex, ease, ez, s, mat, size,
                    9 + rng.nextInt(9), gone, front);
        }
    }

    /**
     * Chips flung from the block's top and side faces by a blast, using {@link Puff}'s layout at a slower pace.
     */
    static void blastChips(Gfx g, float cx, float floor, Identifier tex, float age, float gone, boolean front) {
        if (age < 0) return;
        var rng = new Random(61);
        // 80% of the puff speed.
        double speed = Puff.speed() / 1.25;
        var mat = Chip.Material.PLAIN;
        var faces = new Direction[] {
                Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
        };
        for (int i = 0; i < Puff.blastCount(); i++) {
            // Faces cycle in order, so seven chips give up, north, south, west, east, up, north.
            var face = faces[i % faces.length];
            var axis = face.getAxis();
            var across = Puff.across(axis);
            double acrossA = rng.nextDouble() - 0.5;
            double acrossB = rng.nextDouble() - 0.5;
            float size = Puff.blastSize(rng.nextDouble());
            double outward = Chip.half(size) + 0.01;
            double[] s = new double[3];
            // Indexed by axis ordinal (X = 0, Y = 1, Z = 2), with the position relative to the
            // block center and the face at ±(0.5 + outward).
            s[across[0].ordinal()] = acrossA;
            s[across[1].ordinal()] = acrossB;
            s[axis.ordinal()] = (face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1)
                    * (0.5 + outward);

            double[] e = Puff.blast(face, acrossA, acrossB, rng.nextDouble());
            double[] v = mat.speed(e[0] * speed, e[1] * speed, e[2] * speed);
            // Keep the chip at least clear of the floor.
            double rise = Math.max(outward, s[1] + 0.5);
            Diorama.chip(g, rng, cx, floor, tex, age, s[0], rise, s[2], v, mat, size, 10 + rng.nextInt(8), gone, front);
        }
    }

    /** Poof clouds spreading out in a ring from the block, each fading over its own life. */
    static void poofs(Gfx g, float cx, float floor, int color, float age, boolean front) {
        if (age < 0) return;
        var rng = new Random(31);
        double speed = Dust.speed();
        int count = Dust.count(Dust.Style.POOF);
        for (int i = 0; i < count; i++) {
            double[] e = Dust.ring(i, count, rng.nextDouble(), rng.nextDouble());
            double distance = speed * (0.4 + 0.3 * rng.nextDouble()) * Dust.travel(age);
            int life = Dust.poofLife(rng.nextDouble());
            // Every random draw happens before the life check, so a skipped cloud doesn't shift
            // the randoms of later ones.
            boolean mirror = rng.nextBoolean();
            if (age >= life) continue;

            // Runs from 0 at birth to just under 1 at the end of the cloud's life.
            float alpha = age / life;
            double ground = 0.375 * Dust.size();
            Diorama.cloud(g, cx, floor, DustArt.Sheet.POOF, alpha,
                    e[0] + e[2] * distance, Dust.poofHeight(age), e[1] + e[3] * distance,
                    ground, color, mirror, front);
        }
    }

    /** The shockwave's ground ring, drawn for {@link Dust#ringLife} ticks. */
    static void shockRing(Gfx g, float cx, float floor, int color, float age) {
        double life = Dust.ringLife();
        if (age < 0 || age >= life) return;
        Diorama.ring(g, cx, floor, (float) (age / life), Dust.half(DustArt.Sheet.RING), color);
    }

    /** Wisps rising behind the shockwave's front as it moves out along {@link Dust#radius}. */
    static void wisps(Gfx g, float cx, float floor, int color, float age, boolean front) {
        if (age < 0) return;
        var rng = new Random(53);
        double speed = Dust.speed();
        int count = Dust.count(Dust.Style.SHOCKWAVE);
        for (int i = 0; i < count; i++) {
            double angle = (i + 0.4 * rng.nextDouble()) / count * Math.PI * 2;
            int life = Dust.wispLife(rng.nextDouble());
            double lag = 0.04 + 0.2 * rng.nextDouble();
            double rate = 0.006 + 0.012 * rng.nextDouble();
            // Same as the poofs: draw first, then skip.
            boolean mirror = rng.nextBoolean();
            if (age >= life) continue;

            double from = Dust.radius(age / Dust.ringLife()) + lag * speed;
            double ground = 0.1875 * Dust.size();
            Diorama.cloud(g, cx, floor, DustArt.Sheet.WISP, age / life,
                    Math.cos(angle) * from, ground * 0.7 + rate * speed * age,
                    Math.sin(angle) * from, ground, color, mirror, front);
        }
    }

    /**
     * The headroom a placing scene needs for the current place style.
     */
    static int headroom(int twirl, int drop) {
        return switch (Place.style()) {
            case POP -> 0;
            case TWIRL -> twirl;
            case DROP -> drop;
        };
    }

    /**
     * The cube's transform while it arrives with the current place style, or null when there is no motion to apply.
     */
    static Matrix4f arriving(double t, boolean pop, boolean headroom) {
        var style = Place.style();
        // POP has no motion, because its growth comes from popped.
        if (!pop || style == Place.Style.POP || t < 0 || t >= Place.ticks(style)) return null;
        var m = new PoseStack();
        Place.move(m, style, Direction.DOWN, Direction.EAST, headroom, false, 0, t);
        return new Matrix4f(m.last().pose());
    }

    /** The cube's scale at {@code t}: the pop's curve when popping, otherwise full size. */
    static double popped(double t, boolean pop) {
        return pop && Place.style() == Place.Style.POP ? Pops.scale(t) : 1;
    }

    /** An item dropping to the floor, with its landing squash, resting bob and ground shadow. With a burst it waits for the reveal and is pulled back toward the block by the spring. */
    static void drop(Gfx g, float cx, float floor, Identifier item, int count,
            float t, double scale, boolean landing, boolean spin) {
        double due = Bursts.revealAfter(false);
        // With a spinning burst, the item stays hidden until the reveal tick.
        if (landing && spin && t < due) return;

        double[] fall = fall(0.1, 0.35, 0.045, 0.2, t);
        double[] squash = landing ? landing(0.2, t, fall[2]) : new double[] {1, 1, 0};
        // How far the spring pulls the item back toward the block.
        double slip = landing && spin ? Bursts.springBack((t - due) / Bursts.dropSpringTicks()) : 0;
        double y = fall[1] + squash[2] + bob(t);
        float gx = Diorama.sx(cx, fall[0], 0.35);
        float gy = Diorama.sy(floor, fall[0], 0, 0.35);
        float ix = gx, iy = Diorama.sy(floor, fall[0], y, 0.35) + 4;
        ix += (float) ((cx - ix) * slip);
        iy += (float) ((floor - 20 + 12 - iy) * slip);
        double drop = (1 - scale);
        gx += (float) ((cx - gx) * slip);
        gy += (float) ((floor - gy) * slip);
        Diorama.groundShadow(g, gx, gy + 2, (float) scale, fall[1] + squash[2] + bob(t));
        // Shrinking lifts the item 12 px per unit, so scale 0.5 raises it by 6.
        iy -= (float) (Diorama.ITEM_HALF * drop);
        Diorama.item(g, item, ix, iy, squash[0] * scale, squash[1] * scale, count);
    }

    /**
     * The hover bob of a dropped item, in blocks.
     */
    static double bob(double t) {
        // 0 at t = 0, peaking at 0.2 near t = 31.4 ticks.
        return 0.1 - 0.1 * Math.cos(t / 10);
    }

    /** Where a dropped item is at tick {@code t} under gravity and drag, interpolated between ticks, and how long it has been on the floor (-1 before it lands). */
    static double[] fall(double x0, double y0, double vx, double vy, double t) {
        double px = x0;
        double py = y0;
        double landed = -1.0;
        // Steps whole ticks through floor(t), keeping the previous position to blend with. For
        // example, t = 2.5 lands halfway between the tick-2 and tick-3 positions.
        for (int i = 0; i <= (int) t; i++) {
            px = x0;
            py = y0;
            if (landed < 0.0) {
                vy -= 0.04;
                x0 += vx;
                y0 += vy;
                vx *= 0.98;
                vy *= 0.98;
                if (y0 <= 0.0) {
                    y0 = 0.0;
                    // Landed is the tick count at which it touched down. The third result stays -1
                    // until t reaches it.
                    landed = i + 1;
                }
            }
        }
        double a = t - (int) t;
        return new double[] {px + (x0 - px) * a, py + (y0 - py) * a, !(landed < 0.0) && !(t < landed) ? t - landed : -1.0};
    }

    /** The item's squash at {@code t}: width, height and lift. {@code since} is the ticks spent on the floor, or negative while it falls. */
    static double[] landing(double vy, double t, double since) {
        boolean slimy = ItemFx.slimy() && !Compat.landAside;
        double[] s = null;
        if (slimy && since >= 0) {
            // T - since recovers the landing tick. The speed one tick earlier is the impact speed.
            int seen = (int) Math.round(t - since);
            double down = down(vy, seen - 1);
            s = ItemFx.slime(since, ItemFx.hitFor(down), ItemFx.stretchFor(down));
        } else if (slimy && !Config.get().calm) {
            // Stretch with the falling speed while still in the air.
            int tick = (int) t;
            // No stretch for the first two ticks on k0 and the first tick on k1.
            double k0 = tick < 2 ? 0 : ItemFx.stretchFor(down(vy, tick));
            double k1 = tick < 1 ? 0 : ItemFx.stretchFor(down(vy, tick + 1));
            double k = k0 + (k1 - k0) * (t - tick);
            k *= Config.get().amplitude();
            // Width 1/√(1+k) against height 1+k keeps width² × height at 1.
            s = new double[] { 1 / Math.sqrt(1 + k), 1 + k, 0 };
        } else if (since >= 0) s = ItemFx.landing(since);
        return s == null ? new double[] {1, 1, 0} : s;
    }

    /** The downward speed after `ticks` of falling from `vy`, with gravity and drag. */
    private static double down(double vy, int ticks) {
        // Gravity first, then drag, in the same order as fall. For example, vy = 0.2 after one
        // tick gives (0.16)(0.98), returned as -0.1568.
        for (int k = 0; k < ticks; k++) vy = (vy - 0.04) * 0.98;
        return -vy;
    }

    /** A key binding hint, drawn pressed while {@code down}. */
    static void key(Gfx g, Ctx c, KeyMapping key, float cx, int y, boolean down) {
        g.binding(key, cx, y, c.sz.fs, down);
    }

    /** Why a scene is off: the master switch first, then its own toggle, then being set aside. Null when it is running. */
    static String off(String feature, boolean on, boolean aside) {
        // The master switch takes precedence over the scene's own toggle, and that over being set
        // aside.
        if (!Config.get().enabled) return t("off.all");
        if (!on) return t("off." + feature);
        return aside ? t("off.aside") : null;
    }

    /** Ticks converted to whole milliseconds. */
    static int ms(double ticks) {
        // For example, 2.5 ticks is 125 ms.
        return (int) Math.round(ticks * MS);
    }
}
