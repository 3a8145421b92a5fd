/*
 * Registers both AirDrop packets and runs the server side. An action with no target stores the
 * player's receive mode, and an action with a target passes the image through a chain of checks
 * before forwarding it to the named player. Each refusal or success sends the sender a state
 * packet with offer false and a reason. Receive modes live only in this map, so a player counts as
 * not receiving until they send a mode. On the client, incoming state packets are queued in
 * PhoneAirDropClientInbox.
 */
package cn.dordarel.em;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class PhoneAirDropNetwork {
    private static final int MAX_FILE_BYTES = 96 * 1024;
    private static final double REACH_BLOCKS = 48.0D;
    /** Per-player AirDrop receive mode, kept in memory only. */
    private static final Map<UUID, Integer> MODES = new ConcurrentHashMap<>();

    private PhoneAirDropNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("4")
                .playToServer(PhoneAirDropActionPayload.TYPE, PhoneAirDropActionPayload.STREAM_CODEC, PhoneAirDropNetwork::handleAction)
                .playToClient(PhoneAirDropStatePayload.TYPE, PhoneAirDropStatePayload.STREAM_CODEC, PhoneAirDropNetwork::handleState);
    }

    private static void handleAction(PhoneAirDropActionPayload payload, IPayloadContext context) {
        // Runs on the main server thread, where the player list and player positions can be read.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer sender)) return;
            String target = clean(payload.target(), 16);
            if (target.isEmpty()) {
                // Clamped to 0 or 1: a mode of 5 stores 1, and -2 stores 0.
                MODES.put(sender.getUUID(), Math.max(0, Math.min(1, payload.mode())));
                return;
            }
            byte[] png = payload.png();
            // Checked before any lookup; the 96 KB cap is well below the 1048576 bytes the codec
            // accepts.
            if (png == null || png.length < 8 || png.length > MAX_FILE_BYTES) {
                ack(sender, target, "照片无效或超过 96KB"); return;
            }
            ServerPlayer recipient = sender.server.getPlayerList().getPlayerByName(target);
            if (recipient == null || recipient.getUUID().equals(sender.getUUID())) {
                ack(sender, target, "对方不在线"); return;
            }
            // Players with no stored mode default to 0, which means not receiving.
            if (MODES.getOrDefault(recipient.getUUID(), 0) == 0) {
                ack(sender, target, "对方未开启 AirDrop 接收"); return;
            }
            // Distance is compared only after both players are confirmed to be in the same
            // dimension.
            if (!sender.level().dimension().equals(recipient.level().dimension())
                    || sender.distanceTo(recipient) > REACH_BLOCKS) {
                ack(sender, target, "对方不在附近（48 格内）"); return;
            }
            String senderName = sender.getGameProfile().getName();
            String fileName = clean(payload.fileName(), 40);
            PacketDistributor.sendToPlayer(recipient,
                    new PhoneAirDropStatePayload(true, senderName, fileName, png, ""));
            ack(sender, target, "已投送给 " + target);
        });
    }

    private static void ack(ServerPlayer sender, String peer, String reason) {
        // The peer name rides in the sender field, and no image is attached.
        PacketDistributor.sendToPlayer(sender,
                new PhoneAirDropStatePayload(false, peer, "", null, reason));
    }

    private static void handleState(PhoneAirDropStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> PhoneAirDropClientInbox.offer(payload));
    }

    private static String clean(String value, int maxCodePoints) {
        if (value == null) return "";
        String text = value.replace('\n', ' ').replace('\r', ' ').replace('\0', ' ').strip();
        if (text.isEmpty()) return "";
        // Truncates by code points, not chars, so a surrogate pair is never split; for example a,
        // b, newline, c, d with a limit of 3 gives "ab c".
        int end = text.offsetByCodePoints(0, Math.min(maxCodePoints, text.codePointCount(0, text.length())));
        return text.substring(0, end);
    }
}
