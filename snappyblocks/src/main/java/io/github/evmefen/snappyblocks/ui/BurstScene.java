package io.github.evmefen.snappyblocks.ui;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.pop.Pops;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Burst: the ore cracks under the pickaxe, shatters into chips, the diamond drops, and the block
 * comes back.
 */
final class BurstScene extends SnappyScene {
	private final Tool tool = Tool.pickaxe();

	/**
	 * Times in ms within one 4000 ms loop: cracking starts at MINE, the first swing lands at HIT1,
	 * the fade starts at LEAVE and the block returns at RETURN.
	 */
	private static final float PERIOD = 4000f, MINE = 450f, BREAK = 1300f, LEAVE = 3350f, RETURN = 3600f, HIT1 = 700f;

	@Override
	public void render(Gfx g, Ctx ctx, int x, int y, int w, int h) {
		float time = time(ctx, PERIOD);
		Identifier ore = tex("diamond_ore"), diamond = itemTex("diamond");
		Diorama.Look look = Diorama.Look.all(ore);
		int ox = x + (w - Diorama.W) / 2;
		float cx = ox + Diorama.AX, floor = y + Diorama.AY;
		Config cfg = Config.get();
		String off = off("burst", cfg.burst, false);

		Diorama.backdrop(g, ox, y);
		final double[] whole = {1, 1, 1};

		boolean burst = off == null;
		boolean dropsOn = cfg.enabled && cfg.items;
		// Ticks since the break.
		float t = (time - BREAK) / MS;
		boolean back = time >= RETURN;

		// Back half of the chips, drawn behind the block and the tool.
		boolean bursting = burst && !back && t >= 0;
		float gone = 46f;
		if (bursting) burstChips(g, cx, floor, ore, t, gone, false);

		// The ore's shape while it shatters; none outside the burst.
		double[] shape = burst && t >= 0 && t < Bursts.burstTicks() ? Bursts.shape(false, t) : null;
		boolean covered = covers(shape);

		// The drop fades out once the scene starts to leave.
		float ink = g.alpha;
		// Full until LEAVE, then linear to zero over 250 ms, so at 3475 ms it is 0.5 and it
		// reaches zero exactly at RETURN.
		float dissolve = time < LEAVE ? 1f : Math.max(0, 1 - (time - LEAVE) / 250f);
		boolean settled = t >= 0 && dissolve > 0;

		if (settled && covered) drop(g, cx, floor, diamond, 1, t, 1, dropsOn, burst);
		if (back) {
			double s = cfg.enabled && cfg.pop && !Compat.placeAside ? Pops.scale((time - RETURN) / MS) : 1;
			Diorama.block(g, cx, floor, look, new double[]{s, s, 1}, -1);
		} else if (t < 0) {
			// Ten crack stages spread over MINE to BREAK: at 875 ms, (425 / 850) * 10 gives stage
			// 5; -1 draws no crack.
			int cracked = time < MINE ? -1 : (int) (((time - MINE) / (BREAK - MINE)) * 10);
			Diorama.block(g, cx, floor, look, whole, cracked);
		} else if (shape != null) Diorama.block(g, cx, floor, look, shape, -1);

		// Uncovered, the drop is drawn over the block at the fading alpha.
		if (settled && !covered) {
			g.alpha = ink * dissolve;
			drop(g, cx, floor, diamond, 1, t, 1, dropsOn, burst);
			// Restore the alpha so the tool and chips are not faded.
			g.alpha = ink;
		}

		tool.draw(g, ox, y, swing(time, HIT1, BREAK, false));

		// Front half of the chips, drawn over the tool.
		if (bursting) burstChips(g, cx, floor, ore, t, gone, true);

		if (off != null) Diorama.note(g, x, y, w, h, off);
		key(g, ctx, Minecraft.getInstance().options.keyAttack, x + w / 2f, y + 120, time >= MINE && time < 1360f);
	}
}
