// Stand-in for Minecraft's Util (no registry serves Minecraft): the clock, and the platform's link
// opener, which records the links instead of opening them.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public final class Util {
    private Util() {
    }

    public static long getNanos() { return System.nanoTime(); }

    public static OS getPlatform() { return OS.PLATFORM; }

    /** The platform's opener of links; it keeps each link it is asked to open, for a run to read back. */
    public static final class OS {
        private static final OS PLATFORM = new OS();
        public final List<String> opened = new ArrayList<>();

        public void openUri(String uri) { opened.add(uri); }
    }
}
