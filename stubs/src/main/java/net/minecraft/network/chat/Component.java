// Stand-in for Minecraft's Component (no registry serves Minecraft): a piece of plain text.
package net.minecraft.network.chat;

public record Component(String text) {
    public static Component literal(String text) { return new Component(text); }

    public String getString() { return text; }
}
