// Stand-in for Minecraft's InventoryMenu (no registry serves Minecraft): the player's inventory
// as menu slots: 9 crafting and armour slots first, then the 27 main slots, then the hotbar.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu {
    public final List<Slot> slots = new ArrayList<>();

    public InventoryMenu(Inventory inv) {
        // These always read empty here; Minecraft's hold the crafting and armour items.
        for (int i = 0; i < 9; i++) slots.add(new Slot(null, -1));
        for (int i = 9; i < 36; i++) slots.add(new Slot(inv, i));
        for (int i = 0; i < 9; i++) slots.add(new Slot(inv, i));
    }

    public Slot getSlot(int i) { return slots.get(i); }
}
