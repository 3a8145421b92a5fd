package cn.dordarel.em;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static fields outlive any one PhoneScreen instance, so settings, installs and a pending capture
 * carry over between screens. Instance fields belong to a single screen.
 */
public final class PhoneScreen extends Screen {
    static int selectedFont = 5;
    private static final List<ResourceLocation> ALL_WALLPAPERS = new ArrayList<>();
    static int wallpaperPage;
    /**
     * -1 means no wallpaper preview is open; otherwise this holds an index into ALL_WALLPAPERS.
     */
    private int wallpaperPreview = -1;
    private static final List<List<Integer>> HOME_PAGES = new ArrayList<>();
    private static boolean homeClockWidget = true;
    private static final List<WorkshopApp> WORKSHOP_APPS = new ArrayList<>();
    private static final List<Integer> INSTALLED_WORKSHOP_APPS = new ArrayList<>();
    static boolean englishLanguage;
    private static boolean chessInstalled;
    private static boolean gomokuInstalled;
    private static boolean wechatInstalled;
    private static boolean goInstalled;
    private static boolean douDizhuInstalled;
    private static boolean sharedBrowserInstalled;
    private static String password = "";
    static int wallpaperIndex;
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
    static String gameNotice = "本地双人对弈 · 可从在线玩家中发起邀请";
    private static int pendingCameraCaptureTicks;
    private static CameraCapture pendingCameraCapture;

    // A capture that is taken a few ticks after the phone screen has been closed.
    private record CameraCapture(UUID player, Page returnPage) {}

    private static final SecureRandom ACCOUNT_RANDOM = new SecureRandom();

    enum Page {
        LOCK, PASSCODE, LOCK_CAMERA, HOME, SEARCH, CAMERA, CALCULATOR, MUSIC, CHAT,
        WEATHER, SETTINGS, ACCOUNT, SETTINGS_PROFILE, GENERAL, WALLPAPER, ACCESSIBILITY, STANDBY, BATTERY, PASSWORD, STORE,
        WORKSHOP, CUSTOM_APP, CHESS, GOMOKU, WECHAT_LOGIN, LUDO, EDGE, GO, DOU_DIZHU, PHOTO_PICKER, PHOTO_CROP, ALARM, SHARED_BROWSING, GALLERY, PARCELS, VENDING
    }

    Page page = Page.LOCK;
    private String newPassword = "";
    private final PhoneGallery gallery = new PhoneGallery();
    private EditBox passwordBox;
    private EditBox accountNameBox;
    private EditBox accountPinBox;
    private EditBox workshopNameBox;
    private EditBox workshopDescriptionBox;
    private String workshopNotice = "为同一服务器的玩家发布一个手机软件";
    private int shakeTicks;
    int transitionTicks;
    private int appOriginX = 135;
    private int appOriginY = 220;
    private int appOriginSize = 38;
    private static String cameraNotice = "将保存当前游戏画面";
    private String settingsQuery = "";
    private String accountNotice = "虚拟账号只保存在本机，不连接任何现实服务";
    private boolean accountDeleteArmed;

    private record SettingsSearchResult(String label, String detail, String action) {}

    void openNotification(PhoneNotificationCenter.Note note) {
        uiClick();
        if (note.app() == 16) {
            openGallery(Page.HOME, note.destination(), 135, 218, 34);
        } else {
            int[] icon = appHomeIconRect(note.app());
            openApp(note.app(), icon[0], icon[1], icon[2]);
            if (note.app() == 9 && !note.destination().isEmpty()) {
                PhoneWechatApp.openNotificationTarget(this, note.destination());
            }
        }
    }

    private void openGallery(Page from, String filename, int originX, int originY, int originSize) {
        if (page == Page.PHOTO_CROP) {
            PhonePhotoStudio.releaseCropSource();
        }
        page = Page.GALLERY;
        gallery.open(this, from, filename);
        appOriginX = originX;
        appOriginY = originY;
        appOriginSize = originSize;
        startAppTransition();
    }

    private void activateSearchResult(String action) {
        switch (action) {
            case "airplane" -> airplaneMode = !airplaneMode;
            case "wifi" -> wifiEnabled = !wifiEnabled;
            case "bluetooth" -> bluetoothEnabled = !bluetoothEnabled;
            case "cellular" -> cellularEnabled = !cellularEnabled;
            case "hotspot" -> hotspotEnabled = !hotspotEnabled;
            case "account" -> page = Page.ACCOUNT;
            case "general" -> page = Page.GENERAL;
            case "wallpaper" -> openWallpaperSettings(Page.SETTINGS);
            case "accessibility" -> page = Page.ACCESSIBILITY;
            case "standby" -> page = Page.STANDBY;
            case "battery" -> page = Page.BATTERY;
            case "password" -> page = Page.PASSWORD;
            case "language" -> englishLanguage = !englishLanguage;
            default -> {
            }
        }
        // The query is cleared so Settings shows its normal list again. State is saved even when
        // the action only changed page.
        settingsQuery = "";
        saveLocalState();
        rebuildInputs();
    }

    private boolean workshopClick(double mx, double my) {
        // Clicks outside the publish button band are consumed without effect.
        if (my < 232 || my > 267) {
            return true;
        }
        if (workshopNameBox == null || workshopDescriptionBox == null) {
            return true;
        }
        String name = workshopNameBox.getValue().strip();
        String description = workshopDescriptionBox.getValue().strip();
        // Names and descriptions need at least 2 code points after trimming. Only the first
        // failing check is reported.
        if (name.codePointCount(0, name.length()) < 2
                || description.codePointCount(0, description.length()) < 2) {
            workshopNotice = "错误：名称和简介至少需要 2 个字";
            return true;
        }
        if (minecraft.getConnection() == null) {
            workshopNotice = "错误：创意工坊需要加入一个服务器";
            return true;
        }
        if (!phoneHasNetwork()) {
            workshopNotice = "错误：无网络，请打开 Wi-Fi 或蜂窝数据";
            return true;
        }
        workshopNotice = "正在发布，等待服务器同步…";
        // Nothing is installed locally here; the notice waits for the server to sync the published
        // app back.
        PacketDistributor.sendToServer(new PhoneWorkshopActionPayload("publish", name, description));
        return true;
    }

    private void installOrOpen(int app) {
        // An installed app is put back on the Home Screen if missing, then opened from a fixed
        // origin instead of being installed again.
        if (isAppInstalled(app)) {
            if (!pageContainsApp(app)) {
                placeAppOnHome(app);
            }
            openApp(app, 223, 348, 35);
            return;
        }
        // Workshop apps use ids from 1000 upward.
        if (app >= 1000) {
            int index = app - 1000;
            // Out-of-range indexes and repeat installs are ignored, so this never adds an index
            // twice.
            if (index >= 0 && index < WORKSHOP_APPS.size() && !INSTALLED_WORKSHOP_APPS.contains(index)) {
                INSTALLED_WORKSHOP_APPS.add(index);
            }
        } else if (app == 7) {
            chessInstalled = true;
        } else if (app == 8) {
            gomokuInstalled = true;
        } else if (app == 9) {
            wechatInstalled = true;
        } else if (app == 10) {
            // App 10 leaves this method without installing, saving or a notice.
            return;
        } else if (app == 12) {
            goInstalled = true;
        } else if (app == 13) {
            douDizhuInstalled = true;
        } else if (app == 15) {
            sharedBrowserInstalled = true;
        }
        // The view slides to the last home page only when placeAppOnHome reports true.
        if (placeAppOnHome(app)) {
            slideToPage(HOME_PAGES.size() - 1);
        }
        gameNotice = appName(app) + text("下载完成，已加入主屏幕", " downloaded and added to Home Screen");
        saveLocalState();
        transitionTicks = 7;
        rebuildInputs();
    }

    private boolean settingsClick(double mx, double my) {
        // Search results sit in 34-pixel rows starting at y 137, with at most 7 shown. For
        // example, y 205 gives (205 - 137) / 34 = 2, the third result. y 135 or 136 truncates
        // toward zero and also hits the first row.
        if (!settingsQuery.isBlank() && my >= 135 && my < 382) {
            int index = (int) ((my - 137) / 34);
            List<SettingsSearchResult> results = settingsSearchResults();
            if (index >= 0 && index < Math.min(7, results.size())) {
                activateSearchResult(results.get(index).action());
            }
            return true;
        }
        if (my >= 73 && my <= 126) {
            PhoneWechatApp.wechatNotice = "";
            page = Page.SETTINGS_PROFILE;
            rebuildInputs();
            return true;
        }
        // Toggle rows are about 27 pixels tall and fall through to the save below. Page links
        // return before it, so only toggles are saved here.
        if (my >= 135 && my < 162) airplaneMode = !airplaneMode;
        else if (my < 189) wifiEnabled = !wifiEnabled;
        else if (my < 216) bluetoothEnabled = !bluetoothEnabled;
        else if (my < 243) cellularEnabled = !cellularEnabled;
        else if (my < 271) hotspotEnabled = !hotspotEnabled;
        else if (my >= 282 && my < 307) {
            page = Page.GENERAL;
            rebuildInputs();
            return true;
        } else if (my < 332 && my >= 307) {
            page = Page.ACCESSIBILITY;
            rebuildInputs();
            return true;
        } else if (my < 357 && my >= 332) {
            page = Page.STANDBY;
            rebuildInputs();
            return true;
        } else if (my < 382 && my >= 357) {
            page = Page.BATTERY;
            rebuildInputs();
            return true;
        } else {
            return true;
        }
        saveLocalState();
        return true;
    }

    private boolean accountClick(double my) {
        if (hasVirtualAccount() && virtualAccountSignedIn) {
            if (my >= 315 && my <= 357) {
                virtualAccountSignedIn = false;
                accountDeleteArmed = false;
                accountNotice = "已退出虚拟账号";
                saveLocalState();
                rebuildInputs();
            } else if (my >= 358 && my <= 401) {
                // Deletion takes two taps on the same row; the first only arms it, and signing out
                // disarms it.
                if (!accountDeleteArmed) {
                    accountDeleteArmed = true;
                    accountNotice = "再次点按以永久删除本机虚拟账号";
                } else {
                    virtualAccountName = "";
                    virtualAccountSalt = "";
                    virtualAccountPinHash = "";
                    virtualAccountSignedIn = false;
                    accountDeleteArmed = false;
                    accountNotice = "本机虚拟账号已删除";
                    saveLocalState();
                    rebuildInputs();
                }
            }
            return true;
        }
        if (my >= 245 && my <= 289) {
            submitVirtualAccount();
        }
        return true;
    }

    private void submitVirtualAccount() {
        String name = accountNameBox == null ? "" : accountNameBox.getValue().strip();
        String pin = accountPinBox == null ? "" : accountPinBox.getValue();
        int codePoints = name.codePointCount(0, name.length());
        // Length is counted in code points after strip, so a character outside the BMP counts once
        // and surrounding spaces not at all.
        if (codePoints < 2 || codePoints > 20) {
            accountNotice = "错误：账号名称需要 2–20 个字符";
            shakeTicks = 8;
            return;
        } else if (!pin.matches("[0-9]{4,12}")) {
            accountNotice = "错误：PIN 需要 4–12 位数字";
            shakeTicks = 8;
            return;
        } else if (!hasVirtualAccount()) {
            byte[] salt = new byte[16];
            ACCOUNT_RANDOM.nextBytes(salt);
            virtualAccountName = name;
            virtualAccountSalt = HexFormat.of().formatHex(salt);
            virtualAccountPinHash = hashAccountPin(pin, virtualAccountSalt);
            virtualAccountSignedIn = true;
            accountNotice = "虚拟账号已创建并登录";
        } else if (name.equals(virtualAccountName) && constantTimeEquals(
                hashAccountPin(pin, virtualAccountSalt), virtualAccountPinHash)) {
            virtualAccountSignedIn = true;
            accountNotice = "虚拟账号登录成功";
        } else {
            accountNotice = "错误：账号名称或 PIN 不正确";
            shakeTicks = 10;
            return;
        }
        // The PIN box is cleared only on success; every failure returns earlier and leaves the
        // typed PIN in place.
        if (accountPinBox != null) {
            accountPinBox.setValue("");
        }
        saveLocalState();
        rebuildInputs();
    }

    // Salted SHA-256, iterated to slow down guessing of short PINs.
    private static String hashAccountPin(String pin, String saltHex) {
        // The first digest covers the salt then the PIN. Each of the 20,000 further rounds hashes
        // the salt followed by the previous digest, so there are 20,001 SHA-256 passes in all.
        // digest() resets the MessageDigest, which is why the salt is fed again every round. A
        // malformed stored salt makes parseHex throw, and that surfaces here as
        // IllegalStateException.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] salt = HexFormat.of().parseHex(saltHex);
            digest.update(salt);
            byte[] value = digest.digest(pin.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 20_000; i++) {
                digest.update(salt);
                value = digest.digest(value);
            }
            return HexFormat.of().formatHex(value);
        } catch (NoSuchAlgorithmException | IllegalArgumentException exception) {
            throw new IllegalStateException("无法保护虚拟账号 PIN", exception);
        }
    }

    /**
     * Both values are hex strings, so US-ASCII encoding loses nothing; inputs of different length
     * compare unequal.
     */
    private static boolean constantTimeEquals(String first, String second) {
        return MessageDigest.isEqual(first.getBytes(StandardCharsets.US_ASCII),
                second.getBytes(StandardCharsets.US_ASCII));
    }

    private boolean generalClick(double my) {
        // Taps between y 181 and 214 fall on no row and do nothing.
        if (my >= 115 && my < 148) { page = Page.PASSWORD; rebuildInputs(); }
        else if (my >= 148 && my < 181) openWallpaperSettings(Page.GENERAL);
        else if (my >= 214 && my < 247) { englishLanguage = !englishLanguage; saveLocalState(); rebuildInputs(); }
        return true;
    }

    private boolean wallpaperClick(double mx, double my) {
        ensureWallpapersLoaded();
        // While a preview is open, only the two bottom buttons respond; every other click is
        // swallowed.
        if (wallpaperPreview >= 0) {
            if (my >= 380 && my <= 414) {
                if (mx >= 23 && mx <= 127) wallpaperPreview = -1;
                else if (mx >= 143 && mx <= 247) applyWallpaperPreview();
            }
            return true;
        }
        if (mx >= 17 && mx <= 253 && my >= 385 && my <= 418) {
            PhonePhotoStudio.openPhotoPicker(this, "wallpaper");
            return true;
        }
        if (my >= 359 && my <= 382) {
            // floorMod wraps the page both ways, so going back from page 0 lands on the last page.
            if (Math.abs(mx - 91) <= 18) wallpaperPage = Math.floorMod(wallpaperPage - 1, wallpaperPageCount());
            if (Math.abs(mx - 179) <= 18) wallpaperPage = Math.floorMod(wallpaperPage + 1, wallpaperPageCount());
            return true;
        }
        if (my >= 262 && my <= 358) {
            // There are four thumbnails per page, 59 pixels apart from x 21, each clickable from 2
            // pixels left of it to 51 right. For example, page 2 slot 1 is index 9, with its hit
            // area at x 78 to 131.
            for (int slot = 0; slot < 4; slot++) {
                int x = 21 + slot * 59;
                int index = wallpaperPage * 4 + slot;
                if (mx >= x - 2 && mx <= x + 51 && index < ALL_WALLPAPERS.size()) {
                    wallpaperPreview = index;
                    return true;
                }
            }
        }
        return true;
    }

    private void applyWallpaperPreview() {
        // The wallpaper only changes here; picking a thumbnail just opens the preview.
        wallpaperIndex = wallpaperPreview;
        wallpaperPreview = -1;
        gameNotice = "已切换为“" + currentWallpaperName() + "”壁纸";
        // With motion off, the wallpaper change has no transition.
        transitionTicks = PhoneGlass.motion() ? 6 : 0;
        saveLocalState();
    }

    private boolean accessibilityClick(double my) {
        if (my >= 90 && my < 128) largeText = !largeText;
        else if (my < 166 && my >= 128) PhoneTheme.highContrastText = !PhoneTheme.highContrastText;
        else if (my >= 195 && my <= 237) reduceMotion = !reduceMotion;
        else if (my >= 278 && my <= 322) selectedFont = Math.floorMod(selectedFont + 1, FONT_OPTIONS.length);
        else return true;
        saveLocalState();
        return true;
    }

    private boolean standbyClick(double my) {
        if (my >= 225 && my < 259) standbyDisplay = !standbyDisplay;
        else if (my >= 303 && my < 337) homeClockWidget = !homeClockWidget;
        else return true;
        saveLocalState();
        return true;
    }

    private boolean batteryClick(double my) {
        if (my >= 202 && my <= 246) {
            lowPowerMode = !lowPowerMode;
            saveLocalState();
        }
        return true;
    }

    private boolean passwordClick(double my) {
        if (my >= 226 && my <= 272) {
            newPassword = passwordBox == null ? "" : passwordBox.getValue();
            // A passcode is accepted only at exactly 4 characters, which are not limited to
            // digits. Any other length leaves the page unchanged and saves nothing.
            if (newPassword.length() == 4) {
                password = newPassword;
                saveLocalState();
                page = Page.SETTINGS;
                rebuildInputs();
            }
        } else if (my >= 275 && my <= 320) {
            password = "";
            newPassword = "";
            saveLocalState();
            page = Page.SETTINGS;
            rebuildInputs();
        }
        return true;
    }

    static String gameDisplayName(String game) {
        if ("chess".equals(game)) {
            return "中国象棋";
        }
        if ("gomoku".equals(game)) {
            return "五子棋";
        }
        if ("go".equals(game)) {
            return "围棋";
        }
        if ("dou_dizhu".equals(game)) {
            return "斗地主";
        }
        if ("ludo".equals(game)) {
            return "飞行棋";
        }
        return "棋类对局";
    }

    /**
     * Anything not listed, including "ludo" and null, falls back to 7, though gameDisplayName does
     * name "ludo".
     */
    static int gameAppId(String game) {
        if ("chess".equals(game)) {
            return 7;
        }
        if ("gomoku".equals(game)) {
            return 8;
        }
        if ("go".equals(game)) {
            return 12;
        }
        if ("dou_dizhu".equals(game)) {
            return 13;
        }
        return 7;
    }

    /**
     * Any non-zero cell counts, whichever side it belongs to.
     */
    private static int countStones(int[] board) {
        int count = 0;
        for (int value : board) {
            if (value != 0) {
                count++;
            }
        }
        return count;
    }

    private void ccBellTile(GuiGraphics g, int cx, int cy, float a) {
        int bg = withAlpha(PhoneTheme.ccOffTile(), a);
        roundedRect(g, cx - 14, cy - 14, cx + 14, cy + 14, 14, bg);
        int color = withAlpha(PhoneTheme.ccOffIcon(), a);
        // Bell shape: top, body, rim and clapper
        g.fill(cx - 6, cy - 6, cx + 6, cy - 4, color);
        g.fill(cx - 7, cy - 4, cx + 7, cy + 2, color);
        g.fill(cx - 8, cy + 2, cx + 8, cy + 4, color);
        g.fill(cx - 2, cy + 5, cx + 2, cy + 7, color);
        // The badge shows only with unread notes and caps its text at "9+".
        if (PhoneNotificationCenter.unread > 0) {
            int red = withAlpha(-47814, a);
            roundedRect(g, cx + 3, cy - 12, cx + 11, cy - 4, 4, red);
            drawCenteredScaled(g,
                    PhoneNotificationCenter.unread > 9 ? "9+" : Integer.toString(PhoneNotificationCenter.unread),
                    cx + 7, cy - 11, 0.44F, withAlpha(-1, a));
        }
        drawCenteredScaled(g, text("通知", "Alerts"), cx, cy + 12, 0.4F, withAlpha(PhoneTheme.text2(), a));
    }

    /**
     * Only one capture may be pending: a second tap still plays the sound and changes the notice
     * but queues nothing. The screen is closed so the phone interface is hidden before the shot,
     * and the current page is stored as the capture's return page.
     */
    private void capturePhoto() {
        uiSound(SoundEvents.TRIPWIRE_CLICK_ON, 1.35F, 0.7F);
        cameraNotice = "正在对焦并隐藏手机界面…";
        // With no player, nothing is queued and the screen stays open.
        if (minecraft.player != null && pendingCameraCapture == null) {
            pendingCameraCapture = new CameraCapture(minecraft.player.getUUID(), page);
            pendingCameraCaptureTicks = 3;
            minecraft.setScreen(null);
        }
    }
}
