/*
 * Block entity behind a key switch that remembers which door, by UUID, and which motor position it
 * was last bound to. The wall block calls bind when a key attaches the switch, asks available
 * whether the switch may be claimed, and calls disconnected when the block is removed. The binding
 * is written to and read from NBT.
 */
package cn.dordarel.em;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

final class ShutterSwitchData extends BlockEntity {
    private java.util.UUID door;
    private BlockPos motor;

    ShutterSwitchData(BlockPos pos, BlockState state) {
        super(GeneratedMod.SHUTTER_SWITCH_DATA.get(), pos, state);
    }

    boolean matches(java.util.UUID id) {
        return id != null && id.equals(door);
    }

    /**
     * Free when unbound, or when the motor's chunk is loaded and the block there is not a
     * ShutterData whose door matches and still lists this switch; an unloaded motor chunk counts
     * as busy.
     */
    boolean available(ServerLevel level) {
        if (door == null || motor == null) return true;
        return level.hasChunkAt(motor) && (!(level.getBlockEntity(motor) instanceof ShutterData data)
            || !matches(data.doorId()) || !data.usesSwitch(worldPosition));
    }

    /**
     * Only locks the motor to a stop if it is loaded and still claims this switch for the same
     * door.
     */
    void disconnected(ServerLevel level) {
        if (motor != null && level.hasChunkAt(motor) && level.getBlockEntity(motor) instanceof ShutterData data
            && matches(data.doorId()) && data.usesSwitch(worldPosition)) data.lockStop(level);
    }

    void bind(java.util.UUID id, BlockPos motorPos) {
        door = id;
        // The position is copied with immutable() so that a mutable position passed in can't
        // change the stored motor later.
        motor = motorPos == null ? null : motorPos.immutable();
        setChanged();
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A half-set binding is not written, but loading reads each key on its own.
        if (door != null && motor != null) {
            tag.putUUID("Door", door);
            tag.putLong("Motor", motor.asLong());
        }
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        door = tag.hasUUID("Door") ? tag.getUUID("Door") : null;
        motor = tag.contains("Motor") ? BlockPos.of(tag.getLong("Motor")) : null;
    }
}
