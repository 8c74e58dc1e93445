/*
 * Spawns bread items in the Host level and checks their effects through Host.pose and Host.frame.
 * Those effects are the stretch and squash of a fall and landing, the spring of a thrown item from
 * the hand, a picked-up item's flight to its hotbar slot, and the melt of one removed without a
 * pickup. Time moves only by Host.tick, so each check sits at a tick count where the effect is
 * midway or done.
 */
package io.github.evmefen.snappyblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.evmefen.snappyblocks.item.Ghosts;
import io.github.evmefen.snappyblocks.item.ItemFx;
import io.github.evmefen.snappyblocks.item.ItemPose;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Dropped, thrown and picked-up items, from the hooks the game calls to the pose they are drawn at. */
class ItemEffectsTest {

    /**
     * Put in the level directly, without the arrival hooks that addDrop calls.
     */
    static ItemEntity drop(double x, double y, double z) {
        ItemEntity item = new ItemEntity(new ItemStack(Items.BREAD, 1));
        item.setPos(x, y, z);
        item.setPos(x, y, z);
        Host.level.addEntity(item);
        return item;
    }

    /** How far from the camera a frame drew its one item. */
    static float drawnDistance(List<Object> frame) {
        // Exactly one submit is expected; any other submit fails here rather than skewing the
        // distance.
        assertEquals(1, frame.size());
        return ((SubmitNodeStorage.EntitySubmit) frame.get(0)).pose().getTranslation(new Vector3f()).length();
    }

    @Test
    void landingItemSquashesAndMakesASound() throws Exception {
        Host.start("{}");
        // Stone under the origin gives the item a floor at y 0.
        Host.level.setBlock(new BlockPos(0, -1, 0), Blocks.STONE.defaultBlockState(), 3, 512);
        ItemEntity item = drop(0.5, 6, 0.5);
        item.setDeltaMovement(new Vec3(0, -0.5, 0));
        Host.ticks(6);
        assertTrue(Host.pose(item).sy > 1, "it stretches as it falls");

        // Forced onto the ground at the floor: the next tick plays one landing sound, and the tick
        // after shows the squash.
        item.setOnGround(true);
        item.setPos(0.5, 0, 0.5);
        Host.tick();
        assertEquals(1, Host.level.sounds.size());
        Host.tick();
        ItemPose pose = Host.pose(item);
        assertTrue(pose.sy < 0.7 && pose.sxz > 1, "squashed flat: " + pose.sxz + " x " + pose.sy);
    }

    @Test
    void thrownItemSpringsFromTheHand() throws Exception {
        Host.start("{}");

        // MinecraftMixin, as the drop key throws.
        ItemFx.dropPressed(Host.MC);
        // dropPressed ran before the drop arrives, so ItemFx.added inside addDrop takes it as
        // thrown.
        ItemEntity item = Host.addDrop(new ItemEntity(new ItemStack(Items.BREAD, 1)), 0.5, 1.3, -1.0);
        ItemPose pose = Host.pose(item);
        // A squared distance under 1 means it is within a block of the eyes.
        assertTrue(new Vec3(pose.x, pose.y, pose.z).distanceToSqr(Host.player.getEyePosition()) < 1,
                "starts at the hand");
        assertEquals(ItemFx.throwGrow(1), pose.sxz, 1e-6);

        Host.ticks((int) ItemFx.throwTicks());
        pose = Host.pose(item);
        // After throwTicks ticks the pose rejoins the entity exactly and the scale is back to 1.
        assertEquals(item.getY(), pose.y, 1e-9);
        assertEquals(1, pose.sxz);
    }

    @Test
    void pickedUpItemFliesIntoItsHotbarSlotWhichBumps() throws Exception {
        Host.start("{}");
        int bumps = Ghosts.slotBumps;
        ItemEntity item = drop(0.5, 0, 0);

        // ClientPacketListenerMixin, on handleTakeItemEntity, then the server's slot update.
        assertTrue(Ghosts.take(item, Host.player, 1));
        Host.level.removeEntity(item.getId());
        ItemStack slot = new ItemStack(Items.BREAD, 1);
        Host.player.getInventory().setItem(0, slot);
        // This is the same stack object now in inventory slot 0, and hiddenSlot answers for that
        // stack.
        Ghosts.slotSet(36, slot, true);
        assertTrue(Ghosts.hiddenSlot(slot), "the slot shows nothing until the item lands");

        float start = drawnDistance(Host.frame());
        Host.ticks(3);
        // The distance is under half the first one after 3 ticks; 2 more ticks finish the flight,
        // bump the slot once and set its pop time to 5.
        assertTrue(drawnDistance(Host.frame()) < start / 2, "it flies toward the hotbar in front of the camera");
        Host.ticks(2);
        assertEquals(bumps + 1, Ghosts.slotBumps);
        assertEquals(5, slot.getPopTime());
        assertFalse(Ghosts.hiddenSlot(slot));
        assertTrue(Host.frame().isEmpty());
    }

    @Test
    void unclaimedItemMeltsAway() throws Exception {
        Host.start("{}");
        ItemEntity item = drop(0.5, 0, 0);
        Host.ticks(3);

        // ClientPacketListenerMixin, on handleRemoveEntities.
        Ghosts.removed(item);
        // Ghosts.removed ran while the entity was still in the level, before ItemFx forgets its id
        // and the level drops it.
        ItemFx.forget(item.getId());
        Host.level.removeEntity(item.getId());
        assertEquals(1, Ghosts.active());
        Host.ticks(2);
        // The ghost is the frame's only submit; its y scale here is compared with its y scale one
        // tick later.
        float whole = ((SubmitNodeStorage.EntitySubmit) Host.frame().get(0)).pose().getScale(new Vector3f()).y;
        Host.tick();
        float melting = ((SubmitNodeStorage.EntitySubmit) Host.frame().get(0)).pose().getScale(new Vector3f()).y;
        assertTrue(melting < whole, whole + " -> " + melting);
        Host.ticks(3);
        assertEquals(0, Ghosts.active());
    }
}
