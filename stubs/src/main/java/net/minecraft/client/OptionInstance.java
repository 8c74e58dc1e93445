// Stand-in for Minecraft's OptionInstance (no registry serves Minecraft): an option's caption and
// value.
package net.minecraft.client;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class OptionInstance<T> {
    public final String caption;
    private T value;

    /**
     * Only the caption and initial value are kept; the tooltip, text, value set and onChange are
     * dropped, where Minecraft's OptionInstance keeps them and calls onChange when the value is
     * set.
     */
    public OptionInstance(String caption, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initial, Consumer<T> onChange) {
        this.caption = caption;
        this.value = initial;
    }

    public static OptionInstance<Boolean> createBoolean(String caption, TooltipSupplier<Boolean> tooltip,
                                                        boolean initial, Consumer<Boolean> onChange) {
        return new OptionInstance<>(caption, tooltip, null, null, initial, onChange);
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component text) { return v -> text; }

    public T get() { return value; }

    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
    }

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
    }
}
