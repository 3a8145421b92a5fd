/*
 * Keeps the server-wide parcel-locker state: a directory of known recipients keyed by player UUID,
 * and a flat list of stored parcels. Each parcel is tied to one recipient and to one locker,
 * identified by dimension name and block position. A single instance lives in the overworld's
 * saved-data storage, so lockers in every dimension share it. Players enter the directory through
 * remember or importSavedPlayers, and parcels enter through add and leave through remove. Each
 * change calls setDirty so that save writes it, and the queries scan the parcel list linearly,
 * filtering by recipient or by locker.
 */
package cn.dordarel.em;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

final class ParcelLockerData extends SavedData {
    /**
     * Maximum parcels one locker position holds across all recipients; the network's send compares
     * occupancy against it before storing.
     */
    static final int LOCKER_CAPACITY = 10;
    /**
     * Per-recipient cap counted over all lockers; it also bounds the entry count that State.read
     * accepts.
     */
    static final int INBOX_CAPACITY = 128;
    /**
     * The empty constructor supplies fresh data when nothing is saved; load rebuilds it from disk.
     */
    private static final Factory<ParcelLockerData> FACTORY = new Factory<>(ParcelLockerData::new, ParcelLockerData::load);

    record Recipient(UUID id, String name) {}
    /**
     * The dimension is kept as the level's location string, so it is written to and read from NBT
     * as a plain string.
     */
    record Parcel(UUID id, UUID recipient, String sender, String dimension, BlockPos pos, ItemStack stack) {
        /**
         * True only when both the dimension string and the exact block position match, so a parcel
         * belongs to a single locker center.
         */
        boolean at(ResourceKey<Level> level, BlockPos locker) {
            return dimension.equals(level.location().toString()) && pos.equals(locker);
        }
    }

    /**
     * Keyed by UUID, so each player has at most one entry and a later put replaces the stored
     * name.
     */
    private final Map<UUID, Recipient> recipients = new HashMap<>();
    /**
     * An ArrayList keeps insertion order, so inbox results list parcels oldest-added first.
     */
    private final List<Parcel> parcels = new ArrayList<>();

    static ParcelLockerData get(MinecraftServer server) {
        // computeIfAbsent builds an empty instance through the factory when no saved file exists
        // yet.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "em_parcel_lockers");
    }

    /**
     * Only players whose profile is in the server's profile cache get an entry; an I/O failure is
     * logged and whatever was imported before it stays.
     */
    void importSavedPlayers(MinecraftServer server) {
        GameProfileCache profiles = server.getProfileCache();
        Path playerData = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        if (profiles == null || !Files.isDirectory(playerData)) return;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(playerData, "*.dat")) {
            for (Path file : files) {
                String fileName = file.getFileName().toString();
                // A 40-character name is a 36-character UUID followed by ".dat"; any other length
                // is skipped before parsing.
                if (fileName.length() != 40) continue;
                UUID id;
                try {
                    id = UUID.fromString(fileName.substring(0, 36));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                // Existing entries are kept, so names recorded by remember are not replaced by
                // cached profile names.
                if (recipients.containsKey(id)) continue;
                profiles.get(id).ifPresent(profile -> {
                    recipients.put(id, new Recipient(id, profile.getName()));
                    setDirty();
                });
            }
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Could not import existing players for the parcel locker", exception);
        }
    }

    void remember(ServerPlayer player) {
        Recipient current = new Recipient(player.getUUID(), player.getGameProfile().getName());
        // put returns the previous entry, so the data is marked dirty only for a new player or a
        // changed name.
        if (!current.equals(recipients.put(current.id(), current))) setDirty();
    }

    Recipient recipient(UUID id) {
        return recipients.get(id);
    }

    /**
     * Example: the query "Al" matches "alex" and "ALICE", and case-insensitive order lists "alex"
     * first. An empty query matches everyone except the sender, and at most 36 results are
     * returned, the same bound State.read allows.
     */
    List<Recipient> search(UUID sender, String query) {
        String prefix = query.toLowerCase(Locale.ROOT);
        return recipients.values().stream()
                .filter(player -> !player.id().equals(sender))
                .filter(player -> player.name().toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted(Comparator.comparing(Recipient::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Recipient::id))
                .limit(36)
                .toList();
    }

    /**
     * Counts parcels for every recipient at this locker, not only one player's.
     */
    int occupancy(ResourceKey<Level> level, BlockPos locker) {
        return (int) parcels.stream().filter(parcel -> parcel.at(level, locker)).count();
    }

    boolean hasParcels(ResourceKey<Level> level, BlockPos locker) {
        return parcels.stream().anyMatch(parcel -> parcel.at(level, locker));
    }

    List<Parcel> inbox(UUID recipient) {
        return parcels.stream().filter(parcel -> parcel.recipient().equals(recipient)).toList();
    }

    boolean inboxFull(UUID recipient) {
        // limit stops the scan after 128 matches; the result is true once the recipient already
        // holds INBOX_CAPACITY parcels.
        return parcels.stream().filter(parcel -> parcel.recipient().equals(recipient)).limit(INBOX_CAPACITY).count() >= INBOX_CAPACITY;
    }

    void add(Parcel parcel) {
        parcels.add(parcel);
        setDirty();
    }

    void remove(Parcel parcel) {
        // Removal uses record equality and drops the first equal element.
        parcels.remove(parcel);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag players = new ListTag();
        for (Recipient player : recipients.values()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("id", player.id());
            playerTag.putString("name", player.name());
            players.add(playerTag);
        }
        tag.put("players", players);

        ListTag all = new ListTag();
        for (Parcel parcel : parcels) {
            CompoundTag parcelTag = new CompoundTag();
            parcelTag.putUUID("id", parcel.id());
            parcelTag.putUUID("recipient", parcel.recipient());
            parcelTag.putString("sender", parcel.sender());
            parcelTag.putString("dimension", parcel.dimension());
            parcelTag.putLong("pos", parcel.pos().asLong());
            parcelTag.put("item", parcel.stack().save(registries));
            all.add(parcelTag);
        }
        tag.put("parcels", all);
        return tag;
    }

    /**
     * Player or parcel entries lacking the required UUIDs are dropped, and so are parcels whose
     * item fails to parse.
     */
    private static ParcelLockerData load(CompoundTag tag, HolderLookup.Provider registries) {
        ParcelLockerData data = new ParcelLockerData();
        for (Tag raw : tag.getList("players", Tag.TAG_COMPOUND)) {
            CompoundTag playerTag = (CompoundTag) raw;
            if (!playerTag.hasUUID("id")) continue;
            Recipient player = new Recipient(playerTag.getUUID("id"), playerTag.getString("name"));
            data.recipients.put(player.id(), player);
        }
        for (Tag raw : tag.getList("parcels", Tag.TAG_COMPOUND)) {
            CompoundTag parcelTag = (CompoundTag) raw;
            if (!parcelTag.hasUUID("id") || !parcelTag.hasUUID("recipient")) continue;
            ItemStack.parse(registries, parcelTag.getCompound("item")).ifPresent(stack -> data.parcels.add(new Parcel(
                    parcelTag.getUUID("id"), parcelTag.getUUID("recipient"), parcelTag.getString("sender"),
                    parcelTag.getString("dimension"), BlockPos.of(parcelTag.getLong("pos")), stack)));
        }
        return data;
    }
}
