package io.github.evmefen.snappyblocks.item;

/**
 * The pose a dropped item should render at - its position and its horizontal and vertical scale - as computed by {@link ItemFx#extract}.
 */
public final class ItemPose {
    /**
     * One pose reused for every drop; extract resets its scale each call.
     */
    public static final ItemPose SHARED = new ItemPose();

    public double x, y, z;
    public float sxz = 1, sy = 1;

    /**
     * Sets the horizontal ({@code sxz}) and vertical ({@code sy}) scale.
     */
    public void squash(float sxz, float sy) {
        this.sxz = sxz;
        this.sy = sy;
    }
}
