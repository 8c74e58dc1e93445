/*
 * Renders a looping 2000 ms preview of placing a sandstone block. The chosen place effect plays
 * only while it is switched on and the block is shown. Each frame draws the effect's back
 * particles first, then the block, then its front particles, so the block sits between two
 * particle layers. A curtain sweeps the stage at the end of the loop, and the use key is shown
 * pressed around the placement.
 */
package io.github.evmefen.snappyblocks.ui;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.burst.Dust;
import io.github.evmefen.snappyblocks.burst.Puff;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4f;

/**
 * The place effect preview: a sandstone block is placed with the chosen effect around it, then the
 * stage is cleared behind a curtain.
 */
final class PlaceScene extends SnappyScene {

    private static final float PERIOD = 2000.0F;
    /** When the block is placed. */
    private static final float PLACE = 350.0F;
    /** When the curtain starts and when it has cleared the stage. */
    private static final float CLEAR = 1650.0F;
    /**
     * CLEARED also ends shown, so the block and its effect vanish when the curtain finishes.
     */
    private static final float CLEARED = 1900.0F;

    @Override
    public void render(Gfx g, Ctx ctx, int x, int y, int w, int h) {
        float time = time(ctx, PERIOD);
        Identifier side = tex("sandstone");
        Diorama.Look look = new Diorama.Look(tex("sandstone_top"), side, side);
        int ox = x + (w - Diorama.W) / 2;
        float cx = ox + Diorama.AX;
        float floor = y + Diorama.AY + headroom(9, 18);
        Config cfg = Config.get();
        Puff.Effect effect = Puff.effect();
        String off = off("placeEffect", effect != Puff.Effect.OFF, false);
        Diorama.backdrop(g, ox, y);
        double[] whole = new double[] {1, 1, 1};
        boolean pop = cfg.enabled && cfg.pop && !Compat.placeAside;
        boolean shown = time >= PLACE && time < CLEARED;
        // Anything other than the chosen effect reaches effect() as OFF, which its default branch
        // ignores.
        Puff.Effect playing = off == null && shown ? effect : Puff.Effect.OFF;
        // The effect's own clock, shifted by its delay.
        float since = (time - PLACE) / MS - (float) Puff.delay();
        // Both since and vanish subtract the delay, so the particles still vanish 26 ticks after
        // placement on the block's own clock.
        float vanish = 26.0F - (float) Puff.delay();
        // The particle colour of sandstone.
        int tint = Dust.color(Blocks.SANDSTONE.defaultMapColor().col);
        // The shockwave ring is drawn before the back particles, so it lies under every other
        // layer.
        if (playing == Puff.Effect.SHOCKWAVE) {
            shockRing(g, cx, floor, tint, since);
        }
        effect(g, playing, cx, floor, side, tint, since, vanish, false);
        if (shown) {
            double toLand = (time - PLACE) / MS;
            Matrix4f pose = arriving(toLand, pop, false);
            // When arriving gives no pose, the block falls back to a uniform scale about its base
            // point, and the pushScale must be closed by pop.
            if (pose != null) {
                Diorama.posedShadow(g, cx, floor, pose);
                Diorama.posed(g, cx, floor, look, pose);
            } else {
                double scale = popped(toLand, pop);
                Diorama.shadow(g, cx, floor, (float) scale);
                g.pushScale(cx, floor, (float) scale, (float) scale);
                Diorama.body(g, cx, floor, look, whole, -1);
                g.pop();
            }
        }
        effect(g, playing, cx, floor, side, tint, since, vanish, true);
        if (time >= CLEAR && time < CLEARED) {
            // Progress is 0 at 1650 ms and passes 1 at 1870 ms, 30 ms before CLEARED.
            Diorama.curtain(g, x, y, w, h, (time - CLEAR) / 220.0F);
        }
        if (off != null) {
            Diorama.note(g, x, y, w, h, off);
        }
        // The 290 to 510 ms window brackets the placement at 350 ms.
        boolean held = time >= 290.0F && time < 510.0F;
        key(g, ctx, Minecraft.getInstance().options.keyUse, x + w / 2f, y + 120, held);
    }

    /** Draws the particles of the given effect, either behind or in front of the block. */
    private static void effect(Gfx g, Puff.Effect playing, float cx, float floor, Identifier side, int tint,
            float since, float vanish, boolean front) {
        switch (playing) {
            case BITS -> puffChips(g, cx, floor, side, since, vanish, front);
            case POOF -> poofs(g, cx, floor, tint, since, front);
            case SHOCKWAVE -> wisps(g, cx, floor, tint, since, front);
            case EXPLOSION -> blastChips(g, cx, floor, side, since, vanish, front);
            default -> { }
        }
    }

}
