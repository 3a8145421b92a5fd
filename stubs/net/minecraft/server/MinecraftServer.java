// Stand-in for net.minecraft.server.MinecraftServer (Minecraft 1.21.1).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

// The integrated server: three levels kept in a world folder, ticked by whoever calls tick().
public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.profileCache = new GameProfileCache(worldDir.resolve("usercache.dat"));
    }

    public void start() {
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            // The Nether and End folders are named by the key's path here, while the real server
            // uses DIM-1 and DIM1 folders.
            Path dir = key == Level.OVERWORLD ? worldDir : worldDir.resolve(key.location().getPath());
            ServerLevel level = new ServerLevel(this, key, dir.resolve("data"));
            levels.put(key, level);
            try {
                if (Files.exists(levelFile(key))) level.load(NbtIo.readCompressed(levelFile(key)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void tick() {
        for (ServerLevel level : levels.values()) level.tick();
        NetworkRegistry.deliverToServer();
        Minecraft.getInstance().afterServerTick(this);
    }

    public void save() {
        try {
            for (ServerLevel level : levels.values()) {
                NbtIo.writeCompressed(level.save(), levelFile(level.dimension()));
                level.getDataStorage().save();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        playerList.saveAll();
        profileCache.save();
    }

    public void stop() {
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) playerList.leave(player);
        save();
    }

    /**
     * Each level's whole state goes to one compressed NBT file in the world folder, unlike the
     * real server's region files and single level.dat.
     */
    private Path levelFile(ResourceKey<Level> key) { return worldDir.resolve("level_" + key.location().getPath() + ".dat"); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public PlayerList getPlayerList() { return playerList; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }
}
