// Stand-in for Minecraft's RenderTypeFeatureRenderer (no registry serves Minecraft): hands out a
// buffer per render type.
package net.minecraft.client.renderer.feature;

public class RenderTypeFeatureRenderer {
}
