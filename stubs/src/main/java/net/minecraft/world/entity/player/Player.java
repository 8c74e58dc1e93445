// Stand-in for Minecraft's Player (no registry serves Minecraft): a living entity with an
// inventory and its menu.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    private final UUID uuid = UUID.randomUUID();

    public Inventory getInventory() { return inventory; }

    /**
     * Always right here; Minecraft reads the player's chosen main arm.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public UUID getUUID() { return uuid; }
}
