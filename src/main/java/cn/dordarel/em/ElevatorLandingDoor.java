/*
 * Landing door block made of a 3×3 grid of invisible blocks that share FACING and carry their own
 * PART index. Only the base part, index 1 in the bottom middle, holds an ElevatorLandingData and a
 * server ticker. part and anchor convert between the base position and any part's position;
 * complete, at and atFloor let the data entity and controllers find and verify a landing. Outline
 * and collision shapes come from a table built once, indexed by facing, part and one of nine
 * openness steps read from the base entity. Kit places the base and then the other eight parts,
 * undoing everything if one fails; breaking any part clears the rest and the automatic stop.
 */
package cn.dordarel.em;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ElevatorLandingDoor extends Block implements EntityBlock {
    private static final MapCodec<ElevatorLandingDoor> CODEC = simpleCodec(ElevatorLandingDoor::new);
    /**
     * Index i sits in column i % 3, counted clockwise of the facing, and row i / 3 above the
     * bottom row.
     */
    static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);
    static final int BASE = 1;
    // Fixed frame boxes around the opening, in landing-local coordinates.
    static final List<AABB> FRAME = List.of(
            new AABB(-1.5, 0.0, 0.340, -0.84, 2.55, 0.407),
            new AABB(0.84, 0.0, 0.340, 1.5, 2.55, 0.407),
            new AABB(-1.5, 0.0, 0.497, -0.84, 2.55, 0.500),
            new AABB(0.84, 0.0, 0.497, 1.5, 2.55, 0.500),
            new AABB(-1.5, 2.55, 0.340, 1.5, 3.0, 0.500),
            new AABB(-0.84, 0.0, 0.340, 0.84, 0.015, 0.500));
    /**
     * Built once when the class loads, so shape lookups never allocate.
     */
    private static final VoxelShape[][][] SHAPES = buildShapes();

    ElevatorLandingDoor() {
        // dynamicShape is needed because the shape follows the door's openness. PushReaction.BLOCK
        // stops pistons from moving single parts out of the grid.
        this(BlockBehaviour.Properties.of().strength(2.0f, 6.0f).noOcclusion().dynamicShape()
                .pushReaction(PushReaction.BLOCK));
    }

    private ElevatorLandingDoor(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(ElevatorConsole.FACING, Direction.NORTH).setValue(PART, BASE));
    }

    @Override
    protected MapCodec<ElevatorLandingDoor> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ElevatorConsole.FACING, PART);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn from a block model; ElevatorLandingRenderer draws the whole landing
        // from the base entity.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == BASE ? new ElevatorLandingData(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server base part ticks, and only for the landing data type, so the cast below
        // holds.
        if (level.isClientSide || state.getValue(PART) != BASE
                || type != GeneratedMod.ELEVATOR_LANDING_DATA.get()) return null;
        return (world, pos, block, data) -> ((ElevatorLandingData) data).tick();
    }

    static BlockPos part(BlockPos anchor, Direction facing, int part) {
        // The offset is part % 3 - 1 blocks clockwise and part / 3 blocks up. For anchor (0,0,0)
        // facing north, clockwise is east, so part 5 is at (1,1,0) and part 1 is the anchor
        // itself.
        return anchor.relative(facing.getClockWise(), part % 3 - 1).above(part / 3);
    }

    static BlockPos anchor(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        // This inverts part: for part 5 at (1,1,0) facing north, it moves 1 - 2 = -1 blocks east
        // and one block down, back to (0,0,0).
        return pos.relative(state.getValue(ElevatorConsole.FACING).getClockWise(), BASE - part % 3).below(part / 3);
    }

    static ElevatorLandingData at(Level level, BlockPos anchor) {
        return level.hasChunkAt(anchor) && level.getBlockEntity(anchor) instanceof ElevatorLandingData data ? data : null;
    }

    static ElevatorLandingData atFloor(ElevatorControls station, Level level, int floor) {
        // Uses the same placement rule as bind: two blocks in front of the start at the given
        // height, and linked to this station.
        if (station.start == null) return null;
        var pos = station.start.atY(floor).relative(station.facing, 2);
        var door = at(level, pos);
        return door != null && door.matches(station) ? door : null;
    }

    // Checks that all nine parts of the landing are loaded and in place.
    static boolean complete(Level level, BlockPos anchor, BlockState base) {
        var facing = base.getValue(ElevatorConsole.FACING);
        for (int i = 0; i < 9; i++) {
            var pos = part(anchor, facing, i);
            // Block states are shared instances, so == checks block, facing and part at once.
            if (!level.hasChunkAt(pos) || level.getBlockState(pos) != base.setValue(PART, i)) return false;
        }
        return true;
    }

    @Override
    protected void onRemove(BlockState old, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Runs only on the server and only when the state really changes.
        if (old != replacement && !level.isClientSide) {
            var anchor = anchor(pos, old);
            var facing = old.getValue(ElevatorConsole.FACING);
            // Only the base removes the stop. A non-base part reaches this branch through the
            // base, which the loop below removes. This runs before super.onRemove, while the base
            // entity still exists.
            if (old.getValue(PART) == BASE && level instanceof ServerLevel server) {
                var door = at(level, anchor);
                if (door != null) door.removeAutomaticStop(server);
            }
            // Only cells still holding the matching part are cleared. Removals re-enter onRemove,
            // but parts already gone no longer match, which ends the recursion.
            for (int i = 0; i < 9; i++) {
                var part = part(anchor, facing, i);
                if (!part.equals(pos) && level.hasChunkAt(part)
                        && level.getBlockState(part) == old.setValue(PART, i))
                    level.removeBlock(part, false);
            }
        }
        super.onRemove(old, level, pos, replacement, moving);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, level, pos);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, level, pos);
    }

    private static VoxelShape shape(BlockState state, BlockGetter level, BlockPos pos) {
        var anchor = anchor(pos, state);
        var facing = state.getValue(ElevatorConsole.FACING);
        // Non-base parts read openness from the base entity; a missing entity counts as closed.
        float open = level.getBlockEntity(anchor) instanceof ElevatorLandingData data
                ? data.openness(0f) : 0f;
        // Openness is snapped to eighths: 0.3 gives round(2.4) = 2.
        int step = Math.round(open * 8f);
        return SHAPES[facing.get2DDataValue()][state.getValue(PART)][step];
    }

    private static VoxelShape[][][] buildShapes() {
        // One entry per horizontal facing, part and openness step 0 to 8.
        var shapes = new VoxelShape[4][9][9];
        for (var facing : Direction.Plane.HORIZONTAL) {
            for (int part = 0; part < 9; part++) {
                // Each part is placed relative to a zero anchor so the boxes can be clipped to
                // that part's own cell.
                var pos = part(BlockPos.ZERO, facing, part);
                VoxelShape frame = Shapes.empty();
                for (var box : FRAME) frame = add(frame, box, pos, BlockPos.ZERO, facing);
                for (int step = 0; step <= 8; step++) {
                    VoxelShape shape = frame;
                    float open = step / 8f;
                    // Leaf boxes are added at this step's openness on top of the fixed frame.
                    for (var leaf : ElevatorDoorTravel.LANDING) shape = add(shape, leaf.at(open), pos, BlockPos.ZERO, facing);
                    shapes[facing.get2DDataValue()][part][step] = shape.optimize();
                }
            }
        }
        return shapes;
    }

    private static VoxelShape add(
            VoxelShape shape, AABB box, BlockPos pos, BlockPos anchor, Direction facing) {
        // The box is rotated for the facing and shifted into the frame of the cell at pos, with X
        // and Z centred on the anchor. For part 5 facing north at (1,1,0), the shift is (-0.5, -1,
        // 0.5). Pieces outside the unit cell are dropped.
        var local = ElevatorLayout.box(box, facing)
                .move(anchor.getX() - pos.getX() + 0.5, anchor.getY() - pos.getY(), anchor.getZ() - pos.getZ() + 0.5);
        var cell = new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        return local.intersects(cell) ? Shapes.or(shape, Shapes.create(local.intersect(cell))) : shape;
    }

    static final class Kit extends BlockItem {
        Kit(ElevatorLandingDoor block) {
            super(block, new Item.Properties());
        }

        @Override
        protected BlockState getPlacementState(BlockPlaceContext context) {
            var level = context.getLevel();
            var anchor = context.getClickedPos();
            var player = context.getPlayer();
            // The landing faces back toward the placing player.
            var facing = context.getHorizontalDirection().getOpposite();
            // Each of the nine cells must be inside the world and border, loaded, air, editable by
            // the player and free of entities that obstruct the cabin. Any failure cancels
            // placement, with the message sent only on the server.
            for (int i = 0; i < 9; i++) {
                var pos = part(anchor, facing, i);
                if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos)
                        || !level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()
                        || player != null && !level.mayInteract(player, pos)
                        || !level.getEntities((Entity) null, new AABB(pos), ElevatorCabin::obstructsCabin).isEmpty()) {
                    if (!level.isClientSide) ElevatorCabin.message(player, "landing_space");
                    return null;
                }
            }
            return getBlock().defaultBlockState().setValue(ElevatorConsole.FACING, facing);
        }

        @Override
        protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
            // The parent places the base part, with its entity, at the clicked position.
            if (!super.placeBlock(context, state)) return false;

            var level = context.getLevel();
            var anchor = context.getClickedPos();
            var facing = state.getValue(ElevatorConsole.FACING);
            for (int i = 0; i < 9; i++) {
                if (i == BASE) continue;
                // If any part fails, removing the base triggers onRemove, which clears the parts
                // placed so far.
                if (!level.setBlock(part(anchor, facing, i), state.setValue(PART, i), Block.UPDATE_ALL)) {
                    level.removeBlock(anchor, false);
                    return false;
                }
            }
            if (level.getBlockEntity(anchor) instanceof ElevatorLandingData data
                    && context.getPlayer() != null) {
                data.owner = context.getPlayer().getUUID();
                data.setChanged();
            }
            return true;
        }
    }
}
