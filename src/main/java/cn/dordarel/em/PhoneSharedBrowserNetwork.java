/*
 * Keeps one shared browser address per level on the server and relays it to clients. A client's
 * action payload is handled on the main thread: its address is stripped, stored for the sender's
 * level, then broadcast as a state payload to every player in that dimension, the sender included.
 * onPlayerJoin sends a stored non-empty address to a single player. Clients pass each received
 * address to PhoneSharedBrowserScreen.
 */
package cn.dordarel.em;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class PhoneSharedBrowserNetwork {
    /**
     * Weak keys let an entry disappear once its Level object is no longer referenced elsewhere.
     */
    private static final Map<Level, String> CURRENT_URLS = new WeakHashMap<>();

    private PhoneSharedBrowserNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("7")
                .playToServer(PhoneSharedBrowserActionPayload.TYPE, PhoneSharedBrowserActionPayload.STREAM_CODEC,
                        PhoneSharedBrowserNetwork::handleAction)
                .playToClient(PhoneSharedBrowserStatePayload.TYPE, PhoneSharedBrowserStatePayload.STREAM_CODEC,
                        PhoneSharedBrowserNetwork::handleState);
    }

    private static void handleAction(PhoneSharedBrowserActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            Level level = player.level();
            // A null address becomes empty and is still stored and broadcast; the client's
            // receiveState ignores blank addresses.
            String url = payload.url() == null ? "" : payload.url().strip();
            CURRENT_URLS.put(level, url);
            if (level instanceof ServerLevel serverLevel) {
                PacketDistributor.sendToPlayersInDimension(
                        serverLevel, new PhoneSharedBrowserStatePayload(0, url));
            }
        });
    }

    private static void handleState(PhoneSharedBrowserStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> PhoneSharedBrowserScreen.receiveState(payload.url()));
    }

    public static void onPlayerJoin(ServerPlayer player) {
        Level level = player.level();
        String url = CURRENT_URLS.get(level);
        // A level with no entry, or with an empty one, sends nothing.
        if (url != null && !url.isEmpty()) {
            PacketDistributor.sendToPlayer(
                    player, new PhoneSharedBrowserStatePayload(1, url));
        }
    }
}
