package io.github.evmefen.snappyblocks.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.evmefen.snappyblocks.pop.Hidden;
import io.github.evmefen.snappyblocks.pop.HiddenHolder;
import io.github.evmefen.snappyblocks.pop.SodiumHidden;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.util.task.CancellationToken;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Each meshing task carries the hidden-block set snapshotted when it was constructed (see the
 * constructor mixins), so a task sees the same set for its whole build. While the task executes,
 * the set is published to {@code SodiumHidden.CURRENT} for the building thread, and block reads
 * from the level slice at hidden positions return the stand-in state instead of the real one.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask", remap = false)
public abstract class SodiumMeshingTaskMixin implements HiddenHolder {
    /**
     * This stays null until a constructor hook sets it. A null set hides nothing in skipHidden.
     */
    @Unique private LongSet snappy_blocks$hidden;

    @Override
    public void snappy_blocks$setHidden(LongSet hidden) {
        this.snappy_blocks$hidden = hidden;
        // Every capture sets the flag, and nothing shown here clears it.
        SodiumHidden.wired = true;
    }

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private void snappy_blocks$begin(ChunkBuildContext context, CancellationToken token, CallbackInfoReturnable<ChunkBuildOutput> cir) {
        // The task's set is published for the worker thread running this build, so other hooks on
        // that thread can see it.
        SodiumHidden.CURRENT.set(snappy_blocks$hidden);
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private void snappy_blocks$end(ChunkBuildContext context, CancellationToken token, CallbackInfoReturnable<ChunkBuildOutput> cir) {
        // The slot is cleared so a pooled worker does not carry this set into other work. RETURN
        // fires only on a normal return, so if execute throws, the slot is left until the next
        // task's begin overwrites it.
        SodiumHidden.CURRENT.remove();
    }

    /**
     * The At target is remapped because its descriptor names a Minecraft class. With require = 0,
     * nothing is wrapped if execute makes no such call.
     */
    @WrapOperation(method = "execute", remap = false, require = 0,
            at = @At(value = "INVOKE", remap = true,
                target = "Lnet/caffeinemc/mods/sodium/client/world/LevelSlice;getBlockState(III)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState snappy_blocks$skipHidden(LevelSlice slice, int x, int y, int z, Operation<BlockState> original) {
        BlockState state = original.call(slice, x, y, z);
        LongSet hidden = this.snappy_blocks$hidden;
        // The check uses this task's own field rather than the thread slot, and the key matches
        // the set's BlockPos.asLong entries.
        return hidden != null && hidden.contains(BlockPos.asLong(x, y, z)) ? Hidden.standIn(state) : state;
    }
}
