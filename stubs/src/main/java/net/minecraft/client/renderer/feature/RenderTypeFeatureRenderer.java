// Stand-in for Minecraft's RenderTypeFeatureRenderer (no registry serves Minecraft): the class the
// render-type mixins name; empty, as no buffers are handed out here.
package net.minecraft.client.renderer.feature;

public class RenderTypeFeatureRenderer {
}
