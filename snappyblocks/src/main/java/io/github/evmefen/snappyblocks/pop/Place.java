package io.github.evmefen.snappyblocks.pop;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.Tune;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.joml.Quaternionf;

/**
 * A block landing. POP is the plain scale-out; TWIRL spins in, lifted off its
 * support, and squashes on touchdown; DROP falls in toward its support and
 * wobbles as it settles.
 */
public final class Place
{
    public enum Style { POP, TWIRL, DROP }

    /**
     * Order must match Style, since style() maps a name to Style.values() by its index here.
     */
    public static final String[] STYLES = {"pop", "twirl", "drop"};

    static final String SPIN        = Tune.def("place.twirl.spin", 5.5);
    static final String SPIN_SETTLE = Tune.def("place.twirl.settle", 3.5);
    static final String TURN        = Tune.def("place.twirl.turn", 270.0);
    static final String LIFT        = Tune.def("place.twirl.lift", 0.45);
    static final String FALL        = Tune.def("place.drop.fall", 3.0);
    static final String FALL_SETTLE = Tune.def("place.drop.settle", 5.5);
    static final String HEIGHT      = Tune.def("place.drop.height", 0.6);
    static final String WOBBLE      = Tune.def("place.drop.wobble", 14.0);
    static final String JELLY       = Tune.def("place.jelly", 0.18);

    private Place() {}

    public static Style style()
    {
        Config c = Config.get();
        // With pop off or calm on, only the plain pop is used.
        int at = c.pop && !c.calm ? Arrays.asList(STYLES).indexOf(c.popStyle) : -1;
        return at < 0 ? Style.POP : Style.values()[at];
    }

    /** The length in ticks of the moving part, before the settle. */
    public static double travel(Style s)
    {
        return switch (s)
        {
            // The peak is a fraction of the pop's length, floored at 0.05 so travel never reaches
            // zero.
            case POP -> Math.max(0.05, Tune.get(Tune.POP_PEAK_AT)) * Pops.popTicks();
            // At inflated speed the front finishes sooner; the spin itself
            // does not change its shape or how much it turns.
            case TWIRL -> Math.max(1, Tune.get(SPIN)) / Pops.speed();
            // Floored at one tick before scaling by speed. A fall of 3 at speed 2 lasts 1.5 ticks.
            case DROP -> Math.max(1, Tune.get(FALL)) / Pops.speed();
        };
    }

    public static double ticks(Style s)
    {
        return switch (s)
        {
            case POP -> Pops.popTicks();
            // The settle is floored the same way, so for TWIRL and DROP the total always exceeds
            // travel.
            case TWIRL -> travel(s) + Math.max(1, Tune.get(SPIN_SETTLE)) / Pops.speed();
            case DROP -> travel(s) + Math.max(1, Tune.get(FALL_SETTLE)) / Pops.speed();
        };
    }

    /**
     * Fits a pop's style to its surroundings: which face it rests on, which
     * side it rocks toward and whether it is hemmed in. POP, a missing player
     * and beds leave the pop untouched.
     */
    static void fit(Pops.Pop p, Style s, ClientLevel level, Player player, Direction support)
    {
        BlockState state = p.state;
        // These early returns leave p.style unset. The support may still change below.
        if (s == Style.POP || player == null) return;
        // Beds keep the plain pop.
        if (state.hasProperty(BlockStateProperties.BED_PART)) return;

        // Two-tall blocks need the whole column clear and rest on the floor,
        // pivoting from their lower half.
        int height = 1;
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF))
        {
            height = 2;
            // An upper half gets anchor -1, so base and the pivot are at the lower half.
            p.anchor = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER ? -1 : 0;
            support = Direction.DOWN;
        }

        // A side support with something solid beneath rests on the floor instead.
        BlockPos base = p.pos.above(p.anchor);
        // Only the cell directly below base is checked.
        if (support.getAxis().isHorizontal() && !open(level, base, 1, Direction.DOWN))
        {
            support = Direction.DOWN;
        }

        Direction facing = player.getDirection();
        Direction right = facing.getClockWise();
        p.support = support;
        p.side = right;
        // Hemmed in when any horizontal neighbour occludes.
        for (Direction d : Direction.Plane.HORIZONTAL)
        {
            // Set if any one of the four horizontal neighbours occludes.
            p.tight |= level.getBlockState(base.relative(d)).canOcclude();
        }

        // A drop rocks sideways: if either side is blocked, try front and
        // back instead, and if those are blocked too, damp the rocking.
        if (s == Style.DROP && (!open(level, base, height, right)
                || !open(level, base, height, right.getOpposite())))
        {
            if (open(level, base, height, facing)
                && open(level, base, height, facing.getOpposite()))
            {
                p.side = facing;
            }
            else p.blocked = true;
        }
        // Set last, so only a pop that got through every check above gets its style.
        p.style = s;
    }

    /** Whether every cell beside the column in direction d has no collision. */
    private static boolean open(ClientLevel level, BlockPos base, int height, Direction d)
    {
        for (int h = 0; h < height; h++)
        {
            BlockPos n = base.above(h).relative(d);
            // Open means no collision shape, a different test from the occlusion that sets tight.
            if (!level.getBlockState(n).getCollisionShape(level, n).isEmpty()) return false;
        }
        return true;
    }

    /** Applies the pop's transform at tick t. */
    static void apply(PoseStack ps, Pops.Pop p, double t)
    {
        move(ps, p.style, p.support, p.side, p.tight, p.blocked, p.anchor, t);
    }

    /**
     * The landing transform at tick t: the travel part first, then the
     * settle until the whole move is over, after which nothing is applied.
     */
    public static void move(PoseStack ps, Style s, Direction support, Direction side, boolean tight, boolean blocked, int anchor, double t)
    {
        double travel = travel(s), total = ticks(s);
        // Once the move is over nothing is applied, and the block draws untransformed.
        if (t >= total) return;
        t = Math.max(0, t);
        // Amplitude is capped at 1.3 for every style.
        double a = Math.min(1.3, Config.get().amplitude());
        // This must stay paired with the reverse translate at the end, or the anchor offset leaks
        // into the pose.
        ps.translate(0, anchor, 0); // pivot around the lower half of two-tall blocks
        if (t < travel)
        {
            double u = t / travel;
            switch (s)
            {
                case TWIRL -> twirl(ps, support, tight, u, a);
                case DROP  -> fall(ps, support, side, blocked, u, a);
                default    -> { }
            }
        }
        else
        {
            // v runs from 0 to 1 across the settle.
            double v = (t - travel) / (total - travel);
            // A damped jiggle that eases into rest.
            double jelly = -Tune.get(JELLY) * a * Math.sin(2 * Math.PI * 1.5 * v) * Math.pow(1 - v, 1.5);
            switch (s)
            {
                case TWIRL -> squash(ps, support, jelly); // plant flat, rebound
                case DROP  ->
                {
                    // Blocked drops wobble at a quarter of the angle.
                    if (support == Direction.DOWN)
                    {
                        // Two full swings that fade as (1 - v) squared.
                        double wobble = Math.toRadians(Tune.get(WOBBLE)) * a * Math.sin(2 * Math.PI * 2 * v) * (1 - v) * (1 - v);
                        rock(ps, side, blocked ? wobble * 0.25 : wobble);
                    }
                    squash(ps, support, jelly);
                }
                default    -> { }
            }
        }
        ps.translate(0, -anchor, 0);
    }

    /** A spin that grows in, lifted off its support, and settles to full size. */
    private static void twirl(PoseStack ps, Direction support, boolean tight, double u, double a)
    {
        // Grows from a floor of half size at full amplitude.
        double start = 1 - 0.5 * Math.min(1, a);
        // Reaches full size at 60% of travel. At amplitude 1 it starts at half size.
        double size = start + (1 - start) * out(u / 0.6);
        // Hemmed-in blocks stay smaller until late so they don't poke into neighbours.
        if (tight) size = Math.min(size, 0.72 + 0.28 * u * u * u * u);
        // It starts turned by -TURN times the amplitude, up to 1.2 times, and unwinds to zero.
        // That is -270 degrees at the defaults.
        double yaw = -Math.toRadians(Tune.get(TURN)) * Math.min(1.2, a) * Math.pow(1 - u, 1.8);
        // A parabola that is zero at both ends and peaks at mid-travel. At amplitude 1 the peak is
        // 0.45 blocks.
        double lift = Tune.get(LIFT) * a * 4 * u * (1 - u);
        double squash = 0.10 * a * Math.sin(Math.PI * u);
        // The negated step moves it away from the support.
        ps.translate(-support.getStepX() * lift, -support.getStepY() * lift, -support.getStepZ() * lift);
        ps.translate(0.5, 0.5, 0.5);
        ps.rotateAround(new Quaternionf().rotationY((float) yaw), 0, 0, 0);
        // The two horizontal axes shrink by half of the vertical stretch.
        ps.scale((float) (size * (1 - squash * 0.5)), (float) (size * (1 + squash)), (float) (size * (1 - squash * 0.5)));
        ps.translate(-0.5, -0.5, -0.5);
    }

    /** Falls in toward its support, tipping sideways and squashing as it lands. */
    private static void fall(PoseStack ps, Direction support, Direction side, boolean blocked, double u, double a)
    {
        // Starts offset away from the support and closes in.
        double height = Tune.get(HEIGHT) * a * (1 - u * u);
        ps.translate(-support.getStepX() * height, -support.getStepY() * height, -support.getStepZ() * height);
        if (support == Direction.DOWN)
        {
            double tilt = -Math.toRadians(Tune.get(WOBBLE)) * 0.7 * a * Math.sin(Math.PI * u);
            rock(ps, side, blocked ? tilt * 0.25 : tilt);
        }
        squash(ps, support, 0.14 * a * Math.sin(Math.PI * u)); // landing squash
        // Starts at three quarters size.
        double size = 0.75 + 0.25 * out(u / 0.5);
        ps.translate(0.5, 0.5, 0.5);
        ps.scale((float) size, (float) size, (float) size);
        ps.translate(-0.5, -0.5, -0.5);
    }

    /**
     * Tips the block by the angle about its bottom edge on the side, toward
     * or away from it depending on the angle's sign.
     */
    private static void rock(PoseStack ps, Direction side, double angle)
    {
        if (angle == 0) return;
        double s = Math.signum(angle);
        // The sign picks the pivot edge. With side EAST a positive angle pivots on the east edge
        // and a negative one on the west edge.
        double rx = 0.5 + 0.5 * s * side.getStepX(), rz = 0.5 + 0.5 * s * side.getStepZ();
        ps.translate(rx, 0, rz);
        // The axis is horizontal and at right angles to the side.
        ps.rotateAround(new Quaternionf().rotationAxis((float) angle, side.getStepZ(), 0, -side.getStepX()), 0, 0, 0);
        ps.translate(-rx, 0, -rz);
    }

    /**
     * Scales along the support axis by 1 + j and across it by 1 - 0.6j,
     * around the face the block rests on. Negative j squashes.
     */
    private static void squash(PoseStack ps, Direction support, double j)
    {
        // The pivot is the centre of the supporting face, so that face stays in place. For DOWN it
        // is (0.5, 0, 0.5).
        double cx = 0.5 + 0.5 * support.getStepX(), cy = 0.5 + 0.5 * support.getStepY(), cz = 0.5 + 0.5 * support.getStepZ();
        // With j = 0.1 the block is 1.1 along the support axis and 0.94 across it.
        float sx = support.getStepX() != 0 ? (float) (1 + j) : (float) (1 - 0.6 * j);
        float sy = support.getStepY() != 0 ? (float) (1 + j) : (float) (1 - 0.6 * j);
        float sz = support.getStepZ() != 0 ? (float) (1 + j) : (float) (1 - 0.6 * j);
        ps.translate(cx, cy, cz);
        ps.scale(sx, sy, sz);
        ps.translate(-cx, -cy, -cz);
    }

    private static double out(double x) // ease-out quadratic
    {
        // Clamped, so ratios past 1, such as u / 0.6 late in travel, hold at full.
        x = Math.min(1, Math.max(0, x));
        return 1 - (1 - x) * (1 - x);
    }
}
