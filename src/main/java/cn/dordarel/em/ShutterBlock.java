/*
 * One block class serves three shutter parts (motor, hood and curtain), chosen by Kind. The
 * blockstate stores a horizontal facing, a two-bit edge rail mask, a drop step and a hood profile.
 * Each part owns a ShutterData block entity. Motors tick it on the server through tickMotor and
 * take bare-hand clicks, other parts call checkLink on scheduled ticks, and removing any part
 * reports to it whether the motor was the part removed. Outline shapes come from static tables
 * built once from facing or axis, edge, drop and hood.
 */
package cn.dordarel.em;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ShutterBlock extends Block implements EntityBlock {
    /**
     * Instances differ only in this value, which decides ticking, click handling and shape.
     */
    enum Kind {MOTOR, HOOD, CURTAIN}

    static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Bit 1 adds the rail on the low side and bit 2 the rail on the high side, as curtainShapes
     * reads them.
     */
    static final IntegerProperty EDGE = IntegerProperty.create("edge", 0, 3);
    /**
     * curtainShapes fills drops 0 to ShutterLayout.STEPS into a five-wide array, so that range and
     * this one must agree.
     */
    static final IntegerProperty DROP = IntegerProperty.create("drop", 0, 4);
    /**
     * Picks the outline for non-curtain parts: 0 is a box 10 pixels deep, 1 a full block, and 2 a
     * full block missing 2 pixels on the side opposite FACING.
     */
    static final IntegerProperty HOOD = IntegerProperty.create("hood", 0, 2);
    private static final VoxelShape[][][] CURTAIN_SHAPES = curtainShapes();
    private final Kind kind;
    /**
     * Per-instance codec that rebuilds with this instance's kind, so decoded blocks keep it.
     */
    private final MapCodec<ShutterBlock> codec;

    ShutterBlock(Kind kind) {
        // The shapes are partial, so the block neither occludes nor blocks view;
        // PushReaction.BLOCK keeps pistons from moving any part.
        this(kind, BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(2.5F, 6.0F)
                .sound(SoundType.METAL)
                .noOcclusion()
                .isViewBlocking((state, level, pos) -> false)
                .pushReaction(PushReaction.BLOCK));
    }

    private ShutterBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        this.codec = simpleCodec(props -> new ShutterBlock(kind, props));
        this.registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(DROP, 0)
                .setValue(EDGE, 0).setValue(HOOD, 0));
    }

    @Override
    protected MapCodec<ShutterBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, EDGE, DROP, HOOD);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer: a player looking north places a south-facing part.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every kind gets the same block entity type; only the way it is used differs.
        return new ShutterData(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Non-motors and client levels get null and never tick; the ticker reuses the serverLevel
        // captured when it was created.
        if (kind == Kind.MOTOR && level instanceof ServerLevel serverLevel
                && type == GeneratedMod.SHUTTER_DATA.get()) {
            return (tickLevel, pos, tickState, data) -> ((ShutterData) data).tickMotor(serverLevel);
        }
        return null;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (kind != Kind.MOTOR && level.getBlockEntity(pos) instanceof ShutterData data) {
            data.checkLink(level);
        }
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos,
                            BlockState newState, boolean moving) {
        // Skipped when only the state changes on the same block, so edge, drop or hood updates do
        // not count as removal.
        if (!oldState.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof ShutterData data) {
            data.partRemoved(serverLevel, kind == Kind.MOTOR);
        }
        // Runs after partRemoved because the base onRemove deletes the block entity that call
        // needs.
        super.onRemove(oldState, level, pos, newState, moving);
    }

    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.is(GeneratedMod.SHUTTER_INSTALLER.get())
                || stack.is(GeneratedMod.SHUTTER_REMOTE.get())
                || stack.is(GeneratedMod.SHUTTER_KEY.get())) {
            // The installer, remote and key skip the block's own click handling so their item use
            // runs instead.
            return net.minecraft.world.ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (kind != Kind.MOTOR) {
            // Hood and curtain parts ignore bare-hand clicks.
            return InteractionResult.PASS;
        }
        // Manual operation runs only on the server, only when a ShutterData is present and only if
        // the player may edit at this position.
        if (level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof ShutterData data
                && level.mayInteract(player, pos)) {
            data.manual(serverLevel, player);
        }
        // Gives SUCCESS on the client and CONSUME on the server, whether or not anything ran.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        var facing = state.getValue(FACING);
        if (kind == Kind.CURTAIN) {
            // 窗帘：按水平轴、侧边导轨和下垂档位取预先算好的形状
            var axis = facing.getAxis() == Direction.Axis.Z ? 0 : 1;
            return CURTAIN_SHAPES[axis][state.getValue(EDGE)][state.getValue(DROP)];
        }
        // Motors always use profile 0 and ignore HOOD.
        var profile = kind == Kind.MOTOR ? 0 : state.getValue(HOOD);
        // Rows follow get2DDataValue, the same index boxShapes used to fill them.
        return BOX_SHAPES[facing.get2DDataValue()][profile];
    }

    private static final VoxelShape[][] BOX_SHAPES = boxShapes();

    private static VoxelShape[][] boxShapes() {
        var shapes = new VoxelShape[4][3];
        for (var facing : Direction.Plane.HORIZONTAL) {
            var index = facing.get2DDataValue();
            shapes[index][0] = turnBox(facing, 6, 16);
            shapes[index][1] = turnBox(facing, 0, 16);
            shapes[index][2] = turnBox(facing, 0, 14);
        }
        return shapes;
    }

    /**
     * from and to measure depth from the facing side. NORTH uses z directly, and the other cases
     * mirror or swap that axis: EAST with 6..16 gives x 0..10, and WEST falls to the default.
     */
    private static VoxelShape turnBox(Direction facing, int from, int to) {
        return switch (facing) {
            case NORTH -> box(0, 0, from, 16, 16, to);
            case EAST -> box(16 - to, 0, 0, 16 - from, 16, 16);
            case SOUTH -> box(0, 0, 16 - to, 16, 16, 16 - from);
            default -> box(from, 0, 0, to, 16, 16);
        };
    }

    /** 窗帘碰撞箱：两侧导轨 + 随下垂档位变化高度的帘面 */
    private static VoxelShape[][][] curtainShapes() {
        // [horizontalAxis:0=z,1=x][edge][drop]，布条在 z=7..9（中线）
        var shapes = new VoxelShape[2][4][5];
        // Each axis and edge mask builds its rail shape once, then reuses it for every drop step.
        for (var axis = 0; axis < 2; axis++) {
            for (var edge = 0; edge < 4; edge++) {
                var rails = Shapes.empty();
                if ((edge & 1) != 0) {
                    // Rails are full height and 2 wide, spanning depth 5 to 11 around the fabric
                    // at 7 to 9.
                    rails = axisBox(axis, 0, 0, 5, 2, 16, 11);
                }
                if ((edge & 2) != 0) {
                    rails = Shapes.or(rails, axisBox(axis, 14, 0, 5, 16, 16, 11));
                }
                for (var drop = 0; drop <= ShutterLayout.STEPS; drop++) {
                    // Uses integer division: drop 0 gives 16 and a drop equal to STEPS gives 0, so
                    // the fabric grows down from the top.
                    var fabricBottom = 16 - drop * 16 / ShutterLayout.STEPS;
                    // Drop 0 keeps only the rails, since fabric from y 16 to 16 would have no
                    // height.
                    shapes[axis][edge][drop] = drop == 0 ? rails
                            : Shapes.or(rails, axisBox(axis, 0, fabricBottom, 7, 16, 16, 9));
                }
            }
        }
        return shapes;
    }

    private static VoxelShape axisBox(int axis, int minRight, int minY, int minFront,
                                      int maxRight, int maxY, int maxFront) {
        // Axis 0 maps right to x and front to z; axis 1 swaps them, turning the curtain 90
        // degrees.
        return axis == 0 ? box(minRight, minY, minFront, maxRight, maxY, maxFront)
                : box(minFront, minY, minRight, maxFront, maxY, maxRight);
    }

}
