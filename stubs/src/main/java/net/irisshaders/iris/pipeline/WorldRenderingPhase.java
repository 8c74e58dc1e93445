// Stand-in for Iris's WorldRenderingPhase (no registry serves Iris): the phases the mods name.
package net.irisshaders.iris.pipeline;

public enum WorldRenderingPhase {
    TERRAIN_CUTOUT,
    TERRAIN_TRANSLUCENT
}
