/*
 * Relays phone channel traffic between players. A client sends either a channel message or a
 * channel-creation notice to the server. The server cleans and caps the text, then rebroadcasts it
 * as a state payload to every other online player. On each receiving client, the state payloads
 * are handed to PhoneChannelClientInbox on the main thread. register must receive the
 * payload-registration event so that all four payload types and their codecs are known on both
 * sides.
 */
package cn.dordarel.em;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class PhoneChannelNetwork {
    private PhoneChannelNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("3")
                .playToServer(PhoneChannelActionPayload.TYPE, PhoneChannelActionPayload.STREAM_CODEC,
                        PhoneChannelNetwork::handleAction)
                .playToServer(PhoneChannelCreateActionPayload.TYPE, PhoneChannelCreateActionPayload.STREAM_CODEC,
                        PhoneChannelNetwork::handleCreate)
                .playToClient(PhoneChannelStatePayload.TYPE, PhoneChannelStatePayload.STREAM_CODEC,
                        PhoneChannelNetwork::handleState)
                .playToClient(PhoneChannelCreatedStatePayload.TYPE, PhoneChannelCreatedStatePayload.STREAM_CODEC,
                        PhoneChannelNetwork::handleCreatedState);
    }

    /**
     * Runs on the main server thread through enqueueWork and ignores packets that have no server
     * player. The broadcast is dropped when either field is empty after clean, so a message made
     * only of whitespace or separators sends nothing.
     */
    private static void handleAction(PhoneChannelActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer sender)) {
                return;
            }
            String channel = clean(payload.channel(), 32);
            String message = clean(payload.message(), 180);
            if (channel.isEmpty() || message.isEmpty()) {
                return;
            }
            // The sender name comes from the server-side game profile, because the payload carries
            // no sender field.
            PhoneChannelStatePayload state = new PhoneChannelStatePayload(
                    channel,
                    sender.getGameProfile().getName(),
                    message
            );
            // Every online player except the sender, matched by UUID, gets the same payload
            // instance. When the sender is the only player online, nothing is sent.
            for (ServerPlayer recipient : sender.server.getPlayerList().getPlayers()) {
                if (!recipient.getUUID().equals(sender.getUUID())) {
                    PacketDistributor.sendToPlayer(recipient, state);
                }
            }
        });
    }

    /**
     * Follows the same flow as handleAction, but only the channel is checked, capped at 32 code
     * points.
     */
    private static void handleCreate(PhoneChannelCreateActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer sender)) {
                return;
            }
            String channel = clean(payload.channel(), 32);
            if (channel.isEmpty()) {
                return;
            }
            PhoneChannelCreatedStatePayload state = new PhoneChannelCreatedStatePayload(
                    channel,
                    sender.getGameProfile().getName()
            );
            for (ServerPlayer recipient : sender.server.getPlayerList().getPlayers()) {
                if (!recipient.getUUID().equals(sender.getUUID())) {
                    PacketDistributor.sendToPlayer(recipient, state);
                }
            }
        });
    }

    private static void handleState(PhoneChannelStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> PhoneChannelClientInbox.offerMessage(payload));
    }

    private static void handleCreatedState(PhoneChannelCreatedStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> PhoneChannelClientInbox.offerCreated(payload));
    }

    /**
     * Returns "" for null or blank input. Otherwise it replaces |, ~, CR and LF with spaces,
     * strips surrounding whitespace and keeps at most maxLength code points. For example, " a|b\n"
     * becomes " a b " and then "a b".
     */
    private static String clean(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String normalized = value
                .replace('|', ' ')
                .replace('~', ' ')
                .replace('\n', ' ')
                .replace('\r', ' ')
                .strip();
        if (normalized.isEmpty()) {
            return "";
        }
        // Cutting by code points keeps surrogate pairs together. With maxLength 32 and a
        // 40-code-point string, end is the char index just past the 32nd code point.
        int end = normalized.offsetByCodePoints(0, Math.min(maxLength, normalized.codePointCount(0, normalized.length())));
        return normalized.substring(0, end);
    }
}
