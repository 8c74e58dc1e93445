// Stand-in for Minecraft's ItemStack (no registry serves Minecraft): an item and a count.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private int popTime;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public int getCount() { return count; }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count); }

    public int getPopTime() { return popTime; }

    public void setPopTime(int popTime) { this.popTime = popTime; }

    /**
     * Compares only the item; Minecraft also compares the stacks' components.
     */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.item == b.item; }

    @Override
    public String toString() { return count + " " + item; }
}
