// Stand-in for Minecraft's Screen (no registry serves Minecraft): a titled screen; the game calls
// removed() when it goes away.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    public void removed() {
    }
}
