package cn.dordarel.em;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Style;

import org.joml.Matrix4f;

public final class PhoneScreen extends Screen {
    private static boolean wechatInstalled;

    private static String virtualAccountName = "";
    private static boolean virtualAccountSignedIn;
    private static boolean airplaneMode;
    private static boolean bluetoothEnabled = true;
    private static boolean cellularEnabled = true;
    private static boolean hotspotEnabled;
    static boolean largeText;
    private static boolean standbyDisplay = true;
    static boolean lowPowerMode;
    private static String rememberedTarget = "";
    enum Page { LOCK, PASSCODE, LOCK_CAMERA, HOME, SEARCH, CAMERA, CALCULATOR, MUSIC, CHAT, WEATHER, SETTINGS, ACCOUNT, SETTINGS_PROFILE, GENERAL, WALLPAPER, ACCESSIBILITY, STANDBY, BATTERY, PASSWORD, STORE, WORKSHOP, CUSTOM_APP, CHESS, GOMOKU, WECHAT_LOGIN, LUDO, EDGE, GO, DOU_DIZHU, PHOTO_PICKER, PHOTO_CROP, ALARM, SHARED_BROWSING, GALLERY, PARCELS, VENDING }
    Page page = Page.LOCK;

    private String calculator = "0";
    private static long cameraThumbStarted;
    private static String cameraNotice = "将保存当前游戏画面";
    private String settingsQuery = "";

    private void renderCamera(GuiGraphics g, int x, int y) {
        renderHeader(g, x, y, text("相机", "Camera"));
        int left = x + 17, top = y + 78, right = x + 270 - 17, bottom = y + 316;
        softPanel(g, left, top, right, bottom, 0xFF071018);
        // Half the pitch in pixels. Minecraft limits pitch to ±90, so the horizon stays within
        // y+152..y+242, inside the viewfinder.
        int horizon = y + 197 + (minecraft.player == null ? 0 : Math.round(minecraft.player.getXRot() * 0.5F));
        g.fill(left + 4, top + 4, right - 4, horizon, 0xFF6489A5); g.fill(left + 4, horizon, right - 4, bottom - 4, 0xFF244633);
        g.fill(x + 135, top + 27, x + 135 + 1, bottom - 28, 0x46FFFFFF); g.fill(x + 43, y + 197, x + 270 - 43, y + 198, 0x46FFFFFF);
        if (minecraft.player != null) drawCenteredScaled(g, minecraft.player.blockPosition().toShortString(), x + 135, bottom - 29, 0.82F, 0xFFFFFFFF);
        drawCenteredFitted(g, cameraNotice, x + 135, y + 322, 0.76F, 0xFFB4C1D9, 222);
        int shutterCx = x + 135;
        roundedRect(g, shutterCx - 27, y + 344, shutterCx + 27, y + 398, 27, 0xFFE8EEF7);
        roundedOutline(g, shutterCx - 22, y + 349, shutterCx + 22, y + 393, 21, 0xFF46566D);
        drawCenteredScaled(g, text("快门", "Shutter"), shutterCx, y + 366, 0.84F, 0xFF182337);
        int thumbCx = x + 49;
        PhoneGlass.panel(g, thumbCx - 24, y + 350, thumbCx + 24, y + 395, 12, 0xD8233049);
        // From the lock screen the gallery stays hidden and the early return also skips the Photos
        // label and the forward button.
        if (page == Page.LOCK_CAMERA) {
            PhoneGlass.icon(g, PhoneGlass.Icon.PHOTO, thumbCx, y + 373, 23); drawCenteredScaled(g, text("解锁看相册", "Unlock for Photos"), thumbCx, y + 404, 0.7F, 0xFFB4C1D9);
            return;
        } else if (!PhonePhotoStudio.PHOTO_ENTRIES.isEmpty()) {
            // Slides the newest thumbnail in over 300 ms from cameraThumbStarted. At p = 0 it is
            // offset 48 px right and 28 px up, and at p = 1 it rests in place. With motion off it
            // is drawn at rest straight away.
            float p = PhoneGlass.motion() ? PhoneGlass.ease((Util.getMillis() - cameraThumbStarted) / 300F) : 1F;
            PhoneGallery.drawThumb(this, g, PhonePhotoStudio.PHOTO_ENTRIES.getFirst(), thumbCx - 16 + Math.round((1 - p) * 48), y + 353 - Math.round((1 - p) * 28), 32, 39);
        } else {
            PhoneGlass.icon(g, PhoneGlass.Icon.PHOTO, thumbCx, y + 373, 23);
        }
        drawCenteredScaled(g, text("相册", "Photos"), thumbCx, y + 404, 0.7F, 0xFFB4C1D9);
        // The forward button appears only when WeChat is installed and a screenshot is waiting.
        if (wechatInstalled && !PhoneWechatApp.lastScreenshot.isBlank()) {
            int forwardCx = x + 221;
            PhoneGlass.panel(g, forwardCx - 24, y + 350, forwardCx + 24, y + 395, 12, 0xD8233049);
            PhoneGlass.icon(g, PhoneGlass.Icon.CHAT, forwardCx, y + 373, 23);
            drawCenteredScaled(g, text("转发", "Forward"), forwardCx, y + 404, 0.7F, 0xFFB4C1D9);
        }
    }

    private void renderEdgeSplash(GuiGraphics g, int x, int y) {
        // The splash fills the 270×440 phone face inside a 7 px bezel.
        int left = x + 7, top = y + 7, right = x + 270 - 7, bottom = y + 440 - 7;
        g.fill(left, top, right, bottom, 0xFF0B4666);
        roundedRect(g, x + 135 - 44, y + 128, x + 135 + 44, y + 216, 28, 0xFFF4FAFF);
        drawAppIcon(g, 11, x + 135, y + 172, 1.45F);
        drawCenteredScaled(g, "浏览器", x + 135, y + 241, 1.28F, 0xFFFFFFFF);
        drawCenteredScaled(g, "正在切换到 16:9 全屏浏览器", x + 135, y + 269, 0.84F, 0xFFD9F3FF);
        drawCenteredScaled(g, "连续按两次 Esc 返回手机", x + 135, y + 291, 0.8F, 0xFFBCE7F4);
    }

    private void renderSharedBrowserSplash(GuiGraphics g, int x, int y) {
        int left = x + 7, top = y + 7, right = x + 270 - 7, bottom = y + 440 - 7;
        g.fill(left, top, right, bottom, 0xFF2E4A6B);
        roundedRect(g, x + 135 - 44, y + 128, x + 135 + 44, y + 216, 28, 0xFFF4FAFF);
        drawAppIcon(g, 11, x + 135, y + 172, 1.45F);
        drawCenteredScaled(g, "共享浏览", x + 135, y + 241, 1.28F, 0xFFFFFFFF);
        drawCenteredScaled(g, "同一服务器的玩家一起操控一个浏览器", x + 135, y + 269, 0.74F, 0xFFD9F3FF);
        drawCenteredScaled(g, "连续按两次 Esc 返回手机", x + 135, y + 291, 0.8F, 0xFFBCE7F4);
    }

    // 按最近更新时间倒序排列的会话列表
    List<PhoneWechatApp.WechatConversation> sortedWechatConversations() {
        List<PhoneWechatApp.WechatConversation> conversations = new ArrayList<>(PhoneWechatApp.WECHAT_CONVERSATIONS);
        // Sorts a copy by negated timestamp, which gives newest first and leaves the shared
        // conversation list in its own order. The sort is stable, so equal timestamps keep their
        // source order.
        conversations.sort(Comparator.comparingLong(value -> -value.updatedAt));
        return conversations;
    }

    // 将手机坐标系中的区域换算为屏幕坐标后设置裁剪
    void clipPhoneRegion(GuiGraphics g, int left, int top, int right, int bottom) {
        // Only translation (m30, m31) and scale (m00, m11) are read, so the region maps correctly
        // only while the pose holds no rotation. Example: translate (100, 50) and scale 2 turn
        // left 10 into screen x 120.
        Matrix4f pose = g.pose().last().pose();
        int clipLeft = Math.round(pose.m30() + left * pose.m00());
        int clipTop = Math.round(pose.m31() + top * pose.m11());
        // Forcing right and bottom at least one pixel past left and top keeps the scissor box
        // non-empty even when the phone region collapses to zero width or height.
        int clipRight = Math.max(clipLeft + 1, Math.round(pose.m30() + right * pose.m00()));
        int clipBottom = Math.max(clipTop + 1, Math.round(pose.m31() + bottom * pose.m11()));
        g.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
    }

    /**
     * Pops one scissor entry, so each clipPhoneRegion call needs exactly one matching call here.
     */
    void restorePhoneScreenClip(GuiGraphics g) {
        g.disableScissor();
    }

    private static final String[] CALCULATOR_KEYS = {"7", "8", "9", "\u00f7", "4", "5", "6", "\u00d7",
            "1", "2", "3", "\u2212",
            "C", "0", "=", "+"};
    private static final int CALC_LEFT = 18, CALC_TOP = 151, CALC_KEY_W = 53, CALC_KEY_H = 46, CALC_COL_STEP = 60, CALC_ROW_STEP = 56;
    private static final int CC_PANEL_TOP = 38, CC_SLIDE = 300, CC_LEFT = 12, CC_RIGHT = 258, CC_PANEL_H = 366;
    private static final int CC_POWER_CX = 236, CC_POWER_CY = 15, CC_POWER_R = 10;

    private void renderCalculator(GuiGraphics g, int x, int y) {
        renderHeader(g, x, y, text("计算器", "Calculator"));
        int displayY = y + 78;
        roundedRect(g, x + 18, displayY, x + 270 - 18, y + 136, 11, 0xFF0B1522);
        float displayScale = 1.90F; int displayWidth = 210;
        // 字号随算式变长自适应缩小，超出可用宽度时改为显示末尾
        while (displayScale > 1.0F && phoneTextWidth(calculator, displayScale) > displayWidth) displayScale -= 0.15F;
        String text = calculator;
        // plainTailByWidth measures in unscaled font units, so the width left after the ellipsis
        // is divided by the readable scale. Keeping the tail leaves the most recently typed
        // characters visible.
        if (phoneTextWidth(text, displayScale) > displayWidth) text = "\u2026" + font.getSplitter().plainTailByWidth(text, (int) ((displayWidth - phoneTextWidth("\u2026", displayScale)) / readableScale(displayScale)), Style.EMPTY.withFont(activeFontId()));
        // The baseline moves up as the font grows: 8 px at scale 1.90, 4 px at 1.0.
        drawRightFitted(g, text, x + 270 - 30, y + 108 - Math.round(4F * displayScale), displayScale, 0xFFF6FAFF, displayWidth);
        for (int i = 0; i < CALCULATOR_KEYS.length; i++) {
            // Four keys per row: i % 4 is the column and i / 4 the row, so "6" (i = 6) sits at
            // column 2, row 1. A step of 60 with a key width of 53 leaves a 7 px gap.
            int bx = x + CALC_LEFT + (i % 4) * CALC_COL_STEP, by = y + CALC_TOP + (i / 4) * CALC_ROW_STEP;
            int keyFill;
            switch (CALCULATOR_KEYS[i]) {
                case "C" -> keyFill = 0xFF603847;
                case "=" -> keyFill = 0xFF2A6197;
                // Column 3 holds the operators. "C" and "=" are matched first, so their colours
                // win over the column rule.
                default -> keyFill = (i % 4 == 3) ? 0xFF485275 : 0xFF303E52;
            }
            roundedRect(g, bx, by, bx + CALC_KEY_W, by + CALC_KEY_H, 10, keyFill);
            drawCenteredFitted(g, CALCULATOR_KEYS[i], bx + CALC_KEY_W / 2, by + 15, 1.45F, 0xFFF7FAFF, CALC_KEY_W - 8);
        }
    }

    private void renderChat(GuiGraphics g, int x, int y) {
        renderHeader(g, x, y, text("短信", "SMS"));
        drawScaled(g, text("在线玩家", "Online players"), x + 18, y + 72, 0.95F, 0xFFD6E6FC);
        int row = 0;
        if (minecraft.getConnection() != null) for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
            String name = info.getProfile().getName(); int by = y + 91 + row * 29;
            softPanel(g, x + 16, by, x + 270 - 16, by + 23, name.equals(rememberedTarget) ? 0xE14F6E9D : 0xD829354A);
            roundedRect(g, x + 25, by + 9, x + 30, by + 14, 3, 0xFF75D7A8);
            drawFitted(g, name, x + 37, by + 6, 0.9F, 0xFFFFFFFF, 165);
            drawRightFitted(g, info.getLatency() + " ms", x + 270 - 26, by + 6, 0.76F, 0xFFD3E4F7, 35);
            // At most 8 rows fit: the eighth ends at y+317, above the recipient line at y+339.
            if (++row >= 8) break;
        }
        // Also covers a missing connection, because row is still 0 then.
        if (row == 0) { roundedRect(g, x + 16, y + 91, x + 270 - 16, y + 139, 10, 0xFF263549); drawCenteredScaled(g, text("暂无在线玩家", "No players online"), x + 135, y + 109, 0.88F, 0xFFE0E9F6); }
        drawScaled(g, rememberedTarget.isEmpty() ? text("选择玩家开始私聊", "Select a player to chat") : text("收件人  ", "To  ") + rememberedTarget, x + 18, y + 339, 0.84F, 0xFFE0E9F6);
        drawScaled(g, text("回车发送", "Enter to send"), x + 18, y + 405, 0.74F, 0xFFBFD6EE);
    }

    private void renderWeather(GuiGraphics g, int x, int y) {
        renderHeader(g, x, y, text("天气", "Weather"));
        // Without a level, weather reads as clear with zero rain strength.
        boolean thunder = minecraft.level != null && minecraft.level.isThundering(), rain = minecraft.level != null && minecraft.level.isRaining();
        String kind = thunder ? text("雷暴", "Thunderstorm") : rain ? text("雨天", "Rain") : text("晴天", "Clear");
        float strength = minecraft.level == null ? 0 : minecraft.level.getRainLevel(1F);
        drawCenteredScaled(g, thunder ? "雷" : rain ? "\u2602" : "\u2600", x + 135, y + 92, 2.25F, thunder ? 0xFFFFD166 : 0xFFE8F5FF);
        drawCenteredScaled(g, kind, x + 135, y + 147, 1.45F, 0xFFFFFFFF);
        drawCenteredScaled(g, String.format(Locale.ROOT, text("体感温度 %.1f\u00b0C", "Feels like %.1f\u00b0C"), weatherCelsius()), x + 135, y + 181, 1.06F, 0xFFDCE8F7);
        drawCenteredScaled(g, String.format(Locale.ROOT, text("今日最高 %d\u00b0 / 最低 %d\u00b0", "Today: High %d\u00b0 / Low %d\u00b0"), weatherDayHigh(), weatherDayLow()), x + 135, y + 205, 0.84F, 0xFFC8D9ED);
        softPanel(g, x + 22, y + 230, x + 270 - 22, y + 287, 0xA72D405C);
        drawFitted(g, text("降雨强度", "Rain intensity"), x + 34, y + 242, 0.88F, 0xFFD8E8FC, 142);
        drawRightFitted(g, Math.round(strength * 100F) + "%", x + 270 - 34, y + 242, 0.92F, 0xFFFFFFFF, 44);
        // 202 is the track width (236 − 34), so a strength of 0.5 fills 101 px. A zero width is
        // skipped rather than drawn as an empty rounded rect.
        roundedRect(g, x + 34, y + 264, x + 270 - 34, y + 276, 6, 0xFF35415A); int fillWidth = Math.round(202.0F * strength); if (fillWidth > 0) roundedRect(g, x + 34, y + 264, x + 34 + fillWidth, y + 276, 6, 0xFF70A9FA);
    }

    private void renderSettings(GuiGraphics g, int x, int y) {
        drawScaled(g, text("设置", "Settings"), x + 18, y + 43, 1.42F, PhoneTheme.text1());
        renderAccountCard(g, x, y);
        // A non-blank query replaces both setting groups with search results, while the account
        // card above still draws.
        if (!settingsQuery.isBlank()) { renderSettingsSearchResults(g, x, y); return; }

        iosGroup(g, x + 16, y + 135, x + 270 - 16, y + 271);
        iosSettingsRow(g, x, y + 135, 27, text("飞行模式", "Airplane Mode"), "", PhoneGlass.Icon.PLANE, 0xFF785646, airplaneMode, false);
        iosSettingsRow(g, x, y + 162, 27, text("无线局域网", "Wi-Fi"), currentWifiName(), PhoneGlass.Icon.WIFI, 0xFF475584, null, true);
        iosSettingsRow(g, x, y + 189, 27, text("蓝牙", "Bluetooth"), bluetoothEnabled ? text("打开", "On") : text("关闭", "Off"), PhoneGlass.Icon.BLUETOOTH, 0xFF3E6181, null, true);
        // Airplane mode overrides the cellular flag, so the row reads Off even while
        // cellularEnabled is true.
        iosSettingsRow(g, x, y + 216, 27, text("蜂窝网络", "Cellular"), cellularEnabled && !airplaneMode ? text("打开", "On") : text("关闭", "Off"), PhoneGlass.Icon.CELLULAR, 0xFF386359, null, true);
        // This last row is 28 px tall so the rows end exactly at the group bottom (243 + 28 =
        // 271).
        iosSettingsRow(g, x, y + 243, 28, text("个人热点", "Personal Hotspot"), hotspotEnabled ? text("打开", "On") : text("关闭", "Off"), PhoneGlass.Icon.HOTSPOT, 0xFF386359, null, true);
        iosGroup(g, x + 16, y + 282, x + 270 - 16, y + 382);
        iosSettingsRow(g, x, y + 282, 25, text("通用", "General"), "", PhoneGlass.Icon.GEAR, 0xFF49536A, null, true);
        iosSettingsRow(g, x, y + 307, 25, text("辅助功能", "Accessibility"), largeText ? text("大号文字", "Large Text") : "", PhoneGlass.Icon.ACCESSIBILITY, 0xFF475584, null, true);
        iosSettingsRow(g, x, y + 332, 25, text("待机显示", "Standby Display"), standbyDisplay ? text("打开", "On") : text("关闭", "Off"), PhoneGlass.Icon.DISPLAY, 0xFF49536A, null, true);
        iosSettingsRow(g, x, y + 357, 25, text("电池", "Battery"), lowPowerMode ? text("低电量模式", "Low Power") : "", PhoneGlass.Icon.BATTERY, 0xFF386359, null, true);

        roundedRect(g, x + 17, y + 397, x + 270 - 17, y + 424, 11, PhoneTheme.searchPill());
        PhoneGlass.icon(g, PhoneGlass.Icon.SEARCH, x + 24, y + 410, 11, PhoneTheme.text2());
    }

    private void renderAccountCard(GuiGraphics g, int x, int y) {
        // Loaded before the name is read so the card shows the own profile rather than a blank
        // one.
        PhoneWechatApp.ensureOwnProfileLoaded();
        iosGroup(g, x + 16, y + 73, x + 270 - 16, y + 125);
        String self = PhoneWechatApp.wechatSelfName();
        PhoneWechatApp.drawChatAvatar(this, g, x + 25, y + 81, 37, self, 0xFF07C160, PhoneWechatApp.avatarFallbackLetter(self));
        drawScaled(g, fitText(PhoneWechatApp.wechatDisplayName(self), 0.98F, 150), x + 70, y + 84, 0.98F, PhoneTheme.text1());
        // Three states: a virtual account that is signed in, one that is signed out, or the plain
        // avatar-and-nickname prompt.
        drawScaled(g, hasVirtualAccount() ? (virtualAccountSignedIn ? "Phone ID \u00b7 " + trim(virtualAccountName, 10) + " \u2713" : "Phone ID 未登录 \u00b7 点按登录") : "微信式头像昵称 \u00b7 点按修改", x + 70, y + 103, 0.66F, PhoneTheme.text2());
        drawScaled(g, "\u203a", x + 270 - 31, y + 91, 1.22F, PhoneTheme.text3());
    }
}
