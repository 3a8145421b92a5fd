package cn.dordarel.em;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public final class PhoneScreen extends Screen {
    private static final int[] DOCK_APPS = {0, 2, 3, 5};
    /**
     * Indexed by app id, so entries must stay in the same order as APPS.
     */
    private static final String[] APPS_EN = {"Camera", "Calculator", "Music", "SMS", "Weather", "Settings", "AppStore", "Chess", "Gomoku", "WeChat", "Removed", "Browser", "Go", "Dou Dizhu", "Alarm", "Shared Browser", "Photos", "Parcels"};
    static final String DOU_DIZHU = "dou_dizhu";
    static int selectedFont = 5;
    private static final List<Integer> DEFAULT_HOME_ORDER = List.of(16, 1, 6, 11, 14, 17);
    private static final List<List<Integer>> HOME_PAGES = new ArrayList<>();
    private static int currentPageIndex = 0;
    private static int widgetsPage = 0;
    private static final List<WorkshopApp> WORKSHOP_APPS = new ArrayList<>();
    private static final List<Integer> INSTALLED_WORKSHOP_APPS = new ArrayList<>();

    static boolean englishLanguage = false;
    private static boolean chessInstalled;
    private static boolean gomokuInstalled;
    private static boolean wechatInstalled;
    private static boolean goInstalled = false;
    private static boolean douDizhuInstalled = false;
    private static boolean sharedBrowserInstalled = false;
    static boolean largeText = false;
    Page page = Page.LOCK;
    private final PhoneGallery gallery = new PhoneGallery();
    final VendingPhonePage vendingPage = new VendingPhonePage();
    boolean dizhuLandscape = false, chessLandscape = false, goLandscape = false;
    private boolean underCcTextSuppressed;
    private int rippleTicks = 0, rippleX, rippleY;

    private static final class WorkshopApp {
        private final String name, description, author;

        private WorkshopApp(String name, String description, String author) {
            this.name = name;
            this.description = description;
            this.author = author;
        }
    }

    private void renderPage(GuiGraphics g, int px, int py, int mouseX, int mouseY) {
        switch (page) {
            case CAMERA, LOCK_CAMERA -> renderCamera(g, px, py);
            case HOME -> renderHome(g, px, py);
            case SEARCH -> renderHomeSearch(g, px, py);
            case CALCULATOR -> renderCalculator(g, px, py);
            case MUSIC -> PhoneMusicPlayer.renderMusic(this, g, px, py);
            case CHAT -> renderChat(g, px, py);
            case WEATHER -> renderWeather(g, px, py);
            case SETTINGS -> renderSettings(g, px, py);
            case ACCOUNT -> renderAccount(g, px, py);
            case SETTINGS_PROFILE -> renderSettingsProfile(g, px, py);
            case GENERAL -> renderGeneral(g, px, py);
            case WALLPAPER -> renderWallpaperSettings(g, px, py);
            case ACCESSIBILITY -> renderAccessibility(g, px, py);
            case STANDBY -> renderStandby(g, px, py);
            case BATTERY -> renderBatterySettings(g, px, py);
            case PASSWORD -> renderPassword(g, px, py);
            case STORE -> renderStore(g, px, py);
            case WORKSHOP -> renderWorkshop(g, px, py);
            case CUSTOM_APP -> renderCustomApp(g, px, py);
            case CHESS -> PhoneChessGame.renderChess(this, g, px, py);
            case GOMOKU -> PhoneChessGame.renderGomoku(this, g, px, py);
            case WECHAT_LOGIN -> PhoneWechatApp.renderWechatLogin(this, g, px, py);
            case LUDO -> PhoneChessGame.renderLudo(this, g, px, py);
            case EDGE -> renderEdgeSplash(g, px, py);
            case GO -> PhoneChessGame.renderGo(this, g, px, py);
            case DOU_DIZHU -> PhoneDizhuGame.renderDouDizhu(this, g, px, py);
            case PHOTO_PICKER -> PhonePhotoStudio.renderPhotoPicker(this, g, px, py);
            case PHOTO_CROP -> PhonePhotoStudio.renderPhotoCrop(this, g, px, py);
            case ALARM -> PhoneAlarms.render(this, g, px, py);
            case SHARED_BROWSING -> renderSharedBrowserSplash(g, px, py);
            case GALLERY -> gallery.render(this, g, px, py);
            case PARCELS -> ParcelLockerClient.renderPhone(this, g, px, py);
            case VENDING -> vendingPage.render(this, g, px, py);
            default -> {}
        }
        // The stats overlay and the ripple are drawn after the page so they sit on top of it.
        if (PhoneGameStats.overlayOn(page)) PhoneGameStats.renderOverlay(this, g, px, py);
        if (rippleTicks > 0) drawRipple(g, rippleX, rippleY);
    }

    void roundedRect(GuiGraphics g, int left, int top, int right, int bottom, int radius, int color) {
        // The hand-drawn fallback runs only when the HD shape reports it did not draw.
        if (!PhoneHdShapes.roundedRect(g, left, top, right, bottom, radius, color))
            PhoneHdShapes.fallbackRoundRect(g, left, top, right, bottom, radius, color);
    }

    private void maskScreenCorners(GuiGraphics g, int left, int top, int right, int bottom, int radius, int bezelColor) {
        // When the HD mask draws, the per-row fill below is skipped.
        if (PhoneHdShapes.cornerMask(g, left, top, right, bottom, radius, bezelColor)) return;
        double rr = (double) radius * radius;
        for (int i = 0; i < radius; ++i) {
            // Each row is sampled at its pixel centre. The bezel gap is radius minus the circle's
            // chord height there. Example radius 4: row 0 has x1 3.5, sqrt(16 - 12.25) floors to
            // 1, so the gap is 3. Row 3 has x1 0.5, sqrt(15.75) floors to 3, so the gap is 1.
            double x1 = radius - i - 0.5;
            int gap = Math.max(0, radius - (int) Math.floor(Math.sqrt(Math.max(0, rr - x1 * x1))));
            if (gap > 0) {
                g.fill(left,  top    + i, left  + gap, top    + i + 1, bezelColor);
                g.fill(right - gap, top    + i, right,        top    + i + 1, bezelColor);
                g.fill(left,  bottom - i - 1, left  + gap, bottom - i,    bezelColor);
                g.fill(right - gap, bottom - i - 1, right,        bottom - i,    bezelColor);
            }
        }
    }

    void softPanel(GuiGraphics g, int left, int top, int right, int bottom, int color) {
        softPanelAlpha(g, left, top, right, bottom, color, 1f);
    }

    void softPanelAlpha(GuiGraphics g, int left, int top, int right, int bottom, int color, float alpha) {
        // All four layers (drop shadow, body, top highlight, bottom shade) go out in one batch, in
        // this back-to-front order.
        PhoneHdShapes.Batch batch = PhoneHdShapes.batch(g);
        batch.roundRect(left - 3, top + 2, right + 3, bottom + 5, 8, withAlpha(0x26000000, alpha));
        batch.roundRect(left, top, right, bottom, 7, withAlpha(color, alpha));
        batch.roundRect(left + 5, top + 2, right - 5, top + 4, 2, withAlpha(0x24FFFFFF, alpha));
        batch.roundRect(left + 6, bottom - 3, right - 6, bottom - 1, 1, withAlpha(0x16000000, alpha));
        batch.submit();
    }

    private void drawRipple(GuiGraphics g, int centerX, int centerY) {
        // The ring grows as ticks fall. At 10 ticks the radius is 8 and alpha 90, and at 1 tick
        // the radius is 62 and alpha 9. Alpha never goes below 8.
        int r = 8 + (10 - rippleTicks) * 6;
        int alpha = Math.max(8, rippleTicks * 9);
        int color = (alpha << 24) | 0xE7F1FF;
        roundedOutline(g, centerX - r, centerY - r, centerX + r, centerY + r, Math.min(12, r / 2), color);
    }

    void roundedOutline(GuiGraphics g, int left, int top, int right, int bottom, int radius, int color) {
        PhoneHdShapes.Batch batch = PhoneHdShapes.batch(g);
        batch.roundRect(left, top, right, top + 2, Math.min(radius, 2), color);
        batch.roundRect(left, bottom - 2, right, bottom, Math.min(radius, 2), color);
        // The side bars stop radius short of each end so they do not overlap the 2-pixel top and
        // bottom bars.
        batch.roundRect(left, top + radius, left + 2, bottom - radius, 1, color);
        batch.roundRect(right - 2, top + radius, right, bottom - radius, 1, color);
        batch.submit();
    }

    private ResourceLocation inputFontId() {
        return fontAtScale((float) this.minecraft.getWindow().getGuiScale());
    }

    static ResourceLocation activeFontId() {
        return FONT_OPTIONS[Math.floorMod(selectedFont, FONT_OPTIONS.length)];
    }

    static ResourceLocation fontAtScale(float screenPixelsPerUiUnit) {
        // floorMod keeps any selectedFont value, including a negative one, inside FONT_OPTIONS.
        // Options 3 to 5 pick a TTF variant for the pixel scale, and the rest use a fixed font.
        return switch (Math.floorMod(selectedFont, FONT_OPTIONS.length)) {
            case 3 -> PhoneTtfVariants.pick(false, screenPixelsPerUiUnit);
            case 4 -> PhoneTtfVariants.pick(true, screenPixelsPerUiUnit);
            case 5 -> PhoneTtfVariants.pickSans(screenPixelsPerUiUnit);
            default -> activeFontId();
        };
    }

    /** Returns a component styled with the selected phone font. */
    static Component phoneText(String text) {
        return Component.literal(text).withStyle(Style.EMPTY.withFont(activeFontId()));
    }

    /** Returns localized static UI text. */
    static String text(String zh, String en) {
        return englishLanguage ? en : zh;
    }

    /** Returns the localized application name for system and workshop apps. */
    static String appName(int app) {
        if (app >= 1000) {
            int index = app - 1000;
            // Ids from 1000 are workshop list positions. Out-of-range ids fall back to a generic
            // label.
            return index >= 0 && index < WORKSHOP_APPS.size() ? WORKSHOP_APPS.get(index).name : "创意软件";
        }
        return app >= 0 && app < APPS.length ? (englishLanguage ? APPS_EN[app] : APPS[app]) : "应用";
    }

    /** Returns a store/workshop subtitle for the given application id. */
    private static String appDetail(int app) {
        if (app >= 1000) {
            int index = app - 1000;
            if (index >= 0 && index < WORKSHOP_APPS.size()) {
                WorkshopApp workshopApp = WORKSHOP_APPS.get(index);
                return workshopApp.description + " · " + workshopApp.author;
            }
            return "玩家创作的软件";
        }
        return switch (app) {
            case 7 -> "中国象棋 · 本地 / 联机";
            case 8 -> "五子棋 · 本地 / 联机";
            case 9 -> "微信 · 玩家联机聊天";
            case 12 -> "19×19 棋盘 · 提子与联机";
            case 13 -> "最多三位好友 · 16:9 牌桌";
            case 15 -> "和其他玩家一起操控同一个浏览器";
            default -> "手机应用";
        };
    }

    private static int storeAppAt(int index) {
        // Row 0 maps to no app.
        if (index == 0) return -1;
        // Store rows 1 to 6 are the installable system apps. Rows from 7 map to workshop ids, so
        // row 7 gives 1000. This matches storeEntryCount's 7 + workshop size.
        if (index <= 6) return new int[]{7, 8, 9, 12, 13, 15}[index - 1];
        return 1000 + index - 6 - 1;
    }

    private static int storeEntryCount() {
        return 7 + WORKSHOP_APPS.size();
    }

    static void applyWorkshopPayload(PhoneWorkshopStatePayload payload) {
        if (payload == null || payload.encodedApps() == null) return;
        WORKSHOP_APPS.clear();
        // The -1 limit keeps trailing empty entries, and the blank-field check then drops them. A
        // null payload or null app string returns early, leaving the current list as it was.
        for (String encoded : payload.encodedApps().split("\\|", -1)) {
            // The limit of 3 leaves any extra '~' inside the author field, where trimWorkshopText
            // turns it into a space.
            String[] fields = encoded.split("~", 3);
            if (fields.length != 3 || fields[0].isBlank() || fields[1].isBlank() || fields[2].isBlank()) continue;
            WORKSHOP_APPS.add(new WorkshopApp(trimWorkshopText(fields[0], 24), trimWorkshopText(fields[1], 90), trimWorkshopText(fields[2], 24)));
            // At most 32 workshop apps are kept, so workshop ids run from 1000 to 1031.
            if (WORKSHOP_APPS.size() >= 32) break;
        }
        // Installed entries are list positions. Any that no longer exist after the reload are
        // dropped before the home pages are rebuilt.
        INSTALLED_WORKSHOP_APPS.removeIf(index -> index < 0 || index >= WORKSHOP_APPS.size());
        reconcileHomePages();
        saveLocalState();
    }

    private static String trimWorkshopText(String value, int maxCodePoints) {
        // '~' and '|' are the payload separators, so they are blanked to keep the text from
        // splitting a later encoding.
        String clean = (value == null ? "" : value).replace('~', ' ').replace('|', ' ').strip();
        int cps = clean.codePointCount(0, clean.length());
        if (cps <= maxCodePoints) return clean;
        // The cut is counted in code points. A 30 code point name limited to 24 keeps the first
        // 24.
        return clean.substring(0, clean.offsetByCodePoints(0, maxCodePoints));
    }

    private static String languageName() {
        return englishLanguage ? "English" : "中文";
    }

    // Enforces a minimum text scale and enlarges it slightly when large text is enabled.
    float readableScale(float scale) {
        // Example: a scale of 0.5 becomes 0.62, or 0.6696 with large text.
        return Math.max(0.62F, scale) * (largeText ? 1.08F : 1.0F);
    }

    String fitText(String text, float scale, int maxWidth) {
        // Null comes back as an empty string. Text that already fits is returned unchanged,
        // without an ellipsis.
        if (text == null || text.isEmpty() || font.width(phoneText(text)) * readableScale(scale) <= maxWidth) return text == null ? "" : text;
        String ellipsis = "…";
        int max = text.codePointCount(0, text.length());
        // This is a binary search over code points, not chars, so a surrogate pair is never split.
        // hi is max - 1 because the full text is already known not to fit.
        int lo = 1, hi = max - 1, best = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            String candidate = text.substring(0, text.offsetByCodePoints(0, mid)) + ellipsis;
            if (font.width(phoneText(candidate)) * readableScale(scale) <= maxWidth) { best = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        // When no prefix fits, only the ellipsis is returned if it fits, otherwise an empty
        // string, which the draw methods treat as nothing to draw.
        if (best == 0) return font.width(phoneText(ellipsis)) * readableScale(scale) <= maxWidth ? ellipsis : "";
        return text.substring(0, text.offsetByCodePoints(0, best)) + ellipsis;
    }

    private int textMaxWidth(int left) {
        // Right edge 942 in landscape games, 254 in portrait, and the width is never negative.
        int right = chessLandscape || goLandscape || dizhuLandscape ? 960 - 18 : 270 - 16;
        return Math.max(0, right - left);
    }

    int phoneTextWidth(String text, float scale) {
        // Rounded up so a reserved width never cuts the last glyph.
        return (int) Math.ceil(font.width(phoneText(text)) * readableScale(scale));
    }

    void drawScaled(GuiGraphics g, String text, int left, int top, float scale, int color) {
        drawFitted(g, text, left, top, scale, color, textMaxWidth(left));
    }

    void drawFitted(GuiGraphics g, String text, int left, int top, float scale, int color, int maxWidth) {
        if (underCcTextSuppressed)
            return;
        String fitted = fitText(text, scale, maxWidth);
        if (fitted.isEmpty()) return;
        drawUiText(g, phoneText(fitted).getVisualOrderText(), left, top, readableScale(scale), color, 0f);
    }

    void drawRightFitted(GuiGraphics g, String text, int right, int top, float scale, int color, int maxWidth) {
        if (underCcTextSuppressed)
            return;
        String fitted = fitText(text, scale, maxWidth);
        if (fitted.isEmpty())
            return;
        drawUiText(g, phoneText(fitted).getVisualOrderText(), right, top, readableScale(scale), color, 1f);
    }

    List<FormattedCharSequence> wrapPhoneText(String text, float scale, int maxWidth) {
        // The width limit is divided by the scale because split measures unscaled text.
        return font.split(phoneText(text), (int) (maxWidth / readableScale(scale)));
    }

    void drawPhoneLine(GuiGraphics g, FormattedCharSequence line, int left, int top, float scale, int color) {
        if (underCcTextSuppressed)
            return;
        drawUiText(g, line, left, top, readableScale(scale), color, 0f);
    }

    void drawCenteredScaled(GuiGraphics g, String text, int centerX, int baseline, float scale, int color) {
        drawCenteredFitted(g, text, centerX, baseline, scale, color, chessLandscape || goLandscape || dizhuLandscape ? 920 : 242);
    }

    void drawCenteredFitted(GuiGraphics g, String text, int centerX, int top, float scale, int color, int maxWidth) {
        if (underCcTextSuppressed)
            return;
        String fitted = fitText(text, scale, maxWidth);
        if (fitted.isEmpty())
            return;
        drawUiText(g, phoneText(fitted).getVisualOrderText(), centerX, top, readableScale(scale), color, 0.5F);
    }

    private void drawUiText(GuiGraphics g, net.minecraft.util.FormattedCharSequence text, int left, int top, float scale, int color, float align) {
        // Colours with alpha below 4 are skipped. Zero-alpha colours would otherwise still go
        // through the pose work and draw call.
        if (color >>> 24 < 4) return;
        Matrix4f pose = g.pose().last().pose();
        Window window = minecraft.getWindow();
        float pixelScaleX = (float) window.getWidth() / window.getGuiScaledWidth();
        float pixelScaleY = (float) window.getHeight() / window.getGuiScaledHeight();
        float actualX = pose.m00() * pixelScaleX, actualY = pose.m11() * pixelScaleY;
        double actualScaleX = Math.hypot(actualX, pose.m01() * pixelScaleY);
        double actualScaleY = Math.hypot(pose.m10() * pixelScaleX, actualY);
        // The glyph variant is chosen from the real device pixels per UI unit: the pose scale, the
        // window-to-GUI ratio and the text scale multiplied together. Layout and width still use
        // the active font id.
        ResourceLocation renderFont = fontAtScale((float) Math.sqrt(actualScaleX * actualScaleY) * scale);
        ResourceLocation layoutFont = PhoneScreen.activeFontId();
        FormattedCharSequence line = text;
        // Only spans set in the layout font are switched to the render font, so spans carrying
        // another font keep it.
        if (!renderFont.equals(layoutFont)) {
            line = sink -> text.accept((index, style, cp) ->
                sink.accept(index, style.getFont().equals(layoutFont) ? style.withFont(renderFont) : style, cp));
        }

        // Right and centre alignment measure the unmapped text, so the anchor follows layout
        // widths even when a different variant is drawn.
        float x = align == 0f ? left : left - font.width(text) * scale * align, y = top;
        // Snap the transformed origin to a whole backing-store pixel, including after outer transforms.
        if (actualX > 0F && actualY > 0F && pose.m01() == 0F && pose.m10() == 0F) {
            float deviceX = actualX * x + pose.m30() * pixelScaleX;
            float deviceY = actualY * y + pose.m31() * pixelScaleY;
            x += (Math.round(deviceX) - deviceX) / actualX;
            y += (Math.round(deviceY) - deviceY) / actualY;
        }
        g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(scale, scale, 1);
        g.drawString(font, line, 0, 0, color, false); g.pose().popPose();
    }

    void renderHeader(GuiGraphics g, int px, int py, String title) { renderAppHeader(g, px, py, title, false); }
    private void renderAppHeader(GuiGraphics g, int px, int py, String title, boolean light) {
        roundedRect(g, px + 12, py + 37, px + 270 - 12, py + 68, 11, light ? PhoneTheme.lightHeaderBg() : PhoneTheme.headerPill());
        roundedRect(g, px + 17, py + 40, px + 39, py + 65, 8, light ? PhoneTheme.searchPill() : 0xFF29415A);
        PhoneGlass.icon(g, PhoneGlass.Icon.BACK, px + 28, py + 52, 16, light ? PhoneTheme.accent() : 0xFFF0F6FE);
        drawFitted(g, title, px + 48, py + 46, 1.18f, light ? PhoneTheme.text1() : 0xFFF7FAFF, 198);
    }

    private static boolean isDockApp(int app) {
        for (int dockApp : DOCK_APPS) if (dockApp == app) return true;
        return false;
    }

    private static boolean homeAppAvailable(int app) {
        // Id 10 is never shown on the home screen.
        if (app == 10) return false;
        if (app >= 1000) return INSTALLED_WORKSHOP_APPS.contains(app - 1000);
        return switch (app) {
            case 7 -> chessInstalled; case 8 -> gomokuInstalled; case 9 -> wechatInstalled;
            case 12 -> goInstalled; case 13 -> douDizhuInstalled; case 15 -> sharedBrowserInstalled;
            default -> true;
        };
    }

    private static int pageCount() { return Math.max(1, HOME_PAGES.size()); }
    private static List<Integer> pageApps(int page) { return page >= 0 && page < HOME_PAGES.size() ? HOME_PAGES.get(page) : List.of(); }
    private List<Integer> currentPageApps() { return pageApps(Math.min(currentPageIndex, pageCount() - 1)); }
    /**
     * pageCount is never below 1, so both indexes land in 0..pages-1 even with no pages.
     */
    private static void clampCurrentPage() { currentPageIndex = Math.max(0, Math.min(currentPageIndex, pageCount() - 1)); widgetsPage = Math.max(0, Math.min(widgetsPage, pageCount() - 1)); }

    private static boolean pageContainsApp(int app) {
        for (List<Integer> page : HOME_PAGES) if (page.contains(app)) return true;
        return false;
    }

    /**
     * Returns true only when a new page was started for the app. It returns false when the app is
     * appended to the last page, is already placed, or is dropped because 8 pages are full.
     */
    private static boolean placeAppOnHome(int app) {
        if (HOME_PAGES.isEmpty()) HOME_PAGES.add(new ArrayList<>());
        if (pageContainsApp(app)) return false;
        List<Integer> last = HOME_PAGES.get(HOME_PAGES.size() - 1);
        if (last.size() >= pageCapacity(HOME_PAGES.size() - 1)) {
            if (HOME_PAGES.size() >= 8) return false;
            last = new ArrayList<>(); HOME_PAGES.add(last); last.add(app); return true;
        }
        last.add(app); return false;
    }

    private static void reconcileHomePages() {
        // Unavailable apps are removed first, so the placement checks below see only apps that
        // remain. Missing apps are then appended in a fixed order: defaults, then ids 12 and 13,
        // then workshop apps.
        for (List<Integer> page : HOME_PAGES) page.removeIf(app -> !homeAppAvailable(app));
        List<Integer> missing = new ArrayList<>();
        for (int app : DEFAULT_HOME_ORDER) if (homeAppAvailable(app) && !pageContainsApp(app)) missing.add(app);
        for (int app : new int[]{12, 13}) if (homeAppAvailable(app) && !pageContainsApp(app)) missing.add(app);
        for (int index : INSTALLED_WORKSHOP_APPS) {
            int app = 1000 + index; if (!pageContainsApp(app)) missing.add(app);
        }
        for (int app : missing) placeAppOnHome(app);
        while (HOME_PAGES.size() > 1 && HOME_PAGES.get(HOME_PAGES.size() - 1).isEmpty()) HOME_PAGES.remove(HOME_PAGES.size() - 1);
        clampCurrentPage();
        rebalanceWidgetPageOverflow();
    }

    /**
     * This spreads the dock slots evenly over 234 units starting at 18. With 4 apps, slot 0
     * centres at 47 and slot 3 at 222.
     */
    private static int dockIconCenterX(int slot) { return 18 + ((slot * 2 + 1) * 234 / (2 * DOCK_APPS.length)); }

}
