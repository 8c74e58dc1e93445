package io.github.evmefen.snappyblocks.pop;

import it.unimi.dsi.fastutil.longs.LongSet;

/** A region that carries its own set of hidden positions and can be asked about them. */
public interface HiddenRegion
{
    void snappy_blocks$setHidden(LongSet hidden);

    /**
     * Asks about a single position, given as a long like the set's entries.
     */
    boolean snappy_blocks$hides(long pos);
}
