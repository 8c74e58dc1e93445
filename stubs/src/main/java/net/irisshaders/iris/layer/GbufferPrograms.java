// Stand-in for Iris's GbufferPrograms (no registry serves Iris): holds the override phase it was
// set to and counts how often the phase notifier ran; no program is switched.
package net.irisshaders.iris.layer;

import net.irisshaders.iris.pipeline.WorldRenderingPhase;

public final class GbufferPrograms {
    /** The phase drawn in place of the current one; null for none. */
    public static WorldRenderingPhase overridePhase;
    public static int phaseChanges;

    private GbufferPrograms() {}

    public static void setOverridePhase(WorldRenderingPhase phase) { overridePhase = phase; }

    public static void runPhaseChangeNotifier() { phaseChanges++; }
}
