package io.github.evmefen.snappyblocks.ui;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;

/**
 * Shows the Pulse scene when Pulse is the live mining effect, and the Burst scene otherwise.
 */
final class ChipsScene extends SnappyScene {
	private final SnappyScene burst = new BurstScene(), pulse = new PulseScene();

	@Override public void render(Gfx g, Ctx ctx, int x, int y, int w, int h) {
		// Config is read on every frame, so the preview switches scene as soon as the settings
		// change.
		Config cfg = Config.get();
		// Pulse only runs when the mod is on, Burst is off, Pulse is on and no other mod takes it over.
		boolean pulseLive = cfg.enabled && !cfg.burst && cfg.pulse && !Compat.pulseAside;
		(pulseLive ? pulse : burst).render(g, ctx, x, y, w, h);
	}
}
