/*
 * Thread-safe queue that hands AirDrop state packets from the network handler to whatever code
 * polls them later, in arrival order; poll returns null when it is empty.
 */
package cn.dordarel.em;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PhoneAirDropClientInbox {
    private static final Queue<PhoneAirDropStatePayload> PENDING = new ConcurrentLinkedQueue<>();
    private PhoneAirDropClientInbox() {}
    public static void offer(PhoneAirDropStatePayload payload) { PENDING.offer(payload); }
    public static PhoneAirDropStatePayload poll() { return PENDING.poll(); }
}
