package io.github.evmefen.snappyblocks.burst;

import com.mojang.blaze3d.platform.NativeImage;

import io.github.evmefen.snappyblocks.SnappyBlocks;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * The three dust sprite sheets, loaded into dynamic textures. A sheet that fails to load
 * spawns no dust.
 */
public final class DustArt {
    public enum Sheet {
        POOF("poof", 8),
        WISP("wisp", 4),
        RING("ring", 8);

        public final String file;
        public final int frames; // frames side by side in one horizontal strip

        Sheet(String name, int frames) {
            this.file = "textures/particle/dust_" + name + ".png";
            this.frames = frames;
        }

        /** Frame index for normalised age, clamped to the sheet. */
        public int frame(double u) {
            // u = 1 would give frames, so it is clamped to the last frame.
            return Math.max(0, Math.min(this.frames - 1, (int) (u * this.frames)));
        }
    }

    private static final Map<Sheet, Boolean> LOADED = new HashMap<>();

    private DustArt() {
    }

    public static Identifier id(Sheet s) {
        // The id comes from the lower-case enum name, separate from the file path.
        return Identifier.parse("snappy_blocks:dust/" + s.name().toLowerCase(Locale.ROOT));
    }

    /** True once the sheet is registered; loads on first request, one attempt per process. */
    static boolean ready(Sheet s) {
        // A failure is cached too, so an unreadable sheet is not retried.
        Boolean done = LOADED.get(s);
        if (done != null) {
            return done;
        }
        boolean ok = false;
        try (InputStream in = DustArt.class.getResourceAsStream("/assets/snappy_blocks/" + s.file)) {
            if (in == null) {
                // A missing resource is turned into an exception so it is logged the same way as a
                // bad read.
                throw new IOException("not in the jar");
            }
            NativeImage image = NativeImage.read(in);
            Minecraft.getInstance().getTextureManager().register(id(s),
                    new DynamicTexture(() -> "Snappy Blocks " + s.file, image));
            ok = true;
        } catch (IOException | RuntimeException e) {
            SnappyBlocks.LOG.warn("Snappy Blocks: dust texture {} unreadable ({})", s.file, e.toString());
        }
        LOADED.put(s, ok);
        return ok;
    }
}
