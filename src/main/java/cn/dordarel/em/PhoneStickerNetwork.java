/*
 * Relays sticker images between players on the server. A client action is checked on the main
 * thread for its sender, image size, sticker id and target. It is then forwarded as a state
 * payload, either to every other online player with the target as the channel, or to the one
 * player whose name matches the target with an empty channel. On the client, received states are
 * only queued in PhoneStickerClientInbox.
 */
package cn.dordarel.em;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class PhoneStickerNetwork {
    private static final int MAX_STICKER_BYTES = 96 * 1024;

    private PhoneStickerNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("3")
                .playToServer(PhoneStickerActionPayload.TYPE, PhoneStickerActionPayload.STREAM_CODEC,
                        PhoneStickerNetwork::handleAction)
                .playToClient(PhoneStickerStatePayload.TYPE, PhoneStickerStatePayload.STREAM_CODEC,
                        PhoneStickerNetwork::handleState);
    }

    private static void handleAction(PhoneStickerActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer sender)) {
                return;
            }
            byte[] png = payload.png();
            // Images must be between 8 bytes and 96 KiB inclusive; anything else is dropped
            // silently.
            if (png == null || png.length < 8 || png.length > MAX_STICKER_BYTES) {
                return;
            }
            String stickerId = payload.stickerId();
            // Ids must be 4 to 24 lowercase hex digits, so "00ff" passes while "00FF" and "abc" do
            // not.
            if (stickerId == null || !stickerId.matches("[0-9a-f]{4,24}")) {
                return;
            }
            // Sixteen code points are at most 32 UTF-16 characters, which fits the channel limit
            // of the state payload.
            String target = clean(payload.target(), 16);
            if (target.isEmpty()) {
                return;
            }
            String senderName = sender.getGameProfile().getName();

            if (payload.group()) {
                PhoneStickerStatePayload state = new PhoneStickerStatePayload(true, target, senderName,
                        stickerId, png);
                for (ServerPlayer recipient : sender.server.getPlayerList().getPlayers()) {
                    // The comparison uses the UUID so the sender never receives their own group
                    // sticker.
                    if (recipient.getUUID().equals(sender.getUUID())) {
                        continue;
                    }
                    PacketDistributor.sendToPlayer(recipient, state);
                }
                return;
            }

            ServerPlayer recipient = sender.server.getPlayerList().getPlayerByName(target);
            if (recipient == null || recipient.getUUID().equals(sender.getUUID())) {
                return;
            }
            PacketDistributor.sendToPlayer(recipient,
                    new PhoneStickerStatePayload(false, "", senderName, payload.stickerId(), png));
        });
    }

    private static void handleState(PhoneStickerStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> PhoneStickerClientInbox.offer(payload));
    }

    private static String clean(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        // For example " Ann\nBob " becomes "Ann Bob"; truncation counts code points, so a
        // surrogate pair is never split.
        String normalized = value.replace('\n', ' ').replace('\r', ' ').strip();
        if (normalized.isEmpty()) {
            return "";
        }
        int end = normalized.offsetByCodePoints(0,
                Math.min(maxLength, normalized.codePointCount(0, normalized.length())));
        return normalized.substring(0, end);
    }
}
