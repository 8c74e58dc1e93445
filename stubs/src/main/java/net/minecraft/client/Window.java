// Stand-in for Minecraft's Window (no registry serves Minecraft): a fixed GUI size.
package net.minecraft.client;

public class Window {
    public int guiScaledWidth = 427;
    public int guiScaledHeight = 240;

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }
}
