/*
 * Registers a client-side mod event subscriber that forwards every post-tick client event to
 * PhoneClient.onClientTick.
 */
package cn.dordarel.em;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "em_electronics_mod", value = Dist.CLIENT)
public final class PhoneGameEvents {
    private PhoneGameEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        PhoneClient.onClientTick(event);
    }
}
