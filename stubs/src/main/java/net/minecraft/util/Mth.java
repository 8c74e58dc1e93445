// Stand-in for Minecraft's Mth (no registry serves Minecraft): plain maths helpers.
package net.minecraft.util;

public final class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private Mth() {
    }

    /**
     * Exact here; Minecraft reads sine from a lookup table.
     */
    public static float sin(float a) { return (float) Math.sin(a); }

    public static float cos(float a) { return (float) Math.cos(a); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
}
