// Stand-in for Minecraft's Item (no registry serves Minecraft): a named item.
package net.minecraft.world.item;

public class Item {
    public final String id;

    public Item(String id) {
        this.id = id;
    }

    public Reference builtInRegistryHolder() { return new Reference(); }

    /** The item's registry entry; components are always bound here. */
    public static final class Reference {
        public boolean areComponentsBound() { return true; }
    }

    @Override
    public String toString() { return id; }
}
