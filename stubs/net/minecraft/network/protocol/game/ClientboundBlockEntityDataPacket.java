// Stand-in for net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket (Minecraft 1.21.1).
package net.minecraft.network.protocol.game;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket {
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(CompoundTag tag) { this.tag = tag; }
    public static ClientboundBlockEntityDataPacket create(BlockEntity entity) {
        // With no level this stub passes null registries, whereas the real create reads the
        // level's registries directly; the packet also keeps only the tag, without the block
        // position or type.
        HolderLookup.Provider registries = entity.getLevel() == null ? null : entity.getLevel().registryAccess();
        return new ClientboundBlockEntityDataPacket(entity.getUpdateTag(registries));
    }
    public CompoundTag getTag() { return tag; }
}
