/*
 * Draws a looping mining demo in which the block is struck seven times, each hit pulsing its
 * shape, deepening the crack and throwing chips, before the pickaxe lowers to rest. Every part is
 * derived from one time value, compared as milliseconds in a 2600 ms loop. When the pulse feature
 * is off or set aside, the block and arm still play without pulse or chips, and a note gives the
 * reason.
 */
package io.github.evmefen.snappyblocks.ui;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/**
 * Mining a block with a pickaxe: a run of hits that pulse the block, then the tool is let go.
 *
 * <p>The attack key hint sits under the scene and lights up while mining.
 */
final class PulseScene extends SnappyScene {
    private final Tool tool = Tool.pickaxe();
    private static final float PERIOD = 52 * MS;
    private static final float HIT1 = 10 * MS;
    private static final float EVERY = 4 * MS;
    private static final int HITS = 7;
    private static final float LET_GO = 1833.0F;
    private static final int TOP = 3;

    @Override
    public void render(Gfx g, Ctx c, int x, int y, int w, int h) {
        var t = time(c, PERIOD);
        var tex = tex("copper_ore");
        var look = Diorama.Look.all(tex);
        int stageW = Diorama.W;
        int stageL = x + (w - stageW) / 2;
        float block = stageL + stageW / 2;
        float floor = y + Diorama.AY;
        var off = off("pulse", Config.get().pulse, Compat.pulseAside);

        Diorama.backdrop(g, stageL, y);

        boolean show = off == null;
        boolean crack = t >= HIT1 && t < LET_GO;
        // Index of the latest hit, from 0 to 6, or -1 before the first. For example, t = 950 gives
        // (950 - 500) / 200 = 2.
        int under = t < HIT1 ? -1 : Math.min(HITS - 1, (int) ((t - HIT1) / EVERY));
        double[] shape = null;
        // After the let-go, the shape is still computed only while Pulses.speed() is below 1.
        if (under >= 0 && show && (crack || Pulses.speed() < 1.0)) {
            float sinceFirst = (t - HIT1) / MS;
            float sinceHit = (t - HIT1 - under * EVERY) / MS;
            shape = Pulses.mined(Pulses.style(), Direction.EAST, sinceFirst, sinceHit, under);
        }

        if (show) chips(g, block, floor, tex, t, false);
        Diorama.shadow(g, block, floor, shape == null ? 1.0f : (float) shape[0]);
        Diorama.mined(g, block, floor, look, shape, crack ? under + 1 : -1);

        int frame;
        if (t < LET_GO) {
            frame = swing(t, HIT1, LET_GO, true);
        } else {
            // After letting go, the raise frames play backwards down to rest.
            int f = TOP - (int) ((t - LET_GO) * 60 / 1000);
            frame = f >= 0 ? Diorama.RAISE + f : rest();
        }
        tool.draw(g, stageL, y, frame);

        if (show) chips(g, block, floor, tex, t, true);

        if (off != null) Diorama.note(g, x, y, w, h, off);

        key(g, c, Minecraft.getInstance().options.keyAttack, x + w / 2f, y + 120, crack);
    }

    private static void chips(Gfx g, float cx, float floor, Identifier tex, float t, boolean front) {
        for (int i = 0; i < HITS; i++) {
            float at = HIT1 + i * EVERY;
            // The last argument is the ticks from this hit to the loop's end, which is 42 for the
            // first hit.
            hitChips(g, cx, floor, tex, i, (t - at) / MS, (PERIOD - at) / MS, front);
        }
    }
}
