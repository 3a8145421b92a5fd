/*
 * Keeps escalator run state in the block entity at the lower end of a route and lets each cell of
 * that route reach it. The control stores the route length, the motion, the tick of the last
 * change and the phase frozen at that change, so the moving phase is computed from elapsed time.
 * Cells cache their route once per tick, and collision shapes are rebuilt only when the tick,
 * phase or route length changes.
 */
package cn.dordarel.em;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Lets every cell delegate to the control; route and collision shape are cached per game tick. */
final class EscalatorData extends BlockEntity {
    private int end;
    private int motion;
    private long changedAt;
    private double stoppedPhase;
    private long checkedAt = Long.MIN_VALUE;
    private long shapeTick = Long.MIN_VALUE;
    private double shapePhase;
    private int shapeUpper;
    private Route route;
    private VoxelShape shape;

    EscalatorData(BlockPos pos, BlockState state) {
        super(GeneratedMod.ESCALATOR_DATA.get(), pos, state);
    }

    record Route(EscalatorData control, int section, Direction facing) {
        /**
         * Reads length and motion live from the control, so a cached route still sees this tick's
         * changes.
         */
        int upper() { return control.end; }
        int motion() { return control.motion; }
        double phase(double partial) {
            Level level = control.level;
            // The client folds the partial tick into its clock time, while the server adds it to
            // the game time.
            return level.isClientSide
                    ? control.phaseAt(EscalatorRider.clientClock(level).time(partial), 0)
                    : control.phaseAt(level.getGameTime(), partial);
        }
    }

    private double phaseAt(double time, double partial) {
        // The phase advances from the frozen value by elapsed ticks times motion (-1, 0 or 1)
        // times SPEED.
        return EscalatorTrack.phase(stoppedPhase + (time - changedAt + partial) * (motion * EscalatorTrack.SPEED));
    }

    static void tick(Level level, BlockPos pos, BlockState state, EscalatorData data) {
        int end = EscalatorBlock.routeEnd(level, pos, state);
        boolean powered = state.getValue(EscalatorBlock.POWERED);
        // On the left lane, when a route exists, a signal next to the other half also powers the
        // run.
        if (end > 0 && state.getValue(EscalatorBlock.LANE) == EscalatorBlock.Lane.LEFT)
            powered |= level.hasNeighborSignal(EscalatorBlock.otherHalf(pos, state));
        int motion = end == 0 || !powered ? 0 : state.getValue(EscalatorBlock.DOWN) ? -1 : 1;
        if (data.end == end && data.motion == motion)
            return;
        long now = level.getGameTime();
        // Freezes the phase reached under the old motion, so the steps don't jump. For example, a
        // run that started at tick 100 and changes at tick 140 keeps 40 ticks of travel.
        data.stoppedPhase = data.phaseAt(now, 0);
        data.changedAt = now;
        data.end = end;
        data.motion = motion;
        data.setChanged();
        // Pushes the new state to clients so their phase matches.
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
    }

    Route route() {
        if (level == null)
            return null;
        long now = level.getGameTime();
        if (now != checkedAt) {
            BlockState state = getBlockState();
            Direction facing = state.getValue(EscalatorBlock.FACING);
            BlockPos lower = EscalatorBlock.lower(level, worldPosition, state);
            route = null;
            if (lower != null && level.getBlockEntity(lower) instanceof EscalatorData control) {
                // Distance from the lower end along the facing; facing east, a cell three blocks
                // east of it is section 3.
                int section = (worldPosition.getX() - lower.getX()) * facing.getStepX()
                        + (worldPosition.getZ() - lower.getZ()) * facing.getStepZ();
                route = new Route(control, section, facing);
            }
            checkedAt = now;
        }
        // Checked against the control's current length on each call, so cells past the end get
        // null.
        return route != null && route.upper() > 0 && route.section() <= route.upper() ? route : null;
    }

    VoxelShape collision(EscalatorBlock block, BlockState state, Route route, double partial) {
        long now = level.getGameTime();
        double phase = route.phase(partial);
        int upper = route.upper();
        // An exact comparison, so any change in phase rebuilds the shape.
        if (shapeTick != now || phase != shapePhase || upper != shapeUpper || shape == null) {
            shape = block.trackShape(state, route.section(), upper, phase);
            shapeTick = now;
            shapePhase = phase;
            shapeUpper = upper;
        }
        return shape;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("TrackEnd", end);
        tag.putInt("TrackMotion", motion);
        tag.putLong("TrackChangedAt", changedAt);
        tag.putDouble("TrackPhase", stoppedPhase);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        end = tag.getInt("TrackEnd");
        motion = tag.getInt("TrackMotion");
        changedAt = tag.getLong("TrackChangedAt");
        stoppedPhase = tag.getDouble("TrackPhase");
        // Force the cached shape and route to be recomputed.
        shapeTick = Long.MIN_VALUE;
        checkedAt = Long.MIN_VALUE;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full saved state, including timing, so they can compute the phase
        // themselves.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
