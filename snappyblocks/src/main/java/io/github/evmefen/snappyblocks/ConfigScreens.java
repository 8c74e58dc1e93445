/*
 * Builds and recognises the settings screen through ProfetSettings under the "snappy_blocks" id;
 * isConfigScreen passes no id along, leaving the match to ProfetSettings.
 */
package io.github.evmefen.snappyblocks;

import io.github.evmefen.profetsettings.ProfetSettings;

import net.minecraft.client.gui.screens.Screen;

/** The settings screen, drawn by ProfetSettings. */
public final class ConfigScreens {

    private ConfigScreens() {
    }

    public static Screen create(Screen parent) {
        return ProfetSettings.screen(parent, "snappy_blocks");
    }

    public static boolean isConfigScreen(Screen screen) {
        return ProfetSettings.isScreen(screen);
    }
}
