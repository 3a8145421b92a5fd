// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft 1.21.1).
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final Connection connection;
    // Every payload sent (for tests) and those the client has not taken yet.
    public final List<CustomPacketPayload> sent = new ArrayList<>();
    public final ArrayDeque<CustomPacketPayload> toClient = new ArrayDeque<>();
    // Every payload this player's client sent that the server handled (for tests).
    public final List<CustomPacketPayload> received = new ArrayList<>();
    private int latency;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) { this.connection = connection; this.player = player; }

    public void send(CustomPacketPayload payload) { sent.add(payload); toClient.add(payload); }
    public int latency() { return latency; }
    public void setLatency(int latency) { this.latency = latency; }
}
