package cn.dordarel.em;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Queue of Moments updates received from the server, waiting to be picked up on the client. */
public final class PhoneMomentsClientInbox {
    /**
     * A concurrent queue lets offer and poll run on different threads without extra locking.
     */
    private static final Queue<PhoneMomentsStatePayload> PENDING = new ConcurrentLinkedQueue<>();

    private PhoneMomentsClientInbox() {
    }

    public static void offer(PhoneMomentsStatePayload payload) {
        PENDING.offer(payload);
    }

    public static PhoneMomentsStatePayload poll() {
        // Returns null when nothing is pending.
        return PENDING.poll();
    }
}
