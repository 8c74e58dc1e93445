package io.github.evmefen.snappyblocks;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

/** Round-trip time, measured from sent and acknowledged sequence numbers and paid out in ticks. */
public final class Rtt {
	/** Send times in nanoseconds, by sequence number. */
	private static final Int2LongOpenHashMap SENT = new Int2LongOpenHashMap();
	private static double ms = -1;

	private Rtt() {
	}

	/** Forgets pending sequences and the measured ping. */
	static void clear() {
		SENT.clear();
		ms = -1;
	}

	public static void sent(int sequence) {
		// With more than 64 sends pending, all of them are dropped. This keeps the map bounded
		// when acks stop arriving.
		if (SENT.size() > 64) SENT.clear();
		SENT.put(sequence, System.nanoTime());
	}

	public static void acked(int sequence) {
		long t = SENT.remove(sequence);
		// A missing key yields the map's default 0, so unknown or already acknowledged sequences
		// are ignored.
		if (t == 0) return;
		double sample = (System.nanoTime() - t) / 1_000_000.0;
		// The ping is a running average: a first sample of 100 ms followed by one of 200 ms gives
		// 100 × 0.7 + 200 × 0.3 = 130.
		ms = ms < 0 ? sample : ms * 0.7 + sample * 0.3;
		// Older pending sequences are dropped and never sampled.
		SENT.keySet().removeIf(s -> s < sequence);
	}

	/** Ping in ticks: the larger of the measured round trip and the server's reported latency. */
	public static double ticks() {
		Minecraft mc = Minecraft.getInstance();
		double server = 0;
		if (mc.getConnection() != null && mc.player != null) {
			PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
			if (info != null) server = info.getLatency();
		}
		// Unmeasured (-1) counts as 0. At 50 ms per tick, 130 ms gives 2.6 ticks.
		return Math.max(Math.max(ms, 0), server) / 50.0;
	}
}
