// Stand-in for Minecraft's LevelRenderer (no registry serves Minecraft): a mixin target.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
