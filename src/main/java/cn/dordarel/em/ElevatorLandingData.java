/*
 * Block entity kept at the base part of a nine-block landing door; it links that landing to one
 * elevator controller and drives the landing's door leaf. bind checks the player's rights and the
 * landing's alignment with the controller's shaft, plus stop count, span and shaft clearance when
 * the floor has no stop yet. It then records the system, controller and owner and adds an
 * automatic stop; unlink removes that stop and clears the link. tick opens the door only while the
 * linked cabin reports being docked open at this landing's height. It stamps each change time so
 * clients can animate openness from it.
 */
package cn.dordarel.em;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class ElevatorLandingData extends BlockEntity {
    /**
     * Player allowed to edit the link. Kit sets it on placement and each successful bind replaces
     * it. While it is null, any living non-spectator who may build passes the edit check. Players
     * with permission level 2 always pass.
     */
    UUID owner;
    /**
     * Set and cleared together with controller, and saved only when both are present.
     */
    private UUID system;
    private BlockPos controller;
    /**
     * Door state as last derived by tick on the server; on clients it arrives through the update
     * tag.
     */
    private boolean open;
    // Game time of the last door state change.
    private long changedAt = Long.MIN_VALUE;

    ElevatorLandingData(BlockPos pos, BlockState state) {
        super(GeneratedMod.ELEVATOR_LANDING_DATA.get(), pos, state);
    }

    /**
     * Both the system id and the controller position must agree. A new controller at the old spot
     * with another system id does not match, and neither does a station elsewhere sharing the id.
     */
    boolean matches(ElevatorControls station) {
        return system != null && system.equals(station.system)
                && station.getBlockPos().equals(controller);
    }

    void bind(ServerPlayer player, ElevatorControls station) {
        var world = player.serverLevel();
        if (!player.getAbilities().mayBuild || player.isSpectator() || !player.isAlive()
                || owner != null && !owner.equals(player.getUUID()) && !player.hasPermissions(2)) {
            ElevatorCabin.message(player, "edit_owner");
            return;
        }

        // A landing already linked elsewhere is refused while the old controller's chunk is
        // unloaded or that controller still matches. Only a stale link, whose controller is gone
        // or replaced, may be taken over.
        if (system != null && controller != null && !matches(station)) {
            var previous = ElevatorConsole.at(world, controller);
            if (!world.hasChunkAt(controller) || previous != null && matches(previous)) {
                ElevatorCabin.message(player, "landing_already_linked");
                return;
            }
        }

        int floor = worldPosition.getY();
        // The landing must face the same way as the station and sit two blocks in front of the
        // station's start at this height, with all nine parts intact. For example, with start
        // (10,64,20) facing north, a landing at Y 70 must be at (10,70,18).
        if (station.start == null || !getBlockState().getValue(ElevatorConsole.FACING).equals(station.facing)
                || !worldPosition.equals(station.start.atY(floor).relative(station.facing, 2))
                || !ElevatorLandingDoor.complete(world, worldPosition, getBlockState())) {
            ElevatorCabin.message(player, "landing_alignment");
            return;
        }

        // Each of the nine cells must be editable by the player; a refusal here ends the bind
        // without a message.
        for (int i = 0; i < 9; i++)
            if (!world.mayInteract(player, ElevatorLandingDoor.part(worldPosition, station.facing, i)))
                return;
        // A floor without an existing stop gets an automatic one.
        var stop = ElevatorStops.at(station.stops, floor);
        boolean created = stop == null;
        if (created) {
            if (station.stops.size() >= ElevatorStops.LIMIT) {
                ElevatorCabin.message(player, "landing_floor_limit", ElevatorStops.LIMIT);
                return;
            }
            // The first and last stops are taken as the lowest and highest. For stops at 60 and
            // 100 and a new floor at 40, bottom is 40 and top 100, giving a span of 60. The cast
            // to long keeps the subtraction from overflowing for extreme heights.
            int bottom = Math.min(floor, station.stops.getFirst().y());
            int top = Math.max(floor, station.stops.getLast().y());
            if ((long) top - bottom > ElevatorStops.SPAN) {
                ElevatorCabin.message(player, "landing_floor_span", ElevatorStops.SPAN);
                return;
            }
            // The shaft shell, rotated for the facing and centred on the start column at the
            // bottom floor, is stretched up by the full span and checked against the current
            // cabin.
            var shaft = ElevatorLayout.box(ElevatorLayout.SHELL, station.facing)
                    .move(ElevatorLayout.center(station.start.atY(bottom)))
                    .expandTowards(0.0, top - bottom, 0.0);
            var problem = ElevatorCabin.shaftProblem(world, shaft, station.cabin(world));
            if (problem != null) {
                ElevatorCabin.message(player, problem.key(), problem.details());
                return;
            }
            // An automatic stop is named from its height, e.g. "Y 72".
            stop = new ElevatorStops.Stop(floor, "Y " + floor);
        }

        // Fields change only after every check has passed, so a refused bind leaves the old link
        // untouched.
        system = station.system;
        controller = station.getBlockPos().immutable();
        owner = player.getUUID();
        if (created) {
            station.addAutomaticFloor(world, stop);
        }
        setChanged();
        // Refreshes the door at once and pushes the state to clients instead of waiting for the
        // next tick.
        tick();
        ElevatorCabin.message(player, "landing_linked", stop.name());
    }

    boolean linked() {
        return system != null && controller != null;
    }

    void unlink(ServerPlayer player) {
        if (!player.getAbilities().mayBuild || player.isSpectator() || !player.isAlive()
                || owner != null && !owner.equals(player.getUUID()) && !player.hasPermissions(2)) {
            ElevatorCabin.message(player, "edit_owner");
            return;
        }

        var world = player.serverLevel();
        Direction facing = getBlockState().getValue(ElevatorConsole.FACING);
        for (int i = 0; i < 9; i++)
            if (!world.mayInteract(player, ElevatorLandingDoor.part(worldPosition, facing, i)))
                return;

        // This must run before controller is cleared, because it looks the controller up.
        removeAutomaticStop(world);
        system = null;
        controller = null;
        setChanged();
        tick();
        ElevatorCabin.message(player, "landing_unlinked");
    }

    /**
     * This is also called when the base block is broken. The stop is removed only while the
     * controller is loaded and still matches this landing.
     */
    void removeAutomaticStop(ServerLevel world) {
        var station = ElevatorConsole.at(world, controller);
        if (station != null && matches(station))
            station.removeAutomaticFloor(world, worldPosition.getY());
    }

    void tick() {
        if (!(level instanceof ServerLevel world)) return;

        var station = ElevatorConsole.at(world, controller);
        // A cabin is consulted only when the controller matches and has a stop at this landing's
        // height; otherwise the door closes.
        var cabin = station != null && matches(station) && ElevatorStops.at(station.stops, worldPosition.getY()) != null
                ? station.cabin(world) : null;
        boolean shouldOpen = cabin != null && cabin.dockedOpenAt(worldPosition.getY());
        // Nothing is stamped or sent unless the state flips, so clients hear only of transitions.
        if (shouldOpen == open) return;

        open = shouldOpen;
        long now = level.getGameTime();
        // Keep the landing leaf synchronized with its cabin leaf when the cabin changed recently.
        long cabinChange = cabin == null ? Long.MIN_VALUE : cabin.doorChangedAt();
        // If the cabin door changed within the travel time, its timestamp is adopted so both
        // leaves move in step. Take now 1000 and a cabin change at 995: changedAt becomes 995 when
        // TICKS is at least 5. The MIN_VALUE test also keeps now - cabinChange from overflowing.
        changedAt = cabinChange == Long.MIN_VALUE || now - cabinChange > ElevatorDoorTravel.TICKS ? now : Math.min(now, cabinChange);
        // UPDATE_CLIENTS sends the packet from getUpdatePacket, which carries the open state and
        // its time.
        world.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    float openness(float partial) {
        return level == null ? 0f : ElevatorDoorTravel.openness(open, changedAt, level.getGameTime(), partial);
    }

    boolean obstructed(ElevatorCabin cabin) {
        var passage = ElevatorLayout.box(ElevatorDoorTravel.LANDING_THRESHOLD, getBlockState().getValue(ElevatorConsole.FACING))
                .move(ElevatorLayout.center(worldPosition)).inflate(0.02, 0.0, 0.02);
        // The threshold box is rotated for the facing, centred on the base and widened by 0.02 on
        // X and Z. It counts as obstructed when any entity other than the cabin passes
        // obstructsCabin.
        return !level.getEntities(cabin, passage, ElevatorCabin::obstructsCabin).isEmpty();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);
        // Door state is not saved, so after a world load open reads false and changedAt MIN_VALUE
        // until tick re-derives them.
        if (system != null && controller != null) {
            tag.putUUID("System", system);
            tag.put("Controller", NbtUtils.writeBlockPos(controller));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // When a client applies the update tag through this method, owner, system and controller
        // become null because that tag carries none of them.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        system = tag.hasUUID("System") ? tag.getUUID("System") : null;
        controller = NbtUtils.readBlockPos(tag, "Controller").orElse(null);
        open = tag.getBoolean("DoorOpen");
        changedAt = tag.contains("DoorChangedAt") ? tag.getLong("DoorChangedAt") : Long.MIN_VALUE;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The tag is built fresh with only the door state, keeping owner and link data off
        // clients.
        var tag = new CompoundTag();
        tag.putBoolean("DoorOpen", open);
        tag.putLong("DoorChangedAt", changedAt);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
