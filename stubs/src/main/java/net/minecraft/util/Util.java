// Stand-in for Minecraft's Util (no registry serves Minecraft): the clock.
package net.minecraft.util;

public final class Util {
    private Util() {
    }

    public static long getNanos() { return System.nanoTime(); }
}
