// Stand-in for net.minecraft.world.entity.item.ItemEntity (Minecraft 1.21.1).
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack stack = ItemStack.EMPTY;
    private int pickupDelay;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) { this(EntityType.ITEM, level); setPos(x, y, z); this.stack = stack; }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    public ItemStack getItem() { return stack; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setTarget(UUID owner) { target = owner; }
    public UUID getTarget() { return target; }

    // Once the delay is over, a touching player (the owner only, when one is set) picks the stack up.
    @Override public void tick() {
        // There is no gravity, motion, merging or despawn age here, and pickup runs in this tick;
        // Minecraft has all of these and picks up through the player touching the item.
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (level().isClientSide || pickupDelay > 0) return;
        for (Player player : level().players()) {
            if (!player.getBoundingBox().inflate(1, 0.5, 1).intersects(getBoundingBox()) || target != null && !target.equals(player.getUUID())) continue;
            player.getInventory().add(stack);
            if (stack.isEmpty()) { discard(); return; }
        }
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        if (!stack.isEmpty()) tag.put("Item", stack.save(level().registryAccess()));
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (target != null) tag.putUUID("Owner", target);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        stack = ItemStack.parse(level().registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY);
        pickupDelay = tag.getShort("PickupDelay");
        target = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }
}
