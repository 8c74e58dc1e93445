package io.github.evmefen.snappyblocks.ui;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.Tune;
import io.github.evmefen.snappyblocks.burst.Bursts;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Cubes: an oak log is hit with an axe, breaks into flying bark cubes, and comes back.
 */
final class CubesScene extends SnappyScene {
	private final Tool tool = Tool.axe();

	/**
	 * Times in ms within one 3200 ms loop; axe hits land every EVERY ms from HIT1.
	 */
	private static final float PERIOD = 3200f, EVERY = 200f, BREAK = 950f, HIT1 = 350f, RETURN = 2900f;
	/** Number of axe hits before the break. */
	private static final int HITS = 3;

	@Override public void render(Gfx g, Ctx ctx, int x, int y, int w, int h) {
		float time = time(ctx, PERIOD);
		Identifier bark = tex("oak_log"), topBark = tex("oak_log_top");
		Diorama.Look log = new Diorama.Look(topBark, bark, bark);
		int ox = x + (w - Diorama.W) / 2;
		float cx = ox + Diorama.AX, floor = y + Diorama.AY;
		Config cfg = Config.get();
		String off = off("cubes", cfg.cubes, false);

		Diorama.backdrop(g, ox, y);
		double[] whole = {1, 1, 1};
		boolean burst = cfg.enabled && cfg.burst;

		boolean back = time >= RETURN;
		// Ticks since the break.
		float t = (time - BREAK) / MS;
		float gone = 39f;

		int bits = (int) Math.round(Tune.get("burst.bits"));
		// Back half of the cubes, drawn behind the block and the tool.
		boolean popping = !back && t >= 0;
		if (popping) burstChips(g, cx, floor, bark, bits, t, gone, false);

		// The log's shape while it shatters; only when Burst is on.
		double[] shape = burst && t >= 0 && t < Bursts.burstTicks()
			? Bursts.shape(false, t) : null;

		if (back) {
			// Returned: the curtain rises over the whole log.
			Diorama.curtain(g, x, y, w, h, 0f);
			Diorama.block(g, cx, floor, log, whole, -1);
		} else if (t < 0) {
			// Each hit deepens the crack by three stages.
			int cracked = time < HIT1 ? -1 : Math.min(HITS - 1, (int) ((time - HIT1) / EVERY));
			Diorama.block(g, cx, floor, log, whole, cracked < 0 ? -1 : 2 + cracked * 3);
		} else if (shape != null) {
			Diorama.block(g, cx, floor, log, shape, -1);
		}

		tool.draw(g, ox, y, swing(time, HIT1, BREAK, true));

		// Front half of the cubes, drawn over the tool.
		if (popping) burstChips(g, cx, floor, bark, bits, t, gone, true);

		if (off != null) Diorama.note(g, x, y, w, h, off);
		// The attack key shows pressed from the first hit until 1010 ms, just after the break.
		key(g, ctx, Minecraft.getInstance().options.keyAttack, x + w / 2f, y + 120, time >= HIT1 && time < 1010);
	}
}
