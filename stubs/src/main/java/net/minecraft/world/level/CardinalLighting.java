// Stand-in for Minecraft's CardinalLighting (no registry serves Minecraft): a shade per face, in
// direction order.
package net.minecraft.world.level;

import net.minecraft.core.Direction;

public class CardinalLighting {
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F);

    private final float[] shades;

    public CardinalLighting(float down, float up, float north, float south, float west, float east) {
        this.shades = new float[] {down, up, north, south, west, east};
    }

    public float byFace(Direction d) { return shades[d.ordinal()]; }
}
