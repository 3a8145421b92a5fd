// Stand-in for net.minecraft.world.level.block.Mirror (Minecraft 1.21.1).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

// LEFT_RIGHT flips the z axis (north and south swap), FRONT_BACK flips the x axis (west and east swap).
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    private Direction.Axis flipped() { return this == LEFT_RIGHT ? Direction.Axis.Z : this == FRONT_BACK ? Direction.Axis.X : null; }
    public Direction mirror(Direction direction) { return direction.getAxis() == flipped() ? direction.getOpposite() : direction; }
    public Rotation getRotation(Direction direction) { return direction.getAxis() == flipped() ? Rotation.CLOCKWISE_180 : Rotation.NONE; }
}
