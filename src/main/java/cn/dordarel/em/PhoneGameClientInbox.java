/*
 * Lets one thread offer game state payloads and another poll them in arrival order; poll returns
 * null when nothing is pending.
 */
package cn.dordarel.em;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PhoneGameClientInbox {
    private static final Queue<PhoneGameStatePayload> PENDING = new ConcurrentLinkedQueue<>();

    private PhoneGameClientInbox() {
    }

    public static void offer(PhoneGameStatePayload state) {
        PENDING.offer(state);
    }

    public static PhoneGameStatePayload poll() {
        return PENDING.poll();
    }
}
