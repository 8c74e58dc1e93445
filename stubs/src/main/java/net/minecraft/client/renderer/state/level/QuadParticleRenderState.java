// Stand-in for Minecraft's QuadParticleRenderState (no registry serves Minecraft): records the
// particle quads extracted in a frame.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

public class QuadParticleRenderState {
    /** Each quad's centre, {x, y, z}. */
    public final List<float[]> quads = new ArrayList<>();
}
