package cn.dordarel.em;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

/** Tube fitted into a linear LED pair; one tube lights both halves. */
final class LinearLedTubeItem extends Item {
    LinearLedTubeItem() {
        super(new Properties());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        // Any other block, or a use without a player, keeps the tube and passes.
        if (!(state.getBlock() instanceof LinearLedBlock led) || context.getPlayer() == null) {
            return InteractionResult.PASS;
        }
        return led.installTube(context.getLevel(), context.getClickedPos(), state, context.getPlayer(),
                context.getItemInHand());
    }
}
