/*
 * Defines a multiblock vending machine in which every block carries a facing and a PART number.
 * Parts 0 to 2 form one column stacked up from part 0, and parts 3 to 8 form two columns of three,
 * with the second column one block clockwise of the facing. Placement always yields the wide form:
 * getStateForPlacement checks all six cells and setPlacedBy fills the five beyond the anchor. Only
 * the bottom block of each form (part 0 or 3) holds a VendingEntity, and positionOf and base
 * convert between that anchor and any part. Breaking any part clears the rest, and clicks on the
 * tray opening reach the entity's collect only while every part is present.
 */
package cn.dordarel.em;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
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

final class VendingBlock extends Block implements EntityBlock {
    static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Values 0 to 2 are the single-column form, giving the height above the anchor; 3 to 8 are the
     * wide form, where (part - 3) / 3 picks the column and (part - 3) % 3 the height.
     */
    static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);
    static final int WIDE_BASE = 3;
    /**
     * Exclusive end of the wide range, 9; loops run from WIDE_BASE while part < WIDE_END.
     */
    private static final int WIDE_END = WIDE_BASE + 6;

    VendingBlock() {
        // PushReaction.BLOCK stops pistons from moving a single cell out of the structure, and
        // noOcclusion is needed because the shapes are smaller than full cubes.
        super(BlockBehaviour.Properties.of().strength(3.5F, 12.0F)
                .noOcclusion().pushReaction(PushReaction.BLOCK));
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        // Only anchors (part 0 or 3) get an entity; the other parts return null and reach the
        // anchor's entity through base().
        return part == 0 || part == WIDE_BASE ? new VendingEntity(pos, state) : null;
    }

    /**
     * Returning null cancels the placement. The clicked cell becomes the anchor and the machine
     * faces the player. Each of the six cells must be inside build height and the world border, in
     * a loaded chunk, usable by the player, and clear of entities for that part's shape. Cells
     * other than the anchor must also be empty, because the anchor cell is the one being placed
     * into.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        var base = context.getClickedPos();
        var level = context.getLevel();
        var player = context.getPlayer();
        var facing = context.getHorizontalDirection().getOpposite();
        var state = defaultBlockState().setValue(FACING, facing).setValue(PART, WIDE_BASE);
        for (int part = WIDE_BASE; part < WIDE_END; part++) {
            var pos = positionOf(base, facing, part);
            if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.hasChunkAt(pos) || part != WIDE_BASE && !level.isEmptyBlock(pos)
                    || player != null && (!player.mayUseItemAt(pos, context.getClickedFace(), context.getItemInHand())
                    || !level.mayInteract(player, pos))
                    || !level.isUnobstructed(state.setValue(PART, part), pos, CollisionContext.empty())) return null;
        }
        return state;
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Only the server builds the remaining parts, and clients receive them as block updates.
        // The PART check skips the fill for any state that is not a wide anchor.
        if (level.isClientSide || state.getValue(PART) != WIDE_BASE) return;
        var facing = state.getValue(FACING);
        for (int part = WIDE_BASE + 1; part < WIDE_END; part++) {
            // Each cell gets its own PART value. For example, part 8 has index 5, so it lands one
            // block clockwise of the anchor and two blocks up.
            level.setBlock(positionOf(pos, facing, part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    /**
     * Maps an anchor and a part number to a world position. For part 7 the index is 4, so the
     * column is 4 / 3 = 1 (one block clockwise of facing) and the row is 4 % 3 = 1 (one block up).
     */
    private static BlockPos positionOf(BlockPos base, Direction facing, int part) {
        if (part < WIDE_BASE) return base.above(part);
        int index = part - WIDE_BASE;
        return base.relative(facing.getClockWise(), index / 3).above(index % 3);
    }

    /**
     * Inverse of positionOf: walks back counter-clockwise by the column and down by the row, so
     * any part of a machine leads to the same anchor.
     */
    static BlockPos base(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        if (part < WIDE_BASE) return pos.below(part);
        int index = part - WIDE_BASE;
        return pos.relative(state.getValue(FACING).getCounterClockWise(), index / 3).below(index % 3);
    }

    /**
     * Returns the anchor's entity only if every part of its form is loaded and matches the
     * anchor's facing and its own part number. The anchor's own PART decides whether parts 0 to 2
     * or 3 to 8 are checked. Otherwise the method returns null, so a half-broken or partly
     * unloaded machine cannot serve a collect.
     */
    static VendingEntity completeMachine(ServerLevel level, BlockPos base) {
        if (!level.hasChunkAt(base) || !(level.getBlockEntity(base) instanceof VendingEntity machine)) return null;
        var state = machine.getBlockState();
        var facing = state.getValue(FACING);
        int first = state.getValue(PART);
        int end = first == WIDE_BASE ? WIDE_END : WIDE_BASE;
        for (int part = first; part < end; part++) {
            var pos = positionOf(base, facing, part);
            if (!level.hasChunkAt(pos) || !matches(level.getBlockState(pos), facing, part)) return null;
        }
        return machine;
    }

    private static boolean matches(BlockState state, Direction facing, int part) {
        return state.is(GeneratedMod.VENDING.get()) && state.getValue(FACING) == facing
                && state.getValue(PART) == part;
    }

    /**
     * Tears down the whole machine once any part leaves, except when the replacement is still this
     * block, as in a state change such as rotation.
     */
    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean piston) {
        int part = state.getValue(PART);
        int first = part >= WIDE_BASE ? WIDE_BASE : 0;
        // The anchor spills its tray before super.onRemove, because the superclass removes the
        // block entity when the block changes.
        if (!level.isClientSide && !replacement.is(this) && part == first
                && level.getBlockEntity(pos) instanceof VendingEntity machine) machine.spillTray();
        super.onRemove(state, level, pos, replacement, piston);
        if (level.isClientSide || replacement.is(this)) return;
        var facing = state.getValue(FACING);
        if (part != first) {
            var anchor = base(pos, state);
            // A non-anchor part clears only the anchor, and that removal re-enters onRemove as the
            // anchor and clears the remaining parts. Each part cleared that way finds the anchor
            // already gone, so the chain stops. Flag 35 combines neighbour and client updates with
            // drops suppressed, and matches() keeps unrelated blocks at those cells from being
            // deleted.
            if (matches(level.getBlockState(anchor), facing, first)) level.setBlock(anchor, Blocks.AIR.defaultBlockState(), 35);
            return;
        }
        int end = first == WIDE_BASE ? WIDE_END : WIDE_BASE;
        for (int i = first + 1; i < end; i++) {
            var other = positionOf(pos, facing, i);
            if (matches(level.getBlockState(other), facing, i)) level.setBlock(other, Blocks.AIR.defaultBlockState(), 35);
        }
    }

    @Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                                        BlockPos pos, Player player, InteractionHand hand,
                                                        BlockHitResult hit) {
        // A click on the tray opening collects, whatever item is held.
        if (hitTray(state, pos, hit)) {
            useWithoutItem(state, level, pos, player, hit);
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Holding a phone skips useWithoutItem, so no scan hint is shown; any other item falls
        // through to it.
        return stack.is(GeneratedMod.PHONE.get()) ? ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                         Player player, BlockHitResult hit) {
        // All work runs on the server for non-spectators, while the client only reports success.
        if (player instanceof ServerPlayer serverPlayer && !player.isSpectator()) {
            String message = "vending.scan_hint";
            // Without a tray hit or a complete machine, the hint message stays.
            var machine = hitTray(state, pos, hit) ? completeMachine(serverPlayer.serverLevel(), base(pos, state)) : null;
            if (machine != null) {
                // Any code not listed here, such as TRAY_EMPTY, falls to the default message.
                message = switch (machine.collect(serverPlayer)) {
                    case VendingNetwork.OK -> "vending.collected";
                    case VendingNetwork.BAG_FULL -> "vending.collect_full";
                    case VendingNetwork.DISPENSING -> "vending.dispensing";
                    case VendingNetwork.OTHER_ORDER -> "vending.other_order";
                    default -> "vending.tray_empty";
                };
                if (message.equals("vending.collected")) level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.45F, 1.15F);
            }
            // Passing true shows the text in the action bar instead of chat.
            player.displayClientMessage(Component.translatable(message), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Tests whether a hit on the front or top face lands in the tray opening, measured in
     * sixteenths of a block. x runs across the front toward the clockwise side, and y runs up from
     * the block's bottom. Only part 0 and the two wide bottom blocks (parts 3 and 6) contain tray
     * area.
     */
    private static boolean hitTray(BlockState state, BlockPos pos, BlockHitResult hit) {
        var facing = state.getValue(FACING);
        if (hit.getDirection() != facing && hit.getDirection() != Direction.UP) return false;
        int part = state.getValue(PART);
        var local = hit.getLocation();
        double x = frontX(pos, facing, hit) * 16.0;
        double y = (local.y - pos.getY()) * 16.0;
        if (part == 0) return x >= 2.0 && x <= 14.0 && y >= 3.3 && y <= 12.1;
        if (part != WIDE_BASE && part != WIDE_BASE + 3) return false;
        // The tray of the wide machine spans the bottom blocks of both columns
        if (part == WIDE_BASE + 3) x += 16.0;
        // Part 6 is shifted by 16, so x spans 0 to 32 across both columns. For example, a hit at x
        // = 4 on part 6 becomes 20, which is inside 5.1 to 26.9.
        return x >= 5.1 && x <= 26.9 && y >= 3.85 && y <= 9.45;
    }

    /**
     * Returns the hit's offset across the block front, from 0 to 1, rising toward the clockwise
     * side of facing. For SOUTH, clockwise is west, and 1 - (x - pos.x) grows as x falls.
     */
    static double frontX(BlockPos pos, Direction facing, BlockHitResult hit) {
        var local = hit.getLocation();
        return switch (facing) {
            case EAST -> local.z - pos.getZ();
            case SOUTH -> 1.0 - (local.x - pos.getX());
            case WEST -> 1.0 - (local.z - pos.getZ());
            default -> local.x - pos.getX();
        };
    }

    /**
     * Both arrays are indexed by get2DDataValue of the facing; the wide shapes are also indexed by
     * part - WIDE_BASE.
     */
    private static final VoxelShape[] TRAY_SHAPES = new VoxelShape[4];
    private static final VoxelShape[][] WIDE_SHAPES;

    static {
        for (var direction : Direction.Plane.HORIZONTAL) {
            // The single tray block is a frame around a recess reaching from z 1.5 back to 8.5, so
            // a click lands inside the tray instead of on a flat face.
            TRAY_SHAPES[direction.get2DDataValue()] = Shapes.or(
                    orientedBox(direction, 0.5, 0.0, 1.5, 15.5, 4.35, 15.75),
                    orientedBox(direction, 0.5, 4.35, 1.5, 2.1, 11.65, 15.75),
                    orientedBox(direction, 13.9, 4.35, 1.5, 15.5, 11.65, 15.75),
                    orientedBox(direction, 2.1, 4.35, 8.5, 13.9, 11.65, 15.75),
                    orientedBox(direction, 0.5, 11.65, 1.35, 15.5, 16.0, 15.75));
        }
        WIDE_SHAPES = new VoxelShape[4][6];
        for (var direction : Direction.Plane.HORIZONTAL) {
            var shape = WIDE_SHAPES[direction.get2DDataValue()];
            for (int column = 0; column < 2; column++) {
                // Each column is inset only on its outer side (x 0.45 for column 0, x 15.55 for
                // column 1), so the pair stays flush at the seam.
                double left = column == 0 ? 0.45 : 0.0;
                double right = column == 0 ? 16.0 : 15.55;
                int index = column * 3;
                // In each column's bottom cell the recess reaches from the front to z 8.9 and runs
                // across the seam, from x 4.6 in column 0 to x 11.4 in column 1.
                shape[index] = Shapes.or(
                        orientedBox(direction, left, 0.0, 1.2, right, 3.9, 15.8),
                        orientedBox(direction, column == 0 ? 5.1 : 0.0, 3.9, 8.9,
                                column == 0 ? 16.0 : 10.9, 9.45, 15.8),
                        orientedBox(direction, column == 0 ? left : 11.4, 3.9, 1.2,
                                column == 0 ? 4.6 : right, 9.45, 15.8),
                        orientedBox(direction, left, 9.45, 0.96, right, 16.0, 15.8));
                shape[index + 1] = orientedBox(direction, left, 0.0,
                        column == 0 ? 0.89 : 1.12, right, 16.0, 15.8);
                shape[index + 2] = orientedBox(direction, left, 0.0, 0.88, right, 16.0, 15.9);
            }
        }
    }

    /**
     * Takes a box given for a north-facing machine and turns it to direction about the vertical
     * axis. For EAST, depth z maps to x as 16 - z, so a front at z 1.5 ends up at x 14.5.
     */
    private static VoxelShape orientedBox(Direction direction, double x0, double y0, double z0,
                                          double x1, double y1, double z1) {
        return switch (direction) {
            case EAST -> box(16.0 - z1, y0, x0, 16.0 - z0, y1, x1);
            case SOUTH -> box(16.0 - x1, y0, 16.0 - z1, 16.0 - x0, y1, 16.0 - z0);
            case WEST -> box(z0, y0, 16.0 - x1, z1, y1, 16.0 - x0);
            default -> box(x0, y0, z0, x1, y1, z1);
        };
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int part = state.getValue(PART);
        var facing = state.getValue(FACING);
        // Wide parts use the precomputed array, while the tall parts 1 and 2 are built on each
        // call.
        if (part >= WIDE_BASE) return WIDE_SHAPES[facing.get2DDataValue()][part - WIDE_BASE];
        if (part == 0) return TRAY_SHAPES[facing.get2DDataValue()];
        if (part == 1) return orientedBox(facing, 0.5, 0.0, 0.9, 15.5, 16.0, 15.75);
        return orientedBox(facing, 0.4, 0.0, 0.86, 15.6, 16.0, 15.8);
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring first turns the facing the same way as the matching rotation.
        var mirrored = rotate(state, mirror.getRotation(state.getValue(FACING)));
        int part = state.getValue(PART);
        // For example, part 4 (column 0, row 1) becomes part 7 (column 1, row 1).
        if (mirror == Mirror.NONE || part < WIDE_BASE) return mirrored;
        // A mirror moves the second column to the other side, so the two columns trade parts.
        return mirrored.setValue(PART, part < WIDE_BASE + 3 ? part + 3 : part - 3);
    }
}
