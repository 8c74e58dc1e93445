/*
 * Hooks client packet handling to drive item entity effects and bursts. Every new entity goes to
 * Bursts, and item entities also go to ItemFx. Removed items become ghosts unless a burst hid
 * them, and data updates that raise an item's count feed Ghosts.grew. On a pickup, Ghosts may
 * replace the vanilla pickup particle, and player inventory slot updates reach Ghosts along with
 * whether the slot was empty before. The two slot hooks work as a pair: the first records
 * emptiness before vanilla writes the slot, the second reads the new item afterwards, and they
 * share one field.
 */
package io.github.evmefen.snappyblocks.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.item.Ghosts;
import io.github.evmefen.snappyblocks.item.ItemFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {

    @Shadow private ClientLevel level;
    /**
     * Holds the before-state from slotBefore for slot within the same packet; it is false whenever
     * the before-hook's guard failed.
     */
    @Unique private boolean snappy_blocks$slotWasEmpty;

    @Inject(method = "handleAddEntity", at = @At("TAIL"))
    private void snappy_blocks$added(ClientboundAddEntityPacket packet, CallbackInfo ci) {
        // Sent for every added entity, item or not, using the packet's own coordinates.
        Bursts.entityAdded(packet.getId(), packet.getType(), packet.getX(), packet.getY(), packet.getZ());
        // At TAIL vanilla has already added the entity, so the lookup by id can find it.
        if (level != null && level.getEntity(packet.getId()) instanceof ItemEntity item) {
            ItemFx.added(item);
        }
    }

    //the vanilla pickup particle is only added when no ghost takes over the pickup animation
    @WrapOperation(
            method = "handleTakeItemEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/particle/ParticleEngine;add(Lnet/minecraft/client/particle/Particle;)V")
    )
    private void snappy_blocks$take(ParticleEngine engine, Particle particle, Operation<Void> original,
            @Local(argsOnly = true) ClientboundTakeItemEntityPacket packet) {
        Entity from = level.getEntity(packet.getItemId());
        Entity to = level.getEntity(packet.getPlayerId());
        // When the receiver is not a living entity, or Ghosts.take returns false, the vanilla
        // particle is added as usual; the item entity is passed on exactly as the lookup found it,
        // possibly null.
        if (!(to instanceof LivingEntity picker) || !Ghosts.take(from, picker, packet.getAmount())) {
            original.call(engine, particle);
        }
    }

    /**
     * Injecting just after ensureRunningOnSameThread means the hook runs only once the packet is
     * on the main thread, since that call throws off-thread and reschedules the packet.
     */
    @Inject(
            method = "handleRemoveEntities",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/network/PacketProcessor;)V", shift = At.Shift.AFTER)
    )
    private void snappy_blocks$removed(ClientboundRemoveEntitiesPacket packet, CallbackInfo ci) {
        if (level == null) {
            return;
        }
        //runs before vanilla removes the entities, while they can still be looked up
        for (int id : packet.entityIds()) {
            if (level.getEntity(id) instanceof ItemEntity item) {
                //items hidden by a burst leave no ghost
                if (!Bursts.hidden(item)) {
                    Ghosts.removed(item);
                }
                // Every removed item is dropped from ItemFx, whether or not it left a ghost.
                ItemFx.forget(id);
            }
        }
    }

    @Inject(method = "handleSetEntityData", at = @At("TAIL"))
    private void snappy_blocks$data(ClientboundSetEntityDataPacket packet, CallbackInfo ci) {
        if (level == null || !(level.getEntity(packet.id()) instanceof ItemEntity item)) {
            return;
        }
        //stack growth arrives as a count change on the existing entity
        int growth = ItemFx.stackChanged(item);
        // Zero or negative growth, such as a shrinking stack, is ignored.
        if (growth > 0) {
            Ghosts.grew(item, growth);
        }
    }

    @Inject(
            method = "handleContainerSetSlot",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/network/PacketProcessor;)V", shift = At.Shift.AFTER)
    )
    private void snappy_blocks$slotBefore(ClientboundContainerSetSlotPacket packet, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        int slot = packet.getSlot();
        // Container id 0 is the player's own inventory menu; the bounds test keeps getSlot from
        // being called with a negative or too-large index.
        snappy_blocks$slotWasEmpty = mc.player != null && packet.getContainerId() == 0
                && slot >= 0 && slot < mc.player.inventoryMenu.slots.size()
                && mc.player.inventoryMenu.getSlot(slot).getItem().isEmpty();
    }

    @Inject(method = "handleContainerSetSlot", at = @At("TAIL"))
    private void snappy_blocks$slot(ClientboundContainerSetSlotPacket packet, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        int slot = packet.getSlot();
        // The same guard is repeated, since this hook cannot rely on the before-hook having passed
        // it.
        if (mc.player == null || packet.getContainerId() != 0 || slot < 0
                || slot >= mc.player.inventoryMenu.slots.size()) {
            return;
        }
        // Hands Ghosts the item vanilla just placed in the slot, together with the recorded
        // before-state.
        Ghosts.slotSet(slot, mc.player.inventoryMenu.getSlot(slot).getItem(), snappy_blocks$slotWasEmpty);
    }
}
