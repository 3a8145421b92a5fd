/*
 * Holds the state of one vending machine anchor: a per-product stock that refills lazily with game
 * time, a random machine id, and a three-slot tray of pending deliveries, each tagged with its
 * buyer. dispense queues a product into a free slot and staggers its fall behind earlier drops.
 * collect gives a ready order to its buyer, and spillTray drops the whole tray as items. The full
 * state is saved to NBT, while clients receive only the tray, without buyers, through the update
 * tag and packet.
 */
package cn.dordarel.em;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class VendingEntity extends BlockEntity {
    static final int CAPACITY = 8;
    /**
     * Ticks per restocked unit: 20 ticks a second for 60 seconds gives 1200.
     */
    static final long RESTOCK_TICKS = 20L * 60;
    static final int DROP_DELAY = 14;
    static final int FALL_TICKS = 24;
    /**
     * A delivery becomes collectable 38 ticks after its start.
     */
    static final int DROP_TICKS = DROP_DELAY + FALL_TICKS;
    private static final int TRAY_SLOTS = 3;

    record Delivery(int product, long start, UUID buyer) {
        boolean ready(long now) {
            // For example, a delivery with start 124 is ready from game time 162.
            return now - start >= DROP_TICKS;
        }
    }

    private final Delivery[] tray = new Delivery[TRAY_SLOTS];
    private UUID machineId = UUID.randomUUID();
    private final int[] stock = new int[GeneratedMod.snackCount()];
    /**
     * Game time of each product's next refill; the value is 0 while that product is full.
     */
    private final long[] nextRestock = new long[stock.length];

    VendingEntity(BlockPos pos, BlockState state) {
        super(GeneratedMod.VENDING_ENTITY.get(), pos, state);
        Arrays.fill(stock, CAPACITY);
    }

    UUID machineId() {
        return machineId;
    }

    /**
     * Applies overdue refills before reporting, so no per-tick update is needed. With stock 2,
     * nextRestock 1000 and now 3500, replenished = 1 + 2500 / 1200 = 3, so stock becomes 5 and the
     * next refill moves to 1000 + 3 * 1200 = 4600. From stock 6, only 2 are restored and the timer
     * resets to 0.
     */
    int available(int product, long now) {
        if (stock[product] < CAPACITY && now >= nextRestock[product]) {
            long replenished = 1 + (now - nextRestock[product]) / RESTOCK_TICKS;
            int restored = (int) Math.min(CAPACITY - stock[product], replenished);
            stock[product] += restored;
            nextRestock[product] = stock[product] == CAPACITY
                    ? 0L : nextRestock[product] + restored * RESTOCK_TICKS;
            setChanged();
        }
        return stock[product];
    }

    /**
     * Returns false when all three tray slots are occupied.
     */
    boolean dispense(int product, long now, UUID buyer) {
        for (int slot = 0; slot < tray.length; slot++) {
            if (tray[slot] != null) continue;
            long start = now;
            // Each new drop starts no earlier than FALL_TICKS after every drop still in flight.
            // For example, a drop started at 100 and seen at now 110 pushes the new start to 124.
            for (var order : tray) {
                if (order != null && !order.ready(now)) start = Math.max(start, order.start() + FALL_TICKS);
            }
            tray[slot] = new Delivery(product, start, buyer);
            // Taking the first unit from a full stock starts the refill clock; otherwise the
            // running timer is kept.
            if (stock[product] == CAPACITY) nextRestock[product] = now + RESTOCK_TICKS;
            stock[product]--;
            syncTray();
            return true;
        }
        return false;
    }

    /**
     * Returns a VendingNetwork status code. Only the player's own ready orders are candidates, and
     * the earliest start wins. When none is ready, the result is DISPENSING if one of theirs is
     * still falling, OTHER_ORDER if the tray holds someone else's order, and TRAY_EMPTY otherwise.
     */
    int collect(ServerPlayer player) {
        long now = player.level().getGameTime();
        int oldest = -1;
        boolean falling = false;
        boolean occupied = false;
        for (int slot = 0; slot < tray.length; slot++) {
            var order = tray[slot];
            if (order == null) continue;
            occupied = true;
            if (!player.getUUID().equals(order.buyer())) continue;
            if (!order.ready(now)) falling = true;
            else if (oldest < 0 || order.start() < tray[oldest].start()) oldest = slot;
        }
        if (oldest < 0) return falling ? VendingNetwork.DISPENSING : occupied ? VendingNetwork.OTHER_ORDER : VendingNetwork.TRAY_EMPTY;
        var stack = new ItemStack(GeneratedMod.snackItem(tray[oldest].product()));
        var inventory = player.getInventory();
        // The order stays in its slot until the item is actually added, so a full inventory leaves
        // the order in the tray.
        if (inventory.getSlotWithRemainingSpace(stack) < 0 && inventory.getFreeSlot() < 0) return VendingNetwork.BAG_FULL;
        if (!inventory.add(stack)) return VendingNetwork.BAG_FULL;
        tray[oldest] = null;
        // Pushes the inventory change to the client right away.
        player.containerMenu.broadcastChanges();
        syncTray();
        return VendingNetwork.OK;
    }

    /**
     * Empties every occupied slot and drops each order as an item at the block's centre. Each item
     * is targeted at its buyer, so only that player can pick it up.
     */
    void spillTray() {
        if (level == null) return;
        for (int slot = 0; slot < tray.length; slot++) {
            var order = tray[slot];
            if (order == null) continue;
            tray[slot] = null;
            var item = new ItemEntity(level, worldPosition.getX() + 0.5,
                    worldPosition.getY() + 0.6, worldPosition.getZ() + 0.5,
                    new ItemStack(GeneratedMod.snackItem(order.product())));
            item.setDefaultPickUpDelay();
            item.setTarget(order.buyer());
            level.addFreshEntity(item);
        }
    }

    Delivery delivery(int slot) {
        return tray[slot];
    }

    int traySize() {
        return tray.length;
    }

    /**
     * Marks the entity for saving and asks the level to send a block update to clients, which
     * carries the tray data from getUpdatePacket.
     */
    private void syncTray() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Writes only occupied slots, each with its slot index so positions survive the round trip;
     * buyers are left out of client data.
     */
    private ListTag writeTray(boolean includeBuyer) {
        var list = new ListTag();
        for (int slot = 0; slot < tray.length; slot++) {
            var delivery = tray[slot];
            if (delivery == null) continue;
            var entry = new CompoundTag();
            entry.putInt("Slot", slot);
            entry.putInt("Product", delivery.product());
            entry.putLong("Start", delivery.start());
            if (includeBuyer) entry.putUUID("Buyer", delivery.buyer());
            list.add(entry);
        }
        return list;
    }

    /**
     * Rebuilds the tray from scratch. Entries whose slot or product is out of range are skipped,
     * and so are entries without a buyer when requireBuyer is set. Where no buyer is stored, the
     * order gets VendingNetwork.NONE instead.
     */
    private void readTray(CompoundTag tag, boolean requireBuyer) {
        Arrays.fill(tray, null);
        var list = tag.getList("Tray", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            var entry = list.getCompound(i);
            int slot = entry.getInt("Slot");
            int product = entry.getInt("Product");
            if (slot < 0 || slot >= tray.length || product < 0 || product >= stock.length
                    || requireBuyer && !entry.hasUUID("Buyer")) continue;
            tray[slot] = new Delivery(product, entry.getLong("Start"),
                    entry.hasUUID("Buyer") ? entry.getUUID("Buyer") : VendingNetwork.NONE);
        }
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.put("Tray", writeTray(false));
        return tag;
    }

    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readTray(tag, false);
    }

    @Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                                       HolderLookup.Provider registries) {
        // A packet without a tag leaves the tray unchanged.
        if (packet.getTag() != null) handleUpdateTag(packet.getTag(), registries);
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override public boolean onlyOpCanSetNbt() {
        // Only operators may apply NBT data to this block entity from an item.
        return true;
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID("MachineId", machineId);
        tag.putIntArray("Stock", stock);
        tag.putLongArray("Restock", nextRestock);
        tag.put("Tray", writeTray(true));
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Loading from disk, before a level is set, or on the server requires each order's buyer;
        // client data never carries one.
        readTray(tag, !hasLevel() || !level.isClientSide());
        // Without a saved id, the random id from construction is kept.
        if (tag.hasUUID("MachineId")) machineId = tag.getUUID("MachineId");
        var levels = tag.getIntArray("Stock");
        var restocks = tag.getLongArray("Restock");
        // Products missing from shorter saved arrays start full with no pending refill. Extra
        // entries are ignored, and saved counts are clamped to 0 through CAPACITY, so Stock [3, 9]
        // with three products gives [3, 8, 8].
        Arrays.fill(stock, CAPACITY);
        Arrays.fill(nextRestock, 0L);
        for (int i = 0; i < stock.length && i < levels.length; i++) {
            stock[i] = Math.clamp(levels[i], 0, CAPACITY);
            if (i < restocks.length) nextRestock[i] = Math.max(0L, restocks[i]);
        }
    }
}
