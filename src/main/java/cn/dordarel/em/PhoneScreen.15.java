package cn.dordarel.em;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.Screen;

public final class PhoneScreen extends Screen {
    /**
     * These static fields are shared by every PhoneScreen instance and survive reopening the
     * screen.
     */
    private static final List<List<Integer>> HOME_PAGES = new ArrayList<>();
    private static int currentPageIndex;
    private static final List<Integer> HOME_WIDGETS = new ArrayList<>(List.of(0, 1));
    private static int widgetsPage = 0;
    static String gameNotice = "本地双人对弈 · 可从在线玩家中发起邀请";
    private static String incomingInviteGame = "";
    private double wechatDragStartY;
    private int wechatScrollStart;
    private boolean wechatDragging;
    private int storeScroll;
    private double storeDragStartY;
    private int storeScrollStart;
    private boolean storeDragging;
    private boolean lockPressed;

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
    private final PhoneNotificationShade notificationShade = new PhoneNotificationShade();
    private final PhoneGallery gallery = new PhoneGallery();
    private double dragStartY;
    private int draggingApp = -1;
    private int draggingSlot = -1;
    private int dragX, dragY;
    private int draggingWidget = -1;
    private int widgetDragX, widgetDragY;
    private boolean homeSwiping;
    private double homeSwipeStartX;
    private float pageSwipeOffset;
    private long homeRightPressMs;
    private int homeRightPressX, homeRightPressY;
    private float swipeOffset;
    private boolean homeGestureHeld;
    private boolean recentsOpen;
    private float recentsTarget; // 0 or 1, animated toward
    /** True while the left button is held to drag the recents card around. */
    private boolean recentsDragPress;
    private boolean appCloseActive;
    private float ccValue;
    private float ccTarget;
    private boolean ccPulling;
    private double ccPullStartY;
    private boolean ccPanelDragging;
    private double ccPanelDragStartY;
    private float ccPanelDragBase;
    private int ccSliderWhich = -1;
    private long swapAnimationStartedAt;
    private int swapAppA = -1, swapAppB = -1;
    private int swapFromSlot = -1, swapToSlot = -1;
    private PhoneSetup setup;

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While setup is showing, every drag is swallowed.
        if (setup != null) return true;
        // The shade takes no drags while an invite is pending.
        if (button == 0 && notificationShade.active() && incomingInviteGame.isEmpty()) {
            notificationShade.drag(toPhoneY(mouseY));
            return true;
        }
        if (button == 0 && homeGestureHeld) { updateHomeGesture(toPhoneY(mouseY)); return true; }
        /* CC sliders chase the cursor and never start any other drag while held. */
        if (button == 0 && ccSliderWhich >= 0) { applyCcSlider(ccSliderWhich, toPhoneX(mouseX)); return true; }
        if (button == 0) {
            double cy0 = toPhoneY(mouseY);
            // A 190px pull covers the full 0 to 1 range. For example, 95px below the start gives
            // 0.5. The panel drag adds the same ratio to the value it started from.
            if (ccPulling) { ccValue = ccTarget = clamp01((float) ((cy0 - ccPullStartY) / 190.0)); return true; }
            if (ccPanelDragging) { ccValue = ccTarget = clamp01(ccPanelDragBase + (float) ((cy0 - ccPanelDragStartY) / 190.0)); return true; }
        }
        /* Left-button drag of the recents card. */
        if (button == 0 && recentsDragPress && recentsOpen) return recentsDrag(mouseX, mouseY);
        /* Recents covers the whole screen — swallow drags underneath it. */
        if (button == 0 && recentsOpen && recentsTarget > 0.5f) return true;
        if (button == 0 && page == Page.GALLERY && gallery.drag(toPhoneX(mouseX), toPhoneY(mouseY))) return true;
        if (button == 0 && page == Page.PHOTO_CROP && PhonePhotoStudio.cropPanning && inPhone(mouseX, mouseY)) {
            double mx = toPhoneX(mouseX), my = toPhoneY(mouseY);
            PhonePhotoStudio.clampCropPan((int) (mx - PhonePhotoStudio.cropDragStartX), (int) (my - PhonePhotoStudio.cropDragStartY));
            return true;
        }
        if (button == 0 && page == Page.LOCK && lockPressed) {
            double delta = toPhoneY(mouseY) - dragStartY;
            // The lock screen follows only upward drags, and by at most 92px.
            swipeOffset = Math.max(-92, Math.min(0, (float) delta));
            return true;
        }
        if (button == 0 && draggingApp >= 0) {
            // The dragged icon stays inside the phone area however far the cursor goes.
            this.dragX = Math.max(19, Math.min(251, (int) toPhoneX(mouseX)));
            this.dragY = Math.max(78, Math.min(350, (int) toPhoneY(mouseY)));
            return true;
        }
        if (button == 0 && draggingWidget >= 0 && page == Page.HOME) {
            widgetDragX = (int) Math.max(30.0, Math.min(240.0, toPhoneX(mouseX)));
            widgetDragY = (int) Math.max(120.0, Math.min(300.0, toPhoneY(mouseY)));
            return true;
        }
        if (button == 0 && homeSwiping && page == Page.HOME) {
            float dx = (float) (toPhoneX(mouseX) - homeSwipeStartX);
            /* Finger-tracking drag with resistance past the first and last page. */
            if ((dx > 0 && currentPageIndex == 0) || (dx < 0 && currentPageIndex >= pageCount() - 1)) dx *= 0.32f;
            pageSwipeOffset = dx;
            return true;
        }
        /* A right press on the home screen that moves more than 10px is no longer a press-and-hold. */
        if (button == 1 && homeRightPressMs != 0 && page == Page.HOME) {
            if (Math.abs(toPhoneX(mouseX) - homeRightPressX) > 10 || Math.abs(toPhoneY(mouseY) - homeRightPressY) > 10) {
                homeRightPressMs = 0;
            }
            return true;
        }
        if (button == 0 && page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0 && wechatDragging && inPhone(mouseX, mouseY)) {
            double currentY = toPhoneY(mouseY);
            PhoneWechatApp.setWechatMessageScroll(this, wechatScrollStart - (int) Math.round(currentY - wechatDragStartY));
            return true;
        }
        if (button == 0 && page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0 && !PhoneStickers.panelOpen && inPhone(mouseX, mouseY)) {
            double currentY = toPhoneY(mouseY);
            // Movement under 4px still counts as a tap. After that, dragging stays on even if the
            // cursor comes back within 4px.
            if (Math.abs(currentY - wechatDragStartY) > 4.0) {
                wechatDragging = true;
                PhoneWechatApp.setWechatMessageScroll(this, wechatScrollStart - (int) Math.round(currentY - wechatDragStartY));
                return true;
            }
        }
        if (button == 0 && page == Page.STORE && inPhone(mouseX, mouseY)) {
            double currentY = toPhoneY(mouseY);
            // The same 4px threshold applies here. Once it is passed, the list keeps tracking
            // until the drag ends.
            if (Math.abs(currentY - storeDragStartY) > 4.0) storeDragging = true;
            if (storeDragging) setStoreScroll(storeScrollStart - (int) Math.round(currentY - storeDragStartY));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private void reorderHomeApp(int app, double mx, double my) {
        List<Integer> page = currentPageApps();
        int firstIconCenter = homeIconX(0) + 17;
        int columnStep = homeIconX(1) - homeIconX(0);
        // Rounding snaps the drop point to the nearest column (0 to 3) and the nearest row 45px
        // apart, with the row count taken from the page capacity in fours.
        int col = Math.max(0, Math.min(3, (int) Math.round((mx - firstIconCenter) / columnStep)));
        int firstIconCenterY = homeIconY(0, currentPageIndex) + 17;
        int rows = pageCapacity(currentPageIndex) / 4;
        int row = Math.max(0, Math.min(rows - 1, (int) Math.round((my - firstIconCenterY) / 45.0)));
        int targetSlot = row * 4 + col;
        // Dropping onto an empty slot past the page's last app, or onto the app's own slot,
        // changes nothing.
        if (targetSlot < 0 || targetSlot >= page.size() || draggingSlot < 0 || targetSlot == draggingSlot) return;
        int target = page.get(targetSlot);
        int fromIndex = page.indexOf(app), toIndex = page.indexOf(target);
        if (fromIndex < 0 || toIndex < 0) return;
        swapAppA = app;
        swapAppB = target;
        swapFromSlot = draggingSlot;
        swapToSlot = targetSlot;
        Collections.swap(page, fromIndex, toIndex);
        swapAnimationStartedAt = Util.getMillis();
        saveLocalState();
    }

    /** Moves the dragged app onto the next or previous home page. */
    private void moveAppToAdjacentPage(int app, boolean right) {
        List<Integer> from = currentPageApps();
        int fromIndex = from.indexOf(app);
        if (fromIndex < 0) return;
        int targetIndex = right ? currentPageIndex + 1 : currentPageIndex - 1;
        // No page is ever created to the left. A page to the right is added only past the end and
        // below 8 pages.
        if (targetIndex < 0) {
            gameNotice = text("已经是第一个标签页了", "Already on the first page");
            return;
        }
        if (targetIndex >= HOME_PAGES.size()) {
            if (HOME_PAGES.size() >= 8) {
                gameNotice = text("标签页已达上限（8 页）", "Page limit reached (8)");
                return;
            }
            HOME_PAGES.add(new ArrayList<>());
        }
        List<Integer> to = HOME_PAGES.get(targetIndex);
        int capacity = pageCapacity(targetIndex);
        // Both the capacity check and the page limit run before the app is removed, so a refused
        // move leaves every page unchanged.
        if (to.size() >= capacity) {
            gameNotice = text("第 " + (targetIndex + 1) + " 页已排满（本页 " + capacity + " 个）",
                    "Page " + (targetIndex + 1) + " is full (" + capacity + " slots)");
            return;
        }
        from.remove(fromIndex);
        to.add(app);
        // Only trailing empty pages are dropped, and at least one page always stays. That can
        // shorten the list below currentPageIndex, so clampCurrentPage must come next.
        while (HOME_PAGES.size() > 1 && HOME_PAGES.get(HOME_PAGES.size() - 1).isEmpty()) {
            HOME_PAGES.remove(HOME_PAGES.size() - 1);
        }
        clampCurrentPage();
        // A zero start time stops any pending in-page swap animation, so it does not replay across
        // the page change.
        swapAnimationStartedAt = 0L;
        slideToPage(targetIndex);
        saveLocalState();
        gameNotice = text("已把 " + appName(app) + " 移到标签页 " + (targetIndex + 1),
                "Moved " + appName(app) + " to page " + (targetIndex + 1));
    }

    /** If the widget page holds more than 16 apps, pushes the last ones onto later pages
     * with free room, adding a page when needed (up to 8 pages). */
    private static void rebalanceWidgetPageOverflow() {
        // Apps are taken from the end of the widget page and appended to the first later page that
        // has room. Once 8 pages exist and none has room, it returns early and the widget page
        // keeps more than 16 apps.
        java.util.List<Integer> page = pageApps(widgetsPage);
        while (page.size() > 16) {
            java.util.List<Integer> target = null;
            for (int i = widgetsPage + 1; i < HOME_PAGES.size(); i++) {
                if (HOME_PAGES.get(i).size() < pageCapacity(i)) {
                    target = HOME_PAGES.get(i);
                    break;
                }
            }
            if (target == null) {
                if (HOME_PAGES.size() >= 8) return;
                target = new java.util.ArrayList<>();
                HOME_PAGES.add(target);
            }
            target.add(page.remove(page.size() - 1));
        }
    }

    private void dropWidget(int widgetId) {
        int currentSlot = HOME_WIDGETS.indexOf(widgetId);
        if (currentSlot < 0) return;
        /* Dropping near either edge moves the widgets to the neighbouring page. */
        if (widgetDragX >= 236 && widgetsPage < pageCount() - 1) {
            widgetsPage++;
            rebalanceWidgetPageOverflow();
            slideToPage(widgetsPage);
            saveLocalState();
            return;
        }
        if (widgetDragX <= 34 && widgetsPage > 0) {
            widgetsPage--;
            rebalanceWidgetPageOverflow();
            slideToPage(widgetsPage);
            saveLocalState();
            return;
        }
        int targetSlot = -1;
        // The loop does not break, so if the rectangles overlap, the higher slot wins.
        for (int i = 0; i < 2; i++) {
            int[] rect = widgetRect(i);
            if (widgetDragX >= rect[0] && widgetDragX <= rect[2]
                    && widgetDragY >= rect[1] && widgetDragY <= rect[3]) targetSlot = i;
        }
        if (targetSlot < 0 || targetSlot == currentSlot) return;
        int other = HOME_WIDGETS.get(targetSlot);
        // Widget ids are offset by 100 in the swap animation state.
        swapAppA = 100 + widgetId;
        swapAppB = 100 + other;
        swapFromSlot = currentSlot;
        swapToSlot = targetSlot;
        Collections.swap(HOME_WIDGETS, currentSlot, targetSlot);
        swapAnimationStartedAt = Util.getMillis();
        saveLocalState();
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (setup != null) return true;
        if (notificationShade.active()) {
            if (inPhone(mouseX, mouseY)) notificationShade.wheel(verticalAmount);
            return true;
        }
        if (page == Page.GALLERY && !recentsOpen && !ccInteractive() && !appCloseActive && inPhone(mouseX, mouseY)) {
            // Horizontal wheel input is used only when there is no vertical amount.
            gallery.wheel(this, verticalAmount != 0 ? verticalAmount : horizontalAmount);
            return true;
        }
        /* The recents stack swallows scroll — otherwise it pages the HOME screen underneath. */
        if (recentsOpen && recentsTarget > 0.5f) return true;
        if (page == Page.PHOTO_CROP && PhonePhotoStudio.cropSource != null && inPhone(mouseX, mouseY)) {
            // Each notch scales the zoom by 1.12.
            PhonePhotoStudio.setCropZoom(PhonePhotoStudio.cropZoom * (verticalAmount > 0 ? 1.12 : 1 / 1.12));
            return true;
        }
        if (page == Page.PHOTO_PICKER && inPhone(mouseX, mouseY)) {
            // There are three photos per row, rounded up, and three rows are visible. For example,
            // 10 photos make 4 rows, so the last start row is 1. Up to 9 photos clamp to 0.
            int maxScrollRow = Math.max(0, (PhonePhotoStudio.PHOTO_ENTRIES.size() + 2) / 3 - 3);
            if (verticalAmount > 0) PhonePhotoStudio.photoScrollRow = Math.max(0, PhonePhotoStudio.photoScrollRow - 1);
            else if (verticalAmount < 0) PhonePhotoStudio.photoScrollRow = Math.min(maxScrollRow, PhonePhotoStudio.photoScrollRow + 1);
            return true;
        }
        if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0 && PhoneStickers.panelOpen && inPhone(mouseX, mouseY)
                && toPhoneY(mouseY) >= 150 && toPhoneY(mouseY) <= 326) {
            PhoneStickers.panelScroll(verticalAmount);
            return true;
        }
        if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0 && inPhone(mouseX, mouseY) && toPhoneY(mouseY) >= 77 && toPhoneY(mouseY) <= 306) {
            // A negative stored scroll is read as the largest scroll, so the first wheel step
            // starts from the bottom of the conversation.
            int current = PhoneWechatApp.wechatMessageScroll < 0 ? PhoneWechatApp.wechatMaxScroll(this) : PhoneWechatApp.wechatMessageScroll;
            // One wheel notch scrolls 28px.
            PhoneWechatApp.setWechatMessageScroll(this, current - (int) Math.round(verticalAmount * 28.0));
            PhoneWechatApp.scheduleWechatScrollPersist();
            return true;
        }
        if (page == Page.STORE && inPhone(mouseX, mouseY) && toPhoneY(mouseY) >= 82 && toPhoneY(mouseY) <= 404) {
            setStoreScroll(storeScroll - (int) Math.round(verticalAmount * 28.0));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private int storeRowTop(int index) { return 94 + index * 54 - storeScroll; }
    private int storeRowAt(double x, double y) {
        if (x < 16 || x >= 254 || y < 89 || y >= 404) return -1;
        double rowOffset = y - storeRowTop(0);
        if (rowOffset < 0) return -1;
        int index = (int) (rowOffset / 54.0);
        // Rows sit 54px apart but are 51px tall, so the 3px gap below each row hits no entry. With
        // storeScroll 0, y 146 falls in row 0's gap (146 is not below 94 + 51) and returns -1,
        // while y 148 is row 1.
        return index < storeEntryCount() && y < storeRowTop(index) + 51 ? index : -1;
    }
    private static int maxStoreScroll() {
        // The list ends at 94 + count * 54 and the viewport ends at 404. Five entries (ending at
        // 364) give 0, six give 14, and eight give 122.
        return Math.max(0, 94 + storeEntryCount() * 54 - 404);
    }
    private void setStoreScroll(int value) {
        storeScroll = Math.max(0, Math.min(maxStoreScroll(), value));
    }
}
