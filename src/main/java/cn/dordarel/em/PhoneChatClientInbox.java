/*
 * Keeps received direct-chat payloads in a concurrent FIFO queue. The network handler offers them,
 * and poll returns null once the queue is empty.
 */
package cn.dordarel.em;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PhoneChatClientInbox {
    private static final Queue<PhoneChatStatePayload> PENDING = new ConcurrentLinkedQueue<>();

    private PhoneChatClientInbox() {
    }

    public static void offer(PhoneChatStatePayload payload) {
        PENDING.offer(payload);
    }

    public static PhoneChatStatePayload poll() {
        return PENDING.poll();
    }
}
