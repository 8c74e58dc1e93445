// Stand-in for Minecraft's TextureManager (no registry serves Minecraft): keeps the textures
// registered.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    public final Map<Identifier, DynamicTexture> registered = new HashMap<>();

    /**
     * A texture already held under the id is replaced without being closed. Minecraft's
     * TextureManager closes the one it displaces.
     */
    public void register(Identifier id, DynamicTexture texture) { registered.put(id, texture); }
}
