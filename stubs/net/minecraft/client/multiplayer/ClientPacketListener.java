// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (Minecraft 1.21.1): the tab list, kept in step with the server's players.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final Connection connection = new Connection();
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public Connection getConnection() { return connection; }
    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : players.values()) if (info.getProfile().getName().equals(name)) return info;
        return null;
    }

    /**
     * Minecraft has no such method; its tab list changes only through player info packets from the
     * server.
     */
    public void update(List<ServerPlayer> online) {
        players.keySet().removeIf(id -> online.stream().noneMatch(p -> p.getUUID().equals(id)));
        for (ServerPlayer player : online)
            players.computeIfAbsent(player.getUUID(), id -> new PlayerInfo(player.getGameProfile())).setLatency(player.connection.latency());
    }
}
