/*
 * Registers the Moments packets and keeps the shared feed on the server. An incoming action can
 * add a post, send the current feed to one player, or flip that player's like on a post. Each
 * change is sent to every online player as a state payload. On the client, received state payloads
 * are queued in PhoneMomentsClientInbox to be polled later.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server authority for shared Moments. Keeps only a bounded in-memory feed of recent posts and
 * broadcasts every change to all online players.
 */
public final class PhoneMomentsNetwork {
    private static final int MAX_POSTS = 24;
    private static final int MAX_LIKES = 20;
    /**
     * Images outside 8..204800 bytes are dropped in publish, a tighter limit than the payload's
     * 262144-byte decode cap.
     */
    private static final int MAX_PNG_BYTES = 204800;
    /**
     * Insertion order is kept, so the first key is always the oldest post. All access holds a lock
     * on this map, which also covers nextId.
     */
    private static final LinkedHashMap<Integer, ServerMoment> POSTS = new LinkedHashMap<>();
    private static int nextId = 1;

    /**
     * The likes set is mutable and is changed in place by toggleLike.
     */
    private record ServerMoment(int id, String author, String text, byte[] png, long time,
                                LinkedHashSet<String> likes) {
    }

    private PhoneMomentsNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("5")
                .playToServer(PhoneMomentsActionPayload.TYPE, PhoneMomentsActionPayload.STREAM_CODEC,
                        PhoneMomentsNetwork::handleAction)
                .playToClient(PhoneMomentsStatePayload.TYPE, PhoneMomentsStatePayload.STREAM_CODEC,
                        PhoneMomentsNetwork::handleState);
    }

    private static void handleAction(PhoneMomentsActionPayload payload, IPayloadContext context) {
        // Work runs on the main thread. Contexts without a server player, and unknown op codes,
        // are ignored without a reply.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer sender)) {
                return;
            }
            switch (payload.op()) {
                case 0 -> publish(sender, payload);
                case 1 -> sendFeedTo(sender);
                case 2 -> toggleLike(sender, payload.postId());
                default -> {
                }
            }
        });
    }

    private static void publish(ServerPlayer sender, PhoneMomentsActionPayload payload) {
        var text = payload.text() == null ? "" : payload.text().strip();
        // Truncates by code points rather than chars, so a 140-symbol limit never splits a
        // surrogate pair.
        if (text.codePointCount(0, text.length()) > 140) {
            text = text.substring(0, text.offsetByCodePoints(0, 140));
        }
        byte[] png = payload.png();
        // A bad image is removed rather than rejecting the post, so the text alone can still be
        // published.
        if (png != null && (png.length < 8 || png.length > MAX_PNG_BYTES)) {
            png = null;
        }
        if (text.isEmpty() && png == null) {
            return;
        }
        ServerMoment post;
        synchronized (POSTS) {
            int id = nextId++;
            post = new ServerMoment(id, sender.getGameProfile().getName(), text, png,
                    System.currentTimeMillis(), new LinkedHashSet<>());
            POSTS.put(id, post);
            // Drops the oldest posts until 24 remain.
            while (POSTS.size() > MAX_POSTS) {
                POSTS.remove(POSTS.keySet().iterator().next());
            }
        }
        // Broadcasting happens after the lock is released.
        broadcast(sender, toState(post));
    }

    /**
     * Copies the states while holding the lock, then sends them one packet per post, oldest first.
     */
    private static void sendFeedTo(ServerPlayer requester) {
        List<PhoneMomentsStatePayload> feed = new ArrayList<>();
        synchronized (POSTS) {
            for (ServerMoment post : POSTS.values()) {
                feed.add(toState(post));
            }
        }
        for (PhoneMomentsStatePayload state : feed) {
            PacketDistributor.sendToPlayer(requester, state);
        }
    }

    private static void toggleLike(ServerPlayer sender, int postId) {
        ServerMoment updated;
        synchronized (POSTS) {
            ServerMoment post = POSTS.get(postId);
            if (post == null) {
                return;
            }
            var name = sender.getGameProfile().getName();
            // Removes the name if it is present, otherwise adds it while fewer than 20 likes
            // exist. A new like on a post that already has 20 changes nothing, but the post is
            // still rebroadcast.
            if (!post.likes().remove(name) && post.likes().size() < MAX_LIKES) {
                post.likes().add(name);
            }
            updated = post;
        }
        // Op 1 marks an update that leaves out the image, so an unchanged PNG is not sent again.
        PhoneMomentsStatePayload state = new PhoneMomentsStatePayload(1, updated.id(), updated.author(),
                updated.text(), null, updated.time(), joinLikes(updated));
        broadcast(sender, state);
    }

    private static PhoneMomentsStatePayload toState(ServerMoment post) {
        return new PhoneMomentsStatePayload(0, post.id(), post.author(), post.text(), post.png(),
                post.time(), joinLikes(post));
    }

    private static String joinLikes(ServerMoment post) {
        // Names are joined with "|" in the order they liked.
        return String.join("|", post.likes());
    }

    private static void broadcast(ServerPlayer sender, PhoneMomentsStatePayload state) {
        // The sender is included, so its own client gets the result from the server as well.
        for (ServerPlayer player : sender.server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, state);
        }
    }

    private static void handleState(PhoneMomentsStatePayload payload, IPayloadContext context) {
        // On the client, payloads are only queued here. Screens pick them up by polling the inbox.
        context.enqueueWork(() -> PhoneMomentsClientInbox.offer(payload));
    }
}
