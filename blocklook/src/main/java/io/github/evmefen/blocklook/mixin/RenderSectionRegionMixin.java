package io.github.evmefen.blocklook.mixin;

import io.github.evmefen.blocklook.Ghost;

import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Section building reads blocks through the region: a ghosted cell reads as air, so the mesh leaves it out. */
@Mixin(RenderSectionRegion.class)
public abstract class RenderSectionRegionMixin {
    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void profet_blocklook$ghost(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        if (Ghost.has(pos)) cir.setReturnValue(Blocks.AIR.defaultBlockState());
    }
}
