/*
 * Wall-mounted block that is either a key switch or a three-button panel, chosen by the
 * constructor flag, each backed by its own block entity. It must hang on a sturdy face behind it
 * and drops to air when that face goes. A shutter key used on it runs turnKey for switches or
 * pairPanel for panels, on the server only. A bare-hand click on the front face presses a panel
 * button, or turns a switch with a key held in the offhand. Panels find their motor through a
 * stored binding or by tracing cable, and switches claim the motor through attachSwitch.
 */
package cn.dordarel.em;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ShutterWallBlock extends Block implements EntityBlock {
    static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    static final BooleanProperty ON = BlockStateProperties.POWERED;
    /**
     * Fixed per instance and decides the block entity type, hit shape and interaction path.
     */
    private final boolean keySwitch;
    private final MapCodec<ShutterWallBlock> codec;

    ShutterWallBlock(boolean keySwitch) {
        this(keySwitch, BlockBehaviour.Properties.of().strength(1F).sound(SoundType.METAL).noOcclusion());
    }

    private ShutterWallBlock(boolean keySwitch, BlockBehaviour.Properties props) {
        super(props);
        this.keySwitch = keySwitch;
        // The codec rebuilds the block with the same flag, so a decoded block keeps its switch or
        // panel role.
        this.codec = simpleCodec(p -> new ShutterWallBlock(keySwitch, p));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ON, false));
    }

    @Override protected MapCodec<ShutterWallBlock> codec() { return codec; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return keySwitch ? new ShutterSwitchData(pos, state) : new ShutterPanelData(pos, state);
    }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{FACING, ON});
    }
    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }
    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Vertical look directions are skipped. A horizontal clicked face is used as is; otherwise
        // the block faces opposite the look direction. The first facing that can survive wins.
        for (Direction dir : ctx.getNearestLookingDirections()) {
            if (!dir.getAxis().isHorizontal()) continue;
            Direction face = ctx.getClickedFace().getAxis().isHorizontal() ? ctx.getClickedFace() : dir.getOpposite();
            BlockState candidate = defaultBlockState().setValue(FACING, face);
            if (candidate.canSurvive(ctx.getLevel(), ctx.getClickedPos())) return candidate;
        }
        // Null cancels placement when no horizontal facing has a sturdy wall behind it.
        return null;
    }

    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction front = state.getValue(FACING);
        // The wall is the block behind the front, and its face toward the front must be sturdy.
        BlockPos wall = pos.relative(front.getOpposite());
        return level.getBlockState(wall).isFaceSturdy(level, wall, front);
    }

    @Override protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change on the wall side can break the block; other neighbour updates keep the
        // state.
        return dir == state.getValue(FACING).getOpposite() && !canSurvive(state, level, pos)
            ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Skipped when the same block replaces itself, as on a state change. The switch entity is
        // read before the super call, which in vanilla removes the block entity.
        if (!state.is(replacement.getBlock()) && level instanceof ServerLevel server
            && level.getBlockEntity(pos) instanceof ShutterSwitchData selector) selector.disconnected(server);
        super.onRemove(state, level, pos, replacement, moving);
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Bounds are in pixels, 0 to 16. The switch is a smaller plate, about 5 to 12 high; the
        // panel is about 1.3 to 14.7. Each plate sits against the wall side, from face to 16 along
        // the facing axis.
        double y0 = keySwitch ? 5.05D : 1.3D;
        double y1 = keySwitch ? 11.95D : 14.7D;
        double face = keySwitch ? 11.64D : 11.76D;
        return switch (state.getValue(FACING)) {
            case NORTH -> box(4D, y0, face, 12D, y1, 16D);
            case EAST -> box(0D, y0, 4D, 16D - face, y1, 12D);
            case SOUTH -> box(4D, y0, 0D, 12D, y1, 16D - face);
            default -> box(face, y0, 4D, 16D, y1, 12D);
        };
    }

    @Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.is(GeneratedMod.SHUTTER_KEY.get())) {
            // The else belongs to the inner if (keySwitch). Clients only report success.
            if (level instanceof ServerLevel server) if (keySwitch) turnKey(server, pos, player, stack);
            else pairPanel(server, pos, player, stack, hit.getDirection());
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Clicks on the sides or back pass through, so only the front face reacts.
        if (hit.getDirection() != state.getValue(FACING)) return InteractionResult.PASS;
        if (level instanceof ServerLevel server && !player.isSpectator() && level.mayInteract(player, pos)) {
            if (keySwitch) {
                ItemStack offhand = player.getOffhandItem();
                if (offhand.is(GeneratedMod.SHUTTER_KEY.get())) turnKey(server, pos, player, offhand);
                else ShutterInstaller.message(player, "key_help");
            } else {
                press(server, pos, player, hit);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void press(ServerLevel level, BlockPos pos, Player player, BlockHitResult hit) {
        Vec3 point = hit.getLocation();
        // Hit point is turned into pixels within the block. The horizontal coordinate is x for
        // north/south facing and z for east/west.
        double y = (point.y - pos.getY()) * 16D;
        Direction front = level.getBlockState(pos).getValue(FACING);
        double x = (front.getAxis() == Direction.Axis.Z ? point.x - pos.getX() : point.z - pos.getZ()) * 16D;
        // Buttons lie in a column 5.3 to 10.7 pixels wide; clicks outside it do nothing.
        if (x < 5.3D || x > 10.7D) return;
        ShutterData.Command command;
        // Each button is a band ±1.3 pixels around its centre: OPEN 9.9–12.5, STOP 6.7–9.3, CLOSE
        // 3.5–6.1. For example, a hit 0.7 of the way up gives y = 11.2, which is OPEN, while y =
        // 9.5 falls between bands and returns.
        if (Math.abs(y - 11.2D) <= 1.3D) command = ShutterData.Command.OPEN;
        else if (Math.abs(y - 8D) <= 1.3D) command = ShutterData.Command.STOP;
        else if (Math.abs(y - 4.8D) <= 1.3D) command = ShutterData.Command.CLOSE;
        else return;

        // The click sound plays only when the motor accepts the command.
        ShutterData motor = panelMotor(level, pos);
        if (motor == null) ShutterInstaller.message(player, "panel_unbound");
        else if (!level.mayInteract(player, motor.getBlockPos())) ShutterInstaller.message(player, "denied");
        else if (motor.panelCommand(level, player, pos, command))
            level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.5F, 1.5F);
    }

    static ShutterData panelMotor(ServerLevel level, BlockPos pos) {
        // Null if the chunk is unloaded or the block there is no longer a panel.
        if (!level.hasChunkAt(pos) || !level.getBlockState(pos).is(GeneratedMod.SHUTTER_PANEL.get())) return null;
        if (level.getBlockEntity(pos) instanceof ShutterPanelData panel && panel.target() != null)
            return panel.resolve(level);
        // An unpaired panel falls back to whatever motor its cable trace reaches.
        return ShutterCable.trace(level, pos).motor();
    }

    static void pairPanel(ServerLevel level, BlockPos pos, Player player, ItemStack stack, Direction face) {
        // Pairing works only from the front face, like button presses.
        if (player.isSpectator() || face != level.getBlockState(pos).getValue(FACING)) return;
        ShutterControlItem.Binding target = ShutterControlItem.binding(stack);
        ShutterData motor = target == null ? null : target.resolve(level);
        // Panel and player must both be inside the motor's interior, and the panel within 48
        // blocks of the motor, since 2304 is 48 squared.
        if (motor == null || !motor.interior(pos) || !motor.interior(player) || pos.distSqr(target.motor()) > 2304D) {
            ShutterInstaller.message(player, "panel_invalid");
            return;
        }
        // Building rights at both positions and the motor's own pairing check are tested apart
        // from validity, so each failure gets its own message.
        if (!player.mayBuild() || !level.mayInteract(player, pos) || !level.mayInteract(player, target.motor()) || !motor.allowPairing(player)) {
            ShutterInstaller.message(player, "owner_only");
            return;
        }
        if (level.getBlockEntity(pos) instanceof ShutterPanelData panel) {
            // The old motor is looked up before bind overwrites the target, so it can be told the
            // panel left; pairing again to the same motor sends no disconnect.
            ShutterData previous = panelMotor(level, pos);
            if (previous != null && previous != motor) previous.panelDisconnected(level, pos);
            panel.bind(target);
            ShutterInstaller.message(player, "panel_paired");
        }
    }

    static void turnKey(ServerLevel level, BlockPos pos, Player player, ItemStack stack) {
        if (player.isSpectator() || !level.mayInteract(player, pos)) return;
        BlockState state = level.getBlockState(pos);
        if (!state.is(GeneratedMod.SHUTTER_KEY_SWITCH.get()) || !state.getValue(FACING).getAxis().isHorizontal()) return;
        // Vector from block centre to the player's eyes, used to find which side of the wall they
        // stand on.
        Vec3 relative = player.getEyePosition().subtract(Vec3.atCenterOf(pos));
        Direction front = state.getValue(FACING);
        // Dot product with the front direction. For example, facing north (stepZ −1) with eyes 0.5
        // south of centre gives −0.5, which is behind.
        double horizontal = relative.x * front.getStepX() + relative.z * front.getStepZ();
        // Players behind the wall cannot turn the key
        if (horizontal < -0.24D) return;

        ShutterControlItem.Binding key = ShutterControlItem.binding(stack);
        ShutterData motor = key == null ? null : key.resolve(level);
        // Same interior and 48-block rules as panel pairing, plus interaction rights at the motor.
        if (motor == null || !motor.interior(pos) || !motor.interior(player)
            || pos.distSqr(key.motor()) > 2304D || !level.mayInteract(player, key.motor())) {
            ShutterInstaller.message(player, "key_invalid");
            return;
        }

        // Already attached only if the motor lists this position and the switch entity holds the
        // same door id.
        boolean attached = motor.usesSwitch(pos)
            && level.getBlockEntity(pos) instanceof ShutterSwitchData selector
            && selector.matches(motor.doorId());
        // An unattached switch must be claimed first; a failed claim leaves the state unchanged.
        if (!attached && !motor.attachSwitch(level, player, pos)) {
            ShutterInstaller.message(player, "switch_claimed");
            return;
        }
        // A fresh attach always turns on; an attached switch toggles its ON state.
        boolean on = !attached || !state.getValue(ON);
        level.setBlockAndUpdate(pos, state.setValue(ON, on));
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.65F, on ? 0.85F : 0.63F);
        // Turning off locks the motor to a stop, the same effect as removing a claimed switch.
        if (!on) motor.lockStop(level);
        ShutterInstaller.message(player, on ? "switch_on" : "switch_off");
    }
}
