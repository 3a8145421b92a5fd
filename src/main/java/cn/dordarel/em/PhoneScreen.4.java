package cn.dordarel.em;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class PhoneScreen extends Screen {
    private static final int[] DOCK_APPS = {0, 2, 3, 5};
    private static final List<List<Integer>> HOME_PAGES = new ArrayList<>();
    private String invitePickerGame = "";
    static int wallpaperIndex;
    private static boolean airplaneMode;
    private static boolean cellularEnabled = true;
    static boolean reduceMotion;
    static boolean lowPowerMode;
    boolean dizhuLandscape;
    boolean chessLandscape;
    boolean goLandscape;

    enum Page {LOCK, PASSCODE, LOCK_CAMERA, HOME, SEARCH, CAMERA, CALCULATOR, MUSIC, CHAT, WEATHER, SETTINGS, ACCOUNT, SETTINGS_PROFILE, GENERAL, WALLPAPER, ACCESSIBILITY, STANDBY, BATTERY, PASSWORD, STORE, WORKSHOP, CUSTOM_APP, CHESS, GOMOKU, WECHAT_LOGIN, LUDO, EDGE, GO, DOU_DIZHU, PHOTO_PICKER, PHOTO_CROP, ALARM, SHARED_BROWSING, GALLERY, PARCELS, VENDING}

    Page page = Page.LOCK;
    private String entered = "";
    private final PhoneGallery gallery = new PhoneGallery();
    private int selectedWorkshopApp = -1;
    private int shakeTicks;
    private float swipeOffset;
    int transitionTicks;
    private boolean homeGestureHeld;
    /**
     * Static, so recent apps survive closing and reopening the screen.
     */
    private static final List<RecentApp> RECENTS = new ArrayList<>();
    private float recentsValue;
    private float recentsTarget;
    private float recentsScroll;
    private float recentsScrollTarget;
    private boolean recentsDragPress;
    private double recentsPressX;
    private double recentsPressY;
    private float recentsPressScroll;
    private boolean recentsSwiping;
    private boolean recentsCardDrag;
    private int recentsDragIndex = -1;
    private float recentsCardUp;
    private boolean appCloseActive;
    private long appCloseStartedAt;
    boolean appTransitionActive;
    private int appOriginX = 135;
    private int appOriginY = 220;
    private int appOriginSize = 38;
    private int rippleTicks;

    // Center and size of the app's icon on the dock or home pages; falls back to the bottom center.
    private static int[] appHomeIconRect(int app) {
        if (app >= 0) {
            for (int slot = 0; slot < DOCK_APPS.length; slot++) {
                // Dock icons are 34 pixels. Home grid positions are top-left corners, so 17 is
                // added to get the center.
                if (DOCK_APPS[slot] == app) return new int[]{dockIconCenterX(slot), dockIconCenterY(), 34};
            }
            for (int p = 0; p < HOME_PAGES.size(); p++) {
                int slot = HOME_PAGES.get(p).indexOf(app);
                if (slot >= 0) return new int[]{homeIconX(slot) + 17, homeIconY(slot, p) + 17, 34};
            }
        }
        // Apps not on the dock or any home page close toward the bottom center.
        return new int[]{135, 344, 34};
    }

    void beginAppClose() {
        if (appCloseActive) return;
        // Home, lock and passcode have no app to close. EDGE and SHARED_BROWSING are closed only
        // through finishAppClose.
        if (page == Page.HOME || page == Page.LOCK || page == Page.PASSCODE) return;
        if (page == Page.EDGE || page == Page.SHARED_BROWSING) return;
        int[] origin = appHomeIconRect(pageAppId(page));
        appOriginX = origin[0];
        appOriginY = origin[1];
        appOriginSize = origin[2];
        appCloseActive = true;
        appCloseStartedAt = Util.getMillis();
        appTransitionActive = false;
        transitionTicks = 0;
        invitePickerGame = "";
        PhoneGameStats.close();
        chessLandscape = false;
        goLandscape = false;
        dizhuLandscape = false;
    }

    private float appCloseProgress() {
        if (reduceMotion || lowPowerMode) return 0;
        // Progress runs from 1 down to 0 over 260 ms with a cubic ease-out. At 130 ms it is
        // already 0.125.
        float t = clamp01((Util.getMillis() - appCloseStartedAt) / 260f);
        float rest = 1 - t;
        return rest * rest * rest;
    }

    private void finishAppClose() {
        // These checks read the page, so they must run before page is set to HOME.
        if (page == Page.GALLERY) gallery.reset(this);
        if (page == Page.PHOTO_CROP) PhonePhotoStudio.releaseCropSource();
        appCloseActive = false;
        page = Page.HOME;
        appTransitionActive = false;
        // After a close there is a short 4-tick transition, skipped under reduced motion or low
        // power.
        transitionTicks = reduceMotion || lowPowerMode ? 0 : 4;
        invitePickerGame = "";
        PhoneGameStats.close();
        chessLandscape = false;
        goLandscape = false;
        dizhuLandscape = false;
        clearWidgets();
        rebuildInputs();
    }

    private int recentsCardCenterX(int index) {
        // Cards sit 168 apart around the phone center at x=135. Index 2 at scroll 1.5 is centered
        // at 219.
        return 135 + Math.round((index - recentsScroll) * 168f);
    }

    private int recentsCardAt(double mx, double my) {
        // The hit area reaches up to the close button above the card top. recentsClick tests the
        // close button first, so a tap there never starts a drag.
        int width = Math.round(158f * recentsCardScale());
        int height = Math.round(262f * recentsCardScale());
        int top = recentsCardTop(height);
        for (int i = 0; i < RECENTS.size(); i++) {
            int left = recentsCardCenterX(i) - width / 2;
            if (mx >= left && mx < left + width
                    && my >= recentsCloseTop(top) && my < top + height) return i;
        }
        return -1;
    }

    private int focusedRecentIndex() {
        return Math.round(recentsScroll);
    }

    private int recentsCloseLeft(int index, int cardWidth) {
        return recentsCardCenterX(index) + cardWidth / 2 - 24;
    }

    private int recentsCloseTop(int cardTop) {
        return cardTop - 24 - 4;
    }

    // Cards grow from 86% to full size as the overview opens.
    private float recentsCardScale() {
        return lerp(0.86f, 1f, recentsValue);
    }

    private int recentsCardTop(int cardHeight) {
        // When fully open, cards are centered at y=227. They start 26 pixels lower and rise as
        // recentsValue goes to 1.
        return 227 + Math.round((1 - recentsValue) * 26) - cardHeight / 2;
    }

    private boolean recentsActionsVisible() {
        // Close and Clear All only react once the overview is at least 85% open and no home
        // gesture is held.
        return recentsValue >= 0.85f && !homeGestureHeld;
    }

    private boolean recentsClick(double mx, double my) {
        if (RECENTS.isEmpty()) {
            closeRecents();
            return true;
        }
        // While flying in/out, the overview is display-only.
        if (!recentsActionsVisible()) return true;

        int focusedIndex = focusedRecentIndex();
        // Guards against a rounded scroll that points past the last card.
        if (focusedIndex < RECENTS.size()) {
            int closeLeft = recentsCloseLeft(focusedIndex, Math.round(158f * recentsCardScale()));
            int closeTop = recentsCloseTop(recentsCardTop(Math.round(262f * recentsCardScale())));
            if (mx >= closeLeft && mx < closeLeft + 24 && my >= closeTop && my < closeTop + 24) {
                removeRecent(focusedIndex);
                return true;
            }
        }
        // This hit box matches the Clear All button drawn in renderRecents: 84 wide around x=135,
        // from y 393 to 417, shown only when there are two or more cards.
        if (RECENTS.size() > 1 && Math.abs(mx - 135) < 42 && my >= 393 && my < 393 + 24) {
            clearRecents();
            return true;
        }
        int index = recentsCardAt(mx, my);
        if (index >= 0) {
            recentsDragPress = true;
            recentsDragIndex = index;
            recentsPressX = mx;
            recentsPressY = my;
            recentsPressScroll = recentsScroll;
            recentsCardUp = 0;
            recentsSwiping = false;
            recentsCardDrag = false;
            return true;
        }
        closeRecents();
        return true;
    }

    private boolean recentsDrag(double mouseX, double mouseY) {
        double mx = toPhoneX(mouseX);
        double my = toPhoneY(mouseY);
        double dx = mx - recentsPressX;
        double dy = my - recentsPressY;
        if (!recentsCardDrag && !recentsSwiping) {
            // The first move past 8 pixels locks the gesture. A mostly vertical move lifts the
            // card, anything else swipes between cards.
            if (Math.abs(dy) > 8 && Math.abs(dy) > Math.abs(dx)) recentsCardDrag = true;
            else if (Math.abs(dx) > 8) recentsSwiping = true;
        }
        if (recentsCardDrag) {
            // Only upward movement lifts the card. Dragging below the press point leaves it at 0.
            recentsCardUp = (float) Math.max(0, recentsPressY - my);
        } else if (recentsSwiping) {
            float max = Math.max(0, RECENTS.size() - 1);
            // Dragging 168 pixels moves one card. The scroll is clamped to the range from 0 to the
            // last index.
            recentsScroll = Math.max(0, Math.min(max, recentsPressScroll - (float) dx / 168f));
        }
        return true;
    }

    private boolean recentsRelease(double mouseX, double mouseY) {
        double mx = toPhoneX(mouseX);
        double my = toPhoneY(mouseY);
        recentsDragPress = false;
        if (recentsCardDrag) {
            int index = recentsDragIndex;
            recentsCardDrag = false;
            recentsDragIndex = -1;
            // A card lifted 84 pixels or more is closed. Otherwise it drops back.
            if (recentsCardUp >= 84) removeRecent(index);
            return true;
        }
        if (recentsSwiping) {
            recentsSwiping = false;
            // After a swipe, the overview settles on the nearest whole card.
            recentsScrollTarget = Math.max(0, Math.min(Math.max(0, RECENTS.size() - 1), Math.round(recentsScroll)));
            return true;
        }
        int index = recentsDragIndex;
        recentsDragIndex = -1;
        double moved = Math.abs(mx - recentsPressX) + Math.abs(my - recentsPressY);
        // A press moving under 12 pixels in total (x plus y) counts as a tap. Tapping the centered
        // card opens it; tapping a side card scrolls to it.
        if (index >= 0 && index < RECENTS.size() && moved < 12) {
            if (Math.abs(index - recentsScroll) < 0.4f) openRecent(index);
            else recentsScrollTarget = index;
        }
        return true;
    }

    private void openRecent(int index) {
        if (index < 0 || index >= RECENTS.size()) return;
        int app = RECENTS.get(index).app;
        int cx = recentsCardCenterX(index);
        recentsTarget = 0;
        recentsDragPress = false;
        recentsSwiping = false;
        recentsCardDrag = false;
        recentsDragIndex = -1;
        recentsCardUp = 0;
        // The card's center and width are the origin the app opens from.
        openApp(app, cx, 227, 158);
    }

    private void removeRecent(int index) {
        if (index < 0 || index >= RECENTS.size()) return;
        int focusedIndex = focusedRecentIndex();
        int removedApp = RECENTS.remove(index).app;
        recentsDragIndex = -1;
        recentsCardUp = 0;
        recentsCardDrag = false;
        recentsSwiping = false;
        int last = Math.max(0, RECENTS.size() - 1);
        // Removing a card before the focused one shifts every later index down. Both the index and
        // the scroll drop by one so the same card stays focused: focused 3, remove 1, and it
        // becomes focused 2 at scroll 2.
        if (index < focusedIndex) {
            // Keep the focused card in place.
            focusedIndex--;
            recentsScroll -= 1;
        }
        recentsScroll = Math.max(0, Math.min(recentsScroll, last));
        recentsScrollTarget = Math.min(focusedIndex, last);
        if (RECENTS.isEmpty()) closeRecents();
        // If the removed entry is the app now on screen, it goes straight home without the closing
        // animation.
        if (pageAppId(page) == removedApp) finishAppClose();
    }

    private void clearRecents() {
        RECENTS.clear();
        recentsDragPress = false;
        recentsSwiping = false;
        recentsCardDrag = false;
        recentsDragIndex = -1;
        recentsCardUp = 0;
        recentsScroll = 0;
        recentsScrollTarget = 0;
        closeRecents();
        // beginAppClose ignores EDGE and SHARED_BROWSING, so those pages are finished directly.
        if (page == Page.EDGE || page == Page.SHARED_BROWSING) finishAppClose();
        else beginAppClose();
    }

    // Pages that can be rendered as a live preview inside a recents card.
    private static boolean previewablePage(Page value) {
        if (value == null) return false;
        return switch (value) {
            case LOCK, PASSCODE, HOME, EDGE, PHOTO_PICKER, PHOTO_CROP, SHARED_BROWSING -> false;
            default -> true;
        };
    }

    private void renderRecents(GuiGraphics g, int x, int y) {
        float v = recentsValue;
        if (v <= 0.002f) return;
        // Dim the screen behind the cards.
        g.fill(x + 7, y + 7, x + 270 - 7, y + 440 - 7, withAlpha(0xFF0A0F16, 0.80f * v));
        if (RECENTS.isEmpty()) {
            drawCenteredScaled(g, text("没有最近使用的软件", "No recent apps"), x + 135, y + 196, 0.86f, withAlpha(0xFFF2F5F9, v));
            drawCenteredScaled(g, text("打开过的软件会留在这里，可以随时切回去", "Apps you open are kept here"), x + 135, y + 216, 0.52f, withAlpha(0xFF9FB0C4, v));
            return;
        }
        float enter = recentsCardScale();
        boolean showActions = recentsActionsVisible();
        int focusedIndex = focusedRecentIndex();
        for (int i = 0; i < RECENTS.size(); i++) {
            float d = i - recentsScroll;
            // Cards more than 1.75 card spacings from the scroll position are off the 270-wide
            // screen and are skipped.
            if (Math.abs(d) > 1.75f) continue;
            boolean lifted = recentsCardDrag && recentsDragIndex == i;
            // A lifted card shrinks by up to 14%, reaching that at 170 pixels of lift.
            float unit = lifted ? enter * (1 - 0.14f * clamp01(recentsCardUp / 170)) : enter;
            int width = Math.round(158f * unit);
            int height = Math.round(262f * unit);
            int cx = recentsCardCenterX(i);
            int left = cx - width / 2;
            int top = recentsCardTop(height) - (lifted ? Math.round(recentsCardUp) : 0);
            boolean focused = i == focusedIndex;
            float alpha = v * (focused ? 1 : 0.82f);
            RecentApp entry = RECENTS.get(i);
            drawRecentsCard(g, entry, x + left, y + top, width, height, alpha, lifted, focused);
            if (focused) {
                drawRecentsLabel(g, entry.app, x + left, y + top, width, alpha);
                if (showActions && !lifted) drawRecentsClose(g, x + recentsCloseLeft(i, width), y + recentsCloseTop(top), alpha);
            } else if (v >= 0.35f) {
                // Side cards show a small app icon on their inner edge.
                int iconX = d < 0 ? left + width - 18 - 6 : left + 6;
                appTile(g, entry.app, x + iconX, y + top + 10, 18);
            }
        }
        drawCenteredScaled(g, text("左右滑动切换 · 向上滑动关闭", "Swipe sideways to switch · Swipe up to close"), x + 135, y + 374, 0.60f, withAlpha(0xFFBBC9D9, v));
        if (showActions && RECENTS.size() > 1) {
            int left = x + 135 - 42;
            int top = y + 393;
            roundedOutline(g, left, top, left + 84, top + 24, 10, withAlpha(0x668291A5, v));
            drawCenteredScaled(g, text("清除全部", "Clear All"), x + 135, top + 8, 0.66f, withAlpha(0xFFD1DBE7, v));
        }
    }

    private void drawRecentsClose(GuiGraphics g, int left, int top, float alpha) {
        roundedRect(g, left, top, left + 24, top + 24, 8, withAlpha(0xFF303C4B, alpha));
        drawCenteredScaled(g, "×", left + 12, top + 6, 0.96f, withAlpha(0xFFFFFFFF, alpha));
    }

    private void drawRecentsCard(GuiGraphics g, RecentApp entry, int left, int top, int width, int height, float alpha, boolean lifted, boolean focused) {
        int right = left + width;
        int bottom = top + height;
        int radius = 12;
        roundedRect(g, left - 1, top + 4, right + 1, bottom + 7, radius, withAlpha(0x66000000, alpha));
        roundedRect(g, left, top, right, bottom, radius, withAlpha(0xFF10161E, alpha));
        // Only the focused card gets a live preview. Pages that cannot be previewed show a
        // centered icon a third of the card's smaller side.
        if (focused && previewablePage(entry.page)) {
            drawRecentsPreview(g, entry, left + 4, top + 4, width - 8, height - 8);
        } else if (focused) {
            int size = Math.min(width / 3, height / 3);
            appTile(g, entry.app, left + (width - size) / 2, top + (height - size) / 2, size);
        }
        roundedOutline(g, left, top, right, bottom, radius, withAlpha(lifted ? 0xFFFF8A80 : 0x4DFFFFFF, alpha));
    }

    // Live card preview: renders the saved page with its real renderer inside the
    // card rect, scaled by height and centered horizontally.
    private void drawRecentsPreview(GuiGraphics g, RecentApp entry, int left, int top, int width, int height) {
        // renderPage reads page, selectedWorkshopApp, rippleTicks and appTransitionActive from
        // this screen, so they are swapped to the card's saved state and restored in finally, even
        // if rendering throws. Otherwise the live screen would be left on the previewed page.
        Page savedPage = page;
        int savedRipple = rippleTicks;
        boolean savedTransition = appTransitionActive;
        int savedWorkshop = selectedWorkshopApp;
        page = entry.page;
        if (entry.workshopIndex >= 0) selectedWorkshopApp = entry.workshopIndex;
        rippleTicks = 0;
        appTransitionActive = true;
        clipPhoneRegion(g, left, top, left + width, top + height);
        g.pose().pushPose();
        try {
            // The page is drawn at its full 256x426 size and scaled to the card height. For a
            // full-size card, 254/426 gives k≈0.596, so the page is about 152.6 wide in a 150 wide
            // card. It is shifted left by half the excess, about 1.3, to stay centered.
            float k = height / 426f;
            float extra = 256f * k - width;
            g.pose().translate(left - extra / 2f, top, 0);
            g.pose().scale(k, k, 1);
            // Pages draw relative to the phone frame, whose screen starts 7 pixels in, so the
            // inset is undone here.
            g.pose().translate(-7, -7, 0);
            renderPage(g, 0, 0, -1, -1);
        } finally {
            g.pose().popPose();
            restorePhoneScreenClip(g);
            appTransitionActive = savedTransition;
            page = savedPage;
            selectedWorkshopApp = savedWorkshop;
            rippleTicks = savedRipple;
        }
    }

    private void drawRecentsLabel(GuiGraphics g, int app, int cardLeft, int cardTop, int cardWidth, float alpha) {
        String name = fitText(appName(app), 0.62f, cardWidth - 24 - 28);
        int labelLeft = cardLeft + 4;
        int iconTop = cardTop - 23;
        appTile(g, app, labelLeft, iconTop, 14);
        drawScaled(g, name, labelLeft + 19, iconTop + 4, 0.62f, withAlpha(0xFFFFFFFF, alpha));
    }

    private void drawBattery(GuiGraphics g, int x, int y, int foreground) {
        roundedOutline(g, x, y, x + 15, y + 8, 2, foreground);
        g.fill(x + 15, y + 2, x + 17, y + 6, foreground);
        roundedRect(g, x + 3, y + 2, x + 12, y + 6, 1, lowPowerMode ? 0xFFFFCC00 : PhoneTheme.success());
    }

    // Uses the sunflower texture when available, otherwise draws a small pixel flower.
    private void drawSunflower(GuiGraphics g, int x, int y) {
        ResourceLocation icon = PhoneHdShapes.sunflowerIcon();
        if (icon != null) {
            int size = PhoneHdShapes.sunflowerSize();
            // The whole texture, taken to be 8 times the draw size, is scaled down into a size x
            // size square.
            int source = size * 8;
            PhoneHdShapes.enableBlend();
            g.blit(icon, x - size / 2, y - size / 2, size, size, 0, 0, source, source, source, source);
            return;
        }
        int yellow = 0xFFFFD166;
        g.fill(x - 2, y - 2, x + 2, y + 2, yellow);
        g.fill(x - 1, y - 4, x + 1, y - 2, yellow);
        g.fill(x - 1, y + 2, x + 1, y + 4, yellow);
        g.fill(x - 4, y - 1, x - 2, y + 1, yellow);
        g.fill(x + 2, y - 1, x + 4, y + 1, yellow);
        g.fill(x - 1, y - 1, x + 1, y + 1, 0xFF78461F);
    }

    private void drawSignal(GuiGraphics g, int x, int y, int color) {
        PhoneHdShapes.Batch batch = PhoneHdShapes.batch(g);
        boolean disabled = airplaneMode || !cellularEnabled;
        // For an opaque color, the mask drops the alpha to 0x55, dimming the bars while keeping
        // their hue.
        int barColor = disabled ? color & 0x55ffffff : color;
        // Four bars, each 2 wide on a 3-pixel pitch, bottom-aligned at y+9, with heights 3, 5, 7
        // and 9.
        for (int i = 0; i < 4; i++) batch.roundRect(x + i * 3, y + 9 - (3 + i * 2), x + i * 3 + 2, y + 9, 0, barColor);
        batch.submit();
    }

    private void renderLock(GuiGraphics g, int x, int y) {
        if (page == Page.PASSCODE) {
            g.fill(x + 7, y + 34, x + 270 - 7, y + 440 - 7, 0x280C1624);
            drawCenteredScaled(g, "输入屏幕密码", x + 135, y + 73, 1.22f, 0xFFFFFFFF);
            drawCenteredScaled(g, dots(), x + 135, y + 108, 1.18f, shakeTicks > 0 ? 0xFFFF7887 : 0xFFFFFFFF);
            drawKeypad(g, x, y);
            return;
        }
        PhoneLockCover.render(this, g, x + 7, y + 7 + Math.round(swipeOffset), 256, 426, lockWallpaperShade(wallpaperIndex));
    }

    private String dots() {
        StringBuilder value = new StringBuilder();
        // Always four slots. Any digits entered beyond four are not shown.
        for (int i = 0; i < 4; i++) value.append(i < entered.length() ? "●  " : "○  ");
        return value.toString();
    }

    private void drawKeypad(GuiGraphics g, int x, int y) {
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "确认"};
        for (int i = 0; i < keys.length; i++) {
            int col = i % 3;
            int row = i / 3;
            // A 3x4 keypad with 75-pixel columns and 51-pixel rows. Delete and confirm share the
            // bottom row with 0.
            int bx = x + 27 + col * 75;
            int by = y + 137 + row * 51;
            softPanel(g, bx, by, bx + 58, by + 38, 0x6638455E);
            drawCenteredScaled(g, keys[i], bx + 29, by + 13, 1.12f, 0xFFF8FAFF);
        }
    }

    private static final class RecentApp {
        private final int app;
        private Page page;
        /**
         * -1 means the entry is not a workshop app, and the preview then keeps the current
         * selection.
         */
        private int workshopIndex = -1;

        private RecentApp(int app, Page page) {
            this.app = app;
            this.page = page;
        }
    }
}
