/*
 * Parquet floor block whose only state property is set on placement from the low bit of the x and
 * z coordinates, so neighbouring blocks form a repeating 2-by-2 pattern of pieces 0 to 3.
 */
package cn.dordarel.em;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;

/** Wooden block whose piece (0-3) is chosen from the x/z parity of its position. */
final class ParquetBlock extends Block {
    private static final IntegerProperty PIECE = IntegerProperty.create("piece", 0, 3);

    ParquetBlock(MapColor color) {
        super(Properties.of().mapColor(color)
                .strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava());
        registerDefaultState(stateDefinition.any().setValue(PIECE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PIECE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        // Bitwise & also works for negative coordinates: x=5, z=2 gives 1+0=1, and x=-3, z=-1
        // gives 1+2=3.
        int piece = (pos.getX() & 1) + ((pos.getZ() & 1) * 2);
        return defaultBlockState().setValue(PIECE, piece);
    }
}
