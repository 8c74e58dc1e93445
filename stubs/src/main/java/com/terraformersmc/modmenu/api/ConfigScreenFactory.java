// Stand-in for Mod Menu's ConfigScreenFactory (no registry serves Mod Menu): makes a mod's
// settings screen over its parent.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
