// Stand-in for Minecraft's Font (no registry serves Minecraft): every character is 6 pixels wide
// and a line 9 high, in place of the game's glyph widths.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text.length() * 6; }
}
