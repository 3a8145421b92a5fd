// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft 1.21.1).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); blocksBuilding = true; }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
    public boolean isSleeping() { return false; }
    public boolean isFallFlying() { return false; }
    public ItemStack getItemInHand(InteractionHand hand) { return ItemStack.EMPTY; }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { }

    // Using an item (eating, drinking): after its use duration, finishUsingItem replaces the stack in the hand.
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    public ItemStack eat(Level level, ItemStack stack) { stack.shrink(1); return stack; }

    @Override public void tick() {
        super.tick();
        if (!isUsingItem()) return;
        // This compares the stack object here, while Minecraft keeps using while the hand holds
        // the same item type and also runs the item's per-tick use hook.
        if (getItemInHand(usedHand) != useItem) { stopUsingItem(); return; }
        if (--useItemRemaining > 0) return;
        ItemStack result = useItem.finishUsingItem(level(), this);
        stopUsingItem();
        setItemInHand(usedHand, result.isEmpty() ? ItemStack.EMPTY : result);
    }
}
