package io.github.evmefen.snappyblocks.ui;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.item.Ghosts;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * The general preview: a bookshelf is placed, mined with three hits and broken, and the books it
 * drops despawn later.
 */
final class GeneralScene extends SnappyScene {

    /** The held axe. */
    private final Tool tool = Tool.axe();

    private static final float PERIOD = 3500.0F;
    /** When the bookshelf is placed. */
    private static final float PLACE = 350.0F;
    /** Time between two hits. */
    private static final float EVERY = 200.0F;
    /** When the bookshelf breaks. */
    private static final float BREAK = 1750.0F;
    /** When the first hit lands. */
    private static final float HIT1 = 1150.0F;
    /** When the dropped books start to despawn. */
    private static final float DESPAWN = 3150.0F;
    /**
     * The hits land at 1150, 1350 and 1550 ms, and BREAK = HIT1 + HITS * EVERY.
     */
    private static final int HITS = 3;

    @Override
    public void render(Gfx g, Ctx ctx, int x, int y, int w, int h) {
        float time = time(ctx, PERIOD);
        Identifier side = tex("bookshelf");
        Identifier book = itemTex("book");
        Diorama.Look look = new Diorama.Look(tex("oak_planks"), side, side);
        int ox = x + (w - Diorama.W) / 2;
        float cx = ox + Diorama.AX;
        float floor = y + Diorama.AY;
        // The floor starts 71 px below the stage top and is lowered by the headroom.
        int dy = headroom(9, 18);
        floor += dy;
        Config cfg = Config.get();
        // Null while the mod as a whole is on; each effect below also needs its own setting.
        String off = off("all", true, false);
        Diorama.backdrop(g, ox, y);
        double[] whole = new double[] {1, 1, 1};
        boolean mod = off == null;
        boolean pop = mod && cfg.pop && !Compat.placeAside;
        boolean pulse = mod && cfg.pulse && !Compat.pulseAside;
        boolean burst = mod && cfg.burst;
        boolean items = mod && cfg.items;
        // Ticks since the break, negative before it.
        float t = (time - BREAK) / MS;
        float gone = 35.0F;
        // The chips are drawn in two passes, behind here and in front after the tool.
        chips(g, cx, floor, side, time, pulse, burst, gone, false);
        double[] shape = burst && t >= 0 && t < Bursts.burstTicks() ? Bursts.shape(false, t) : null;
        // Whether the burst shape hides the books, which decides the pass they are drawn in.
        boolean warped = covers(shape);
        // The dropped books shrink away once they despawn.
        double dwell = time < DESPAWN ? 1 : items
                ? 1 - Ghosts.smooth(Math.min(1, (time - DESPAWN) / MS / Ghosts.despawnTicks())) : 0;
        boolean books = t >= 0 && dwell > 0.001;
        // The books go behind the breaking block while it covers them, in front of it otherwise.
        if (books && warped) {
            drop(g, cx, floor, book, HITS, t, dwell, items, burst);
        }
        // The block itself is drawn only between PLACE and BREAK; after that only its burst shape.
        if (time >= PLACE && t < 0) {
            // The crack stage of the last hit, -1 before the first.
            int stage = time < HIT1 ? -1 : Math.min(HITS - 1, (int) ((time - HIT1) / EVERY));
            Matrix4f spring = arriving((time - PLACE) / MS, pop, false);
            double s = popped((time - PLACE) / MS, pop);
            // Passes ticks since the first hit and ticks since the current hit.
            double[] rocked = stage >= 0 && pulse
                    ? Pulses.mined(Pulses.style(), Direction.EAST, (time - HIT1) / MS, (time - HIT1 - stage * EVERY) / MS, stage)
                    : null;
            // The spring pose is used only while the block arrives and is not yet being mined.
            if (spring != null && rocked == null) {
                Diorama.posedShadow(g, cx, floor, spring);
                Diorama.posed(g, cx, floor, look, spring);
            } else {
                Diorama.shadow(g, cx, floor, (float) s);
                g.pushScale(cx, floor, (float) s, (float) s);
                // Crack indices 2, 5 and 8 for the three stages; -1 draws no crack.
                Diorama.mined(g, cx, floor, look, rocked, stage < 0 ? -1 : 2 + stage * 3);
                g.pop();
            }
        } else if (shape != null) {
            Diorama.block(g, cx, floor, look, shape, -1);
        }
        if (books && !warped) {
            drop(g, cx, floor, book, HITS, t, dwell, items, burst);
        }
        tool.draw(g, ox, y + dy, swing(time, HIT1, BREAK, true));
        chips(g, cx, floor, side, time, pulse, burst, gone, true);
        if (!mod) {
            Diorama.note(g, x, y, w, h, off);
        }
        // The use key for the placing, the attack key for the mining.
        boolean attack = time >= 900.0F;
        key(g, ctx, attack ? Minecraft.getInstance().options.keyAttack : Minecraft.getInstance().options.keyUse,
                x + w / 2f, y + 120,
                attack ? time >= HIT1 && time < 1810.0F
                        : time >= 290.0F && time < 510.0F);
    }

    /**
     * The chips of each hit while {@code pulses} is on and the chips of the break while
     * {@code dust} is on, either behind or in front of the block.
     */
    private static void chips(Gfx g, float cx, float floor, Identifier side, float time,
            boolean pulses, boolean dust, float gone, boolean front) {
        if (pulses) {
            for (int slot = 0; slot < HITS; slot++) {
                float stamp = HIT1 + slot * EVERY;
                // Each hit's chips may live until the loop ends: for the first hit, (3500 - 1150)
                // / 50 = 47 ticks.
                hitChips(g, cx, floor, side, slot, (time - stamp) / MS, (PERIOD - stamp) / MS, front);
            }
        }
        if (dust) {
            burstChips(g, cx, floor, side, (time - BREAK) / MS, gone, front);
        }
    }

}
