/*
 * Builds the mod's Profet Settings definition, where every setting reads and writes a field on the
 * current Config through lambdas, while its default comes from a freshly built Config. Each effect
 * choice folds an on/off flag and a style name into one index: 0 means off, and index i means
 * STYLES[i - 1]. Settings and presets name preview scenes by string id, and a scene must be
 * registered under that same id. Presets are read back by position, so the order they are
 * registered in matters.
 */
package io.github.evmefen.snappyblocks.ui;

import io.github.evmefen.profetsettings.ModDef;
import io.github.evmefen.profetsettings.ProfetSettings;
import io.github.evmefen.profetsettings.Setting;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.burst.Break;
import io.github.evmefen.snappyblocks.burst.Puff;
import io.github.evmefen.snappyblocks.item.ItemFx;
import io.github.evmefen.snappyblocks.pop.Place;
import io.github.evmefen.snappyblocks.pop.ShaderPack;
import io.github.evmefen.snappyblocks.pop.SodiumHidden;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.resources.language.I18n;

/** The Snappy Blocks profile for Profet Settings: groups, presets and
 * the preview scene behind each setting. */
public final class SnappySettings {

    /**
     * Only the static create() is used; no instance is ever made.
     */
    private SnappySettings() {}

    private static String t(String key) {
        // Every key is prefixed, so t("setting.calm") looks up "snappy_blocks.setting.calm".
        return I18n.get("snappy_blocks." + key);
    }

    /** A boolean bound to the Config field it edits. Wording derives
     * from the key, the default from a fresh Config. */
    private static Setting bool(String k, Function<Config, Boolean> get,
            BiConsumer<Config, Boolean> set) {
        // The default comes from a new Config, so it reflects the field initializers rather than
        // the saved value. The getter and setter call Config.get() on each use, so they act on
        // whichever instance is current at that time.
        boolean def = get.apply(new Config());
        return Setting.bool(k, t("setting." + k), t("setting." + k + ".desc"),
                () -> get.apply(Config.get()), v -> set.accept(Config.get(), v), def);
    }

    /** Choice labels: off first, then the styles. */
    private static String[] choices(String key, String[] styles) {
        // For key "appear." and two styles a and b, this yields three labels: appear.off, appear.a
        // and appear.b. Their indices 0, 1 and 2 line up with the choice getters and setters
        // below.
        return Stream
                .concat(Stream.of("off"), Arrays.stream(styles))
                .map(e -> t(key + e)).toArray(String[]::new);
    }

    public static ModDef create() {
        // The diagnostics line always reports the shader pack state, and adds the Sodium note only
        // when SodiumHidden.wired is set.
        ModDef m = new ModDef("snappy_blocks", "Snappy Blocks", "Snappy",
                ProfetSettings.modVersion("snappy_blocks"),
                t("tagline"), "snappy_blocks:icon.png")
                .issues("EvmeFen/snappy-blocks")
                .diagnostics(() -> "Shader pack active: " + ShaderPack.active()
                        + (SodiumHidden.wired ? ", Sodium hide wired" : ""));
        // Config::save is handed to the definition as its change hook, so edits made here get
        // persisted.
        m.onChange = Config::save;

        m.group(t("group.general"),
                bool("enabled", c -> c.enabled, (c, v) -> c.enabled = v).preview("general"),
                Setting.range("intensity", t("setting.intensity"), t("setting.intensity.desc"),
                        50, 150, () -> Config.get().intensity, v -> Config.get().intensity = v,
                        new Config().intensity).format(v -> v + "%").preview("general"),
                bool("calm", c -> c.calm, (c, v) -> c.calm = v).preview("general"));
        // One choice per effect, with "off" as the first option.
        m.group(t("group.blocks"),
                Setting.choice("popStyle", t("setting.popStyle"), t("setting.popStyle.desc"),
                        choices("appear.", Place.STYLES),
                        () -> Config.get().pop ? 1 + Math.max(0,
                                Arrays.asList(Place.STYLES).indexOf(Config.get().popStyle)) : 0,
                        i -> {
                            // Choosing 0 clears the flag but leaves popStyle untouched. For
                            // example, i = 2 sets pop to true and popStyle to STYLES[1]. In the
                            // getter, a popStyle not found in STYLES gives indexOf = -1, which
                            // Math.max clamps to 0, so it shows as the first style (index 1).
                            Config.get().pop = i > 0;
                            if (i > 0) Config.get().popStyle = Place.STYLES[i - 1];
                        }, 1).preview("pop"),
                Setting.range("popSpeed", t("setting.popSpeed"), t("setting.popSpeed.desc"),
                        40, 150, () -> Config.get().popSpeed, v -> Config.get().popSpeed = v,
                        new Config().popSpeed).format(v -> v + "%").preview("pop"),
                Setting.choice("pulseStyle", t("setting.pulseStyle"), t("setting.pulseStyle.desc"),
                        choices("mine.", Pulses.STYLES),
                        () -> Config.get().pulse ? 1 + Pulses.style().ordinal() : 0,
                        i -> {
                            // Here the getter derives the index from Pulses.style().ordinal()
                            // rather than from a name lookup, so the shown index is 1 + that
                            // ordinal.
                            Config.get().pulse = i > 0;
                            if (i > 0) Config.get().pulseStyle = Pulses.STYLES[i - 1];
                        }, 1).preview("pulse"),
                Setting.range("pulseSpeed", t("setting.pulseSpeed"), t("setting.pulseSpeed.desc"),
                        25, 150, () -> Config.get().pulseSpeed, v -> Config.get().pulseSpeed = v,
                        new Config().pulseSpeed).format(v -> v + "%").preview("pulse"),
                Setting.range("pulseStrength", t("setting.pulseStrength"),
                        t("setting.pulseStrength.desc"), 25, 200,
                        () -> Config.get().pulseStrength, v -> Config.get().pulseStrength = v,
                        new Config().pulseStrength).format(v -> v + "%").preview("pulse"),
                Setting.choice("breakStyle", t("setting.breakStyle"), t("setting.breakStyle.desc"),
                        choices("break.", Break.STYLES),
                        () -> Config.get().burst ? 1 + Break.style().ordinal() : 0,
                        i -> {
                            // Same mapping as the pulse choice, with the index taken from
                            // Break.style().ordinal().
                            Config.get().burst = i > 0;
                            if (i > 0) Config.get().breakStyle = Break.STYLES[i - 1];
                        }, 1).preview("burst"),
                Setting.range("breakSpeed", t("setting.breakSpeed"), t("setting.breakSpeed.desc"),
                        50, 150, () -> Config.get().breakSpeed, v -> Config.get().breakSpeed = v,
                        new Config().breakSpeed).format(v -> v + "%").preview("burst"),
                Setting.range("breakStrength", t("setting.breakStrength"),
                        t("setting.breakStrength.desc"), 25, 200,
                        () -> Config.get().breakStrength, v -> Config.get().breakStrength = v,
                        new Config().breakStrength).format(v -> v + "%").preview("burst"));
        // placeEffect has no "off" entry, so index i maps directly to Puff.EFFECTS[i]. An unknown
        // stored value shows as index 0, which is also the default.
        m.group(t("group.particles"),
                bool("chips", c -> c.chips, (c, v) -> c.chips = v).preview("chips"),
                Setting.choice("placeEffect", t("setting.placeEffect"),
                        t("setting.placeEffect.desc"),
                        Arrays.stream(Puff.EFFECTS).map(e -> t("place." + e))
                                .toArray(String[]::new),
                        () -> Math.max(0, Arrays.asList(Puff.EFFECTS)
                                .indexOf(Config.get().placeEffect)),
                        i -> Config.get().placeEffect = Puff.EFFECTS[i], 0).preview("place"),
                Setting.range("placeStrength", t("setting.placeStrength"),
                        t("setting.placeStrength.desc"), 25, 200,
                        () -> Config.get().placeStrength, v -> Config.get().placeStrength = v,
                        new Config().placeStrength).format(v -> v + "%").preview("place"),
                bool("cubes", c -> c.cubes, (c, v) -> c.cubes = v).preview("cubes"));
        // The landing getter returns only 0 or 1, depending on ItemFx.slimy(), while the setter
        // stores LANDINGS[i] for the chosen index.
        m.group(t("group.items"),
                bool("items", c -> c.items, (c, v) -> c.items = v).preview("drops"),
                Setting.choice("landingStyle", t("setting.landingStyle"), t("setting.landingStyle.desc"),
                        Arrays.stream(ItemFx.LANDINGS).map(e -> t("landing." + e))
                                .toArray(String[]::new),
                        () -> ItemFx.slimy() ? 1 : 0,
                        i -> Config.get().landingStyle = ItemFx.LANDINGS[i], 1).preview("drops"),
                bool("pickup", c -> c.pickup, (c, v) -> c.pickup = v).preview("pickup"));

        // One preview scene per setting page.
        m.scene("general", d -> new GeneralScene());
        // Each id here must equal a string passed to preview(...) above. Every factory call builds
        // a fresh scene and ignores its argument.
        m.scene("pop", d -> new PopScene());
        m.scene("pulse", d -> new PulseScene());
        m.scene("burst", d -> new BurstScene());
        m.scene("chips", d -> new ChipsScene());
        m.scene("place", d -> new PlaceScene());
        m.scene("cubes", d -> new CubesScene());
        m.scene("drops", d -> new DropsScene());
        m.scene("pickup", d -> new PickupScene());

        // Presets go in as off, calm, default, lively, and the loop below reads m.presets by
        // position against ids, so both orders must match.
        m.preset(t("preset.off"), "enabled", false);
        m.preset(t("preset.calm"), "calm", true);
        // With no overrides, this preset carries no changed values.
        m.preset(t("preset.default"));
        m.preset(t("preset.lively"), "intensity", 130);

        // Every preset gets a preview scene showing its values applied.
        String[] ids = {"off", "calm", "default", "lively"};
        for (int i = 0; i < ids.length; i++) {
            // values is a fresh local on each pass, so each scene factory captures its own
            // preset's map rather than the last one.
            Map<String, Object> values = m.presets.get(i).values();
            m.presetPreview(t("preset." + ids[i]), "preset." + ids[i], t("preset." + ids[i] + ".note"));
            // Each preset preview is a GeneralScene wrapped in a PresetScene with that preset's
            // values.
            m.scene("preset." + ids[i], d -> new PresetScene(new GeneralScene(), values));
        }
        return m;
    }
}
