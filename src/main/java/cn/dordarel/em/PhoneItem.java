package cn.dordarel.em;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The phone. Using it opens the phone screen on the client; the server only confirms the use. */
final class PhoneItem extends Item {
    PhoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // PhoneClientHooks stays a no-op until the client registers its opener, so a server-only
        // run never reaches client code.
        if (level.isClientSide) {
            PhoneClientHooks.open();
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
