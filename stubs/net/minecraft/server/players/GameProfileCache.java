// Stand-in for net.minecraft.server.players.GameProfileCache (Minecraft 1.21.1).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

// Kept in <world>/usercache.dat as UUID -> name.
public class GameProfileCache {
    /**
     * Keyed only by UUID in NBT here, whereas the real cache also looks profiles up by name and
     * keeps them as JSON with expiry dates.
     */
    private final Map<UUID, GameProfile> profiles = new LinkedHashMap<>();
    private final Path file;

    public GameProfileCache(Path file) {
        this.file = file;
        try {
            if (!Files.exists(file)) return;
            CompoundTag tag = NbtIo.readCompressed(file);
            for (String id : tag.getAllKeys()) add(new GameProfile(UUID.fromString(id), tag.getString(id)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void add(GameProfile profile) { profiles.put(profile.getId(), profile); }
    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(profiles.get(id)); }

    public void save() {
        CompoundTag tag = new CompoundTag();
        profiles.forEach((id, profile) -> tag.putString(id.toString(), profile.getName()));
        try {
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
