package io.github.evmefen.snappyblocks.item;

/**
 * Render-state access to a drop's squash-and-stretch.
 */

public interface ItemFxState {
    /**
     * Horizontal (x/z) scale.
     */
    float snappy_blocks$sxz();

    /**
     * Vertical (y) scale.
     */
    float snappy_blocks$sy();

    /**
     * Sets the drop's horizontal (x/z) and vertical (y) scale.
     */

    void snappy_blocks$squash(float sxz, float sy);
}
