// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft 1.21.1).
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ServerGamePacketListenerImpl {
    // Every payload sent (for tests) and those the client has not taken yet.
    public final List<CustomPacketPayload> sent = new ArrayList<>();
    public final ArrayDeque<CustomPacketPayload> toClient = new ArrayDeque<>();
    // Every payload this player's client sent that the server handled (for tests).
    public final List<CustomPacketPayload> received = new ArrayList<>();

    public void send(CustomPacketPayload payload) { sent.add(payload); toClient.add(payload); }
    public int latency() { return 0; }
}
