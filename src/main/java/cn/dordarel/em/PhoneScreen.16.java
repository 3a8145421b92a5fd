package cn.dordarel.em;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class PhoneScreen extends Screen {
    /**
     * The default font is 5, and loading falls back to it in several cases.
     */
    static int selectedFont = 5;
    /**
     * -1 means no wallpaper is being previewed. Esc resets the preview to -1, and Enter applies
     * it.
     */
    private int wallpaperPreview = -1;

    private static int widgetsPage = 0;
    private static boolean homeClockWidget = true;

    private static final List<WorkshopApp> WORKSHOP_APPS = new ArrayList<>();

    private static boolean settingsLoaded;

    static boolean englishLanguage;
    private static boolean chessInstalled;
    private static boolean gomokuInstalled;
    private static boolean wechatInstalled;
    private static boolean ludoInstalled;
    private static boolean edgeInstalled;
    private static boolean goInstalled;
    private static boolean douDizhuInstalled;
    private static boolean sharedBrowserInstalled;
    private static String password = "";
    static int wallpaperIndex = 0;
    private static String virtualAccountName = "";
    private static String virtualAccountSalt = "";
    private static String virtualAccountPinHash = "";
    private static boolean virtualAccountSignedIn;
    private static boolean airplaneMode;
    private static boolean wifiEnabled = true;
    private static boolean bluetoothEnabled = true;
    private static boolean cellularEnabled = true;
    private static boolean hotspotEnabled;
    static boolean largeText;
    static boolean reduceMotion;
    private static boolean standbyDisplay = true;
    static boolean lowPowerMode;
    static boolean rotationLocked;
    static boolean silentMode;
    static boolean flashlightOn;
    static int airDropMode;
    private static UUID legacySettingsOwner;
    private static String rememberedTarget = "";
    private static String rememberedMessage = "";
    static String gameNotice = "本地双人对弈 · 可从在线玩家中发起邀请";
    private static String incomingInviteGame = "";
    /**
     * 0 means no first Esc press is pending.
     */
    private long lastDizhuEscapeMillis;
    private long lastChessEscapeMillis;
    boolean dizhuLandscape;
    boolean chessLandscape;
    boolean goLandscape;

    private static final class WorkshopApp {
        private final String name;
        private final String description;
        private final String author;

        private WorkshopApp(String name, String description, String author) {
            this.name = name;
            this.description = description;
            this.author = author;
        }
    }

    enum Page {
        LOCK,
        PASSCODE,
        LOCK_CAMERA,
        HOME,
        SEARCH,
        CAMERA,
        CALCULATOR,
        MUSIC,
        CHAT,
        WEATHER,
        SETTINGS,
        ACCOUNT,
        SETTINGS_PROFILE,
        GENERAL,
        WALLPAPER,
        ACCESSIBILITY,
        STANDBY,
        BATTERY,
        PASSWORD,
        STORE,
        WORKSHOP,
        CUSTOM_APP,
        CHESS,
        GOMOKU,
        WECHAT_LOGIN,
        LUDO,
        EDGE,
        GO,
        DOU_DIZHU,
        PHOTO_PICKER,
        PHOTO_CROP,
        ALARM,
        SHARED_BROWSING,
        GALLERY,
        PARCELS,
        VENDING
    }

    Page page = Page.LOCK;
    private String entered = "";
    private EditBox chatBox;
    EditBox wechatBox;
    EditBox momentsBox;
    private EditBox channelNameBox;
    private final PhoneNotificationShade notificationShade = new PhoneNotificationShade();
    private final PhoneGallery gallery = new PhoneGallery();
    private int shakeTicks;
    int transitionTicks;
    private static final List<RecentApp> RECENTS = new ArrayList<>();
    private static Page trackedPage;
    private boolean recentsOpen;
    private float recentsScroll;
    private float recentsScrollTarget;
    private boolean appCloseActive;
    private long appCloseStartedAt;
    private static float screenBrightness = 1.0F;
    private long appTransitionStartedAt;
    boolean appTransitionActive;
    private long swapAnimationStartedAt;
    /**
     * -1 marks no swap in progress. tick resets these 210 ms after the swap starts.
     */
    private int swapAppA = -1;
    private int swapAppB = -1;
    private int swapFromSlot = -1;
    private int swapToSlot = -1;
    private int rippleTicks;
    private PhoneSetup setup;

    private record SearchDestination(int app, String name, PhoneGlass.Icon icon, int rank) {}

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While setup is running, it takes every key before any other handling.
        if (setup != null) { setup.key(this, keyCode); return true; }
        // Locked pages consume every key. Esc on the passcode page returns to the lock screen
        // instead of closing.
        if (isLockedPage()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { if (page == Page.LOCK) onClose(); else lockForOpen(); }
            else if (page == Page.LOCK && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) beginUnlock(false);
            else if (page == Page.PASSCODE && keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9 && entered.length() < 4) { entered += Character.toString((char)keyCode); if (entered.length() == 4) verifyPassword(); }
            return true;
        }
        // The open notification shade swallows keys unless an invite is pending. A pending invite
        // must stay reachable by Esc.
        if (notificationShade.active() && incomingInviteGame.isEmpty()) { if (keyCode == GLFW.GLFW_KEY_ESCAPE) notificationShade.close(); return true; }
        if (page == Page.SEARCH && !recentsOpen && !ccInteractive() && incomingInviteGame.isEmpty() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            List<SearchDestination> results = homeSearchResults();
            if (!results.isEmpty()) openSearchDestination(results.getFirst(), 0);
            return true;
        }
        if (page == Page.WALLPAPER && wallpaperPreview >= 0 && !recentsOpen && !ccInteractive() && incomingInviteGame.isEmpty()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) wallpaperPreview = -1;
            else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) applyWallpaperPreview();
            return true;
        }
        // 从相册进入的裁剪页按 Esc 返回上一页。
        if (page == Page.PHOTO_CROP && keyCode == GLFW.GLFW_KEY_ESCAPE
                && PhonePhotoStudio.photoReturnPage == Page.GALLERY
                && !recentsOpen && !ccInteractive() && incomingInviteGame.isEmpty()) {
            navigateBackFromPage();
            return true;
        }
        if (page == Page.GALLERY && !recentsOpen && !ccInteractive() && incomingInviteGame.isEmpty()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                gallery.back(this);
                return true;
            }
            if (!appCloseActive && (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT)
                    && gallery.step(this, keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 1)) return true;
        }
        // This Esc chain is ordered: control center, recents, overlays, then landscape games, then
        // invite, picker and page back.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && ccInteractive()) { setControlCenterOpen(false); return true; }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && recentsOpen) { closeRecents(); return true; }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // The timers are cleared so that an Esc that only closed an overlay does not count as
            // the first of a double press.
            if (landscapeInvitePickerOpen()) { closeInvitePicker(); lastChessEscapeMillis = 0L; lastDizhuEscapeMillis = 0L; return true; }
            if (PhoneGameStats.openGame != null) { PhoneGameStats.close(); lastChessEscapeMillis = 0L; lastDizhuEscapeMillis = 0L; return true; }
            if (goLandscape) {
                long now = Util.getMillis();
                // Esc must be pressed twice within 500 ms to leave a landscape game. Go and chess
                // share lastChessEscapeMillis. A first press only records the time and shows the
                // hint.
                if (now - lastChessEscapeMillis <= 500L) {
                    lastChessEscapeMillis = 0L;
                    if (isRemoteGame("go")) sendAction("leave", "go", "", 0, 0, 0, 0);
                    goLandscape = false;
                    page = Page.HOME;
                    rebuildInputs();
                } else {
                    lastChessEscapeMillis = now;
                    gameNotice = "再次按 Esc 返回手机界面";
                }
                return true;
            }
            if (chessLandscape) {
                long now = Util.getMillis();
                if (now - lastChessEscapeMillis <= 500L) {
                    lastChessEscapeMillis = 0L;
                    if (isRemoteGame("chess")) sendAction("leave", "chess", "", 0, 0, 0, 0);
                    chessLandscape = false;
                    page = Page.HOME;
                    rebuildInputs();
                } else {
                    lastChessEscapeMillis = now;
                    gameNotice = "再次按 Esc 返回手机界面";
                }
                return true;
            }
            if (page == Page.DOU_DIZHU) {
                long now = Util.getMillis();
                if (now - lastDizhuEscapeMillis <= 500L) {
                    lastDizhuEscapeMillis = 0L;
                    // Dou Dizhu always sends leave. Go and chess send it only for remote games.
                    sendAction("leave", "dou_dizhu", "", 0, 0, 0, 0);
                    dizhuLandscape = false;
                    page = Page.HOME;
                    rebuildInputs();
                } else {
                    lastDizhuEscapeMillis = now;
                    PhoneDizhuGame.dizhuNotice = "再次按 Esc 返回手机界面";
                }
                return true;
            }
            if (!incomingInviteGame.isEmpty()) declineInvite();
            else if (invitePickerOpen()) closeInvitePicker();
            else if (page == Page.HOME || page == Page.LOCK) onClose(); else navigateBackFromPage();
            return true;
        }
        if (page == Page.CHAT && keyCode == GLFW.GLFW_KEY_ENTER && chatBox != null && !chatBox.getValue().isBlank() && !rememberedTarget.isBlank() && minecraft.getConnection() != null) {
            // 发送前校验网络
            if (!phoneHasNetwork()) { showToast(text("无网络：请打开 Wi-Fi 或蜂窝数据", "No network")); return true; }
            PacketDistributor.sendToServer(new PhoneChatActionPayload(rememberedTarget, chatBox.getValue()), new CustomPacketPayload[0]);
            rememberedMessage = "";
            chatBox.setValue("");
            return true;
        }
        if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0 && wechatBox != null && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && !wechatBox.getValue().isBlank()) {
            PhoneWechatApp.sendWechatMessage(this);
            return true;
        }
        if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatTab == 2 && momentsBox != null && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && !momentsBox.getValue().isBlank()) {
            PhoneWechatApp.postMoment(this);
            return true;
        }
        if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatTab == 1 && PhoneWechatApp.wechatCreatingChannel && channelNameBox != null && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && !channelNameBox.getValue().isBlank()) {
            PhoneWechatApp.createWechatChannel(this, PhoneWechatApp.wechatChannelName);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void tick() {
        super.tick();
        if (shakeTicks > 0) shakeTicks--;
        if (transitionTicks > 0) transitionTicks--;
        updateRecentsAnimation();
        // Reduced motion and low power finish the close animation on the next tick instead of
        // waiting 260 ms.
        if (appCloseActive && (reduceMotion || lowPowerMode || Util.getMillis() - appCloseStartedAt >= 260L)) finishAppClose();
        // trackedPage is static, so a reopened screen on the same page is not recorded again.
        if (page != trackedPage) { trackedPage = page; trackRecentPage(page); }
        // Walk backwards so that removing an entry does not shift entries still to be checked.
        for (int i = RECENTS.size() - 1; i >= 0; i--) if (!homeAppAvailable(RECENTS.get(i).app)) RECENTS.remove(i);
        // Keep the scroll position within the last recent entry. With 0 or 1 entries it pins to 0.
        if (recentsScroll > Math.max(0, RECENTS.size() - 1)) recentsScroll = recentsScrollTarget = Math.max(0, RECENTS.size() - 1);

        // 跨应用转场完成后再真正切换内容。
        if (appTransitionActive && Util.getMillis() - appTransitionStartedAt >= 230L) {
            appTransitionActive = false;
            if (page == Page.EDGE) {
                minecraft.setScreen(new PhoneChromiumBrowserScreen(this, "https://www.bing.com/", "浏览器"));
                return;
            }
            if (page == Page.SHARED_BROWSING) {
                minecraft.setScreen(new PhoneSharedBrowserScreen(this));
                return;
            }
            rebuildInputs();
        }
        // 交换动画结束后清理状态。
        if (swapAnimationStartedAt != 0L && Util.getMillis() - swapAnimationStartedAt >= 210L) { swapAnimationStartedAt = 0L; swapAppA = -1; swapAppB = -1; swapFromSlot = -1; swapToSlot = -1; }
        if (rippleTicks > 0) rippleTicks--;
        if (chatBox != null) rememberedMessage = chatBox.getValue();
        PhoneWechatApp.flushWechatScrollPersist();
    }

    /**
     * Coming back from a browser screen always lands on home with no pending transition. Widgets
     * are cleared for the rebuild.
     */
    void restoreAfterBrowser() {
        page = Page.HOME;
        appTransitionActive = false;
        transitionTicks = 5;
        clearWidgets();
    }

    @Override
    public void removed() {
        gallery.reset(this);
        // The crop source is released only when the screen goes away while still on the crop page.
        if (page == Page.PHOTO_CROP) PhonePhotoStudio.releaseCropSource();
        super.removed();
    }

    @Override
    public void onClose() {
        PhoneWechatApp.wechatScrollFlushAt = 0L;
        saveLocalState();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the phone is open.
        return false;
    }

    static void loadLocalState() {
        if (settingsLoaded) return;
        // The flag is set before reading, so a failed or partial read is not retried in this
        // session.
        settingsLoaded = true;
        Path path = settingsPath();
        // With no settings file, only the home pages are initialised. Every other setting keeps
        // its field default.
        if (!Files.isRegularFile(path)) {
            loadHomePages("");
            reconcileHomePages();
            return;
        }
        Properties values = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            values.load(reader);
            chessInstalled = Boolean.parseBoolean(values.getProperty("chessInstalled", "false"));
            gomokuInstalled = Boolean.parseBoolean(values.getProperty("gomokuInstalled", "false"));
            wechatInstalled = Boolean.parseBoolean(values.getProperty("wechatInstalled", "false"));
            ludoInstalled = Boolean.parseBoolean(values.getProperty("ludoInstalled", "false"));
            edgeInstalled = Boolean.parseBoolean(values.getProperty("edgeInstalled", "false"));
            goInstalled = Boolean.parseBoolean(values.getProperty("goInstalled", "false"));
            douDizhuInstalled = Boolean.parseBoolean(values.getProperty("douDizhuInstalled", "false"));
            sharedBrowserInstalled = Boolean.parseBoolean(values.getProperty("sharedBrowserInstalled", "false"));
            // 字体设置：优先按键名读取，其次迁移旧版的数字编号。
            String fontKey = values.getProperty("selectedFont3", "").strip();
            int byKey = fontKeyIndex(fontKey);
            if (byKey >= 0) {
                // A resolved key of 0 is still replaced by 5 until glassStyleSeen is true.
                selectedFont = byKey == 0 && !Boolean.parseBoolean(values.getProperty("glassStyleSeen", "false")) ? 5 : byKey;
            } else {
                String fontNew = values.getProperty("selectedFont2", "");
                if (!fontNew.isEmpty()) {
                    // Old selectedFont2 values are read modulo 4: 0 becomes 1, 1 becomes 2, 3
                    // becomes 4, and 2 becomes 5. An unparsable value falls back to 2 and so also
                    // becomes 5.
                    selectedFont = switch (Math.floorMod(parseIntOrDefault(fontNew, 2), 4)) {
                        case 0 -> 1;
                        case 1 -> 2;
                        case 3 -> 4;
                        default -> 5;
                    };
                } else if (Boolean.parseBoolean(values.getProperty("fontWenkaiMigrated", "false"))) {
                    // Only used after fontWenkaiMigrated. The stored number is wrapped into 0..4,
                    // so 7 becomes 2.
                    selectedFont = Math.floorMod(parseIntOrDefault(values.getProperty("selectedFont", "3"), 3), 5);
                } else {
                    selectedFont = 5;
                }
            }
            // Font 3 is not kept until clearFontStyleSeen is recorded; until then it becomes 5.
            if (selectedFont == 3 && !Boolean.parseBoolean(values.getProperty("clearFontStyleSeen", "false"))) selectedFont = 5;
            password = values.getProperty("password", "");
            try {
                // A missing key gives an empty string, which UUID.fromString rejects, so the owner
                // becomes null.
                legacySettingsOwner = UUID.fromString(values.getProperty("legacySettingsOwner", ""));
            } catch (IllegalArgumentException ignored) {
                legacySettingsOwner = null;
            }
            virtualAccountName = values.getProperty("virtualAccountName", "").strip();
            virtualAccountSalt = values.getProperty("virtualAccountSalt", "");
            virtualAccountPinHash = values.getProperty("virtualAccountPinHash", "");
            virtualAccountSignedIn = Boolean.parseBoolean(values.getProperty("virtualAccountSignedIn", "false"));
            airplaneMode = Boolean.parseBoolean(values.getProperty("airplaneMode", "false"));
            wifiEnabled = Boolean.parseBoolean(values.getProperty("wifiEnabled", "true"));
            bluetoothEnabled = Boolean.parseBoolean(values.getProperty("bluetoothEnabled", "true"));
            cellularEnabled = Boolean.parseBoolean(values.getProperty("cellularEnabled", "true"));
            hotspotEnabled = Boolean.parseBoolean(values.getProperty("hotspotEnabled", "false"));
            largeText = Boolean.parseBoolean(values.getProperty("largeText", "false"));
            PhoneTheme.highContrastText = Boolean.parseBoolean(values.getProperty("highContrastText", "true"));
            homeClockWidget = Boolean.parseBoolean(values.getProperty("homeClockWidget", "false"));
            reduceMotion = Boolean.parseBoolean(values.getProperty("reduceMotion", "false"));
            standbyDisplay = Boolean.parseBoolean(values.getProperty("standbyDisplay", "true"));
            lowPowerMode = Boolean.parseBoolean(values.getProperty("lowPowerMode", "false"));
            PhoneTheme.dark = Boolean.parseBoolean(values.getProperty("darkMode", "false"));
            // Brightness is stored as a percent and clamped to 0.35..1.0. 60 gives 0.6, 10 gives
            // 0.35, and 150 gives 1.0.
            screenBrightness = Math.max(0.35F, Math.min(1.0F, parseIntOrDefault(values.getProperty("screenBrightness", "100"), 100) / 100.0F));
            rotationLocked = Boolean.parseBoolean(values.getProperty("rotationLocked", "false"));
            silentMode = Boolean.parseBoolean(values.getProperty("silentMode", "false"));
            flashlightOn = Boolean.parseBoolean(values.getProperty("flashlightOn", "false"));
            // Any positive stored mode becomes 1. Zero, negative or unparsable values become 0.
            airDropMode = parseIntOrDefault(values.getProperty("airDropMode", "0"), 0) > 0 ? 1 : 0;
            PhoneMusicPlayer.mediaVolume = Math.max(0.0F, Math.min(1.0F, parseIntOrDefault(values.getProperty("mediaVolume", "80"), 80) / 100.0F));
            // Media mute always follows silent mode after loading, whatever was saved.
            PhoneMusicPlayer.mediaMuted = silentMode;
            englishLanguage = Boolean.parseBoolean(values.getProperty("englishLanguage", "false"));
            PhoneWechatApp.wechatNick = values.getProperty("wechatNick", "").strip();
            wallpaperIndex = Math.max(0, parseIntOrDefault(values.getProperty("wallpaper", "0"), 0));
            // 旧版壁纸编号整体后移 3 位。
            if (values.containsKey("wallpaper") && !Boolean.parseBoolean(values.getProperty("wallpaperCollection2", "false"))) {
                // Legacy wallpaper numbers move up by 3 unless wallpaperCollection2 is set; a
                // stored 2 becomes 5. The min() caps at Integer.MAX_VALUE minus 3, so adding 3
                // cannot overflow.
                wallpaperIndex = Math.min(wallpaperIndex, 2147483644) + 3;
            }
            // A non-empty passcode that is not exactly four digits is replaced with 1234. An empty
            // value is left as is.
            if (!password.matches("[0-9]{4}") && !password.isEmpty()) password = "1234";
            // If the stored account fails validation, all of its fields are cleared together, so
            // no half account remains.
            if (!validStoredVirtualAccount()) {
                virtualAccountName = "";
                virtualAccountSalt = "";
                virtualAccountPinHash = "";
                virtualAccountSignedIn = false;
            } else if (!hasVirtualAccount()) {
                virtualAccountSignedIn = false;
            }
            loadHomeOrder(values.getProperty("homeOrder", ""));
            PhoneWechatApp.loadWechatFriends(values.getProperty("wechatFriends", ""));
            PhoneWechatApp.loadWechatChannels(values.getProperty("wechatChannels", ""));
            PhoneWechatApp.loadWechatHistory(values.getProperty("wechatHistory", ""));
            PhoneWechatApp.loadWechatScrolls(values.getProperty("wechatScrolls", ""));
            PhoneWechatApp.wechatLastOpenConv = PhoneWechatApp.decodeWechatLastOpen(values.getProperty("wechatLastOpen", ""));
            PhoneWechatApp.loadGroupAvatars(values.getProperty("groupAvatars", ""));
            loadLocalWorkshopApps(values.getProperty("workshopApps", ""));
            loadInstalledWorkshopApps(values.getProperty("installedWorkshopApps", ""));
            loadHomePages(values.getProperty("homePages", ""));
            PhoneAlarms.decode(values.getProperty("alarms", ""));
            PhoneGameStats.decode(values.getProperty("gameStats", ""));
            PhoneChessGame.gomokuVsAi = Boolean.parseBoolean(values.getProperty("gomokuVsAi", "false"));
            loadHomeWidgets(values.getProperty("homeWidgets", ""));
            // The widget page is clamped to 0..7.
            widgetsPage = Math.max(0, Math.min(7, parseIntOrDefault(values.getProperty("homeWidgetsPage", "0"), 0)));
            reconcileHomePages();
        } catch (IOException ignored) {
            gameNotice = "本地手机设置读取失败，将使用默认值";
        }
    }

    /**
     * Entries are written as name~description~author and joined by '|'. Any '|' or '~' inside a
     * field becomes a space, so splitting restores the same three fields.
     */
    private static String encodeLocalWorkshopApps() {
        StringBuilder encoded = new StringBuilder();
        for (WorkshopApp app : WORKSHOP_APPS) {
            if (encoded.length() > 0) encoded.append('|');
            // Fields pass through trimWorkshopText with limits 24, 90 and 24, the same limits used
            // when loading.
            encoded.append(trimWorkshopText(app.name, 24).replace('|', ' ').replace('~', ' ')).append('~')
                    .append(trimWorkshopText(app.description, 90).replace('|', ' ').replace('~', ' ')).append('~')
                    .append(trimWorkshopText(app.author, 24).replace('|', ' ').replace('~', ' '));
        }
        return encoded.toString();
    }

    private static void loadLocalWorkshopApps(String encoded) {
        // Blank input keeps the current list. Only non-blank input replaces it.
        if (encoded == null || encoded.isBlank()) return;
        WORKSHOP_APPS.clear();
        // The -1 limit keeps empty trailing entries. They are then dropped because they do not
        // have three non-blank fields.
        for (String entry : encoded.split("\\|", -1)) {
            // With a limit of 3, any extra '~' stays inside the author field instead of adding a
            // fourth field.
            String[] fields = entry.split("~", 3);
            if (fields.length == 3 && !fields[0].isBlank() && !fields[1].isBlank() && !fields[2].isBlank()) {
                WORKSHOP_APPS.add(new WorkshopApp(trimWorkshopText(fields[0], 24), trimWorkshopText(fields[1], 90),
                        trimWorkshopText(fields[2], 24)));
                // At most 32 apps are loaded; later entries are ignored.
                if (WORKSHOP_APPS.size() >= 32) return;
            }
        }
    }

}
