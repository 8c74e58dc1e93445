// Stand-in for Minecraft's Direction (no registry serves Minecraft): the six faces and their
// axes.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int dx;
    private final int dy;
    private final int dz;

    Direction(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int getStepX() { return dx; }

    public int getStepY() { return dy; }

    public int getStepZ() { return dz; }

    public Axis getAxis() { return dx != 0 ? Axis.X : dy != 0 ? Axis.Y : Axis.Z; }

    public AxisDirection getAxisDirection() { return dx + dy + dz > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }

    public Direction getOpposite() { return fromAxisAndDirection(getAxis(), getAxisDirection() == AxisDirection.POSITIVE ? AxisDirection.NEGATIVE : AxisDirection.POSITIVE); }

    /** Turned a quarter clockwise seen from above; the vertical faces stay. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            // Up and down come back unchanged in this stub, unlike Minecraft, which throws
            // IllegalStateException for them.
            default -> this;
        };
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        boolean pos = dir == AxisDirection.POSITIVE;
        return switch (axis) {
            case X -> pos ? EAST : WEST;
            case Y -> pos ? UP : DOWN;
            case Z -> pos ? SOUTH : NORTH;
        };
    }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }
    }

    public enum AxisDirection {
        POSITIVE, NEGATIVE;

        public int getStep() { return this == POSITIVE ? 1 : -1; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        private static final Direction[] FACES = {NORTH, EAST, SOUTH, WEST};

        @Override
        public java.util.Iterator<Direction> iterator() { return java.util.List.of(FACES).iterator(); }
    }
}
