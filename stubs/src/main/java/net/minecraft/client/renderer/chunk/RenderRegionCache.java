// Stand-in for Minecraft's RenderRegionCache (no registry serves Minecraft): hands out a region
// of the level for a section compile.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;

public class RenderRegionCache {
    public RenderSectionRegion createRegion(ClientLevel level, long sectionNode) {
        return new RenderSectionRegion(level, sectionNode);
    }
}
