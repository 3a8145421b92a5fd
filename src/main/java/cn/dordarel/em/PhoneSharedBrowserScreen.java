/*
 * Client browser screen that follows and publishes the shared address. The static lastSyncedUrl
 * outlives any one screen, so a newly opened screen starts on the last address received or
 * visited. receiveState updates that address and moves the open screen, while onNavigated sends
 * this client's own navigations to the server.
 */
package cn.dordarel.em;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PhoneSharedBrowserScreen extends PhoneEdgeBrowserScreen {
    private static final ResourceLocation PHONE_FONT =
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "lxgw_wenkai");

    private static volatile String lastSyncedUrl = "";

    private boolean suppressEcho;

    public PhoneSharedBrowserScreen(PhoneScreen phoneScreen) {
        super(phoneScreen, lastSyncedUrl);
    }

    static void receiveState(String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        lastSyncedUrl = url.strip();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof PhoneSharedBrowserScreen screen) {
            screen.followSyncedUrl();
        }
    }

    private void followSyncedUrl() {
        String url = lastSyncedUrl;
        // Skipping an address that is already shown avoids reloading the page when the server's
        // broadcast returns this client's own navigation.
        if (url.isBlank() || url.equals(currentAddress())) {
            return;
        }
        // Navigating to a synced address must not be sent back to the server
        suppressEcho = true;
        navigate(url, false);
        suppressEcho = false;
    }

    @Override
    protected void onNavigated(String url) {
        if (suppressEcho) {
            return;
        }
        lastSyncedUrl = url;
        // Longer addresses are kept locally but never sent.
        if (url.length() > 512) {
            return;
        }
        PacketDistributor.sendToServer(new PhoneSharedBrowserActionPayload(0, url));
    }

}
