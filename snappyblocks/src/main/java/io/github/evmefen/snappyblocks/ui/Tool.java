package io.github.evmefen.snappyblocks.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.snappyblocks.SnappyBlocks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix3x2f;

/** The tool swung in the preview scenes: the copper item's texture read
 * once and drawn as an extruded model — a side face for every exposed
 * texel edge, plus the front face — posed by a recorded swing and tinted
 * by each face's normal against a fixed light. */
final class Tool {

    private static final String METAL = "copper";

    private final Identifier texture;
    private final boolean turned;
    private boolean read;
    private int size;
    private boolean[] solid;

    private static final float PIVOT_X = 24.4f, PIVOT_Y = 10.4f, PIVOT_Z = -4.6f;
    private static final float GRIP_X = 2.5f, GRIP_Y = 13.5f;
    /** Half the tool's thickness, in model units. */
    private static final float HALF = 0.6f;
    /** The light direction used for face tinting. */
    private static final float[] LIGHT = {0.239f, 0.813f, 0.526f};

    /**
     * @param item   the item texture: "copper_pickaxe" or "copper_axe"
     * @param turned whether the texture is laid out turned (the axe's is;
     *               the pickaxe's isn't)
     */
    private Tool(String item, boolean turned) {
        this.texture = SnappyScene.itemTex(item);
        this.turned = turned;
    }

    static Tool pickaxe() {
        return new Tool("copper_pickaxe", false);
    }

    static Tool axe() {
        return new Tool("copper_axe", true);
    }

    /** Reads the texture's opaque mask and the recorded motion once. */
    private void load() {
        // Set before reading, so a failed read is not retried every frame; draw then finds solid
        // null and returns.
        read = true;
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        try (InputStream in = rm.getResourceOrThrow(texture).open();
                NativeImage img = NativeImage.read(in)) {
            // A non-square texture is cut to its smaller side; the mask is always size by size.
            size = Math.min(img.getWidth(), img.getHeight());
            solid = new boolean[size * size];
            for (int v = 0; v < size; v++)
                for (int u = 0; u < size; u++)
                    solid[v * size + u] = pixel(img, u, v) >>> 24 > 127;
        } catch (IOException e) {
            SnappyBlocks.LOG.warn("Preview tool {} not read: {}", texture, e.toString());
            solid = null;
        }
        // The swing is static and shared by both tools. A failed read leaves it null, so the next
        // tool's load tries again.
        if (motion == null) motion = motion();
    }

    private static int pixel(NativeImage img, int u, int v) {
        return img.getPixel(u, v);
    }

    /** The recorded swing: one 3x4 transform (12 floats) per frame,
     * read from swing.json; null if it can't be read. */
    private static float[][] motion;
    private static float[][] motion() {
        Identifier id = Identifier.tryParse("snappy_blocks:preview/swing.json");
        try (Reader r = new InputStreamReader(
                Minecraft.getInstance().getResourceManager()
                        .getResourceOrThrow(id).open(), StandardCharsets.UTF_8)) {
            JsonArray arr = JsonParser.parseReader(r).getAsJsonObject()
                    .getAsJsonArray("frames");
            // Each frame must hold at least 12 numbers; extra numbers are ignored.
            float[][] out = new float[arr.size()][12];
            for (int f = 0; f < out.length; f++)
                for (int i = 0; i < 12; i++)
                    out[f][i] = arr.get(f).getAsJsonArray().get(i).getAsFloat();
            return out;
        } catch (IOException e) {
            SnappyBlocks.LOG.warn("Preview swing not read: {}", e.toString());
            return null;
        }
    }

    /** One sheared blit: its sort depth, the affine from texels to
     * screen, the texture rectangle and the tint. */
    private record Face(float depth, Matrix3x2f pose,
            int u, int v, int w, int h, int tint) {}

    /** Draws the tool at the given swing frame: the visible side faces
     * of every solid texel, sorted far to near, then the front face. */
    void draw(Gfx g, int boxX, int boxY, int frame) {
        if (!read) load();
        if (solid == null || motion == null) return;
        // Frames past the end hold the last pose.
        float[] m = motion[Math.min(frame, motion.length - 1)];

        List<Face> sides = new ArrayList<>();
        for (int t = 0; t < size; t++)
            for (int s = 0; s < size; s++) {
                if (!solid(s, t)) continue;
                // A side is emitted only toward an empty or out-of-mask neighbour, so edge texels
                // always get their outer sides.
                if (!solid(s, t - 1)) side(sides, m, boxX, boxY, s, t, s, t, s + 1, t, 0, -1);
                if (!solid(s, t + 1)) side(sides, m, boxX, boxY, s, t, s, t + 1, s + 1, t + 1, 0, 1);
                if (!solid(s - 1, t)) side(sides, m, boxX, boxY, s, t, s, t, s, t + 1, -1, 0);
                if (!solid(s + 1, t)) side(sides, m, boxX, boxY, s, t, s + 1, t, s + 1, t + 1, 1, 0);
            }
        // Painter order, far to near.
        sides.sort(Comparator.comparingDouble(Face::depth));
        for (Face f : sides) blit(g, f);

        // The front face, on whichever side faces the camera.
        float front = seen(m, 0, 0, 1) > 0 ? HALF : -HALF;
        int tint = tint(m, 0, 0, front > 0 ? 1 : -1);
        float[] o = screen(m, boxX, boxY, 0, 0, front);
        float[] a = screen(m, boxX, boxY, size, 0, front);
        float[] b = screen(m, boxX, boxY, 0, size, front);
        // Depth 0 is never sorted; the front face is always drawn last, over every side.
        blit(g, new Face(0, pose(o, a, b, size, size), 0, 0, size, size, tint));
    }

    private boolean solid(int s, int t) {
        // Bounds are checked first, so neighbours outside the mask read as empty rather than
        // indexing out of range.
        return s >= 0 && t >= 0 && s < size && t < size && solid[t * size + s];
    }

    /** One side quad of texel (s,t) spanning texture-space corners
     * (s0,t0)-(s1,t1), if its normal faces the camera; depth is the
     * projected depth averaged over all four corners. */
    private void side(List<Face> out, float[] m, int boxX, int boxY,
            int s, int t, int s0, int t0, int s1, int t1, int ds, int dt) {
        // The model normal follows screen()'s mapping. Unturned, x falls as s grows, so the normal
        // is negated; turned, s and t swap and both axes grow.
        float nx = turned ? dt : -ds, ny = turned ? ds : -dt;
        // Sides facing away are dropped; this is the only culling.
        if (seen(m, nx, ny, 0) <= 0) return;
        float[] o = screen(m, boxX, boxY, s0, t0, -HALF);
        float[] a = screen(m, boxX, boxY, s1, t1, -HALF);
        float[] b = screen(m, boxX, boxY, s0, t0, HALF);
        // The fourth corner of the parallelogram is a + b - o, so this averages all four corners.
        float depth = (o[2] + a[2] + b[2] + (a[2] + b[2] - o[2])) / 4f;
        out.add(new Face(depth, pose(o, a, b, 1, 1), s, t, 1, 1,
                tint(m, nx, ny, 0)));
    }

    /** Projects source texel (s,t) at model depth z through the swing
     * transform to screen x, y and a depth for sorting. */
    private float[] screen(float[] m, int boxX, int boxY, float s, float t, float z) {
        // Texel to model units (16 across), turned for the axe.
        float k = 16f / size;
        // k scales texels to 16 model units: a 16-wide texture gives k = 1, a 32-wide one 0.5.
        float u = turned ? 16 - t * k : s * k;
        float v = turned ? 16 - s * k : t * k;
        float x = 26.9f - u;
        float y = 23.9f - v;
        float zz = PIVOT_Z + z;
        float wx = m[0] * x + m[1] * y + m[2] * zz + m[3];
        float wy = m[4] * x + m[5] * y + m[6] * zz + m[7];
        float wz = m[8] * x + m[9] * y + m[10] * zz + m[11];
        // Sort depth weighs wx, wy and wz as 1, 0.8 and 1, the same weights seen() uses, so
        // culling and painter order agree.
        return new float[] {
                boxX + Diorama.AX + (wx - wz) * 2.0f,
                boxY + Diorama.AY + wx + wz - wy * 2.5f,
                wx + 0.8f * wy + wz
        };
    }

    /** How far a normal, turned by the swing's rotation, points at the
     * camera. */
    private static float seen(float[] m, float nx, float ny, float nz) {
        // Only the rotation entries are used; a normal ignores the swing's translation.
        return (m[0] * nx + m[1] * ny + m[2] * nz) + 0.8f * (m[4] * nx + m[5] * ny + m[6] * nz)
                + (m[8] * nx + m[9] * ny + m[10] * nz);
    }

    /** The face color for a normal: the turned normal against LIGHT,
     * blended per channel between a shade and a lit color. */
    private static int tint(float[] m, float nx, float ny, float nz) {
        float x = m[0] * nx + m[1] * ny + m[2] * nz;
        float y = m[4] * nx + m[5] * ny + m[6] * nz;
        float z = m[8] * nx + m[9] * ny + m[10] * nz;
        // Brightness from the light direction, clamped to 0..1.
        float g = Math.max(0f, Math.min(1f, (x * LIGHT[0] + y * LIGHT[1] + z * LIGHT[2]) * 1.15f));
        int r = channel(0.70f, 1.12f, g);
        int gr = channel(0.64f, 1.07f, g);
        int b = channel(0.74f, 1.0f, g);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    /** One color channel, blended from base to ceiling by g and capped
     * at 255. */
    private static int channel(float base, float ceiling, float g) {
        // At g = 0 the red base gives round(0.70 * 255) = 179; at g = 1 its 1.12 caps to 255.
        return Math.round(255 * Math.min(1f, base + (ceiling - base) * g));
    }

    /** The affine mapping texel (0,0)/(w,0)/(0,h) to screen o/a/b. */
    private static Matrix3x2f pose(float[] o, float[] a, float[] b, int w, int h) {
        // Columns are per texel, so w and h scale a whole-texture span down to one texel step;
        // side faces pass 1.
        return new Matrix3x2f(
                (a[0] - o[0]) / w, (a[1] - o[1]) / w,
                (b[0] - o[0]) / h, (b[1] - o[1]) / h,
                o[0], o[1]);
    }

    private void blit(Gfx g, Face f) {
        // Push and pop keep each face's transform from leaking into the next.
        g.push();
        g.mul(f.pose());
        // A mirrored transform (negative determinant) would blit the
        // face inside out; undo it and start from the mirrored corner.
        boolean mirrored = f.pose().determinant() < 0;
        if (mirrored) {
            g.translate(f.w(), 0);
            g.scale(-1, 1);
        }
        g.blit(texture, 0, 0, mirrored ? f.u() + f.w() : f.u(), f.v(),
                f.w(), f.h(), mirrored ? -f.w() : f.w(), f.h(), size, size, f.tint());
        g.pop();
    }
}
