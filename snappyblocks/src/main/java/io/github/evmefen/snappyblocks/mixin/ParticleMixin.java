/*
 * Two independent hooks. One frees rising chip and cube particles after a ceiling collision, and
 * the other repairs light coordinates. The shadowed position and level are read live on each call.
 */
package io.github.evmefen.snappyblocks.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.Probe;
import io.github.evmefen.snappyblocks.burst.Chip;
import io.github.evmefen.snappyblocks.burst.Cubes;
import io.github.evmefen.snappyblocks.pop.Hidden;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

//particles inside an occluding block read black light: swap it for the light sampled from the open neighbours
@Mixin(Particle.class)
public abstract class ParticleMixin {

    @Shadow private boolean stoppedByCollision;
    @Shadow protected double yd;
    @Shadow @Final protected ClientLevel level;
    @Shadow protected double x;
    @Shadow protected double y;
    @Shadow protected double z;

    //a chip or cube that hits a ceiling while rising would stop dead; clear the stop and let it fall instead
    @Inject(method = "move", at = @At("TAIL"))
    private void snappy_blocks$offCeiling(double x, double y, double z, CallbackInfo ci) {
        // Only a particle still moving up when it was stopped is changed; one stopped while
        // falling or resting keeps vanilla behaviour.
        if (!this.stoppedByCollision || this.yd <= 0.0) {
            return;
        }
        if ((Object) this instanceof Chip || Cubes.draws(this)) {
            this.stoppedByCollision = false;
            // With yd at zero the particle falls from rest instead of keeping its upward speed.
            this.yd = 0.0;
        }
    }

    @ModifyReturnValue(method = "getLightCoords", at = @At("RETURN"))
    private int snappy_blocks$notBlack(int light, float pt) {
        // Any nonzero value is left alone, so only fully dark results are replaced.
        if (light != 0 || !Config.get().enabled) {
            return light;
        }
        BlockPos pos = BlockPos.containing(this.x, this.y, this.z);
        // Zero light in a non-occluding cell is genuine darkness and is kept.
        if (!this.level.getBlockState(pos).canOcclude()) {
            return light;
        }
        // Block and sky light are sampled separately, with the boolean marking the sky layer, and
        // then packed back into one coordinate.
        int block = Hidden.openLight(p -> this.level.getBrightness(LightLayer.BLOCK, p), false, pos, 0);
        int sky = Hidden.openLight(p -> this.level.getBrightness(LightLayer.SKY, p), true, pos, 0);
        Probe.relit++;
        return LightCoordsUtil.pack(block, sky);
    }
}
