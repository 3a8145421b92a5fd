/*
 * Concurrent queue that holds workshop state payloads until client code polls them; poll returns
 * null when nothing is waiting.
 */
package cn.dordarel.em;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PhoneWorkshopClientInbox {
    private static final Queue<PhoneWorkshopStatePayload> PENDING = new ConcurrentLinkedQueue<>();

    private PhoneWorkshopClientInbox() {
    }

    public static void offer(PhoneWorkshopStatePayload payload) {
        PENDING.offer(payload);
    }

    public static PhoneWorkshopStatePayload poll() {
        return PENDING.poll();
    }
}
