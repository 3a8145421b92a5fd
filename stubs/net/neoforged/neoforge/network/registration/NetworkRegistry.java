// Stand-in for NeoForge's payload registry and delivery (net.neoforged.neoforge.network, NeoForge 21.1): payloads
// cross between the stand-in server and client through their codecs, on the game thread.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toServer) {
    }

    private record Pending(ServerPlayer player, CustomPacketPayload payload) {
    }

    private static final Map<ResourceLocation, Entry> TYPES = new LinkedHashMap<>();
    private static final ArrayDeque<Pending> TO_SERVER = new ArrayDeque<>();

    /**
     * The version is ignored, so client and server are never checked for matching versions as
     * NeoForge does.
     */
    static void add(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toServer, String version) {
        TYPES.put(type.id(), new Entry(codec, handler, toServer));
    }

    public static boolean isRegistered(CustomPacketPayload.Type<?> type, boolean toServer) {
        Entry entry = TYPES.get(type.id());
        return entry != null && entry.toServer == toServer;
    }

    // Encodes and decodes through the codec as a connection would; null when encoding fails (the payload is dropped).
    @SuppressWarnings("unchecked")
    public static CustomPacketPayload roundTrip(CustomPacketPayload payload, boolean toServer) {
        Entry entry = TYPES.get(payload.type().id());
        if (entry == null || entry.toServer != toServer)
            throw new IllegalStateException("unregistered payload " + payload.type().id() + (toServer ? " to server" : " to client"));
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buf, payload);
        } catch (RuntimeException e) {
            LogUtils.getLogger().error("dropped payload {}: {}", payload.type().id(), e.toString());
            return null;
        }
        // Bytes left unread after decoding are not checked, unlike a real connection, which
        // rejects such a packet.
        return codec.decode(buf);
    }

    public static void queueToServer(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = roundTrip(payload, true);
        if (decoded != null && player != null) TO_SERVER.add(new Pending(player, decoded));
    }

    public static void deliverToServer() {
        for (Pending next; (next = TO_SERVER.poll()) != null; ) {
            next.player.connection.received.add(next.payload);
            handle(next.payload, next.player);
        }
    }

    public static void deliverToClient(Minecraft minecraft) {
        ServerPlayer serverPlayer = minecraft.serverPlayer();
        if (serverPlayer == null || minecraft.player == null) return;
        for (CustomPacketPayload next; (next = serverPlayer.connection.toClient.poll()) != null; ) handle(next, minecraft.player);
    }

    @SuppressWarnings("unchecked")
    private static void handle(CustomPacketPayload payload, Player player) {
        var handler = (IPayloadHandler<CustomPacketPayload>) TYPES.get(payload.type().id()).handler;
        handler.handle(payload, () -> player);
    }
}
