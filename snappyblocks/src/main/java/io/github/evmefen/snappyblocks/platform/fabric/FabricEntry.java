/*
 * Starts the shared client logic with this class as its Platform, and answers the platform's
 * questions about the loader, config folder and loaded mods through FabricLoader.
 */
package io.github.evmefen.snappyblocks.platform.fabric;

import io.github.evmefen.snappyblocks.SnappyBlocks;
import io.github.evmefen.snappyblocks.platform.Platform;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/** Fabric/Quilt client initializer: bootstraps shared client logic with this platform. */
public final class FabricEntry implements ClientModInitializer, Platform {

    @Override
    public void onInitializeClient() {
        SnappyBlocks.init(this);
    }

    @Override public String loader() {
        // Returns "quilt" when a mod with id quilt_loader is present, otherwise "fabric".
        return FabricLoader.getInstance().isModLoaded("quilt_loader") ? "quilt" : "fabric";
    }

    @Override public Path configDir() { return FabricLoader.getInstance().getConfigDir(); }

    @Override public boolean isModLoaded(String modId) { return FabricLoader.getInstance().isModLoaded(modId); }

    @Override public List<ModInfo> mods() {
        // Maps each loaded mod's metadata id and name into a ModInfo, collected into an
        // unmodifiable list.
        return FabricLoader.getInstance().getAllMods().stream()
                .map(m -> new ModInfo(m.getMetadata().getId(), m.getMetadata().getName())).toList();
    }
}
