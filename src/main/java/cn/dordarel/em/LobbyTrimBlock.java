/*
 * One block class serves eight thin lobby trims, and Profile chooses the shape, the placement
 * facing and which neighbour holds the block up. Each instance builds its four outline shapes once
 * in the constructor, indexed by the 2D data value of FACING. Placement takes a facing from the
 * clicked face or the player's direction and keeps it only if canSurvive passes. updateShape turns
 * the block to air once the neighbour on its support side no longer holds it.
 */
package cn.dordarel.em;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class LobbyTrimBlock extends HorizontalDirectionalBlock {

    enum Profile {
        SKIRTING,
        CEILING_LIGHT,
        WOOD_SLATS,
        TACTILE_TILE,
        STAIR_NOSING,
        ACOUSTIC_PANEL,
        THRESHOLD,
        LINEAR_DRAIN
    }

    /**
     * These strips run along x and are used when facing lies on the z axis, so the light runs
     * across its facing; the _Z shapes are the same strips turned a quarter turn.
     */
    private static final VoxelShape CEILING_X = Shapes.or(
            box(0.0D, 14.5D, 5.0D, 16.0D, 16.0D, 6.0D),
            box(0.0D, 15.0D, 6.0D, 16.0D, 16.0D, 10.0D),
            box(0.0D, 14.5D, 10.0D, 16.0D, 16.0D, 11.0D));
    private static final VoxelShape CEILING_Z = Shapes.or(
            box(5.0D, 14.5D, 0.0D, 6.0D, 16.0D, 16.0D),
            box(6.0D, 15.0D, 0.0D, 10.0D, 16.0D, 16.0D),
            box(10.0D, 14.5D, 0.0D, 11.0D, 16.0D, 16.0D));
    private static final VoxelShape TACTILE = box(0.0D, 0.0D, 0.0D, 16.0D, 1.5D, 16.0D);
    private static final VoxelShape THRESHOLD_X = Shapes.or(
            box(0.0D, 0.0D, 5.0D, 16.0D, 0.25D, 11.0D),
            box(0.0D, 0.25D, 5.75D, 16.0D, 0.5D, 10.25D),
            box(0.0D, 0.5D, 6.5D, 16.0D, 0.75D, 9.5D));
    private static final VoxelShape THRESHOLD_Z = Shapes.or(
            box(5.0D, 0.0D, 0.0D, 11.0D, 0.25D, 16.0D),
            box(5.75D, 0.25D, 0.0D, 10.25D, 0.5D, 16.0D),
            box(6.5D, 0.5D, 0.0D, 9.5D, 0.75D, 16.0D));
    private static final VoxelShape DRAIN_X = box(0.0D, 0.0D, 4.0D, 16.0D, 1.0D, 12.0D);
    private static final VoxelShape DRAIN_Z = box(4.0D, 0.0D, 0.0D, 12.0D, 1.0D, 16.0D);
    /**
     * Shared by the nosing outline and its support test, so both cover the same strip.
     */
    private static final double NOSING_DEPTH = 3.5D;

    private final MapCodec<LobbyTrimBlock> codec;
    private final Profile profile;
    /**
     * One shape per horizontal facing, indexed by get2DDataValue and filled in the constructor.
     */
    private final VoxelShape[] shapes = new VoxelShape[4];

    LobbyTrimBlock(Profile profile, BlockBehaviour.Properties properties) {
        super(properties);
        this.profile = profile;
        // The codec captures profile, so decoded blocks keep the same profile.
        this.codec = simpleCodec(trimProperties -> new LobbyTrimBlock(profile, trimProperties));
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            this.shapes[direction.get2DDataValue()] = switch (profile) {
                // Wall profiles lie against the side opposite FACING, the same side supportSide
                // checks, while the nosing sits on its FACING edge.
                case SKIRTING -> edge(direction.getOpposite(), 3.0D, 1.75D);
                case CEILING_LIGHT -> direction.getAxis() == Direction.Axis.Z ? CEILING_X : CEILING_Z;
                case WOOD_SLATS -> edge(direction.getOpposite(), 16.0D, 2.75D);
                case TACTILE_TILE -> TACTILE;
                case STAIR_NOSING -> edge(direction, 1.0D, NOSING_DEPTH);
                case ACOUSTIC_PANEL -> edge(direction.getOpposite(), 16.0D, 1.75D);
                case THRESHOLD -> direction.getAxis() == Direction.Axis.Z ? THRESHOLD_X : THRESHOLD_Z;
                case LINEAR_DRAIN -> direction.getAxis() == Direction.Axis.Z ? DRAIN_X : DRAIN_Z;
            };
        }
    }

    private static VoxelShape edge(Direction side, double top, double depth) {
        return edge(side, 0.0D, top, depth);
    }

    /**
     * A full-width slab along one horizontal side, depth pixels thick and spanning bottom to top;
     * e.g. EAST with depth 1.75 covers x 14.25 to 16.
     */
    private static VoxelShape edge(Direction side, double bottom, double top, double depth) {
        return switch (side) {
            case NORTH -> box(0.0D, bottom, 0.0D, 16.0D, top, depth);
            case EAST -> box(16.0D - depth, bottom, 0.0D, 16.0D, top, 16.0D);
            case SOUTH -> box(0.0D, bottom, 16.0D - depth, 16.0D, top, 16.0D);
            case WEST -> box(0.0D, bottom, 0.0D, depth, top, 16.0D);
            // This class passes only horizontal sides, and UP or DOWN would throw.
            default -> throw new IllegalArgumentException("Expected a horizontal edge");
        };
    }

    @Override
    protected MapCodec<LobbyTrimBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<net.minecraft.world.level.block.Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction clickedFace = context.getClickedFace();
        Direction horizontal = context.getHorizontalDirection();
        Direction facing = switch (profile) {
            // Wall profiles face away from a clicked wall and otherwise face back toward the
            // player. The nosing also faces the player, and the other profiles take the player's
            // own direction.
            case SKIRTING, WOOD_SLATS, ACOUSTIC_PANEL -> clickedFace.getAxis().isHorizontal() ? clickedFace : horizontal.getOpposite();
            case CEILING_LIGHT, TACTILE_TILE, THRESHOLD, LINEAR_DRAIN -> horizontal;
            case STAIR_NOSING -> horizontal.getOpposite();
        };
        BlockState state = this.defaultBlockState().setValue(FACING, facing);
        if (state.canSurvive(context.getLevel(), context.getClickedPos())) {
            return state;
        }
        // Only the nosing retries the other facings, in Direction.Plane.HORIZONTAL order, when its
        // preferred edge lacks support; null cancels placement.
        if (profile == Profile.STAIR_NOSING) {
            for (Direction candidate : Direction.Plane.HORIZONTAL) {
                state = this.defaultBlockState().setValue(FACING, candidate);
                if (state.canSurvive(context.getLevel(), context.getClickedPos())) {
                    return state;
                }
            }
        }
        return null;
    }

    private Direction supportSide(BlockState state) {
        // Wall profiles hang on the block behind them, the ceiling light hangs on the block above,
        // and the rest stand on the block below.
        return switch (profile) {
            case SKIRTING, WOOD_SLATS, ACOUSTIC_PANEL -> state.getValue(FACING).getOpposite();
            case CEILING_LIGHT -> Direction.UP;
            case TACTILE_TILE, STAIR_NOSING, THRESHOLD, LINEAR_DRAIN -> Direction.DOWN;
        };
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction side = this.supportSide(state);
        BlockPos supportPos = pos.relative(side);
        if (profile == Profile.STAIR_NOSING) {
            Direction facing = state.getValue(FACING);
            // The top half pixel of the block below, along the nosing edge. ONLY_FIRST finds any
            // part of that strip that the support shape leaves uncovered, so a full block below
            // passes while a bottom slab, whose support ends at 8, fails.
            VoxelShape contact = edge(facing, 15.5D, 16.0D, NOSING_DEPTH);
            VoxelShape support = level.getBlockState(supportPos).getBlockSupportShape(level, supportPos);
            return !Shapes.joinIsNotEmpty(contact, support, BooleanOp.ONLY_FIRST);
        }
        // The other profiles need the centre of the supporting face to be sturdy.
        return Block.canSupportCenter(level, supportPos, side.getOpposite());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction side, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only changes on the support side re-check survival, and other neighbour updates get the
        // default handling.
        return side == this.supportSide(state) && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, side, neighborState, level, pos, neighborPos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[state.getValue(FACING).get2DDataValue()];
    }
}
