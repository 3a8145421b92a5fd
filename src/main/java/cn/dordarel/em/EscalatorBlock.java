/*
 * Defines the escalator block for the lower landing, the slope pieces and the upper landing in
 * three styles, plus the item that places them. Pieces form a chain: each piece's facing gives the
 * position of the next piece, one block higher after a first slope. lower() walks this chain back
 * to the lower anchor, and routeEnd() walks forward from the anchor to the upper landing. Wide and
 * ramp pieces are two blocks side by side that are placed and removed as a pair. The left or
 * single lower piece holds the travel direction and the ticking block entity. Outline shapes are
 * precomputed per state, while collision shapes depend on the entity and the route.
 */
package cn.dordarel.em;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Each instance is fixed to one part and one style; the block state adds facing, slope half,
 * power, direction and lane.
 */
final class EscalatorBlock extends BaseEntityBlock {
    static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * On slopes, true for the second piece of each rising pair, which sits one block higher with
     * its deck at 0.5; landings keep false.
     */
    static final BooleanProperty SECOND = BooleanProperty.create("second");
    static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * Travel direction, read from the lower anchor only; toggleDirection flips it there.
     */
    static final BooleanProperty DOWN = BooleanProperty.create("down");
    /**
     * LEFT and RIGHT mark the two halves of a two-block piece as seen looking along FACING; SINGLE
     * is a one-block piece.
     */
    static final EnumProperty<Lane> LANE = EnumProperty.create("lane", Lane.class);
    /**
     * Bounds both chain walks: with 32 slopes, routeEnd finds the upper landing at i = 32 and
     * lower() reaches the anchor at i = 33.
     */
    static final int MAX_SLOPES = 32;

    enum Part {LOWER, SLOPE, UPPER}
    enum Style {
        /**
         * Wide and ramp items place a LEFT half, and placeBlock adds the RIGHT partner; SINGLE
         * places one block.
         */
        WIDE(Lane.LEFT), SINGLE(Lane.SINGLE), RAMP(Lane.LEFT);
        final Lane placementLane;
        Style(Lane placementLane) { this.placementLane = placementLane; }
    }
    /**
     * SINGLE has both rails, LEFT only the left rail and RIGHT only the right one, so each half's
     * belt reaches the shared edge: a LEFT belt spans x from SIDE to 1.0 and a RIGHT belt spans 0
     * to 0.906.
     */
    enum Lane implements StringRepresentable {
        SINGLE("single"), LEFT("left"), RIGHT("right");
        private final String name;
        Lane(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
        boolean leftRail() { return this != RIGHT; }
        boolean rightRail() { return this != LEFT; }
        double minX() { return leftRail() ? EscalatorTrack.SIDE : 0.0; }
        double maxX() { return rightRail() ? 0.906 : 1.0; }
    }

    private final Part part;
    private final Style style;
    /**
     * Indexed [lane][second ? 1 : 0][facing 2D value]; filled for every combination in the
     * constructor so getShape only looks up.
     */
    private final VoxelShape[][][] shapes = new VoxelShape[Lane.values().length][2][4];
    private final MapCodec<EscalatorBlock> codec;

    EscalatorBlock(Part part, Style style) {
        // dynamicShape stops the game from caching one collision shape per state, because
        // getCollisionShape varies with the entity and the route; PushReaction.BLOCK keeps pistons
        // from moving pieces off the positions the chain expects.
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(2.5f, 6)
                .noOcclusion()
                .dynamicShape()
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .pushReaction(PushReaction.BLOCK));
        this.part = part;
        this.style = style;
        // The unit codec always yields this same instance, with its part and style.
        this.codec = MapCodec.unit(this);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SECOND, false)
                .setValue(POWERED, false)
                .setValue(DOWN, false)
                .setValue(LANE, Lane.SINGLE));
        for (Lane lane : Lane.values()) for (Direction facing : Direction.Plane.HORIZONTAL) {
            shapes[lane.ordinal()][0][facing.get2DDataValue()] = makeShape(facing, false, lane);
            shapes[lane.ordinal()][1][facing.get2DDataValue()] = makeShape(facing, true, lane);
        }
    }

    @Override protected MapCodec<EscalatorBlock> codec() { return codec; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new EscalatorData(pos, state); }

    /**
     * Only the server gets a ticker, and only on a lower piece that is not the RIGHT half, so each
     * escalator ticks once, at its anchor.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return part == Part.LOWER && state.getValue(LANE) != Lane.RIGHT && !level.isClientSide
                ? createTickerHelper(type, GeneratedMod.ESCALATOR_DATA.get(), (l, p, s, data) -> EscalatorData.tick(l, p, s, data))
                : null;
    }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> states) {
        states.add(FACING, SECOND, POWERED, DOWN, LANE);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    /**
     * Mirroring reverses which side the partner lies on, so a paired half swaps LEFT and RIGHT to
     * keep otherHalf pointing at its partner.
     */
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState rotated = rotate(state, mirror.getRotation(state.getValue(FACING)));
        Lane lane = state.getValue(LANE);
        return mirror != Mirror.NONE && lane != Lane.SINGLE
                ? rotated.setValue(LANE, lane == Lane.LEFT ? Lane.RIGHT : Lane.LEFT)
                : rotated;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection());
        // A lower piece reads redstone at placement, so neighborChanged only has to follow later
        // changes.
        if (part == Part.LOWER) return state.setValue(LANE, style.placementLane).setValue(POWERED, level.hasNeighborSignal(pos));
        // Placement redirected by Piece.useOn already knows the piece it extends.
        if (context instanceof ExtensionContext extension) return following(state, extension.previous);
        // Otherwise look for a piece directly behind, or behind and one down because a first
        // slope's successor is one block up. Only a paired LEFT or single piece can seed the
        // chain; RIGHT halves are placed by placeBlock.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockPos back = pos.relative(facing.getOpposite());
            for (BlockPos candidate : List.of(back, back.below())) {
                if (!level.hasChunkAt(candidate)) continue;
                BlockState previous = level.getBlockState(candidate);
                if (canFollow(part, style, previous) && previous.getValue(LANE) != Lane.RIGHT
                        && previous.getValue(FACING) == facing
                        && nextPos(candidate, previous).equals(pos) && hasPair(level, candidate, previous))
                    return following(state, previous);
            }
        }
        // No linking neighbour found: place an unlinked piece in the style's lane.
        return state.setValue(LANE, style.placementLane);
    }

    /**
     * Copies facing and lane, and sets SECOND only after a first slope, so slopes alternate first,
     * second, first; an upper landing after a second slope gets false.
     */
    private static BlockState following(BlockState state, BlockState previous) {
        return state.setValue(FACING, previous.getValue(FACING))
                .setValue(SECOND, isFirst(previous))
                .setValue(LANE, previous.getValue(LANE));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only a sneaking player with both hands empty toggles direction, and only on a landing;
        // slopes pass the click on.
        if (part == Part.SLOPE || !player.isShiftKeyDown()
                || !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty())
            return InteractionResult.PASS;
        return toggleDirection(level, pos, state, player);
    }

    static InteractionResult toggleDirection(Level level, BlockPos pos, BlockState state, Player player) {
        if (player == null || !player.getAbilities().mayBuild) return InteractionResult.PASS;
        if (!level.isClientSide && level.mayInteract(player, pos)) {
            // The clicked landing may be the anchor itself, its RIGHT partner, or the upper end of
            // the chain.
            BlockPos anchor = lower(level, pos, state);
            if (anchor == null) {
                player.displayClientMessage(Component.translatable("message.em_electronics_mod.escalator.unlinked"), true);
            } else if (level.mayInteract(player, anchor)) {
                BlockState control = level.getBlockState(anchor);
                boolean down = !control.getValue(DOWN);
                BlockState updated = control.setValue(DOWN, down);
                // UPDATE_CLIENTS only syncs the change to clients; the anchor's tick then runs at
                // once with the new state instead of waiting for the next server tick.
                if (level.setBlock(anchor, updated, Block.UPDATE_CLIENTS)) {
                    if (level.getBlockEntity(anchor) instanceof EscalatorData data) EscalatorData.tick(level, anchor, updated, data);
                    player.displayClientMessage(Component.translatable("message.em_electronics_mod.escalator."
                            + (down ? "down" : "up")), true);
                }
            }
        }
        // Both sides report success once the player may build, including when the chain was
        // unlinked and only a message was shown.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        // Only lower pieces on the server track redstone, and the state is rewritten only when the
        // power value actually changes.
        if (part != Part.LOWER || level.isClientSide) return;
        boolean powered = level.hasNeighborSignal(pos);
        if (powered != state.getValue(POWERED)) level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
    }

    /**
     * Returns null for any non-escalator block; the chain helpers treat that as a break.
     */
    static Part kind(BlockState state) {
        return state.getBlock() instanceof EscalatorBlock block ? block.part : null;
    }

    /**
     * Landings are never "first" even though their SECOND is false.
     */
    static boolean isFirst(BlockState state) {
        return kind(state) == Part.SLOPE && !state.getValue(SECOND);
    }

    /**
     * Deck heights climb half a block per piece: a lower landing at y has its deck at y+1, the
     * first slope (same y) also at y+1, the second slope (at y+1) at y+1.5, and the next piece at
     * y+2.
     */
    static double deck(BlockState state) {
        return kind(state) == Part.SLOPE && state.getValue(SECOND) ? 0.5 : 1.0;
    }

    static boolean isRamp(BlockState state) {
        return state.getBlock() instanceof EscalatorBlock block && block.style == Style.RAMP;
    }

    /**
     * Styles must match and nothing follows an upper landing; a slope may follow a lower landing
     * or any slope, and an upper landing only a second slope.
     */
    private static boolean canFollow(Part next, Style style, BlockState previous) {
        return previous.getBlock() instanceof EscalatorBlock block
                && block.style == style
                && block.part != Part.UPPER
                && (next == Part.SLOPE
                || next == Part.UPPER && block.part == Part.SLOPE && previous.getValue(SECOND));
    }

    /**
     * Example: a first slope at (0,64,0) facing north leads to (0,65,-1); any other piece leads
     * straight ahead.
     */
    private static BlockPos nextPos(BlockPos pos, BlockState state) {
        BlockPos next = pos.relative(state.getValue(FACING));
        return isFirst(state) ? next.above() : next;
    }

    /**
     * Inverse of nextPos: a second slope at (0,65,-1) facing north steps back to (0,64,0).
     */
    private static BlockPos prevPos(BlockPos pos, BlockState state) {
        BlockPos previous = pos.relative(state.getValue(FACING).getOpposite());
        return kind(state) == Part.SLOPE && state.getValue(SECOND) ? previous.below() : previous;
    }

    /**
     * left is the piece before and right the piece after; both must match facing and lane, and a
     * slope's SECOND must match whether its predecessor is a first slope.
     */
    private static boolean connects(BlockState left, BlockState right) {
        Part a = kind(left);
        Part b = kind(right);
        if (a == null || b == null || a == Part.UPPER || b == Part.LOWER || left.getValue(FACING) != right.getValue(FACING)) return false;
        // The cast holds because b being non-null means right is an EscalatorBlock.
        return left.getValue(LANE) == right.getValue(LANE) && canFollow(b, ((EscalatorBlock) right.getBlock()).style, left)
                && (b != Part.SLOPE || right.getValue(SECOND) == isFirst(left));
    }

    /**
     * The partner lies to the right (clockwise) of a LEFT half and to the left of a RIGHT half;
     * for example, a north-facing LEFT half at x = 5 pairs with x = 6. SINGLE returns the same
     * position.
     */
    static BlockPos otherHalf(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        return switch (state.getValue(LANE)) {
            case SINGLE -> pos;
            case LEFT -> pos.relative(facing.getClockWise());
            case RIGHT -> pos.relative(facing.getCounterClockWise());
        };
    }

    /**
     * A partner in an unloaded chunk counts as missing.
     */
    private static boolean hasPair(Level level, BlockPos pos, BlockState state) {
        Lane lane = state.getValue(LANE);
        if (lane == Lane.SINGLE) return true;
        BlockPos other = otherHalf(pos, state);
        if (!level.hasChunkAt(other)) return false;
        BlockState counterpart = level.getBlockState(other);
        return counterpart.is(state.getBlock())
                && counterpart.getValue(FACING) == state.getValue(FACING)
                && counterpart.getValue(SECOND) == state.getValue(SECOND)
                && counterpart.getValue(LANE) == (lane == Lane.LEFT ? Lane.RIGHT : Lane.LEFT);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        super.onRemove(state, level, pos, replacement, moving);
        // Replacement by the same block, such as a property change, keeps the partner; only a real
        // removal on the server takes the paired half with it.
        if (level.isClientSide || replacement.is(state.getBlock()) || state.getValue(LANE) == Lane.SINGLE) return;
        if (hasPair(level, pos, state)) level.removeBlock(otherHalf(pos, state), false);
    }

    static BlockPos lower(Level level, BlockPos pos, BlockState state) {
        // At most 34 passes: the upper landing, 32 slopes and the lower landing.
        for (int i = 0; i <= MAX_SLOPES + 1; i++) {
            if (kind(state) == Part.LOWER)
                return state.getValue(LANE) == Lane.RIGHT
                        ? (hasPair(level, pos, state) ? otherHalf(pos, state) : null)
                        : pos;
            if (kind(state) == null) return null;
            BlockPos back = prevPos(pos, state);
            if (!level.hasChunkAt(back)) return null;
            BlockState before = level.getBlockState(back);
            // The piece behind must both match this one by properties and point forward exactly to
            // this position.
            if (!connects(before, state) || !nextPos(back, before).equals(pos)) return null;
            pos = back;
            state = before;
        }
        return null;
    }

    /**
     * Returns how many pieces follow the anchor up to and including the upper landing, or 0 for a
     * broken, unloaded, unpaired or over-long chain. The shortest route (lower, first slope,
     * second slope, upper) returns 3.
     */
    static int routeEnd(Level level, BlockPos anchor, BlockState control) {
        if (kind(control) != Part.LOWER || !hasPair(level, anchor, control)) return 0;
        BlockPos cursor = anchor;
        BlockState current = control;
        for (int i = 0; i <= MAX_SLOPES; i++) {
            cursor = nextPos(cursor, current);
            if (!level.hasChunkAt(cursor)) return 0;
            BlockState next = level.getBlockState(cursor);
            if (!connects(current, next) || !hasPair(level, cursor, next)) return 0;
            if (kind(next) == Part.UPPER) return i + 1;
            current = next;
        }
        return 0;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Static outline from the precomputed table; for non-ramp pieces it shows the belt at
        // phase 0.
        return shapes[state.getValue(LANE).ordinal()][state.getValue(SECOND) ? 1 : 0][state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Ramps have no moving belt: a player the rider logic is carrying collides only with the
        // rails and landing plates, and everyone else collides with the fixed ramp outline.
        if (style == Style.RAMP) {
            Entity entity = context instanceof EntityCollisionContext c ? c.getEntity() : null;
            if (entity instanceof Player && level.getBlockEntity(pos) instanceof EscalatorData data) {
                EscalatorData.Route route = data.route();
                if (route != null && EscalatorRider.isCarrying(entity, route))
                    return fixedShape(state.getValue(FACING), deck(state), state.getValue(LANE));
            }
            return getShape(state, level, pos, context);
        }
        if (level.getBlockEntity(pos) instanceof EscalatorData data) {
            EscalatorData.Route route = data.route();
            if (route != null) {
                Entity entity = context instanceof EntityCollisionContext c ? c.getEntity() : null;
                // Carried entities get only the rails and plates, leaving vertical motion to the
                // rider logic.
                if (EscalatorRider.isCarrying(entity, route))
                    return fixedShape(state.getValue(FACING), deck(state), state.getValue(LANE));
                // Server-side checks for a player on a running route use the belt shifted ahead in
                // phase by VALIDATION_LEAD and lowered by VALIDATION_CLEARANCE.
                if (entity instanceof Player && !entity.level().isClientSide && route.motion() != 0)
                    return trackShape(state, route.section(), route.upper(), EscalatorTrack.phase(route.phase(0) + EscalatorTrack.VALIDATION_LEAD), EscalatorTrack.VALIDATION_CLEARANCE);
                // Any other entity gets the block entity's belt shape for the entity's partial
                // tick.
                return data.collision(this, state, route, EscalatorRider.collisionPartial(entity));
            }
        }
        return getShape(state, level, pos, context);
    }

    private VoxelShape makeShape(Direction facing, boolean second, Lane lane) {
        // Second slopes build from a 0.5 base because they sit one block higher; see deck().
        double base = part == Part.SLOPE && second ? 0.5 : 1.0;
        if (style == Style.RAMP) {
            VoxelShape shape = sideShape(facing, base, lane);
            // Slice i spans i/slices to (i+1)/slices along the facing, and its top rises linearly
            // to base + RAMP_RISE at the far edge; landings get one flat slab at the base height.
            int slices = part == Part.SLOPE ? EscalatorTrack.RAMP_SLICES : 1;
            for (int i = 0; i < slices; i++) {
                double a = i / (double) slices;
                double b = (i + 1) / (double) slices;
                double top = base + (part == Part.SLOPE ? b * EscalatorTrack.RAMP_RISE : 0);
                shape = Shapes.or(shape, box(facing, lane.minX(), 0, a, lane.maxX(), top, b));
            }
            return shape;
        }
        // Static outlines use a fixed section index per part with upper = 7, zero phase and no
        // clearance.
        int section = switch (part) {
            case LOWER -> 0;
            case SLOPE -> second ? 4 : 3;
            case UPPER -> 7;
        };
        return buildShape(facing, base, lane, section, 7, 0, 0);
    }

    /**
     * Belt shape at a given phase with no clearance, for callers outside this class.
     */
    VoxelShape trackShape(BlockState state, int section, int upper, double phase) {
        return trackShape(state, section, upper, phase, 0);
    }

    private VoxelShape trackShape(BlockState state, int section, int upper, double phase, double clearance) {
        return buildShape(state.getValue(FACING), deck(state), state.getValue(LANE), section, upper, phase, clearance);
    }

    private VoxelShape buildShape(Direction facing, double base, Lane lane, int section, int upper, double phase, double clearance) {
        // Shifts track elevations so that this section's elevation lands at the piece's deck base.
        double offset = base - EscalatorTrack.elevation(section, upper);
        double lo = EscalatorTrack.beltStart(section);
        double hi = EscalatorTrack.beltEnd(section, upper);
        VoxelShape result = fixedShape(facing, base, lane);
        // Steps repeat every PITCH starting from the phase-adjusted start; each is clipped to the
        // belt range, made local by subtracting the section index, and raised to its step top.
        for (double start = EscalatorTrack.start(lo, phase); start < hi; start += EscalatorTrack.PITCH) {
            double a = Math.max(lo, start) - section;
            double b = Math.min(hi, start + EscalatorTrack.PITCH) - section;
            // Clipping can leave near-zero slivers; those are skipped rather than unioned.
            if (b - a < 1e-7) continue;
            double y = offset + EscalatorTrack.stepTop(start, upper) - clearance;
            result = Shapes.or(result, box(facing, lane.minX(), 0, a, lane.maxX(), y, b));
        }
        return result;
    }

    private VoxelShape fixedShape(Direction facing, double base, Lane lane) {
        VoxelShape result = sideShape(facing, base, lane);
        // A lower landing gets a plate at its entry end from t = 0 to COMB; an upper landing gets
        // one at its far end from 0.79 to 1; slopes get rails only.
        if (part == Part.LOWER) return Shapes.or(result, box(facing, lane.minX(), 0, 0, lane.maxX(), base, EscalatorTrack.COMB));
        if (part == Part.UPPER) return Shapes.or(result, box(facing, lane.minX(), 0, 0.79, lane.maxX(), base, 1));
        return result;
    }

    private VoxelShape sideShape(Direction facing, double base, Lane lane) {
        VoxelShape result = Shapes.empty();
        for (int i = 0; i < 4; i++) {
            double a = i / 4.0;
            double b = a + 0.25;
            // Rails are built from four quarters along the facing. Above a slope they rise 0.885,
            // 1.01, 1.135, 1.26; on a lower landing they climb 0.4525 to 0.76 toward the slope; on
            // an upper landing they fall from 0.76 back to 0.4525.
            double rail = part == Part.SLOPE
                    ? 0.76 + b * 0.5
                    : 0.35 + 0.41 * (part == Part.LOWER ? b : 1 - a);
            if (lane.leftRail()) result = Shapes.or(result, box(facing, 0, 0, a, EscalatorTrack.SIDE, base + rail, b));
            if (lane.rightRail()) result = Shapes.or(result, box(facing, 0.906, 0, a, 1, base + rail, b));
        }
        return result;
    }

    // x runs across the escalator, t along its facing; both are mapped into block space.
    private static VoxelShape box(Direction facing, double x0, double y0, double t0, double x1, double y1, double t1) {
        // x grows from left to right when looking along the facing, and t grows from the back edge
        // to the front; for NORTH, t 0 to 0.25 becomes z 0.75 to 1.
        return switch (facing) {
            case EAST -> Shapes.box(t0, y0, x0, t1, y1, x1);
            case SOUTH -> Shapes.box(1 - x1, y0, t0, 1 - x0, y1, t1);
            case WEST -> Shapes.box(1 - t1, y0, 1 - x1, 1 - t0, y1, 1 - x0);
            default -> Shapes.box(x0, y0, 1 - t1, x1, y1, 1 - t0);
        };
    }

    /**
     * Returns the world position as t, with the same mapping as box: facing WEST at block x = 10,
     * world x = 10.25 gives 0.75.
     */
    static double along(BlockPos pos, Direction facing, double x, double z) {
        return switch (facing) {
            case EAST -> x - pos.getX();
            case SOUTH -> z - pos.getZ();
            case WEST -> pos.getX() + 1 - x;
            default -> pos.getZ() + 1 - z;
        };
    }

    /**
     * Returns the world position as x across the piece: facing EAST at block z = 3, world z = 3.25
     * gives 0.25, a quarter in from the left side.
     */
    static double across(BlockPos pos, Direction facing, double x, double z) {
        return switch (facing) {
            case EAST -> z - pos.getZ();
            case SOUTH -> pos.getX() + 1 - x;
            case WEST -> pos.getZ() + 1 - z;
            default -> x - pos.getX();
        };
    }

    static final class Piece extends BlockItem {
        Piece(Block block) { super(block, new Item.Properties()); }

        @Override
        public InteractionResult useOn(UseOnContext context) {
            BlockPos clicked = context.getClickedPos();
            Level level = context.getLevel();
            BlockState last = level.getBlockState(clicked);
            EscalatorBlock piece = (EscalatorBlock) getBlock();
            // A slope or upper item used on a lower landing or a slope extends that chain instead
            // of placing against the clicked face.
            if (piece.part != Part.LOWER && kind(last) != null && kind(last) != Part.UPPER) {
                if (!canFollow(piece.part, piece.style, last) || !hasPair(level, clicked, last))
                    return InteractionResult.FAIL;
                // Clicking a RIGHT half extends from its LEFT partner, which hasPair has just
                // confirmed.
                if (last.getValue(LANE) == Lane.RIGHT) {
                    clicked = otherHalf(clicked, last);
                    last = level.getBlockState(clicked);
                }
                BlockPos target = nextPos(clicked, last);
                // The target is not the clicked block, so bounds, loading and build permission are
                // checked for it separately.
                if (!level.isInWorldBounds(target) || !level.hasChunkAt(target)
                        || context.getPlayer() != null && (!level.mayInteract(context.getPlayer(), target)
                        || !context.getPlayer().mayUseItemAt(target, Direction.UP, context.getItemInHand())))
                    return InteractionResult.FAIL;
                BlockPlaceContext redirected = new ExtensionContext(context, target, last);
                // The context moves its position off the target when the block there cannot be
                // replaced, so the equality check rejects an occupied target.
                return redirected.getClickedPos().equals(target) && redirected.canPlace()
                        ? place(redirected)
                        : InteractionResult.FAIL;
            }
            return super.useOn(context);
        }

        @Override
        protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
            // Single pieces place normally; a RIGHT state is never placed directly.
            if (state.getValue(LANE) == Lane.SINGLE) return super.placeBlock(context, state);
            if (state.getValue(LANE) != Lane.LEFT) return false;
            Level level = context.getLevel();
            BlockPos pos = context.getClickedPos();
            BlockPos other = otherHalf(pos, state);
            Player player = context.getPlayer();
            // The partner starts unpowered and must fit fully at the partner position before
            // anything is placed.
            BlockState right = state.setValue(LANE, Lane.RIGHT).setValue(POWERED, false);
            if (!level.isInWorldBounds(other) || !level.getWorldBorder().isWithinBounds(other)
                    || !level.hasChunkAt(other) || !level.isEmptyBlock(other)
                    || player != null && (!level.mayInteract(player, other)
                    || !player.mayUseItemAt(other, Direction.UP, context.getItemInHand()))
                    || !level.isUnobstructed(right, other, CollisionContext.empty()))
                return false;
            if (!level.setBlock(other, right, Block.UPDATE_ALL)) return false;
            // If the LEFT half then fails to place, the already placed partner is removed so no
            // lone half remains.
            if (super.placeBlock(context, state)) return true;
            level.removeBlock(other, false);
            return false;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
            EscalatorBlock piece = (EscalatorBlock) getBlock();
            String tipKey = switch (piece.part) {
                case LOWER -> piece.style == Style.SINGLE ? "lower_single" : "lower";
                case SLOPE -> "slope";
                case UPPER -> "upper";
            };
            lines.add(Component.translatable("tip.em_electronics_mod.escalator." + tipKey));
            // The direction hint appears only for landings, since only they respond to the
            // sneaking empty-hand toggle.
            if (piece.part != Part.SLOPE) lines.add(Component.translatable("tip.em_electronics_mod.escalator.direction"));
        }
    }

    // Placement context aimed at the position that follows an existing piece.
    private static final class ExtensionContext extends BlockPlaceContext {
        /**
         * The piece being extended; getStateForPlacement copies its facing and lane and derives
         * SECOND from it.
         */
        private final BlockState previous;

        ExtensionContext(UseOnContext context, BlockPos target, BlockState previous) {
            // The hit is the target's centre from above, not inside it, so the clicked position
            // stays the target when that block can be replaced.
            super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                    new BlockHitResult(Vec3.atCenterOf(target), Direction.UP, target, false));
            this.previous = previous;
        }
    }
}
