// Stand-in for Minecraft's SingleQuadParticle (no registry serves Minecraft): a particle drawn as
// one camera-facing quad; extracting it records the quad's centre.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public float getQuadSize(float pt) { return quadSize; }

    public void extract(QuadParticleRenderState out, Camera camera, float pt) {
        float x = (float) (Mth.lerp(pt, xo, this.x) - camera.position().x);
        float y = (float) (Mth.lerp(pt, yo, this.y) - camera.position().y);
        float z = (float) (Mth.lerp(pt, zo, this.z) - camera.position().z);
        extractRotatedQuad(out, new Quaternionf(), x, y, z, pt);
    }

    protected void extractRotatedQuad(QuadParticleRenderState out, Quaternionf rotation, float x, float y, float z, float pt) {
        // Only the centre is kept here. The game's quad also carries the size, colour, rotation
        // and sprite.
        out.quads.add(new float[] {x, y, z});
    }
}
