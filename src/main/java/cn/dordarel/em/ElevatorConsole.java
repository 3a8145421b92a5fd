/*
 * Defines the wall console block, whose methods also serve the elevator call button: they check
 * callButton(state) and switch shape, rendering, ticking and click handling for call-button
 * states. Each placed block carries an ElevatorControls block entity holding the linked system,
 * cabin, owner, start position, facing and stops. Right-clicking a console sends the current setup
 * to the player through openSetup; the client answers with a Save packet, which save checks on the
 * server before installing a cabin on first save, storing the stops and reporting through
 * sendSaveResult. Call buttons tick on the server to refresh their hall state and pass key presses
 * to the controls.
 */
package cn.dordarel.em;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

final class ElevatorConsole extends Block implements EntityBlock {
    private static final MapCodec<ElevatorConsole> CODEC = simpleCodec(ElevatorConsole::new);
    static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Floor index 0 to 2 kept in the block state; consoles without a linked system use it to find
     * the cabin anchor six blocks per floor below them.
     */
    private static final IntegerProperty LEGACY_FLOOR = IntegerProperty.create("floor", 0, 2);
    // Maximum distance between the console and the cabin's start position on each axis.
    private static final int CONTROLLER_RANGE = 12;

    ElevatorConsole() {
        // Hardness 1.5 and blast resistance 6; the console has no collision and cannot be moved by
        // pistons.
        this(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).noOcclusion().noCollission()
                .pushReaction(PushReaction.BLOCK));
    }

    private ElevatorConsole(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LEGACY_FLOOR, 0));
    }

    @Override
    protected MapCodec<ElevatorConsole> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LEGACY_FLOOR);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ElevatorControls(pos, state);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction side = context.getClickedFace();
        // A click on a wall face makes the console face out from that wall; a click on a floor or
        // ceiling turns it toward the player, so a player looking north gets a south-facing
        // console.
        return defaultBlockState().setValue(FACING,
                side.getAxis().isHorizontal() ? side : context.getHorizontalDirection().getOpposite());
    }

    static boolean callButton(BlockState state) {
        return state.is(GeneratedMod.ELEVATOR_CALL.get());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Call buttons draw no block model.
        return callButton(state) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (callButton(state)) {
            Direction facing = state.getValue(FACING);
            // Plate, display and both keys are combined into one outline; each layout box is
            // shifted by half a block on x and z so it is centred in the block.
            VoxelShape shape = Shapes.or(
                    Shapes.create(ElevatorLayout.box(ElevatorHallPanel.PLATE, facing).move(0.5, 0.0, 0.5)),
                    Shapes.create(ElevatorLayout.box(ElevatorHallPanel.DISPLAY, facing).move(0.5, 0.0, 0.5)));
            // Both key boxes are added so either key can be targeted by the cursor.
            for (int direction : new int[]{1, 2}) {
                AABB key = ElevatorLayout.box(
                        ElevatorHallPanel.key(direction, 0.24, 0.12, ElevatorHallPanel.KEY_FRONT), facing).move(0.5, 0.0, 0.5);
                shape = Shapes.or(shape, Shapes.create(key));
            }
            return shape;
        }
        // Thin panel against the wall behind the console.
        int low = 5;
        int bottom = 4;
        int high = 16 - low;
        int top = 16 - bottom;
        return switch (state.getValue(FACING)) {
            case EAST -> box(0, bottom, low, 1.6, top, high);
            case WEST -> box(14.4, bottom, low, 16, top, high);
            case SOUTH -> box(low, bottom, 0, high, top, 1.6);
            default -> box(low, bottom, 14.4, high, top, 16);
        };
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Only server-side call buttons tick; clients and plain consoles get no ticker, and each
        // tick refreshes the hall state from the controls.
        if (level.isClientSide || !callButton(state) || type != GeneratedMod.ELEVATOR_CONTROLS.get())
            return null;
        return (world, pos, block, data) ->
                ((ElevatorControls) data).refreshHall((ServerLevel) world);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports success so the arm swings; all real handling needs a ServerLevel and
        // ServerPlayer.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer user))
            return InteractionResult.SUCCESS;
        if (!level.mayInteract(player, pos) || player.isSpectator()) return InteractionResult.FAIL;

        ElevatorControls controls = at(server, pos);
        boolean call = callButton(state);
        // A plain console whose controls have no system forwards the request to a cabin found from
        // its floor state; if none is found it falls through to the branches below.
        if (!call && (controls == null || controls.system == null)) {
            // Legacy consoles store their floor in the block state; forward the
            // request to the cabin anchored below them.
            int oldFloor = state.getValue(LEGACY_FLOOR);
            // The floor state walks down to the anchor and back up, so the requested height is the
            // console's own; a console at y 76 with floor 2 has its anchor at 64 and requests 76.
            BlockPos oldAnchor = pos.below(oldFloor * 6);
            ElevatorCabin legacy = legacyCabin(server, oldAnchor);
            if (legacy != null) {
                legacy.requestFloor(player, oldAnchor.getY() + oldFloor * 6);
                return InteractionResult.CONSUME;
            }
        }
        if (call && (controls == null || controls.controller == null)) {
            ElevatorCabin.message(player, "call_unlinked");
        } else if (call) {
            // keyAt resolves which key the hit landed on; 0 means no key, so nothing is pressed
            // but the click is still consumed.
            int direction = ElevatorHallPanel.keyAt(hit, state.getValue(FACING));
            if (direction != 0) controls.pressHall(server, player, direction);
        } else if (controls == null) {
            ElevatorCabin.message(player, "no_cabin");
        } else if (!canEdit(user, controls)) {
            ElevatorCabin.message(player, "edit_owner");
        } else {
            openSetup(user, controls);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Let the linker item handle the click instead of opening the setup.
        if (stack.is(GeneratedMod.ELEVATOR_LINKER.get()))
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        // Other held items fall back to the default block handling, so useWithoutItem still runs
        // for them.
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /**
     * The Setup payload carries the console position, stored start, whether a cabin exists, facing
     * and stops, together with the point and heights marked with the player's linker.
     */
    static void openSetup(ServerPlayer player, ElevatorControls controls) {
        ElevatorLinker.Marks marks = ElevatorLinker.selectedMarks(player);
        PacketDistributor.sendToPlayer(player, new ElevatorNetwork.Setup(controls.getBlockPos(),
                controls.start, controls.cabinId != null, controls.facing, marks.point(), marks.heights(),
                controls.stops));
    }

    static ElevatorControls at(ServerLevel level, BlockPos pos) {
        // Returns null for a null position, one outside the world, one in an unloaded chunk, or a
        // block entity of another type; hasChunkAt is checked first so a packet position never
        // reaches into an unloaded chunk.
        return pos != null && level.isInWorldBounds(pos) && level.hasChunkAt(pos)
                && level.getBlockEntity(pos) instanceof ElevatorControls controls ? controls : null;
    }

    static boolean canEdit(Player player, ElevatorControls controls) {
        // Editing needs build rights, a living non-spectator and interaction rights at the
        // console, and then either no owner, the owner's own UUID, or permission level 2.
        return player.getAbilities().mayBuild && !player.isSpectator() && player.isAlive()
                && player.level().mayInteract(player, controls.getBlockPos())
                && (controls.owner == null || controls.owner.equals(player.getUUID()) || player.hasPermissions(2));
    }

    static void save(ServerPlayer player, ElevatorNetwork.Save change) {
        ServerLevel level = player.serverLevel();
        ElevatorControls controls = at(level, change.pos());
        // Call buttons and players out of reach of the console are refused with the same
        // edit_owner message.
        if (controls == null || callButton(controls.getBlockState()) || !canEdit(player, controls)
                || !player.canInteractWithBlock(change.pos(), 0.0))
            sendSaveResult(player, change.pos(), false, "edit_owner");
        else {
            // Once set, the remembered start position is kept.
            BlockPos start = controls.start == null ? change.start() : controls.start;
            List<ElevatorStops.Stop> stops = change.stops();
            // The start height must be one of the stops; bottom and top are then read from the
            // first and last entries, so the list is treated as ordered by height.
            if (stops.isEmpty() || ElevatorStops.at(stops, start.getY()) == null)
                sendSaveResult(player, change.pos(), false, "need_start_floor");
            else {
                int bottom = stops.getFirst().y();
                int top = stops.getLast().y();
                // Server-side range check; the packet contents are not trusted.
                if ((long) top - bottom > ElevatorStops.SPAN || bottom <= level.getMinBuildHeight()
                        || top > level.getMaxBuildHeight() - 3 || !level.isInWorldBounds(start)
                        || !level.mayInteract(player, start)
                        || Math.abs((long) start.getX() - change.pos().getX()) > CONTROLLER_RANGE
                        || Math.abs((long) start.getZ() - change.pos().getZ()) > CONTROLLER_RANGE
                        || Math.abs((long) start.getY() - change.pos().getY()) > CONTROLLER_RANGE)
                    sendSaveResult(player, change.pos(), false, "setup_bounds", CONTROLLER_RANGE, ElevatorStops.SPAN);
                else {
                    ElevatorCabin cabin = controls.cabin(level);
                    // A linked cabin must be loaded and standing still, and an existing cabin's
                    // current floor has to remain a stop.
                    if (controls.cabinId != null && (cabin == null || cabin.traveling()))
                        sendSaveResult(player, change.pos(), false, "setup_stopped");
                    else if (cabin != null && ElevatorStops.at(stops, cabin.floor()) == null)
                        sendSaveResult(player, change.pos(), false, "keep_current_floor");
                    else {
                        // An installed cabin keeps its own facing; the packet's facing is used
                        // only for a new install.
                        Direction facing = cabin == null ? change.facing() : cabin.facing();
                        // The shaft box is the shell footprint at the start column stretched from
                        // the bottom stop up to the top stop; initial is the shell at the start
                        // position where a new cabin would appear.
                        AABB shaft = ElevatorLayout.box(ElevatorLayout.SHELL, facing)
                                .move(start.getX() + 0.5, bottom, start.getZ() + 0.5)
                                .expandTowards(0.0, top - bottom, 0.0);
                        AABB initial = ElevatorLayout.box(ElevatorLayout.SHELL, facing).move(ElevatorLayout.center(start));
                        ElevatorCabin.ShaftProblem problem =
                                ElevatorCabin.shaftProblem(level, shaft, cabin);
                        if (problem != null)
                            sendSaveResult(player, change.pos(), false, problem.key(), problem.details());
                        else if (cabin == null && !level.getEntities((Entity) null, initial,
                                ElevatorCabin::obstructsCabin).isEmpty())
                            sendSaveResult(player, change.pos(), false, "install_occupied");
                        else {
                            // The controls fields are written only after the new cabin was created
                            // and added to the level, so a failed spawn leaves the console
                            // unchanged.
                            if (cabin == null) {
                                cabin = GeneratedMod.ELEVATOR_CABIN.get().create(level);
                                if (cabin == null) {
                                    sendSaveResult(player, change.pos(), false, "no_cabin");
                                    return;
                                }
                                // A fresh random system id is given to both the cabin and the
                                // controls.
                                UUID system = UUID.randomUUID();
                                cabin.install(change.pos(), start, facing, system, player, stops);
                                if (!level.addFreshEntity(cabin)) {
                                    sendSaveResult(player, change.pos(), false, "no_cabin");
                                    return;
                                }
                                controls.system = system;
                                controls.cabinId = cabin.getUUID();
                                controls.owner = player.getUUID();
                                controls.start = start;
                                controls.facing = facing;
                            }
                            // Stops are stored for both a new install and an existing cabin.
                            controls.updateStops(level, stops);
                            sendSaveResult(player, change.pos(), true, "configured", stops.size());
                        }
                    }
                }
            }
        }
    }

    private static void sendSaveResult(ServerPlayer player, BlockPos pos, boolean saved,
            String key, Object... args) {
        // Every result key is looked up under the elevator.em_electronics_mod. prefix;
        // setup_bounds, for example, is filled with 12 and ElevatorStops.SPAN.
        Component message = Component.translatable("elevator.em_electronics_mod." + key, args);
        PacketDistributor.sendToPlayer(player, new ElevatorNetwork.SaveResult(pos, saved, message));
        // Successful saves are also shown in the action bar.
        if (saved) player.displayClientMessage(message, true);
    }

    static boolean isBase(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // True only for a console block whose stored floor index is 0.
        return state.is(GeneratedMod.ELEVATOR_CONSOLE.get()) && state.getValue(LEGACY_FLOOR) == 0;
    }

    private static ElevatorCabin legacyCabin(ServerLevel level, BlockPos anchor) {
        // The search box is the legacy shell at the anchor stretched 12 blocks up, which covers
        // floors 0 to 2 at six blocks apart; the first cabin anchored at that position is
        // returned, or null.
        return level.getEntitiesOfClass(ElevatorCabin.class,
                        ElevatorLayout.LEGACY_SHELL.move(ElevatorLayout.legacyCenter(anchor))
                                .expandTowards(0, 12, 0),
                        cabin -> cabin.isLegacy() && cabin.isAnchoredAt(anchor)).stream().findFirst().orElse(null);
    }
}
