// Stand-in for net.minecraft.world.entity.player.Inventory (Minecraft 1.21.1).
package net.minecraft.world.entity.player;

import java.util.function.Predicate;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

// Slots 0-35 (0-8 hotbar), 36-39 armour, 40 off hand.
public class Inventory {
    public static final int SLOT_OFFHAND = 40;
    private final ItemStack[] slots = new ItemStack[41];
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; clearContent(); }

    public int getContainerSize() { return slots.length; }
    public int getMaxStackSize() { return 99; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY; }
    public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }
    public ItemStack getSelected() { return slots[selected]; }
    public ItemStack removeItem(int slot, int count) { return slots[slot].isEmpty() ? ItemStack.EMPTY : slots[slot].split(count); }
    public ItemStack removeItemNoUpdate(int slot) { ItemStack stack = slots[slot]; slots[slot] = ItemStack.EMPTY; return stack; }
    public void setChanged() { }
    public void clearContent() { java.util.Arrays.fill(slots, ItemStack.EMPTY); }
    public boolean contains(Predicate<ItemStack> test) { for (ItemStack stack : slots) if (!stack.isEmpty() && test.test(stack)) return true; return false; }

    public int getFreeSlot() { for (int i = 0; i < 36; i++) if (slots[i].isEmpty()) return i; return -1; }

    private boolean hasRoom(ItemStack into, ItemStack stack) {
        return !into.isEmpty() && ItemStack.isSameItemSameComponents(into, stack) && into.getCount() < Math.min(into.getMaxStackSize(), getMaxStackSize());
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRoom(slots[selected], stack)) return selected;
        if (hasRoom(slots[SLOT_OFFHAND], stack)) return SLOT_OFFHAND;
        for (int i = 0; i < 36; i++) if (hasRoom(slots[i], stack)) return i;
        return -1;
    }

    // Moves as much of the stack as fits (the stack shrinks); true when all of it went in.
    public boolean add(ItemStack stack) {
        // Minecraft returns true when any of the stack was taken, and under infinite materials
        // empties the stack only when none of it fitted.
        if (stack.isEmpty()) return false;
        for (int slot; !stack.isEmpty() && (slot = getSlotWithRemainingSpace(stack)) >= 0; ) {
            int moved = Math.min(stack.getCount(), Math.min(slots[slot].getMaxStackSize(), getMaxStackSize()) - slots[slot].getCount());
            slots[slot].grow(moved);
            stack.shrink(moved);
        }
        for (int slot; !stack.isEmpty() && (slot = getFreeSlot()) >= 0; ) slots[slot] = stack.split(Math.min(stack.getCount(), stack.getMaxStackSize()));
        if (player.hasInfiniteMaterials()) stack.setCount(0);
        return stack.isEmpty();
    }

    /**
     * Slot bytes are raw indexes here, while Minecraft saves armour as 100-103 and the off hand as
     * 150.
     */
    public ListTag save(ListTag list, HolderLookup.Provider registries) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) i);
            entry.put("Item", slots[i].save(registries));
            list.add(entry);
        }
        return list;
    }

    public void load(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            slots[entry.getByte("Slot")] = ItemStack.parse(registries, entry.getCompound("Item")).orElse(ItemStack.EMPTY);
        }
    }
}
