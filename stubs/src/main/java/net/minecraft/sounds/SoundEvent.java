// Stand-in for Minecraft's SoundEvent (no registry serves Minecraft): a named sound.
package net.minecraft.sounds;

public record SoundEvent(String name) {
}
