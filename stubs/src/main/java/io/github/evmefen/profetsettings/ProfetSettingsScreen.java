// Replacement for the maker's settings library (no registry serves it), written from its callers:
// the settings hub, a game screen that lists a mod's rows and previews the hovered one.
package io.github.evmefen.profetsettings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The header, then each group's title and rows (label, value, and a reset mark once changed), the
 * presets, and the report and Done buttons; the preview box on the right shows the hovered row's
 * or preset's scene. A click steps a row forward, a right click back, and the arrow keys step the
 * hovered row; every change runs the mod's onChange.
 */
public final class ProfetSettingsScreen extends Screen {
    private static final int LEFT = 10, TOP = 34, LINE = 11, LIST_W = 200, VALUE_X = 120, BUTTON_W = 60,
            BOX_W = 198, BOX_H = 150, KEY_ESCAPE = 256, KEY_RIGHT = 262, KEY_LEFT = 263;
    private static final String RESET = "x", REPORT = "Report a problem", DONE = "Done";
    private static final Ctx.Sz SIZES = new Ctx.Sz(0.75f);

    private final Screen parent;
    private final ModDef def;
    /** Group titles (strings) and rows (settings), one a line, in order. */
    private final List<Object> lines = new ArrayList<>();
    /** Each scene made once, so its clock runs on between frames. */
    private final Map<String, Preview> scenes = new HashMap<>();
    private int mouseX = -1, mouseY = -1;

    ProfetSettingsScreen(Screen parent, ModDef def) {
        super(Component.literal(def.shortName));
        this.parent = parent;
        this.def = def;
        for (ModDef.Group g : def.groups) {
            lines.add(g.title());
            lines.addAll(g.rows());
        }
    }

    private int presetsY() {
        return TOP + lines.size() * LINE + 4;
    }

    private int bottomY() {
        return height - 24;
    }

    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** The row under the point, or null. */
    private Setting rowAt(int mx, int my) {
        int i = Math.floorDiv(my - TOP, LINE);
        return mx >= LEFT && mx < LEFT + LIST_W && i >= 0 && i < lines.size() && lines.get(i) instanceof Setting s
                ? s : null;
    }

    /** The index of the preset button under the point, or -1. */
    private int presetAt(int mx, int my) {
        for (int i = 0; i < def.presets.size(); i++)
            if (inside(mx, my, LEFT + i * (BUTTON_W + 4), presetsY(), BUTTON_W, 14)) return i;
        return -1;
    }

    private void button(Gfx g, String text, int x, int y, int w, int h) {
        g.rect(x, y, w, h, Skin.BUTTON);
        g.vanilla(text, x + (w - g.vanillaWidth(text)) / 2, y + (h - 8) / 2, Skin.ROW, true);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        Font font = Minecraft.getInstance().font;
        Gfx g = new Gfx(graphics, font);
        g.blit(Identifier.tryParse(def.iconId), LEFT, 6, 0, 0, 20, 20, 20, 20, -1);
        g.vanilla(def.name + " " + def.version, LEFT + 26, 7, Skin.ROW, true);
        g.vanilla(def.tagline, LEFT + 26, 18, Skin.DIM, false);
        Setting hovered = rowAt(mouseX, mouseY);
        for (int i = 0; i < lines.size(); i++) {
            int y = TOP + i * LINE;
            if (lines.get(i) instanceof Setting s) {
                if (s == hovered) g.rect(LEFT - 2, y - 2, LIST_W, LINE, Skin.HOVER);
                g.vanilla(s.label, LEFT, y, Skin.ROW, false);
                g.vanilla(s.text(), LEFT + VALUE_X, y, Skin.VALUE, false);
                if (s.changed()) g.vanilla(RESET, LEFT + LIST_W - 10, y, Skin.DIM, false);
            } else {
                g.vanilla((String) lines.get(i), LEFT, y, Skin.GROUP, true);
            }
        }
        for (int i = 0; i < def.presets.size(); i++)
            button(g, def.presets.get(i).name(), LEFT + i * (BUTTON_W + 4), presetsY(), BUTTON_W, 14);
        button(g, REPORT, LEFT, bottomY(), 2 * BUTTON_W + 4, 20);
        button(g, DONE, width - LEFT - BUTTON_W, bottomY(), BUTTON_W, 20);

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
        int boxX = LEFT + LIST_W + 12;
        if (scene != null && def.scenes.containsKey(scene)) {
            g.rect(boxX, TOP, BOX_W, BOX_H, Skin.IN_BG);
            scenes.computeIfAbsent(scene, id -> def.scenes.get(id).apply(def))
                    .render(g, new Ctx(System.currentTimeMillis(), SIZES), boxX, TOP, BOX_W, BOX_H);
        }
        if (note != null) {
            List<String> text = Rows.wrap(g, note, BOX_W, 4);
            for (int i = 0; i < text.size(); i++) g.vanilla(text.get(i), boxX, TOP + BOX_H + 6 + i * 10, Skin.DIM, false);
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        int mx = (int) x, my = (int) y;
        Setting row = rowAt(mx, my);
        int preset = presetAt(mx, my);
        if (row != null) {
            if (row.changed() && mx >= LEFT + LIST_W - 12) row.reset();
            else row.step(button == 1 ? -1 : 1);
            def.onChange.run();
        } else if (preset >= 0) {
            def.apply(def.presets.get(preset));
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

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
