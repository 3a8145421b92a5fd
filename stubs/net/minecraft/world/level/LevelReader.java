// Stand-in for net.minecraft.world.level.LevelReader (Minecraft 1.21.1).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();
    boolean hasChunkAt(BlockPos pos);
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
}
