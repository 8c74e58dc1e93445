// Replacement for the maker's settings library (no registry serves it), written from its callers:
// the settings hub, a game screen that lists a mod's rows and previews the hovered one.
package io.github.evmefen.profetsettings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * The header, a tab for each group, the open group's rows (a reset mark once changed, the label, the
 * value), the presets, and the report and Done buttons; the preview box on the right shows the
 * hovered row's or preset's scene. A click steps a row forward, a right click back, and the arrow
 * keys step the hovered row; every change runs the mod's onChange.
 */
public final class ProfetSettingsScreen extends Screen {
    private static final int LEFT = 10, TABS_Y = 32, ROWS_Y = 52, LINE = 11, LIST_W = 200, LABEL_X = 10,
            VALUE_X = 118, PRESET_W = 46, BUTTON_W = 60, BOX_X = 222, BOX_W = 198, BOX_H = 150,
            KEY_ESCAPE = 256, KEY_RIGHT = 262, KEY_LEFT = 263;
    private static final String RESET = "x", REPORT = "Report a problem", DONE = "Done";
    private static final Ctx.Sz SIZES = new Ctx.Sz(0.75f);

    private final Screen parent;
    private final ModDef def;
    /** The open group. */
    private int group;
    /** Each scene made once, so its clock runs on between frames. */
    private final Map<String, Preview> scenes = new HashMap<>();
    private int mouseX = -1, mouseY = -1;

    ProfetSettingsScreen(Screen parent, ModDef def) {
        super(Component.literal(def.shortName));
        this.parent = parent;
        this.def = def;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    private List<Setting> rows() {
        return def.groups.get(group).rows();
    }

    private int tabX(int tab) {
        int x = LEFT;
        for (int i = 0; i < tab; i++) x += font().width(def.groups.get(i).title()) + 10;
        return x;
    }

    private int presetsY() {
        return height - 42;
    }

    private int bottomY() {
        return height - 24;
    }

    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** The row under the point, or null. */
    private Setting rowAt(int mx, int my) {
        int i = Math.floorDiv(my - ROWS_Y, LINE);
        return mx >= LEFT && mx < LEFT + LIST_W && i >= 0 && i < rows().size() ? rows().get(i) : null;
    }

    /** The index of the group tab under the point, or -1. */
    private int tabAt(int mx, int my) {
        for (int i = 0; i < def.groups.size(); i++)
            if (inside(mx, my, tabX(i), TABS_Y, font().width(def.groups.get(i).title()) + 6, 14)) return i;
        return -1;
    }

    /** The index of the preset button under the point, or -1. */
    private int presetAt(int mx, int my) {
        for (int i = 0; i < def.presets.size(); i++)
            if (inside(mx, my, LEFT + i * (PRESET_W + 4), presetsY(), PRESET_W, 14)) return i;
        return -1;
    }

    private void button(Gfx g, String text, int x, int y, int w, int h, int color) {
        g.rect(x, y, w, h, Skin.BUTTON);
        g.vanilla(text, x + (w - g.vanillaWidth(text)) / 2, y + (h - 8) / 2, color, true);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        Gfx g = new Gfx(graphics, font());
        g.blit(Identifier.tryParse(def.iconId), LEFT, 6, 0, 0, 20, 20, 20, 20, -1);
        g.vanilla(def.name + " " + def.version, LEFT + 26, 7, Skin.ROW, true);
        g.vanilla(def.tagline, LEFT + 26, 18, Skin.DIM, false);
        for (int i = 0; i < def.groups.size(); i++) {
            String title = def.groups.get(i).title();
            if (i == group) g.rect(tabX(i), TABS_Y, font().width(title) + 6, 14, Skin.HOVER);
            button(g, title, tabX(i), TABS_Y, font().width(title) + 6, 14, Skin.GROUP);
        }
        Setting hovered = rowAt(mouseX, mouseY);
        for (int i = 0; i < rows().size(); i++) {
            Setting s = rows().get(i);
            int y = ROWS_Y + i * LINE;
            if (s == hovered) g.rect(LEFT - 2, y - 2, LIST_W, LINE, Skin.HOVER);
            if (s.changed()) g.vanilla(RESET, LEFT, y, Skin.DIM, false);
            g.vanilla(s.label, LEFT + LABEL_X, y, Skin.ROW, false);
            g.vanilla(s.text(), LEFT + VALUE_X, y, Skin.VALUE, false);
        }
        for (int i = 0; i < def.presets.size(); i++)
            button(g, def.presets.get(i).name(), LEFT + i * (PRESET_W + 4), presetsY(), PRESET_W, 14, Skin.ROW);
        button(g, REPORT, LEFT, bottomY(), 2 * BUTTON_W + 4, 20, Skin.ROW);
        button(g, DONE, width - LEFT - BUTTON_W, bottomY(), BUTTON_W, 20, Skin.ROW);

        String scene = null, note = null;
        if (hovered != null) {
            scene = hovered.preview;
            note = hovered.desc;
        }
        int preset = presetAt(mouseX, mouseY);
        for (ModDef.PresetPreview p : def.presetPreviews)
            if (preset >= 0 && p.title().equals(def.presets.get(preset).name())) {
                scene = p.sceneId();
                note = p.note();
            }
        if (scene != null && def.scenes.containsKey(scene)) {
            g.rect(BOX_X, TABS_Y, BOX_W, BOX_H, Skin.IN_BG);
            scenes.computeIfAbsent(scene, id -> def.scenes.get(id).apply(def))
                    .render(g, new Ctx(System.currentTimeMillis(), SIZES), BOX_X, TABS_Y, BOX_W, BOX_H);
        }
        if (note != null) {
            List<String> text = Rows.wrap(g, note, BOX_W, 2);
            for (int i = 0; i < text.size(); i++)
                g.vanilla(text.get(i), BOX_X, TABS_Y + BOX_H + 4 + i * 10, Skin.DIM, false);
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        int mx = (int) x, my = (int) y;
        Setting row = rowAt(mx, my);
        if (row != null) {
            if (row.changed() && mx < LEFT + LABEL_X) row.reset();
            else row.step(button == 1 ? -1 : 1);
            def.onChange.run();
        } else if (tabAt(mx, my) >= 0) {
            group = tabAt(mx, my);
        } else if (presetAt(mx, my) >= 0) {
            def.apply(def.presets.get(presetAt(mx, my)));
        } else if (inside(mx, my, LEFT, bottomY(), 2 * BUTTON_W + 4, 20)) {
            report();
        } else if (inside(mx, my, width - LEFT - BUTTON_W, bottomY(), BUTTON_W, 20)) {
            onClose();
        } else {
            return false;
        }
        return true;
    }
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        Setting row = rowAt(mouseX, mouseY);
        if (keyCode == KEY_ESCAPE) {
            onClose();
        } else if (row != null && (keyCode == KEY_LEFT || keyCode == KEY_RIGHT)) {
            row.step(keyCode == KEY_LEFT ? -1 : 1);
            def.onChange.run();
        } else {
            return false;
        }
        return true;
    }

    /** Opens a new issue on the mod's tracker, its text filled with the version and diagnostics. */
    private void report() {
        String body = def.name + " " + def.version + "\n" + def.diagnostics.get();
        Util.getPlatform().openUri("https://github.com/" + def.issues + "/issues/new?body="
                + URLEncoder.encode(body, StandardCharsets.UTF_8));
    }

    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
