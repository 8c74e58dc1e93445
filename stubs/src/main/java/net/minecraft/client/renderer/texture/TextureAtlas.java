// Stand-in for Minecraft's TextureAtlas (no registry serves Minecraft).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.parse("minecraft:textures/atlas/blocks.png");
}
