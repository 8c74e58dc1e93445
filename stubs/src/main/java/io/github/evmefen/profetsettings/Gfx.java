// Replacement for the maker's settings library (no registry serves it), written from its callers:
// the drawing context the hub and its scenes draw through, over the game's GUI graphics.
package io.github.evmefen.profetsettings;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;

/** Draws through GuiGraphics under its pose stack, with every colour's alpha multiplied by {@link #alpha}. */
public final class Gfx {
    private final GuiGraphics gui;
    private final Font font;
    public float alpha = 1;

    Gfx(GuiGraphics gui, Font font) {
        this.gui = gui;
        this.font = font;
    }

    private int fade(int argb) {
        return Skin.argb(Math.round((argb >>> 24) * Math.clamp(alpha, 0, 1)), argb);
    }

    public void push() {
        gui.pose().pushMatrix();
    }

    public void pop() {
        gui.pose().popMatrix();
    }

    public void pushTranslate(float x, float y) {
        push();
        translate(x, y);
    }

    /** Pushes a scale about the point (px, py). */
    public void pushScale(float px, float py, float sx, float sy) {
        pushTranslate(px, py);
        scale(sx, sy);
        translate(-px, -py);
    }

    public void translate(float x, float y) {
        gui.pose().translate(x, y);
    }

    public void scale(float x, float y) {
        gui.pose().scale(x, y);
    }

    public void rotate(float radians) {
        gui.pose().rotate(radians);
    }

    public void mul(Matrix3x2f m) {
        gui.pose().mul(m);
    }

    /** A w by h patch of the texture from (u, v), drawn at its own size. */
    public void blit(Identifier tex, int x, int y, float u, float v, int w, int h, int texW, int texH, int argb) {
        blit(tex, x, y, u, v, w, h, w, h, texW, texH, argb);
    }

    /** A regionW by regionH patch from (u, v) stretched over w by h; a negative region width mirrors. */
    public void blit(Identifier tex, int x, int y, float u, float v, int w, int h, int regionW, int regionH,
            int texW, int texH, int argb) {
        gui.blit(tex, x, y, u, v, w, h, regionW, regionH, texW, texH, fade(argb));
    }

    public void rect(int x, int y, int w, int h, int argb) {
        gui.fill(x, y, x + w, y + h, fade(argb));
    }

    public void sprite(Identifier id, int x, int y, int w, int h, int argb) {
        gui.blitSprite(id, x, y, w, h, fade(argb));
    }

    public void item(ItemStack stack, int x, int y) {
        gui.renderItem(stack, x, y);
    }

    public void itemDecorations(ItemStack stack, int x, int y) {
        gui.renderItemDecorations(font, stack, x, y);
    }

    /** Text in the game's font. */
    public void vanilla(String text, int x, int y, int argb, boolean shadow) {
        gui.drawString(font, text, x, y, fade(argb), shadow);
    }

    public int vanillaWidth(String text) {
        return font.width(text);
    }

    /** A key's name in a box centred on {@code centreX}, lit while pressed, its text scaled by {@code fs}. */
    public void binding(KeyMapping key, float centreX, int y, float fs, boolean pressed) {
        String name = key.getTranslatedKeyMessage().getString();
        int w = Math.round(vanillaWidth(name) * fs) + 8;
        rect(Math.round(centreX - w / 2f), y, w, Math.round(font.lineHeight * fs) + 4,
                pressed ? Skin.KEY_DOWN : Skin.KEY);
        pushScale(centreX, y + 2, fs, fs);
        vanilla(name, Math.round(centreX - vanillaWidth(name) / 2f), y + 2, Skin.ROW, false);
        pop();
    }
}
