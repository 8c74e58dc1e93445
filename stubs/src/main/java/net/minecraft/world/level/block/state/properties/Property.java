// Stand-in for Minecraft's Property (no registry serves Minecraft): a named block-state property
// with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Compared by identity here, unlike Minecraft's Property, which compares name and value class.
 */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() { return name; }

    public String getName(T value) { return String.valueOf(value).toLowerCase(java.util.Locale.ROOT); }

    public List<T> getPossibleValues() { return values; }
}
