/*
 * Tallies block placements, removals and two kinds of level events into public static counters,
 * keeping the last position seen for each, and formats them with summary. Callers feed
 * blockChanged and levelEvent; reset zeroes only the place/break group.
 */
package io.github.evmefen.snappyblocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Instruments for the place-effect paths, counting who sees what and when. */
public final class Probe {

	/**
	 * Read once when the class loads, so tracing is switched on with -Dsnappy_blocks.trace=true at
	 * startup.
	 */
	private static final boolean TRACE = Boolean.getBoolean("snappy_blocks.trace");

	// -- graphics --
	public static int relit;
	public static int cracks;
	public static int outlines;
	public static int itemPoses;

	// -- place/break --
	public static int placed;
	public static int placedPredicted;
	public static int removed;
	public static int removedPredicted;
	public static int destroyEvents;
	public static int hitEvents;
	public static BlockPos lastPlaced, lastRemoved, lastDestroyEvent, lastHitEvent;

	public static boolean syncing;

	private Probe() {
	}

	static void reset() {
		// The graphics counters and syncing are left as they are.
		placed = placedPredicted = removed = removedPredicted = destroyEvents = hitEvents = 0;
		lastPlaced = lastRemoved = lastDestroyEvent = lastHitEvent = null;
	}

	public static boolean empty(BlockState s) {
		// Liquids count as empty just as air does, so stone set into a water cell counts as a
		// placement.
		return s.isAir() || s.getBlock() instanceof LiquidBlock;
	}

	/** A block changed: counts it as placed when something solid replaced nothing, as removed when it became empty. */
	public static void blockChanged(BlockPos pos, BlockState old, BlockState now, boolean predicted) {
		// A replaceable old state counts like empty, but a replaceable new state never counts as
		// placed, so the second test fails for it.
		if ((empty(old) || old.canBeReplaced()) && !empty(now) && !now.canBeReplaced()) {
			placed++;
			if (predicted) placedPredicted++;
			// immutable() keeps the stored position fixed even if the caller reuses a mutable
			// BlockPos.
			lastPlaced = pos.immutable();
			if (TRACE) SnappyBlocks.LOG.info("[probe] placed {} {} predicted={}", pos, now, predicted);
		} else if (!empty(old) && empty(now)) {
			removed++;
			if (predicted) removedPredicted++;
			lastRemoved = pos.immutable();
			if (TRACE) SnappyBlocks.LOG.info("[probe] removed {} {} predicted={}", pos, old, predicted);
		}
	}

	/** Counts level events 2001 (block destroyed) and 2020; 2019 is only traced. */
	public static void levelEvent(int type, BlockPos pos, int data) {
		if (type == 2001) {
			destroyEvents++;
			lastDestroyEvent = pos.immutable();
			if (TRACE) SnappyBlocks.LOG.info("[probe] 2001 {} data {}", pos, data);
		} else if (TRACE && type == 2019) {
			SnappyBlocks.LOG.info("[probe] 2019 {}", pos);
		} else if (type == 2020) {
			hitEvents++;
			lastHitEvent = pos.immutable();
			if (TRACE) SnappyBlocks.LOG.info("[probe] 2020 {}", pos);
		}
	}

	public static String summary() {
		return String.format(
				"placed %d (%d predicted), removed %d (%d predicted), 2001 x%d, 2020 x%d",
				placed, placedPredicted, removed, removedPredicted, destroyEvents, hitEvents);
	}
}
