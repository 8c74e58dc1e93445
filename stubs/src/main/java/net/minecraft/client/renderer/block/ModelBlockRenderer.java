// Stand-in for Minecraft's ModelBlockRenderer (no registry serves Minecraft): a mixin target;
// nothing is tessellated here.
package net.minecraft.client.renderer.block;

public class ModelBlockRenderer {
    /** blocklook's mixin target: tessellates one block as the level shows it. */
    public void tesselateBlock(BlockAndTintGetter level) {}
}
