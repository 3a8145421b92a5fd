package cn.dordarel.em;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/**
 * Outer frame of the phone in GUI pixels. The screen area sits 7 px inside each edge: 270 - 7 =
 * 263 and 440 - 7 = 433, giving a 256 x 426 display.
 */
public final class PhoneScreen extends Screen {
    static final int PHONE_W = 270;
    static final int PHONE_H = 440;
    static final int SCREEN_LEFT = 7;
    static final int SCREEN_TOP = 7;
    static final int SCREEN_RIGHT = 263;
    static final int SCREEN_BOTTOM = 433;

    /**
     * These accessors expose the protected Screen fields to helper classes in this package that
     * draw or handle input for the phone.
     */
    Minecraft game() {
        return minecraft;
    }

    Font face() {
        return font;
    }

    int vw() {
        return width;
    }

    int vh() {
        return height;
    }

    /**
     * App ids into APPS, so the dock holds Camera, Music, SMS and Settings.
     */
    private static final int[] DOCK_APPS = {0, 2, 3, 5};
    /**
     * The dock spans y 358 to 416 (358 + 58), which stays above GESTURE_BAR_TOP at 424.
     */
    private static final int DOCK_TOP = 358;
    private static final int DOCK_HEIGHT = 58;
    private static final int DOCK_SIDE_INSET = 11;
    private static final int DOCK_ICON_INSET_Y = 12;
    private static final int DOCK_ICON_SIZE = 34;
    private static final int HOME_ICON_SIZE = 34;
    /**
     * These ids must keep matching their positions in APPS, APPS_EN and APP_ICONS. For example, 12
     * is Go and 17 is Parcels.
     */
    private static final int GO_APP = 12;
    private static final int DOU_DIZHU_APP = 13;
    private static final int SHARED_BROWSER_APP = 15;
    static final int GALLERY_APP = 16;
    static final int PARCEL_APP = 17;
    static final String DOU_DIZHU = "dou_dizhu";
    /**
     * APPS, APPS_EN, APP_ICONS and APP_TILE_COLORS are parallel arrays indexed by app id, with 18
     * entries each. Adding an app means extending all four in the same order.
     */
    private static final String[] APPS = {"相机", "计算器", "音乐", "短信", "天气", "设置", "AppStore", "象棋", "五子棋", "微信", "已移除", "浏览器", "围棋", "斗地主", "闹钟", "共享浏览", "相册", "快递"};
    private static final String[] APPS_EN = {"Camera", "Calculator", "Music", "SMS", "Weather", "Settings", "AppStore", "Chess", "Gomoku", "WeChat", "Removed", "Browser", "Go", "Dou Dizhu", "Alarm", "Shared Browser", "Photos", "Parcels"};
    /**
     * FONT_OPTIONS, FONT_KEYS and FONT_NAMES are parallel arrays, and selectedFont indexes all
     * three.
     */
    private static final ResourceLocation[] FONT_OPTIONS = {
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "phone_ui"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "default"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "uniform"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "lxgw_wenkai"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "lxgw_wenkai_light"),
            PhoneTtfVariants.BASE_SANS
    };
    private static final String[] FONT_KEYS = {"em_electronics_mod:phone_ui", "minecraft:default", "minecraft:uniform", "em_electronics_mod:lxgw_wenkai", "em_electronics_mod:lxgw_wenkai_light", "em_electronics_mod:noto_sans_sc"};
    private static final String[] FONT_NAMES = {"点阵 Phone", "Minecraft 默认", "Minecraft 等宽", "霞鹜文楷", "霞鹜文楷·细", "Noto Sans SC"};
    /**
     * Index 5 is Noto Sans SC (PhoneTtfVariants.BASE_SANS). Reordering the font arrays shifts this
     * default and the Wenkai indices below.
     */
    private static final int DEFAULT_FONT = 5;
    private static final int WENKAI_INDEX = 3;
    private static final int WENKAI_LIGHT_INDEX = 4;
    private static final int WORKSHOP_APP_BASE = 1000;
    private static final int STORE_BUILTIN_COUNT = 6;
    private static final int STORE_LIST_TOP = 89;
    private static final int STORE_LIST_BOTTOM = 404;
    private static final int STORE_FIRST_ROW = 94;
    /**
     * Rows are 54 px apart but 51 px tall, which leaves a 3 px gap. The first row starts 5 px
     * below STORE_LIST_TOP.
     */
    private static final int STORE_ROW_STEP = 54;
    private static final int STORE_ROW_HEIGHT = 51;
    static int selectedFont = DEFAULT_FONT;
    private static final long APP_TRANSITION_MILLIS = 230L;
    private static final long APP_SWAP_MILLIS = 210L;
    private static final long HOME_LONG_PRESS_MS = 2000L;
    private static final int GESTURE_BAR_TOP = 424;
    private static final int GESTURE_RECENTS_DISTANCE = 96;
    private static final int RECENTS_CARD_W = 158;
    private static final int RECENTS_CARD_H = 262;
    private static final int RECENTS_CARD_GAP = 10;
    private static final int RECENTS_SIDE_ICON_SIZE = 18;
    private static final int RECENTS_CARD_TOP = 96;
    private static final int RECENTS_ACTION_SIZE = 24;
    private static final int RECENTS_CLEAR_WIDTH = 84;
    private static final int RECENTS_CLEAR_TOP = 393;
    private static final int RECENTS_MAX = 8;
    private static final int RECENTS_DISMISS_DISTANCE = 84;
    private static final long APP_CLOSE_MILLIS = 260L;
    private static final DateTimeFormatter CLOCK_FORMAT = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter CAPTURE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");
    /**
     * Long.MIN_VALUE matches no real epoch second, so the cached text is never taken as current
     * before a first format.
     */
    private static long cachedClockSecond = Long.MIN_VALUE;
    private static String cachedClockText = "00:00";
    private static final int NEW_WALLPAPER_COUNT = 3;
    static final int WALLPAPERS_PER_PAGE = 4;
    /**
     * WALLPAPER_NAMES, WALLPAPERS and WALLPAPER_SIZES are parallel, with 12 built-in entries each.
     */
    private static final String[] WALLPAPER_NAMES = {"深海折光", "雾海", "鸢尾薄纱", "曜夜", "碧浪", "蓝纱", "晨曦", "海岸", "极光", "气泡", "雪山", "霓虹城"};
    static final ResourceLocation[] WALLPAPERS = {
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "textures/gui/wallpaper_midnight_glass.png"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "textures/gui/wallpaper_mist_coast.png"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "textures/gui/wallpaper_soft_iris.png"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "textures/gui/wallpaper_eclipse.png"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "textures/gui/wallpaper_beach.png"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "textures/gui/wallpaper_silk.png"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "textures/gui/wallpaper_sunrise.png"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "textures/gui/wallpaper_coast.png"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "textures/gui/wallpaper_aurora.png"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "textures/gui/wallpaper_bubbles.png"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "textures/gui/wallpaper_alpine.png"),
            ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "textures/gui/wallpaper_neon_city.png")
    };
    // Pixel sizes (width, height) of the built-in wallpaper textures.
    private static final int[][] WALLPAPER_SIZES = {
            {600, 1024}, {600, 1024}, {600, 1024},
            {640, 1385}, {640, 1138}, {640, 1385},
            {1024, 1024}, {1024, 1024}, {1024, 1024},
            {1024, 1024}, {1024, 1024}, {1024, 1024}
    };
    private static final PhoneGlass.Icon[] APP_ICONS = {
            PhoneGlass.Icon.CAMERA, PhoneGlass.Icon.CALCULATOR, PhoneGlass.Icon.MUSIC, PhoneGlass.Icon.SMS,
            PhoneGlass.Icon.WEATHER, PhoneGlass.Icon.GEAR, PhoneGlass.Icon.STORE, PhoneGlass.Icon.CHESS,
            PhoneGlass.Icon.GOMOKU, PhoneGlass.Icon.WECHAT, PhoneGlass.Icon.GRID, PhoneGlass.Icon.GLOBE,
            PhoneGlass.Icon.GO, PhoneGlass.Icon.CARDS, PhoneGlass.Icon.ALARM, PhoneGlass.Icon.SHARED,
            PhoneGlass.Icon.PHOTO, PhoneGlass.Icon.PARCEL
    };
    private static final int[] APP_TILE_COLORS = {
            -483703200, -482263967, -481544616, -483963562, -483768220, -482917544, -483834025, -481608117,
            -481804458, -483833271, -482917544, -483834268, -481672631, -481542829, -481411511, -483310749, -482132124, -484026793
    };
    private static final List<ResourceLocation> CUSTOM_WALLPAPERS = new ArrayList<>();
    private static final List<String> CUSTOM_WALLPAPER_NAMES = new ArrayList<>();
    /**
     * The ALL_WALLPAPER* lists are parallel. wallpaperIndex is checked against ALL_WALLPAPERS, so
     * custom entries are only reachable after the lists are built.
     */
    private static final List<ResourceLocation> ALL_WALLPAPERS = new ArrayList<>();
    static final List<String> ALL_WALLPAPER_NAMES = new ArrayList<>();
    // Original pixel sizes for each wallpaper.
    private static final List<Integer> ALL_WALLPAPER_WIDTHS = new ArrayList<>();
    private static final List<Integer> ALL_WALLPAPER_HEIGHTS = new ArrayList<>();
    static boolean customWallpapersLoaded;
    static int wallpaperPage;
    private int wallpaperPreview = -1;
    /**
     * These are app ids: Photos, Calculator, AppStore, Browser, Alarm and Parcels. HOME_ORDER is a
     * mutable copy, so DEFAULT_HOME_ORDER itself stays fixed.
     */
    private static final List<Integer> DEFAULT_HOME_ORDER = List.of(16, 1, 6, 11, 14, 17);
    private static final List<Integer> HOME_ORDER = new ArrayList<>(DEFAULT_HOME_ORDER);
    private static final List<List<Integer>> HOME_PAGES = new ArrayList<>();
    private static final int PAGE_COLUMNS = 4;
    private static final int PAGE_ROWS = 4;
    private static final int PAGE_ROWS_BARE = PAGE_ROWS + 1;
    /**
     * With 4 x 4 this gives 16 icons per home page.
     */
    private static final int PAGE_CAPACITY = PAGE_COLUMNS * PAGE_ROWS;
    private static final int HOME_ROW_STEP = 45;
    private static final int HOME_MUSIC_LEFT = 22;
    private static final int HOME_MUSIC_RIGHT = 191;
    private static final int HOME_ALERT_LEFT = 198;
    private static final int HOME_ALERT_RIGHT = 248;
    private static final int HOME_MUSIC_TOP = 42;
    private static final int HOME_MUSIC_BOTTOM = 72;
    private static final int MAX_HOME_PAGES = 8;
    private static int currentPageIndex;
    private static final List<Integer> HOME_WIDGETS = new ArrayList<>(List.of(0, 1));
    private static int widgetsPage = 0;
    private static boolean homeClockWidget = true;

    final Set<ResourceLocation> smoothedTextures = new HashSet<>();

    private static final List<WorkshopApp> WORKSHOP_APPS = new ArrayList<>();
    private static final List<Integer> INSTALLED_WORKSHOP_APPS = new ArrayList<>();
    private static boolean settingsLoaded;
    static boolean englishLanguage;
    private static boolean chessInstalled;
    private static boolean gomokuInstalled;
    private static boolean wechatInstalled;
    private static boolean ludoInstalled;
    private static boolean edgeInstalled;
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
    static boolean rotationLocked;
    static boolean silentMode;
    static boolean flashlightOn;
    static int airDropMode;
    private static String toastText = "";
    private static long toastUntil;
    private static String rememberedTarget = "";
    private static String rememberedMessage = "";
    static final List<String> favorites = new ArrayList<>();
    private static String activeRemoteGame = "";
    static String gameOpponent = "";
    private static int remoteTurn;
    static int gameMySide;
    static String gameNotice = "本地双人对弈 · 可从在线玩家中发起邀请";
    private static String incomingInviteGame = "";
    private static String incomingInvitePlayer = "";
    private static long incomingInviteAnimationStartedAt;
    private String invitePickerGame = "";

    enum Page {LOCK, PASSCODE, LOCK_CAMERA, HOME, SEARCH, CAMERA, CALCULATOR, MUSIC, CHAT, WEATHER, SETTINGS, ACCOUNT, SETTINGS_PROFILE, GENERAL, WALLPAPER, ACCESSIBILITY, STANDBY, BATTERY, PASSWORD, STORE, WORKSHOP, CUSTOM_APP, CHESS, GOMOKU, WECHAT_LOGIN, LUDO, EDGE, GO, DOU_DIZHU, PHOTO_PICKER, PHOTO_CROP, ALARM, SHARED_BROWSING, GALLERY, PARCELS, VENDING}
    Page page = Page.LOCK;
    private long lastDizhuEscapeMillis;
    private long lastChessEscapeMillis;
    boolean dizhuLandscape;
    boolean chessLandscape;
    boolean goLandscape;
    private double wechatDragStartY;
    private int wechatScrollStart;
    private boolean wechatDragging;
    private int suppressChatTicks;
    private int storeScroll;
    private double storeDragStartY;
    private int storeScrollStart;
    private int storePressedIndex = -1;
    private double storePressedY;
    private boolean storeDragging;
    private static int pendingCameraCaptureTicks;
    private static CameraCapture pendingCameraCapture;
    private boolean unlockToPhotos;
    private boolean lockPressed;
    private double lockPressX;
    private static boolean invalidStateResyncPending;

    private record CameraCapture(UUID player, Page returnPage) {}

    private static final SecureRandom ACCOUNT_RANDOM = new SecureRandom();

    private static final class WorkshopApp {
        private final String name;
        private final String description;
        private final String author;

        private WorkshopApp(String name, String description, String author) {
            this.name = name;
            this.description = description;
            this.author = author;
        }
    }

    private String entered = "";
    private String newPassword = "";
    private String calculator = "0";
    String musicQuery = "";
    String musicNotice = "点按“Phone Waves”即可立即试听内置曲目";
    List<Path> tracks = new ArrayList<>();
    boolean tracksScanned;
    private EditBox musicSearchBox;
    private EditBox chatBox;
    EditBox wechatBox;
    EditBox momentsBox;
    private EditBox channelNameBox;
    private final PhoneNotificationShade notificationShade = new PhoneNotificationShade();
    private final PhoneGallery gallery = new PhoneGallery();
    final VendingPhonePage vendingPage = new VendingPhonePage();
    private static long cameraThumbStarted;
    EditBox wechatNickBox;
    private EditBox passwordBox;
    private EditBox settingsSearchBox;
    private EditBox homeSearchBox;
    private String homeSearchQuery = "";
    private Page wallpaperBackPage = Page.GENERAL;
    private EditBox accountNameBox;
    private EditBox accountPinBox;
    private EditBox workshopNameBox;
    private EditBox workshopDescriptionBox;
    private String workshopNotice = "为同一服务器的玩家发布一个手机软件";
    private int selectedWorkshopApp = -1;
    private double dragStartY;
    private int draggingApp = -1;
    private int draggingSlot = -1;
    private int dragX;
    private int dragY;
    private int pressX;
    private int pressY;
    private int draggingWidget = -1;
    private int widgetDragX;
    private int widgetDragY;
    /**
     * Equal to the 256 px screen width (SCREEN_RIGHT - SCREEN_LEFT).
     */
    private static final int PAGE_W = 256;
    private static final int HOME_EDGE_DROP = 22;
    private boolean homeSwiping;
    private double homeSwipeStartX;
    private float pageSwipeOffset;
    private float pageSlideFromOffset;
    private long pageSlideStartedAt;
    private double homePointerX;
    private double homePointerY;

    private int dockPressedSlot = -1;

    private long homeRightPressMs;
    private int homeRightPressX;
    private int homeRightPressY;
    private int homeRightPressTarget = -1;

    private int contextMenuMode;
    private int contextMenuApp = -1;
    private int contextMenuX;
    private int contextMenuY;
    private int shakeTicks;
    private float swipeOffset;
    int transitionTicks;

    private boolean homeGestureHeld;
    private double homeGestureStartY;
    private float homeGestureUp;
    private boolean homeGestureFromRecents;

    private static final class RecentApp {
        private final int app;
        private Page page;
        private int workshopIndex = -1;

        private RecentApp(int app, Page page) {
            this.app = app;
            this.page = page;
        }
    }

    private static final List<RecentApp> RECENTS = new ArrayList<>();
    private static Page trackedPage;
    private boolean recentsOpen;
    private float recentsValue;
    private float recentsTarget;
    private long recentsLastFrameMs;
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
    private boolean ccOpen;
    private float ccValue;
    private float ccTarget;
    private boolean underCcTextSuppressed;
    private long ccLastFrameMs;
    private boolean ccPulling;
    private double ccPullStartY;
    private double ccPressY;
    private long ccPressMs;
    private boolean ccPanelDragging;
    private double ccPanelDragStartY;
    private float ccPanelDragBase;
    private int ccSliderWhich = -1;
    private int ccFeedbackSlider = -1;
    private long ccSliderReleasedAt;
    private static float screenBrightness = 1.0F;
    private long appTransitionStartedAt;
    boolean appTransitionActive;
    private int appOriginX = 135;
    private int appOriginY = 220;
    private int appOriginSize = 38;
    private long swapAnimationStartedAt;
    private int swapAppA = -1;
    private int swapAppB = -1;
    private int swapFromSlot = -1;
    private int swapToSlot = -1;
    private static String cameraNotice = "将保存当前游戏画面";
    private int rippleTicks;
    private int rippleX;
    private int rippleY;
    private int opponentIndex = -1;
    private int phoneClipLeft;
    private int phoneClipTop;
    private int phoneClipRight;
    private int phoneClipBottom;
    PhoneWechatApp.WechatConversation wechatLayoutSource;
    int wechatLayoutSignature = -1;
    List<List<String>> wechatLayoutLines = List.of();
    private String settingsQuery = "";
    private String accountNotice = "虚拟账号只保存在本机，不连接任何现实服务";
    private boolean accountDeleteArmed;
    private PhoneSetup setup;
    private double setupPressX = Double.NaN;
    private double setupPressY;

    private static UUID personalPlayer;
    private static boolean personalSetupComplete;
    private static UUID legacySettingsOwner;
    private static PhonePersonalSettings legacyAppearance;
    private static PhonePersonalSettings savedPersonalSettings;

    /**
     * Binding the same player again is a no-op, so repeated calls do not reload or reapply
     * settings. A null player throws here.
     */
    static void bindPersonalSettings(UUID player) {
        if (player.equals(personalPlayer)) return;
        // Local state must be loaded first, because the legacy snapshot below is taken from the
        // static fields that it fills.
        loadLocalState();
        // The pre-profile appearance is captured only once per run. The stored passcode is kept
        // only when a settings file exists on disk; otherwise it is blanked.
        if (legacyAppearance == null) {
            legacyAppearance = new PhonePersonalSettings(
                    PhoneTheme.dark,
                    reduceMotion,
                    wallpaperIndex,
                    Files.isRegularFile(settingsPath()) ? password : "",
                    standbyDisplay
            );
        }

        // The first player ever bound becomes the owner of the legacy settings. This is written
        // out immediately so that later runs keep the same owner.
        if (legacySettingsOwner == null) {
            legacySettingsOwner = player;
            saveLocalState();
        }

        personalPlayer = player;
        // A missing profile is what marks setup as pending. In that case, legacy or default values
        // are applied so the phone still has a usable look.
        var profile = PhonePersonalSettings.load(player);
        savedPersonalSettings = profile;
        personalSetupComplete = profile != null;
        applyPersonalSettings(profile != null ? profile : defaultsFor(player));
    }

    // The first player bound on this client inherits the settings stored before per-player profiles.
    private static PhonePersonalSettings defaultsFor(UUID player) {
        if (player.equals(legacySettingsOwner)) return legacyAppearance;
        // Fresh players get the light theme, motion on, the first wallpaper, no passcode and the
        // lock-screen weather shown.
        return new PhonePersonalSettings(false, false, 0, "", true);
    }

    private static void applyPersonalSettings(PhonePersonalSettings profile) {
        PhoneTheme.dark = profile.dark();
        reduceMotion = profile.reducedMotion();
        wallpaperIndex = profile.wallpaper();
        // Custom wallpapers must be loaded before the range check. Otherwise a saved index that
        // points at a custom wallpaper would be reset to 0.
        ensureWallpapersLoaded();
        if (wallpaperIndex >= ALL_WALLPAPERS.size()) {
            wallpaperIndex = 0;
        }
        // The page is derived from the index. For example, wallpaper 9 with 4 per page lands on
        // page 2.
        wallpaperPage = wallpaperIndex / WALLPAPERS_PER_PAGE;
        password = profile.passcode();
        standbyDisplay = profile.lockWeather();
    }

    /**
     * True only when a player is bound and no saved profile was found for them.
     */
    static boolean needsSetup() {
        return personalPlayer != null && !personalSetupComplete;
    }

    /**
     * The setup flow is seeded with the values currently applied, so it starts from the legacy or
     * default look rather than blank fields.
     */
    boolean preparePersonalOpen() {
        if (!needsSetup()) return false;
        setup = new PhoneSetup(
                personalPlayer,
                new PhonePersonalSettings(PhoneTheme.dark, reduceMotion, wallpaperIndex, password, standbyDisplay)
        );
        return true;
    }

    /**
     * Nothing is applied unless the player is still the bound one and the profile saved
     * successfully. A failed save leaves the phone in setup.
     */
    boolean finishSetup(UUID player, PhonePersonalSettings settings) {
        if (!player.equals(personalPlayer) || !settings.save(player)) return false;

        // Applying after the save means the in-memory settings always match what is stored on
        // disk.
        applyPersonalSettings(settings);
        savedPersonalSettings = settings;
        personalSetupComplete = true;
        setup = null;
        page = Page.HOME;
        entered = "";
        swipeOffset = 0;
        // Inputs are rebuilt after switching to HOME so the widgets for the new page exist.
        rebuildInputs();
        // Syncing comes last, once the page and settings reflect the finished setup.
        PhoneClient.syncOpenedPhone();
        return true;
    }

}
