package cn.dordarel.em;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.Screen;

public final class PhoneScreen extends Screen {
    /**
     * Static fields outlive the screen instance, so the page, widgets, workshop apps and password
     * survive reopening.
     */
    private static int currentPageIndex = 0;
    private static final List<Integer> HOME_WIDGETS = new ArrayList<>(List.of(0, 1));
    private static final List<WorkshopApp> WORKSHOP_APPS = new ArrayList<>();
    private static boolean wechatInstalled = false;
    /**
     * An empty string means no passcode is set.
     */
    private static String password = "";
    static boolean rotationLocked = false;
    private static String incomingInviteGame = "";
    // 斗地主横屏逻辑在 PhoneDizhuGame

    boolean dizhuLandscape = false;

    // 国际象棋横屏逻辑在 PhoneChessGame

    boolean chessLandscape = false;

    // 围棋横屏逻辑在 PhoneChessGame

    boolean goLandscape = false;




    private double wechatDragStartY;

    private int wechatScrollStart;

    private boolean wechatDragging;
    private int storeScroll;
    private double storeDragStartY;
    private int storeScrollStart;
    /**
     * -1 means no row is pressed.
     */
    private int storePressedIndex = -1;
    private double storePressedY;
    private boolean storeDragging;
    private boolean unlockToPhotos;
    private boolean lockPressed;
    private double lockPressX;


    enum Page {
        LOCK, PASSCODE, LOCK_CAMERA, HOME, SEARCH, CAMERA, CALCULATOR, MUSIC, CHAT, WEATHER,
        SETTINGS, ACCOUNT, SETTINGS_PROFILE, GENERAL, WALLPAPER, ACCESSIBILITY, STANDBY, BATTERY, PASSWORD, STORE, WORKSHOP, CUSTOM_APP,
        CHESS, GOMOKU, WECHAT_LOGIN, LUDO, EDGE, GO, DOU_DIZHU,
        PHOTO_PICKER, PHOTO_CROP, ALARM, SHARED_BROWSING, GALLERY, PARCELS, VENDING
    }

    Page page = Page.LOCK;
    private String entered = "";

    private final PhoneNotificationShade notificationShade = new PhoneNotificationShade();
    private final PhoneGallery gallery = new PhoneGallery();
    final VendingPhonePage vendingPage = new VendingPhonePage();

    private String homeSearchQuery = "";
    private String workshopNotice = "为同一服务器的玩家发布一个手机软件";
    private int selectedWorkshopApp = -1;
    private double dragStartY;
    /**
     * -1 means nothing is being dragged. The same convention holds for the slot and widget fields.
     */
    private int draggingApp = -1;
    private int draggingSlot = -1;
    private int dragX;
    private int dragY;
    private int pressX;

    private int pressY;
    private int draggingWidget = -1;
    private int widgetDragX;
    private int widgetDragY;
    private boolean homeSwiping;
    private double homeSwipeStartX;
    private float pageSwipeOffset;
    private long pageSlideStartedAt;
    private int dockPressedSlot = -1;
    private long homeRightPressMs;
    private int homeRightPressX;
    private int homeRightPressY;
    /**
     * -1 means nothing was under the right press.
     */
    private int homeRightPressTarget = -1;
    private int contextMenuMode;
    private int shakeTicks;

    private float swipeOffset;

    int transitionTicks;

    private boolean homeGestureHeld;
    private boolean recentsOpen;
    private float recentsTarget;
    private boolean recentsDragPress;
    private boolean recentsSwiping;
    private boolean recentsCardDrag;
    private boolean appCloseActive;

    private boolean ccPulling;
    private double ccPullStartY;
    private double ccPressY;
    private long ccPressMs;



    private long appTransitionStartedAt;

    boolean appTransitionActive;
    /**
     * Default origin for app-open animations when the caller gives none.
     */
    private int appOriginX = 135;
    private int appOriginY = 220;
    private int appOriginSize = 38;
    private int rippleTicks;
    private int rippleX;
    private int rippleY;

    private PhoneSetup setup;
    private double setupPressX = Double.NaN;
    private double setupPressY;

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (setup != null) {
            // NaN marks a press outside the phone, so the setup wizard can tell it apart from a
            // real press.
            if (button == 0) { setupPressX = inPhone(mouseX, mouseY) ? toPhoneX(mouseX) : Double.NaN; setupPressY = toPhoneY(mouseY); }
            return true; // 向导占满整块屏幕
        }
        // While an alarm rings, every click is consumed, including clicks outside the phone.
        if (button == 0 && PhoneAlarms.ringing != null) {
            if (inPhone(mouseX, mouseY)) return PhoneAlarms.ringingClick(toPhoneX(mouseX), toPhoneY(mouseY));
            return true;
        }
        // The shade yields to a pending invite. A left click outside the phone closes it.
        if (notificationShade.active() && incomingInviteGame.isEmpty()) {
            if (button == 0 && inPhone(mouseX, mouseY)) {
                notificationShade.press(toPhoneY(mouseY));
            } else if (button == 0) {
                notificationShade.close();
            }
            return true;
        }
        if (isLockedPage()) {
            // Reset on every press so that a press off the lock screen cannot continue an old
            // swipe.
            lockPressed = false;
            if (button == 0 && inPhone(mouseX, mouseY)) {
                double mx = toPhoneX(mouseX), my = toPhoneY(mouseY);
                if (page == Page.LOCK) {
                    lockPressed = true;
                    lockPressX = mx;
                    dragStartY = my;
                    swipeOffset = 0;
                } else if (page == Page.PASSCODE) keypadClick(mx, my);
                else if (mx <= 65 && my >= 34 && my <= 72) lockForOpen();
                else if (mx >= 25 && mx <= 73 && my >= 349 && my <= 417) beginUnlock(true);
                else if (mx >= 108 && mx <= 162 && my >= 344 && my <= 398) capturePhoto();
            }
            return true;
        }
        if (appCloseActive) return true;
        if (button == 0 && !appTransitionActive && inPhone(mouseX, mouseY) && incomingInviteGame.isEmpty() && !invitePickerOpen()) {
            double cx0 = toPhoneX(mouseX), cy0 = toPhoneY(mouseY);
            if (ccInteractive()) return controlCenterPress(cx0, cy0);
            // The status bar strip (y 8–32) is split: x < 189 pulls the notification shade, and
            // the rest starts a control-center pull.
            if (page != Page.LOCK && page != Page.PASSCODE && cy0 >= 8 && cy0 <= 32) {
                if (cx0 < 189 && !recentsOpen) { notificationShade.beginPull(cy0); return true; }
                ccPulling = true; ccPullStartY = cy0; ccPressY = cy0; ccPressMs = Util.getMillis(); return true;
            }
        }
        // The WeChat conversation is handled before the screen's widgets get the click, so
        // composer actions and the sticker panel win.
        if (button == 0 && page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0 && inPhone(mouseX, mouseY)) {
            double mx = toPhoneX(mouseX), my = toPhoneY(mouseY);
            if (PhoneWechatApp.composerActionHit(mx, my)) {
                startRipple(mx, my);
                PhoneWechatApp.wechatClick(this, mx, my);
                return true;
            }
            if (PhoneStickers.panelOpen) {
                if (my >= 150 && my < 326) {
                    startRipple(mx, my);
                    PhoneStickers.panelClick(this, mx, my);
                    return true;
                }
                // A tap outside the sticker rows but inside the content area only closes the
                // panel.
                if (my >= 37 && my < 326) { PhoneStickers.closePanel(); return true; }
            }
            if (my >= 77 && my <= 306 && mx >= 12 && mx <= 258) {
                wechatDragStartY = my;
                // A negative scroll is resolved to the maximum, so the drag starts from the actual
                // position.
                wechatScrollStart = PhoneWechatApp.wechatMessageScroll < 0 ? PhoneWechatApp.wechatMaxScroll(this) : PhoneWechatApp.wechatMessageScroll;
                wechatDragging = false;
                return true;
            }
        }
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // Landscape games map clicks into their own coordinates and consume every click, in or out
        // of the phone.
        if (chessLandscape) {
            if (button == 0) { double mx = PhoneChessGame.toChessX(this, mouseX), my = PhoneChessGame.toChessY(this, mouseY);
                if (landscapeInvitePickerOpen()) landscapeInvitePickerClick(mx, my);
                else if ("chess".equals(PhoneGameStats.openGame)) PhoneGameStats.overlayClickLandscape(this, mx, my);
                else PhoneChessGame.chessLandscapeClick(this, mx, my);
            }
            return true;
        }
        if (goLandscape) {
            if (button == 0) { double mx = PhoneChessGame.toChessX(this, mouseX), my = PhoneChessGame.toChessY(this, mouseY);
                if (landscapeInvitePickerOpen()) landscapeInvitePickerClick(mx, my);
                else PhoneChessGame.goLandscapeClick(this, mx, my); }
            return true;
        }
        if (dizhuLandscape) {
            if (button == 0) { double mx = PhoneDizhuGame.toDizhuX(this, mouseX), my = PhoneDizhuGame.toDizhuY(this, mouseY);
                if (landscapeInvitePickerOpen()) landscapeInvitePickerClick(mx, my);
                else PhoneDizhuGame.dizhuLandscapeClick(this, mx, my); }
            return true;
        }
        if (appTransitionActive) return true;
        if (!inPhone(mouseX, mouseY)) return false;
        double mx = toPhoneX(mouseX), my = toPhoneY(mouseY);
        if (button == 1) {
            if (page == Page.HOME && incomingInviteGame.isEmpty()) {
                contextMenuMode = 0;
                homeRightPressX = (int) mx;
                homeRightPressY = (int) my;
                homeRightPressTarget = homeTargetUnder(mx, my);
                // A time of 0 means the right press landed on nothing, so no long-press can start.
                homeRightPressMs = homeRightPressTarget == -1 ? 0L : Util.getMillis();
            }
            return true;
        }
        if (button != 0) return false;
        // Gesture flags are cleared on every left press so a previous gesture cannot leak into
        // this one.
        homeGestureHeld = false;
        recentsDragPress = false;
        recentsCardDrag = false;
        recentsSwiping = false;
        // The gesture bar wins over page content, except when an invite, the invite picker or a
        // stats overlay is showing.
        if (incomingInviteGame.isEmpty() && !invitePickerOpen() && !PhoneGameStats.overlayOn(page) && gestureBarHit(mx, my)) {
            beginHomeGesture(mx, my);
            return true;
        }
        // Recents only takes taps once it is more than half open. Otherwise the tap is swallowed.
        if (recentsOpen) return recentsTarget > 0.5F ? recentsClick(mx, my) : true;
        startRipple(mx, my);
        // While an invite is shown, only its accept and decline buttons react, and every other tap
        // is consumed.
        if (!incomingInviteGame.isEmpty()) {
            if (my >= 235 && my <= 274 && mx >= 35 && mx <= 132) acceptInvite();
            else if (my >= 235 && my <= 274 && mx >= 138 && mx <= 235) declineInvite();
            return true;
        }
        if (invitePickerOpen()) return invitePickerClick(mx, my);
        dragStartY = my;
        if (page == Page.GALLERY) { gallery.press(mx, my); return true; }
        if (page == Page.PHOTO_PICKER || page == Page.PHOTO_CROP) {
            if (mx >= 12 && mx <= 48 && my >= 37 && my <= 68) {
                navigateBackFromPage();
            } else if (page == Page.PHOTO_PICKER) {
                PhonePhotoStudio.photoPickerClick(this, mx, my);
            } else {
                PhonePhotoStudio.photoCropClick(this, mx, my);
            }
            return true;
        }
        if (page == Page.VENDING) { vendingPage.click(this, mx, my); return true; }
        boolean wechatConversationOpen = page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0;
        if (PhoneGameStats.overlayOn(page)) return PhoneGameStats.overlayClick(this, mx, my);
        // The top-left back area applies everywhere except HOME and an open WeChat conversation.
        if (page != Page.HOME && !wechatConversationOpen && mx <= 65 && my >= 34 && my <= 72) { navigateBackFromPage(); return true; }
        if (page == Page.PARCELS) { ParcelLockerClient.clickPhone(mx, my); return true; }
        if (page == Page.HOME) return homeClick(mx, my);
        if (page == Page.STORE) {
            // A store press only records the row and start position; nothing is opened here.
            storePressedY = my;
            storePressedIndex = storeRowAt(mx, my);
            storeDragStartY = my;
            storeScrollStart = storeScroll;
            storeDragging = false;
            return true;
        }
        if (page == Page.WORKSHOP) return workshopClick(mx, my);
        if (page == Page.CUSTOM_APP) { return true; }
        if (page == Page.SETTINGS) return settingsClick(mx, my);
        if (page == Page.SETTINGS_PROFILE) return settingsProfileClick(mx, my);
        if (page == Page.ACCOUNT) return accountClick(my);
        if (page == Page.GENERAL) return generalClick(my);
        if (page == Page.WALLPAPER) return wallpaperClick(mx, my);
        if (page == Page.SEARCH) return homeSearchClick(mx, my);
        if (page == Page.ACCESSIBILITY) return accessibilityClick(my);
        if (page == Page.STANDBY) return standbyClick(my);
        if (page == Page.BATTERY) return batteryClick(my);
        if (page == Page.PASSWORD) return passwordClick(my);
        // These pages fall through to the final return true.
        if (page == Page.MUSIC) PhoneMusicPlayer.musicClick(this, mx, my);
        if (page == Page.CHAT) chatClick(mx, my);
        if (page == Page.WECHAT_LOGIN) PhoneWechatApp.wechatClick(this, mx, my);
        if (page == Page.CALCULATOR) calculatorClick(mx, my);
        if (page == Page.ALARM) return PhoneAlarms.alarmClick(this, mx, my);
        if (page == Page.CAMERA) {
            if (mx >= 25 && mx <= 73 && my >= 349 && my <= 417) openGallery(Page.CAMERA, "", 49, 373, 36);
            else if (mx >= 108 && mx <= 162 && my >= 344 && my <= 398) capturePhoto();
            else if (mx >= 197 && mx <= 245 && my >= 349 && my <= 417 && wechatInstalled && !PhoneWechatApp.lastScreenshot.isBlank()) PhoneWechatApp.forwardScreenshotToWechat(this);
            return true;
        }
        if (page == Page.CHESS) gameClick("chess", mx, my);
        if (page == Page.GOMOKU) gameClick("gomoku", mx, my);
        if (page == Page.GO) gameClick("go", mx, my);
        if (page == Page.LUDO) gameClick("ludo", mx, my);
        if (page == Page.DOU_DIZHU) PhoneDizhuGame.dizhuClick(this, mx, my);
        if (page == Page.SHARED_BROWSING) {
            return true;
        }
        return true;
    }

    private void startRipple(double mx, double my) {
        rippleX = (int) mx;
        rippleY = (int) my;
        // The ripple lasts 10 ticks.
        rippleTicks = 10;
    }



    private boolean keypadClick(double mouseX, double mouseY) {
        // y = 341 yields row 4, which the range check below rejects.
        if (mouseY < 137 || mouseY > 341) return false;
        // Keys form a 3×4 grid from x 27 in 75-wide columns and from y 137 in 51-tall rows. For
        // example, (110, 200) gives col 1, row 1 and key index 4, which is "5".
        int col = (int) ((mouseX - 27) / 75);
        int row = (int) ((mouseY - 137) / 51);
        if (col < 0 || col > 2 || row < 0 || row > 3) return false;
        String[] keys = {"1","2","3","4","5","6","7","8","9","删除","0","确认"};
        String key = keys[row * 3 + col];
        if (key.equals("删除")) entered = entered.isEmpty() ? "" : entered.substring(0, entered.length() - 1);
        else if (key.equals("确认")) verifyPassword();
        else if (entered.length() < 4) {
            entered += key;
            if (entered.length() == 4) verifyPassword();
        }
        return true;
    }

    private void beginUnlock(boolean photos) {
        unlockToPhotos = photos;
        entered = "";
        // With no password set, unlocking skips the passcode page entirely.
        if (password.isEmpty()) finishUnlock();
        else { page = Page.PASSCODE; rebuildInputs(); }
    }

    private void finishUnlock() {
        entered = "";
        // The photos flag is read and cleared before navigating, so a later plain unlock does not
        // reopen the gallery.
        boolean photos = unlockToPhotos;
        unlockToPhotos = false;
        page = Page.HOME;
        transitionTicks = PhoneGlass.motion() ? 8 : 0;
        if (photos) openGallery(Page.HOME, "", 49, 373, 36);
        else rebuildInputs();
    }





    private void verifyPassword() {
        // An empty password accepts any entry. A wrong entry is cleared and the keypad shakes for
        // 12 ticks.
        if (password.isEmpty() || entered.equals(password)) finishUnlock();
        else { entered = ""; shakeTicks = 12; }
    }

    private boolean homeClick(double mx, double my) {
        // While the context menu is open, it takes every home tap.
        if (contextMenuMode != 0) return homeContextMenuClick(mx, my);
        // 搜索按钮 — 只点击确切区域才打开搜索
        if (homeSearchHit(mx, my)) { homeSearchQuery = ""; page = Page.SEARCH; rebuildInputs(); return true; }
        // 页面指示器点击切换页面
        int dot = pageDotHit(mx, my);
        // Tapping the dot of the current page is consumed without sliding.
        if (dot >= 0) { if (dot != currentPageIndex) slideToPage(dot); return true; }
        // 点击音乐插件打开音乐 APP
        if (homeMusicHit(mx, my)) { openApp(2, 39, 57, 18); return true; }
        // 右上角区域打开通知中心
        if (mx >= 198 && mx <= 248 && my >= 41 && my <= 74) { notificationShade.open(); return true; }
        List<Integer> apps = currentPageApps();
        // An icon press records both the drag and press positions so a drag can be told apart from
        // a tap.
        for (int slot = 0; slot < apps.size(); slot++) if (homeIconHit(slot, mx, my)) { draggingApp = apps.get(slot); draggingSlot = slot; dragX = (int) mx; dragY = (int) my; pressX = (int) mx; pressY = (int) my; return true; }
        if (widgetsInteractive()) for (int slot = 0; slot < HOME_WIDGETS.size(); slot++) {
            if (!widgetSlotVisible(slot)) continue;
            int[] rect = widgetRect(slot);
            // The widget hit area is enlarged by 2 px on each side.
            if (mx >= rect[0] - 2 && mx <= rect[2] + 2 && my >= rect[1] - 2 && my <= rect[3] + 2) {
                // The drag is anchored at the widget's centre, not at the pointer.
                draggingWidget = HOME_WIDGETS.get(slot); widgetDragX = (rect[0] + rect[2]) / 2; widgetDragY = (rect[1] + rect[3]) / 2; pressX = (int) mx; pressY = (int) my; return true;
            }
        }
        // The dock is checked after icons and widgets, and it claims y = 356 before the swipe band
        // does.
        if (my >= 356 && my <= 420) { dockPressedSlot = dockHit(mx,my); return true; }
        // Starting a swipe resets the offset and any running page slide.
        if (my >= 82 && my <= 356) { homeSwiping = true;homeSwipeStartX = mx; pageSwipeOffset = 0F; pageSlideStartedAt = 0L; }
        return true;
    }

    private void openApp(int app) { openApp(app, appOriginX, appOriginY, appOriginSize); }


    private void openApp(int app, int originX, int originY, int originSize) {
        PhoneGameStats.close();
        // Ids from 1000 up select workshop apps by index (1003 selects index 3). An out-of-range
        // id returns without changing the page.
        if (app >= 1000) {
            int index = app - 1000;
            if (index < 0 || index >= WORKSHOP_APPS.size()) return;
            selectedWorkshopApp = index; page = Page.CUSTOM_APP;
        } else page = switch (app) {
            case 0 -> Page.CAMERA;
            case 1 -> Page.CALCULATOR;
            case 2 -> Page.MUSIC;
            case 3 -> Page.CHAT;
            case 4 -> Page.WEATHER;
            case 5 -> Page.SETTINGS;
            case 6 -> Page.STORE;
            case 7 -> Page.CHESS;
            case 8 -> Page.GOMOKU;
            case 9 -> Page.WECHAT_LOGIN;
            case 11 -> Page.EDGE;
            case 12 -> Page.GO;
            case 13 -> Page.DOU_DIZHU;
            case 14 -> Page.ALARM;
            case 15 -> Page.SHARED_BROWSING;
            case 16 -> Page.GALLERY;
            case 17 -> Page.PARCELS;
            // Unmapped ids, such as 10, fall back to HOME.
            default -> Page.HOME;
        };
        if (page == Page.GALLERY) gallery.open(this, Page.HOME, "");
        if (page == Page.PARCELS) ParcelLockerClient.openPhone();
        if (page == Page.CAMERA) PhonePhotoStudio.ensurePhotosLoaded();
        appOriginX = originX; appOriginY = originY; appOriginSize = originSize;
        if (page == Page.WECHAT_LOGIN) {
            PhoneWechatApp.wechatTab = 0;
            PhoneWechatApp.restoreLastConversation();
            PhoneWechatApp.wechatListAnimationStartedAt = Util.getMillis();
            PhoneWechatApp.drainPendingWechatMessages();
        }
        // Board and card games skip the open animation and start in landscape unless rotation is
        // locked.
        if (page == Page.CHESS) {
            chessLandscape = !rotationLocked;
            appTransitionActive = false; transitionTicks = 0; clearWidgets(); return;
        } else if (page == Page.GO) {
            goLandscape = !rotationLocked;
            appTransitionActive = false; transitionTicks = 0; clearWidgets(); return;
        } else if (page == Page.DOU_DIZHU) {
            dizhuLandscape = !rotationLocked;
            appTransitionActive = false; transitionTicks = 0; clearWidgets();
            // Dou dizhu asks for a room as soon as it opens and shows a notice while waiting.
            sendAction("create", "dou_dizhu", "", 0, 0, 0, 0);
            PhoneDizhuGame.dizhuNotice = "正在创建斗地主房间…";
            return;
        }
        startAppTransition();
    }

    private void startAppTransition() {
        // Opening HOME never animates.
        appTransitionActive=page!=Page.HOME;
        // With motion off, the start time is set 230 ms earlier, so the transition is treated as
        // already that far along.
        appTransitionStartedAt=Util.getMillis()-(PhoneGlass.motion()?0L:230L);
        transitionTicks=0;clearWidgets();
    }

    private boolean storeClick(double mx, double my) {
        int index = storeRowAt(mx, my);
        if (index < 0) return true;
        // Row 0 is the workshop entry, and it resets the notice text.
        if (index == 0) { page = Page.WORKSHOP; workshopNotice = "为同一服务器的玩家发布一个手机软件"; rebuildInputs(); }
        else installOrOpen(storeAppAt(index));
        return true;
    }

}
