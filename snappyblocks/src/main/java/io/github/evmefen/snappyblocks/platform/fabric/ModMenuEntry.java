package io.github.evmefen.snappyblocks.platform.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import io.github.evmefen.snappyblocks.ConfigScreens;

/** Fabric entrypoint so Mod Menu can open our config GUI. */
public final class ModMenuEntry implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu calls this with the parent screen whenever the config GUI opens.
        return ConfigScreens::create;
    }
}
