// Stand-in for Minecraft's I18n (no registry serves Minecraft): English texts from each loaded
// mod's assets/<mod id>/lang/en_us.json on the classpath; a key with no text reads as itself.
package net.minecraft.client.resources.language;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class I18n {
    private static Map<String, String> texts;

    private I18n() {
    }

    public static String get(String key, Object... args) {
        if (texts == null) texts = load();
        // If the text's format doesn't fit the arguments, String.format throws
        // IllegalFormatException here. The game's I18n catches that and returns a format-error
        // text instead.
        return String.format(texts.getOrDefault(key, key), args);
    }

    private static Map<String, String> load() {
        Map<String, String> all = new HashMap<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            String file = "/assets/" + mod.getMetadata().getId() + "/lang/en_us.json";
            try (InputStream in = I18n.class.getResourceAsStream(file)) {
                if (in != null) all.putAll(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() { }.getType()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return all;
    }
}
