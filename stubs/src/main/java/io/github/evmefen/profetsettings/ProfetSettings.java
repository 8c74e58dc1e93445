// Replacement for the maker's settings library (no registry serves it), written from its callers:
// each mod registers a factory for its settings, and Mod Menu's entrypoint opens them in the hub.
package io.github.evmefen.profetsettings;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;

/** The registered mods and the way into their settings hub. */
public final class ProfetSettings {
    private static final Map<String, Supplier<ModDef>> MODS = new HashMap<>();

    private ProfetSettings() {
    }

    /** Keeps the factory; it runs each time the hub opens, once translations are loaded. */
    public static void register(String id, Supplier<ModDef> def) {
        MODS.put(id, def);
    }

    /** The hub for one registered mod, built fresh from its factory. */
    public static Screen screen(Screen parent, String modId) {
        return new ProfetSettingsScreen(parent, MODS.get(modId).get());
    }

    public static boolean isScreen(Screen screen) {
        return screen instanceof ProfetSettingsScreen;
    }

    /** The version the loader gives for the mod. */
    public static String modVersion(String modId) {
        return FabricLoader.getInstance().getAllMods().stream().filter(m -> m.getMetadata().getId().equals(modId))
                .findFirst().orElseThrow().getMetadata().getVersion();
    }
}
