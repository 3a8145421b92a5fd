/*
 * Thread-safe queue that hands received sticker states from the network handler to client code
 * that polls them later; poll returns null when the queue is empty.
 */
package cn.dordarel.em;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PhoneStickerClientInbox {
    private static final Queue<PhoneStickerStatePayload> PENDING = new ConcurrentLinkedQueue<>();

    private PhoneStickerClientInbox() {
    }

    public static void offer(PhoneStickerStatePayload payload) {
        PENDING.offer(payload);
    }

    public static PhoneStickerStatePayload poll() {
        return PENDING.poll();
    }
}
