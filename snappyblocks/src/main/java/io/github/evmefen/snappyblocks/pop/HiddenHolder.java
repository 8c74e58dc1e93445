package io.github.evmefen.snappyblocks.pop;

import it.unimi.dsi.fastutil.longs.LongSet;

/** Something that can be told which positions are hidden. */
public interface HiddenHolder
{
    /** Null when nothing is hidden. */
    void snappy_blocks$setHidden(LongSet hidden);
}
