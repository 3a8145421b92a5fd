/*
 * Holds one elevator station's link data and a small hall-panel display snapshot for a block
 * position. The stored data is the system, owner, cabin, shaft start, facing, controller position,
 * call height and stop list. On the server, refreshHall recomputes the Hall snapshot from the
 * linked station's cabin and pushes a client update only when it differs, while pressHall forwards
 * a call request and then refreshes. The stop list is handed to the cabin through updateStops, and
 * the automatic floors are kept as a subset of the stops' y values. getUpdateTag sends only the
 * hall fields, so loadAdditional treats a tag containing HallFloor as a client sync and returns
 * before reading the saved link data.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class ElevatorControls extends BlockEntity {
    UUID system, owner, cabinId;
    BlockPos start;
    Direction facing = Direction.NORTH;
    BlockPos controller;
    int callY;
    List<ElevatorStops.Stop> stops = List.of();
    /**
     * Y values of stops added through addAutomaticFloor; updateStops and loadAdditional drop any y
     * that is no longer among the stops.
     */
    private final Set<Integer> automaticFloors = new HashSet<>();
    /**
     * Display snapshot: the sign of motion gives travel direction, and enabled and lit are bit
     * masks of ElevatorHallPanel.UP and DOWN.
     */
    record Hall(String floor, int motion, int enabled, int lit) {}
    /**
     * Shown whenever no linked station or no anchored cabin can be found.
     */
    private static final Hall OFFLINE = new Hall("—", 0, 0, 0);
    Hall hall = OFFLINE;

    /**
     * Accepts the block entity at controller only when both sides have a system id and the ids
     * match, so a null system on either side yields null.
     */
    private ElevatorControls linkedStation(ServerLevel level) {
        ElevatorControls station = ElevatorConsole.at(level, controller);
        return station != null && system != null && system.equals(station.system) ? station : null;
    }

    /**
     * Returns 0 when callY is not a stop, otherwise UP if a higher stop exists and DOWN if a lower
     * one exists; this relies on stops being sorted by ascending y. Example: stops at 64, 70 and
     * 76 with callY 70 give UP|DOWN = 3, while callY 76 gives DOWN only.
     */
    private int hallDirections(ElevatorControls station) {
        List<ElevatorStops.Stop> floors = station.stops;
        if (ElevatorStops.at(floors, callY) == null) return 0;
        return (callY < floors.getLast().y() ? ElevatorHallPanel.UP : 0)
                | (callY > floors.getFirst().y() ? ElevatorHallPanel.DOWN : 0);
    }
    void refreshHall(ServerLevel level) {
        var station = linkedStation(level);
        var cabin = station == null ? null : station.cabin(level);
        var updated = cabin == null ? OFFLINE : new Hall(cabin.floorName(cabin.indicatorFloor()),
                cabin.indicatorDirection(), hallDirections(station), cabin.hallRequests(callY));
        // Comparing the records first keeps repeated refreshes from sending a block update to
        // clients when nothing changed.
        if (hall.equals(updated)) return;
        hall = updated;
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
    void pressHall(ServerLevel level, Player player, int direction) {
        var station = linkedStation(level);
        var cabin = station == null ? null : station.cabin(level);
        if (cabin == null) { ElevatorCabin.message(player, "no_cabin"); return; }
        // A direction that this floor does not offer is ignored without a message.
        if ((hallDirections(station) & direction) == 0) return;
        cabin.requestHall(callY, direction);
        // Refreshing right away lets the lit key show without waiting for the next refresh.
        refreshHall(level);
    }
    /**
     * Only the hall snapshot is sent, since that is all the client renderer reads.
     */
    @Override
    public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("HallFloor", hall.floor());
        tag.putInt("HallMotion", hall.motion());
        tag.putInt("HallEnabled", hall.enabled());
        tag.putInt("HallLit", hall.lit());
        return tag;
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    ElevatorControls(BlockPos pos, BlockState state) { super(GeneratedMod.ELEVATOR_CONTROLS.get(), pos, state); }
    /**
     * Resolves the cabin by UUID and accepts it only if it reports being anchored at this block's
     * position.
     */
    ElevatorCabin cabin(ServerLevel level) {
        return cabinId != null && level.getEntity(cabinId) instanceof ElevatorCabin cabin && cabin.isAnchoredAt(worldPosition) ? cabin : null;
    }
    void addAutomaticFloor(ServerLevel level, ElevatorStops.Stop stop) {
        List<ElevatorStops.Stop> updated = new ArrayList<>(stops);
        updated.add(stop);
        // Sorting by y keeps the first and last stops the bottom and top, which hallDirections
        // depends on.
        updated.sort(Comparator.comparingInt(ElevatorStops.Stop::y));
        automaticFloors.add(stop.y());
        updateStops(level, updated);
    }
    void removeAutomaticFloor(ServerLevel level, int y) {
        // Only floors recorded as automatic are removed here; a y that was never added
        // automatically leaves the stops untouched.
        if (!automaticFloors.remove(y)) return;
        updateStops(level, stops.stream().filter(stop -> stop.y() != y).toList());
    }
    /**
     * Drops automatic floors whose landing door is gone; the door is looked for two blocks from
     * start in the facing direction at that y, and floors in unloaded chunks are kept because
     * their door cannot be checked.
     */
    void checkAutomaticFloors(ServerLevel level) {
        if (start == null || automaticFloors.isEmpty()) return;
        List<Integer> missing = automaticFloors.stream().filter(y -> {
            BlockPos door = start.atY(y).relative(facing, 2);
            return level.hasChunkAt(door) && ElevatorLandingDoor.atFloor(this, level, y) == null;
        }).toList();
        if (missing.isEmpty()) return;
        automaticFloors.removeAll(missing);
        updateStops(level, stops.stream().filter(stop -> !missing.contains(stop.y())).toList());
    }
    void updateStops(ServerLevel level, List<ElevatorStops.Stop> updated) {
        // Stores an immutable copy, prunes automatic floors that lost their stop, passes the list
        // to the anchored cabin if one exists, and marks the block entity dirty.
        stops = List.copyOf(updated);
        automaticFloors.removeIf(y -> ElevatorStops.at(stops, y) == null);
        var cabin = cabin(level);
        if (cabin != null) cabin.setStops(stops);
        setChanged();
    }
    @Override protected void saveAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (system != null) tag.putUUID("System", system);
        if (owner != null) tag.putUUID("Owner", owner);
        if (cabinId != null) tag.putUUID("Cabin", cabinId);
        if (start != null) tag.put("Start", NbtUtils.writeBlockPos(start));
        tag.putString("Facing", facing.getName());
        if (controller != null) tag.put("Controller", NbtUtils.writeBlockPos(controller));
        tag.putInt("CallY", callY);
        ElevatorStops.write(tag, stops);
        tag.putIntArray("AutomaticFloors", automaticFloors.stream().mapToInt(Integer::intValue).toArray());
    }
    @Override protected void loadAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag with HallFloor comes from getUpdateTag on the client, so only the snapshot is
        // applied.
        if (tag.contains("HallFloor")) {
            hall = new Hall(tag.getString("HallFloor"), tag.getInt("HallMotion"),
                    tag.getInt("HallEnabled"), tag.getInt("HallLit"));
            return;
        }
        system = tag.hasUUID("System") ? tag.getUUID("System") : null;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        cabinId = tag.hasUUID("Cabin") ? tag.getUUID("Cabin") : null;
        start = NbtUtils.readBlockPos(tag, "Start").orElse(null);
        Direction savedFacing = Direction.byName(tag.getString("Facing"));
        // Unknown names and vertical directions fall back to NORTH.
        facing = savedFacing != null && savedFacing.getAxis().isHorizontal() ? savedFacing : Direction.NORTH;
        controller = NbtUtils.readBlockPos(tag, "Controller").orElse(null);
        callY = tag.getInt("CallY");
        stops = ElevatorStops.read(tag);
        automaticFloors.clear();
        // Automatic floor values without a matching loaded stop are discarded.
        Arrays.stream(tag.getIntArray("AutomaticFloors")).filter(y -> ElevatorStops.at(stops, y) != null).forEach(automaticFloors::add);
    }
}
