/*
 * Registers the phone's open key and, on each client tick, drains the payload inboxes it polls
 * into the phone apps in a fixed order. It also drops connection-bound data when there is no
 * connection and advances alarms, pending camera capture and font warm-up. Last, it opens the
 * phone on a key press or for first-time setup. open() requires the phone item in the player's
 * inventory and sends the server sync requests only when no setup step is shown first.
 * setupPromptedFor makes the automatic setup prompt fire once per player id until the player is
 * gone.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class PhoneClient {
    /**
     * Bound to G by default under the UI category; presses are read once per tick in onClientTick.
     */
    private static final KeyMapping OPEN_KEY = new KeyMapping(
            "key.em_electronics_mod.open_phone",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.ui");

    /**
     * Id of the player for whom open() last showed setup first; cleared whenever there is no
     * player, so rejoining can trigger the automatic prompt again.
     */
    private static UUID setupPromptedFor;

    private PhoneClient() {
    }

    /**
     * Installs open() as the hook target during key registration, so PhoneClientHooks.open() stops
     * being a no-op from then on.
     */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        PhoneChromiumBridge.configureSecureBrowsing();
        PhoneClientHooks.install(PhoneClient::open);
        event.register(OPEN_KEY);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Computed once per tick and reused for both settings binding and the open check below.
        boolean hasPhone = hasPhone(mc);
        if (mc.player == null) {
            setupPromptedFor = null;
        } else if (hasPhone) {
            PhoneScreen.bindPersonalSettings(mc.player.getUUID());
        }
        if (mc.getConnection() == null) {
            ParcelLockerClient.clear();
        }
        PhoneGameStatePayload payload;
        // Each loop polls until the inbox returns null, so every payload queued since the last
        // tick is applied now, before the pending drains and ticks that follow.
        while ((payload = PhoneGameClientInbox.poll()) != null) {
            receiveGamePayload(payload);
        }
        PhoneChatStatePayload chatPayload;
        while ((chatPayload = PhoneChatClientInbox.poll()) != null) {
            PhoneWechatApp.receiveWechatChat(chatPayload);
        }
        PhoneChannelStatePayload channelMsg;
        while ((channelMsg = PhoneChannelClientInbox.pollMessage()) != null) {
            PhoneWechatApp.receiveWechatChannel(channelMsg);
        }
        PhoneChannelCreatedStatePayload chanCreated;
        while ((chanCreated = PhoneChannelClientInbox.pollCreated()) != null) {
            PhoneWechatApp.receiveWechatChannelCreated(chanCreated);
        }
        PhoneWorkshopStatePayload workshopPayload;
        while ((workshopPayload = PhoneWorkshopClientInbox.poll()) != null) {
            PhoneScreen.applyWorkshopPayload(workshopPayload);
        }
        PhoneProfileStatePayload profilePayload;
        while ((profilePayload = PhoneProfileClientInbox.poll()) != null) {
            PhoneWechatApp.applyRemoteProfile(profilePayload);
        }
        PhoneStickerStatePayload stickerPayload;
        while ((stickerPayload = PhoneStickerClientInbox.poll()) != null) {
            PhoneStickers.deliverReceived(stickerPayload);
        }
        PhoneAirDropStatePayload airDropPayload;
        while ((airDropPayload = PhoneAirDropClientInbox.poll()) != null) {
            PhoneAirDropClient.deliver(airDropPayload);
        }
        PhoneMomentsStatePayload momentsPayload;
        while ((momentsPayload = PhoneMomentsClientInbox.poll()) != null) {
            PhoneWechatApp.receiveMoments(momentsPayload);
        }
        // 断线后清空已请求的朋友圈数据。
        if (mc.getConnection() == null && PhoneWechatApp.momentsFeedRequested) {
            PhoneWechatApp.clearMomentsFeed();
        }
        // Runs after all inboxes are emptied, so these steps see this tick's received state.
        PhoneWechatApp.tickProfileSync();
        PhoneWechatApp.drainPendingWechatMessages();
        PhoneWechatApp.drainPendingChannelMessages();
        PhoneWechatApp.drainPendingChannelCreated();
        PhoneScreen.tickPendingCameraCapture();
        PhoneAlarms.tick(mc);
        // 字体预热：每 tick 栅格化一小批 glyph。
        PhoneFontWarmup.tick(mc);
        // The click is consumed even when the phone cannot open, so a press made while another
        // screen is open or without a phone does not open it on a later tick.
        boolean openRequested = OPEN_KEY.consumeClick();
        // hasPhone already implies mc.player is non-null, so getUUID below is reached only with a
        // player.
        if (mc.screen == null && hasPhone) {
            UUID playerId = mc.player.getUUID();
            // Example: if setup is still needed and setupPromptedFor equals this id, closing the
            // setup screen does not reopen it; a null or different id prompts again.
            if (openRequested || (PhoneScreen.needsSetup() && !playerId.equals(setupPromptedFor))) {
                open();
            }
        }
    }

    /**
     * Matches any inventory stack holding the registered phone item.
     */
    private static boolean hasPhone(Minecraft mc) {
        return mc.player != null
                && mc.player.getInventory().contains(stack -> stack.is(GeneratedMod.PHONE.get()));
    }

    /**
     * Also reached through PhoneClientHooks.open(); does nothing without a phone in the inventory.
     */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        if (!hasPhone(mc)) {
            return;
        }
        UUID playerId = mc.player.getUUID();
        PhoneScreen.bindPersonalSettings(playerId);
        PhoneScreen screen = new PhoneScreen();
        screen.lockForOpen();
        boolean setupFirst = screen.preparePersonalOpen();
        // Recording the id here keeps onClientTick from reopening setup every tick after the
        // player closes it.
        if (setupFirst) {
            setupPromptedFor = playerId;
        }
        mc.setScreen(screen);
        // Sync is sent after the screen is set, and skipped while setup is shown first.
        if (!setupFirst) {
            syncOpenedPhone();
        }
    }

    /**
     * Returns without sending when there is no connection; otherwise requests game and workshop
     * state, reports the current AirDrop mode and the flashlight as 1 for on or 0 for off, then
     * loads and pushes the player's own profile.
     */
    static void syncOpenedPhone() {
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        PacketDistributor.sendToServer(new PhoneGameActionPayload("sync", "", "", 0, 0, 0, 0));
        PacketDistributor.sendToServer(new PhoneWorkshopActionPayload("sync", "", ""));
        PacketDistributor.sendToServer(new PhoneAirDropActionPayload(PhoneScreen.currentAirDropMode(), "", "", null));
        // 把当前手电状态告诉服务端。
        PacketDistributor.sendToServer(new PhoneGameActionPayload("flash", "", "",
                PhoneScreen.flashlightOn ? 1 : 0, 0, 0, 0));
        // 确保本人资料已加载，并推送给服务端。
        PhoneWechatApp.ensureOwnProfileLoaded();
        PhoneWechatApp.pushOwnProfile();
    }

    /**
     * Delegates directly; public so callers outside the tick loop can apply a game payload.
     */
    public static void receiveGamePayload(PhoneGameStatePayload payload) {
        PhoneScreen.applyGamePayload(payload);
    }
}
