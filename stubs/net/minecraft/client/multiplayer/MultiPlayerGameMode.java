// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (Minecraft 1.21.1): a use or break is announced, run on the client copies, then on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    private boolean cancelled(int button, KeyMapping key, InteractionHand hand) {
        return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, key, hand)).isCanceled();
    }

    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        if (cancelled(1, minecraft.options.keyUse, hand)) return InteractionResult.FAIL;
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        BlockPos pos = hit.getBlockPos();
        ItemStack stack = player.getItemInHand(hand);
        if (!player.isSpectator() && level.mayInteract(player, pos)) clientUse(player, level, hand, hit, stack);
        ServerPlayer server = minecraft.serverPlayer();
        // Gives the server's result, or PASS with no server, unlike Minecraft, which returns the
        // client-side result and sends the use as a packet.
        return server == null ? InteractionResult.PASS : server.gameMode.useItemOn(hand, hit);
    }

    private static void clientUse(LocalPlayer player, ClientLevel level, InteractionHand hand, BlockHitResult hit, ItemStack stack) {
        if (!stack.isEmpty() && stack.getItem().onItemUseFirst(stack, new UseOnContext(player, hand, hit)) != InteractionResult.PASS) return;
        if (!player.isShiftKeyDown() || player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            BlockState state = level.getBlockState(hit.getBlockPos());
            ItemInteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) return;
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND
                    && state.useWithoutItem(level, player, hit).consumesAction()) return;
        }
        if (!stack.isEmpty() && !player.getCooldowns().isOnCooldown(stack.getItem())) stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    public InteractionResult useItem(InteractionHand hand) {
        if (cancelled(1, minecraft.options.keyUse, hand)) return InteractionResult.FAIL;
        LocalPlayer player = minecraft.player;
        ItemStack stack = player.getItemInHand(hand);
        if (!player.isSpectator() && !stack.isEmpty() && !player.getCooldowns().isOnCooldown(stack.getItem())) {
            InteractionResultHolder<ItemStack> result = stack.getItem().use(minecraft.level, player, hand);
            if (result.getObject() != stack || result.getObject().isEmpty()) player.setItemInHand(hand, result.getObject().isEmpty() ? ItemStack.EMPTY : result.getObject());
        }
        ServerPlayer server = minecraft.serverPlayer();
        return server == null ? InteractionResult.PASS : server.gameMode.useItem(hand);
    }

    public boolean destroyBlock(BlockPos pos) {
        if (cancelled(0, minecraft.options.keyAttack, InteractionHand.MAIN_HAND)) return false;
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        BlockState state = level.getBlockState(pos);
        if (!state.isAir() && !player.isSpectator() && player.getAbilities().mayBuild && level.mayInteract(player, pos)) {
            state.getBlock().playerWillDestroy(level, pos, state, player);
            // Always air here, unlike Minecraft, which leaves the block's fluid in its place, such
            // as water in a waterlogged block.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
        }
        ServerPlayer server = minecraft.serverPlayer();
        // The result comes from the server, unlike Minecraft, where it tells whether the client
        // copy removed the block.
        return server != null && server.gameMode.destroyBlock(pos);
    }
}
