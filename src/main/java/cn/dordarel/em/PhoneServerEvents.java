package cn.dordarel.em;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Registered automatically on the game event bus for the mod id, so no manual listener
 * registration is needed.
 */
@EventBusSubscriber(modid = "em_electronics_mod")
public final class PhoneServerEvents {
    private PhoneServerEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players are handled; the same instanceof check guards login below.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout tears down the player's phone game session and parcel-locker state in this
            // order.
            PhoneGameNetwork.disconnect(player);
            ParcelLockerNetwork.logout(player);
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Runs once the server has started, when the parcel locker saved data for that server can
        // be loaded and the saved players imported.
        ParcelLockerData.get(event.getServer()).importSavedPlayers(event.getServer());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Each login is handed to the parcel locker network and the shared browser.
            ParcelLockerNetwork.login(player);
            PhoneSharedBrowserNetwork.onPlayerJoin(player);
        }
    }
}
