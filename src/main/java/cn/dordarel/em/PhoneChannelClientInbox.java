package cn.dordarel.em;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Client-side queues for channel payloads received from the network. */
public final class PhoneChannelClientInbox {

    /**
     * Concurrent queues let the network thread offer while the client thread polls. Payloads come
     * out in arrival order.
     */
    private static final Queue<PhoneChannelStatePayload> MESSAGES = new ConcurrentLinkedQueue<>();
    private static final Queue<PhoneChannelCreatedStatePayload> CREATED = new ConcurrentLinkedQueue<>();

    private PhoneChannelClientInbox() {
    }

    /** Queues a state payload; safe from any thread. */
    public static void offerMessage(PhoneChannelStatePayload payload) {
        MESSAGES.offer(payload);
    }

    /** Removes the next queued state payload, or returns null when none is queued. */
    public static PhoneChannelStatePayload pollMessage() {
        return MESSAGES.poll();
    }

    /**
     * Same hand-over as offerMessage, for channel-created payloads.
     */
    public static void offerCreated(PhoneChannelCreatedStatePayload payload) {
        CREATED.offer(payload);
    }

    /**
     * Returns null when nothing is queued.
     */
    public static PhoneChannelCreatedStatePayload pollCreated() {
        return CREATED.poll();
    }
}
