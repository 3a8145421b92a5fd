// Stand-in for net.neoforged.neoforge.network.PacketDistributor (NeoForge 21.1).
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Without an integrated server player the payloads are still encoded but then dropped,
        // where NeoForge sends them through the client's connection.
        ServerPlayer player = Minecraft.getInstance().serverPlayer();
        NetworkRegistry.queueToServer(player, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.queueToServer(player, more);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload more : payloads) send(player, more);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) sendToPlayer(player, payload, payloads);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = NetworkRegistry.roundTrip(payload, false);
        if (decoded != null) player.connection.send(decoded);
    }
}
