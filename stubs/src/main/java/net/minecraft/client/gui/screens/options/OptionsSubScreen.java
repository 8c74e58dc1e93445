// Stand-in for Minecraft's OptionsSubScreen (no registry serves Minecraft): an options page that
// lists the options its subclass adds.
package net.minecraft.client.gui.screens.options;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    protected final OptionsList list = new OptionsList();

    public OptionsSubScreen(Screen parent, Options options, Component title) {
        super(title);
        this.lastScreen = parent;
        this.options = options;
    }

    /**
     * Nothing here calls addOptions; Minecraft's OptionsSubScreen calls it while the screen
     * initialises.
     */
    protected abstract void addOptions();

    public static class OptionsList {
        public final List<OptionInstance<?>> options = new ArrayList<>();

        public void addSmall(OptionInstance<?>... more) { options.addAll(List.of(more)); }
    }
}
