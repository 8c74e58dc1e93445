// Stand-in for Minecraft's KeyMapping (no registry serves Minecraft): a key mapping, holding the
// name of the key bound to it.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String bound;

    public KeyMapping(String bound) {
        this.bound = bound;
    }

    public Component getTranslatedKeyMessage() { return Component.literal(bound); }
}
