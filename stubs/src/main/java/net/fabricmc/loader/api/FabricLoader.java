// Stand-in for Fabric Loader's FabricLoader (no registry serves Fabric Loader): the mods are read
// from the fabric.mod.json files on the classpath; the config folder is the system property
// fabric.configDir, else config/ under the working folder.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() {
        // The system property wins here, and without it the folder is config under the working
        // folder; Fabric Loader gives the config folder inside the game directory.
        String dir = System.getProperty("fabric.configDir");
        return dir != null ? Path.of(dir) : Path.of("config").toAbsolutePath();
    }

    public boolean isModLoaded(String id) {
        return getAllMods().stream().anyMatch(m -> m.getMetadata().getId().equals(id));
    }

    /** Read anew on each call, so a run can change the classpath's mods. */
    public Collection<ModContainer> getAllMods() {
        List<ModContainer> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    mods.add(new ModContainer(json));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }
}
