// Stand-in for net.minecraft.world.level.border.WorldBorder (Minecraft 1.21.1).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    /**
     * Centre and size are fixed here, while Minecraft's border can move and resize.
     */
    private double centerX, centerZ, size = 5.9999968E7;

    public boolean isWithinBounds(double x, double z) {
        return x >= centerX - size / 2 && x < centerX + size / 2 && z >= centerZ - size / 2 && z < centerZ + size / 2;
    }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5); }
}
