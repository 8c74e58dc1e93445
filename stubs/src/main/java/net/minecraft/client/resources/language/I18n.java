// Stand-in for Minecraft's I18n (no registry serves Minecraft): translates keys; the settings
// work gives it the language files.
package net.minecraft.client.resources.language;

public final class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) { return String.format(key, args); }
}
