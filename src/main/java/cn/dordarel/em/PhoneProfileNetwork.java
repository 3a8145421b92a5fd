/*
 * Keeps a server-side map of each player's phone profile, a trimmed nickname plus an optional
 * avatar byte array, and relays it between players. A client sends an action payload, and the
 * server-thread handler cleans it, stores or clears the entry under the sender's game-profile
 * name, and broadcasts it to everyone else. It then sends the sender every other stored profile so
 * a newly active client catches up. State payloads arriving on a client are handed to
 * PhoneProfileClientInbox on the client thread.
 */
package cn.dordarel.em;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class PhoneProfileNetwork {
    /**
     * Keyed by game-profile name. A new action from the same player overwrites that player's
     * entry, so each name holds at most one profile.
     */
    private static final Map<String, PhoneProfileStatePayload> PROFILES = new ConcurrentHashMap<>();
    /**
     * Avatars longer than this (98,304 bytes) or shorter than 8 bytes are dropped to null rather
     * than rejecting the whole update.
     */
    private static final int MAX_AVATAR_BYTES = 96 * 1024;

    private PhoneProfileNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payload types are registered together under one registrar version, so client and
        // server must agree on that version string.
        event.registrar("3")
                .playToServer(PhoneProfileActionPayload.TYPE, PhoneProfileActionPayload.STREAM_CODEC,
                        PhoneProfileNetwork::handleAction)
                .playToClient(PhoneProfileStatePayload.TYPE, PhoneProfileStatePayload.STREAM_CODEC,
                        PhoneProfileNetwork::handleState);
    }

    private static void handleAction(PhoneProfileActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Non-server players are ignored. The name comes from the connection, never from the
            // payload, so a client cannot write another player's entry.
            if (!(context.player() instanceof ServerPlayer sender)) return;
            String name = sender.getGameProfile().getName();
            String nickname = clean(payload.nickname(), 20);
            byte[] avatar = payload.avatarPng();
            if (avatar != null && (avatar.length < 8 || avatar.length > MAX_AVATAR_BYTES)) {
                avatar = null;
            }
            PhoneProfileStatePayload state = new PhoneProfileStatePayload(name, nickname, avatar);
            // An empty nickname with no avatar counts as clearing the profile. The entry is
            // removed, but the empty state is still broadcast below so other clients see the
            // clear.
            if (nickname.isEmpty() && avatar == null) {
                PROFILES.remove(name);
            } else {
                PROFILES.put(name, state);
            }
            for (ServerPlayer recipient : sender.server.getPlayerList().getPlayers()) {
                if (!recipient.getUUID().equals(sender.getUUID())) {
                    PacketDistributor.sendToPlayer(recipient, state);
                }
            }
            // Replays every other stored profile to the sender, skipping the sender's own entry,
            // which the sender already has.
            for (PhoneProfileStatePayload known : PROFILES.values()) {
                if (!known.name().equals(name)) {
                    PacketDistributor.sendToPlayer(sender, known);
                }
            }
        });
    }

    private static void handleState(PhoneProfileStatePayload payload, IPayloadContext context) {
        // Deferred to the client thread before the inbox sees it.
        context.enqueueWork(() -> PhoneProfileClientInbox.offer(payload));
    }

    private static String clean(String value, int maxLength) {
        if (value == null) return "";
        String normalized = value.replace('\n', ' ').replace('\r', ' ').strip();
        if (normalized.isEmpty()) return "";
        // Truncates by code points, not chars, so a surrogate pair is never split. For example, 25
        // code points become the first 20, while a 5-code-point string is kept whole.
        int end = normalized.offsetByCodePoints(0, Math.min(maxLength, normalized.codePointCount(0, normalized.length())));
        return normalized.substring(0, end);
    }
}
