/*
 * Builds and manages a locker that fills a five-wide, three-tall wall of blocks, each storing a
 * facing and a part index. The placed block is the bottom-middle part; atPart derives every other
 * position from it, and center maps any part back. Placement checks all fifteen cells first,
 * setPlacedBy then writes the other parts on the server, and onRemove clears the rest when any one
 * goes. An event listener refuses breaking while parcels are stored at the center. Legacy 3x2
 * parts use the same arithmetic with three columns.
 */
package cn.dordarel.em;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class ParcelLockerBlock extends Block {
    static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    private static final int LEGACY_PARTS = 6;
    private static final int WIDE_COLUMNS = 5;
    private static final int WIDE_PARTS = 15;
    /**
     * Index of the wide layout's bottom-middle part: first wide part 6 plus half of 5 columns, 2.
     */
    private static final int WIDE_CENTER = 8;
    // Parts 0-5: legacy 3x2 layout; parts 6-20: wide 5x3 layout, numbered row by row from the bottom.
    static final IntegerProperty PART = IntegerProperty.create("part", 0, 20);

    ParcelLockerBlock() {
        // With no loot table, playerDestroy supplies the only drop, and PushReaction.BLOCK stops
        // pistons from moving one part away from the others.
        super(BlockBehaviour.Properties.of().strength(3.5F, 1200F).noOcclusion().noLootTable().pushReaction(PushReaction.BLOCK));
        // The default part is the wide center, so the block an item places is the bottom-middle
        // cell that setPlacedBy builds around.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, WIDE_CENTER));
    }

    /**
     * Without this registration onBreak never runs, and lockers holding parcels could be broken.
     */
    static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(ParcelLockerBlock::onBreak);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /**
     * These helpers choose the layout from the part number alone: below 6 is the three-column grid
     * starting at 0, otherwise the five-column grid from 6 up to but not including 21.
     */
    private static int firstPart(int part) { return part < LEGACY_PARTS ? 0 : LEGACY_PARTS; }
    private static int columns(int part) { return part < LEGACY_PARTS ? 3 : WIDE_COLUMNS; }
    private static int endPart(int part) { return part < LEGACY_PARTS ? LEGACY_PARTS : LEGACY_PARTS + WIDE_PARTS; }

    /**
     * Shifts along the facing's clockwise side by column minus half the width, then up by row.
     * Wide part 20 gives index 14, column 4, row 2, so 2 blocks clockwise and 2 up; part 8 gives
     * column 2, row 0, the center itself.
     */
    static BlockPos atPart(BlockPos center, Direction facing, int part) {
        int columns = columns(part);
        int index = part - firstPart(part);
        return center.relative(facing.getClockWise(), index % columns - columns / 2).above(index / columns);
    }

    /**
     * Inverse of atPart: a part-20 block resolves to 2 blocks counter-clockwise and 2 down.
     */
    static BlockPos center(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        int columns = columns(part);
        int index = part - firstPart(part);
        return pos.relative(state.getValue(FACING).getClockWise(), columns / 2 - index % columns).below(index / columns);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is opposite the placer's look direction, so the locker's front faces the player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos center = context.getClickedPos();
        Level level = context.getLevel();
        BlockState state = defaultBlockState().setValue(FACING, facing);
        // Only the wide layout is checked, since new placements are always wide; any failed check
        // returns null and cancels placement.
        for (int part = LEGACY_PARTS; part < LEGACY_PARTS + WIDE_PARTS; part++) {
            BlockPos target = atPart(center, facing, part);
            // Each cell must be within build height, inside the world border and in a loaded chunk
            // before its contents are read.
            if (!level.isInWorldBounds(target) || !level.getWorldBorder().isWithinBounds(target) || !level.hasChunkAt(target))
                return null;
            // The center is the clicked cell the item goes into and may hold a replaceable block,
            // so only the other fourteen must be air.
            if (part != WIDE_CENTER && !level.isEmptyBlock(target)) return null;
            // Permission is checked per cell, so the locker cannot extend into an area the player
            // may not build in.
            if (context.getPlayer() != null && (!context.getPlayer().mayUseItemAt(target, context.getClickedFace(), context.getItemInHand()) || !level.mayInteract(context.getPlayer(), target)))
                return null;
            // Uses each part's own shape, so an entity standing in any cell blocks placement.
            if (!level.isUnobstructed(state.setValue(PART, part), target, CollisionContext.empty())) return null;
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (level.isClientSide) return;
        Direction facing = state.getValue(FACING);
        int centerPart = state.getValue(PART);
        // Writes every part of the placed block's layout except the one already at pos; flag 3
        // updates neighbours and clients.
        for (int part = firstPart(centerPart); part < endPart(centerPart); part++)
            if (part != centerPart)
                level.setBlock(atPart(pos, facing, part), state.setValue(PART, part), 3);
    }

    /**
     * True only when the center is loaded, holds the layout's bottom-middle part (1 for legacy, 8
     * for wide), and every other part is present with the same facing.
     */
    static boolean isComplete(ServerLevel level, BlockPos center) {
        if (!level.hasChunkAt(center)) return false;
        BlockState control = level.getBlockState(center);
        if (!control.is(GeneratedMod.PARCEL_LOCKER.get())) return false;
        int centerPart = control.getValue(PART);
        if (centerPart != firstPart(centerPart) + columns(centerPart) / 2) return false;
        Direction facing = control.getValue(FACING);
        for (int part = firstPart(centerPart); part < endPart(centerPart); part++) {
            BlockPos target = atPart(center, facing, part);
            if (!level.hasChunkAt(target) || !matches(level.getBlockState(target), facing, part)) return false;
        }
        return true;
    }

    private static boolean matches(BlockState state, Direction facing, int part) {
        return state.is(GeneratedMod.PARCEL_LOCKER.get()) && state.getValue(FACING) == facing && state.getValue(PART) == part;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The clicked part and its resolved center are both passed on; the client only reports
        // success.
        if (player instanceof ServerPlayer serverPlayer)
            ParcelLockerNetwork.open(serverPlayer, pos, center(pos, state));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void onBreak(BlockEvent.BreakEvent event) {
        // Parcel records are keyed by dimension and center, so breaking any part of a locker
        // checks the same record.
        if (!event.getState().is(GeneratedMod.PARCEL_LOCKER.get()) || !(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos center = center(event.getPos(), event.getState());
        if (ParcelLockerData.get(level.getServer()).hasParcels(level.dimension(), center)) {
            // Cancelling leaves every part in place; the message appears above the hotbar rather
            // than in chat.
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(Component.translatable("parcel_locker.break_pending"), true);
        }
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return false; }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        super.onRemove(state, level, pos, replacement, moved);
        // A replacement by the same block is a state change, not a removal, so the structure is
        // left alone.
        if (level.isClientSide || replacement.is(this)) return;
        BlockPos center = center(pos, state);
        Direction facing = state.getValue(FACING);
        int removedPart = state.getValue(PART);
        // Clears each other cell still holding its matching part; flag 35 adds drop suppression,
        // so the structure yields only playerDestroy's item. Each cleared cell runs this method
        // again, but cells already turned to air no longer match, which ends the cascade.
        for (int part = firstPart(removedPart); part < endPart(removedPart); part++) {
            BlockPos target = atPart(center, facing, part);
            if (!target.equals(pos) && matches(level.getBlockState(target), facing, part))
                level.setBlock(target, Blocks.AIR.defaultBlockState(), 35);
        }
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
        // This single item drops where the player hit, whichever part that was.
        if (!level.isClientSide) popResource(level, pos, new ItemStack(this));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Coordinates below are for a north-facing locker in 0 to 16 pixel units, turned by
        // facingBox.
        int part = state.getValue(PART);
        Direction facing = state.getValue(FACING);
        if (part < LEGACY_PARTS) {
            // Legacy parts are a slab from z 3.3 to 15.9; the top row, parts 3 to 5, stops half a
            // pixel short of full height.
            double height = part >= 3 ? 15.5D : 16D;
            return facingBox(facing, 0, 0, 3.3D, 16, height, 15.9D);
        }
        int index = part - LEGACY_PARTS;
        int column = index % WIDE_COLUMNS;
        int row = index / WIDE_COLUMNS;
        // End columns are inset 0.9 pixels on their outer side, and the middle cell of the middle
        // row sits 0.55 pixels further forward than the rest.
        double left = column == 0 ? 0.9D : 0D;
        double right = column == 4 ? 15.1D : 16D;
        double door = column == 2 && row == 1 ? 3.8D : 4.35D;
        // The top row's body stops at 9.2; above it sit a roof slab from 12.5 to 15.6 and, on the
        // two end columns, thin posts joining them.
        double top = row == 2 ? 9.2D : 16D;
        VoxelShape body = facingBox(facing, left, 0, door, right, top, 15.6D);
        if (row != 2) return body;
        VoxelShape roof = facingBox(facing, 0, 12.5D, 0.2D, 16, 15.6D, 15.9D);
        VoxelShape supports = Shapes.empty();
        if (column == 0) supports = facingBox(facing, 1.4D, 9.2D, 10, 2.2D, 12.5D, 11.5D);
        if (column == 4) supports = facingBox(facing, 13.8D, 9.2D, 10, 14.6D, 12.5D, 11.5D);
        return Shapes.or(body, roof, supports);
    }

    /**
     * Turns a north-facing box about the block's vertical axis: south flips x and z, west maps (x,
     * z) to (z, 16 - x), east to (16 - z, x). A front face at z 4.35 lands at x 11.65 when facing
     * east.
     */
    private static VoxelShape facingBox(Direction facing, double x1, double y1, double z1, double x2, double y2, double z2) {
        return switch (facing) {
            case SOUTH -> box(16 - x2, y1, 16 - z2, 16 - x1, y2, 16 - z1);
            case WEST -> box(z1, y1, 16 - x2, z2, y2, 16 - x1);
            case EAST -> box(16 - z2, y1, x1, 16 - z1, y2, x2);
            default -> box(x1, y1, z1, x2, y2, z2);
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Parts are numbered relative to facing, so turning only the facing keeps the layout
        // intact.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        int part = state.getValue(PART);
        int first = firstPart(part);
        int columns = columns(part);
        int index = part - first;
        // Keeps the row and reverses the column: wide part 7 (index 1, row 0, column 1) becomes 6
        // + 0 + 5 - 1 - 1 = 9, after which the facing turns by the mirror's rotation.
        int mirroredPart = first + index / columns * columns + columns - 1 - index % columns;
        return state.rotate(mirror.getRotation(state.getValue(FACING))).setValue(PART, mirroredPart);
    }
}
