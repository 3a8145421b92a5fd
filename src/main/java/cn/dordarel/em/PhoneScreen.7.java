package cn.dordarel.em;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

// This file holds one section of the PhoneScreen class. It covers the home screen's
// context menu and tab pages, the clock drawing, the weather readouts,
// the app icon helpers, and the app store and workshop screens. The members below
// are declared in other sections and are used here:
//   private static final PhoneGlass.Icon[] APP_ICONS
//   enum Page
//   float lerp(float start, float end, float amount)
//   void roundedRect(GuiGraphics g, int left, int top, int right, int bottom, int radius, int color)
//   void softPanel(GuiGraphics g, int left, int top, int right, int bottom, int color)
//   static String text(String chinese, String english)
//   static String appName(int app)
//   private static String appDetail(int app)
//   private static int storeAppAt(int index)
//   private static int storeEntryCount()
//   private static String trimWorkshopText(String value, int maxCodePoints)
//   void drawScaled(GuiGraphics g, String text, int left, int top, float textScale, int color)
//   void drawFitted(GuiGraphics g, String text, int left, int top, float textScale, int color, int width)
//   void drawCenteredScaled(GuiGraphics g, String text, int centerX, int baselineY, float textScale, int color)
//   private static int pageCount()
//   private List<Integer> currentPageApps()
//   private static void clampCurrentPage()
//   private static int homeIconX(int slot)
//   private static int homeIconY(int slot, int page)
//   private static int[] widgetRect(int slot)
//   private static int[] widgetRect(int slot, int widget)
//   private static boolean widgetSlotVisible(int slot)
//   private static String homePlayingTrack()
//   private void slideToPage(int target)
//   private void storeRow(GuiGraphics g, int x, int y, int app, boolean installed, String detail)
//   void clipPhoneRegion(GuiGraphics g, int left, int top, int right, int bottom)
//   void restorePhoneScreenClip(GuiGraphics g)
//   private void renderLightHeader(GuiGraphics g, int x, int y, String title)
//   private int storeRowTop(int index)
//   private static int maxStoreScroll()
//   static void saveLocalState()
public final class PhoneScreen extends Screen {
    private static final DateTimeFormatter CLOCK_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    private static long cachedClockSecond = Long.MIN_VALUE;

    private static String cachedClockText = "00:00";

    private static final int[] APP_TILE_COLORS = {
            -483703200, -482263967, -481544616, -483963562,
            -483768220, -482917544, -483834025, -481608117,
            -481804458, -483833271, -482917544, -483834268,
            -481672631, -481542829, -481411511, -483310749,
            -482132124, -484026793
    };

    /**
     * These fields are static, so home layout and install flags outlive any one screen. Fields
     * declared without static start fresh for each screen.
     */
    private static final List<List<Integer>> HOME_PAGES = new ArrayList<>();
    private static int currentPageIndex = 0;

    /**
     * Copied into an ArrayList so the list can be changed later. List.of alone is immutable.
     */
    private static final List<Integer> HOME_WIDGETS = new ArrayList<>(List.of(0, 1));
    private static int widgetsPage = 0;

    private static final List<Integer> INSTALLED_WORKSHOP_APPS = new ArrayList<>();

    private static boolean chessInstalled;

    private static boolean gomokuInstalled;

    private static boolean wechatInstalled;

    private static boolean ludoInstalled;

    private static boolean goInstalled;

    private static boolean douDizhuInstalled;

    private static boolean sharedBrowserInstalled;

    static boolean reduceMotion;

    static boolean lowPowerMode;

    static String gameNotice = "本地双人对弈 · 可从在线玩家中发起邀请";

    private int storeScroll;

    Page page = Page.LOCK;

    private String workshopNotice = "为同一服务器的玩家发布一个手机软件";

    private boolean homeSwiping;

    private float pageSwipeOffset;

    private long pageSlideStartedAt;

    private long homeRightPressMs;

    private int homeRightPressX;

    private int homeRightPressY;

    private int homeRightPressTarget = -1;

    private int contextMenuMode;

    private int contextMenuApp = -1;

    private int contextMenuX;

    private int contextMenuY;

    private static final int CONTEXT_W = 128;

    private static final int CONTEXT_ROW_H = 22;

    private long swapAnimationStartedAt;

    private int swapAppA = -1;

    private int swapAppB = -1;

    private int swapFromSlot = -1;

    private int swapToSlot = -1;

    private static final float SWAP_ANIMATION_MS = 210.0f;

    private void openHomeContextMenu() {
        homeRightPressMs = 0;
        contextMenuX = homeRightPressX;
        contextMenuY = homeRightPressY;
        contextMenuApp = homeRightPressTarget;
        // A target of -2 is empty home space (page menu); anything else is an app (app menu).
        contextMenuMode = homeRightPressTarget == -2 ? 2 : 1;
    }

    private int contextMenuLeft() {
        // Centres the 128-wide menu on the cursor, clamped to 10..132 so the right edge stays at
        // or before 260. For example x 40 gives 40-64 = -24, which becomes 10.
        return Math.max(10, Math.min(132, contextMenuX - CONTEXT_W / 2));
    }

    private int contextMenuTop() {
        // The menu is 70 px tall (20 title + 2×22 rows + 6). It sits 12 px above the cursor, for
        // example contextMenuY 200 gives top 118. Below y 82 it flips to 18 px under the cursor,
        // and it is clamped to 82..354 so the bottom never passes 424.
        int h = 20 + CONTEXT_ROW_H * 2 + 6;
        int py = contextMenuY - h - 12;
        // Open below the cursor when there is no room above it.
        if (py < 82) py = contextMenuY + 18;
        return Math.max(82, Math.min(424 - h, py));
    }

    private void renderHomeContextMenu(GuiGraphics g, int x, int y) {
        int px = contextMenuLeft();
        int py = contextMenuTop();
        int titleH = 20;
        int rowH = CONTEXT_ROW_H;
        roundedRect(g, x + px - 2, y + py - 2, x + px + CONTEXT_W + 2, y + py + titleH + rowH * 2 + 6, 10, -870044874);
        String title = contextMenuMode == 1 ? trimWorkshopText(appName(contextMenuApp), 12)
                : text("标签页 " + (currentPageIndex + 1) + "/" + pageCount(), "Page " + (currentPageIndex + 1) + "/" + pageCount());
        drawCenteredScaled(g, title, x + px + CONTEXT_W / 2, y + py + 5, 0.62f, -6311224);
        boolean locked = contextMenuMode == 1 && isCoreLockedApp(contextMenuApp);
        boolean firstIsDelete = contextMenuMode == 1;
        String first = locked ? text("系统软件，不可删除", "System app")
                : firstIsDelete ? text("删除软件", "Delete App") : text("添加新的标签页", "Add New Page");
        roundedRect(g, x + px + 3, y + py + titleH, x + px + CONTEXT_W - 3, y + py + titleH + rowH - 2, 7, 0x33FFFFFF);
        drawCenteredScaled(g, first, x + px + CONTEXT_W / 2, y + py + titleH + 6, 0.72f,
                locked ? -6641996 : firstIsDelete ? -38047 : -8402689);
        roundedRect(g, x + px + 3, y + py + titleH + rowH, x + px + CONTEXT_W - 3, y + py + titleH + rowH * 2 - 2, 7, 0x22FFFFFF);
        drawCenteredScaled(g, text("取消", "Cancel"), x + px + CONTEXT_W / 2, y + py + titleH + rowH + 6, 0.72f, -1511690);
    }

    private boolean homeContextMenuClick(double mx, double my) {
        int px = contextMenuLeft();
        int py = contextMenuTop();
        int titleH = 20;
        int rowH = CONTEXT_ROW_H;
        // Only the first row does anything. A click on Cancel or anywhere else still closes the
        // menu and is always consumed. The hit band stops 2 px short of the next row, matching the
        // drawn row.
        if (mx >= px && mx <= px + CONTEXT_W && my >= py + titleH && my < py + titleH + rowH - 2) {
            if (contextMenuMode == 1) deleteHomeApp(contextMenuApp); else addNewTabPage();
        }
        contextMenuMode = 0;
        return true;
    }

    /**
     * These ids can never be deleted. The menu labels them, and deleteHomeApp refuses them.
     */
    private static boolean isCoreLockedApp(int app) {
        return app == 0 || app == 1 || app == 2 || app == 3 || app == 5
                || app == 6 || app == 11 || app == 14 || app == 16 || app == 17;
    }

    private void deleteHomeApp(int app) {
        if (isCoreLockedApp(app)) {
            gameNotice = text(appName(app) + " 是系统软件，无法删除", appName(app) + " is a system app");
            return;
        }
        // Integer.valueOf makes this remove by value; passing a bare int would call
        // List.remove(int) and delete whatever sits at that index instead.
        for (List<Integer> page : HOME_PAGES) page.remove(Integer.valueOf(app));
        // Workshop apps use home ids offset by 1000, while this list holds the raw workshop id, so
        // 1003 removes entry 3.
        if (app >= 1000) INSTALLED_WORKSHOP_APPS.remove(Integer.valueOf(app - 1000));
        else if (app == 7) chessInstalled = false;
        else if (app == 8) gomokuInstalled = false;
        else if (app == 9) wechatInstalled = false;
        else if (app == 10) ludoInstalled = false;
        else if (app == 12) goInstalled = false;
        else if (app == 13) douDizhuInstalled = false;
        else if (app == 15) sharedBrowserInstalled = false;
        // Only trailing empty pages are dropped, and at least one page always remains. Empty pages
        // in the middle stay. clampCurrentPage then pulls the index back if the page it pointed at
        // was removed.
        while (HOME_PAGES.size() > 1 && HOME_PAGES.get(HOME_PAGES.size() - 1).isEmpty())
            HOME_PAGES.remove(HOME_PAGES.size() - 1);
        clampCurrentPage();
        gameNotice = text("已删除 " + appName(app), appName(app) + " deleted");
        saveLocalState();
    }

    private void addNewTabPage() {
        // The page count is capped at 8. The new page is appended last and slid to.
        if (pageCount() >= 8) {
            gameNotice = text("标签页已达上限（8 页）", "Page limit reached (8)");
            return;
        }
        HOME_PAGES.add(new ArrayList<>());
        slideToPage(HOME_PAGES.size() - 1);
        gameNotice = text("已添加第 " + HOME_PAGES.size() + " 个标签页", "Page " + HOME_PAGES.size() + " added");
        saveLocalState();
    }

    private boolean widgetsInteractive() {
        // Rounding the offset treats a sub-pixel leftover from a swipe as settled, so widgets
        // respond as soon as the page looks still.
        return currentPageIndex == widgetsPage && !homeSwiping && pageSlideStartedAt == 0
                && Math.round(pageSwipeOffset) == 0;
    }

    private boolean homeMusicHit(double mx, double my) {
        return mx >= 22 && mx < 191
                && my >= 42 && my < 72 && !homePlayingTrack().isEmpty();
    }

    private boolean homeIconHit(int slot, double mx, double my) {
        int left = homeIconX(slot);
        int top = homeIconY(slot, currentPageIndex);
        // The hit box is larger than the 34 px icon: 5 px extra on the left, 9 on the right and 4
        // above, with a 45 px tall band.
        return mx >= left - 5 && mx < left + 34 + 9
                && my >= top - 4 && my < top + 45 - 4;
    }

    // Returns the app under the point, -2 for empty home space, or -1 for anything else.
    private int homeTargetUnder(double mx, double my) {
        // Order matters here: page dots, the music strip and the search pill block the menu before
        // any icon test. Icons win over widgets, and widgets block only while they are
        // interactive.
        if (pageDotHit(mx, my) >= 0 || homeMusicHit(mx, my) || homeSearchHit(mx, my)) return -1;
        List<Integer> apps = currentPageApps();
        for (int slot = 0; slot < apps.size(); slot++) {
            if (homeIconHit(slot, mx, my)) return apps.get(slot);
        }
        if (widgetsInteractive()) {
            for (int slot = 0; slot < HOME_WIDGETS.size(); slot++) {
                if (!widgetSlotVisible(slot)) continue;
                int[] rect = widgetRect(slot);
                if (mx >= rect[0] && mx <= rect[2] && my >= rect[1] && my <= rect[3]) return -1;
            }
        }
        // The band from 356 to 420 never opens a menu. Only 82 to 355 counts as empty page space
        // (-2).
        if (my >= 356 && my <= 420) return -1;
        return my < 82 || my > 356 ? -1 : -2;
    }

    private static boolean homeSearchHit(double mx, double my) {
        // With several pages the pill moves right to x 181, clear of the page dots. Otherwise it
        // is centred on 135.
        int left = pageCount() > 1 ? 181 : 97;
        return mx >= left && mx <= left + 76 && my >= 336 && my <= 355;
    }

    private int pageDotHit(double mx, double my) {
        if (pageCount() > 1 && !(my < 347) && !(my > 357)) {
            int n = pageCount();
            // Dots are 12 px apart and centred on 123, so 3 pages put them at 111, 123 and 135.
            // The ±7 px zones overlap by 2 px, and the lower index wins there.
            int startX = 123 - (n - 1) * 6;
            for (int i = 0; i < n; i++) {
                if (Math.abs(mx - (startX + i * 12)) <= 7) return i;
            }
            return -1;
        }
        return -1;
    }

    private void drawAnalogClock(GuiGraphics g, int cx, int cy) {
        // When the HD dial reports that it drew, the flat fallback dial below is skipped.
        if (PhoneHdShapes.drawClockDial(g, cx, cy)) return;
        roundedRect(g, cx - 23, cy - 23, cx + 23, cy + 23, 23, 1075849782);
        g.fill(cx - 1, cy - 18, cx + 1, cy - 14, -1446158);
        g.fill(cx + 14, cy - 1, cx + 18, cy + 1, -1446158);
        g.fill(cx - 1, cy + 14, cx + 1, cy + 18, -1446158);
        g.fill(cx - 18, cy - 1, cx - 14, cy + 1, -1446158);
        // Subtracting π/2 makes 0 point at 12 o'clock. With screen y growing downward, increasing
        // angles turn clockwise.
        double minuteAngle = (LocalDateTime.now().getMinute() / 60.0) * Math.PI * 2.0 - Math.PI / 2.0;
        // The hour hand includes the minute fraction, so 3:30 points at (3 + 0.5) / 12 of a turn.
        double hourAngle = ((LocalDateTime.now().getHour() % 12) + LocalDateTime.now().getMinute() / 60.0) / 12.0
                * Math.PI * 2.0 - Math.PI / 2.0;
        g.fill(cx, cy, cx + (int) Math.round(Math.cos(hourAngle) * 11), cy + (int) Math.round(Math.sin(hourAngle) * 11) + 2, 0xFFFFFFFF);
        g.fill(cx, cy, cx + (int) Math.round(Math.cos(minuteAngle) * 16), cy + (int) Math.round(Math.sin(minuteAngle) * 16) + 1, -4200449);
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, -14249);
    }

    // Formats the clock text at most once per wall-clock second.
    static String currentClockText() {
        long second = System.currentTimeMillis() / 1000L;
        // Long.MIN_VALUE as the start value forces a format on the first call.
        if (second != cachedClockSecond) {
            cachedClockSecond = second;
            cachedClockText = LocalDateTime.now().format(CLOCK_FORMAT);
        }
        return cachedClockText;
    }

    String weatherTemperature() {
        return Math.round(weatherCelsius()) + "°";
    }

    private double weatherBaseCelsius() {
        float biomeTemp = 0.8f;
        if (minecraft.level != null && minecraft.player != null) {
            biomeTemp = minecraft.level.getBiome(minecraft.player.blockPosition()).value().getBaseTemperature();
        }
        // Maps biome temperature to Celsius. With no level or player the default 0.8 gives 22°. A
        // hot biome at 2.0 gives 46°, which weatherCelsius clamps to 42.
        return 6.0 + biomeTemp * 20.0;
    }

    private double weatherDayCurve() {
        if (minecraft.level == null) return 0.0;
        // floorMod keeps negative day times in 0..23999. The cosine peaks at +6 at tick 6000 and
        // bottoms at -6 at tick 18000.
        long dayTime = Math.floorMod(minecraft.level.getDayTime(), 24_000L);
        return 6.0 * Math.cos((dayTime - 6_000.0) / 24_000.0 * Math.PI * 2.0);
    }

    double weatherCelsius() {
        double value = weatherBaseCelsius() + weatherDayCurve();
        if (minecraft.level != null) {
            // Thunder takes the larger 5° drop and is checked first, so rain's 3° is never added
            // on top.
            if (minecraft.level.isThundering()) {
                value -= 5.0;
            } else if (minecraft.level.isRaining()) {
                value -= 3.0;
            }
        }
        return Math.max(-20.0, Math.min(42.0, value));
    }

    private String weatherIcon() {
        if (minecraft.level == null) return "☀";
        return minecraft.level.isThundering() ? "雷" : minecraft.level.isRaining() ? "☂" : "☀";
    }

    private long weatherDayHigh() {
        // High and low are base ±6, the day curve's full swing. They ignore the rain and thunder
        // drop, so the current reading can fall below the low.
        return Math.round(Math.min(42.0, weatherBaseCelsius() + 6.0));
    }

    private long weatherDayLow() {
        return Math.round(Math.max(-20.0, weatherBaseCelsius() - 6.0));
    }

    private String weatherForecastLine() {
        return weatherIcon() + "  " + Math.round(weatherCelsius()) + "°  " + weatherDayHigh() + "°  " + weatherDayLow() + "°";
    }

    private int[] animatedHomeIconPosition(int app, int currentSlot, int page) {
        if (!reduceMotion && !lowPowerMode && swapAnimationStartedAt != 0 && (app == swapAppA || app == swapAppB)) {
            float linear = (Util.getMillis() - swapAnimationStartedAt) / SWAP_ANIMATION_MS;
            // Once the swap time has passed, both icons draw at their real slots. That final
            // position is the same one the non-animated path returns.
            if (linear >= 1.0f) return new int[]{homeIconX(currentSlot), homeIconY(currentSlot, page)};
            linear = Math.max(0.0f, linear);
            // Smoothstep easing, for example linear 0.25 gives 0.156 and linear 0.5 gives 0.5. A
            // negative linear value, before the start time, clamps to 0.
            float progress = linear * linear * (3.0f - 2.0f * linear);
            int startSlot = app == swapAppA ? swapFromSlot : swapToSlot;
            int endSlot = app == swapAppA ? swapToSlot : swapFromSlot;
            int bx = Math.round(lerp(homeIconX(startSlot), homeIconX(endSlot), progress));
            int by = Math.round(lerp(homeIconY(startSlot, page), homeIconY(endSlot, page), progress));
            // The two swapped icons arc in opposite directions so they don't overlap mid-swap.
            int arc = Math.round((app == swapAppA ? -1 : 1) * 10.0f * (float) Math.sin(Math.PI * progress));
            return new int[]{bx, by + arc};
        }
        return new int[]{homeIconX(currentSlot), homeIconY(currentSlot, page)};
    }

    private void appTile(GuiGraphics g, int app, int bx, int by, int size) {
        // A 34 px tile gets an 11 px corner radius and a 22 px icon. Tiny sizes keep at least a 3
        // px radius and an 8 px icon.
        PhoneGlass.panel(g, bx, by, bx + size, by + size, Math.max(3, size / 3), appColor(app));
        PhoneGlass.icon(g, appIcon(app), bx + size / 2, by + size / 2, Math.max(8, size * 2 / 3));
    }

    private static PhoneGlass.Icon appIcon(int app) {
        // Ids outside the table, including negatives and workshop ids of 1000 and up, fall back to
        // the grid icon.
        return app >= 0 && app < APP_ICONS.length ? APP_ICONS[app] : PhoneGlass.Icon.GRID;
    }

    int appColor(int app) {
        // Same fallback rule as appIcon. The table covers ids 0 to 17.
        return app >= 0 && app < APP_TILE_COLORS.length ? APP_TILE_COLORS[app] : -482458525;
    }

    void drawAppIcon(GuiGraphics g, int app, int cx, int cy, float size) {
        // size is a scale relative to the 34 px home icon.
        PhoneGlass.icon(g, appIcon(app), cx, cy, Math.round(size * 34));
    }

    private void renderStore(GuiGraphics g, int x, int y) {
        g.fill(x + 7, y + 7, x + 263, y + 433, PhoneTheme.page());
        PhoneGlass.panel(g, x + 16, y + 36, x + 270 - 16, y + 83, 12, -668782519);
        drawScaled(g, "App Store", x + 27, y + 44, 1.22f, -657409);
        drawFitted(g, text("精选应用和玩家作品", "Featured apps and player creations"), x + 27, y + 65, 0.76f, -4931111, 184);
        PhoneGlass.icon(g, PhoneGlass.Icon.STORE, x + 270 - 39, y + 59, 25);

        int viewportTop = y + 89;
        int viewportBottom = y + 404;
        int entryCount = storeEntryCount();
        clipPhoneRegion(g, x + 12, viewportTop, x + 270 - 14, viewportBottom);
        try {
            for (int index = 0; index < entryCount; index++) {
                int rowY = y + storeRowTop(index);
                // Rows are skipped only when wholly outside the viewport, counting the 51 px row
                // plus a 5 px gap. Partly visible rows are drawn and clipped.
                if (rowY + 51 + 5 <= viewportTop || rowY >= viewportBottom) continue;
                // Store index 0 is always the workshop row. Apps start at index 1.
                if (index == 0) workshopStoreRow(g, x, rowY);
                else {
                    int app = storeAppAt(index);
                    storeRow(g, x, rowY, app, isAppInstalled(app), appDetail(app));
                }
            }
        } finally {
            restorePhoneScreenClip(g);
        }
        int scrollX = x + 270 - 14;
        roundedRect(g, scrollX, viewportTop, scrollX + 4, viewportBottom, 2, 1429883490);
        // This assumes 54 px per entry plus 5 px padding. With 10 entries, content is 545 and the
        // thumb is 315×315/545 = 182, never under 42.
        int contentHeight = 5 + entryCount * 54;
        int maxScroll = maxStoreScroll();
        int thumbHeight = Math.max(42, (viewportBottom - viewportTop) * (viewportBottom - viewportTop)
                / Math.max(viewportBottom - viewportTop, contentHeight));
        int thumbTravel = (viewportBottom - viewportTop) - thumbHeight;
        // The maxScroll == 0 check avoids dividing by zero when everything fits. The thumb then
        // stays at the top.
        int thumbTop = viewportTop + (maxScroll == 0 ? 0 : Math.round((float) storeScroll / maxScroll * thumbTravel));
        roundedRect(g, scrollX, thumbTop, scrollX + 4, thumbTop + thumbHeight, 2, PhoneTheme.scrollThumb());
        drawCenteredScaled(g, "上下滑动浏览", x + 135, y + 420, 0.66f, PhoneTheme.text2());
    }

    private void workshopStoreRow(GuiGraphics g, int x, int y) {
        softPanel(g, x + 16, y, x + 270 - 16, y + 51, PhoneTheme.workshopRow());
        roundedRect(g, x + 23, y + 8, x + 58, y + 43, 9, -10593050);
        drawCenteredScaled(g, "+", x + 40, y + 14, 1.15f, 0xFFFFFFFF);
        drawFitted(g, "创意工坊", x + 65, y + 7, 0.92f, PhoneTheme.text1(), 127);
        drawFitted(g, "分享作品给同服玩家", x + 65, y + 27, 0.68f, PhoneTheme.text2(), 127);

        roundedRect(g, x + 270 - 70, y + 13, x + 270 - 23, y + 38, 11, -10593050);
        drawCenteredScaled(g, "创建", x + 270 - 47, y + 20, 0.78f, 0xFFFFFFFF);
    }

    private boolean isAppInstalled(int app) {
        if (app >= 1000) return INSTALLED_WORKSHOP_APPS.contains(app - 1000);
        return switch (app) {
            case 7 -> chessInstalled;
            case 8 -> gomokuInstalled;
            case 9 -> wechatInstalled;
            case 10 -> ludoInstalled;
            case 12 -> goInstalled;
            case 13 -> douDizhuInstalled;
            case 15 -> sharedBrowserInstalled;
            // Any id not listed, including the locked system apps, reports false.
            default -> false;
        };
    }

    private void renderWorkshop(GuiGraphics g, int x, int y) {
        g.fill(x + 7, y + 7, x + 263, y + 433, PhoneTheme.page());
        renderLightHeader(g, x, y, "创意工坊");
        drawScaled(g, "发布给同一服务器的玩家", x + 22, y + 86, 0.82f, PhoneTheme.text1());
        drawScaled(g, "软件名称", x + 24, y + 116, 0.70f, PhoneTheme.text2());
        drawScaled(g, "软件简介", x + 24, y + 159, 0.70f, PhoneTheme.text2());
        roundedRect(g, x + 24, y + 232, x + 270 - 24, y + 267, 10, -10593050);
        drawCenteredScaled(g, "发布软件", x + 135, y + 243, 0.88f, 0xFFFFFFFF);
        // Notices starting with 错误 draw in a separate colour. Longer text is cut to 29 code
        // points.
        drawCenteredScaled(g, trimWorkshopText(workshopNotice, 29), x + 135, y + 286, 0.66f,
                workshopNotice.startsWith("错误") ? -1750963 : PhoneTheme.text2());
        drawScaled(g, "发布后会出现在商店，并可安装到主屏幕", x + 24, y + 316, 0.64f, -8681576);
        drawScaled(g, "软件内容仅显示名称和简介，不会执行代码", x + 24, y + 337, 0.64f, -8681576);
    }

}
