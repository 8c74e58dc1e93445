// Replacement for the maker's settings library (no registry serves it), written from its callers:
// one mod's settings page, built by the mod's factory.
package io.github.evmefen.profetsettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** A mod's header, its groups of rows, its preview scenes and its presets. */
public final class ModDef {
    final String id, name, shortName, version, tagline, iconId;
    /** The "owner/repo" where problems are reported. */
    String issues;
    Supplier<String> diagnostics;
    /** Runs after every change the hub makes. */
    public Runnable onChange = () -> { };
    final List<Group> groups = new ArrayList<>();
    final Map<String, Function<ModDef, ? extends Preview>> scenes = new HashMap<>();
    public final List<Preset> presets = new ArrayList<>();
    final List<PresetPreview> presetPreviews = new ArrayList<>();

    record Group(String title, List<Setting> rows) {
    }

    /** A named set of values, keyed by setting key: Boolean for a toggle, Integer otherwise. */
    public record Preset(String name, Map<String, Object> values) {
    }

    record PresetPreview(String title, String sceneId, String note) {
    }

    public ModDef(String id, String name, String shortName, String version, String tagline, String iconId) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.version = version;
        this.tagline = tagline;
        this.iconId = iconId;
    }

    public ModDef issues(String ownerSlashRepo) {
        issues = ownerSlashRepo;
        return this;
    }

    public ModDef diagnostics(Supplier<String> text) {
        diagnostics = text;
        return this;
    }

    public void group(String title, Setting... rows) {
        groups.add(new Group(title, List.of(rows)));
    }

    /** The factory of the scene that rows naming this id preview. */
    public void scene(String id, Function<ModDef, ? extends Preview> factory) {
        scenes.put(id, factory);
    }

    public void preset(String name, Object... keyValuePairs) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) values.put((String) keyValuePairs[i], keyValuePairs[i + 1]);
        presets.add(new Preset(name, values));
    }

    /** The scene and note shown while the preset titled {@code title} is hovered. */
    public void presetPreview(String title, String sceneId, String note) {
        presetPreviews.add(new PresetPreview(title, sceneId, note));
    }

    /** Every row back to its default, then the preset's values, then one onChange. */
    void apply(Preset preset) {
        for (Group g : groups)
            for (Setting s : g.rows()) s.reset();
        for (Group g : groups)
            for (Setting s : g.rows())
                if (preset.values().containsKey(s.key)) s.apply(preset.values().get(s.key));
        onChange.run();
    }
}
