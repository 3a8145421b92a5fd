package cn.dordarel.em;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PhoneScreen extends Screen {
    /** 本地虚拟账号名称。 */
    private static String virtualAccountName = "";
    private static boolean virtualAccountSignedIn;
    static boolean reduceMotion;
    static boolean lowPowerMode;

    /** 上一次输入的消息内容。 */
    private static String rememberedMessage = "";
    /** 当前收到的游戏邀请（非空 = 显示全屏邀请弹窗）。 */
    private static String incomingInviteGame = "";

    boolean dizhuLandscape;
    boolean chessLandscape;
    boolean goLandscape;

    private boolean unlockToPhotos;
    private boolean lockPressed;
    enum Page {
        // 锁屏与密码
        LOCK, PASSCODE, LOCK_CAMERA,

        // 桌面与系统功能
        HOME, SEARCH, CAMERA, CALCULATOR, MUSIC, CHAT, WEATHER,
        SETTINGS, ACCOUNT, SETTINGS_PROFILE,
        GENERAL, WALLPAPER, ACCESSIBILITY, STANDBY, BATTERY, PASSWORD,
        STORE, WORKSHOP, CUSTOM_APP,
        // 独立应用与游戏
        CHESS, GOMOKU, WECHAT_LOGIN, LUDO, EDGE, GO, DOU_DIZHU,
        PHOTO_PICKER, PHOTO_CROP,
        ALARM, SHARED_BROWSING, GALLERY, PARCELS, VENDING
    }

    Page page = Page.LOCK;
    private String entered = "";
    private String newPassword = "";
    String musicQuery = "";
    private EditBox musicSearchBox;
    private EditBox chatBox;
    EditBox wechatBox;
    EditBox momentsBox;
    private EditBox channelNameBox;
    /** 通知中心（下拉出/收起 + 列表渲染/命中）。 */
    private final PhoneNotificationShade notificationShade = new PhoneNotificationShade();

    private final PhoneGallery gallery = new PhoneGallery();
    EditBox wechatNickBox;
    private EditBox passwordBox;
    private EditBox settingsSearchBox;
    private EditBox homeSearchBox;
    private String homeSearchQuery = "";
    private EditBox accountNameBox;
    private EditBox accountPinBox;
    private EditBox workshopNameBox;
    private EditBox workshopDescriptionBox;
    private double homePointerX;
    private double homePointerY;
    private int shakeTicks;
    private float swipeOffset;
    int transitionTicks;
    private boolean homeGestureHeld;

    private boolean recentsOpen;
    private float recentsValue;
    private boolean appCloseActive;

    private float ccValue;
    private boolean underCcTextSuppressed;
    private static float screenBrightness = 1.0F;
    private long appTransitionStartedAt;
    boolean appTransitionActive;
    private int appOriginX = 135;
    private int appOriginY = 220;
    private int appOriginSize = 38;

    private int phoneClipLeft;
    private int phoneClipTop;
    private int phoneClipRight;
    private int phoneClipBottom;
    private String settingsQuery = "";

    /** 首次开机引导。 */
    private PhoneSetup setup;

    public PhoneScreen() {
        super(Component.translatable("screen.em_electronics_mod.phone"));
        loadLocalState();
    }

    /**
     * Puts every open run back onto the lock screen. The widgets are dropped here because init
     * rebuilds them for the current page.
     */
    void lockForOpen() {
        page = Page.LOCK;
        unlockToPhotos = false;
        lockPressed = false;
        homeGestureHeld = false;
        closeRecents();
        recentsOpen = false;
        recentsValue = 0.0F;
        entered = "";
        swipeOffset = 0.0F;
        appTransitionActive = false;
        PhoneWechatApp.wechatCreatingChannel = false;
        PhoneWechatApp.wechatChannelName = "";
        clearWidgets();
    }

    @Override
    protected void init() {
        // The camera page needs the photo list ready before its first frame.
        if (page == Page.CAMERA) {
            PhonePhotoStudio.ensurePhotosLoaded();
        }
        rebuildInputs();
    }

    void rebuildInputs() {
        // Every box reference is nulled along with the widgets, so a page never keeps a handle to
        // a box from the previous page.
        this.clearWidgets();
        musicSearchBox = null;
        chatBox = null;
        wechatBox = null;
        momentsBox = null;
        channelNameBox = null;
        wechatNickBox = null;
        passwordBox = null;
        settingsSearchBox = null;
        homeSearchBox = null;
        accountNameBox = null;
        accountPinBox = null;
        workshopNameBox = null;
        workshopDescriptionBox = null;
        final float scale = this.uiScale();
        final int x = this.phoneX();
        final int y = this.phoneY();

        // While the invite modal or an app transition is showing, no input boxes exist at all. Any
        // drafts stay in their static fields until the next rebuild.
        if (!incomingInviteGame.isEmpty() || appTransitionActive) return;
        if (page == Page.SEARCH) {
            homeSearchBox = phoneInput(x, y, scale, 48, 78, 196, 27,
                    text("搜索应用和功能", "Search apps and actions"));
            homeSearchBox.setMaxLength(48);
            homeSearchBox.setValue(homeSearchQuery);
            homeSearchBox.setResponder(value -> homeSearchQuery = value);
            this.setInitialFocus(homeSearchBox);
        } else if (page == Page.MUSIC) {
            musicSearchBox = phoneInput(x, y, scale, 18, 84, 234, 24, "搜索本地曲目");
            musicSearchBox.setMaxLength(80);
            musicSearchBox.setValue(musicQuery);
            musicSearchBox.setResponder(value -> musicQuery = value);
        } else if (page == Page.CHAT) {
            chatBox = phoneInput(x, y, scale, 18, 368, 234, 25, "输入消息");
            chatBox.setMaxLength(180);
            chatBox.setValue(rememberedMessage);
        } else if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0) {
            wechatBox = phoneInput(x, y, scale, 25, 326, 126, 33, "输入消息");
            wechatBox.setMaxLength(180);
            wechatBox.setValue(PhoneWechatApp.wechatDraft);
            wechatBox.setResponder(value -> PhoneWechatApp.wechatDraft = value);
        } else if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatTab == 2
                && PhoneWechatApp.momentsComposing && PhoneWechatApp.wechatConversation < 0) {
            momentsBox = phoneInput(x, y, scale, 22, 74, 226, 26, "这一刻的想法…");
            momentsBox.setMaxLength(140);
            momentsBox.setValue(PhoneWechatApp.momentsDraft);
            momentsBox.setResponder(value -> PhoneWechatApp.momentsDraft = value);
        } else if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatTab == 1
                && PhoneWechatApp.wechatCreatingChannel) {
            channelNameBox = phoneInput(x, y, scale, 22, 264, 150, 27, "群聊频道名称");
            channelNameBox.setMaxLength(16);
            channelNameBox.setFilter(value -> value.matches("[\\p{L}\\p{N}_ -]*"));
            channelNameBox.setValue(PhoneWechatApp.wechatChannelName);
            channelNameBox.setResponder(value -> PhoneWechatApp.wechatChannelName = value);
        } else if (page == Page.SETTINGS_PROFILE && PhoneWechatApp.wechatProfileEditing) {
            wechatNickBox = phoneInput(x, y, scale, 120, 163, 70, 24, "新的昵称");
            wechatNickBox.setMaxLength(16);
            wechatNickBox.setValue(PhoneWechatApp.wechatNickDraft);
            wechatNickBox.setResponder(value -> PhoneWechatApp.wechatNickDraft = value);
        } else if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatTab == 3
                && PhoneWechatApp.wechatProfileEditing) {
            wechatNickBox = phoneInput(x, y, scale, 22, 218, 176, 26, "新的微信昵称");
            wechatNickBox.setMaxLength(16);
            wechatNickBox.setValue(PhoneWechatApp.wechatNickDraft);
            wechatNickBox.setResponder(value -> PhoneWechatApp.wechatNickDraft = value);
        } else if (page == Page.PASSWORD) {
            passwordBox = phoneInput(x, y, scale, 24, 160, 222, 27, "新的 4 位屏幕密码");
            passwordBox.setMaxLength(4);
            passwordBox.setFilter(value -> value.matches("[0-9]*"));
            passwordBox.setValue(newPassword);
        } else if (page == Page.SETTINGS) {
            settingsSearchBox = phoneInput(x, y, scale, 28, 399, 214, 23, text("搜索设置", "Search Settings"));
            settingsSearchBox.setMaxLength(32);
            settingsSearchBox.setValue(settingsQuery);
            // The query is stored stripped, so leading or trailing spaces never affect settings
            // search.
            settingsSearchBox.setResponder(value -> settingsQuery = value.strip());
        } else if (page == Page.ACCOUNT && (!hasVirtualAccount() || !virtualAccountSignedIn)) {
            accountNameBox = phoneInput(x, y, scale, 28, 172, 214, 27, "虚拟账号名称");
            accountNameBox.setMaxLength(20);
            accountNameBox.setFilter(value -> value.matches("[\\p{L}\\p{N}_ -]*"));
            accountNameBox.setValue(virtualAccountName);
            accountPinBox = phoneInput(x, y, scale, 28, 208, 214, 27, "本地 PIN（4–12 位数字）", true);
            accountPinBox.setMaxLength(12);
            accountPinBox.setFilter(value -> value.matches("[0-9]*"));
        } else if (page == Page.WORKSHOP) {
            workshopNameBox = phoneInput(x, y, scale, 24, 126, 222, 28, "软件名称（2–24 字）");
            workshopNameBox.setMaxLength(24);
            workshopNameBox.setValue("");
            workshopDescriptionBox = phoneInput(x, y, scale, 24, 169, 222, 42, "软件简介（2–90 字）");
            workshopDescriptionBox.setMaxLength(90);
            workshopDescriptionBox.setValue("");
        }
    }

    private EditBox phoneInput(
            final int x, final int y, final float scale,
            final int localX, final int localY, final int localWidth, final int localHeight,
            final String hint
    ) {
        return phoneInput(x, y, scale, localX, localY, localWidth, localHeight, hint, false);
    }

    private EditBox phoneInput(
            final int x, final int y, final float scale,
            final int localX, final int localY, final int localWidth, final int localHeight,
            final String hint, final boolean masked
    ) {
        final boolean lightInput = usesLightChrome();
        // Position and size are given in phone units and scaled to GUI pixels. Height is kept at
        // 12 px or more so text stays usable at small scales.
        final EditBox box = new PhoneEditBox(font, inputFontId(), x + Math.round(localX * scale), y + Math.round(localY * scale),
                Math.round(localWidth * scale), Math.max(12, Math.round(localHeight * scale)), hint,
                !lightInput, masked);
        box.setTextColor(lightInput ? PhoneTheme.text1() : 0xFFE8EEF7);
        this.addRenderableWidget(box);
        return box;
    }

    /**
     * Fits the 270×440 phone into the window minus 32 px horizontal and 28 px vertical margins,
     * clamped to 0.28–1. Values of 0.98 or more snap to exactly 1 so a nearly-fitting phone still
     * draws 1:1.
     */
    private float uiScale() {
        final float available = Math.min((this.width - 32.0F) / 270.0F, (this.height - 28.0F) / 440.0F);
        final float capped = Math.max(0.28F, Math.min(1.0F, available));
        if (capped >= 0.98F) return 1.0F;

        /* 非 1:1 时将缩放向下量化到 1/16 级别，只使用少数固定比例。 */
        return Math.max(0.28F, (float) Math.floor(capped * 16.0F) / 16.0F);
    }

    private int phoneX() {
        // Right-aligned with a 28 px margin, but never closer than 12 px to the left edge of a
        // narrow window.
        final int phoneWidth = Math.round(270.0F * uiScale());
        return Math.max(12, this.width - phoneWidth - 28);
    }

    private int phoneY() {
        // Centred vertically, with at least 14 px from the top.
        return Math.max(14, (this.height - Math.round(440.0F * uiScale())) / 2);
    }

    private boolean inPhone(final double x, final double y) {
        final float scale = uiScale();
        return x >= phoneX() && x <= phoneX() + 270.0F * scale && y >= phoneY() && y <= phoneY() + 440.0F * scale;
    }

    /**
     * Inverse of the translate-then-scale applied in render. This turns GUI mouse coordinates into
     * the phone's 270×440 space.
     */
    private double toPhoneX(final double mouseX) {
        return (mouseX - phoneX()) / uiScale();
    }

    private double toPhoneY(final double mouseY) {
        return (mouseY - phoneY()) / uiScale();
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {

        updateRecentsAnimation();

        // Landscape games draw their own full-window layout and return early. The phone frame,
        // overlays and widgets are skipped.
        if (chessLandscape) {

            if (landscapeInvitePickerOpen()) renderInvitePickerLandscape(graphics);

            else PhoneChessGame.renderChessLandscape(this, graphics);

            return;

        }

        if (dizhuLandscape) {

            if (landscapeInvitePickerOpen()) renderInvitePickerLandscape(graphics);

            else PhoneDizhuGame.renderDizhuLandscape(this, graphics);

            return;

        }

        if (goLandscape) {

            if (landscapeInvitePickerOpen()) renderInvitePickerLandscape(graphics);

            else PhoneChessGame.renderGoLandscape(this, graphics);

            return;

        }

        graphics.fill(0, 0, this.width, this.height, 0x85040609);
        final int screenX = phoneX();
        final int screenY = phoneY();
        final float scale = uiScale();
        homePointerX = toPhoneX(mouseX);
        homePointerY = toPhoneY(mouseY);
        graphics.pose().pushPose();
        graphics.pose().translate(screenX, screenY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // Cycles through −3, 0 and 3 px while shaking, offsetting the whole phone.
        final int x = shakeTicks > 0 ? (shakeTicks % 3 - 1) * 3 : 0;
        final int y = 0;

        // Frame layers go from outer shadow inwards to the screen body. Each later rect overdraws
        // the previous one's interior.
        roundedRect(graphics, x - 13, y - 13, x + 270 + 13, y + 440 + 13, 23, 0x22000000);
        roundedRect(graphics, x - 10, y - 10, x + 270 + 10, y + 440 + 10, 21, 0x30000000);
        roundedRect(graphics, x - 7, y - 7, x + 270 + 7, y + 440 + 7, 19, 0xFF3D454D);
        roundedRect(graphics, x - 4, y - 4, x + 270 + 4, y + 440 + 4, 18, 0xFFE1E5E8);
        roundedRect(graphics, x - 2, y - 2, x + 270 + 2, y + 440 + 2, 17, 0xFF929AA3);
        roundedRect(graphics, x, y, x + 270, y + 440, 16, 0xFF151B22);
        graphics.pose().popPose();

        final int clipLeft = screenX + Math.round((x + 7) * scale);
        final int clipTop = screenY + Math.round((y + 7) * scale);
        final int clipRight = screenX + Math.round((x + 263) * scale);
        final int clipBottom = screenY + Math.round((y + 433) * scale);
        phoneClipLeft = clipLeft;
        phoneClipTop = clipTop;
        // Keeps the scissor at least 1 px wide and high, even at the smallest scale.
        phoneClipRight = Math.max(clipLeft + 1, clipRight);
        phoneClipBottom = Math.max(clipTop + 1, clipBottom);
        graphics.enableScissor(phoneClipLeft, phoneClipTop, phoneClipRight, phoneClipBottom);

        graphics.pose().pushPose();
        graphics.pose().translate(screenX, screenY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        renderWallpaper(graphics, x, y);
        // True only while pages draw under a visible control center. It is reset right after page
        // rendering.
        underCcTextSuppressed = ccValue > 0.002F;
        final float openingProgress = appTransitionActive ? appTransitionProgress() : 1.0F;
        if (setup != null) setup.render(this, graphics, x, y);
        else if (page == Page.LOCK || page == Page.PASSCODE) renderLock(graphics, x, y);
        else if (appCloseActive && page != Page.HOME) {
            // The page is temporarily swapped to HOME so the home screen draws behind the closing
            // window, then restored. The transition flag is forced on so renderOpeningApp draws as
            // an animation, and it is cleared afterwards.
            final Page closingPage = page;
            page = Page.HOME;
            renderHome(graphics, x, y);
            page = closingPage;
            appTransitionActive = true;
            renderOpeningApp(graphics, x, y, mouseX, mouseY, screenX, screenY, scale, appCloseProgress());
            appTransitionActive = false;
        } else if (appTransitionActive && page != Page.HOME) {
            // Only when no overlay is partly open does the gallery draw the camera or home screen
            // behind its opening window.
            if (page == Page.GALLERY && ccValue < 0.02F && !notificationShade.active() && recentsValue < 0.02F) {
                if (gallery.returningToCamera()) renderCamera(graphics, x, y);
                else renderHome(graphics, x, y);
            }
            renderOpeningApp(graphics, x, y, mouseX, mouseY, screenX, screenY, scale, openingProgress);
        } else {
            if (page != Page.HOME && !invitePickerOpen()) {
                if (isSettingsPage()) graphics.fill(x + 7, y + 7, x + 263, y + 433, PhoneTheme.page());
                else graphics.fill(x + 7, y + 7, x + 263, y + 433, PhoneTheme.appPage());
            }
            if (invitePickerOpen()) renderInvitePicker(graphics, x, y);
            else if (page == Page.HOME || !(recentsValue >= 0.85F)) renderPage(graphics, x, y, mouseX, mouseY);
        }
        underCcTextSuppressed = false;

        if (setup == null) {
            if (recentsValue > 0.002F) renderRecents(graphics, x, y);
            // The status bar and home indicator appear only once an opening app has covered at
            // least 76% of its animation.
            if (!appTransitionActive || openingProgress >= 0.76F) {
                if (page != Page.LOCK) renderStatusBar(graphics, x, y);
                if (!isLockedPage()) renderHomeIndicator(graphics, x, y);
            }
            if (transitionTicks > 0 && !appTransitionActive) {
                // Tint alpha is 9 per tick, capped at 82. For example, 5 ticks give alpha 45.
                final int alpha = Math.min(82, transitionTicks * 9);
                roundedRect(graphics, x + 7, y + 7, x + 263, y + 433, 16, (alpha << 24) | 0x142338);
            }
            updateControlCenter();
            if (ccValue > 0.002F) renderControlCenter(graphics, x, y);
            notificationShade.render(this, graphics, x, y);
            renderToast(graphics, x, y);

            // 收到游戏对战邀请时，全屏置顶邀请条（在一切之上）。
            if (!isLockedPage() && !incomingInviteGame.isEmpty()) renderInviteModal(graphics, x, y);

            // 到点的闹钟响铃浮层（置顶）。
            if (PhoneAlarms.ringing != null) PhoneAlarms.renderRinging(this, graphics, x, y);
        }

        if (screenBrightness < 0.999F) {
            // Dimming is drawn after every overlay so it darkens them too. Brightness 0.6 gives
            // alpha round(0.4 × 150) = 60.
            final int dim = Math.min(150, Math.round((1.0F - screenBrightness) * 150.0F));
            graphics.fill(x + 7, y + 7, x + 263, y + 433, dim << 24);
        }

        maskScreenCorners(graphics, x + 7, y + 7, x + 263, y + 433, 14, 0xFF151B22);
        graphics.pose().popPose();
        graphics.disableScissor();

        // Widgets draw in GUI coordinates outside the phone pose and scissor, so they are hidden
        // whenever anything animates over the screen.
        if (!appTransitionActive && ! appCloseActive && recentsValue < 0.02F && ccValue < 0.02F
                && !notificationShade.active() && incomingInviteGame.isEmpty())
            for (final Renderable renderable : this.renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    private float appTransitionProgress() {
        if (reduceMotion || lowPowerMode) return 1.0F;
        // Runs over 230 ms with quintic ease-out. At 115 ms the linear value is 0.5, giving 1 −
        // 0.5⁵ ≈ 0.969. Reduced motion or low power skips straight to 1.
        float linear = (Util.getMillis() - appTransitionStartedAt) / 230.0F;
        linear = Math.max(0.0F, Math.min(1.0F, linear));
        return 1.0F - (float) Math.pow(1.0F - linear, 5.0D);
    }

    /**
     * Expects the phone pose to be pushed on entry. It pops it to set a GUI-space scissor, then
     * pushes an equivalent pose again, which the caller pops.
     */
    private void renderOpeningApp(
            final GuiGraphics g, final int x, final int y,
            final int mouseX, final int mouseY,
            final int screenX, final int screenY, final float uiScale, final float progress) {
        // The window grows from the tapped icon's square to the 7..263 × 7..433 screen area.
        final int startLeft = appOriginX - appOriginSize / 2;
        final int startTop = appOriginY - appOriginSize / 2;
        final int left = Math.round(lerp(startLeft, 7.0F, progress));
        final int top = Math.round(lerp(startTop, 7.0F, progress));
        final int right = Math.round(lerp(startLeft + appOriginSize, 263.0F, progress));
        final int bottom = Math.round(lerp(startTop + appOriginSize, 433.0F, progress));

        /* 将手机内的窗口矩形映射为 GUI 裁剪矩形，向外取整以免裁掉边角。 */
        final int clipLeft = screenX + (int) Math.floor((x + left) * uiScale);
        final int clipTop = screenY + (int) Math.floor((y + top) * uiScale);
        final int clipRight = screenX + (int) Math.ceil((x + right) * uiScale);
        final int clipBottom = screenY + (int) Math.ceil((y + bottom) * uiScale);
        g.pose().popPose();
        g.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
        g.pose().pushPose();
        g.pose().translate(screenX, screenY, 0.0F);
        g.pose().scale(uiScale, uiScale, 1.0F);

        roundedRect(g, x + left, y + top, x + right, y + bottom,
                Math.max(8, Math.round(12.0F * (1.0F - progress))), PhoneTheme.appOpeningWindow());
        // Page content is laid out for the 256×426 screen area and squeezed into the current
        // window. A 38 px window gives 38/256 ≈ 0.148. The 0.01 floor keeps the matrix invertible.
        final float contentScaleX = Math.max(0.01F, (right - left) / 256.0F);
        final float contentScaleY = Math.max(0.01F, (bottom - top) / 426.0F);
        g.pose().pushPose();
        g.pose().translate(x + left, y + top, 0.0F);
        g.pose().scale(contentScaleX, contentScaleY, 1.0F);
        g.pose().translate(-(x + 7), -(y + 7), 0.0F);
        if (isSettingsPage()) g.fill(x + 7, y + 7, x + 263, y + 433, PhoneTheme.page());
        else g.fill(x + 7, y + 7, x + 263, y + 433, PhoneTheme.appOpeningFill());
        // Before 16% progress the window is too small for page content, so only its fill is drawn.
        if (progress >= 0.16F) renderPage(g, x, y, mouseX, mouseY);
        g.pose().popPose();
        // This pops the window clip back to the phone clip, so the outline below is not cut by the
        // window's own scissor.
        g.disableScissor();
        g.pose().pushPose();
        g.pose().translate(screenX, screenY, 0.0F);
        g.pose().scale(uiScale, uiScale, 1.0F);
        roundedOutline(g, x + left, y + top, x + right, y + bottom, 10, 0x80FFFFFF);
    }

    /** 在起点与终点之间线性插值。 */
    float lerp(final float start, final float end, final float amount) {
        return start + (end - start) * amount;
    }

    /** 将数值安全夹到 0–1。 */
    static float clamp01(final float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /** 用牛顿迭代求三次贝塞尔曲线在给定 x 处的 y 值。 */
    private static float cubicBezier(final float x1, final float y1, final float x2, final float y2, final float x) {
        // Polynomial coefficients of the curve from (0,0) to (1,1) with control points (x1,y1) and
        // (x2,y2).
        final double cx = 3.0D * x1;
        final double bx = 3.0D * (x2 - x1) - cx;
        final double ax = 1.0D - cx - bx;
        final double cy = 3.0D * y1;
        final double by = 3.0D * (y2 - y1) - cy;
        final double ay = 1.0D - cy - by;
        // Newton's method starts at t = x and runs at most 7 steps. It stops early when the slope
        // is near zero to avoid dividing by it.
        double t = x;
        for (int i = 0; i < 7; i++) {
            final double xt = ((ax * t + bx) * t + cx) * t;
            final double dx = (3.0D * ax * t + 2.0D * bx) * t + cx;
            if (Math.abs(dx) < 1.0E-6D) break;
            t -= (xt - x) / dx;
        }
        // Clamped so a step that overshoots still yields a y from the curve's 0–1 range.
        t = Math.max(0.0D, Math.min(1.0D, t));
        return (float) (((ay * t + by) * t + cy) * t);
    }

    /** Fast Out Slow In 缓动曲线。 */
    static float fastOutSlowIn(final float t) {
        return cubicBezier(0.4F, 0.0F, 0.2F, 1.0F, clamp01(t));
    }

    /** easeOutBack：先越过 1，再回落到最终值。 */
    static float easeOutBack(final float t) {
        final float c = clamp01(t);
        final float c1 = 1.70158F;
        final float c3 = c1 + 1.0F;
        final float p = c - 1.0F;
        // Gives 0 at t = 0 and 1 at t = 1, overshooting above 1 in between.
        return 1.0F + c3 * p * p * p + c1 * p * p;
    }

    /** 按比例缩放颜色的透明度。 */
    static int withAlpha(final int color, final float alpha) {
        // Scales only the existing alpha. For example, 0x80FFFFFF at 0.5 becomes 0x40FFFFFF, and
        // the RGB bits are kept.
        final int a = (int) (((color >>> 24) & 0xFF) * clamp01(alpha));
        return (a << 24) | (color & 0xFFFFFF);
    }

}
