package cn.dordarel.em;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Wall panel's link to a motor made with a key; without one the panel follows its cable. */
final class ShutterPanelData extends BlockEntity {
    private ShutterControlItem.Binding target;

    ShutterPanelData(BlockPos pos, BlockState state) {
        super(GeneratedMod.SHUTTER_PANEL_DATA.get(), pos, state);
    }

    /** Null until a key binds the panel. */
    ShutterControlItem.Binding target() {
        return target;
    }

    /** The bound motor's data, or null when it is gone. */
    ShutterData resolve(ServerLevel level) {
        return target == null ? null : target.resolve(level);
    }

    void bind(ShutterControlItem.Binding binding) {
        target = binding;
        setChanged();
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (target != null) tag.put("Target", target.save());
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing or incomplete tag reads as unbound.
        target = ShutterControlItem.Binding.read(tag.getCompound("Target"));
    }
}
