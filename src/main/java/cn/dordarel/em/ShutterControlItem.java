/*
 * Implements the shutter key and the shutter remote as one item class, chosen by the key flag,
 * that stores a pairing to a shutter motor in the stack's custom data. Shift-using either item on
 * an installed motor writes a Binding of position, dimension name and door id. The key also hands
 * key-switch and panel clicks to ShutterWallBlock. Using the remote in the air reads the Binding
 * back and checks dimension, range, that the motor still matches and that the player may interact.
 * It then sends TOGGLE or STOP and starts a short cooldown.
 */
package cn.dordarel.em;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class ShutterControlItem extends Item {
    /**
     * Maximum distance in blocks from the player to the centre of the paired motor for the remote
     * to act.
     */
    static final int RANGE = 48;
    private final boolean key;

    ShutterControlItem(boolean key) {
        super(new Properties().stacksTo(1));
        this.key = key;
    }

    /**
     * The door id ties the pairing to the motor's current doorId, so a pairing stops resolving
     * once the motor reports a different one, even at the same position.
     */
    record Binding(BlockPos motor, String dimension, UUID door) {
        CompoundTag save() {
            CompoundTag result = new CompoundTag();
            // Position packed into one long so it round-trips through BlockPos.of in read.
            result.putLong("Motor", motor.asLong());
            result.putString("Dimension", dimension);
            result.putUUID("Door", door);
            return result;
        }

        static Binding read(CompoundTag data) {
            // Returns null unless all three entries exist, which covers an unpaired stack whose
            // tag is empty.
            return data.contains("Motor")
                && data.contains("Dimension")
                && data.hasUUID("Door")
                ? new Binding(BlockPos.of(data.getLong("Motor")), data.getString("Dimension"), data.getUUID("Door"))
                : null;
        }

        ShutterData resolve(ServerLevel level) {
            // Checks run in order, so the block entity is fetched only for a matching dimension
            // and a loaded, in-bounds position; any failed check yields null.
            return dimension.equals(level.dimension().location().toString())
                && level.isInWorldBounds(motor)
                && level.hasChunkAt(motor)
                && level.getBlockEntity(motor) instanceof ShutterData data
                && data.installed()
                && door.equals(data.doorId())
                ? data
                : null;
        }
    }

    static Binding binding(ItemStack stack) {
        // A stack without custom data falls back to an empty tag and so gives a null Binding.
        return Binding.read(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> text, TooltipFlag flag) {
        String prefix = "message.em_electronics_mod.shutter.";
        text.add(Component.translatable(prefix + (key ? "key_help" : "remote_help")));
        Binding binding = binding(stack);
        if (binding != null) {
            text.add(Component.translatable(
                prefix + "paired_to",
                binding.motor.getX(),
                binding.motor.getY(),
                binding.motor.getZ()));
        }
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos position = context.getClickedPos();
        Player player = context.getPlayer();
        // With no player or a spectator, the click falls through to normal handling.
        if (player == null || player.isSpectator()) {
            return InteractionResult.PASS;
        }
        // Branches are tried in order: the key on a key switch, the key on a panel, then either
        // item shift-clicked on a motor; on the client each only returns success while the server
        // does the work.
        if (key && level.getBlockState(position).is(GeneratedMod.SHUTTER_KEY_SWITCH.get())) {
            if (level instanceof ServerLevel server) {
                ShutterWallBlock.turnKey(server, position, player, stack);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (key && level.getBlockState(position).is(GeneratedMod.SHUTTER_PANEL.get())) {
            if (level instanceof ServerLevel server) {
                ShutterWallBlock.pairPanel(server, position, player, stack, context.getClickedFace());
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (player.isShiftKeyDown() && level.getBlockState(position).is(GeneratedMod.SHUTTER_MOTOR.get())) {
            if (level instanceof ServerLevel server && server.getBlockEntity(position) instanceof ShutterData data) {
                if (!data.installed()) {
                    ShutterInstaller.message(player, "uninstalled");
                } else if (player.mayBuild() && server.mayInteract(player, position) && data.allowPairing(player)) {
                    Binding binding = new Binding(
                        position.immutable(),
                        server.dimension().location().toString(),
                        data.doorId());
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(binding.save()));
                    ShutterInstaller.message(
                        player,
                        key ? "key_paired" : "remote_paired");
                } else {
                    ShutterInstaller.message(player, "owner_only");
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Keys pass, so a key used in the air does nothing; remotes report success on the client,
        // and also for spectators on the server, without acting.
        if (key || !(level instanceof ServerLevel server) || player.isSpectator()) {
            return key
                ? InteractionResultHolder.pass(stack)
                : InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        Binding binding = binding(stack);
        if (binding == null) {
            ShutterInstaller.message(player, "remote_help");
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // A different dimension is reported as out of range before resolve runs; comparing squared
        // distances avoids a square root, e.g. 48 blocks gives a limit of 2304, and the cast keeps
        // the product a double.
        if (!binding.dimension.equals(server.dimension().location().toString())
            || player.distanceToSqr(Vec3.atCenterOf(binding.motor)) > (double) RANGE * RANGE) {
            ShutterInstaller.message(player, "remote_range", RANGE);
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        ShutterData motor = binding.resolve(server);
        if (motor == null) {
            ShutterInstaller.message(player, "control_unavailable");
        } else if (!server.mayInteract(player, binding.motor)) {
            ShutterInstaller.message(player, "denied");
        } else if (!player.getCooldowns().isOnCooldown(this)) {
            motor.command(
                server,
                player,
                player.isShiftKeyDown() ? ShutterData.Command.STOP : ShutterData.Command.TOGGLE);
            // Six ticks, so at most one command per 0.3 seconds for this item per player.
            player.getCooldowns().addCooldown(this, 6);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
