/*
 * Defines a thin cable block that links to neighbouring cables, shutter motors and shutter panels,
 * and finds which motor a panel is wired to. Placement and neighbour updates set one boolean state
 * per side from connects. Rotate and mirror move those flags between sides. getShape turns the
 * flags into a six-bit index into a table of 64 shapes built once when the class loads. trace
 * walks the cable network breadth-first from a panel position and reports either the single
 * installed motor it reaches or an error key.
 */
package cn.dordarel.em;

import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ShutterCable extends Block {
    /**
     * Limit on distinct cable positions trace may queue; the seen set also holds the panel, so the
     * check allows MAX_CABLES + 1 entries before failing.
     */
    private static final int MAX_CABLES = 96;
    private static final MapCodec<ShutterCable> CODEC = simpleCodec(ShutterCable::new);
    private static final Direction[] SIDES = Direction.values();
    /**
     * Ordered to match Direction.values(), so CONNECTION[direction.ordinal()] is the flag for that
     * side; getShape and the arms table in shapes() rely on the same order.
     */
    private static final BooleanProperty[] CONNECTION = {
        BlockStateProperties.DOWN,
        BlockStateProperties.UP,
        BlockStateProperties.NORTH,
        BlockStateProperties.SOUTH,
        BlockStateProperties.WEST,
        BlockStateProperties.EAST};
    private static final VoxelShape[] SHAPES = shapes();

    ShutterCable() {
        this(BlockBehaviour.Properties.of()
            .strength(0.5F)
            .sound(SoundType.METAL)
            .noOcclusion()
            .noCollission());
    }

    private ShutterCable(BlockBehaviour.Properties properties) {
        super(properties);
        // Every side starts unconnected; getStateForPlacement and updateShape fill in the real
        // flags.
        BlockState state = stateDefinition.any();
        for (BooleanProperty property : CONNECTION) {
            state = state.setValue(property, false);
        }
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<ShutterCable> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CONNECTION);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        for (Direction direction : SIDES) {
            // Each side is decided from the block already at the neighbouring position, so a cable
            // placed beside a motor or panel connects at once.
            state = state.setValue(CONNECTION[direction.ordinal()], connects(context.getLevel().getBlockState(context.getClickedPos().relative(direction))));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos position, BlockPos neighborPosition) {
        // Only the side whose neighbour changed is recomputed; the other five flags keep their
        // values.
        return state.setValue(CONNECTION[direction.ordinal()], connects(neighbor));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState rotated = state;
        for (Direction direction : SIDES) {
            // Values are read from the unrotated state while writing into the copy, so a flag
            // moved onto a side is never mistaken for that side's old value; up and down keep
            // their flags because rotation leaves vertical directions in place.
            rotated = rotated.setValue(CONNECTION[rotation.rotate(direction).ordinal()], state.getValue(CONNECTION[direction.ordinal()]));
        }
        return rotated;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState mirrored = state;
        for (Direction direction : SIDES) {
            mirrored = mirrored.setValue(CONNECTION[mirror.mirror(direction).ordinal()], state.getValue(CONNECTION[direction.ordinal()]));
        }
        return mirrored;
    }

    private boolean connects(BlockState state) {
        return state.is(this)
            || state.is(GeneratedMod.SHUTTER_MOTOR.get())
            || state.is(GeneratedMod.SHUTTER_PANEL.get());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos position, CollisionContext context) {
        int mask = 0;
        for (Direction direction : SIDES) {
            if (state.getValue(CONNECTION[direction.ordinal()])) {
                // Bit i stands for the side with ordinal i; with UP and EAST connected the mask is
                // 2 | 32 = 34.
                mask |= 1 << direction.ordinal();
            }
        }
        return SHAPES[mask];
    }

    private static VoxelShape[] shapes() {
        // Arm boxes in Direction ordinal order, each a 2-by-2 pixel bar running from the core to
        // one face of the block.
        VoxelShape[] arms = {
            box(7, 0, 7, 9, 7, 9),
            box(7, 9, 7, 9, 16, 9),
            box(7, 7, 0, 9, 9, 7),
            box(7, 7, 9, 9, 9, 16),
            box(0, 7, 7, 7, 9, 9),
            box(9, 7, 7, 16, 9, 9)};
        VoxelShape[] result = new VoxelShape[64];
        for (int mask = 0; mask < result.length; mask++) {
            // Each entry starts from the 3-pixel core cube, so mask 0 (an unconnected cable) still
            // has a shape; mask 34 adds the up and east arms to it.
            VoxelShape shape = box(6.5, 6.5, 6.5, 9.5, 9.5, 9.5);
            for (int side = 0; side < 6; side++) {
                if ((mask & 1 << side) != 0) {
                    shape = Shapes.or(shape, arms[side]);
                }
            }
            result[mask] = shape;
        }
        return result;
    }

    /**
     * Exactly one field is set: motor on success, otherwise a message key suffix naming the error.
     */
    record Circuit(ShutterData motor, String error) {
    }

    /**
     * Breadth-first search from panel across adjacent cable blocks only; motors and other blocks
     * are inspected as neighbours but never expanded.
     */
    static Circuit trace(ServerLevel level, BlockPos panel) {
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        HashSet<BlockPos> seen = new HashSet<>();
        pending.add(panel);
        seen.add(panel);
        ShutterData motor = null;
        boolean unloaded = false;
        while (!pending.isEmpty()) {
            BlockPos position = pending.removeFirst();
            BlockState state = level.getBlockState(position);
            for (Direction direction : SIDES) {
                BlockPos next = position.relative(direction);
                if (!level.isInWorldBounds(next)) {
                    continue;
                }
                if (!level.hasChunkAt(next)) {
                    // A missing chunk counts only when the current block is a cable whose flag
                    // points toward it; the search goes on, so a limit or shared-motor error found
                    // later wins over wire_unloaded.
                    unloaded |= state.is(GeneratedMod.SHUTTER_CABLE.get()) && state.getValue(CONNECTION[direction.ordinal()]);
                    continue;
                }
                BlockState neighbor = level.getBlockState(next);
                // seen.add returns false for cables already visited, which keeps loops in the
                // network from being queued twice.
                if (neighbor.is(GeneratedMod.SHUTTER_CABLE.get()) && seen.add(next)) {
                    if (seen.size() > MAX_CABLES + 1) {
                        return new Circuit(null, "wire_limit");
                    }
                    pending.addLast(next);
                } else if (!position.equals(panel)
                    && neighbor.is(GeneratedMod.SHUTTER_MOTOR.get())
                    && level.getBlockEntity(next) instanceof ShutterData data) {
                    // Motors directly beside the panel itself are ignored, so a motor counts only
                    // when a cable touches it; a second, different motor ends the search with
                    // wire_shared.
                    if (motor != null && motor != data) {
                        return new Circuit(null, "wire_shared");
                    }
                    motor = data;
                }
            }
        }
        if (unloaded) {
            return new Circuit(null, "wire_unloaded");
        }
        // A motor that was found but is not installed is reported the same way as no motor at all.
        return motor == null || !motor.installed()
            ? new Circuit(null, "wire_missing")
            : new Circuit(motor, null);
    }
}
