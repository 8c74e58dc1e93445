package io.github.evmefen.snappyblocks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tunable parameters, layered: a system property overrides the config's value, which overrides
 * the built-in default.
 */
public final class Tune {
    /**
     * Insertion order keeps keys in registration order. A key is here only once the class
     * declaring it has loaded.
     */
    static final Map<String, Double> DEFAULTS = new LinkedHashMap<>();

    public static final String POP_START = def("pop.start", 0.7);
    public static final String POP_PEAK = def("pop.peak", 1.04);
    public static final String POP_TICKS = def("pop.ticks", 5);
    public static final String POP_PEAK_AT = def("pop.peakAt", 0.5);

    private Tune() {}

    /** Registers a default; returns the name so a declaration is also its lookup. */
    public static String def(String key, double value) {
        DEFAULTS.put(key, value);
        return key;
    }

    /** The live value for a key, or its default when nothing overrides it. */
    public static double get(String key) {
        // Example property: snappy_blocks.tune.pop.start. An empty value is ignored. A non-numeric
        // value throws NumberFormatException.
        String dev = System.getProperty("snappy_blocks.tune." + key);
        if (dev != null && !dev.isEmpty()) {
            return Double.parseDouble(dev);
        }
        Double v = Config.get().tune.get(key);
        // A key never passed to def and not set anywhere has no default, and unboxing the null
        // throws.
        return v != null ? v : DEFAULTS.get(key);
    }
}
