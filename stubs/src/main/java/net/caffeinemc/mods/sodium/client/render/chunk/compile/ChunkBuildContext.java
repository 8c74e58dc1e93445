// Stand-in for Sodium's ChunkBuildContext (no registry serves Sodium): named in a compat mixin's signature.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

public class ChunkBuildContext {
}
