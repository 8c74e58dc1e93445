// Stand-in for Minecraft's ResourceManager (no registry serves Minecraft): reads assets from the
// classpath, under assets/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;

/**
 * Finds assets on the classpath, not in Minecraft's loaded resource packs.
 */
public class ResourceManager {
    public Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        String path = "assets/" + id.namespace() + "/" + id.path();
        if (Thread.currentThread().getContextClassLoader().getResource(path) == null) {
            throw new FileNotFoundException(id.toString());
        }
        return () -> Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
    }

    public interface Resource {
        InputStream open() throws IOException;
    }
}
