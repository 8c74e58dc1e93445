// Stand-in for Minecraft's Inventory (no registry serves Minecraft): 36 slots, the hotbar first.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    /** The first slot holding the same item with room left, or -1. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        for (int i = 0; i < items.length; i++) {
            // Caps all stacks at 64; Minecraft uses each item's own limit and tries the held slots
            // first.
            if (!items[i].isEmpty() && ItemStack.isSameItemSameComponents(items[i], stack)
                    && items[i].getCount() < 64) return i;
        }
        return -1;
    }

    /** The first empty slot, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) return i;
        }
        return -1;
    }
}
