package io.github.evmefen.snappyblocks.ui;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.snappyblocks.Compat;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.item.Ghosts;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The pickup preview: a landed emerald is picked up and flies into its hotbar slot; in vanilla it
 * shrinks away towards the player instead.
 */
final class PickupScene extends SnappyScene {

    private static final float PERIOD = 2600.0F;
    /** When the emerald is picked up. */
    private static final float TAKE = 1150.0F;
    /** Focal length of the camera in gui pixels, and the emerald's and the slot's depth in blocks. */
    private static final double F = 385, AWAY = 2.5, NEAR = 0.9;
    /** Where the emerald lies, from the stage's left edge. */
    private static final float START = 52.0F;
    private static final float FLOOR = 80;
    /** Drop height in blocks. */
    private static final double HEIGHT = 2.4;
    /** The hotbar slot the emerald goes to, counted from zero. */
    private static final int SLOT = 5;
    /** The number of emeralds in the stack. */
    private static final int COUNT = 3;
    /** Length of vanilla's pickup in ticks. */
    private static final double VANILLA_TICKS = 3.0;
    /** Where vanilla's pickup ends: below the eye and the depth, in blocks. */
    private static final double CHEST = 0.81;
    /**
     * Depth of the chest point at the end of vanilla's pickup.
     */
    private static final double CHEST_DEPTH = 0.2;

    private static final Identifier HOTBAR = Identifier.tryParse("hud/hotbar");
    private static final Identifier SELECTION = Identifier.tryParse("hud/hotbar_selection");
    /**
     * PICKAXE and PICKAXE_TEX must name the same item; the texture is used until stacks can
     * render.
     */
    private static final Item PICKAXE = Items.COPPER_PICKAXE;
    private static final String PICKAXE_TEX = "textures/item/copper_pickaxe.png";

    @Override
    public void render(Gfx g, Ctx ctx, int x, int y, int w, int h) {
        float time = time(ctx, PERIOD);
        Identifier emerald = itemTex("emerald");
        int ox = x + (w - Diorama.W) / 2;
        // The hotbar at the foot of the stage and the slot the emerald goes to.
        int bar = x + (w - 182) / 2, by = y + 111;
        // Slots are 20 px apart after a 3 px inset, so slot 5 starts at bar + 103.
        int ix = bar + 3 + SLOT * 20;
        int iy = by + 3;
        float floor = y + FLOOR;
        float startX = ox + START;
        // With the mod enabled but items off, the note names the item setting rather than the
        // pickup.
        String off = !Config.get().items && Config.get().enabled ? t("off.items")
                : off("pickup", Config.get().pickup, Compat.pickupAside);
        Diorama.backdrop(g, ox, y);
        boolean mod = off == null;
        boolean lands = Config.get().enabled && Config.get().items && !Compat.landAside;
        // Ticks since TAKE, negative before it; pull is the share of the modded pickup that is
        // done.
        double fling = (time - TAKE) / MS;
        double pull = fling / Ghosts.pickupTicks();
        // The fall clock stops at TAKE, so the pickup starts from the pose the emerald landed in.
        double[] rest = ground(floor, Math.min(time, TAKE) / MS, lands);
        // The emerald's resting place in camera space, seen from the middle of the stage.
        double mx = x + w / 2.0, my = y + h / 2.0;
        // Unprojects the resting point to camera space at depth AWAY.
        double ax = (startX - mx) * AWAY / F, ay = (my - rest[0]) * AWAY / F;
        if (fling < 0) {
            Diorama.groundShadow(g, startX, floor, 1.2F, rest[3]);
            Diorama.item(g, emerald, startX, (float) (rest[0] + Diorama.ITEM_HALF * rest[2]), rest[1], rest[2], COUNT);
        } else if (mod && pull < 1) {
            // The modded pickup: the emerald flies in an arc to the slot while coming closer to
            // the camera and shrinking to the slot's size.
            double bx = (ix + 8 - mx) * NEAR / F;
            double bz = (my - (iy + 8)) * NEAR / F;
            double a = Ghosts.smooth(pull);
            // The arc uses the linear pull and peaks at pull 0.5 with 0.48 * 0.25 = 0.12 blocks.
            double sx = ax + (bx - ax) * a, sz = ay + (bz - ay) * a + 0.48 * pull * (1 - pull);
            double depth = AWAY + (NEAR - AWAY) * a;
            // Scale is 60 / 2.5 / 24 = 1 at the start and 14.4 / 0.9 / 24 = 0.667, i.e. 16 px, in
            // the slot.
            double px = 60, ppx = 14.4, scale = px * (1 + (ppx / px - 1) * a) / depth / 24.0;
            float ox2 = (float) (mx + F * sx / depth), oy = (float) (my - F * sz / depth);
            Diorama.groundShadow(g, ox2, floor, (float) (1.2 * (1 - a)), a);
            Diorama.item(g, emerald, ox2, (float) (oy + Diorama.ITEM_HALF * scale), scale, scale, COUNT);
        } else if (!mod && fling < VANILLA_TICKS) {
            // Squaring eases in, so the emerald starts slowly.
            double t = fling / VANILLA_TICKS;
            t *= t;
            // Vanilla's pickup: the emerald moves to the player's chest.
            double depth = AWAY + (CHEST_DEPTH - AWAY) * t;
            // It grows from 1 to 2.5 / 0.2 = 12.5 as it nears the camera.
            double scale = AWAY / depth;
            float ox2 = (float) (mx + F * ax * (1 - t) / depth), oy = (float) (my - F * (ay + (-CHEST - ay) * t) / depth);
            Diorama.item(g, emerald, ox2, (float) (oy + Diorama.ITEM_HALF * scale), scale, scale, COUNT);
        }
        hotbar(g, bar, by);
        // Once picked up, the emerald sits in its slot, squashed for a few ticks after arriving.
        if (mod ? pull >= 1 : fling >= 0) {
            // Counts down over 5 ticks after arrival. At pop 5 squashed is 2, giving width 0.5 and
            // height 1.5.
            double pop = 5.0 - (mod ? fling - Ghosts.pickupTicks() : fling);
            if (pop > 0) {
                float squashed = (float) (1 + pop / 5.0);
                g.pushTranslate(ix + 8, iy + 12);
                g.scale(1 / squashed, (squashed + 1) / 2);
                g.translate(-(ix + 8), -(iy + 12));
            }
            if (stacksReady()) {
                ItemStack stack = new ItemStack(Items.EMERALD, COUNT);
                g.item(stack, ix, iy);
                // Popped before the decorations so the count is not squashed; each branch pops
                // only what it pushed.
                if (pop > 0) {
                    g.pop();
                }
                g.itemDecorations(stack, ix, iy);
            } else {
                g.blit(emerald, ix, iy, 0.0F, 0.0F, 16, 16, 16, 16, -1);
                if (pop > 0) {
                    g.pop();
                }
            }
        }
        if (!mod) {
            Diorama.note(g, x, y, w, h, off);
        }
    }

    /**
     * The dropped emerald on the ground: screen y, width and height scale and height above the
     * floor in blocks.
     */
    private static double[] ground(float floor, double t, boolean lands) {
        double[] e = fall(0, HEIGHT, 0, 0, t);
        double[] f = lands ? landing(0, t, e[2]) : new double[] {1, 1, 0};
        double up = e[1] + f[2] + (e[2] < 0 ? 0 : bob(e[2]));
        // Screen y of the emerald: 2 px above the floor, 40 px per block of height, less 12 px per
        // unit of height scale.
        return new double[] {floor - 2.0F - up * Diorama.TALL - Diorama.ITEM_HALF * f[1], f[0], f[1], up};
    }

    /** The hotbar with a pickaxe, bread and torches in it. */
    private static void hotbar(Gfx g, int x, int y) {
        g.sprite(HOTBAR, x, y, 182, 22, -1);
        // The selection frame sits over the first slot, where the pickaxe is.
        g.sprite(SELECTION, x - 1, y - 1, 24, 23, -1);
        held(g, PICKAXE, PICKAXE_TEX, 1, x + 3, y + 3);
        held(g, Items.BREAD, "textures/item/bread.png", 7, x + 23, y + 3);
        held(g, Items.TORCH, "textures/block/torch.png", 32, x + 43, y + 3);
    }

    /** Draws a stack, or only its texture while stacks can't be rendered yet. */
    private static void held(Gfx g, Item item, String tex, int count, int x, int y) {
        if (stacksReady()) {
            item(g, new ItemStack(item, count), x, y);
        } else {
            g.blit(Identifier.tryParse(tex), x, y, 0.0F, 0.0F, 16, 16, 16, 16, -1);
        }
    }

    /** Whether item stacks can be rendered, that is the item components are bound. */
    private static boolean stacksReady() {
        return Items.EMERALD.builtInRegistryHolder().areComponentsBound();
    }

}
