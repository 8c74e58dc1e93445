/*
 * Replaces the flat quad of particles chosen by Cubes with a rotating cube built from the
 * particle's own quad method, and scales terrain particles other than Chip down over their life.
 * For a cube, extract is cancelled. Draw then temporarily rewrites quadSize and the colour fields,
 * emits one rotated quad per face turned toward the camera, and restores the fields. The rotation
 * depends on a per-particle random seed, the age, and the age at landing.
 */
package io.github.evmefen.snappyblocks.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.burst.Chip;
import io.github.evmefen.snappyblocks.burst.Cubes;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

//draws chosen particles as rotating cubes of up to six quads, and shrinks terrain crumbs through getQuadSize
@Mixin(value = SingleQuadParticle.class, priority = 1500)
public abstract class SingleQuadParticleMixin extends Particle {

    @Shadow protected float quadSize;
    @Shadow protected float rCol;
    @Shadow protected float gCol;
    @Shadow protected float bCol;

    @Shadow protected abstract void extractRotatedQuad(QuadParticleRenderState out, Quaternionf rotation,
            float x, float y, float z, float pt);

    @Shadow public abstract float getQuadSize(float pt);

    /**
     * Rotation seed; zero means it has not been chosen yet.
     */
    @Unique private int snappy_blocks$seed;
    //particle age at first ground contact, -1 while flying
    @Unique private float snappy_blocks$landed = -1.0F;

    /**
     * Exists only to satisfy the superclass constructor so the class compiles; mixin constructors
     * are not merged into the target.
     */
    private SingleQuadParticleMixin(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Inject(method = "extract", at = @At("HEAD"), cancellable = true)
    private void snappy_blocks$cube(QuadParticleRenderState out, Camera camera, float pt, CallbackInfo ci) {
        if (!Cubes.draws(this)) {
            return;
        }
        // Cancelling skips the vanilla single quad, so the cube faces are the only output.
        ci.cancel();
        this.snappy_blocks$draw(out, camera.position(), pt);
    }

    @ModifyReturnValue(method = "getQuadSize", at = @At("RETURN"))
    private float snappy_blocks$shrink(float size, float pt) {
        // Applies to terrain particles that are not a Chip, and only while enabled; the factor
        // comes from the lifetime and the fractional age.
        if ((Object) this instanceof TerrainParticle && !((Object) this instanceof Chip)
                && Config.get().enabled) {
            return size * Chip.crumbShrink(this.lifetime, this.age + pt);
        }
        return size;
    }

    @Unique
    private void snappy_blocks$draw(QuadParticleRenderState out, Vec3 cam, float pt) {
        long start = System.nanoTime();
        //lazily pick a nonzero rotation seed
        while (this.snappy_blocks$seed == 0) {
            // nextInt can return zero, which would read as unset, so it is drawn again.
            this.snappy_blocks$seed = this.random.nextInt();
        }
        float t = this.age + pt;
        //remember when the particle first landed
        if (this.onGround && this.snappy_blocks$landed < 0.0F) {
            this.snappy_blocks$landed = t;
        }
        //size and color are borrowed for the faces and restored afterwards
        float size = this.quadSize;
        float r = this.rCol;
        float g = this.gCol;
        float b = this.bCol;
        // getQuadSize below sees the scaled size, so any size modifiers, including this mixin's
        // shrink, act on the cube.
        this.quadSize = size * Cubes.size();
        //half edge of the cube, shrink included
        float h = this.getQuadSize(pt);

        // The position is interpolated and made relative to the camera, so the camera sits at the
        // origin for the facing test.
        float x = (float) (Mth.lerp(pt, this.xo, this.x) - cam.x);
        float y = (float) (Mth.lerp(pt, this.yo, this.y) - cam.y);
        float z = (float) (Mth.lerp(pt, this.zo, this.z) - cam.z);
        if (!((Object) this instanceof Chip)) {
            //lift from the particle's position to the cube's center
            y += h;
        }

        Quaternionf turn = Cubes.rotation(this.snappy_blocks$seed, t, this.snappy_blocks$landed, new Quaternionf());
        Quaternionf quad = new Quaternionf();
        Vector3f n = new Vector3f();
        // A zero or negative half edge draws no faces at all.
        for (int i = 0; h > 0.0F && i < 6; i++) {
            Cubes.side(i, turn, quad, n);
            //only faces toward the camera: quads are single-sided
            if (n.x * x + n.y * y + n.z * z + h >= 0.0F) {
                continue;
            }
            float shade = Cubes.shade(n);
            // The shade tints each face, capped at 1 per channel.
            this.rCol = Math.min(1.0F, r * shade);
            this.gCol = Math.min(1.0F, g * shade);
            this.bCol = Math.min(1.0F, b * shade);
            // The face centre is the cube centre pushed out along the normal by the half edge.
            float fx = x + n.x * h;
            float fy = y + n.y * h;
            float fz = z + n.z * h;
            this.extractRotatedQuad(out, quad, fx, fy, fz, pt);
        }

        // Restored so vanilla code and the next frame see the particle's real size and colour.
        this.quadSize = size;
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
        // The cube count and the time spent drawing are accumulated in Cubes.
        Cubes.drawn++;
        Cubes.spentNanos += System.nanoTime() - start;
    }
}
