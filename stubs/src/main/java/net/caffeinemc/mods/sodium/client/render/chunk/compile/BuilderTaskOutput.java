// Stand-in for Sodium's BuilderTaskOutput (no registry serves Sodium): a finished build's
// section, under the field names of both Sodium versions the compat mixins read.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public class BuilderTaskOutput {
    public final RenderSection render;
    public final RenderSection section;

    public BuilderTaskOutput(RenderSection section) {
        this.render = section;
        this.section = section;
    }
}
