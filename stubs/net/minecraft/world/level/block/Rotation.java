// Stand-in for net.minecraft.world.level.block.Rotation (Minecraft 1.21.1).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    // Turns horizontal directions clockwise seen from above, one quarter per ordinal step (three = counter-clockwise); UP and DOWN stay.
    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) return direction;
        for (int i = 0; i < ordinal(); i++) direction = direction.getClockWise();
        return direction;
    }
}
