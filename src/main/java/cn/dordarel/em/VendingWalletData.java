/*
 * Keeps each player's vending credit balance and five most recent receipts in the overworld's
 * saved data, so one set of accounts serves every dimension. get loads or creates the store.
 * balance and receipts read it, giving defaults for unknown players, and record applies a change
 * and marks the data dirty. load rebuilds what save wrote and checks its bounds.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** World-persistent vending credit accounts keyed by player UUID. */
final class VendingWalletData extends SavedData {
    /**
     * Balance reported for a player with no account; it is not stored until that player's first
     * record.
     */
    static final int INITIAL_BALANCE = 20;
    static final int CREDIT_PER_EMERALD = 10;
    static final int MAX_BALANCE = 1_000_000;
    static final int HISTORY_LIMIT = 5;
    /**
     * Receipt product that marks a top-up rather than a snack index; load accepts it alongside 0
     * up to snackCount minus one.
     */
    static final int TOP_UP = -1;

    record Receipt(int product, int amount) {}
    /**
     * Immutable per-player state; record replaces the whole account rather than changing it.
     */
    private record Account(int balance, List<Receipt> receipts) {}
    private static final Factory<VendingWalletData> FACTORY =
        new Factory<>(VendingWalletData::new, VendingWalletData::load);
    private final Map<UUID, Account> accounts = new HashMap<>();

    static VendingWalletData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "em_vending_wallets");
    }

    int balance(UUID id) { Account account = accounts.get(id); return account == null ? INITIAL_BALANCE : account.balance(); }
    List<Receipt> receipts(UUID id) { Account account = accounts.get(id); return account == null ? List.of() : account.receipts(); }

    /**
     * Puts the new receipt first and drops the oldest beyond HISTORY_LIMIT, so a sixth receipt
     * pushes out the earliest. credit is added to the current balance, which for a new player
     * starts at INITIAL_BALANCE: a first record of 10 leaves 30.
     */
    void record(UUID id, int product, int credit) {
        List<Receipt> history = new ArrayList<>(receipts(id)); history.addFirst(new Receipt(product, credit));
        if (history.size() > HISTORY_LIMIT) history.removeLast();
        accounts.put(id, new Account(balance(id) + credit, List.copyOf(history))); setDirty();
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag players = new ListTag(); accounts.forEach((id, account) -> {
            CompoundTag player = new CompoundTag(); player.putUUID("Player", id); player.putInt("Balance", account.balance());
            ListTag receipts = new ListTag(); for (Receipt receipt : account.receipts()) {
                CompoundTag entry = new CompoundTag(); entry.putInt("Product", receipt.product()); entry.putInt("Amount", receipt.amount()); receipts.add(entry);
            } player.put("Receipts", receipts); players.add(player);
        }); tag.put("Accounts", players); return tag;
    }

    /**
     * Skips entries without a Player UUID and drops receipts whose product is out of range; at
     * most HISTORY_LIMIT receipts are kept, in stored order. Balance is clamped, so -5 loads as 0
     * and 2,000,000 as MAX_BALANCE.
     */
    private static VendingWalletData load(CompoundTag tag, HolderLookup.Provider registries) {
        VendingWalletData data = new VendingWalletData();
        for (Tag value : tag.getList("Accounts", Tag.TAG_COMPOUND)) { CompoundTag player = (CompoundTag) value;
            if (!player.hasUUID("Player")) continue; List<Receipt> receipts = new ArrayList<>();
            for (Tag receiptTag : player.getList("Receipts", Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) receiptTag; int product = entry.getInt("Product");
                if (product >= TOP_UP && product < GeneratedMod.snackCount()) {
                    receipts.add(new Receipt(product, entry.getInt("Amount")));
                    if (receipts.size() == HISTORY_LIMIT) break;
                }
            }
            data.accounts.put(player.getUUID("Player"), new Account(
                Math.clamp(player.getInt("Balance"), 0, MAX_BALANCE), List.copyOf(receipts)));
        } return data;
    }
}
