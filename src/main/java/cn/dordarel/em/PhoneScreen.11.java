package cn.dordarel.em;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class PhoneScreen extends Screen {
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
    final VendingPhonePage vendingPage = new VendingPhonePage();
    private static final String[] FONT_NAMES = {"点阵 Phone", "Minecraft 默认", "Minecraft 等宽", "霞鹜文楷", "霞鹜文楷·细", "Noto Sans SC"};
    /**
     * Index into FONT_NAMES; 5 selects the last entry.
     */
    static int selectedFont = 5;
    private static final List<ResourceLocation> ALL_WALLPAPERS = new ArrayList<>();
    static final List<String> ALL_WALLPAPER_NAMES = new ArrayList<>();
    /**
     * -1 means no preview is open; renderWallpaperPreview indexes with this value, so it must be 0
     * or more whenever the preview is drawn.
     */
    private int wallpaperPreview = -1;
    /**
     * Settings fields are static, so they are shared by every PhoneScreen instance and survive
     * reopening the screen.
     */
    private static boolean homeClockWidget = true;
    private String invitePickerGame = "";
    static boolean englishLanguage;
    static int wallpaperIndex;
    private Page wallpaperBackPage = Page.GENERAL;
    private static String virtualAccountName = "";
    private static String virtualAccountSalt = "";
    private static String virtualAccountPinHash = "";
    private static boolean airplaneMode;
    private static boolean wifiEnabled = true;
    static boolean largeText;
    static boolean reduceMotion;
    private static boolean standbyDisplay = true;
    static boolean lowPowerMode;
    int transitionTicks;
    private boolean accountDeleteArmed;

    private void renderAccessibility(GuiGraphics g, int x, int y) {
        renderLightHeader(g, x, y, "辅助功能");
        drawScaled(g, "视觉", x + 21, y + 79, 0.70F, PhoneTheme.text2());
        iosGroup(g, x + 17, y + 94, x + 270 - 17, y + 162);
        lightToggleRow(g, x, y + 94, "大号文字", largeText);
        lightToggleRow(g, x, y + 128, text("增强文字对比度", "Increase Text Contrast"), PhoneTheme.highContrastText);
        drawScaled(g, "动态效果", x + 21, y + 184, 0.70F, PhoneTheme.text2());
        iosGroup(g, x + 17, y + 199, x + 270 - 17, y + 233);
        lightToggleRow(g, x, y + 199, "减弱动态效果", reduceMotion);
        drawScaled(g, "字体", x + 21, y + 268, 0.70F, PhoneTheme.text2());
        iosGroup(g, x + 17, y + 283, x + 270 - 17, y + 317);
        // floorMod wraps selectedFont into the name list, so cycling past the last font shows the
        // first.
        lightSettingRow(g, x, y + 283, "界面字体", FONT_NAMES[Math.floorMod(selectedFont, FONT_NAMES.length)], false);
        drawScaled(g, "点按这一行循环选择字体。", x + 22, y + 331, 0.64F, PhoneTheme.text2());
        drawScaled(g, "开启后会停用应用放大和图标交换弧线动画。", x + 22, y + 351, 0.64F, PhoneTheme.text2());
    }

    private void renderStandby(GuiGraphics g, int x, int y) {
        renderLightHeader(g, x, y, text("待机显示", "Standby Display"));
        drawWallpaperImage(g, wallpaperIndex, x + 94, y + 76, 82, 137);
        PhoneLockCover.render(this, g, x + 94, y + 76, 82, 137, lockWallpaperShade(wallpaperIndex));
        iosGroup(g, x + 17, y + 225, x + 270 - 17, y + 259);
        lightToggleRow(g, x, y + 225, text("显示锁屏天气", "Show Lock Screen Weather"), standbyDisplay);
        drawScaled(g, text("关闭后，锁屏仍显示日期和时间。", "The date and time stay visible when weather is off."),
                x + 22, y + 272, 0.64F, PhoneTheme.text2());
        iosGroup(g, x + 17, y + 303, x + 270 - 17, y + 337);
        lightToggleRow(g, x, y + 303, text("桌面时钟卡片", "Home Clock Widget"), homeClockWidget);
    }

    private void renderBatterySettings(GuiGraphics g, int x, int y) {
        renderLightHeader(g, x, y, "电池");
        drawCenteredScaled(g, "100%", x + 135, y + 91, 1.82F, PhoneTheme.text1());
        roundedRect(g, x + 34, y + 132, x + 270 - 34, y + 149, 8, PhoneTheme.toggleOff());
        // The fill spans the whole track, matching the fixed "100%" above.
        roundedRect(g, x + 34, y + 132, x + 270 - 34, y + 149, 8, PhoneTheme.success());
        drawCenteredScaled(g, "电池状态良好", x + 135, y + 165, 0.78F, PhoneTheme.text2());
        iosGroup(g, x + 17, y + 207, x + 270 - 17, y + 241);
        lightToggleRow(g, x, y + 207, "低电量模式", lowPowerMode);
        drawScaled(g, "低电量模式会自动减弱界面动画。", x + 22, y + 254, 0.64F, PhoneTheme.text2());
    }

    private void renderLightHeader(GuiGraphics g, int x, int y, String title) {
        renderAppHeader(g, x, y, title, true);
    }

    private void lightSettingRow(GuiGraphics g, int x, int y, String name, String value, boolean arrow) {
        drawScaled(g, name, x + 29, y + 11, 0.82F, PhoneTheme.text1());
        drawScaled(g, trim(value, 13), x + 270 - 124, y + 11, 0.69F, PhoneTheme.text2());
        if (arrow) drawScaled(g, "›", x + 270 - 31, y + 10, 1F, PhoneTheme.text3());
        g.fill(x + 29, y + 32, x + 270 - 24, y + 33, PhoneTheme.divider());
    }

    private void lightToggleRow(GuiGraphics g, int x, int y, String name, boolean enabled) {
        drawScaled(g, name, x + 29, y + 11, 0.82F, PhoneTheme.text1());
        drawIosToggle(g, x + 270 - 60, y + 7, enabled);
    }

    private String currentWallpaperName() {
        ensureWallpapersLoaded();
        // Loads the list before indexing, because floorMod by an empty list's size would throw.
        // floorMod also wraps an out-of-range or negative wallpaperIndex.
        return ALL_WALLPAPER_NAMES.get(Math.floorMod(wallpaperIndex, ALL_WALLPAPER_NAMES.size()));
    }

    private static int wallpaperPageCount() {
        // Ceiling division by four cards per page, never below one: 9 wallpapers give (9 + 3) / 4
        // = 3 pages, and an empty list still gives 1.
        return Math.max(1, (ALL_WALLPAPERS.size() + 4 - 1) / 4);
    }

    private void wallpaperCard(GuiGraphics g, int index, int left, int top) {
        boolean selected = wallpaperIndex == index;
        roundedRect(g, left - 2, top - 2, left + 51, top + 84, 7,
                selected ? PhoneTheme.accent() : PhoneTheme.toggleOff());
        drawWallpaperImage(g, index, left, top, 49, 82);
        if (selected) {
            roundedRect(g, left + 31, top + 4, left + 45, top + 18, 7, 0xE6172340);
            PhoneGlass.icon(g, PhoneGlass.Icon.CHECK, left + 38, top + 11, 10);
        }
        drawCenteredFitted(g, ALL_WALLPAPER_NAMES.get(index), left + 24, top + 88, 0.72F,
                selected ? PhoneTheme.text1() : PhoneTheme.text2(), 54);
    }

    private void renderWallpaperPreview(GuiGraphics g, int x, int y) {
        int center = x + 135;
        int left = center - 78;
        int top = y + 84;
        PhoneGlass.panel(g, left - 3, top - 3, left + 159, top + 263, 13, 0xFF172237);
        drawWallpaperImage(g, wallpaperPreview, left, top, 156, 260);
        PhoneLockCover.render(this, g, left, top, 156, 260, lockWallpaperShade(wallpaperPreview));
        drawCenteredFitted(g, ALL_WALLPAPER_NAMES.get(wallpaperPreview), center, y + 357, 0.90F,
                PhoneTheme.text1(), 204);
        roundedRect(g, x + 23, y + 380, x + 127, y + 414, 10, PhoneTheme.card());
        roundedRect(g, x + 143, y + 380, x + 247, y + 414, 10, PhoneTheme.accent());
        drawCenteredScaled(g, text("取消", "Cancel"), x + 75, y + 392, 0.88F, PhoneTheme.text1());
        drawCenteredScaled(g, text("应用壁纸", "Apply"), x + 195, y + 392, 0.88F, 0xFFFFFFFF);
    }

    private String currentWifiName() {
        // Airplane mode reports Wi-Fi as off even when the Wi-Fi toggle is on.
        if (!wifiEnabled || airplaneMode) return "关闭";
        if (minecraft.getConnection() == null) return "未连接";
        return minecraft.hasSingleplayerServer() ? "本地世界" : "服务器网络";
    }

    private void renderPassword(GuiGraphics g, int x, int y) {
        g.fill(x + 7, y + 7, x + 263, y + 433, PhoneTheme.page());
        renderLightHeader(g, x, y, "屏幕密码");
        drawCenteredScaled(g, "设置 4 位数字密码", x + 135, y + 122, 1F, PhoneTheme.text1());
        roundedRect(g, x + 22, y + 152, x + 270 - 22, y + 193, 10, PhoneTheme.card());
        drawCenteredScaled(g, "保存后下次打开手机需要验证", x + 135, y + 205, 0.72F, PhoneTheme.text2());
        roundedRect(g, x + 24, y + 232, x + 270 - 24, y + 267, 10, PhoneTheme.accent());
        drawCenteredScaled(g, "保存密码", x + 135, y + 244, 0.92F, 0xFFFFFFFF);
        roundedRect(g, x + 24, y + 279, x + 270 - 24, y + 314, 10, PhoneTheme.card());
        drawCenteredScaled(g, "移除密码", x + 135, y + 291, 0.92F, PhoneTheme.danger());
    }

    boolean showLockWeather() {
        return standbyDisplay;
    }

    String weatherName() {
        // Thunder is checked first because a thunderstorm also rains and would otherwise be
        // labelled rain.
        if (minecraft.level != null && minecraft.level.isThundering()) return text("雷暴", "Thunder");
        if (minecraft.level != null && minecraft.level.isRaining()) return text("雨天", "Rain");
        return text("晴天", "Clear");
    }

    String homeDateLabel() {
        LocalDate today = LocalDate.now();
        if (englishLanguage) {
            // Gives labels such as "Tue, Mar 5".
            return today.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.ENGLISH));
        }
        String weekday = today.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.SIMPLIFIED_CHINESE);
        return today.getMonthValue() + "月" + today.getDayOfMonth() + "日 " + weekday;
    }

    String trim(String value, int max) {
        // Keeps max - 1 characters plus the ellipsis so the result is at most max characters long:
        // trim("abcdefghijklmnop", 13) gives 12 letters and "…". Math.max keeps substring from
        // getting a negative end when max is 0.
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 1)) + "…";
    }

    private boolean isSettingsPage() {
        return page == Page.SEARCH || page == Page.WALLPAPER || page == Page.SETTINGS
                || page == Page.ACCOUNT || page == Page.GENERAL
                || page == Page.SETTINGS_PROFILE
                || page == Page.ACCESSIBILITY || page == Page.STANDBY
                || page == Page.BATTERY || page == Page.PASSWORD
                || page == Page.WORKSHOP || page == Page.CUSTOM_APP;
    }

    /** Pages drawn with the light palette. */
    private boolean usesLightChrome() {
        return isSettingsPage() || page == Page.HOME || page == Page.WECHAT_LOGIN || invitePickerOpen();
    }

    /**
     * An account exists only when all three stored parts are non-blank.
     */
    private static boolean hasVirtualAccount() {
        return !virtualAccountName.isBlank() && !virtualAccountSalt.isBlank()
                && !virtualAccountPinHash.isBlank();
    }

    /**
     * No account at all (all three blank) counts as valid. Otherwise every part must be
     * well-formed: a name of 2 to 20 code points, a 32-character lowercase hex salt and a
     * 64-character lowercase hex hash. A partly filled account fails.
     */
    private static boolean validStoredVirtualAccount() {
        if (virtualAccountName.isBlank() && virtualAccountSalt.isBlank()
                && virtualAccountPinHash.isBlank()) return true;
        return virtualAccountName.codePointCount(0, virtualAccountName.length()) >= 2
                && virtualAccountName.codePointCount(0, virtualAccountName.length()) <= 20
                && virtualAccountSalt.matches("[0-9a-f]{32}")
                && virtualAccountPinHash.matches("[0-9a-f]{64}");
    }

    private String accountInitials() {
        String normalized = virtualAccountName.strip();
        if (normalized.isEmpty()) return "+";
        // Takes the first code point rather than the first char, so a surrogate pair is not split.
        // ROOT keeps upper-casing independent of the user's locale.
        int end = normalized.offsetByCodePoints(0, 1);
        return normalized.substring(0, end).toUpperCase(Locale.ROOT);
    }

    private int accountColor() {
        int[] palette = {0xFF5E5CE6, 0xFF007AFF, 0xFF00A884, 0xFFFF7A00,
                0xFFAF52DE, 0xFFFF375F};
        // hashCode can be negative, so floorMod keeps the index in 0..5. The same name always maps
        // to the same colour.
        return palette[Math.floorMod(virtualAccountName.hashCode(), palette.length)];
    }

    /**
     * Closes the vending page's own state before switching, then rebuilds inputs for the chat
     * page.
     */
    void leaveVendingPage() {
        vendingPage.close();
        page = Page.WECHAT_LOGIN;
        rebuildInputs();
    }

    private void navigateBackFromPage() {
        if (page == Page.VENDING) {
            vendingPage.back(this);
            return;
        }
        if (page == Page.WALLPAPER) {
            // The first back press closes an open preview, and only the next one leaves the
            // wallpaper page.
            if (wallpaperPreview >= 0) wallpaperPreview = -1;
            else {
                page = wallpaperBackPage;
                rebuildInputs();
            }
            return;
        }
        // Back also closes the invite picker.
        invitePickerGame = "";
        if (page == Page.PHOTO_CROP) {
            PhonePhotoStudio.releaseCropSource();
            // Crop returns to the gallery only when the gallery started the flow; otherwise it
            // returns to the picker.
            page = PhonePhotoStudio.photoReturnPage == Page.GALLERY
                    ? Page.GALLERY : Page.PHOTO_PICKER;
            // Reduce motion and low power mode both skip the transition animation.
            transitionTicks = reduceMotion || lowPowerMode ? 0 : 6;
            return;
        }
        if (page == Page.PHOTO_PICKER) {
            PhonePhotoStudio.releaseCropSource();
            page = PhonePhotoStudio.photoReturnPage;
            // Returning to chat from the picker leaves the conversation, except when a sticker was
            // being chosen.
            if (page == Page.WECHAT_LOGIN && !"sticker".equals(PhonePhotoStudio.photoPurpose)) {
                PhoneWechatApp.leaveConversation();
            }
            transitionTicks = reduceMotion || lowPowerMode ? 0 : 6;
            rebuildInputs();
            return;
        }
        // Settings detail pages return to Settings, workshop and custom app pages return to the
        // store, and everything else returns home.
        page = isSettingsDetailPage() ? Page.SETTINGS
                : (page == Page.WORKSHOP || page == Page.CUSTOM_APP)
                ? Page.STORE : Page.HOME;
        // Cleared so a pending delete confirmation does not carry over to the next visit.
        accountDeleteArmed = false;
        transitionTicks = reduceMotion || lowPowerMode ? 0 : 8;
        rebuildInputs();
    }

    /**
     * These are the settings pages whose back press returns to Settings; the wallpaper page
     * handles its own back press.
     */
    private boolean isSettingsDetailPage() {
        return page == Page.ACCOUNT || page == Page.GENERAL
                || page == Page.ACCESSIBILITY
                || page == Page.SETTINGS_PROFILE
                || page == Page.STANDBY || page == Page.BATTERY
                || page == Page.PASSWORD;
    }

}
