/*
 * Defines a wooden handrail mounted on the face of a supporting block, either level or climbing
 * one pixel per pixel in either direction along the wall. Placement takes the facing from the
 * clicked side and the slope from where on that face the click lands, then requires a sturdy
 * centre on the wall behind. The static block builds outlines for every facing and slope once,
 * from north-facing coordinates that orientedBox rotates, and getShape looks them up. The rail
 * removes itself when the wall changes and can no longer hold it.
 */
package cn.dordarel.em;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A wall-mounted handrail that can be flat or slope up or down along the wall. */
final class WallHandrailBlock extends HorizontalDirectionalBlock {
    private static final MapCodec<WallHandrailBlock> CODEC = simpleCodec(WallHandrailBlock::new);
    private static final EnumProperty<Slope> SLOPE = EnumProperty.create("slope", Slope.class);
    /**
     * Indexed by facing.get2DDataValue() and then by slope ordinal; filled once by the static
     * block below.
     */
    private static final VoxelShape[][] SHAPES = new VoxelShape[4][Slope.values().length];

    static {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (Slope slope : Slope.values()) {
                VoxelShape shape = Shapes.empty();
                // A flat rail is a single bar two pixels tall across the full width.
                if (slope == Slope.FLAT) shape = orientedBox(facing, 0, 7, 10.5, 16, 9, 12.75);
                else for (int x = 0; x < 16; x++) {
                    // Sloped rails are made of sixteen one-pixel columns centred at 8 + rise * (x
                    // + .5 - 8): with rise 1, column 0 spans y -1 to 2 and column 15 spans 14 to
                    // 17, slightly beyond the block.
                    double height = 8 + slope.rise * (x + .5 - 8);
                    shape = Shapes.or(shape, orientedBox(facing, x, height - 1.5, 10.5, x + 1, height + 1.5, 12.75));
                }
                // Adds the bracket shared by every slope: a plate against the wall at z 15.5 to
                // 16, an arm out to the rail and a seat under it.
                shape = Shapes.or(shape,
                    orientedBox(facing, 7, 5, 15.5, 9, 8.5, 16),
                    orientedBox(facing, 7.5, 6, 12, 8.5, 7, 15.5),
                    orientedBox(facing, 7.5, 6, 11.25, 8.5, 8, 12.25));
                SHAPES[facing.get2DDataValue()][slope.ordinal()] = shape;
            }
        }
    }

    private enum Slope implements StringRepresentable {
        /**
         * rise is the rail's climb in pixels per pixel of x in the north-facing frame.
         */
        FLAT("flat", 0), RISE_POSITIVE("rise_positive", 1), RISE_NEGATIVE("rise_negative", -1);
        private final String name; private final int rise;
        Slope(String name, int rise) { this.name = name; this.rise = rise; }
        /**
         * Swapping the climb direction is how mirror flips the rail; FLAT is its own opposite.
         */
        private Slope opposite() { return switch (this) {
            case FLAT -> FLAT; case RISE_POSITIVE -> RISE_NEGATIVE; case RISE_NEGATIVE -> RISE_POSITIVE;
        }; }
        @Override public String getSerializedName() { return name; }
    }

    WallHandrailBlock() { this(BlockBehaviour.Properties.of()
        .mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1f, 4f).noOcclusion()); }

    private WallHandrailBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SLOPE, Slope.FLAT));
    }

    /**
     * Takes a box written for a north-facing rail, with the wall on the high-z side, and turns it
     * about the block centre. For EAST, x becomes 16 - z, so the plate at z 15.5 to 16 lands at x
     * 0 to .5 against the west wall. Only horizontal facings are accepted.
     */
    private static VoxelShape orientedBox(Direction facing, double x0, double y0, double z0,
            double x1, double y1, double z1) {
        return switch (facing) {
            case NORTH -> box(x0, y0, z0, x1, y1, z1);
            case EAST -> box(16 - z1, y0, x0, 16 - z0, y1, x1);
            case SOUTH -> box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
            case WEST -> box(z0, y0, 16 - x1, z1, y1, 16 - x0);
            default -> throw new IllegalArgumentException("Expected horizontal facing");
        };
    }

    @Override protected MapCodec<WallHandrailBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{FACING, SLOPE});
    }

    /**
     * The clicked face becomes the facing, so the rail stands out from the clicked wall; clicks on
     * a top or bottom face, and walls that cannot hold the rail, return null and cancel placement.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getClickedFace();
        if (!facing.getAxis().isHorizontal()) return null;
        BlockPos pos = context.getClickedPos(); Direction along = facing.getClockWise();
        Vec3 hit = context.getClickLocation();
        // Distance of the hit from the block centre along the wall, from -.5 to .5; hits within .2
        // of the middle give a flat rail. Facing north, along is east, so a hit .3 east of centre
        // gives RISE_POSITIVE, higher toward the east.
        double side = (hit.x - pos.getX() - .5) * along.getStepX() + (hit.z - pos.getZ() - .5) * along.getStepZ();
        Slope slope = side > .2 ? Slope.RISE_POSITIVE : side < -.2 ? Slope.RISE_NEGATIVE : Slope.FLAT;
        BlockState state = defaultBlockState().setValue(FACING, facing).setValue(SLOPE, slope);
        return state.canSurvive(context.getLevel(), pos) ? state : null;
    }

    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // Needs the block behind the rail, on its mounting side, to support its centre on the face
        // turned toward the rail.
        return Block.canSupportCenter(level, pos.relative(facing.getOpposite()), facing);
    }

    @Override protected BlockState updateShape(BlockState state, Direction side, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change on the wall side can remove support, so other neighbours skip the survival
        // check.
        if (side == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos))
            return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, side, neighbor, level, pos, neighborPos);
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // super mirrors only the facing. Any real mirror also reverses direction along the wall,
        // so the slope is swapped to match the mirrored layout.
        BlockState mirrored = super.mirror(state, mirror);
        return mirror == Mirror.NONE ? mirrored : mirrored.setValue(SLOPE, state.getValue(SLOPE).opposite());
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return SHAPES[state.getValue(FACING).get2DDataValue()][state.getValue(SLOPE).ordinal()];
    }
}
