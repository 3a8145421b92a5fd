/*
 * Registers every phone, parcel locker, vending and elevator network class's payloads when the mod
 * bus fires the payload-registration event, by passing that one event to each class's register
 * method.
 */
package cn.dordarel.em;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "em_electronics_mod", bus = EventBusSubscriber.Bus.MOD)
public final class PhoneNetworkModEvents {
    private PhoneNetworkModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        PhoneGameNetwork.register(event);
        PhoneChatNetwork.register(event);
        PhoneWorkshopNetwork.register(event);
        PhoneChannelNetwork.register(event);
        PhoneProfileNetwork.register(event);
        PhoneStickerNetwork.register(event);
        PhoneAirDropNetwork.register(event);
        PhoneMomentsNetwork.register(event);
        PhoneSharedBrowserNetwork.register(event);
        ParcelLockerNetwork.register(event);
        VendingNetwork.register(event);
        ElevatorNetwork.register(event);
    }
}
