// Stand-in for Minecraft's EntityRenderState (no registry serves Minecraft): where an entity is
// drawn.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public int outlineColor;
    public float shadowRadius;
    public final List<Object> shadowPieces = new ArrayList<>();
}
