package cn.dordarel.em;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A snack or drink set down as a small block, centred on its cell and sized in pixels. */
final class SnackBlock extends Block {
    private final VoxelShape shape;

    SnackBlock(double x, double y, double z) {
        super(Properties.of().strength(0.2F).sound(SoundType.WOOL).noOcclusion());
        shape = box(8 - x / 2, 0, 8 - z / 2, 8 + x / 2, y, 8 + z / 2);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }

    /** Placeable like any block item, and eaten, or drunk when it is a drink. */
    static class EdibleItem extends BlockItem {
        private final boolean drink;

        EdibleItem(Block block, Item.Properties properties, boolean drink) {
            super(block, properties);
            this.drink = drink;
        }

        @Override
        public UseAnim getUseAnimation(ItemStack stack) {
            return drink ? UseAnim.DRINK : UseAnim.EAT;
        }
    }
}
