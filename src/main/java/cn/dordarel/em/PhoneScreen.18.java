package cn.dordarel.em;
import java.util.Arrays;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Most phone state is static, so it outlives each PhoneScreen instance and can be changed by
 * network payloads while no screen is open.
 */
public final class PhoneScreen extends Screen {
    static final String DOU_DIZHU = "dou_dizhu";

    private static boolean chessInstalled;
    private static boolean gomokuInstalled;
    private static boolean ludoInstalled;
    private static boolean goInstalled;
    private static boolean douDizhuInstalled;
    private static boolean airplaneMode;
    private static boolean wifiEnabled = true;
    private static boolean bluetoothEnabled = true;
    private static boolean cellularEnabled = true;
    private static boolean hotspotEnabled;
    static boolean largeText;
    static boolean reduceMotion;
    static boolean lowPowerMode;
    static boolean rotationLocked;
    static boolean silentMode;
    static boolean flashlightOn;
    static int airDropMode;
    /**
     * An empty string means no remote game is active.
     */
    private static String activeRemoteGame = "";
    static String gameOpponent = "";
    private static int remoteTurn;
    static int gameMySide;
    static String gameNotice = "本地双人对弈 · 可从在线玩家中发起邀请";
    private static String incomingInviteGame = "";
    private static String incomingInvitePlayer = "";
    private static long incomingInviteAnimationStartedAt;
    boolean dizhuLandscape;
    boolean chessLandscape;
    boolean goLandscape;
    private static boolean invalidStateResyncPending;

    enum Page {
        LOCK, PASSCODE, LOCK_CAMERA, HOME, SEARCH, CAMERA, CALCULATOR, MUSIC, CHAT, WEATHER,
        SETTINGS, ACCOUNT, SETTINGS_PROFILE, GENERAL, WALLPAPER, ACCESSIBILITY, STANDBY, BATTERY,
        PASSWORD, STORE, WORKSHOP, CUSTOM_APP, CHESS, GOMOKU, WECHAT_LOGIN, LUDO, EDGE, GO, DOU_DIZHU,
        PHOTO_PICKER, PHOTO_CROP, ALARM, SHARED_BROWSING, GALLERY, PARCELS, VENDING
    }

    Page page = Page.LOCK;
    private final PhoneNotificationShade notificationShade = new PhoneNotificationShade();
    int transitionTicks;
    // ===== 控制中心 =====
    private boolean ccOpen;
    private float ccValue;
    private float ccTarget;
    private boolean ccPulling;          // 拉起面板的手势进行中
    private double ccPressY;
    private long ccPressMs;
    private boolean ccPanelDragging;    // 已打开状态下向上拖动收起
    private double ccPanelDragStartY;
    private float ccPanelDragBase;
    private int ccSliderWhich = -1;
    private int ccFeedbackSlider = -1;
    private long ccSliderReleasedAt;
    private static float screenBrightness = 1.0F;


    static void applyGamePayload(PhoneGameStatePayload payload) {
        // 接收端先确保本地持久状态已加载，再应用联机事件。
        loadLocalState();
        var minecraft = Minecraft.getInstance();
        // Ludo is refused here. An invite or state is answered with "leave", and a phone showing
        // the Ludo page goes back to HOME. The early return also skips the shared transition reset
        // at the end.
        if ("ludo".equals(payload.game())) {
            // 收到飞行棋邀请或状态时向服务端发送离开，并且不显示飞行棋界面。
            if ("invite".equals(payload.event()) || "state".equals(payload.event())) {
                sendAction("leave", "ludo", "", 0, 0, 0, 0);
            }
            if (minecraft.screen instanceof PhoneScreen screen && screen.page == Page.LUDO) {
                screen.page = Page.HOME;
                screen.rebuildInputs();
            }
            return;
        }
        switch (payload.event()) {
            case "invite" -> {
                incomingInviteGame = payload.game();
                incomingInvitePlayer = payload.player();
                incomingInviteAnimationStartedAt = Util.getMillis();
                gameNotice = payload.message();
                // 邀请通知进通知中心 + 聊天提示
                PhoneNotificationCenter.add(gameDisplayName(payload.game()),
                        payload.player() + " 邀请你对局", gameAppId(payload.game()));
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(Component.literal(payload.message()), false);
                }
                if (!silentMode) minecraft.getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.15F));
                // An invite pops the phone up only when no other screen is open and silent mode is
                // off. lockForOpen makes it open on the lock page.
                if (minecraft.screen == null && !silentMode) {
                    var screen = new PhoneScreen();
                    screen.lockForOpen();
                    minecraft.setScreen(screen);
                }
            }
            case "state" -> {
                // Dou dizhu state carries no board, so it skips decodeBoard and the validity
                // check. It sets transitionTicks to 0 and returns before the shared reset to 6.
                if (DOU_DIZHU.equals(payload.game())) {
                    PhoneDizhuGame.applyDizhuState(payload);
                    activeRemoteGame = payload.game();
                    gameOpponent = payload.player();
                    remoteTurn = payload.turn();
                    gameMySide = payload.side();
                    incomingInviteGame = "";
                    incomingInvitePlayer = "";
                    douDizhuInstalled = true;
                    saveLocalState();
                    // A game state always opens the phone when no screen is shown, even in silent
                    // mode. The page only switches when the open screen is not on a locked page.
                    if (minecraft.screen == null) {
                        var screen = new PhoneScreen();
                        screen.lockForOpen();
                        minecraft.setScreen(screen);
                    }
                    if (minecraft.screen instanceof PhoneScreen screen && !screen.isLockedPage()) {
                        screen.dizhuLandscape = !rotationLocked;
                        screen.page = Page.DOU_DIZHU;
                        screen.transitionTicks = 0;
                        screen.rebuildInputs();
                    }
                    return;
                }
                // Expected cell count for decodeBoard, chosen per game. Ludo returns before the
                // switch, so the fallback of 10 applies to any other game name.
                var expected = "chess".equals(payload.game()) ? 90
                        : "gomoku".equals(payload.game()) ? 225
                        : "go".equals(payload.game()) ? 361 : 10;
                var decoded = PhoneGameRules.decodeBoard(payload.board(), expected);
                // An invalid synchronized state keeps the current boards as they are. Only one
                // "sync" request is sent until a valid state clears the pending flag, so repeated
                // bad states do not flood the server.
                if (!PhoneGameRules.isValidSynchronizedState(payload.game(), decoded, payload.turn(), payload.side())) {
                    gameNotice = "收到异常棋局状态，已保留当前棋盘并请求重新同步";
                    if (minecraft.player != null) minecraft.player.displayClientMessage(phoneText(gameNotice), false);
                    if (!invalidStateResyncPending && minecraft.getConnection() != null) {
                        invalidStateResyncPending = true;
                        sendAction("sync", "", "", 0, 0, 0, 0);
                    }
                    return;
                }
                // A valid state ends the resync wait, so a later invalid state may request sync
                // again.
                invalidStateResyncPending = false;
                activeRemoteGame = payload.game();
                gameOpponent = payload.player();
                remoteTurn = payload.turn();
                gameMySide = payload.side();
                gameNotice = payload.message();
                incomingInviteGame = "";
                incomingInvitePlayer = "";
                // The board is being replaced, so the old selection would point at stale cells.
                PhoneChessGame.selectedChessX = -1;
                PhoneChessGame.selectedChessY = -1;
                if ("chess".equals(payload.game())) {
                    chessInstalled = true;
                    PhoneChessGame.markRemoteChessAnimation(decoded);
                    PhoneChessGame.chessBoard = decoded;
                } else if ("gomoku".equals(payload.game())) {
                    gomokuInstalled = true;
                    // The placement sound plays only when the stone count grew. A resync that
                    // removes stones or leaves the count the same stays silent.
                    var beforeStones = countStones(PhoneChessGame.gomokuBoard);
                    PhoneChessGame.gomokuBoard = decoded;
                    if (countStones(PhoneChessGame.gomokuBoard) > beforeStones) uiSound(SoundEvents.NOTE_BLOCK_HAT.value(), 1.05F, 0.6F);
                } else if ("go".equals(payload.game())) {
                    goInstalled = true;
                    var beforeStones = countStones(PhoneChessGame.goBoard);
                    PhoneChessGame.goBoard = decoded;
                    if (countStones(PhoneChessGame.goBoard) > beforeStones) uiSound(SoundEvents.NOTE_BLOCK_HAT.value(), 0.95F, 0.6F);
                } else {
                    ludoInstalled = true;
                    PhoneChessGame.ludoBoard = decoded;
                }
                saveLocalState();
                if (minecraft.screen == null) {
                    var screen = new PhoneScreen();
                    screen.lockForOpen();
                    minecraft.setScreen(screen);
                }
                if (minecraft.screen instanceof PhoneScreen screen && !screen.isLockedPage()) {
                    if ("chess".equals(payload.game())) {
                        screen.chessLandscape = !rotationLocked;
                        screen.goLandscape = false;
                        screen.page = Page.CHESS;
                    } else if ("go".equals(payload.game())) {
                        screen.goLandscape = !rotationLocked;
                        screen.chessLandscape = false;
                        screen.page = Page.GO;
                    } else screen.page = gamePage(payload.game());
                    screen.transitionTicks = 0;
                    screen.rebuildInputs();
                }
            }
            case "ended" -> {
                // The mirrors are cleared only when the ended game is the active one. The notice
                // and the return to HOME happen for any ended game.
                if (activeRemoteGame.equals(payload.game())) {
                // 清空对应游戏的客户端镜像。
                if ("chess".equals(payload.game())) { PhoneChessGame.chessBoard = PhoneGameRules.newChessBoard(); PhoneChessGame.localChessTurn = 1; }
                else if ("gomoku".equals(payload.game())) { PhoneChessGame.gomokuBoard = PhoneGameRules.newGomokuBoard(); PhoneChessGame.localGomokuTurn = 1; }
                else if ("ludo".equals(payload.game())) { PhoneChessGame.ludoBoard = PhoneGameRules.newLudoBoard(); PhoneChessGame.localLudoTurn = 1; }
                else { PhoneDizhuGame.dizhuHand.clear(); PhoneDizhuGame.dizhuSelected.clear(); PhoneDizhuGame.dizhuLastCards.clear(); PhoneDizhuGame.dizhuRoomSize = 1; PhoneDizhuGame.dizhuStarted = false; Arrays.fill(PhoneDizhuGame.dizhuPlayerCounts, 0); }
                activeRemoteGame = "";
                gameOpponent = "";
                remoteTurn = 0;
                gameMySide = 0;
                }
                gameNotice = payload.message();
                if (minecraft.screen instanceof PhoneScreen screen) {
                    if (DOU_DIZHU.equals(payload.game())) screen.dizhuLandscape = false;
                    if ("chess".equals(payload.game())) screen.chessLandscape = false;
                    if ("go".equals(payload.game())) screen.goLandscape = false;
                    if (!screen.isLockedPage()) screen.page = Page.HOME;
                }
            }
            // Idle resets the whole session, including any pending invite, no matter which game is
            // named.
            case "idle" -> {
                activeRemoteGame = "";
                gameOpponent = "";
                incomingInviteGame = "";
                incomingInvitePlayer = "";
                remoteTurn = 0;
                gameMySide = 0;
                PhoneDizhuGame.dizhuHand.clear();
                PhoneDizhuGame.dizhuSelected.clear();
                PhoneDizhuGame.dizhuLastCards.clear();
                PhoneDizhuGame.dizhuRoomSize = 1;
                PhoneDizhuGame.dizhuLandlord = -1;
                PhoneDizhuGame.dizhuTurn = -1;
                PhoneDizhuGame.dizhuMySeat = -1;
                PhoneDizhuGame.dizhuStarted = false;
                Arrays.fill(PhoneDizhuGame.dizhuPlayerCounts, 0);
                if (minecraft.screen instanceof PhoneScreen screen) {
                    if (DOU_DIZHU.equals(payload.game())) screen.dizhuLandscape = false;
                    if ("chess".equals(payload.game())) screen.chessLandscape = false;
                    if ("go".equals(payload.game())) screen.goLandscape = false;
                    if (!screen.isLockedPage()) screen.page = Page.HOME;
                }
            }
            case "notice" -> {
                gameNotice = payload.message();
                if (DOU_DIZHU.equals(payload.game())) {
                    PhoneDizhuGame.dizhuNotice = payload.message();
                    PhoneDizhuGame.dizhuSelected.clear();
                }
            }
        }
        // Every event that reaches here restarts the page transition at 6 ticks and rebuilds the
        // widgets.
        if (minecraft.screen instanceof PhoneScreen screen) {
            screen.transitionTicks = 6;
            screen.rebuildInputs();
        }
    }

    // ===== 控制中心绘制与交互 =====
    /** 命中矩形（y 相对面板上缘）。 */
    private record CcRect(int left, int top, int right, int bottom) {
        boolean hit(double x, double y) {
            // Half-open bounds: left and top are inside, right and bottom are outside.
            return x >= left && x < right && y >= top && y < bottom;
        }
        int centerX() { return (left + right) / 2; }
    }

    // 控制中心各区域的局部坐标
    private static final CcRect[] CC_SLIDERS = {new CcRect(20, 31, 163, 73), new CcRect(20, 79, 163, 121)};
    private static final int CC_TRACK_LEFT = 34;
    private static final int CC_TRACK_RIGHT = 149;
    private static final CcRect CC_MUTE = new CcRect(171, 31, 250, 121);
    private static final CcRect CC_MUSIC = new CcRect(20, 130, 128, 225);
    private static final CcRect CC_AIR = new CcRect(136, 130, 250, 225);
    private static final int CC_AIR_TOGGLE_BOTTOM = 165;
    private static final int[] CC_PLAY_CX = {42, 74, 106};
    private static final int CC_PLAY_CY = 203;
    private static final int CC_C_R = 14;
    private static final int CC_CONN_TOP = 234;
    private static final int CC_EXTRA_TOP = 280;
    private static final int CC_SHORT_Y = 342;
    private static final PhoneGlass.Icon[] CC_CONN_ICON = {
            PhoneGlass.Icon.PLANE, PhoneGlass.Icon.CELLULAR, PhoneGlass.Icon.WIFI, PhoneGlass.Icon.BLUETOOTH};
    private static final String[] CC_CONN_LABEL = {"飞行模式", "蜂窝数据", "Wi-Fi", "蓝牙"};
    private static final String[] CC_CONN_LABEL_EN = {"Airplane", "Cellular", "Wi-Fi", "Bluetooth"};
    private static final PhoneGlass.Icon[] CC_EXTRA_ICONS = {
            PhoneGlass.Icon.ROTATE, PhoneGlass.Icon.BRIGHTNESS, PhoneGlass.Icon.MOON, PhoneGlass.Icon.BATTERY, PhoneGlass.Icon.TEXT};
    private static final String[] CC_EXTRA_LABELS = {"旋转锁定", "手电筒", "深色模式", "低电量", "大号文字"};
    private static final String[] CC_EXTRA_LABELS_EN = {"Rotation", "Flashlight", "Dark mode", "Low power", "Large text"};
    /**
     * Maps each extra tile to a ccToggleSmall index. Index 1 (mute) is skipped because it has its
     * own tile.
     */
    private static final int[] CC_EXTRA_ACTIONS = {0, 2, 3, 4, 5};
    // -1 为"更多快捷方式"，切换到通知中心。
    private static final int[] CC_SHORTCUT_APPS = {-1, 0, 1, 4, 9, 11};

    private static CcRect ccGridTile(int index, int count, int top) {
        // Splits a 234-wide strip starting at x=20 into count columns, leaving a 4px gap on the
        // right of each; tiles are 41 high. For example, with count 4 and index 1, left = 20 +
        // 234/4 = 78 and right = 20 + 468/4 - 4 = 133.
        int left = 20 + index * (250 - 16) / count;
        int right = 20 + (index + 1) * (250 - 16) / count - 4;
        return new CcRect(left, top, right, top + 41);
    }

    /** 是否有联网路径（非飞行模式，且 Wi-Fi/蜂窝任一开启）。 */
    static boolean phoneHasNetwork() {
        return !airplaneMode && (wifiEnabled || cellularEnabled);
    }

    /** AirDrop 附近玩家列表中第 index 个条目的命中矩形。 */
    private static CcRect ccAirPlayer(int index) {
        // Two columns 51 apart and rows 22 apart. For example, index 3 gives left 194 and top 200.
        int left = 143 + index % 2 * 51;
        int top = 178 + index / 2 * 22;
        return new CcRect(left, top, left + 49, top + 20);
    }

    private boolean ccInteractive() {
        // A small threshold keeps input routed to the panel while it is still closing.
        return ccOpen || ccPulling || ccPanelDragging || ccValue > 0.002F;
    }

    private void updateControlCenter() {
        // While a finger drives the value, the easing stops so it does not fight the gesture.
        if (ccPulling || ccPanelDragging || ccSliderWhich >= 0) return;
        if (reduceMotion || lowPowerMode) {
            ccValue = ccTarget;
            return;
        }
        // Each tick closes 28% of the remaining gap and snaps once within 0.004, so the animation
        // ends exactly on the target.
        ccValue += (ccTarget - ccValue) * 0.28F;
        if (Math.abs(ccTarget - ccValue) < 0.004F) ccValue = ccTarget;
    }

    /** 面板上缘的 y：完全打开时为 38，收起时向上偏移 300。 */
    private int ccPanelTop() {
        // For example, ccValue 0.5 gives 38 - 150 = -112, so the panel is half hidden above the
        // screen.
        return 38 - Math.round((1 - ccValue) * 300);
    }

    private void applyCcSlider(int which, double mx) {
        // t = (mx - 34) / 115, clamped to 0..1. Brightness never goes below 0.35. For example, mx
        // 91.5 gives t 0.5 and brightness 0.675.
        float t = clamp01((float) ((mx - CC_TRACK_LEFT) / (CC_TRACK_RIGHT - CC_TRACK_LEFT)));
        if (which == 0) {
            screenBrightness = 0.35F + 0.65F * t;
        } else {
            PhoneMusicPlayer.setMediaVolume(t);
        }
    }

    /**
     * State is saved once on release rather than on every drag step.
     */
    private void finishCcSlider() {
        if (ccSliderWhich < 0) return;
        ccSliderWhich = -1;
        ccSliderReleasedAt = Util.getMillis();
        saveLocalState();
    }

    private void setControlCenterOpen(boolean open) {
        ccOpen = open;
        ccTarget = open ? 1.0F : 0.0F;
        // Closing ends any gesture in progress and commits a held slider.
        if (!open) {
            ccPulling = false;
            ccPanelDragging = false;
            finishCcSlider();
            ccFeedbackSlider = -1;
        }
    }

    private void toggleDarkMode() {
        PhoneTheme.dark = !PhoneTheme.dark;
        saveLocalState();
        if (minecraft != null && minecraft.screen == this) rebuildInputs();
    }

    private void controlCenterToggleConn(int index) {
        switch (index) {
            case 0 -> {
                airplaneMode = !airplaneMode;
                // Airplane mode turns off every radio, including the hotspot, and leaves AirDrop
                // mode 1. Turning it off brings back Wi-Fi, cellular and Bluetooth but not the
                // hotspot.
                if (airplaneMode) {
                    wifiEnabled = false;
                    cellularEnabled = false;
                    bluetoothEnabled = false;
                    hotspotEnabled = false;
                    if (airDropMode == 1) setAirDropMode(0);
                } else {
                    wifiEnabled = true;
                    cellularEnabled = true;
                    bluetoothEnabled = true;
                }
            }
            case 1 -> {
                cellularEnabled = !cellularEnabled;
                // Turning any single radio on leaves airplane mode.
                if (cellularEnabled) airplaneMode = false;
            }
            case 2 -> {
                wifiEnabled = !wifiEnabled;
                if (wifiEnabled) airplaneMode = false;
            }
            default -> {
                bluetoothEnabled = !bluetoothEnabled;
                if (bluetoothEnabled) airplaneMode = false;
            }
        }
        uiClick();
        saveLocalState();
    }

    private boolean ccConnOn(int index) {
        return switch (index) {
            case 0 -> airplaneMode;
            case 1 -> cellularEnabled;
            case 2 -> wifiEnabled;
            default -> bluetoothEnabled;
        };
    }

    private static double ccDist2(double mx, double my, double cx, double cy) {
        double dx = mx - cx, dy = my - cy;
        return dx * dx + dy * dy;
    }

    private boolean controlCenterTap(double mx, double panelY) {
        // Power button: a circle of radius 14 (196 = 14²) centred at (236, 15).
        if (ccDist2(mx, panelY, 236, 15) <= 196) { ccPowerOff(); return true; }
        if (CC_MUTE.hit(mx, panelY)) { ccToggleSmall(1); return true; }
        if (CC_MUSIC.hit(mx, panelY)) {
            for (int i = 0; i < CC_PLAY_CX.length; i++) {
                // A 15px box around each control. Index 1 is play/pause, 0 skips back and 2 skips
                // forward. A tap elsewhere in the music tile opens app 2.
                if (Math.abs(mx - CC_PLAY_CX[i]) <= 15 && Math.abs(panelY - CC_PLAY_CY) <= 15) {
                    if (i == 1) PhoneMusicPlayer.ccTogglePlay(this);
                    else PhoneMusicPlayer.ccSkip(this, i == 0 ? -1 : 1);
                    uiClick();
                    return true;
                }
            }
            ccOpenApp(2);
            return true;
        }
        if (CC_AIR.hit(mx, panelY)) {
            // The top strip, or any tap while AirDrop mode is 0, toggles between modes 0 and 1.
            // Below it only the first four nearby players can be hit. Any tap inside the tile is
            // consumed.
            if (panelY < CC_AIR_TOGGLE_BOTTOM || airDropMode == 0) {
                setAirDropMode(airDropMode == 1 ? 0 : 1);
            } else {
                var players = ccNearbyPlayers();
                for (int i = 0; i < Math.min(4, players.size()); i++)
                    if (ccAirPlayer(i).hit(mx, panelY)) { ccAirDropSend(players.get(i)); return true; }
            }
            return true;
        }
        for (int i = 0; i < CC_CONN_ICON.length; i++)
            if (ccGridTile(i, CC_CONN_ICON.length, CC_CONN_TOP).hit(mx, panelY)) { controlCenterToggleConn(i); return true; }
        for (int i = 0; i < CC_EXTRA_ACTIONS.length; i++)
            if (ccGridTile(i, CC_EXTRA_ACTIONS.length, CC_EXTRA_TOP).hit(mx, panelY)) { ccToggleSmall(CC_EXTRA_ACTIONS[i]); return true; }
        for (int i = 0; i < CC_SHORTCUT_APPS.length; i++)
            if (Math.abs(mx - ccGridTile(i, CC_SHORTCUT_APPS.length, 0).centerX()) <= 18 && Math.abs(panelY - CC_SHORT_Y) <= 18) {
                if (CC_SHORTCUT_APPS[i] < 0) {
                    // 「更多快捷方式」：关闭控制中心并打开通知中心。
                    setControlCenterOpen(false);
                    notificationShade.open();
                    uiClick();
                } else {
                    ccOpenApp(CC_SHORTCUT_APPS[i]);
                }
                return true;
            }
        return false;
    }

    private void ccToggleSmall(int index) {
        switch (index) {
            case 0 -> rotationLocked = !rotationLocked;
            case 1 -> {
                silentMode = !silentMode;
                // 静音开关同时关停媒体音频输出。
                PhoneMusicPlayer.mediaMuted = silentMode;
                PhoneMusicPlayer.applyClipGain();
            }
            case 2 -> {
                flashlightOn = !flashlightOn;
                // 将手电筒开关状态通知服务端。
                if (minecraft.getConnection() != null) {
                    sendAction("flash", "", "", flashlightOn ? 1 : 0, 0, 0, 0);
                }
            }
            // Returns early because toggleDarkMode already saves and rebuilds, so the shared click
            // and save are not repeated.
            case 3 -> { toggleDarkMode(); uiClick(); return; }
            case 4 -> lowPowerMode = !lowPowerMode;
            default -> largeText = !largeText;
        }
        uiClick();
        saveLocalState();
    }

    private void ccOpenApp(int app) {
        uiClick();
        setControlCenterOpen(false);
        openApp(app);
    }

    private void ccPowerOff() {
        uiClick();
        setControlCenterOpen(false);
        lockForOpen();
        rebuildInputs();
    }


    private boolean controlCenterPress(double mx, double my) {
        int top = ccPanelTop();
        double panelY = my - top;
        // Above 0.92 the panel counts as open. Sliders are tested before the other controls. A
        // press inside the panel area that hits no control starts a drag to close, and a press
        // outside the area closes the panel.
        if (ccValue > 0.92F) {
            for (int i = 0; i < CC_SLIDERS.length; i++)
                if (CC_SLIDERS[i].hit(mx, panelY)) {
                    ccFeedbackSlider = i;
                    ccSliderWhich = i;
                    applyCcSlider(i, mx);
                    return true;
                }
            if (panelY >= 0 && panelY <= 366 && mx >= 12 && mx <= 258) {
                if (!controlCenterTap(mx, panelY)) {
                    ccPanelDragging = true;
                    ccPanelDragStartY = my;
                    ccPanelDragBase = ccValue;
                    ccPressY = my;
                    ccPressMs = Util.getMillis();
                }
                return true;
            }
            setControlCenterOpen(false);
            return true;
        }
        // 未完全展开时按当前进度决定展开或收起。
        setControlCenterOpen(ccValue >= 0.66F);
        return true;
    }

}
