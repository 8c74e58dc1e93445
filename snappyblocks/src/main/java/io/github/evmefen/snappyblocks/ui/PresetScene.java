/*
 * Shows a saved preset in the settings preview by wrapping another preview. The preset map is
 * parsed once into a private Config. Each render swaps those values into the live Config that the
 * wrapped scene reads, then puts the player's values back. The constructor and copy list the same
 * fields, so a new setting needs a case in both to take part. The swap edits the shared live
 * object in place, so anything reading it during inner.render sees the preset.
 */
package io.github.evmefen.snappyblocks.ui;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.profetsettings.Preview;
import io.github.evmefen.snappyblocks.Config;

import java.util.Map;

/**
 * The preview for a saved preset. It plays the picked scene with the preset's own values.
 *
 * <p>The renderers all read the live config, so we copy our stored values in each frame, run the picked scene, then put the real ones back in a finally.
 */
final class PresetScene extends Preview {
    private final Preview inner;
    /**
     * Starts from a fresh Config, so a setting the preset map lacks keeps this object's default,
     * not the player's current value.
     */
    private final Config values = new Config();

    PresetScene(Preview inner, Map<String, Object> preset) {
        this.inner = inner;
        for (var e : preset.entrySet()) {
            var v = e.getValue();
            // Keys with no matching case are skipped silently. Numeric settings accept any Number
            // and truncate it, so 2.7 becomes 2. A value of another type than the cast expects
            // throws ClassCastException at construction.
            switch (e.getKey()) {
                case "enabled" -> values.enabled = (Boolean) v;
                case "pop" -> values.pop = (Boolean) v;
                case "popStyle" -> values.popStyle = (String) v;
                case "landingStyle" -> values.landingStyle = (String) v;
                case "pulse" -> values.pulse = (Boolean) v;
                case "pulseStyle" -> values.pulseStyle = (String) v;
                case "pulseSpeed" -> values.pulseSpeed = ((Number) v).intValue();
                case "popSpeed" -> values.popSpeed = ((Number) v).intValue();
                case "breakSpeed" -> values.breakSpeed = ((Number) v).intValue();
                case "pulseStrength" -> values.pulseStrength = ((Number) v).intValue();
                case "burst" -> values.burst = (Boolean) v;
                case "breakStyle" -> values.breakStyle = (String) v;
                case "breakStrength" -> values.breakStrength = ((Number) v).intValue();
                case "chips" -> values.chips = (Boolean) v;
                case "placeEffect" -> values.placeEffect = (String) v;
                case "placeStrength" -> values.placeStrength = ((Number) v).intValue();
                case "cubes" -> values.cubes = (Boolean) v;
                case "items" -> values.items = (Boolean) v;
                case "pickup" -> values.pickup = (Boolean) v;
                case "intensity" -> values.intensity = ((Number) v).intValue();
                case "calm" -> values.calm = (Boolean) v;
            }
        }
    }

    @Override
    public void render(Gfx g, Ctx c, int x, int y, int w, int h) {
        var live = Config.get();
        // Snapshot of the player's values, taken before the live object is overwritten so they can
        // be restored.
        var real = new Config();
        copy(live, real);
        copy(values, live);
        try {
            inner.render(g, c, x, y, w, h);
        } finally {
            // Restoring in finally keeps the preset from staying in the real settings even if the
            // inner scene throws.
            copy(real, live);
        }
    }

    /**
     * Assigns field by field into the existing object rather than replacing it, since scenes read
     * their settings through Config.get().
     */
    private static void copy(Config from, Config to) {
        to.enabled = from.enabled;
        to.pop = from.pop;
        to.popStyle = from.popStyle;
        to.landingStyle = from.landingStyle;
        to.pulse = from.pulse;
        to.pulseStyle = from.pulseStyle;
        to.pulseSpeed = from.pulseSpeed;
        to.popSpeed = from.popSpeed;
        to.breakSpeed = from.breakSpeed;
        to.pulseStrength = from.pulseStrength;
        to.burst = from.burst;
        to.breakStyle = from.breakStyle;
        to.breakStrength = from.breakStrength;
        to.chips = from.chips;
        to.placeEffect = from.placeEffect;
        to.placeStrength = from.placeStrength;
        to.cubes = from.cubes;
        to.items = from.items;
        to.pickup = from.pickup;
        to.intensity = from.intensity;
        to.calm = from.calm;
    }
}
