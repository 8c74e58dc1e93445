// Stand-in for Minecraft's Items (no registry serves Minecraft): the items the mods name.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("minecraft:air");
    public static final Item EMERALD = new Item("minecraft:emerald");
    public static final Item BREAD = new Item("minecraft:bread");
    public static final Item TORCH = new Item("minecraft:torch");
    public static final Item COPPER_PICKAXE = new Item("minecraft:copper_pickaxe");

    private Items() {
    }
}
