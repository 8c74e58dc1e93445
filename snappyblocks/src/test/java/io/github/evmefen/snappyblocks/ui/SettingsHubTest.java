/*
 * Drives the settings hub the way the game would: each test deletes the saved JSON, runs the
 * client entrypoint, has Mod Menu's factory build the hub over a placeholder parent, and makes the
 * hub the current screen. Interaction goes only through the hub's render, mouseClicked and
 * keyPressed. Targets are found by where render drew their translated text, so a click lands on
 * whatever shows that text. Results are checked both on the live Config and in the file it was
 * saved to. The last two tests drive preview scenes directly with hand-built frame contexts.
 */
package io.github.evmefen.snappyblocks.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.profetsettings.Preview;
import io.github.evmefen.profetsettings.Skin;
import io.github.evmefen.snappyblocks.ConfigScreens;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.platform.fabric.FabricEntry;
import io.github.evmefen.snappyblocks.platform.fabric.ModMenuEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The settings hub as Mod Menu opens it, over the mod started as the loader starts it. */
class SettingsHubTest {
    /**
     * Kept as a field so the Escape check can compare the current screen with this exact instance.
     */
    private final Screen parent = new Screen(Component.literal("Mods")) { };
    private Screen hub;

    @BeforeEach
    void start() throws IOException {
        // Removing the file first means saved() can only read what this test caused to be written.
        Files.deleteIfExists(file());
        // Started in launch order: the client entrypoint first, then Mod Menu's factory builds the
        // hub over the parent.
        new FabricEntry().onInitializeClient();
        hub = new ModMenuEntry().getModConfigScreenFactory().create(parent);
        // Made current so that closing the hub can be checked by reading back which screen is
        // shown.
        Minecraft.getInstance().setScreen(hub);
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("snappy_blocks.json");
    }

    private static JsonObject saved() throws IOException {
        // Reads the whole file on each call, so it reflects the latest save; Files.readString
        // throws if nothing has been saved yet.
        return JsonParser.parseString(Files.readString(file())).getAsJsonObject();
    }

    private List<GuiGraphics.Draw> render(double mouseX, double mouseY) {
        // A fresh GuiGraphics each call, so the list holds only this frame's draws.
        GuiGraphics graphics = new GuiGraphics();
        // Passing the mouse position also makes the hub remember it, and keyPressed uses that
        // position to find the hovered row.
        hub.render(graphics, (int) mouseX, (int) mouseY, 0);
        return graphics.draws;
    }

    /** Where the hub drew the text of a translation key (or of a plain text, which reads as itself). */
    private GuiGraphics.Draw text(String key) {
        // The point -1, -1 lies left of every row and above the tabs, so nothing is hovered. The
        // first matching draw wins, and orElseThrow fails the test if the text was never drawn.
        return render(-1, -1).stream().filter(d -> d.what().equals(I18n.get(key))).findFirst().orElseThrow();
    }

    private void click(String key) {
        GuiGraphics.Draw at = text(key);
        // One pixel in from the text's top-left corner lands inside its row, tab or button. The
        // assertion fails if the hub reports the click as unhandled.
        assertTrue(hub.mouseClicked(at.x() + 1, at.y() + 1, 0));
    }

    private static long drawn(List<GuiGraphics.Draw> draws, int color) {
        // Only text draws count, so a fill in the same colour is never mistaken for a row.
        return draws.stream().filter(d -> d.kind().equals("text") && d.color() == color).count();
    }

    @Test
    void modMenuOpensTheHubWithItsGroupsRowsReportLinkAndWayBack() {
        assertTrue(ConfigScreens.isConfigScreen(hub));
        // Each group's tab title is drawn in the group colour, so counting those draws counts the
        // groups.
        List<GuiGraphics.Draw> tabs = render(-1, -1).stream().filter(d -> d.color() == Skin.GROUP).toList();
        assertEquals(4, tabs.size());
        long rows = 0;
        for (GuiGraphics.Draw tab : tabs) {
            // A tab click opens that group, and only the open group's rows are drawn. Each pass
            // therefore counts one group's value cells, and the sum covers every row.
            hub.mouseClicked(tab.x() + 1, tab.y() + 1, 0);
            rows += drawn(render(-1, -1), Skin.VALUE);
        }
        assertEquals(18, rows);
        click("Report a problem");
        // URLEncoder turns spaces into plus signs, so the pattern looks for the mod name and the
        // shader pack line of the diagnostics inside the encoded body.
        assertTrue(Util.getPlatform().opened.getLast()
                .matches("https://github.com/EvmeFen/snappy-blocks/issues/new\\?body=Snappy\\+Blocks.*Shader\\+pack\\+active.*"));
        // 256 is the Escape key code the hub closes on.
        hub.keyPressed(256, 0, 0);
        assertSame(parent, Minecraft.getInstance().gui.screen());
    }

    @Test
    void aClickOnARowChangesConfigAndTheFile() throws IOException {
        // The enabled row is in the first group, which the hub opens on, so no tab click is
        // needed. One forward step turns it off, and the change is written to the file at once.
        click("snappy_blocks.setting.enabled");
        assertFalse(Config.get().enabled);
        assertFalse(saved().get("enabled").getAsBoolean());
        // The choice starts on "pop", the first style after "off".
        click("snappy_blocks.group.blocks");
        click("snappy_blocks.setting.popStyle");
        assertEquals("twirl", Config.get().popStyle);
        assertEquals("twirl", saved().get("popStyle").getAsString());
    }

    @Test
    void aPresetResetsEverySettingThenAppliesItsValues() throws IOException {
        click("snappy_blocks.group.particles");
        // This click turns cubes on, which gives the preset a changed value to undo.
        click("snappy_blocks.setting.cubes");
        assertTrue(Config.get().cubes);
        // Presets are drawn under every group, so the button can be reached from the particles
        // tab. Cubes returning to false while intensity becomes 130 shows both the reset and the
        // preset's own values.
        click("snappy_blocks.preset.lively");
        assertFalse(Config.get().cubes);
        assertEquals(130, Config.get().intensity);
        assertFalse(saved().get("cubes").getAsBoolean());
        assertEquals(130, saved().get("intensity").getAsInt());
    }

    @Test
    void aHoveredRowOrPresetDrawsItsPreviewScene() {
        // This texture is drawn only while a preview scene is on screen, so finding it shows that
        // a scene rendered.
        String backdrop = "snappy_blocks:textures/gui/preview/glow.png";
        // With nothing hovered there is no scene and so no backdrop.
        assertFalse(render(-1, -1).stream().anyMatch(d -> d.what().equals(backdrop)));
        click("snappy_blocks.group.blocks");
        for (String key : List.of("snappy_blocks.setting.popStyle", "snappy_blocks.preset.lively")) {
            GuiGraphics.Draw at = text(key);
            // Rendering with the mouse on the label hovers that row or preset. The key doubles as
            // the failure message.
            assertTrue(render(at.x() + 1, at.y() + 1).stream().anyMatch(d -> d.what().equals(backdrop)), key);
        }
    }

    /** Switching the place or landing style restarts the preview loop, as the other settings do. */
    @Test
    void switchingPopOrLandingStyleRestartsThePreview() {
        SnappyScene scene = new PopScene();
        Ctx.Sz sz = new Ctx.Sz(1);
        // The first call starts the loop at 1000 ms.
        scene.time(new Ctx(1000, sz), 3000);
        // At 1500 ms the scene is therefore 500 ms into its 3000 ms period.
        assertEquals(500, scene.time(new Ctx(1500, sz), 3000));
        Config.get().popStyle = "twirl";
        // A new pop style restarts the loop: 100 ms later it gives 0 instead of 600.
        assertEquals(0, scene.time(new Ctx(1600, sz), 3000));
        Config.get().landingStyle = "hop";
        // The landing style does the same, another 100 ms on.
        assertEquals(0, scene.time(new Ctx(1700, sz), 3000));
    }

    /** A saved preset's preview plays with the preset's own styles, then hands the live ones back. */
    @Test
    void aPresetPreviewPlaysWithThePresetsStyles() {
        List<String> seen = new ArrayList<>();
        // Records the live Config's five style values at the moment it is drawn, which shows what
        // PresetScene put in place for the frame.
        Preview inner = new Preview() {
            @Override
            public void render(Gfx g, Ctx c, int x, int y, int w, int h) {
                Config live = Config.get();
                seen.addAll(List.of(live.popStyle, live.landingStyle, live.pulseStyle, live.breakStyle, live.placeEffect));
            }
        };
        // Rendered once with a null Gfx, which the recording preview never touches.
        new PresetScene(inner, Map.of("popStyle", "drop", "landingStyle", "hop", "pulseStyle", "wobble",
                "breakStyle", "twirl", "placeEffect", "poof")).render(null, new Ctx(0, new Ctx.Sz(1)), 0, 0, 100, 100);
        assertEquals(List.of("drop", "hop", "wobble", "twirl", "poof"), seen);
        // Checked after render returns: the live config holds pop again, not the preset's drop.
        assertEquals("pop", Config.get().popStyle);
    }
}
