// Stand-in for Minecraft's Screen (no registry serves Minecraft): a titled screen; the game calls
// removed() when it goes away, init() with the GUI size when it opens, then render(), mouseClicked()
// and keyPressed() as the player draws and acts on it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    public void removed() {
    }

    public int width;
    public int height;

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    /**
     * Always false here; Minecraft's Screen closes on Escape and moves focus on Tab, returning
     * true.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
}
