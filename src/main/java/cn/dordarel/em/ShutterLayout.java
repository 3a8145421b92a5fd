/*
 * Describes a shutter's blocks: a minimum corner, the motor's facing, a width along the horizontal
 * axis across that facing, a height, and a number of panels behind the front. between builds it
 * from two corner picks and rejects bad sizes. at maps a column, row and panel to a world
 * position; acceptsMotor uses it to place the motor. sensor gives the curtain's hit box in
 * quarter-block steps.
 */
package cn.dordarel.em;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Geometry for one manually defined shutter.
 *
 * <p>A shutter may be up to 32 blocks wide, 16 blocks high and 3 curtain panels deep. Each block of height
 * is divided into 4 steps.</p>
 */
record ShutterLayout(BlockPos base, Direction front, int width, int height, int depth) {
    static final int MAX_WIDTH = 32;
    static final int MAX_HEIGHT = 16;
    static final int MAX_DEPTH = 3;
    static final int STEPS = 4;
    static final double CURTAIN_MIN = 0.4375D;
    static final double CURTAIN_MAX = 0.5625D;
    private static final double SENSOR_MARGIN = 0.1875D;

    static ShutterLayout between(BlockPos a, BlockPos b, Direction front, int depth) {
        final boolean z = front.getAxis() == Direction.Axis.Z;
        if (z ? a.getZ() != b.getZ() : a.getX() != b.getX()) return null;
        // Long math keeps far-apart coordinates from overflowing; x 10 and x 13 give width 4.
        final long w = 1L + Math.abs(z ? (long) a.getX() - b.getX() : (long) a.getZ() - b.getZ());
        final long h = 1L + Math.abs((long) a.getY() - b.getY());
        // Spans beyond int range are capped, so they fail the size check instead of wrapping.
        if (!validDimensions((int) Math.min(w, Integer.MAX_VALUE), (int) Math.min(h, Integer.MAX_VALUE), depth)) return null;
        return new ShutterLayout(new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ())), front, (int) w, (int) h, depth);
    }

    static boolean validDimensions(int width, int height, int depth) {
        return width >= 1 && width <= MAX_WIDTH
                && height >= 1 && height <= MAX_HEIGHT
                && depth >= 1 && depth <= MAX_DEPTH;
    }

    BlockPos at(int offset, int row, int depthOffset) {
        final Direction side = front.getAxis() == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;
        // Columns run east or south, rows run upward, and panels run away from the front.
        return base.relative(side, offset).above(row).relative(front.getOpposite(), depthOffset);
    }

    /**
     * Curtain height in steps; height 5 gives 20.
     */
    int top() { return height * STEPS; }

    boolean acceptsMotor(BlockPos control) {
        final int offset = front.getAxis() == Direction.Axis.Z ? control.getX() - base.getX() : control.getZ() - base.getZ();
        // The motor must be in the front panel, one row above the curtain.
        return offset >= 0 && offset < width && control.equals(at(offset, height, 0));
    }

    int edge(int offset) {
        // Bitmask: 1 marks the first column and 2 the last; a one-column shutter gets 3.
        return (offset == 0 ? 1 : 0) | (offset == width - 1 ? 2 : 0);
    }

    /**
     * Box between two step levels counted from base. It reaches 0.125 below and 0.0625 above, and
     * spans 0.25 to 0.75 across the front panel's block. Steps 2 to 4 give y from base+0.375 to
     * base+1.0625.
     */
    AABB sensor(float previousSteps, int currentSteps) {
        final double minY = base.getY() + previousSteps / (double) STEPS;
        final double maxY = base.getY() + currentSteps / (double) STEPS;
        final double lower = minY - 0.125D;
        if (front.getAxis() == Direction.Axis.Z) {
            return new AABB(base.getX(), lower, base.getZ() + CURTAIN_MIN - SENSOR_MARGIN, base.getX() + width, maxY + 0.0625D, base.getZ() + CURTAIN_MAX + SENSOR_MARGIN);
        }
        return new AABB(base.getX() + CURTAIN_MIN - SENSOR_MARGIN, lower, base.getZ(), base.getX() + CURTAIN_MAX + SENSOR_MARGIN, maxY + 0.0625D, base.getZ() + width);
    }
}
