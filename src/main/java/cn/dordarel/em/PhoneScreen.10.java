package cn.dordarel.em;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class PhoneScreen extends Screen {
    /**
     * This is static, so the page position is shared by every PhoneScreen instance, unlike the
     * per-instance preview below.
     */
    static int wallpaperPage;

    /**
     * A value of -1 means no wallpaper is being previewed.
     */
    private int wallpaperPreview = -1;

    static int wallpaperIndex;

    private void renderSettingsProfile(GuiGraphics g, int x, int y) {
        PhoneWechatApp.ensureOwnProfileLoaded();
        renderLightHeader(g, x, y, text("个人资料", "Profile"));
        String self = PhoneWechatApp.wechatSelfName();
        iosGroup(g, x + 16, y + 76, x + 270 - 16, y + 150);
        PhoneWechatApp.drawChatAvatar(this, g, x + 26, y + 85, 52, self, 0xFF07C160, PhoneWechatApp.avatarFallbackLetter(self));
        drawScaled(g, fitText(PhoneWechatApp.wechatDisplayName(self), 1.05F, 130), x + 88, y + 90, 1.05F, PhoneTheme.text1());
        // An empty self name is shown as "单机" instead of a blank ID.
        drawScaled(g, trim("微信号: " + (self.isEmpty() ? "单机" : self), 18), x + 88, y + 111, 0.62F, PhoneTheme.text2());
        // A null connection means no server, so the profile is described as local only.
        drawScaled(g, minecraft.getConnection() == null ? "未联网 · 资料仅存本机" : "已同步给同服玩家", x + 88, y + 126, 0.60F, minecraft.getConnection() == null ? PhoneTheme.text2() : 0xFF07C160);
        iosGroup(g, x + 16, y + 160, x + 270 - 16, y + 280);
        if (PhoneWechatApp.wechatProfileEditing) {
            drawScaled(g, "名称", x + 28, y + 167, 0.84F, PhoneTheme.text1());
            roundedRect(g, x + 196, y + 162, x + 252, y + 186, 7, 0xFF07C160);
            drawCenteredScaled(g, "保存", x + 224, y + 168, 0.76F, 0xFFFFFFFF);
            drawScaled(g, "2–16 个字；留空则显示游戏名", x + 28, y + 190, 0.52F, PhoneTheme.text2());
            g.fill(x + 28, y + 214, x + 270 - 28, y + 215, PhoneTheme.divider());
        } else {
            drawScaled(g, "名称", x + 28, y + 167, 0.84F, PhoneTheme.text1());
            drawScaled(g, "›", x + 270 - 32, y + 168, 1.10F, PhoneTheme.text3());
            drawScaled(g, fitText(PhoneWechatApp.wechatDisplayName(self), 0.80F, 118), x + 106, y + 168, 0.80F, PhoneTheme.text2());
            g.fill(x + 28, y + 190, x + 270 - 28, y + 191, PhoneTheme.divider());
        }
        drawScaled(g, "头像", x + 28, y + 197, 0.84F, PhoneTheme.text1());
        drawScaled(g, "从相册选择…", x + 106, y + 199, 0.72F, PhoneTheme.text2());
        drawScaled(g, "›", x + 270 - 32, y + 198, 1.10F, PhoneTheme.text3());
        g.fill(x + 28, y + 220, x + 270 - 28, y + 221, PhoneTheme.divider());
        drawCenteredScaled(g, "恢复默认头像（皮肤脸）", x + 135 - 7, y + 228, 0.80F, PhoneTheme.danger());
        g.fill(x + 28, y + 250, x + 270 - 28, y + 251, PhoneTheme.divider());
        drawScaled(g, "同步资料给同服玩家", x + 28, y + 258, 0.84F, PhoneTheme.text1());
        drawScaled(g, "›", x + 270 - 32, y + 259, 1.10F, PhoneTheme.text3());
        if (!PhoneWechatApp.wechatNotice.isBlank()) {
            drawScaled(g, fitText(PhoneWechatApp.wechatNotice, 0.60F, 230), x + 20, y + 290, 0.60F, PhoneTheme.text2());
        }
        iosGroup(g, x + 16, y + 310, x + 270 - 16, y + 340);
        int idColor = hasVirtualAccount() ? accountColor() : 0xFF8E8E93;
        roundedRect(g, x + 24, y + 315, x + 45, y + 336, 8, idColor);
        drawCenteredScaled(g, hasVirtualAccount() ? accountInitials() : "+", x + 34, y + 321, 0.80F, 0xFFFFFFFF);
        drawScaled(g, "Phone ID 虚拟账号", x + 53, y + 319, 0.80F, PhoneTheme.text1());
        drawScaled(g, "›", x + 270 - 32, y + 320, 1.10F, PhoneTheme.text3());
    }

    private boolean settingsProfileClick(double mx, double my) {
        if (PhoneWechatApp.wechatProfileEditing) {
            // Click coordinates are relative to the phone's top edge, matching the y offsets used
            // in renderSettingsProfile. While editing, only the area right of 190 in the name row
            // saves (the Save pill starts at x + 196), and every other click is swallowed.
            if (my >= 160 && my <= 190 && mx >= 190)
                PhoneWechatApp.saveWechatNickname(this);
            return true;
        }
        // Row bands are 30 px tall and share their edges; a click exactly on 190, 220 or 250 goes
        // to the upper row because it is tested first. Clicks in gaps such as 280–310 still count
        // as handled.
        if (my >= 160 && my <= 190) {
            PhoneWechatApp.wechatProfileEditing = true;
            // The draft starts from the saved nickname, so the editor opens on the current name.
            PhoneWechatApp.wechatNickDraft = PhoneWechatApp.wechatNick;
            rebuildInputs();
        } else if (my >= 190 && my <= 220) {
            PhonePhotoStudio.openPhotoPicker(this, "avatar");
        } else if (my >= 220 && my <= 250) {
            PhoneWechatApp.clearOwnAvatar();
            PhoneWechatApp.wechatNotice = "已恢复默认头像（皮肤脸）";
        } else if (my >= 250 && my <= 280) {
            if (minecraft.getConnection() == null) {
                PhoneWechatApp.wechatNotice = "未连接服务器，资料只能保存在本机";
            } else {
                PhoneWechatApp.pushOwnProfile();
                PhoneWechatApp.wechatNotice = "资料已推送，同服玩家会立刻看到";
            }
        } else if (my >= 310 && my <= 340) {
            page = Page.ACCOUNT;
            rebuildInputs();
        }
        return true;
    }

    private String settingsQuery = "";

    private String accountNotice = "虚拟账号只保存在本机，不连接任何现实服务";

    private void renderSettingsSearchResults(GuiGraphics g, int x, int y) {
        List<SettingsSearchResult> results = settingsSearchResults();
        iosGroup(g, x + 16, y + 135, x + 270 - 16, y + 382);
        // When nothing matches, the loop below draws no rows and only this message shows.
        if (results.isEmpty())
            drawCenteredScaled(g, text("没有找到相关设置", "No settings found"), x + 135, y + 231, 0.92F, PhoneTheme.text2());
        // At most 7 rows are shown, 34 px apart: 7 × 34 = 238, so the last row ends at y + 375,
        // inside the group that ends at y + 382.
        for (int index = 0; index < Math.min(7, results.size()); index++) {
            SettingsSearchResult result = results.get(index);
            int rowY = y + 137 + index * 34;
            drawScaled(g, result.label(), x + 28, rowY + 5, 0.90F, PhoneTheme.text1());
            drawScaled(g, trim(result.detail(), 19), x + 28, rowY + 19, 0.63F, PhoneTheme.text2());
            drawScaled(g, "›", x + 270 - 31, rowY + 9, 1.08F, PhoneTheme.text3());
            // No divider is drawn under the last visible row.
            if (index + 1 < Math.min(7, results.size()))
                g.fill(x + 28, rowY + 33, x + 270 - 25, rowY + 34, PhoneTheme.divider());
        }
        roundedRect(g, x + 17, y + 397, x + 270 - 17, y + 424, 11, PhoneTheme.searchPill());
        PhoneGlass.icon(g, PhoneGlass.Icon.SEARCH, x + 24, y + 410, 11, PhoneTheme.text2());
    }

    private record SettingsSearchResult(String label, String detail, String action) {}

    private List<SettingsSearchResult> settingsSearchResults() {
        // The list is rebuilt on every call, so details such as toggle states and the Wi-Fi name
        // are always current.
        List<SettingsSearchResult> all = List.of(
                new SettingsSearchResult(text("虚拟账号", "Virtual Account"), text("创建、登录或退出 Phone ID", "Create, sign in or sign out of Phone ID"), "account"),
                new SettingsSearchResult(text("飞行模式", "Airplane Mode"), text("停用所有无线连接", "Disable all wireless connections"), "airplane"),
                new SettingsSearchResult(text("无线局域网", "Wi-Fi"), currentWifiName(), "wifi"),
                new SettingsSearchResult("Bluetooth", bluetoothEnabled ? text("打开", "On") : text("关闭", "Off"), "bluetooth"),
                new SettingsSearchResult(text("蜂窝网络", "Cellular"), cellularEnabled ? text("打开", "On") : text("关闭", "Off"), "cellular"),
                new SettingsSearchResult(text("个人热点", "Personal Hotspot"), hotspotEnabled ? text("打开", "On") : text("关闭", "Off"), "hotspot"),
                new SettingsSearchResult(text("通用", "General"), text("壁纸、屏幕密码与系统信息", "Wallpaper, passcode and system information"), "general"),
                new SettingsSearchResult(text("辅助功能", "Accessibility"), text("大号文字与减弱动态效果", "Large text and reduced motion"), "accessibility"),
                new SettingsSearchResult(text("待机显示", "Standby Display"), text("锁屏待机信息", "Lock screen information"), "standby"),
                new SettingsSearchResult(text("电池", "Battery"), text("低电量模式与电池状态", "Low power mode and battery status"), "battery"),
                new SettingsSearchResult(text("屏幕密码", "Passcode"), password.isEmpty() ? text("未设置", "Not set") : text("已设置", "Set"), "password"),
                new SettingsSearchResult(text("壁纸", "Wallpaper"), currentWallpaperName(), "wallpaper"),
                new SettingsSearchResult(text("语言", "Language"), languageName(), "language")
        );
        String query = settingsQuery.toLowerCase(java.util.Locale.ROOT);
        // The filter checks label and detail joined together, so a query can match across the seam
        // between them. An empty query matches every entry because contains("") is true.
        // Locale.ROOT keeps lowercasing the same in every system locale.
        return all.stream().filter(result -> (result.label() + result.detail()).toLowerCase(java.util.Locale.ROOT).contains(query)).toList();
    }

    private void iosGroup(GuiGraphics g, int left, int top, int right, int bottom) {
        // The shadow is drawn first, 1 px wider on each side and 2–3 px lower, so the card painted
        // over it leaves only a thin rim below.
        roundedRect(g, left - 1, top + 2, right + 1, bottom + 3, 11, PhoneTheme.cardShadow());
        roundedRect(g, left, top, right, bottom, 10, PhoneTheme.card());
    }

    private void iosSettingsRow(GuiGraphics g, int x, int y, int height, String name, String value, PhoneGlass.Icon icon, int iconColor, Boolean toggle, boolean arrow) {
        roundedRect(g, x + 23, y + 4, x + 43, y + 24, 6, iconColor);
        PhoneGlass.icon(g, icon, x + 33, y + 14, 15);
        drawScaled(g, name, x + 50, y + 9, 0.83F, PhoneTheme.text1());
        // A null toggle means the row shows a text value and an optional arrow instead of a
        // switch.
        if (toggle != null) {
            drawIosToggle(g, x + 270 - 57, y + 5, toggle);
        } else {
            // Values are cut to 10 characters so they fit left of the arrow; an empty value draws
            // nothing.
            if (!value.isEmpty()) drawScaled(g, trim(value, 10), x + 270 - 108, y + 9, 0.68F, PhoneTheme.text2());
            if (arrow) drawScaled(g, "›", x + 270 - 31, y + 8, 1.03F, PhoneTheme.text3());
        }
        g.fill(x + 50, y + height - 1, x + 270 - 24, y + height, PhoneTheme.divider());
    }

    private void drawIosToggle(GuiGraphics g, int left, int top, boolean enabled) {
        roundedRect(g, left, top, left + 36, top + 20, 10, enabled ? PhoneTheme.success() : PhoneTheme.toggleOff());
        // The track is 36 wide and the knob 16, so offsets 2 and 18 leave a 2 px margin on either
        // side (18 + 16 = 34, which is 36 − 2).
        int knobLeft = enabled ? left + 18 : left + 2;
        roundedRect(g, knobLeft, top + 2, knobLeft + 16, top + 18, 8, 0xFFFFFFFF);
    }

    private void renderAccount(GuiGraphics g, int x, int y) {
        renderLightHeader(g, x, y, "虚拟账号");
        int avatarColor = hasVirtualAccount() ? accountColor() : 0xFF8E8E93;
        roundedRect(g, x + 105, y + 82, x + 165, y + 142, 30, avatarColor);
        drawCenteredScaled(g, hasVirtualAccount() ? accountInitials() : "+", x + 135, y + 101, 1.72F, 0xFFFFFFFF);
        // The signed-in view needs both a stored account and an active sign-in. An account that
        // exists but is signed out gets the login form.
        if (hasVirtualAccount() && virtualAccountSignedIn) {
            drawCenteredScaled(g, virtualAccountName, x + 135, y + 151, 1.08F, PhoneTheme.text1());
            drawCenteredScaled(g, "Phone ID · 本机虚拟账号", x + 135, y + 172, 0.72F, PhoneTheme.text2());
            iosGroup(g, x + 18, y + 201, x + 270 - 18, y + 295);
            accountInfoRow(g, x, y + 201, "账号名称", virtualAccountName);
            accountInfoRow(g, x, y + 232, "数据范围", "仅本机");
            accountInfoRow(g, x, y + 263, "密码保护", "SHA-256");
            roundedRect(g, x + 25, y + 319, x + 270 - 25, y + 352, 10, PhoneTheme.card());
            drawCenteredScaled(g, "退出登录", x + 135, y + 330, 0.92F, PhoneTheme.accent());
            roundedRect(g, x + 25, y + 363, x + 270 - 25, y + 396, 10, PhoneTheme.card());
            // Deleting takes two taps; the first only arms it and changes this label.
            drawCenteredScaled(g, accountDeleteArmed ? "再次点按，永久删除" : "删除本地账号", x + 135, y + 374, 0.84F, PhoneTheme.danger());
        } else {
            drawCenteredScaled(g, hasVirtualAccount() ? "登录 Phone ID" : "创建你的 Phone ID", x + 135, y + 149, 1.02F, PhoneTheme.text1());
            roundedRect(g, x + 24, y + 164, x + 270 - 24, y + 240, 11, PhoneTheme.card());
            roundedRect(g, x + 25, y + 249, x + 270 - 25, y + 284, 10, PhoneTheme.accent());
            drawCenteredScaled(g, hasVirtualAccount() ? "登录" : "创建并登录", x + 135, y + 261, 0.94F, 0xFFFFFFFF);
            // Notices that start with "错误" are shown in the danger color.
            drawCenteredScaled(g, trim(accountNotice, 31), x + 135, y + 299, 0.69F, accountNotice.startsWith("错误") ? PhoneTheme.danger() : PhoneTheme.text2());
            drawCenteredScaled(g, "账号名称与加密 PIN 只写入本机配置文件", x + 135, y + 322, 0.65F, PhoneTheme.text2());
            drawCenteredScaled(g, "它不连接 Apple、微软、微信或任何第三方", x + 135, y + 340, 0.65F, PhoneTheme.text2());
        }
    }

    private void accountInfoRow(GuiGraphics g, int x, int y, String name, String value) {
        drawScaled(g, name, x + 30, y + 10, 0.80F, PhoneTheme.text1());
        drawScaled(g, trim(value, 14), x + 270 - 118, y + 10, 0.72F, PhoneTheme.text2());
        g.fill(x + 30, y + 30, x + 270 - 25, y + 31, PhoneTheme.divider());
    }

    private void renderGeneral(GuiGraphics g, int x, int y) {
        renderLightHeader(g, x, y, text("通用", "General"));
        iosGroup(g, x + 17, y + 82, x + 270 - 17, y + 247);
        lightSettingRow(g, x, y + 82, text("关于本机", "About"), "Phone OS 1.9.0", false);
        lightSettingRow(g, x, y + 115, text("屏幕密码", "Passcode"), password.isEmpty() ? text("未设置", "Not set") : text("已设置", "Set"), true);
        lightSettingRow(g, x, y + 148, text("壁纸", "Wallpaper"), currentWallpaperName(), true);
        lightSettingRow(g, x, y + 181, text("浏览器内核", "Browser Engine"),
                PhoneChromiumBridge.isVulkanModPresent() ? "VulkanMod" : PhoneChromiumBridge.isPresent() ? "MCEF Chromium" : text("轻量模式", "Lite Mode"), false);
        lightSettingRow(g, x, y + 214, text("语言", "Language"), languageName(), false);
    }

    private void openWallpaperSettings(Page from) {
        ensureWallpapersLoaded();
        wallpaperBackPage = from;
        // Four wallpapers fit on each page, so the grid opens on the page holding the current one;
        // for example, index 9 opens page 2 in slot 1.
        wallpaperPage = wallpaperIndex / 4;
        // Clearing the preview makes the grid appear rather than a preview left over from an
        // earlier visit.
        wallpaperPreview = -1;
        page = Page.WALLPAPER;
        rebuildInputs();
    }

    private void renderWallpaperSettings(GuiGraphics g, int x, int y) {
        ensureWallpapersLoaded();
        // A preview index of 0 or more replaces the whole grid view.
        if (wallpaperPreview >= 0) {
            renderLightHeader(g, x, y, text("壁纸预览", "Wallpaper Preview"));
            renderWallpaperPreview(g, x, y);
            return;
        }
        renderLightHeader(g, x, y, text("壁纸", "Wallpaper"));
        drawWallpaperImage(g, wallpaperIndex, x + 87, y + 80, 96, 160);
        PhoneLockCover.render(this, g, x + 87, y + 80, 96, 160, lockWallpaperShade(wallpaperIndex));
        drawCenteredFitted(g, currentWallpaperName(), x + 135, y + 245, 0.68F, PhoneTheme.text2(), 176);
        for (int slot = 0; slot < 4; slot++) {
            int index = wallpaperPage * 4 + slot;
            // The last page may hold fewer than four wallpapers.
            if (index >= ALL_WALLPAPERS.size()) break;
            // Cards sit 59 px apart, starting at x + 21, 80, 139 and 198.
            wallpaperCard(g, index, x + 21 + slot * 59, y + 264);
        }
        drawCenteredScaled(g, (wallpaperPage + 1) + " / " + wallpaperPageCount(), x + 135, y + 366, 0.75F, PhoneTheme.text2());
        PhoneGlass.icon(g, PhoneGlass.Icon.BACK, x + 91, y + 370, 14, PhoneTheme.accent());
        PhoneGlass.icon(g, PhoneGlass.Icon.NEXT, x + 179, y + 370, 14, PhoneTheme.accent());
        iosGroup(g, x + 17, y + 385, x + 253, y + 418);
        lightSettingRow(g, x, y + 385, text("自定义壁纸", "Custom Wallpaper"), text("选图并裁切", "Pick & Crop"), true);
    }

    enum Page {
        LOCK, PASSCODE, LOCK_CAMERA, HOME, SEARCH, CAMERA, CALCULATOR, MUSIC, CHAT, WEATHER, SETTINGS,
        ACCOUNT, SETTINGS_PROFILE, GENERAL, WALLPAPER, ACCESSIBILITY, STANDBY, BATTERY, PASSWORD, STORE,
        WORKSHOP, CUSTOM_APP, CHESS, GOMOKU, WECHAT_LOGIN, LUDO, EDGE, GO, DOU_DIZHU, PHOTO_PICKER, PHOTO_CROP,
        ALARM, SHARED_BROWSING, GALLERY, PARCELS, VENDING
    }
    Page page = Page.LOCK;
    private Page wallpaperBackPage = Page.GENERAL;
    private static final List<ResourceLocation> ALL_WALLPAPERS = new ArrayList<>();

    private static String password = "";
    private boolean accountDeleteArmed;
    private static String virtualAccountName = "";
    private static boolean virtualAccountSignedIn;
    private static boolean bluetoothEnabled = true;
    private static boolean cellularEnabled = true;
    private static boolean hotspotEnabled;
}
