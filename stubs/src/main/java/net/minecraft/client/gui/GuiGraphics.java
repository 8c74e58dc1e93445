// Stand-in for Minecraft's GuiGraphics (no registry serves Minecraft): draws no pixels; it keeps
// each draw, placed through the current pose, in a list a run can read back.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphics {
    /** One draw: its kind, what it drew (texture, sprite, item or text), where its corner lands, its size and colour. */
    public record Draw(String kind, String what, float x, float y, int w, int h, int color) {
    }

    public final List<Draw> draws = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() { return pose; }

    private void add(String kind, Object what, int x, int y, int w, int h, int color) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        draws.add(new Draw(kind, String.valueOf(what), at.x, at.y, w, h, color));
    }

    /**
     * Corners are recorded as given, so x1 below x0 gives a negative width; Minecraft's fill swaps
     * them first.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) { add("fill", "", x0, y0, x1 - x0, y1 - y0, color); }

    /**
     * Only the texture, corner, drawn size and colour are recorded; u, v, region and texture size
     * are dropped.
     */
    public void blit(Identifier texture, int x, int y, float u, float v, int w, int h, int regionW, int regionH,
            int textureW, int textureH, int color) {
        add("blit", texture, x, y, w, h, color);
    }

    public void blitSprite(Identifier sprite, int x, int y, int w, int h, int color) { add("sprite", sprite, x, y, w, h, color); }

    public void renderItem(ItemStack stack, int x, int y) { add("item", stack, x, y, 16, 16, -1); }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { add("decorations", stack, x, y, 16, 16, -1); }

    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        add("text", text, x, y, font.width(text), font.lineHeight, color);
    }
}
