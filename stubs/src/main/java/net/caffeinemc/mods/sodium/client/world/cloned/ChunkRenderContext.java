// Stand-in for Sodium's ChunkRenderContext (no registry serves Sodium): named in a compat mixin's signature.
package net.caffeinemc.mods.sodium.client.world.cloned;

public class ChunkRenderContext {
}
