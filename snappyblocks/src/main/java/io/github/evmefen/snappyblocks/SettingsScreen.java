/*
 * Builds the mod's options page as a vanilla option list. Each entry reads its starting value from
 * the shared Config object and writes every change straight back into it through its setter. The
 * integer sliders hold a step count rather than the config's raw value, so each one converts in
 * both directions and clamps the stored value onto the slider's range. Edits stay in memory while
 * the page is open and are written out only when the screen is removed.
 */
package io.github.evmefen.snappyblocks;

import io.github.evmefen.snappyblocks.burst.Puff;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * The Snappy Blocks options page. Vanilla does the layout and navigation.
 */
public final class SettingsScreen extends OptionsSubScreen {
    /**
     * These labels are looked up by the placing-effect slider value, so their order must match
     * Puff.EFFECTS and their count must match the slider's 0-4 range.
     */
    private static final String[] EFFECT_NAMES = { "Off", "Bits", "Poof", "Shockwave", "Explosion" };

    public SettingsScreen(Screen parent) {
        super(parent, Minecraft.getInstance().options, Component.literal("Snappy Blocks"));
    }

    @Override
    protected void addOptions() {
        // addSmall lays the options out two per row.
        this.list.addSmall(options());
    }

    /**
     * Every entry's setter closes over the Config instance fetched here, so each edit lands on
     * that object.
     */
    static OptionInstance<?>[] options() {
        Config c = Config.get();
        // Intensity is stored in percent and shown in 10% steps from 50% to 150%. A stored 87
        // rounds to step 9 (90%), a stored 300 clamps to step 15, and moving the slider to 12
        // writes 120. Effect strength works the same way in 25% steps from 25% to 200%, so a
        // stored 110 rounds to step 4 and shows 100%. The placing effect is stored as an entry of
        // Puff.EFFECTS; a value not found there gives indexOf -1, which falls back to index 0.
        return new OptionInstance<?>[] {
            OptionInstance.createBoolean("Snappy Blocks",
                    OptionInstance.cachedConstantTooltip(Component.literal(
                            "Off: every block and item behaves like vanilla.")),
                    c.enabled, v -> c.enabled = v),
            new OptionInstance<>("Intensity",
                    OptionInstance.cachedConstantTooltip(Component.literal("How big every movement is.")),
                    (caption, v) -> Component.literal("Intensity: " + v * 10 + "%"),
                    new OptionInstance.IntRange(5, 15),
                    Math.max(5, Math.min(15, Math.round(c.intensity / 10f))),
                    v -> c.intensity = v * 10),
            OptionInstance.createBoolean("Reduced motion",
                    OptionInstance.cachedConstantTooltip(Component.literal(
                            "Reduced motion: smaller movements, no hit-stop, no hop.")),
                    c.calm, v -> c.calm = v),
            OptionInstance.createBoolean("Place pop",
                    OptionInstance.cachedConstantTooltip(Component.literal(
                            "Placed blocks grow into place with a little overshoot.")),
                    c.pop, v -> c.pop = v),
            OptionInstance.createBoolean("Mining pulse",
                    OptionInstance.cachedConstantTooltip(Component.literal(
                            "The block bulges with every mining hit.")),
                    c.pulse, v -> c.pulse = v),
            OptionInstance.createBoolean("Break burst",
                    OptionInstance.cachedConstantTooltip(Component.literal(
                            "A broken block squashes and shrinks into its drop, with chips.")),
                    c.burst, v -> c.burst = v),
            OptionInstance.createBoolean("Snappy chips",
                    OptionInstance.cachedConstantTooltip(Component.literal(
                            "Bigger bouncing bits on top of vanilla's particles. Turn off if another mod does block particles.")),
                    c.chips, v -> c.chips = v),
            new OptionInstance<>("Placing effect",
                    OptionInstance.cachedConstantTooltip(Component.literal(
                            "What happens where you place a block: bits of it round the foot, a dust poof, a dust shockwave, or an explosion of its bits.")),
                    (caption, v) -> Component.literal("Placing effect: " + EFFECT_NAMES[v]),
                    new OptionInstance.IntRange(0, 4),
                    Math.max(0, Arrays.asList(Puff.EFFECTS).indexOf(c.placeEffect)),
                    v -> c.placeEffect = Puff.EFFECTS[v]),
            new OptionInstance<>("Effect strength",
                    OptionInstance.cachedConstantTooltip(Component.literal("How strong the placing effect is.")),
                    (caption, v) -> Component.literal("Effect strength: " + v * 25 + "%"),
                    new OptionInstance.IntRange(1, 8),
                    Math.max(1, Math.min(8, Math.round(c.placeStrength / 25f))),
                    v -> c.placeStrength = v * 25),
            OptionInstance.createBoolean("3D block particles",
                    OptionInstance.cachedConstantTooltip(Component.literal(
                            "Block bits, vanilla's crumbs too, are small tumbling cubes.")),
                    c.cubes, v -> c.cubes = v),
            OptionInstance.createBoolean("Item drops",
                    OptionInstance.cachedConstantTooltip(Component.literal(
                            "Drops spring out, items land with a hop, thrown stacks leave your hand.")),
                    c.items, v -> c.items = v),
            OptionInstance.createBoolean("Pickup flight",
                    OptionInstance.cachedConstantTooltip(Component.literal(
                            "Picked-up items fly into their hotbar slot.")),
                    c.pickup, v -> c.pickup = v),
        };
    }

    @Override
    public void removed() {
        // The setters only change the in-memory Config, so this save is what persists the page's
        // edits.
        Config.save();
        super.removed();
    }
}
