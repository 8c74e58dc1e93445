package io.github.evmefen.snappyblocks.ui;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.burst.Bursts;
import io.github.evmefen.snappyblocks.item.Ghosts;
import io.github.evmefen.snappyblocks.item.ItemFx;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * The dropped items preview: two apples are thrown, land, merge into one stack and then despawn.
 */
final class DropsScene extends SnappyScene {

    /** Length of one loop in ms. */
    private static final float PERIOD = 3600.0F;
    /** The first apple leaves the hand at this ms. */
    private static final float FIRST = 300.0F;
    /** The second apple leaves the hand at this ms. */
    private static final float SECOND = 1350.0F;
    /** Where the two apples start to merge. */
    private static final float MERGE = 2400.0F;
    /** Where the despawn starts. */
    private static final float DESPAWN = 3300.0F;
    /** How long before each throw the arm starts its swing. */
    private static final float RELEASE = 250.0F;
    private static final float FLOOR = 96.0F;
    /** Gui pixels per block. */
    private static final float BLOCK = 64.0F;
    /** Start height of a throw, in blocks. */
    private static final double H0 = 0.8;
    private static final double UP = 0.1;
    /** The fast and the slow throw, blocks per tick. */
    private static final double FAR = 0.166;
    private static final double NEAR = 0.102;
    /** Count of the first stack before the merge. */
    private static final int STACK = 16;

    @Override
    public void render(Gfx g, Ctx ctx, int x, int y, int w, int h) {
        // The loop clock in ms, wrapping every PERIOD; dividing a span by MS below turns ms into
        // ticks.
        float time = time(ctx, PERIOD);
        Identifier apple = itemTex("apple");
        // The stage is 198 px wide and centred; the integer division puts an odd leftover pixel on
        // the right.
        int ox = x + (w - Diorama.W) / 2;
        float floor = y + FLOOR;
        // The apples start 52 px into the stage, 6 px right of the hand point at 46 px that the
        // throw springs back to.
        float home = ox + Diorama.HAND_X + 6.0F;
        // Null while the item effect is on; otherwise the note text shown over the stage.
        String off = off("items", Config.get().items, false);
        Diorama.backdrop(g, ox, y);
        boolean mod = off == null;
        Diorama.ARM.draw(g, ox, y, arm(time));
        // With the mod on, the second apple eases onto the first; without it the two simply
        // become one stack at MERGE.
        double mergeTick = Ghosts.mergeTicks();
        // Ticks since MERGE over the merge length: negative before MERGE, 1 when done. If
        // mergeTicks were 10, time 2650 gives 250 / 50 / 10 = 0.5.
        double merged = mod
                ? (time - MERGE) / MS / mergeTick
                : time < MERGE ? 0.0 : 1.0;
        // Same measure for the despawn: negative before DESPAWN, at least 1 once it has run its
        // full length.
        double gone = (time - DESPAWN) / MS / Ghosts.despawnTicks();
        // 1 before DESPAWN. With the mod the stack shrinks smoothly to 0; without it, it vanishes
        // at once.
        double dwell = gone <= 0 ? 1.0 : mod ? 1.0 - Ghosts.smooth(Math.min(1.0, gone)) : 0.0;
        double[] fast = null;
        double[] slow = null;
        if (time >= FIRST) {
            fast = flight(ox, y, home, floor, FAR, (time - FIRST) / MS, mod);
        }
        // The second apple is gone once it has merged into the first.
        if (time >= SECOND && !(merged >= 1.0)) {
            slow = flight(ox, y, home, floor, NEAR, (time - SECOND) / MS, mod);
        }
        // Below 0.001 the stack is treated as gone, and neither it nor its shadow is drawn.
        if (fast != null && dwell > 0.001) {
            Diorama.groundShadow(g, (float) fast[4], floor, (float) (1.2 * dwell * fast[6]), fast[5]);
            // After the merge the first stack counts 17.
            draw(g, apple, fast, dwell, merged >= 1.0 ? STACK + 1 : STACK);
        }
        if (slow != null) {
            // Before MERGE, merged is 0 or negative, so the second apple keeps its own pose.
            if (merged > 0 && fast != null) {
                // The absorbed apple moves onto the first one and shrinks on the way.
                double e = Ghosts.smooth(merged);
                // The size goes from 1 down to 0.8 as e goes from 0 to 1.
                double swell = 1.0 + (1.0 - 1.2) * e;
                // Only position and shadow x are blended. Height and growth stay the second
                // apple's, so its shadow keeps its own size.
                slow[0] += (fast[0] - slow[0]) * e;
                slow[1] += (fast[1] - slow[1]) * e;
                slow[2] *= swell;
                slow[3] *= swell;
                slow[4] += (fast[4] - slow[4]) * e;
            }
            Diorama.groundShadow(g, (float) slow[4], floor, (float) slow[6], slow[5]);
            draw(g, apple, slow, 1, 1);
        }
        if (!mod) {
            Diorama.note(g, x, y, w, h, off);
        }
        // The drop key is pressed around each throw.
        boolean handDown = (time >= 240.0F && time < 460.0F) || (time >= 1290.0F && time < 1510.0F);
        key(g, ctx, Minecraft.getInstance().options.keyDrop, x + w / 2f, y + 120, handDown);
    }

    /** The arm's swing frame, counted from RELEASE before each throw. */
    private static int arm(float time) {
        // The swings start at 50 and 1100 ms and don't overlap.
        for (float release : new float[] {FIRST, SECOND}) {
            float t = time - (release - RELEASE);
            // 516.6667 ms is 31 sixtieths of a second, matching the THROW_FRAMES passed to frame.
            if (t >= 0 && t < 516.6667F) {
                return frame(t, Diorama.THROW_FRAMES);
            }
        }
        // The resting frame outside both swings.
        return 0;
    }

    /**
     * The pose of a thrown apple: screen x and y, width and height scale, shadow x, height above
     * the floor in blocks and the throw's growth. With the mod on, the apple springs out of the hand.
     */
    private static double[] flight(int ox, int y, float home, float floor, double speed, float t, boolean mod) {
        double[] a = fall(0, H0, speed, UP, t);
        // Without the mod, or with landing left to another mod, {1, 1, 0} leaves width, height and
        // lift unchanged.
        double[] f = mod && !Compat.landAside ? landing(UP, t, a[2]) : new double[] {1, 1, 0};
        // The bob is added only once a[2] is no longer negative.
        double height = a[1] + f[2] + (a[2] < 0 ? 0 : bob(a[2]));
        double ix = home + a[0] * BLOCK;
        // Height uses 40 px per block on screen, not BLOCK; the 12 px raise the item's middle off
        // the floor.
        double middle = floor - height * Diorama.TALL - Diorama.ITEM_HALF;
        // 0 without the mod, so the apple follows the plain throw.
        double grip = mod ? Bursts.springBack(t / ItemFx.throwTicks()) : 0;
        double grow = ItemFx.throwGrow(grip);
        // At grip 1 the apple and its shadow sit at the hand point, 46 px into the stage and 52 px
        // below its top.
        double shadow = ix + (ox + Diorama.HAND_X - ix) * grip;
        ix = shadow;
        middle += (y + Diorama.HAND_Y - middle) * grip;
        // Index order: x, y, width scale, height scale, shadow x, height in blocks, growth.
        return new double[] {ix, middle, f[0] * grow, f[1] * grow, shadow, height, grow};
    }

    /** Draws the apple of a pose at the given size with its stack count. */
    private static void draw(Gfx g, Identifier tex, double[] at, double scale, int count) {
        double w = at[2] * scale;
        double h = at[3] * scale;
        Diorama.item(g, tex, (float) at[0], (float) (at[1] + Diorama.ITEM_HALF * h), w, h, count);
    }

}
