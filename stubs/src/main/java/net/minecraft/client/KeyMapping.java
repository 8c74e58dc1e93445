// Stand-in for Minecraft's KeyMapping (no registry serves Minecraft): a named key and the name of
// the key bound to it.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final String bound;

    public KeyMapping(String name, String bound) {
        this.name = name;
        this.bound = bound;
    }

    public String getName() { return name; }

    public Component getTranslatedKeyMessage() { return Component.literal(bound); }
}
