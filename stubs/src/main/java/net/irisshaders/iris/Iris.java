// Stand-in for Iris's main class (no registry serves Iris): answers whether a shader pack is in
// use. None is unless a run switches one on; nothing is rendered.
package net.irisshaders.iris;

public final class Iris {
    /** Whether a shader pack is in use; a run switches it. */
    public static boolean packInUse;

    private Iris() {}

    public static boolean isPackInUseQuick() { return packInUse; }
}
