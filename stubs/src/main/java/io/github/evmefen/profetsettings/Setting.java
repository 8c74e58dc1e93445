// Replacement for the maker's settings library (no registry serves it), written from its callers:
// one row of a settings page, read and written through the mod's getter and setter.
package io.github.evmefen.profetsettings;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/** A toggle, a range or a choice, held as an int: a toggle is 0 or 1, a choice its label's index. */
public final class Setting {
    /** How far one click moves a range. */
    private static final int STEP = 5;

    private enum Kind { BOOL, RANGE, CHOICE }

    private final Kind kind;
    final String key, label, desc;
    private final int min, max, def;
    private final String[] labels;
    private final IntSupplier get;
    private final IntConsumer set;
    private IntFunction<String> format = String::valueOf;
    /** The id of the scene shown while the row is hovered. */
    String preview;

    private Setting(Kind kind, String key, String label, String desc, int min, int max, String[] labels,
            IntSupplier get, IntConsumer set, int def) {
        this.kind = kind;
        this.key = key;
        this.label = label;
        this.desc = desc;
        this.min = min;
        this.max = max;
        this.labels = labels;
        this.get = get;
        this.set = set;
        this.def = def;
    }

    public static Setting bool(String key, String label, String desc, Supplier<Boolean> get,
            Consumer<Boolean> set, boolean def) {
        return new Setting(Kind.BOOL, key, label, desc, 0, 1, null, () -> get.get() ? 1 : 0,
                v -> set.accept(v != 0), def ? 1 : 0);
    }

    public static Setting range(String key, String label, String desc, int min, int max, IntSupplier get,
            IntConsumer set, int def) {
        return new Setting(Kind.RANGE, key, label, desc, min, max, null, get, set, def);
    }

    public static Setting choice(String key, String label, String desc, String[] labels, IntSupplier get,
            IntConsumer set, int def) {
        return new Setting(Kind.CHOICE, key, label, desc, 0, labels.length - 1, labels, get, set, def);
    }

    /** How a range's value reads on its row. */
    public Setting format(IntFunction<String> text) {
        format = text;
        return this;
    }

    public Setting preview(String sceneId) {
        preview = sceneId;
        return this;
    }

    /** The current value as the row shows it, read through the getter. */
    String text() {
        int v = get.getAsInt();
        return switch (kind) {
            case BOOL -> v != 0 ? "On" : "Off";
            case CHOICE -> labels[v];
            case RANGE -> format.apply(v);
        };
    }

    /** One step forward (1) or back (-1): a toggle flips, a choice wraps, a range stops at its ends. */
    void step(int dir) {
        int v = get.getAsInt();
        set.accept(switch (kind) {
            case BOOL -> 1 - v;
            case CHOICE -> Math.floorMod(v + dir, labels.length);
            case RANGE -> Math.clamp(v + dir * STEP, min, max);
        });
    }

    boolean changed() {
        return get.getAsInt() != def;
    }

    void reset() {
        set.accept(def);
    }

    /** A preset's value: a Boolean for a toggle, a number otherwise. */
    void apply(Object value) {
        set.accept(value instanceof Boolean b ? (b ? 1 : 0) : ((Number) value).intValue());
    }
}
