/*
 * Routes one-to-one phone messages. A client names a target player and a message, and the server
 * checks both and forwards a PhoneChatStatePayload to that player only. The receiving client then
 * queues it in PhoneChatClientInbox for later polling.
 */
package cn.dordarel.em;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class PhoneChatNetwork {
    private PhoneChatNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("3")
                .playToServer(PhoneChatActionPayload.TYPE, PhoneChatActionPayload.STREAM_CODEC,
                        PhoneChatNetwork::handleAction)
                .playToClient(PhoneChatStatePayload.TYPE, PhoneChatStatePayload.STREAM_CODEC,
                        PhoneChatNetwork::handleState);
    }

    /**
     * Unlike the channel relay, the text is only stripped, not rewritten. An empty name, an empty
     * message, or a message over 180 chars after stripping is dropped silently.
     */
    private static void handleAction(PhoneChatActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer sender)) {
                return;
            }
            String targetName = payload.target() == null ? "" : payload.target().strip();
            String message = payload.message() == null ? "" : payload.message().strip();
            if (targetName.isEmpty() || message.isEmpty() || message.length() > 180) {
                return;
            }
            // Searches the online players by name. An offline target, or a target who is the
            // sender, ends the request without a reply.
            ServerPlayer target = sender.server.getPlayerList().getPlayerByName(targetName);
            if (target == null || target.getUUID().equals(sender.getUUID())) {
                return;
            }
            PacketDistributor.sendToPlayer(target, new PhoneChatStatePayload(
                    sender.getGameProfile().getName(),
                    message
            ));
        });
    }

    private static void handleState(PhoneChatStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> PhoneChatClientInbox.offer(payload));
    }
}
