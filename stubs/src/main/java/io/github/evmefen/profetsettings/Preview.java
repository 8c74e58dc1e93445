// Replacement for the maker's settings library (no registry serves it), written from its callers:
// the base of the preview scenes the hub draws beside a hovered row.
package io.github.evmefen.profetsettings;

import net.minecraft.world.item.ItemStack;

/** A looping scene drawn into the hub's preview box every frame. */
public abstract class Preview {
    private int key;
    private long start = -1;

    public abstract void render(Gfx g, Ctx c, int x, int y, int w, int h);

    /** Milliseconds into a loop of {@code periodMs}; the loop starts over when {@code key} changes. */
    protected float clock(Ctx c, int key, float periodMs) {
        if (start < 0 || key != this.key) {
            this.key = key;
            start = c.ms;
        }
        return (c.ms - start) % periodMs;
    }

    public static void item(Gfx g, ItemStack stack, int x, int y) {
        g.item(stack, x, y);
    }
}
