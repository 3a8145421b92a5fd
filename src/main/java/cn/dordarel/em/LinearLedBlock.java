/*
 * A light fixture on a wall, floor or ceiling that usually fills two blocks, with SECTION 1 and 2
 * marking the halves and 0 a single-block form. Placement picks a section whose partner cell is
 * clear, setPlacedBy then writes the partner, onRemove clears a matching partner without drops,
 * and installTube lights both halves together. For section 1 the partner cell is one block
 * clockwise of FACING, and for section 2 one block counterclockwise, so every lookup goes through
 * otherPosition and matchesPartner. Outline shapes are built once for each face, facing, section
 * and lit value and then looked up by state.
 */
package cn.dordarel.em;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LinearLedBlock extends FaceAttachedHorizontalDirectionalBlock {

    private static final MapCodec<LinearLedBlock> CODEC = simpleCodec(LinearLedBlock::new);
    /**
     * Has no partner, so setPlacedBy, onRemove, installTube and mirror skip the pairing steps for
     * it.
     */
    private static final int LEGACY = 0;
    private static final int FIRST = 1;
    private static final int SECOND = 2;
    private static final IntegerProperty SECTION = IntegerProperty.create("section", 0, 2);
    private static final BooleanProperty LIT = BlockStateProperties.LIT;

    public LinearLedBlock() {
        this(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_GRAY)
                .strength(0.4F)
                .sound(SoundType.METAL)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)
                .lightLevel(state -> state.getValue(LIT) ? 15 : 0));
    }

    private LinearLedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is lit, but placement always starts unlit, so a new pair gives no light
        // until installTube runs.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACE, AttachFace.FLOOR)
                .setValue(FACING, Direction.NORTH)
                .setValue(SECTION, LEGACY)
                .setValue(LIT, true));
    }

    @Override
    protected MapCodec<LinearLedBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING, SECTION, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos requestedPos = context.getClickedPos();
        Direction clickedFace = context.getClickedFace();
        AttachFace face = clickedFace == Direction.UP ? AttachFace.FLOOR
                : clickedFace == Direction.DOWN ? AttachFace.CEILING : AttachFace.WALL;
        // Wall fixtures face away from the clicked block, and floor and ceiling ones take the
        // player's horizontal facing.
        Direction facing = face == AttachFace.WALL ? clickedFace : context.getHorizontalDirection();
        BlockState partialPrototype = defaultBlockState()
                .setValue(FACE, face)
                .setValue(FACING, facing)
                .setValue(LIT, false);

        // Section 1 is tried first, which puts the partner clockwise of facing, and section 2 on
        // the other side after it; e.g. a floor fixture facing NORTH pairs east, or else west.
        for (int section : new int[] { FIRST, SECOND }) {
            BlockState clicked = partialPrototype.setValue(SECTION, section);
            BlockPos other = otherPosition(requestedPos, clicked);
            BlockState otherState = clicked.setValue(SECTION, oppositeSection(section));
            Player player = context.getPlayer();
            // The partner cell must be inside the world and border, loaded, empty, open to this
            // player and free of entities, and both halves must be able to survive.
            if (level.isInWorldBounds(other)
                    && level.getWorldBorder().isWithinBounds(other)
                    && level.hasChunkAt(other)
                    && level.isEmptyBlock(other)
                    && clicked.canSurvive(level, requestedPos)
                    && otherState.canSurvive(level, other)
                    && (player == null || (level.mayInteract(player, other)
                    && player.mayUseItemAt(other, clickedFace, context.getItemInHand())))
                    && level.isUnobstructed(otherState, other, CollisionContext.empty())) {
                return clicked;
            }
        }
        return null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        int section = state.getValue(SECTION);
        // Server only: the partner gets the opposite section and otherwise the placed state's
        // face, facing and lit value.
        if (!level.isClientSide && section != LEGACY) {
            level.setBlock(otherPosition(pos, state), state.setValue(SECTION, oppositeSection(section)), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        super.onRemove(state, level, pos, newState, moved);
        // Skipped when the new state is still this block, so lighting a half keeps the partner.
        // matchesPartner stops an unrelated block at that cell from being cleared, and the flag
        // stops the partner from dropping items of its own.
        if (!level.isClientSide && !newState.is(this) && state.getValue(SECTION) != LEGACY) {
            BlockPos other = otherPosition(pos, state);
            if (matchesPartner(state, level.getBlockState(other))) {
                level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
    }

    InteractionResult installTube(Level level, BlockPos pos, BlockState state, Player player, ItemStack stack) {
        // PASS lets the interaction go on elsewhere when there is no pair or this half is already
        // lit.
        if (state.getValue(SECTION) == LEGACY || state.getValue(LIT)) {
            return InteractionResult.PASS;
        }
        BlockPos otherPos = otherPosition(pos, state);
        BlockState other = level.getBlockState(otherPos);
        // FAIL when the partner is missing or mismatched, already lit, or the player may not
        // change its cell.
        if (!matchesPartner(state, other) || other.getValue(LIT) || !level.mayInteract(player, otherPos)) {
            return InteractionResult.FAIL;
        }
        // The client only reports success. The server lights both halves, takes one item unless
        // the player has infinite materials, and plays the sound.
        if (!level.isClientSide) {
            level.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_ALL);
            level.setBlock(otherPos, other.setValue(LIT, true), Block.UPDATE_ALL);
            if (!player.hasInfiniteMaterials()) {
                stack.shrink(1);
            }
            level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.45F, 1.7F);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring a wall facing reverses which side clockwise points to, so the section is
        // swapped to keep the partner in its mirrored cell. For floor and ceiling the clockwise
        // direction is mirrored and turned back, so clockwise of the new facing mirrors the old
        // one and the section stays.
        if (mirror == Mirror.NONE || state.getValue(SECTION) == LEGACY) {
            return super.mirror(state, mirror);
        }
        Direction facing = state.getValue(FACING);
        if (state.getValue(FACE) == AttachFace.WALL) {
            return state.setValue(FACING, mirror.mirror(facing))
                    .setValue(SECTION, oppositeSection(state.getValue(SECTION)));
        }
        return state.setValue(FACING, mirror.mirror(facing.getClockWise()).getCounterClockWise());
    }

    private static BlockPos otherPosition(BlockPos pos, BlockState state) {
        Direction along = state.getValue(FACING).getClockWise();
        return pos.relative(state.getValue(SECTION) == FIRST ? along : along.getOpposite());
    }

    private static int oppositeSection(int section) {
        return section == FIRST ? SECOND : FIRST;
    }

    private boolean matchesPartner(BlockState state, BlockState partner) {
        return partner.is(this)
                && partner.getValue(SECTION) == oppositeSection(state.getValue(SECTION))
                && partner.getValue(FACING) == state.getValue(FACING)
                && partner.getValue(FACE) == state.getValue(FACE);
    }

    /**
     * Indexed by face ordinal, horizontal 2D data value, section, and lit as 0 or 1.
     */
    private static final VoxelShape[][][][] OUTLINES = new VoxelShape[3][4][3][2];

    static {
        for (AttachFace face : AttachFace.values()) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                for (int section = 0; section <= SECOND; ++section) {
                    for (int lit = 0; lit <= 1; ++lit) {
                        // Paired halves lose half a pixel at their outer ends only, section 1 at
                        // its counterclockwise end and section 2 at its clockwise end, so the
                        // inner ends meet flush and a pair spans 31 pixels.
                        double sectionStart = section == FIRST ? 0.5D : 0.0D;
                        double sectionEnd = section == SECOND ? 15.5D : 16.0D;
                        double halfWidth = section == LEGACY ? 1.52D : 2.02D;
                        // Lit halves stand taller than unlit ones, and single-block fixtures use
                        // their own width and height.
                        double topOffset = section == LEGACY ? 2.28D : lit == 1 ? 2.55D : 1.80D;
                        OUTLINES[face.ordinal()][facing.get2DDataValue()][section][lit] =
                                orientedBox(face, facing, sectionStart, sectionEnd, halfWidth, topOffset);
                    }
                }
            }
        }
    }

    /**
     * start and end run along the direction clockwise of facing, and halfWidth spans across the
     * block centre. depth is measured out from the side the fixture is attached to: the side
     * opposite facing for walls, the bottom for floors and the top for ceilings.
     */
    private static VoxelShape orientedBox(AttachFace face, Direction facing, double start, double end, double halfWidth, double depth) {
        double low = 8.0D - halfWidth;
        double high = 8.0D + halfWidth;
        if (face == AttachFace.WALL) {
            return switch (facing) {
                case NORTH -> box(start, low, 16.0D - depth, end, high, 16.0D);
                case EAST -> box(0.0D, low, start, depth, high, end);
                case SOUTH -> box(16.0D - end, low, 0.0D, 16.0D - start, high, depth);
                default -> box(16.0D - depth, low, 16.0D - end, 16.0D, high, 16.0D - start);
            };
        }
        // e.g. a lit paired fixture spans y 0 to 2.55 on a floor and 13.45 to 16 on a ceiling.
        double minY = face == AttachFace.FLOOR ? 0.0D : 16.0D - depth;
        double maxY = face == AttachFace.FLOOR ? depth : 16.0D;
        return switch (facing) {
            case NORTH -> box(start, minY, low, end, maxY, high);
            case EAST -> box(low, minY, start, high, maxY, end);
            case SOUTH -> box(16.0D - end, minY, low, 16.0D - start, maxY, high);
            default -> box(low, minY, 16.0D - end, high, maxY, 16.0D - start);
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return OUTLINES[state.getValue(FACE).ordinal()][state.getValue(FACING).get2DDataValue()]
                [state.getValue(SECTION)][state.getValue(LIT) ? 1 : 0];
    }
}
