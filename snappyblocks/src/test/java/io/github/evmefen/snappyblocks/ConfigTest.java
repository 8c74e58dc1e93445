/*
 * Writes snappy_blocks.json into the loader's config directory, runs the Fabric client entrypoint
 * or the client tick, and checks Config and Tune as loaded, along with what is written back to the
 * file. The file is shared between tests, so the tests that depend on its contents write it first.
 */
package io.github.evmefen.snappyblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.evmefen.snappyblocks.platform.fabric.FabricEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The config as the client entrypoint loads it, and as the client tick reloads it. */
class ConfigTest {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("snappy_blocks.json");

    private static JsonObject onDisk() throws Exception {
        return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
    }

    @Test
    void entrypointLoadsClampsKeepsUnknownKeysAndWritesBack() throws Exception {
        Files.createDirectories(FILE.getParent());
        // 999 is over the range and comes back as 150, and the unknown key must survive the
        // rewrite.
        Files.writeString(FILE, "{\"intensity\": 999, \"popStyle\": \"twirl\", \"fromANewerVersion\": 7}");

        new FabricEntry().onInitializeClient();

        assertEquals(150, Config.get().intensity);
        assertEquals("twirl", Config.get().popStyle);
        assertTrue(Config.get().enabled, "a key absent from the file keeps its default");
        JsonObject disk = onDisk();
        assertEquals(150, disk.get("intensity").getAsInt());
        assertEquals(7, disk.get("fromANewerVersion").getAsInt());
        assertTrue(disk.getAsJsonObject("tune").has(Tune.POP_START), "defaults are written back");
    }

    @Test
    void unreadableFileFallsBackToDefaults() throws Exception {
        Files.createDirectories(FILE.getParent());
        // A string stands where intensity wants a number: the load falls back, and intensity reads
        // as its default 100.
        Files.writeString(FILE, "{\"intensity\": \"loud\"}");

        new FabricEntry().onInitializeClient();

        assertEquals(100, Config.get().intensity);
    }

    @Test
    void handEditIsReloadedByTheClientTick() throws Exception {
        new FabricEntry().onInitializeClient();
        Files.writeString(FILE, "{\"calm\": true}");
        // Set 5000 ms past what the write left, so the file's time is surely later than the one
        // seen at load.
        Files.setLastModifiedTime(FILE, FileTime.fromMillis(Files.getLastModifiedTime(FILE).toMillis() + 5000));

        // Forty ticks leave the reload room to run; which tick picks up the edit is not pinned.
        for (int i = 0; i < 40; i++) SnappyBlocks.onClientTick(Minecraft.getInstance());

        assertTrue(Config.get().calm);
    }

    @Test
    void tuneKnobsComeFromThePropertyThenTheConfigThenTheDefault() throws Exception {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "{\"tune\": {\"pop.peak\": 1.5}}");
        new FabricEntry().onInitializeClient();

        // 1.5 comes from the file; POP_START is set in neither place, so it reads the default 0.7.
        assertEquals(1.5, Tune.get(Tune.POP_PEAK));
        assertEquals(0.7, Tune.get(Tune.POP_START));
        // The system property outranks the file's value.
        System.setProperty("snappy_blocks.tune.pop.peak", "2.0");
        try {
            assertEquals(2.0, Tune.get(Tune.POP_PEAK));
        } finally {
            // Cleared so that Tune reads in other tests see the config again.
            System.clearProperty("snappy_blocks.tune.pop.peak");
        }
    }
}
