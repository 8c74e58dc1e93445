package io.github.evmefen.snappyblocks.ui;

import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.profetsettings.Rows;
import io.github.evmefen.profetsettings.Skin;
import io.github.evmefen.snappyblocks.burst.Chip;
import io.github.evmefen.snappyblocks.burst.Cubes;
import io.github.evmefen.snappyblocks.burst.Dust;
import io.github.evmefen.snappyblocks.burst.DustArt;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import java.util.List;
import java.util.Random;

import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The preview diorama: an isometric block with its shading, cracks, chips, dust and dropped items.
 */
final class Diorama {
    /**
     * The backdrop art is 396 by 300 drawn at half size, which fills this 198 by 150 box.
     */
    static final int W = 198, H = 150, AX = 99, AY = 71;
    static final float HX = 32, HZ = 16, TALL = 40, UNIT = 45.25f;

    private Diorama() {}

    // --- The block ------------------------------------------------------------------------

    private static final Identifier GLOW = art("glow"), SHADOW = art("shadow_block"),
            ITEM_SHADOW = art("shadow_item"), SHADE_TOP = art("shade_top"),
            SHADE_LEFT = art("shade_left"), SHADE_RIGHT = art("shade_right");
    private static final int LIT_TOP = 0xFFFFF5E3, LIT_LEFT = 0xFFD2C2BC,
            LIT_RIGHT = 0xFF918AA3, LIT_CHIP = 0xFFBBB0A8;

    private static Identifier art(String name) {
        return Identifier.tryParse("snappy_blocks:textures/gui/preview/" + name + ".png");
    }

    /** An animation sheet laid out seven frames to a row. */
    record Sheet(Identifier tex, int x, int y, int w, int h, int rows) {
        void draw(Gfx g, int boxX, int boxY, int frame) {
            // Frame 9 with w = 120 reads from u = 240, v = h; the sheet is 7 w by rows h, and x
            // and y are halved like the art.
            art(g, tex, boxX + x / 2f, boxY + y / 2f, frame % 7 * w, frame / 7 * h, w, h, 7 * w, rows * h);
        }
    }
    static final Sheet ARM = new Sheet(art("arm"), 0, 46, 120, 102, 11);
    /** Frame ranges on the arm sheet. */
    static final int SWING = 0, SWING_FRAMES = 18, FOLLOW = 18, FOLLOW_FRAMES = 31,
            RAISE = 49, RAISE_FRAMES = 16, MINE = 65, MINE_FRAMES = 12,
            THROW_FRAMES = 31, RELEASE = 15;
    /** The hand's spot on the arm's own textures. */
    static final float HAND_X = 46, HAND_Y = 52;

    /** The art on a block's top and two visible sides. */
    record Look(Identifier top, Identifier left, Identifier right) {
        static Look all(Identifier tex) { return new Look(tex, tex, tex); }
    }

    /** Blits source pixels at half size. */
    private static void art(Gfx g, Identifier tex, float x, float y,
            int u, int v, int w, int h, int tw, int th) {
        g.pushTranslate(x, y);
        g.scale(0.5f, 0.5f);
        g.blit(tex, 0, 0, u, v, w, h, tw, th, 0xFFFFFFFF);
        g.pop();
    }

    /** The glowing backdrop behind the diorama. */
    static void backdrop(Gfx g, int x, int y) { art(g, GLOW, x, y, 0, 0, 396, 300, 396, 300); }

    /** Fades in a background wash and the backdrop over the box by {@code amount}. */
    static void curtain(Gfx g, int x, int y, int w, int h, float amount) {
        // A fade below about one step in 255 draws nothing.
        if (amount <= 0.004f) return;
        amount = Math.min(1, amount);
        // The background colour's own alpha is masked off, so amount alone sets the wash's
        // opacity.
        g.rect(x, y + 2, w, h - 4, Skin.argb(Math.round(amount * 255), Skin.IN_BG & 0xFF_FFFFFF));
        // The alpha is restored afterwards so the fade does not reach later draws.
        float a = g.alpha;
        g.alpha *= amount;
        backdrop(g, x + (w - W) / 2, y); // centred horizontally in the box
        g.alpha = a;
    }

    /** Isometric projection of a world point to screen x. */
    static float sx(float cx, double gx, double gz) { return (float) (cx + (gx - gz) * HX); }

    /** Isometric projection of a world point to screen y. */
    static float sy(float floor, double gx, double gy, double gz) {
        // One unit along x moves 32 right and 16 down; one unit up moves 40 up.
        return (float) (floor + (gx + gz) * HZ - gy * TALL);
    }

    /** Draws one whole block: its shadow, then its three visible faces with any cracks. */
    static void block(Gfx g, float cx, float floor, Look look, double[] shape, int crack) {
        shadow(g, cx, floor, (float) (shape[0] * shape[2])); // wide slabs cast a wide shadow
        body(g, cx, floor, look, shape, crack);
    }

    /**
     * The block from a pulse's size, offset and optional rotation ({@code p} = size x, y, z,
     * offset x, y, z, then the turn); a missing pulse draws the plain unit block.
     */
    static void mined(Gfx g, float cx, float floor, Look look, double[] p, int crack) {
        // A missing pulse means a unit block at the origin with no turn.
        if (p == null) p = new double[]{1, 1, 1, 0, 0, 0};
        // Only a pulse longer than six entries carries a turn.
        Quaternionf turn = p.length > 6 ? Pulses.turn(p) : null;
        float[] back = corner(cx, floor, p, turn, -1, 1, -1), right = corner(cx, floor, p, turn, 1, 1, -1),
                left = corner(cx, floor, p, turn, -1, 1, 1), front = corner(cx, floor, p, turn, 1, 1, 1),
                leftFoot = corner(cx, floor, p, turn, -1, -1, 1), frontFoot = corner(cx, floor, p, turn, 1, -1, 1);
        // Crack stages stop at 9; a negative crack draws none.
        Identifier cracks = crack < 0 ? null : SnappyScene.tex("destroy_stage_" + Math.min(9, crack));
        side(g, look.top(), cracks, SHADE_TOP, 64, LIT_TOP, back, right, left);
        side(g, look.left(), cracks, SHADE_LEFT, 80, LIT_LEFT, left, front, leftFoot);
        side(g, look.right(), cracks, SHADE_RIGHT, 80, LIT_RIGHT, front, right, frontFoot);
    }

    /** One corner of the pulsed block on screen; x, y, z pick the corner by sign. */
    private static float[] corner(float cx, float floor, double[] p, Quaternionf turn, int x, int y, int z) {
        Vector3f v = new Vector3f((float) (x * p[0] / 2), (float) (y * p[1] / 2), (float) (z * p[2] / 2));
        if (turn != null) turn.transform(v);
        double wx = p[3] + v.x, wz = p[5] + v.z;
        // The 0.5 centres the block on y, so a unit block with no offset spans y 0 to 1 and stands
        // on the floor.
        return new float[]{sx(cx, wx, wz), sy(floor, wx, 0.5 + p[4] + v.y, wz)};
    }

    /** A face spanned from corner {@code o} toward corners {@code u} and {@code v}. */
    private static void side(Gfx g, Identifier tex, Identifier cracks, Identifier shade, int sh, int tint,
            float[] o, float[] u, float[] v) {
        face(g, tex, cracks, shade, 64, sh, tint, o[0], o[1], u[0] - o[0], u[1] - o[1], v[0] - o[0], v[1] - o[1]);
    }

    /**
     * The block's faces from its shape: width, height, size, then optionally yaw and lift.
     * A yawed block goes through {@link #turned}.
     */
    static void body(Gfx g, float cx, float floor, Look look, double[] shape, int crack) {
        double wide = shape[0] * shape[2], size = shape[2];
        // A zero-size block draws nothing, not a degenerate face.
        if (size <= 0.001) return;
        double h = 0.5 * wide;
        // Height is scaled about its middle: shape[1] = 1 and size = 0.5 give lo = 0.25 and hi =
        // 0.75.
        double lo = shape[1] * 0.5 * (1 - size), hi = shape[1] * 0.5 * (1 + size);
        // A shape longer than three entries must hold both yaw and lift, since lift is read from
        // index 4.
        if (shape.length > 3) floor -= (float) (shape[4] * TALL);
        if (shape.length > 3 && shape[3] != 0) {
            turned(g, cx, floor, look, h, lo, hi, shape[3], crack);
            return;
        }
        float backX = sx(cx, -h, -h), backY = sy(floor, -h, hi, -h);
        float rightX = sx(cx, h, -h), rightY = sy(floor, h, hi, -h);
        float leftX = sx(cx, -h, h), leftY = sy(floor, -h, hi, h);
        float frontX = sx(cx, h, h), frontY = sy(floor, h, hi, h);
        float drop = (float) ((hi - lo) * TALL);
        Identifier cracks = crack < 0 ? null : SnappyScene.tex("destroy_stage_" + Math.min(9, crack));
        face(g, look.top(), cracks, SHADE_TOP, 64, 64, LIT_TOP, backX, backY, rightX - backX, rightY - backY,
                leftX - backX, leftY - backY);
        face(g, look.left(), cracks, SHADE_LEFT, 64, 80, LIT_LEFT, leftX, leftY, frontX - leftX, frontY - leftY,
                0, drop);
        face(g, look.right(), cracks, SHADE_RIGHT, 64, 80, LIT_RIGHT, frontX, frontY, rightX - frontX,
                rightY - frontY, 0, drop);
    }

    /** The block yawed about its vertical axis: its top, then each side that faces the viewer. */
    private static void turned(Gfx g, float cx, float floor, Look look, double h, double lo, double hi,
            double yaw, int crack) {
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        Identifier cracks = crack < 0 ? null : SnappyScene.tex("destroy_stage_" + Math.min(9, crack));
        double[][] at = {{-h, -h}, {h, -h}, {h, h}, {-h, h}};
        float[][] p = new float[4][];
        for (int i = 0; i < 4; i++) {
            double x = at[i][0] * cos + at[i][1] * sin;
            double z = at[i][1] * cos - at[i][0] * sin;
            p[i] = new float[]{sx(cx, x, z), sy(floor, x, hi, z)};
        }
        float drop = (float) ((hi - lo) * TALL);
        face(g, look.top(), cracks, SHADE_TOP, 64, 64, LIT_TOP, p[0][0], p[0][1], p[1][0] - p[0][0],
                p[1][1] - p[0][1], p[3][0] - p[0][0], p[3][1] - p[0][1]);
        // Side i runs between the two listed corners, and out[i] is its outward normal before the
        // yaw.
        int[][] sides = {{3, 2}, {2, 1}, {1, 0}, {0, 3}};
        double[][] out = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
        for (int i = 0; i < 4; i++) {
            double x = out[i][0] * cos + out[i][1] * sin;
            double z = out[i][1] * cos - out[i][0] * sin;
            // The viewer looks along +x and +z, so only faces with x + z above 0.01 draw.
            if (x + z <= 0.01) continue; // faces away from the viewer
            // k is 0 for a face along +z (left lighting) and 1 for one along +x (right lighting).
            float k = (float) Math.max(0, Math.min(1, (x - z + 1) / 2));
            float[] a = p[sides[i][0]], b = p[sides[i][1]];
            Identifier tex = i % 2 == 0 ? look.left() : look.right();
            face(g, tex, cracks, k < 0.5f ? SHADE_LEFT : SHADE_RIGHT, 64, 80, mix(LIT_LEFT, LIT_RIGHT, k),
                    a[0], a[1], b[0] - a[0], b[1] - a[1], 0, drop);
        }
    }

    // Each face of the unit cube as origin, u corner and v corner.
    private static final int[][] FACES = {{0, 1, 0, 1, 1, 0, 0, 1, 1}, {0, 1, 1, 1, 1, 1, 0, 0, 1},
        {1, 1, 1, 1, 1, 0, 1, 0, 1}, {1, 1, 0, 0, 1, 0, 1, 0, 0},
        {0, 1, 0, 0, 1, 1, 0, 0, 0}, {0, 0, 1, 1, 0, 1, 0, 0, 0}};
    static final float ITEM_HALF = 12;

    /**
     * The block in any pose, drawn face by face from its transformed corners. Which way a
     * face points is the sign of a cross product; only faces toward the viewer draw.
     */
    static void posed(Gfx g, float cx, float floor, Look look, Matrix4f pose) {
        Vector3f o = new Vector3f(), u = new Vector3f(), v = new Vector3f(), n = new Vector3f();
        for (int i = 0; i < FACES.length; i++) {
            int[] f = FACES[i];
            pose.transformPosition(o.set(f[0], f[1], f[2]));
            pose.transformPosition(u.set(f[3], f[4], f[5]));
            pose.transformPosition(v.set(f[6], f[7], f[8]));
            // With FACES' corner order this cross product points out of the cube.
            new Vector3f(v).sub(o).cross(new Vector3f(u).sub(o), n);
            // A face squashed to nothing is skipped before normalize, which would give NaN.
            if (n.lengthSquared() < 1e-10f) continue;
            n.normalize();
            // Visibility weights the view direction as x 1, y 0.8, z 1, the same test cube uses.
            if (n.x + 0.8f * n.y + n.z <= 0.02f) continue;
            boolean flat = Math.abs(n.y) > 0.7f;
            float k = Math.max(0, Math.min(1, (n.x - n.z + 1) / 2));
            // Faces 0 and 5 are the cube's top and bottom; odd faces take the left art, even ones
            // the right.
            Identifier tex = i == 0 || i == 5 ? look.top() : (i % 2 == 1 ? look.left() : look.right());
            // FACES spans 0 to 1, so x and z shift by half to centre on cx while y keeps the floor
            // at 0.
            float ox = sx(cx, o.x - 0.5, o.z - 0.5), oy = sy(floor, o.x - 0.5, o.y, o.z - 0.5);
            face(g, tex, null, flat ? SHADE_TOP : k < 0.5f ? SHADE_LEFT : SHADE_RIGHT,
                    64, flat ? 64 : 80, flat ? LIT_TOP : mix(LIT_LEFT, LIT_RIGHT, k),
                    ox, oy, sx(cx, u.x - 0.5, u.z - 0.5) - ox, sy(floor, u.x - 0.5, u.y, u.z - 0.5) - oy,
                    sx(cx, v.x - 0.5, v.z - 0.5) - ox, sy(floor, v.x - 0.5, v.y, v.z - 0.5) - oy);
        }
    }

    /** The shadow a posed block throws, sized by its scale and shrunk as it lifts. */
    static void posedShadow(Gfx g, float cx, float floor, Matrix4f pose) {
        Vector3f mid = pose.transformPosition(new Vector3f(0.5f, 0.5f, 0.5f)),
                edge = pose.transformDirection(new Vector3f(1, 0, 0));
        // A resting block's centre is at y 0.5, so lift counts from there and stays between 0 and
        // 1.
        double lift = Math.min(1, Math.max(0, mid.y - 0.5)); // a block that leaves the table throws less
        shadow(g, sx(cx, mid.x - 0.5, mid.z - 0.5),
                sy(floor, mid.x - 0.5, 0, mid.z - 0.5),
                (float) (Math.min(1.1, edge.length()) * (1 - 0.5 * lift)));
    }

    /** One textured parallelogram from origin and two edge vectors, with cracks and shading over it. */
    private static void face(Gfx g, Identifier tex, Identifier cracks, Identifier shade, int sw, int sh, int tint,
            float ox, float oy, float ux, float uy, float vx, float vy) {
        g.push();
        // The 16 by 16 texture square maps onto the parallelogram: its x edge becomes u and its y
        // edge v.
        g.mul(new Matrix3x2f(ux / 16, uy / 16, vx / 16, vy / 16, ox, oy));
        g.blit(tex, 0, 0, 0, 0, 16, 16, 16, 16, tint);
        if (cracks != null) g.blit(cracks, 0, 0, 0, 0, 16, 16, 16, 16, 0x70000000);
        g.pop();
        g.push();
        // The shade art is sw by sh, 64 by 64 on the top and 64 by 80 on the sides, stretched over
        // the same face.
        g.mul(new Matrix3x2f(ux / sw, uy / sw, vx / sh, vy / sh, ox, oy));
        g.blit(shade, 0, 0, 0, 0, sw, sh, sw, sh, 0xFFFFFFFF);
        g.pop();
    }

    /** The contact shadow under a block, scaled and faded by size. */
    static void shadow(Gfx g, float cx, float floor, float size) {
        if (size <= 0.01f) return;
        g.pushTranslate(cx, floor);
        // At size 1 the 192 by 112 shadow is 96 by 56 on screen, centred on the point.
        g.scale(size / 2, size / 2);
        float a = g.alpha;
        // Shadows smaller than 1 also fade.
        g.alpha *= Math.min(1, size);
        g.blit(SHADOW, -96, -56, 0, 0, 192, 112, 192, 112, 0xFFFFFFFF);
        g.alpha = a;
        g.pop();
    }

    /**
     * A chip flying off the block: its flight is simulated tick by tick up to {@code age} and
     * interpolated between ticks, then drawn as a flat spinning quad or, with cubes on, a cube.
     */
    static void chip(Gfx g, Random r, float cx, float floor, Identifier tex, float age,
            double x, double y, double z, double[] v, Chip.Material m,
            float size, int lifetime, float gone, boolean front) {
        float end = Math.min(lifetime, gone);
        // All random draws come before the age check, so every call uses the same number of values
        // from r whether or not the chip shows, and later draws stay the same from frame to frame.
        float u0 = r.nextFloat() * 12, v0 = r.nextFloat() * 12, spin = Chip.spin(r.nextDouble() - 0.5);
        // The OR keeps the seed odd, so it is never zero.
        int seed = r.nextInt() | 1; // the cube's turn, fixed for its whole flight
        if (age < 0 || age >= end) return;
        double half = Chip.half(size);
        double xd = v[0], yd = v[1], zd = v[2], px = x, py = y, pz = z;
        float roll = 0, oldRoll = 0, landed = -1;
        boolean ground = false;
        int bounces = 0;
        // The flight is replayed from its start on every call, so the cost grows with age; px, py
        // and pz keep the position before the last step for interpolation.
        for (int i = 0; i <= (int) age; i++) {
            px = x; py = y; pz = z;
            double fall = yd - 0.04 * m.gravity();
            boolean was = ground;
            x += xd; y += fall; z += zd;
            // The chip rests when its centre comes down to half its size above the floor.
            ground = y <= half && fall < 0;
            y = Math.max(half, y);
            xd *= m.friction(); yd = fall * m.friction(); zd *= m.friction();
            if (ground) {
                xd *= 0.7; zd *= 0.7;
                // Only the step that lands can bounce; a chip already resting gets no new bounce.
                double up = was ? 0 : Chip.bounce(m, fall, bounces);
                if (up > 0) {
                    bounces++;
                    yd = up;
                    // Dividing by 0.7 undoes the ground drag just applied, so a bounce leaves
                    // speed times friction times skid.
                    xd *= m.skid() / 0.7; zd *= m.skid() / 0.7;
                    ground = false;
                    spin *= 0.6f;
                }
            }
            oldRoll = roll;
            roll = ground ? Chip.rest(roll) : roll + spin;
            // Landed holds the first step that ends on the ground, counted from 1.
            if (ground && landed < 0) landed = i + 1; // the step that put it down
        }
        double a = age - (int) age; // between steps
        double rx = px + (x - px) * a, ry = py + (y - py) * a, rz = pz + (z - pz) * a;
        // With end 40 and age 37 the fade is 0.5.
        float fade = Math.max(0, Math.min(1, (end - age) / 6f)); // fades out over its last six ticks
        // Fade out near the edges of the box.
        float dx = Math.abs(sx(0, rx, rz));
        float up = sy(0, rx, ry, rz);
        // Full opacity needs dx up to 62 and a screen offset from the floor between -54 and 22; it
        // reaches zero at 78, 34 and -66.
        fade *= Math.max(0, Math.min(1, Math.min((78 - dx) / 16f,
                Math.min((34 - up) / 12f, (up + 66) / 12f))));
        float s = 0.075f * size * 2 * UNIT * fade;
        // A chip under one pixel skips its shadow too.
        if (s < 1) return;
        // The shadow draws only in the back pass, so each chip casts it once, whichever side it is
        // on.
        if (!front) groundShadow(g, sx(cx, rx, rz), sy(floor, rx, 0, rz),
                s / 20, ry - half);
        // The chip draws only in the front pass when this sum is zero or more, and only in the
        // back pass otherwise; cloud uses the same split.
        if (0.61 * (rx + rz) + 0.5 * (ry - 0.5) >= 0 != front) return; // drawn in front of the block or behind it
        if (Cubes.on()) {
            cube(g, cx, floor, tex, u0, v0, rx, ry, rz, (float) half * fade,
                    Cubes.rotation(seed, age, landed, new Quaternionf()));
            return;
        }
        g.pushTranslate(sx(cx, rx, rz), sy(floor, rx, ry, rz));
        g.rotate(oldRoll + (roll - oldRoll) * (float) a);
        g.translate(-s / 2, -s / 2);
        g.scale(s / 8, s / 8);
        // A 4 by 4 texel patch at u0, v0 (each below 12) always stays inside the 16 by 16 texture.
        g.blit(tex, 0, 0, u0, v0, 8, 8, 4, 4, 16, 16, LIT_CHIP);
        g.pop();
    }

    /** A chip as a textured cube turned by {@code turn}, each visible face shaded by its normal. */
    private static void cube(Gfx g, float cx, float floor, Identifier tex,
            float u0, float v0, double x, double y, double z, float h,
            Quaternionf turn) {
        Quaternionf quad = new Quaternionf();
        Vector3f n = new Vector3f(), u = new Vector3f(), w = new Vector3f();
        for (int i = 0; i < 6; i++) {
            Cubes.side(i, turn, quad, n);
            if (n.x + 0.8f * n.y + n.z <= 0.02f) continue; // faces away
            quad.transform(u.set(1, 0, 0));
            quad.transform(w.set(0, 1, 0));
            // The face's corner in world terms, and its edges on screen
            double ox = x + (n.x - u.x + w.x) * h, oy = y + (n.y - u.y + w.y) * h,
                    oz = z + (n.z - u.z + w.z) * h;
            float ux = (u.x - u.z) * HX * 2 * h, uy = ((u.x + u.z) * HZ - u.y * TALL) * 2 * h,
                    vx = -(w.x - w.z) * HX * 2 * h, vy = -((w.x + w.z) * HZ - w.y * TALL) * 2 * h;
            float lit = Math.min(1, 0.66f * Cubes.shade(n));
            // Lit is capped at 1, so each channel stays within a byte.
            int tint = 0xFF000000 | (Math.round(255 * lit) << 16)
                    | (Math.round(246 * lit) << 8) | Math.round(238 * lit);
            g.push();
            g.mul(new Matrix3x2f(ux / 8, uy / 8, vx / 8, vy / 8, sx(cx, ox, oz), sy(floor, ox, oy, oz)));
            g.blit(tex, 0, 0, u0, v0, 8, 8, 4, 4, 16, 16, tint);
            g.pop();
        }
    }

    /** One dust puff: the sheet's frame at progress {@code u}, optionally mirrored, faded by the sheet. */
    static void cloud(Gfx g, float cx, float floor, DustArt.Sheet sheet, double u,
            double x, double y, double z, double half, int color, boolean mirrored, boolean front) {
        if (0.61 * (x + z) + 0.5 * (y - 0.5) >= 0 != front) return;
        float s = (float) (half * 2 * UNIT);
        g.pushTranslate(sx(cx, x, z), sy(floor, x, y, z));
        g.scale(s / 16, s / 16);
        int px = sheet == DustArt.Sheet.POOF ? 12 : 6;
        int frame = sheet.frame(u);
        // Mirroring starts at the frame's right edge with a negative width: frame 2 at 6 px reads
        // from u = 18 with width -6.
        g.blit(art(sheet), -8, -8, mirrored ? (frame + 1) * px : frame * px, 0, 16, 16,
                mirrored ? -px : px, px, sheet.frames * px, px,
                (Math.round(Dust.alpha(sheet, u) * 255) << 24) | color);
        g.pop();
    }

    /** The spreading ring laid flat on the ground. */
    static void ring(Gfx g, float cx, float floor, double u, double half, int color) {
        float h = (float) half, side = 2 * h;
        int frame = DustArt.Sheet.RING.frame(u);
        g.push();
        // The 48 by 48 ring frame maps onto the ground diamond; the ring sheet holds 384 / 48 = 8
        // frames.
        g.mul(new Matrix3x2f(side * HX / 48, side * HZ / 48, -side * HX / 48, side * HZ / 48,
                sx(cx, -h, -h), sy(floor, -h, 0, -h)));
        g.blit(art(DustArt.Sheet.RING), 0, 0, frame * 48, 0, 48, 48, 384, 48,
                (Math.round(Dust.alpha(DustArt.Sheet.RING, u) * 255) << 24) | color);
        g.pop();
    }

    private static Identifier art(DustArt.Sheet sheet) {
        return Identifier.tryParse("snappy_blocks:" + sheet.file);
    }

    /** Blends two opaque colours channel by channel. */
    private static int mix(int a, int b, float k) {
        // The result is always opaque; 0xD2 and 0x91 mixed at 0.5 give 178.
        int out = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8)
            out |= Math.round((a >> shift & 0xFF) * (1 - k) + (b >> shift & 0xFF) * k) << shift;
        return out;
    }

    /** Offsets of the extra copies in a dropped item's pile. */
    private static final int[][] COPIES = {{-4, -3}, {4, -4}, {-2, -7}, {5, -8}};

    /**
     * A dropped item as a pile of its icon: one copy for a single item, up to five for more
     * than 48, the extra copies drawn behind and darkened.
     */
    static void item(Gfx g, Identifier tex, float x, float bottom, double wide, double tall, int count) {
        if (wide <= 0.001 || tall <= 0.001) return;
        // 2 to 16 give two copies, 17 to 32 three, 33 to 48 four, more five; zero or less gives
        // one.
        int copies = count <= 1 ? 1 : count <= 16 ? 2 : count <= 32 ? 3 : count <= 48 ? 4 : 5;
        g.pushTranslate(x, bottom);
        g.scale((float) (wide * 1.5), (float) (tall * 1.5));
        // Extra copies draw farthest first, using at most the four COPIES offsets.
        for (int i = copies - 2; i >= 0; i--) {
            // Dividing by 1.5 cancels the 1.5 scale, so an offset moves wide times its value.
            g.pushTranslate(COPIES[i][0] / 1.5f, COPIES[i][1] / 1.5f);
            g.blit(tex, -8, -16, 0, 0, 16, 16, 16, 16, 0xFFB4ACB4);
            g.pop();
        }
        g.blit(tex, -8, -16, 0, 0, 16, 16, 16, 16, 0xFFFFFFFF); // bottom-centred
        g.pop();
    }

    /** The dark oval an object casts on the ground: size fits its footprint, opacity its height. */
    static void groundShadow(Gfx g, float x, float y, float size, double height) {
        float a = g.alpha;
        // The shadow is fully dark at height 0 and gone from about 1.43 up.
        g.alpha *= (float) Math.max(0, Math.min(1, 1 - height * 0.7));
        g.pushTranslate(x, y);
        g.scale(size / 2, size / 2);
        g.blit(ITEM_SHADOW, -32, -16, 0, 0, 64, 32, 64, 32, 0xFFFFFFFF);
        g.pop();
        g.alpha = a;
    }

    /** A caption of up to two lines, centred along the bottom of the box. */
    static void note(Gfx g, int x, int y, int w, int h, String line) {
        List<String> lines = Rows.wrap(g, line, w - 8, 2);
        // Lines are 10 px tall, stacked up from 3 px above the box bottom.
        int top = y + h - 3 - lines.size() * 10;
        for (int i = 0; i < lines.size(); i++)
            g.vanilla(lines.get(i), x + (w - g.vanillaWidth(lines.get(i))) / 2,
                    top + i * 10 + 1, 0xFFF0A566, true);
    }
}
