package cn.dordarel.em;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues received profile state payloads until the phone screen polls them.
 */
public final class PhoneProfileClientInbox {
    /**
     * A concurrent queue lets payloads be offered and polled from different threads. poll returns
     * null when the queue is empty.
     */
    private static final Queue<PhoneProfileStatePayload> PENDING = new ConcurrentLinkedQueue<>();

    private PhoneProfileClientInbox() { }

    public static void offer(PhoneProfileStatePayload payload) {
        PENDING.offer(payload);
    }

    public static PhoneProfileStatePayload poll() {
        return PENDING.poll();
    }
}
