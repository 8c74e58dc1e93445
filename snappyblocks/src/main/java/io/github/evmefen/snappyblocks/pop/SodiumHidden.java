package io.github.evmefen.snappyblocks.pop;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;

/**
 * The cells hidden from the section being built on this thread, and light
 * words reopened around them.
 */
public final class SodiumHidden {
    private SodiumHidden() {
    }

    public static volatile boolean wired;

    /** The hidden cells of the build on this thread, or null. */
    public static final ThreadLocal<LongSet> CURRENT = new ThreadLocal<>();

    /** True if this thread's hidden set holds the packed position. */
    public static boolean hides(long blockPos) {
        // Null when no section build is running on this thread.
        LongSet hidden = CURRENT.get();
        return hidden != null && hidden.contains(blockPos);
    }

    /**
     * For a hidden cell, recompute the block light (low nibble) and sky light
     * (next nibble) of its packed light word from its neighbours, with hidden
     * neighbours counted as dark. Other cells keep their word.
     */
    public static int openWord(int word, int x, int y, int z, Cells cells) {
        // The hidden set holds BlockPos.asLong packings, so the lookup must pack the same way.
        if (!hides(BlockPos.asLong(x, y, z))) {
            return word;
        }

        BlockPos pos = new BlockPos(x, y, z);
        // Hidden neighbours give 0 block light, so no light leaks in from them.
        int block = Hidden.openLight(p -> hides(p.asLong()) ? 0 : cells.word(p.getX(), p.getY(), p.getZ()) & 0xF,
                false, pos, word & 0xF);
        // >>> binds tighter than &, so this is the sky nibble, bits 4 to 7.
        int sky = Hidden.openLight(p -> hides(p.asLong()) ? 0 : cells.word(p.getX(), p.getY(), p.getZ()) >>> 4 & 0xF,
                true, pos, word >>> 4 & 0xF);
        // The mask clears the low eight bits and bit 30 and keeps the rest; the two new nibbles
        // then fill the low byte.
        return word & 0xBFFFFF00 | block | sky << 4;
    }

    public interface Cells {
        /** The packed light word at a cell. */
        int word(int x, int y, int z);
    }
}
