package io.github.evmefen.snappyblocks.ui;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

/**
 * The pop preview: a brick block and then a crafting table are placed, each with the pop when it
 * is on, and the stage is cleared behind a curtain.
 */
final class PopScene extends SnappyScene {

    private static final float PERIOD = 3000.0F;
    /** When the bricks are placed. */
    private static final float FIRST = 300.0F;
    /** When the crafting table is placed. */
    private static final float SECOND = 1250.0F;
    /** When the curtain starts and when it has cleared the stage. */
    private static final float CLEAR = 2650.0F;
    /**
     * CLEARED is 250 ms after CLEAR; the curtain's progress (time - CLEAR) / 220 reaches 1 at 2870
     * ms.
     */
    private static final float CLEARED = 2900.0F;

    @Override
    public void render(Gfx g, Ctx ctx, int x, int y, int w, int h) {
        float time = time(ctx, PERIOD);
        Diorama.Look bricks = Diorama.Look.all(tex("bricks"));
        Diorama.Look table = new Diorama.Look(tex("crafting_table_top"), tex("crafting_table_front"), tex("crafting_table_side"));
        int ox = x + (w - Diorama.W) / 2;
        // The stage is shifted 16 px right of the centre to make room for the second block.
        float cx = ox + Diorama.AX + 16.0F;
        float floor = y + 64 + headroom(13, 23);
        // Where the crafting table stands.
        float tx = Diorama.sx(cx, 0, 1), tf = Diorama.sy(floor, 0, 0, 1);
        String off = off("pop", Config.get().pop, Compat.placeAside);
        Diorama.backdrop(g, ox, y);
        double[] whole = new double[] {1, 1, 1};
        // The pop is the only effect here, so the note decides it.
        boolean pop = off == null;
        boolean drawing = time < CLEARED;
        // Nothing is drawn after CLEARED until the loop starts over.
        boolean first = drawing && time >= FIRST, second = drawing && time >= SECOND;
        double toFirst = (time - FIRST) / MS, toSecond = (time - SECOND) / MS;
        Matrix4f pose1 = first ? arriving(toFirst, pop, false) : null;
        // The true flag is passed only for the crafting table.
        Matrix4f pose2 = second ? arriving(toSecond, pop, true) : null;
        // A scale of 0 means the block has not been placed yet, and it is skipped.
        double scale1 = first ? popped(toFirst, pop) : 0;
        double scale2 = second ? popped(toSecond, pop) : 0;
        // The point the crafting table scales around.
        float bx = Diorama.sx(cx, 0, 0.5), bf = Diorama.sy(floor, 0, 0.5, 0.5);
        // Shadows before bodies.
        if (pose1 != null) {
            Diorama.posedShadow(g, cx, floor, pose1);
        } else if (scale1 > 0) {
            Diorama.shadow(g, cx, floor, (float) scale1);
        }
        if (pose2 != null) {
            Diorama.posedShadow(g, tx, tf, pose2);
        } else if (scale2 > 0) {
            // The shadow slides from the table's middle to its foot as it grows; at scale 1 it
            // matches tx and tf.
            Diorama.shadow(g, Diorama.sx(cx, 0, 0.5 + 0.5 * scale2), Diorama.sy(floor, 0, 0, 0.5 + 0.5 * scale2), (float) scale2);
        }
        if (pose1 != null) {
            Diorama.posed(g, cx, floor, bricks, pose1);
        } else if (scale1 > 0) {
            g.pushScale(cx, floor, (float) scale1, (float) scale1);
            Diorama.body(g, cx, floor, bricks, whole, -1);
            g.pop();
        }
        if (pose2 != null) {
            Diorama.posed(g, tx, tf, table, pose2);
        } else if (scale2 > 0) {
            // The table grows around its middle point, while the bricks grow around their foot.
            g.pushScale(bx, bf, (float) scale2, (float) scale2);
            Diorama.body(g, tx, tf, table, whole, -1);
            g.pop();
        }
        if (time >= CLEAR && time < CLEARED) {
            Diorama.curtain(g, x, y, w, h, (time - CLEAR) / 220.0F);
        }
        if (off != null) {
            Diorama.note(g, x, y, w, h, off);
        }
        // The use key is pressed around each placement.
        boolean held = time >= 240.0F && time < 460.0F
                || time >= 1190.0F && time < 1410.0F;
        key(g, ctx, Minecraft.getInstance().options.keyUse, x + w / 2f, y + 120, held);
    }

}
