// Stand-in for Minecraft's Slot (no registry serves Minecraft): a view of one inventory slot.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final Inventory inv;
    private final int index;

    public Slot(Inventory inv, int index) {
        this.inv = inv;
        this.index = index;
    }

    public ItemStack getItem() { return inv == null ? ItemStack.EMPTY : inv.getItem(index); }
}
