package io.github.evmefen.snappyblocks.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.HiddenRegion;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LayerLightEventListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

//carries the compile's hidden snapshot: hidden cells read as their stand-in, and their light comes from their open neighbours
@Mixin(RenderSectionRegion.class)
public abstract class RenderSectionRegionMixin implements HiddenRegion {

    /**
     * null until the cache hands in a snapshot; null hides nothing
     */
    @Unique private LongSet snappy_blocks$hidden;

    @Override
    public void snappy_blocks$setHidden(LongSet hidden) {
        this.snappy_blocks$hidden = hidden;
    }

    @Override
    public boolean snappy_blocks$hides(long pos) {
        LongSet h = this.snappy_blocks$hidden;
        return h != null && h.contains(pos);
    }

    //the section is built with the stand-in (air or the cell's fluid) where a block is hidden
    @ModifyReturnValue(method = "getBlockState", at = @At("RETURN"))
    private BlockState snappy_blocks$standIn(BlockState state, BlockPos pos) {
        return this.snappy_blocks$hides(pos.asLong()) ? Hidden.standIn(state) : state;
    }

    /**
     * takes the place of the region's getBrightness: positions outside the snapshot get the stored
     * value unchanged
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        LayerLightEventListener stored = ((RenderSectionRegion) (Object) this).getLightEngine()
                .getLayerListener(layer);
        int own = stored.getLightValue(pos);
        // hidden positions sample neighbours through the same stored layer, with their own value
        // passed along
        return this.snappy_blocks$hides(pos.asLong())
                ? Hidden.openLight(stored::getLightValue, layer == LightLayer.SKY, pos, own) : own;
    }
}
