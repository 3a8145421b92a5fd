package cn.dordarel.em;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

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
        float linear = (Util.getMillis() - appTransitionStartedAt) / (float) APP_TRANSITION_MILLIS;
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

    private void renderWallpaper(GuiGraphics g, int x, int y) {
        ensureWallpapersLoaded();
        final int left = x + 7;
        final int top = y + 7;
        final int targetWidth = 256;
        final int targetHeight = 426;
        drawWallpaperImage(g, wallpaperIndex, left, top, targetWidth, targetHeight);
        // The lock screen shows the bare wallpaper; every other page gets a darkening gradient
        // over it.
        if (page == Page.LOCK) return;

        PhoneHdShapes.Batch shade = PhoneHdShapes.batch(g);
        shade.verticalGradient(left, top, left + targetWidth, top + targetHeight, 0x00000000, 0x74050B18, 0x3D050B18);
        shade.submit();
    }

    static String setupWallpaperName(int index) {
        ensureWallpapersLoaded();
        return ALL_WALLPAPER_NAMES.get(Math.floorMod(index, ALL_WALLPAPER_NAMES.size()));
    }

    void drawWallpaperImage(GuiGraphics g, int index, int left, int top, int targetWidth, int targetHeight) {
        // floorMod wraps any index into range; with 12 wallpapers, -1 gives slot 11.
        final int wallpaperSlot = Math.floorMod(index, ALL_WALLPAPERS.size());
        ResourceLocation wallpaper = ALL_WALLPAPERS.get(wallpaperSlot);
        final int sourceTextureWidth = ALL_WALLPAPER_WIDTHS.get(wallpaperSlot);
        final int sourceTextureHeight = ALL_WALLPAPER_HEIGHTS.get(wallpaperSlot);
        final int[] crop = wallpaperCrop(sourceTextureWidth, sourceTextureHeight, targetWidth, targetHeight);
        wallpaper = PhoneWechatApp.smoothTexture(this, wallpaper);
        PhoneHdShapes.enableBlend();
        g.blit(
                wallpaper,
                left,
                top,
                targetWidth,
                targetHeight,
                crop[0],
                crop[1],
                crop[2],
                crop[3],
                sourceTextureWidth,
                sourceTextureHeight
        );
    }

    /**
     * Centre-crops the source to the target's aspect ratio and returns {left, top, width, height}
     * in source pixels. For a 256x426 target (aspect about 0.601), a 600x1024 image keeps its full
     * width and 998 rows starting at row 13. A 1024x1024 image keeps 615 columns starting at
     * column 204. The max(1, ...) stops a side from rounding to zero.
     */
    private static int[] wallpaperCrop(int sourceTextureWidth, int sourceTextureHeight, int targetWidth, int targetHeight) {
        final int sourceWidth;
        final int sourceHeight;
        final int sourceLeft;
        final int sourceTop;
        final float targetAspect = (float) targetWidth / (float) targetHeight;
        final float sourceAspect = (float) sourceTextureWidth / (float) sourceTextureHeight;
        if (sourceAspect < targetAspect) {
            sourceWidth = sourceTextureWidth;
            sourceHeight = Math.max(1, Math.round(sourceTextureWidth / targetAspect));
            sourceLeft = 0;
            sourceTop = (sourceTextureHeight - sourceHeight) / 2;
        } else {
            sourceWidth = Math.max(1, Math.round(sourceTextureHeight * targetAspect));
            sourceHeight = sourceTextureHeight;
            sourceLeft = (sourceTextureWidth - sourceWidth) / 2;
            sourceTop = 0;
        }
        return new int[]{sourceLeft, sourceTop, sourceWidth, sourceHeight};
    }

    private static final Map<ResourceLocation, Integer> LOCK_WALLPAPER_SHADES = new HashMap<>();

    // 按锁屏的裁切区域对壁纸采样，给锁屏时钟选字色。
    private static int sampleWallpaperShade(NativeImage img) {
        // Uses the same 256x426 target as renderWallpaper, so the sampled region matches what the
        // lock screen shows.
        final int[] crop = wallpaperCrop(img.getWidth(), img.getHeight(), 256, 426);
        // crop = {sx, sy, sw, sh}（像素坐标）
        return PhoneLockCover.clockShade(img, crop[0], crop[1], crop[2], crop[3]);
    }

    // 锁屏用：读取原始图像采样，懒加载并缓存结果；读取失败时为 0。
    private int lockWallpaperShade(int slot) {
        // A failed read is cached as 0 as well, so it is not retried.
        return LOCK_WALLPAPER_SHADES.computeIfAbsent(ALL_WALLPAPERS.get(slot), id -> {
            try (InputStream in = this.minecraft.getResourceManager().open(id);
                 NativeImage img = NativeImage.read(in)) {
                return sampleWallpaperShade(img);
            } catch (IOException | RuntimeException ignored) {
                return 0;
            }
        });
    }

    /**
     * The flag is set first and never cleared here, so the folder is scanned only once. The four
     * ALL_* lists are parallel: index i of each describes the same wallpaper, so every add must
     * touch all four.
     */
    static void ensureWallpapersLoaded() {
        if (customWallpapersLoaded) return;
        customWallpapersLoaded = true;
        ALL_WALLPAPERS.clear(); ALL_WALLPAPER_NAMES.clear(); ALL_WALLPAPER_WIDTHS.clear(); ALL_WALLPAPER_HEIGHTS.clear(); CUSTOM_WALLPAPERS.clear(); CUSTOM_WALLPAPER_NAMES.clear();
        Collections.addAll(ALL_WALLPAPERS, WALLPAPERS); Collections.addAll(ALL_WALLPAPER_NAMES, WALLPAPER_NAMES);
        for (int[] size : WALLPAPER_SIZES) { ALL_WALLPAPER_WIDTHS.add(size[0]); ALL_WALLPAPER_HEIGHTS.add(size[1]); }
        final Path folder = Minecraft.getInstance().gameDirectory.toPath().resolve("phone_wallpapers");
        try {
            Files.createDirectories(folder);
            // Only regular files ending in .png (any case) are taken, sorted by lower-cased name,
            // at most 24. An IOException stops the scan, but the built-in entries stay.
            try (Stream<Path> files = Files.list(folder)) { files.filter(Files::isRegularFile).filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")).sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT))).limit(24).forEach(PhoneScreen::loadCustomWallpaper); }
        } catch (IOException ignored) {
        }
        // Keeps at least one entry, so the floorMod calls on the list size never divide by zero.
        if (ALL_WALLPAPERS.isEmpty()) { ALL_WALLPAPERS.add(WALLPAPERS[0]); ALL_WALLPAPER_NAMES.add(WALLPAPER_NAMES[0]); ALL_WALLPAPER_WIDTHS.add(WALLPAPER_SIZES[0][0]); ALL_WALLPAPER_HEIGHTS.add(WALLPAPER_SIZES[0][1]); }
        if (wallpaperIndex < 0 || wallpaperIndex >= ALL_WALLPAPERS.size()) wallpaperIndex = 0;
        // Four wallpapers per page, so index 9 opens page 2.
        wallpaperPage = wallpaperIndex / WALLPAPERS_PER_PAGE;
    }

    private static final Map<String, ResourceLocation> CUSTOM_WALLPAPER_CACHE = new HashMap<>();
    private static final Map<String, int[]> CUSTOM_WALLPAPER_SIZES = new HashMap<>();
    private static final int HOME_ICON_TOP_WITH_WIDGET = 157;
    private static final int HOME_ICON_TOP_BARE = 86;
    private static final int SEARCH_ROW_TOP = 130;
    private static final int SEARCH_ROW_HEIGHT = 39;
    private static final int SEARCH_MAX_ROWS = 7;
    private static final int SEARCH_WALLPAPER = -1;
    private static final int SEARCH_LOCK_WEATHER = -2;
    private static final int MENU_W = 128;
    private static final int INVITE_PICKER_TOP = 104;
    private static final int INVITE_PICKER_ROW = 40;
    private static final int INVITE_PICKER_MAX_ROWS = 7;
    private static final int LS_PICKER_CARD_LEFT = 240;
    private static final int LS_PICKER_CARD_RIGHT = 720;
    private static final int LS_PICKER_ROWS_TOP = 132;
    private static final int LS_PICKER_ROW = 46;
    private static final int LS_PICKER_MAX_ROWS = 7;
    static final int WECHAT_LINE_HEIGHT = 12;
    static final int WECHAT_BUBBLE_MAX_WIDTH = 206;
    static final int WECHAT_AVATAR_SIZE = 24;
    static final int WECHAT_AVATAR_GAP = 4;
    static final int WECHAT_LABEL_HEIGHT = 11;
    static final int WECHAT_BUBBLE_PADDING_X = 10;
    static final int WECHAT_BUBBLE_PADDING_Y = 7;
    static final int WECHAT_ROW_GAP = 8;
    static final int WECHAT_VIEWPORT_TOP = 77;
    static final int WECHAT_VIEWPORT_BOTTOM = 306;
    static final float WECHAT_TEXT_SCALE = 0.78F;
    static final long WECHAT_BUBBLE_POP_MILLIS = 320L;
    static final long WECHAT_TAB_SWAP_MILLIS = 300L;
    static final long WECHAT_LIST_ANIM_MILLIS = 320L;
    static final long WECHAT_LIST_ROW_STAGGER_MILLIS = 40L;

    /** 在全部壁纸列表中的槽位，未加载返回 -1。 */
    static int customWallpaperSlot(Path path) {
        // Returns -1 if the file was never loaded or has been modified since, because the key
        // includes its modification time.
        final ResourceLocation texture = CUSTOM_WALLPAPER_CACHE.get(customWallpaperKey(path));
        return texture == null ? -1 : ALL_WALLPAPERS.indexOf(texture);
    }

    private static String customWallpaperKey(Path path) {
        return path.toAbsolutePath().normalize() + "@" + safeModifiedTime(path);
    }

    private static void loadCustomWallpaper(Path file) {
        // The key is the absolute normalized path plus the modification time. An edited file gets
        // a new key and a fresh texture. An unchanged file reuses its registered texture without
        // decoding again.
        final String cacheKey = customWallpaperKey(file);
        final ResourceLocation cached = CUSTOM_WALLPAPER_CACHE.get(cacheKey);
        if (cached != null) {
            // Falls back to 256x256 when no size was recorded.
            final int[] size = CUSTOM_WALLPAPER_SIZES.getOrDefault(cacheKey, new int[]{256, 256});
            CUSTOM_WALLPAPERS.add(cached); CUSTOM_WALLPAPER_NAMES.add(trimWallpaperName(file.getFileName().toString())); ALL_WALLPAPERS.add(cached); ALL_WALLPAPER_NAMES.add(trimWallpaperName(file.getFileName().toString())); ALL_WALLPAPER_WIDTHS.add(size[0]); ALL_WALLPAPER_HEIGHTS.add(size[1]);
            return;
        }
        // A RuntimeException while decoding or registering drops the file. The lists are appended
        // only after every earlier step has succeeded.
        try {
            final NativeImage image = PhonePhotoStudio.decodeImage(file);
            if (image == null) return;
            // The shade is sampled here and stored under the new location. lockWallpaperShade then
            // finds it in the cache instead of opening this id through the resource manager.
            final int shade = sampleWallpaperShade(image);
            final DynamicTexture texture = new DynamicTexture(image);
            final String id = "phone_custom_wallpaper_" + Integer.toUnsignedString(cacheKey.hashCode(), 16);
            final ResourceLocation location = Minecraft.getInstance().getTextureManager().register(id, texture);
            CUSTOM_WALLPAPER_CACHE.put(cacheKey, location);
            LOCK_WALLPAPER_SHADES.put(location, shade);
            CUSTOM_WALLPAPER_SIZES.put(cacheKey, new int[]{image.getWidth(), image.getHeight()});
            CUSTOM_WALLPAPERS.add(location); CUSTOM_WALLPAPER_NAMES.add(trimWallpaperName(file.getFileName().toString())); ALL_WALLPAPERS.add(location); ALL_WALLPAPER_NAMES.add(trimWallpaperName(file.getFileName().toString())); ALL_WALLPAPER_WIDTHS.add(image.getWidth()); ALL_WALLPAPER_HEIGHTS.add(image.getHeight());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns 0 when the time cannot be read, and that 0 then becomes part of the cache key.
     */
    static long safeModifiedTime(Path file) { try { return Files.getLastModifiedTime(file).toMillis(); } catch (IOException ignored) { return 0L; } }
    /**
     * Strips one image extension in any case and keeps at most 8 characters, so "Sunset_Beach.PNG"
     * becomes "Sunset_B". A name that is empty after stripping gets the fallback label.
     */
    static String trimWallpaperName(String name) { final String plain = name.replaceFirst("(?i)\\.(png|jpe?g|gif|bmp)$", "").strip(); return plain.isEmpty() ? "自定义" : plain.substring(0, Math.min(8, plain.length())); }

    private void renderStatusBar(GuiGraphics g, int x, int y) {
        final String time = currentClockText();
        final boolean light = usesLightChrome();
        final int fg = PhoneTheme.statusFg(light);
        final int pill = PhoneTheme.statusPillBg(light);
        roundedRect(g, x + 11, y + 10, x + 270 - 11, y + 33, 9, pill);
        drawSignal(g, x + 15, y + 15, fg);
        drawSunflower(g, x + 33, y + 22);
        drawScaled(g, airplaneMode ? "飞行模式" : "太阳花电信", x + 42, y + 17, 0.92F, fg);
        drawScaled(g, time, x + 270 - 48, y + 17, 0.94F, fg);
        drawBattery(g, x + 270 - 75, y + 17, fg);
        roundedRect(g, x + 108, y + 10, x + 162, y + 22, 6, 0xff05070b);
        g.fill(x + 137, y + 14, x + 142, y + 18, 0xff21344a);
    }

    private void renderHomeIndicator(GuiGraphics g, int x, int y) {
        final int top = y + 440 - 14;
        // Progress is the upward drag over 96 px, clamped to 0..1. At 48 px, k is 0.5, the inset
        // shrinks from 98 to 85 and the bar alpha is 0.775. At full progress the inset is 72.
        final float k = this.homeGestureHeld ? clamp01(this.homeGestureUp / GESTURE_RECENTS_DISTANCE) : 0.0F;
        final int inset = 98 - Math.round(k * 26.0F);
        int bar = PhoneTheme.homeIndicator(usesLightChrome());
        if (k > 0.01F) bar = withAlpha(bar | 0xFF000000, 0.55F + 0.45F * k);
        roundedRect(g, x + inset, top - 1, x + 270 - inset, top + 3, 2, bar);
    }

    private boolean isLockedPage() { return page == Page.LOCK || page == Page.PASSCODE || page == Page.LOCK_CAMERA; }

    private boolean gestureBarHit(double mx, double my) {
        if (isLockedPage()) return false;
        if (mx < 7 || mx > 263 || my < GESTURE_BAR_TOP || my > 440) return false;
        // Any point that passed the strip check has my of at least 424, so on CAMERA and
        // WECHAT_LOGIN the bar never takes a gesture.
        if (page == Page.CAMERA && my >= 400) return false;
        if (page == Page.WECHAT_LOGIN && my >= 372) return false;
        return true;
    }

    private void beginHomeGesture(double mx, double my) {
        this.homeGestureHeld = true;
        this.homeGestureStartY = my;
        this.homeGestureUp = 0.0F;
        // Captured at the start, so a drag begun while recents are open closes them rather than
        // reopening them.
        this.homeGestureFromRecents = this.recentsOpen && this.recentsTarget > 0.5F;
        final int ri = recentIndexOfApp(pageAppId(page));
        // Points the recents strip at the current app's card before it becomes visible.
        if (ri >= 0) this.recentsScroll = this.recentsScrollTarget = ri;
        contextMenuMode = 0;
        homeRightPressMs = 0L;
    }

    private void updateHomeGesture(double my) {
        this.homeGestureUp = (float) Math.max(0.0D, this.homeGestureStartY - my);
        final float p = clamp01(this.homeGestureUp / GESTURE_RECENTS_DISTANCE);
        // Ignores the first 2% of travel (about 2 px). Past half, the target snaps to open.
        if (p > 0.02F && !this.homeGestureFromRecents) {
            this.recentsOpen = true;
            this.recentsValue = p;
            this.recentsTarget = p >= 0.50F ? 1.0F : 0.0F;
        }
    }

    private void finishHomeGesture() {
        this.homeGestureHeld = false;
        final boolean fromRecents = this.homeGestureFromRecents;
        this.homeGestureFromRecents = false;
        final float progress = clamp01(this.homeGestureUp / GESTURE_RECENTS_DISTANCE);
        this.homeGestureUp = 0.0F;
        // A gesture begun from open recents always closes them, whatever its distance.
        if (fromRecents) { closeRecents(); if (page != Page.HOME) beginAppClose(); return; }
        // Releasing at 48 px or more, half of 96, leaves recents open.
        if (progress >= 0.50F) { openRecents(); return; }
        closeRecents(); if (page != Page.HOME) beginAppClose();
    }

    private void openRecents() {
        final int ri = recentIndexOfApp(pageAppId(page));
        if (ri >= 0) recentsScroll = recentsScrollTarget = ri;
        this.recentsOpen = true; this.recentsTarget = 1.0F;
        // With reduced motion or low power the value jumps instead of animating; closeRecents does
        // the same.
        if (reduceMotion || lowPowerMode) this.recentsValue = 1.0F;
        this.recentsDragPress = false; this.recentsSwiping = false; this.recentsCardDrag = false; this.recentsDragIndex = -1; this.recentsCardUp = 0.0F;
    }

    private void closeRecents() {
        this.recentsTarget = 0.0F; this.recentsDragPress = false; this.recentsSwiping = false; this.recentsCardDrag = false; this.recentsDragIndex = -1; this.recentsCardUp = 0.0F;
        if (reduceMotion || lowPowerMode) { this.recentsValue = 0.0F; this.recentsOpen = false; }
    }

    private void updateRecentsAnimation() {
        final long now = Util.getMillis();
        // dt is 0.05 s on the first frame and capped at 0.12 s, so a long frame cannot make the
        // animation jump.
        final float dt = this.recentsLastFrameMs == 0L ? 0.05F : Math.min(0.12F, (now - this.recentsLastFrameMs) / 1000.0F);
        // Stored before the closed check, so the first frame after reopening sees a short dt.
        this.recentsLastFrameMs = now;
        if (!this.recentsOpen) { this.recentsValue = 0.0F; return; }
        if (!this.homeGestureHeld) {
            // Easing is exponential in dt, so its speed does not depend on frame rate. At dt 0.05,
            // opening covers about 20% of the remaining gap and closing (rate 16) about 55%.
            if (reduceMotion || lowPowerMode) this.recentsValue = this.recentsTarget;
            else { final double rate = this.recentsTarget < this.recentsValue ? 16.0D : 4.5D; final float k = (float)(1.0D - Math.exp(-rate * dt)); this.recentsValue += (this.recentsTarget - this.recentsValue) * k; if (Math.abs(this.recentsTarget - this.recentsValue) < 0.004F) this.recentsValue = this.recentsTarget; }
        }
        // Scroll eases by the same rule, about 27% per 0.05 s. The card lift decays toward zero
        // and is dropped below half a pixel.
        if (!this.recentsDragPress && !this.homeGestureHeld) {
            if (reduceMotion || lowPowerMode) { this.recentsScroll = this.recentsScrollTarget; this.recentsCardUp = 0.0F; }
            else { final float k = 1.0F - (float)Math.pow(0.002D, dt); this.recentsScroll += (this.recentsScrollTarget - this.recentsScroll) * k; if (Math.abs(this.recentsScrollTarget - this.recentsScroll) < 0.002F) this.recentsScroll = this.recentsScrollTarget; this.recentsCardUp *= (float)Math.pow(0.004D, dt); }
            if (this.recentsCardUp < 0.5F) this.recentsCardUp = 0.0F;
        }
        // Recents count as closed only once both target and value have settled near zero.
        if (this.recentsTarget <= 0.0001F && this.recentsValue <= 0.004F) { this.recentsValue = 0.0F; this.recentsOpen = false; }
    }

    private static int recentIndexOfApp(int appId) {
        if (appId < 0) return -1;
        for (int i = 0; i < RECENTS.size(); i++) if (RECENTS.get(i).app == appId) return i;
        return -1;
    }

    private void trackRecentPage(Page key) {
        final int app = pageAppId(key);
        if (app < 0) return;
        // An existing entry is updated and moved to the front, so the list stays
        // most-recent-first. New entries are inserted at the front and the list is cut to 8.
        for (int i = 0; i < RECENTS.size(); i++) if (RECENTS.get(i).app == app) { RECENTS.get(i).page = key; RECENTS.get(i).workshopIndex = key == Page.CUSTOM_APP ? this.selectedWorkshopApp : -1; if (i > 0) RECENTS.add(0, RECENTS.remove(i)); return; }
        final RecentApp r = new RecentApp(app, key); r.workshopIndex = key == Page.CUSTOM_APP ? this.selectedWorkshopApp : -1; RECENTS.add(0, r); while (RECENTS.size() > RECENTS_MAX) RECENTS.remove(RECENTS.size() - 1);
    }

    /**
     * Settings subpages share id 5 and so share one recents card. Each workshop app gets 1000 plus
     * its index, and an index of -1 maps to 1000, the same as index 0. Pages that fall to default
     * return -1 and are never tracked.
     */
    private int pageAppId(Page key) { if (key == null) return -1; return switch (key) { case CAMERA -> 0; case CALCULATOR -> 1; case MUSIC -> 2; case CHAT -> 3; case WEATHER -> 4; case SETTINGS, ACCOUNT, SETTINGS_PROFILE, GENERAL, ACCESSIBILITY, STANDBY, BATTERY, PASSWORD -> 5; case STORE, WORKSHOP -> 6; case CUSTOM_APP -> WORKSHOP_APP_BASE + Math.max(0, this.selectedWorkshopApp); case CHESS -> 7; case GOMOKU -> 8; case WECHAT_LOGIN, VENDING -> 9; case EDGE -> 11; case GO -> GO_APP; case DOU_DIZHU -> DOU_DIZHU_APP; case ALARM -> 14; case SHARED_BROWSING -> SHARED_BROWSER_APP; case GALLERY -> GALLERY_APP; case PARCELS -> PARCEL_APP; default -> -1; }; }

    // Center and size of the app's icon on the dock or home pages; falls back to the bottom center.
    private static int[] appHomeIconRect(int app) {
        if (app >= 0) {
            for (int slot = 0; slot < DOCK_APPS.length; slot++) {
                // Dock icons are 34 pixels. Home grid positions are top-left corners, so 17 is
                // added to get the center.
                if (DOCK_APPS[slot] == app) return new int[]{dockIconCenterX(slot), dockIconCenterY(), DOCK_ICON_SIZE};
            }
            for (int p = 0; p < HOME_PAGES.size(); p++) {
                int slot = HOME_PAGES.get(p).indexOf(app);
                if (slot >= 0) return new int[]{homeIconX(slot) + 17, homeIconY(slot, p) + 17, HOME_ICON_SIZE};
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
        float t = clamp01((Util.getMillis() - appCloseStartedAt) / (float) APP_CLOSE_MILLIS);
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
        int width = Math.round(RECENTS_CARD_W * recentsCardScale());
        int height = Math.round(RECENTS_CARD_H * recentsCardScale());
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
        return recentsCardCenterX(index) + cardWidth / 2 - RECENTS_ACTION_SIZE;
    }

    private int recentsCloseTop(int cardTop) {
        return cardTop - RECENTS_ACTION_SIZE - 4;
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
            int closeLeft = recentsCloseLeft(focusedIndex, Math.round(RECENTS_CARD_W * recentsCardScale()));
            int closeTop = recentsCloseTop(recentsCardTop(Math.round(RECENTS_CARD_H * recentsCardScale())));
            if (mx >= closeLeft && mx < closeLeft + RECENTS_ACTION_SIZE && my >= closeTop && my < closeTop + RECENTS_ACTION_SIZE) {
                removeRecent(focusedIndex);
                return true;
            }
        }
        // This hit box matches the Clear All button drawn in renderRecents: 84 wide around x=135,
        // from y 393 to 417, shown only when there are two or more cards.
        if (RECENTS.size() > 1 && Math.abs(mx - 135) < RECENTS_CLEAR_WIDTH / 2 && my >= RECENTS_CLEAR_TOP && my < RECENTS_CLEAR_TOP + 24) {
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
            if (recentsCardUp >= RECENTS_DISMISS_DISTANCE) removeRecent(index);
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
        openApp(app, cx, 227, RECENTS_CARD_W);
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
            int width = Math.round(RECENTS_CARD_W * unit);
            int height = Math.round(RECENTS_CARD_H * unit);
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
                int iconX = d < 0 ? left + width - RECENTS_SIDE_ICON_SIZE - 6 : left + 6;
                appTile(g, entry.app, x + iconX, y + top + 10, RECENTS_SIDE_ICON_SIZE);
            }
        }
        drawCenteredScaled(g, text("左右滑动切换 · 向上滑动关闭", "Swipe sideways to switch · Swipe up to close"), x + 135, y + 374, 0.60f, withAlpha(0xFFBBC9D9, v));
        if (showActions && RECENTS.size() > 1) {
            int left = x + 135 - RECENTS_CLEAR_WIDTH / 2;
            int top = y + RECENTS_CLEAR_TOP;
            roundedOutline(g, left, top, left + RECENTS_CLEAR_WIDTH, top + 24, 10, withAlpha(0x668291A5, v));
            drawCenteredScaled(g, text("清除全部", "Clear All"), x + 135, top + 8, 0.66f, withAlpha(0xFFD1DBE7, v));
        }
    }

    private void drawRecentsClose(GuiGraphics g, int left, int top, float alpha) {
        roundedRect(g, left, top, left + RECENTS_ACTION_SIZE, top + RECENTS_ACTION_SIZE, 8, withAlpha(0xFF303C4B, alpha));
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
            case WENKAI_INDEX -> PhoneTtfVariants.pick(false, screenPixelsPerUiUnit);
            case WENKAI_LIGHT_INDEX -> PhoneTtfVariants.pick(true, screenPixelsPerUiUnit);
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
        if (app >= WORKSHOP_APP_BASE) {
            int index = app - WORKSHOP_APP_BASE;
            // Ids from 1000 are workshop list positions. Out-of-range ids fall back to a generic
            // label.
            return index >= 0 && index < WORKSHOP_APPS.size() ? WORKSHOP_APPS.get(index).name : "创意软件";
        }
        return app >= 0 && app < APPS.length ? (englishLanguage ? APPS_EN[app] : APPS[app]) : "应用";
    }

    /** Returns a store/workshop subtitle for the given application id. */
    private static String appDetail(int app) {
        if (app >= WORKSHOP_APP_BASE) {
            int index = app - WORKSHOP_APP_BASE;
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
            case GO_APP -> "19×19 棋盘 · 提子与联机";
            case DOU_DIZHU_APP -> "最多三位好友 · 16:9 牌桌";
            case SHARED_BROWSER_APP -> "和其他玩家一起操控同一个浏览器";
            default -> "手机应用";
        };
    }

    private static int storeAppAt(int index) {
        // Row 0 maps to no app.
        if (index == 0) return -1;
        // Store rows 1 to 6 are the installable system apps. Rows from 7 map to workshop ids, so
        // row 7 gives 1000. This matches storeEntryCount's 7 + workshop size.
        if (index <= STORE_BUILTIN_COUNT) return new int[]{7, 8, 9, GO_APP, DOU_DIZHU_APP, SHARED_BROWSER_APP}[index - 1];
        return WORKSHOP_APP_BASE + index - STORE_BUILTIN_COUNT - 1;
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
        if (app >= WORKSHOP_APP_BASE) return INSTALLED_WORKSHOP_APPS.contains(app - WORKSHOP_APP_BASE);
        return switch (app) {
            case 7 -> chessInstalled; case 8 -> gomokuInstalled; case 9 -> wechatInstalled;
            case GO_APP -> goInstalled; case DOU_DIZHU_APP -> douDizhuInstalled; case SHARED_BROWSER_APP -> sharedBrowserInstalled;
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
            if (HOME_PAGES.size() >= MAX_HOME_PAGES) return false;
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
        for (int app : new int[]{GO_APP, DOU_DIZHU_APP}) if (homeAppAvailable(app) && !pageContainsApp(app)) missing.add(app);
        for (int index : INSTALLED_WORKSHOP_APPS) {
            int app = WORKSHOP_APP_BASE + index; if (!pageContainsApp(app)) missing.add(app);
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

    /**
     * app is -1 for wallpaper settings, -2 for lock screen weather, and 1000 or more for workshop
     * apps. rank runs 0–2, and lower sorts first.
     */
    private record SearchDestination(int app, String name, PhoneGlass.Icon icon, int rank) {}

    /**
     * The widgets page starts its icons lower (157 instead of 86), which leaves room for four rows
     * of four instead of five.
     */
    private static int pageCapacity(int page) {
        return page == widgetsPage ? PAGE_CAPACITY : 20;
    }

    // 松手后的页面偏移按三次缓出回到 0。
    private void updatePageSlideAnim() {
        // A start time of 0 means no slide is running. While the finger is down, the offset
        // follows the drag instead.
        if (homeSwiping || pageSlideStartedAt == 0L) return;
        if (reduceMotion || lowPowerMode) {
            pageSwipeOffset = 0.0F;
            pageSlideStartedAt = 0L;
            return;
        }
        // The slide lasts 170 ms. At t = 0.5 the offset is 1/8 of its start value (0.5³).
        float t = (Util.getMillis() - pageSlideStartedAt) / 170.0F;
        if (t >= 1.0F) {
            pageSwipeOffset = 0.0F;
            pageSlideStartedAt = 0L;
            return;
        }
        float inv = 1.0F - t;
        pageSwipeOffset = pageSlideFromOffset * inv * inv * inv;
    }

    private void slideToPage(int targetPage) {
        // Clamped to the last existing page so the slide distance is measured from a real page.
        int current = Math.min(currentPageIndex, pageCount() - 1);
        targetPage = Math.max(0, Math.min(targetPage, pageCount() - 1));
        if (targetPage == current) {
            pageSwipeOffset = 0.0F;
            pageSlideStartedAt = 0L;
            return;
        }
        // Adding a full page width keeps the old page in place at the moment of the switch. For
        // example, going from 0 to 1 sets the offset to +256, so page 0 draws at shift 0 and page
        // 1 at +256, and both then ease toward 0. Using += keeps an unfinished slide continuous.
        pageSwipeOffset += (targetPage - current) * (float) PAGE_W;
        currentPageIndex = targetPage;
        pageSlideFromOffset = pageSwipeOffset;
        pageSlideStartedAt = Util.getMillis();
    }

    private static int dockIconCenterY(){
        return 387;
    }

    private static int homeIconX(int slot){
        // 首页应用网格四列居中。
        int columns=PAGE_COLUMNS,iconSize=HOME_ICON_SIZE,gap=26;
        // 4×34 + 3×26 = 214 px, so startX = 7 + 21 = 28, and the columns sit at 28, 88, 148 and
        // 208.
        int gridWidth=columns*iconSize+(columns-1)*gap;
        int startX=7+(PAGE_W-gridWidth)/2;
        return startX+(slot%PAGE_COLUMNS)*(iconSize+gap);
    }

    private static int homeIconTop(int page){
        return page==widgetsPage?HOME_ICON_TOP_WITH_WIDGET:HOME_ICON_TOP_BARE;
    }

    private static int homeIconY(int slot,int page){
        // Rows are 45 px apart. Slot 5 is row 1, column 1.
        return homeIconTop(page)+(slot/PAGE_COLUMNS)*HOME_ROW_STEP;
    }

    private static int[]widgetRect(int slot){
        return widgetRect(slot,HOME_WIDGETS.get(slot));
    }

    private static int[]widgetRect(int slot,int type){
        int left=22,right=248;
        if(homeClockWidget){
            // With the clock widget on, weather is 140 px wide and clock 78 px. Slot 0 hugs the
            // left edge and slot 1 the right, so weather then clock gives 22–162 and 170–248. With
            // it off, the widget spans 22–248.
            int width=type==0?140:78;
            if(slot==0)right=left+width;else left=right-width;
        }
        return new int[]{left,86,right,type==0?147:139};
    }

    private static boolean widgetSlotVisible(int slot){
        // With the clock widget off, only the weather widget (type 0) is drawn, in whichever slot
        // holds it.
        return homeClockWidget||HOME_WIDGETS.get(slot)==0;
    }

    private static String homePlayingTrack(){
        String track=PhoneMusicPlayer.nowPlayingName();
        return track==null?"":track;
    }

    private static int dockHit(double mx,double my){
        if(my<356||my>420)return -1;
        // Returns the dock slot, not the app id. The hit band is y 356–420 and within 25 px of an
        // icon center.
        for(int slot=0;slot<DOCK_APPS.length;slot++)if(Math.abs(mx-dockIconCenterX(slot))<=25)return slot;
        return -1;
    }

    private void renderHome(GuiGraphics g,int sx,int sy){
        updatePageSlideAnim();
        // contextMenuMode == 0 stops the 2 s hold from reopening the menu on every frame once it
        // is shown.
        if(homeRightPressMs!=0L&&contextMenuMode==0&&Util.getMillis()-homeRightPressMs>=HOME_LONG_PRESS_MS)openHomeContextMenu();
        String playingTrack=homePlayingTrack();
        if(!playingTrack.isEmpty())drawHomeMusic(g,sx,sy,playingTrack);
        else{
            String date=homeDateLabel()+" · "+weatherName()+" "+weatherTemperature();
            float dateScale=0.74F;
            int dateWidth=153;
            date=fitText(date,dateScale,dateWidth);
            int dateTextWidth=(int)Math.ceil(font.width(phoneText(date))*readableScale(dateScale))+18;
            roundedRect(g,sx+18,sy+48,sx+18+dateTextWidth,sy+67,9,0x88121828);
            drawScaled(g,date,sx+27,sy+54,dateScale,0xFFF5F7FF);
        }
        // 通知铃铛按钮，有未读通知时显示红点。
        PhoneGlass.panel(g,sx+HOME_ALERT_LEFT,sy+41,sx+HOME_ALERT_RIGHT,sy+74,13,0xD8233049);
        PhoneGlass.icon(g,PhoneGlass.Icon.BELL,sx+223,sy+57,21);
        if(PhoneNotificationCenter.unread>0)roundedRect(g,sx+231,sy+46,sx+237,sy+52,3,0xFFFFADB7);
        // 拖动主页页面或松手后的惯性回弹期间，必须让相邻页面同时保持可见；
        // 不能只在用户仍按住时绘制，否则松手瞬间下一页会整组消失。
        int visiblePage=Math.min(currentPageIndex,pageCount()-1);
        boolean horizontalPageMotion=homeSwiping||pageSlideStartedAt!=0L;
        // Widgets live on widgetsPage, so they shift with that page. At ±256 or beyond they are
        // fully off screen and skipped.
        int widgetShift=Math.round(pageSwipeOffset+(widgetsPage-visiblePage)*(float)PAGE_W);
        if((horizontalPageMotion||widgetsPage==visiblePage)&&widgetShift>-PAGE_W&&widgetShift<PAGE_W)for(int i=0;i<HOME_WIDGETS.size();i++){
            if(!widgetSlotVisible(i))continue;
            int type=HOME_WIDGETS.get(i);
            int[]r=widgetRect(i);
            int left=r[0]+widgetShift,top=r[1],width=r[2]-r[0],height=r[3]-r[1];
            // 小组件互换只移动底层 slot 数据；在松手后的短窗口内让矩形从旧位置滑到新位置。正在拖动的控件除外。
            if(type!=draggingWidget&&swapAnimationStartedAt!=0L&&!reduceMotion&&!lowPowerMode&&(type+100==swapAppA||type+100==swapAppB)){
                float raw=clamp01((Util.getMillis()-swapAnimationStartedAt)/SWAP_ANIMATION_MS);
                float t=raw*raw*(3.0F-2.0F*raw);
                int oldSlot=type+100==swapAppA?swapFromSlot:swapToSlot;
                left=Math.round(lerp(widgetRect(oldSlot,type)[0]+widgetShift,left,t));
            }
            if(type==draggingWidget){left=widgetDragX-width/2;top=widgetDragY-height/2;}
            if(type==0)drawWeatherWidget(g,sx+left,sy+top,width,height);else drawClockWidget(g,sx+left,sy+top,width,height);
        }
        // 主页页面以连续像素偏移绘制，松手前当前页和相邻页一起移动；动画停止后只渲染 visiblePage。
        for(int page=0;page<pageCount();page++){
            int pageShift=Math.round(pageSwipeOffset+(page-visiblePage)*(float)PAGE_W);
            if(!(horizontalPageMotion||page==visiblePage)||pageShift<=-PAGE_W||pageShift>=PAGE_W)continue;
            List<Integer> items=pageApps(page);
            for(int slot=0;slot<items.size();slot++){
                int app=items.get(slot);
                int[] animated=page==visiblePage?animatedHomeIconPosition(app,slot,page):new int[]{homeIconX(slot),homeIconY(slot,page)};
                int x=sx+animated[0]+pageShift,y=sy+animated[1];
                boolean dragged=page==visiblePage&&app==draggingApp;
                // A press becomes a visible drag only after moving more than 10 px. Until then the
                // icon stays in its slot and is drawn as pressed. The -17 centers the 34 px tile
                // on the pointer.
                boolean plainDragged=dragged&&(Math.abs(dragX-pressX)>10||Math.abs(dragY-pressY)>10);
                if(plainDragged){x=sx+dragX-17;y=sy+dragY-17;}
                // Hover is ignored during page motion, so an icon sliding under a still pointer
                // does not light up.
                boolean hover=page==visiblePage&&!horizontalPageMotion&&homeIconHit(slot,homePointerX,homePointerY);
                drawInteractiveTile(g,app,x,y,HOME_ICON_SIZE,hover,dragged&&!plainDragged);
                drawHomeAppLabel(g,app,x+17,y+37);
            }
        }
        // 拖拽图标贴近左右边缘时显示切页提示。
        if(draggingApp>=0){
            boolean nearLeft=dragX<=HOME_EDGE_DROP,nearRight=dragX>=248;
            if(nearLeft||nearRight){
                int hintX=nearLeft?0:254,hintCenterX=135;
                // The rail turns red when the drop cannot move pages: already on the first page,
                // or 8 pages exist.
                softPanel(g,sx+hintX,sy+82,sx+hintX+16,sy+344,((nearLeft&&currentPageIndex==0)||nearRight&&pageCount()>=MAX_HOME_PAGES)?0x33FF6B61:0x66FFFFFF);
                String hintText=nearLeft?currentPageIndex==0?"已在第一个标签页":"松手移到上一页 ‹":pageCount()>=MAX_HOME_PAGES?"标签页已达上限":"松手移到下一个标签页 ›";
                // The text width is scaled by 0.6 to match the 0.6 text scale, plus 12 px of
                // padding.
                int pillWidth=font.width(phoneText(hintText))*6/10+12;
                int pillLeft=hintCenterX-pillWidth/2;
                roundedRect(g,sx+pillLeft,sy+150,sx+pillLeft+pillWidth,sy+168,8,0xE61C2430);
                drawCenteredScaled(g,hintText,sx+hintCenterX,sy+154,.6F,-1);
            }
        }
        // 底部玻璃固定坞。
        PhoneGlass.panel(g,sx+7+DOCK_SIDE_INSET,sy+DOCK_TOP,sx+263-DOCK_SIDE_INSET,sy+416,21,0xB134405B);
        for(int slot=0;slot<DOCK_APPS.length;slot++){
            boolean dockHover = dockHit(homePointerX,homePointerY)==slot;
            int x=sx+dockIconCenterX(slot)-17;
            drawInteractiveTile(g,DOCK_APPS[slot],x,sy+370,DOCK_ICON_SIZE,dockHover,dockPressedSlot==slot);
        }
        // 有多页时搜索按钮让到右侧，给页码圆点留出位置。
        int searchLeft=pageCount()>1?181:97,searchRight=searchLeft+76;
        boolean searchHover=homeSearchHit(homePointerX,homePointerY);
        roundedRect(g,sx+searchLeft,sy+336,sx+searchRight,sy+355,9,searchHover?0xCD253248:0xAA182338);
        PhoneGlass.icon(g,PhoneGlass.Icon.SEARCH,sx+searchLeft+16,sy+346,12,0xFFF7F8FA);
        drawCenteredScaled(g,text("搜索","Search"),sx+searchLeft+45,sy+341,.72F,0xFFF7F8FA);
        // Dots are 12 px apart and centered on x 123, with the first at 123 − (n−1)×6. Three pages
        // give 111, 123 and 135. The current dot is 12 px wide, the others 6.
        if(pageCount()>1){int dotsLeft=123-(pageCount()-1)*6;for(int p=0;p<pageCount();p++){boolean current=p==currentPageIndex;int dotLeft=sx+dotsLeft+p*12-(current?6:3);roundedRect(g,dotLeft,sy+350,dotLeft+(current?12:6),sy+353,1,current?0xF2FFFFFF:0x59FFFFFF);}}
        // 长按进度条：按住 2 秒后打开主页菜单。
        if(homeRightPressMs!=0L&&contextMenuMode==0){
            // The bar grows from 0 to 40 px over the 2 s hold; 1000 ms gives 20 px. If the press
            // began on an app on this page, the bar and outline sit under that icon; otherwise
            // they sit under the press point.
            long held=Util.getMillis()-homeRightPressMs;int w=(int)Math.min(40,held*40/HOME_LONG_PRESS_MS);int cx=homeRightPressX,y=homeRightPressY+16;
            if(homeRightPressTarget>=0){int slot=currentPageApps().indexOf(homeRightPressTarget);if(slot>=0){cx=homeIconX(slot)+17;y=homeIconY(slot,currentPageIndex)+40;roundedOutline(g,sx+homeIconX(slot)-2,sy+homeIconY(slot,currentPageIndex)-2,sx+homeIconX(slot)+36,sy+homeIconY(slot,currentPageIndex)+36,10,0xB0FFFFFF);}}
            g.fill(sx+cx-20,sy+y,sx+cx-20+w,sy+y+2,0xE6FFFFFF);
        }
        if(contextMenuMode!=0)renderHomeContextMenu(g,sx,sy);
    }

    private List<SearchDestination> homeSearchResults(){
        String query=homeSearchQuery.strip().toLowerCase(Locale.ROOT);
        List<SearchDestination> results=new ArrayList<>();
        // 系统设置入口不是应用，但也可以从搜索直达。
        addSearchDestination(results,query,SEARCH_WALLPAPER,text("壁纸设置","Wallpaper"),PhoneGlass.Icon.WALLPAPER,"壁纸","换壁纸","锁屏壁纸","背景","wallpaper","background");
        addSearchDestination(results,query,GALLERY_APP,text("照片","Photos"),PhoneGlass.Icon.PHOTO,"照片","相册","截图","photos","gallery","album");
        addSearchDestination(results,query,14,text("闹钟","Alarm"),PhoneGlass.Icon.ALARM,"闹钟","定时","alarm","clock");
        if(!query.isEmpty())addSearchDestination(results,query,SEARCH_LOCK_WEATHER,text("锁屏天气","Lock Screen Weather"),PhoneGlass.Icon.WEATHER,"锁屏天气","待机显示","lock screen weather");
        // Apps 16 and 14 are skipped because they were added above with extra aliases. App 10 is
        // never listed.
        if(!query.isEmpty())for(int app=0;app<APPS.length;app++)if(app!=GALLERY_APP&&app!=14&&app!=10&&homeAppAvailable(app))addSearchDestination(results,query,app,appName(app),APP_ICONS[app],APPS[app],APPS_EN[app]);
        // Workshop apps use ids offset by 1000.
        if(!query.isEmpty())for(int workshopApp:INSTALLED_WORKSHOP_APPS){int app=WORKSHOP_APP_BASE+workshopApp;if(homeAppAvailable(app))addSearchDestination(results,query,app,appName(app),PhoneGlass.Icon.GRID);}
        // List.sort is stable, so equal ranks keep insertion order. At most 7 rows are returned,
        // laid out from y 130 at 39 px per row.
        results.sort(Comparator.comparingInt(SearchDestination::rank));
        return results.size()>SEARCH_MAX_ROWS?results.subList(0,SEARCH_MAX_ROWS):results;
    }

    private static void addSearchDestination(List<SearchDestination>results,String query,int app,String name,PhoneGlass.Icon icon,String...aliases){
        // The lowest rank across the name and all aliases wins. Rank 3 means no match and drops
        // the entry.
        int rank=searchMatch(query,name);for(String alias:aliases)rank=Math.min(rank,searchMatch(query,alias));
        if(rank<3)results.add(new SearchDestination(app,name,icon,rank));
    }

    private static int searchMatch(String query,String candidate){
        String c=candidate.toLowerCase(Locale.ROOT);
        // The query arrives stripped and lowercased. Locale.ROOT keeps matching independent of the
        // default locale. Ranks are 0 for exact, 1 for prefix, 2 for substring and 3 for no match.
        if(c.equals(query))return 0;
        if(c.startsWith(query))return 1;
        return c.contains(query)?2:3;
    }

    private void renderHomeSearch(GuiGraphics g,int sx,int sy){
        renderLightHeader(g,sx,sy,text("搜索","Search"));
        roundedRect(g,sx+18,sy+77,sx+252,sy+107,10,PhoneTheme.card());
        PhoneGlass.icon(g,PhoneGlass.Icon.SEARCH,sx+33,sy+93,14,PhoneTheme.accent());
        List<SearchDestination>results=homeSearchResults();
        if(results.isEmpty())drawCenteredScaled(g,text("没有找到匹配的结果","No matching results"),sx+135,sy+157,.85F,PhoneTheme.text2());
        else{
            drawScaled(g,homeSearchQuery.isBlank()?text("常用功能","Quick actions"):text("搜索结果","Results"),sx+22,sy+114,.65F,PhoneTheme.text2());
            for(int i=0;i<results.size();i++){
                SearchDestination result=results.get(i);int top=sy+SEARCH_ROW_TOP+i*SEARCH_ROW_HEIGHT;roundedRect(g,sx+18,top,sx+252,top+34,10,PhoneTheme.card());
                PhoneGlass.icon(g,result.icon(),sx+36,top+17,17,PhoneTheme.accent());drawCenteredFitted(g,result.name(),sx+135,top+12,.85F,PhoneTheme.text1(),158);PhoneGlass.icon(g,PhoneGlass.Icon.NEXT,sx+236,top+17,12,PhoneTheme.accent());
            }
        }
    }

    private boolean homeSearchClick(double mx,double my){
        // Always returns true, so every click on the search page is consumed.
        if(mx<18||mx>252||my<SEARCH_ROW_TOP)return true;
        int i=(int)(my-SEARCH_ROW_TOP)/SEARCH_ROW_HEIGHT;List<SearchDestination>results=homeSearchResults();
        // Row = (my − 130) / 39. Only the top 34 px of a row hit; the 5 px gap below does not.
        if(i<results.size()&&my-SEARCH_ROW_TOP-i*SEARCH_ROW_HEIGHT<34)openSearchDestination(results.get(i),i);
        return true;
    }

    private void openSearchDestination(SearchDestination result,int resultRow){
        uiClick();
        // -1 opens wallpaper settings with SEARCH as the return page, and -2 goes to standby.
        // Other ids open from the result icon center (x 36, row top + 17), which is where
        // renderHomeSearch draws it.
        if(result.app()==SEARCH_WALLPAPER)openWallpaperSettings(Page.SEARCH);else if(result.app()==SEARCH_LOCK_WEATHER){page=Page.STANDBY;rebuildInputs();}else openApp(result.app(),36,SEARCH_ROW_TOP+resultRow*SEARCH_ROW_HEIGHT+17,26);
    }

    private void drawInteractiveTile(GuiGraphics g,int app,int x,int y,int size,boolean hovered,boolean pressed){
        // 有浮层或动画进行时只绘制静态图标，不显示悬停/按压反馈。
        boolean active=!appCloseActive&&!appTransitionActive&&!notificationShade.active()&&ccValue<.02F&&recentsValue<.02F&&contextMenuMode==0&&incomingInviteGame.isEmpty();
        // A pressed tile shrinks by 2 px per side, but only when motion is enabled.
        int inset=active&&pressed&&PhoneGlass.motion()?2:0;
        appTile(g,app,x+inset,y+inset,size-inset*2);
        if(active&&(hovered||pressed)){
            roundedRect(g,x+inset,y+inset,x+size-inset,y+size-inset,9,pressed?0x24FFFFFF:0x18FFFFFF);
        }
    }

    private void drawHomeAppLabel(GuiGraphics g,int app,int centerX,int y){
        if(underCcTextSuppressed)return;
        // 标签随无障碍放大提升可读性。
        float label=.7F;int labelLimit=50;String name=fitText(appName(app),label,labelLimit);
        int halfWidth=(int)Math.ceil(font.width(phoneText(name))*readableScale(label)/2F)+3;
        // The label backing is at least 9 px tall and grows with readableScale.
        roundedRect(g,centerX-halfWidth,y-2,centerX+halfWidth,y+Math.max(9,(int)Math.ceil(9F*readableScale(label))),4,PhoneTheme.highContrastText?0xB80B1018:0x720B1018);
        drawCenteredFitted(g,name,centerX,y,label,0xFFF7F8FA,labelLimit);
    }

    private void drawHomeMusic(GuiGraphics g,int sx,int sy,String track){
        int x=sx+HOME_MUSIC_LEFT,y=sy+HOME_MUSIC_TOP,w=169,h=30;softPanel(g,x,y,x+w,y+h,PhoneTheme.notifCard());appTile(g,2,x+8,y+6,18);
        // The title stops 8 px short of the visualizer so text never runs under the bars.
        int visualizerX=x+w-24;drawScaled(g,fitText(text("正在播放 · ","Playing · ")+track,.68F,visualizerX-(x+34)-8),x+34,y+11,.68F,PhoneTheme.notifText());
        // 标题右侧四根跳动的播放条。
        PhoneHdShapes.Batch batch=PhoneHdShapes.batch(g);int phase=reduceMotion||lowPowerMode?0:(int)(Util.getMillis()/180L);
        // Bars are 4–12 px tall. The phase steps every 180 ms and stays 0 under reduced motion or
        // low power. At phase 0 the heights are 4, 9, 5 and 10.
        for(int i=0;i<4;i++){int bx=visualizerX+i*4,bh=4+Math.floorMod(i*5+phase,9);batch.roundRect(bx,y+21-bh,bx+2,y+21,0,PhoneTheme.notifBars());}batch.submit();
    }

    private void drawWeatherWidget(GuiGraphics g,int x,int y,int w,int h){
        // With no level loaded, the widget shows clear weather. Thunder takes precedence over
        // rain.
        boolean thunder=minecraft.level!=null&&minecraft.level.isThundering();
        boolean rain=minecraft.level!=null&&minecraft.level.isRaining();
        PhoneGlass.panel(g,x,y,x+w,y+h,16,thunder?0xDA3B3C65:0xDC274562);
        drawScaled(g,text("天气","Weather"),x+12,y+10,.7F,0xFFCAD1FF);
        drawScaled(g,weatherTemperature(),x+12,y+22,1.28F,0xFFF5F7FF);
        drawScaled(g,thunder?text("雷暴","Storm"):rain?text("雨天","Rain"):text("晴天","Clear"),x+13,y+43,.72F,0xFFB4C1D9);
        PhoneGlass.icon(g,thunder?PhoneGlass.Icon.STORM:rain?PhoneGlass.Icon.RAIN:PhoneGlass.Icon.SUN,x+w-29,y+30,38);}

    private void drawClockWidget(GuiGraphics g,int x,int y,int w,int h){
        PhoneGlass.panel(g,x,y,x+w,y+h,15,0xD037395C);
        int xc=x+w/2;drawCenteredScaled(g,currentClockText(),xc,y+12,1.28F,0xFFF5F7FF);
        drawCenteredScaled(g,text("本地时间","Local time"),xc,y+33,.68F,0xFFB4C1D9);}

    private static final int CONTEXT_W = 128;

    private static final int CONTEXT_ROW_H = 22;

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
                || app == 6 || app == 11 || app == 14 || app == GALLERY_APP || app == PARCEL_APP;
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
        if (app >= WORKSHOP_APP_BASE) INSTALLED_WORKSHOP_APPS.remove(Integer.valueOf(app - WORKSHOP_APP_BASE));
        else if (app == 7) chessInstalled = false;
        else if (app == 8) gomokuInstalled = false;
        else if (app == 9) wechatInstalled = false;
        else if (app == 10) ludoInstalled = false;
        else if (app == GO_APP) goInstalled = false;
        else if (app == DOU_DIZHU_APP) douDizhuInstalled = false;
        else if (app == SHARED_BROWSER_APP) sharedBrowserInstalled = false;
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
        if (pageCount() >= MAX_HOME_PAGES) {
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
        return mx >= HOME_MUSIC_LEFT && mx < HOME_MUSIC_RIGHT
                && my >= HOME_MUSIC_TOP && my < HOME_MUSIC_BOTTOM && !homePlayingTrack().isEmpty();
    }

    private boolean homeIconHit(int slot, double mx, double my) {
        int left = homeIconX(slot);
        int top = homeIconY(slot, currentPageIndex);
        // The hit box is larger than the 34 px icon: 5 px extra on the left, 9 on the right and 4
        // above, with a 45 px tall band.
        return mx >= left - 5 && mx < left + HOME_ICON_SIZE + 9
                && my >= top - 4 && my < top + HOME_ROW_STEP - 4;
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
        PhoneGlass.icon(g, appIcon(app), cx, cy, Math.round(size * HOME_ICON_SIZE));
    }

    private void renderStore(GuiGraphics g, int x, int y) {
        g.fill(x + 7, y + 7, x + 263, y + 433, PhoneTheme.page());
        PhoneGlass.panel(g, x + 16, y + 36, x + 270 - 16, y + 83, 12, -668782519);
        drawScaled(g, "App Store", x + 27, y + 44, 1.22f, -657409);
        drawFitted(g, text("精选应用和玩家作品", "Featured apps and player creations"), x + 27, y + 65, 0.76f, -4931111, 184);
        PhoneGlass.icon(g, PhoneGlass.Icon.STORE, x + 270 - 39, y + 59, 25);

        int viewportTop = y + STORE_LIST_TOP;
        int viewportBottom = y + STORE_LIST_BOTTOM;
        int entryCount = storeEntryCount();
        clipPhoneRegion(g, x + 12, viewportTop, x + 270 - 14, viewportBottom);
        try {
            for (int index = 0; index < entryCount; index++) {
                int rowY = y + storeRowTop(index);
                // Rows are skipped only when wholly outside the viewport, counting the 51 px row
                // plus a 5 px gap. Partly visible rows are drawn and clipped.
                if (rowY + STORE_ROW_HEIGHT + 5 <= viewportTop || rowY >= viewportBottom) continue;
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
        int contentHeight = 5 + entryCount * STORE_ROW_STEP;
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
        if (app >= WORKSHOP_APP_BASE) return INSTALLED_WORKSHOP_APPS.contains(app - WORKSHOP_APP_BASE);
        return switch (app) {
            case 7 -> chessInstalled;
            case 8 -> gomokuInstalled;
            case 9 -> wechatInstalled;
            case 10 -> ludoInstalled;
            case GO_APP -> goInstalled;
            case DOU_DIZHU_APP -> douDizhuInstalled;
            case SHARED_BROWSER_APP -> sharedBrowserInstalled;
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

    private void renderCustomApp(GuiGraphics g, int x, int y) {
        renderLightHeader(g, x, y, selectedWorkshopApp >= 0 && selectedWorkshopApp < WORKSHOP_APPS.size()
                ? WORKSHOP_APPS.get(selectedWorkshopApp).name : "创意软件");
        // A selection of -1, or one past the list, shows only the generic header.
        if (selectedWorkshopApp < 0 || selectedWorkshopApp >= WORKSHOP_APPS.size()) return;
        WorkshopApp app = WORKSHOP_APPS.get(selectedWorkshopApp);
        roundedRect(g, x + 88, y + 89, x + 182, y + 183, 22, 0xFF5E5CE6);
        drawCenteredScaled(g, "★", x + 135, y + 117, 1.65f, 0xFFFFFFFF);
        drawCenteredScaled(g, app.name, x + 135, y + 210, 1.15f, PhoneTheme.text1());
        drawCenteredScaled(g, "作者 · " + app.author, x + 135, y + 235, .7f, PhoneTheme.text2());
        softPanel(g, x + 22, y + 268, x + 270 - 22, y + 337, PhoneTheme.card());
        drawScaled(g, "软件简介", x + 34, y + 281, .72f, PhoneTheme.text2());
        drawScaled(g, trimWorkshopText(app.description, 31), x + 34, y + 306, .78f, PhoneTheme.text1());
        // Workshop apps are looked up under ids offset by 1000 from their list index.
        drawCenteredScaled(g, isAppInstalled(WORKSHOP_APP_BASE + selectedWorkshopApp)
                ? "已安装到主屏幕" : "可从应用商店安装", x + 135, y + 367, .72f, PhoneTheme.text2());
    }

    private void storeRow(GuiGraphics g, int x, int y, int app, boolean installed, String desc) {
        softPanel(g, x + 16, y, x + 270 - 16, y + 51, PhoneTheme.card());
        appTile(g, app, x + 23, y + 8, 35);
        drawScaled(g, fitText(appName(app), .98f, 112), x + 65, y + 7, .98f, PhoneTheme.text1());
        drawScaled(g, fitText(desc, .67f, 112), x + 65, y + 27, .67f, PhoneTheme.text2());
        roundedRect(g, x + 270 - 70, y + 13, x + 270 - 23, y + 38, 11,
                installed ? PhoneTheme.storeOpenBtn() : PhoneTheme.storeDownloadBtn());
        drawCenteredScaled(g, installed ? "打开" : "下载", x + 270 - 47, y + 20, .82f,
                installed ? 0xFFA7F1CE : 0xFFFFFFFF);
    }


    /** Shows the remote opponent, or the locally selected invite target, with the pick and invite buttons. */
    void renderOpponentBar(GuiGraphics g, int x, int y, String game) {
        boolean remote = isRemoteGame(game);
        List<String> onlineOpponents = onlineOpponents();
        String selectedOpponent = onlineOpponents.isEmpty() ? ""
                : onlineOpponents.get(Math.floorMod(opponentIndex < 0 ? 0 : opponentIndex, onlineOpponents.size()));
        // During a remote game the bar shows the connected opponent and ignores the local
        // selection.
        String controlledOpponent = remote ? gameOpponent : selectedOpponent;
        if (!controlledOpponent.isEmpty()) {
            PhoneWechatApp.drawChatAvatar(this, g, x + 18, y + 72, 16, controlledOpponent,
                    PhoneWechatApp.avatarFallbackColor(controlledOpponent),
                    PhoneWechatApp.avatarFallbackLetter(controlledOpponent));
            String opponentLabel = (remote ? "联机对手：" : "待邀请：") + PhoneWechatApp.wechatDisplayName(controlledOpponent);
            drawFitted(g, opponentLabel, x + 40, y + 75, .84f, 0xFFE5F0FF, 210);
        } else {
            drawFitted(g, "待邀请：无其他在线玩家", x + 18, y + 75, .84f, 0xFFFFC7CB, 234);
        }
        roundedRect(g, x + 18, y + 91, x + 112, y + 112, 7, 0xE044536B);
        drawCenteredFitted(g, remote ? "对局中" : "选玩家", x + 65, y + 97, .82f, 0xFFF5F8FF, 82);
        roundedRect(g, x + 120, y + 91, x + 270 - 18, y + 112, 7, remote ? 0xE13B6958 : 0xF03B6898);
        drawCenteredFitted(g, remote ? "已连接 ✓" : "发送邀请", x + 186, y + 97, .82f,
                remote ? 0xFFA6F0CC : 0xFFFFFFFF, 120);
    }

    void renderGameControls(GuiGraphics g, int x, int y, String game) {
        // Tracked games get a third records button, so the restart and exit buttons narrow to fit.
        if (PhoneGameStats.tracked(game)) {
            softPanel(g, x + 18, y + 393, x + 102, y + 419, 0xC23B0A79);
            drawCenteredScaled(g, "重新开局", x + 60, y + 401, .76f, 0xFFFFFFFF);
            softPanel(g, x + 106, y + 393, x + 162, y + 419, 0xD02E7D4F);
            drawCenteredScaled(g, "战绩", x + 134, y + 401, .8f, 0xFFCFF3DD);
            softPanel(g, x + 166, y + 393, x + 270 - 18, y + 419, 0xB456415C);
            drawCenteredScaled(g, isRemoteGame(game) ? "退出联机" : "返回主屏", x + 209, y + 401, .76f, 0xFFFFD8DE);
            return;
        }
        softPanel(g, x + 18, y + 393, x + 118, y + 419, 0xC23B0A79);
        drawCenteredScaled(g, "重新开局", x + 68, y + 401, .82f, 0xFFFFFFFF);
        softPanel(g, x + 126, y + 393, x + 270 - 18, y + 419, 0xB456415C);
        drawCenteredScaled(g, isRemoteGame(game) ? "退出联机" : "返回主屏", x + 189, y + 401, .82f, 0xFFFFD8DE);
    }

    private void renderInviteModal(GuiGraphics g, int phoneX, int phoneY) {
        g.fill(phoneX + 7, phoneY + 7, phoneX + 263, phoneY + 433, 0x9A060A10);

        // Progress is linear over 260 ms before easing; at 130 ms clamp01 gives 0.5. Scale then
        // grows from 0.72 to 1.0 as entrance reaches 1.
        long elapsed = Util.getMillis() - incomingInviteAnimationStartedAt;
        float entrance = fastOutSlowIn(clamp01(elapsed / 260f));
        float modalScale = 0.72F + 0.28F * entrance;
        float modalAlpha = entrance;
        float modalCenterX = phoneX + 135F;
        float modalCenterY = phoneY + 215.5F;
        g.pose().pushPose();
        // Translate, scale, translate back, so the modal grows around its own centre instead of
        // the screen origin. The pushPose here must stay paired with the popPose at the end.
        g.pose().translate(modalCenterX, modalCenterY, 0F);
        g.pose().scale(modalScale, modalScale, 1F);
        g.pose().translate(-modalCenterX, -modalCenterY, 0F);

        // Alpha fades only the panels; the text and avatar are drawn at full opacity from the
        // first frame.
        softPanelAlpha(g, phoneX + 28, phoneY + 139, phoneX + 270 - 28, phoneY + 292, 0xFA273449, modalAlpha);
        drawCenteredScaled(g, "联机邀请", phoneX + 135, phoneY + 150, 1.10f, 0xFFFFFFFF);
        PhoneWechatApp.drawChatAvatar(this, g, phoneX + 135 - 16, phoneY + 168, 32, incomingInvitePlayer,
                PhoneWechatApp.avatarFallbackColor(incomingInvitePlayer),
                PhoneWechatApp.avatarFallbackLetter(incomingInvitePlayer));
        drawCenteredScaled(g, trim(PhoneWechatApp.wechatDisplayName(incomingInvitePlayer), 16), phoneX + 135,
                phoneY + 206, .94f, 0xFFFFE0A8);
        drawCenteredScaled(g, "邀请你游玩" + gameDisplayName(incomingInviteGame), phoneX + 135, phoneY + 224,
                .78f, 0xFFC9DAF0);

        softPanelAlpha(g, phoneX + 42, phoneY + 239, phoneX + 126, phoneY + 269, 0xE13C7A67, modalAlpha);
        drawCenteredScaled(g, "接受", phoneX + 84, phoneY + 249, .92f, 0xFFFFFFFF);
        softPanelAlpha(g, phoneX + 144, phoneY + 239, phoneX + 228, phoneY + 269, 0xD06A4450, modalAlpha);
        drawCenteredScaled(g, "拒绝", phoneX + 186, phoneY + 249, .92f, 0xFFFFFFFF);
        g.pose().popPose();
    }

    private boolean isGamePage() {
        return page == Page.CHESS || page == Page.GOMOKU || page == Page.GO
                || page == Page.LUDO || page == Page.DOU_DIZHU;
    }
    static Page gamePageFor(String game) {
        return switch (game) {
            case "chess" -> Page.CHESS;
            case "gomoku" -> Page.GOMOKU;
            case "go" -> Page.GO;
            case "ludo" -> Page.LUDO;
            // Any unrecognised game string, including "dou_dizhu", maps to the dou dizhu page.
            default -> Page.DOU_DIZHU;
        };
    }
    void openInvitePicker(String game) {
        // A remote game already has its opponent, so no picker opens.
        if (isRemoteGame(game)) { gameNotice = "已在联机对局中"; return; }
        // In a landscape mode the page is left as it is, and the landscape picker draws over it
        // instead.
        if (!chessLandscape && !goLandscape && !dizhuLandscape) page = gamePageFor(game);
        invitePickerGame = game;
        rebuildInputs();
    }
    private void inviteSpecificPlayer(String game, String player) {
        List<String> players = onlineOpponents();
        // indexOf gives -1 if the player is no longer in the online list. The bar then falls back
        // to showing the first online player, while the invite still goes to the named one.
        opponentIndex = players.indexOf(player);
        sendAction("invite", game, player, 0, 0, 0, 0);
        gameNotice = "已向 " + PhoneWechatApp.wechatDisplayName(player) + " 发送邀请";
        // Sending an invite always closes the picker.
        invitePickerGame = "";
    }
    /**
     * The portrait picker needs a game page as well as a chosen game; on any other page the stored
     * game is ignored.
     */
    private boolean invitePickerOpen() { return !invitePickerGame.isEmpty() && isGamePage(); }
    private void closeInvitePicker() { invitePickerGame = ""; }
    private void renderInvitePicker(GuiGraphics g, int ox, int oy) {
        List<String> players = onlineOpponents();
        g.fill(ox + 7, oy + 7, ox + 263, oy + 433, PhoneTheme.page());
        renderLightHeader(g, ox, oy, "邀请玩家");
        roundedRect(g, ox + 270 - 52, oy + 40, ox + 270 - 18, oy + 65, 12, PhoneTheme.searchPill());
        drawCenteredScaled(g, "取消", ox + 270 - 35, oy + 47, .78f, PhoneTheme.text1());
        drawScaled(g, "邀请好友来一局《" + gameDisplayName(invitePickerGame) + "》",
                ox + 20, oy + 80, .72f, PhoneTheme.text2());
        drawScaled(g, "点玩家即单独发送邀请", ox + 270 - 100, oy + 81, .56f, PhoneTheme.text2());
        if (players.isEmpty()) {
            roundedRect(g, ox + 12, oy + INVITE_PICKER_TOP, ox + 270 - 12, oy + 236, 12, PhoneTheme.card());
            roundedRect(g, ox + 135 - 21, oy + 130, ox + 135 + 21, oy + 172, 21, PhoneTheme.searchPill());
            drawCenteredScaled(g, "无", ox + 135, oy + 143, 1f, PhoneTheme.text2());
            drawCenteredScaled(g, "当前没有其他在线玩家", ox + 135, oy + 184, .80f, PhoneTheme.text1());
            drawCenteredScaled(g, "双方需进入同一服务器才会出现在这里", ox + 135, oy + 202, .58f, PhoneTheme.text2());
            drawCenteredScaled(g, "可以先继续本地对弈，好友上线后再点「选玩家」。",
                    ox + 135, oy + 256, .58f, PhoneTheme.text2());
        } else {
            // Only the first 7 players are listed and clickable; the rest are counted in the note
            // below.
            int shown = Math.min(INVITE_PICKER_MAX_ROWS, players.size());
            int listHeight = shown * INVITE_PICKER_ROW;
            roundedRect(g, ox + 12, oy + INVITE_PICKER_TOP - 4, ox + 270 - 12, oy + INVITE_PICKER_TOP + listHeight, 12, PhoneTheme.card());
            for (int i = 0; i < shown; i++) {
                String player = players.get(i);
                int ry = oy + INVITE_PICKER_TOP + i * INVITE_PICKER_ROW;
                PhoneWechatApp.drawChatAvatar(this, g, ox + 20, ry + 6, 28, player,
                        PhoneWechatApp.avatarFallbackColor(player), PhoneWechatApp.avatarFallbackLetter(player));
                String display = PhoneWechatApp.wechatDisplayName(player);
                // When the display name differs from the player name, it moves up and the raw name
                // is drawn underneath.
                drawScaled(g, fitText(display, .86f, 108), ox + 56, ry + (display.equals(player) ? 12 : 7),
                        .86f, PhoneTheme.text1());
                if (!display.equals(player)) drawScaled(g, fitText(player, .52f, 100), ox + 56, ry + 22, .52f, PhoneTheme.text2());
                roundedRect(g, ox + 270 - 76, ry + 10, ox + 270 - 26, ry + 29, 9, 0xFF07C160);
                drawCenteredScaled(g, "邀请", ox + 270 - 51, ry + 14, .70f, 0xFFFFFFFF);
                if (i + 1 < shown) g.fill(ox + 56, ry + 39, ox + 270 - 24, ry + 40, PhoneTheme.divider());
            }
            if (players.size() > shown) {
                drawCenteredScaled(g, "…还有 " + (players.size() - shown) + " 名在线玩家未显示",
                        ox + 135, oy + INVITE_PICKER_TOP + listHeight + 12, .56f, PhoneTheme.text2());
            }
        }
        roundedRect(g, ox + 24, oy + 400, ox + 270 - 24, oy + 424, 10, PhoneTheme.card());
        drawCenteredScaled(g, "取消", ox + 135, oy + 407, .80f, PhoneTheme.accent());
        if (rippleTicks > 0) drawRipple(g, rippleX, rippleY);
    }
    /**
     * Coordinates are relative to the phone's top-left corner. The hit boxes mirror the ox/oy
     * offsets in renderInvitePicker; for example, 218 is 270 - 52, the header cancel pill.
     */
    private boolean invitePickerClick(double mx, double my) {
        if (mx <= 65 && my >= 34 && my <= 72) { closeInvitePicker(); return true; }
        if (mx >= 218 && my >= 37 && my <= 68) { closeInvitePicker(); return true; }
        if (my >= 400 && my <= 424 && mx >= 24 && mx <= 246) { closeInvitePicker(); return true; }
        List<String> players = onlineOpponents();
        // Rows must match the drawing: at most 7 rows on a 40-unit pitch from 104. Only the top 38
        // units of each row respond, so the 2-unit gap between rows selects nothing.
        for (int i = 0; i < Math.min(INVITE_PICKER_MAX_ROWS, players.size()); i++) {
            double ry = INVITE_PICKER_TOP + i * INVITE_PICKER_ROW;
            if (my >= ry && my <= ry + 38 && mx >= 16 && mx <= 254) {
                inviteSpecificPlayer(invitePickerGame, players.get(i)); return true;
            }
        }
        // Every click is consumed while the picker is open, even one that misses all targets, so
        // taps never fall through to the game page beneath.
        return true;
    }

    private boolean landscapeInvitePickerOpen() {
        if (invitePickerGame.isEmpty()) return false;
        // Only chess, go and dou_dizhu have a landscape picker, and it shows only for the game
        // matching the active landscape mode. Chess wins if several flags are set.
        if (chessLandscape) return "chess".equals(invitePickerGame);
        if (goLandscape) return "go".equals(invitePickerGame);
        if (dizhuLandscape) return "dou_dizhu".equals(invitePickerGame);
        return false;
    }

    private void renderInvitePickerLandscape(GuiGraphics g) {
        if (!landscapeInvitePickerOpen()) return;
        // Everything below is laid out on a fixed 960×540 canvas, scaled and offset with the chess
        // landscape geometry.
        float s = PhoneChessGame.chessLandscapeScale(this);
        g.pose().pushPose();
        g.pose().translate(PhoneChessGame.chessLandscapeLeft(this), PhoneChessGame.chessLandscapeTop(this), 0f);
        g.pose().scale(s, s, 1f);
        g.fill(0, 0, 960, 540, 0xFF241A11);
        // Twelve faint stripes at scattered positions. For example, i = 7 gives 1043 % 900 = 143,
        // so x = 173.
        for (int i = 0; i < 12; i++) g.fill(30 + i * 149 % 900, 0, 32 + i * 149 % 900, 540, 0x0FF7EDDB);
        roundedRect(g, 18, 20, 942, 74, 14, 0xFF322318);
        roundedRect(g, 24, 28, 64, 66, 10, 0x2AF7EDDB);
        drawScaled(g, "‹", 36, 39, 1.7f, 0xFFF7EDDB);
        drawScaled(g, "邀请玩家", 80, 40, 1.12f, 0xFFFFF3DC);
        roundedRect(g, 848, 30, 934, 64, 16, 0x40000000);
        roundedOutline(g, 848, 30, 934, 64, 16, 0x59F0DEC0);
        drawCenteredScaled(g, "取消", 891, 41, .80f, 0xFFF0DEC0);
        drawScaled(g, "邀请好友来一局《" + gameDisplayName(invitePickerGame) + "》", 30, 94, .84f, 0xFFD8B98E);
        drawCenteredScaled(g, "点玩家即单独发送邀请", 800, 96, .62f, 0xFFA98F6E);
        List<String> players = onlineOpponents();
        roundedRect(g, LS_PICKER_CARD_LEFT, 118, LS_PICKER_CARD_RIGHT, 470, 16, 0xFFF7EDDB);
        if (players.isEmpty()) {
            roundedRect(g, 452, 168, 508, 224, 28, 0xFFEADCC4);
            drawCenteredScaled(g, "无", 480, 189, 1.2f, 0xFFA89274);
            drawCenteredScaled(g, "当前没有其他在线玩家", 480, 248, .98f, 0xFF3A2C1E);
            drawCenteredScaled(g, "双方需进入同一服务器才会出现在这里", 480, 276, .70f, 0xFF8C7A63);
            drawCenteredScaled(g, "可以先继续本地对弈，好友上线后再点「邀请好友」。", 480, 336, .70f, 0xFF8C7A63);
        } else {
            int shown = Math.min(LS_PICKER_MAX_ROWS, players.size());
            for (int i = 0; i < shown; i++) {
                String player = players.get(i);
                int y = LS_PICKER_ROWS_TOP + i * LS_PICKER_ROW;
                PhoneWechatApp.drawChatAvatar(this, g, 258, y + 8, 30, player,
                        PhoneWechatApp.avatarFallbackColor(player), PhoneWechatApp.avatarFallbackLetter(player));
                String display = PhoneWechatApp.wechatDisplayName(player);
                drawScaled(g, fitText(display, .92f, 240), 300, display.equals(player) ? y + 17 : y + 10, .92f, 0xFF2B2016);
                if (!display.equals(player)) drawScaled(g, fitText(player, .58f, 220), 300, y + 28, .58f, 0xFF8C7A63);
                roundedRect(g, 620, y + 9, 704, y + 37, 12, 0xFF07C160);
                drawCenteredScaled(g, "邀请", 662, y + 17, .76f, 0xFFFFFFFF);
                if (i + 1 < shown) g.fill(300, y + 45, 700, y + 46, 0x142B2016);
            }
            if (players.size() > shown) {
                drawCenteredScaled(g, "…还有 " + (players.size() - shown) + " 名在线玩家未显示", 480, 452, .58f, 0xFF8C7A63);
            }
        }
        roundedRect(g, 380, 488, 580, 524, 16, 0xFF322318);
        roundedOutline(g, 380, 488, 580, 524, 16, 0x59F0DEC0);
        drawCenteredScaled(g, "取消", 480, 499, .86f, 0xFFF7EDDB);
        g.pose().popPose();
    }

    /**
     * Expects coordinates already mapped into the 960×540 landscape canvas. Hit boxes sit a few
     * units outside the drawn buttons, e.g. 376–584 around the 380–580 cancel bar.
     */
    private void landscapeInvitePickerClick(double mx, double my) {
        if (mx >= 20 && mx <= 68 && my >= 26 && my <= 68) { closeInvitePicker(); return; }
        if (mx >= 844 && my >= 28 && my <= 66) { closeInvitePicker(); return; }
        if (mx >= 376 && mx <= 584 && my >= 484 && my <= 528) { closeInvitePicker(); return; }
        List<String> players = onlineOpponents();
        int shown = Math.min(LS_PICKER_MAX_ROWS, players.size());
        // Clicks left or right of the list panel are ignored. They are also ignored when there are
        // no players, since no row loop runs.
        if (mx < LS_PICKER_CARD_LEFT || mx > LS_PICKER_CARD_RIGHT) return;
        for (int i = 0; i < shown; i++) {
            double rowY = LS_PICKER_ROWS_TOP + i * LS_PICKER_ROW;
            // Each row accepts 44 of its 46-unit pitch, matching the 132 + i * 46 layout in
            // renderInvitePickerLandscape.
            if (my >= rowY && my <= rowY + 44) {
                inviteSpecificPlayer(invitePickerGame, players.get(i));
                return;
            }
        }
    }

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
                new SettingsSearchResult(text("蓝牙", "Bluetooth"), bluetoothEnabled ? text("打开", "On") : text("关闭", "Off"), "bluetooth"),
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
        wallpaperPage = wallpaperIndex / WALLPAPERS_PER_PAGE;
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
        for (int slot = 0; slot < WALLPAPERS_PER_PAGE; slot++) {
            int index = wallpaperPage * WALLPAPERS_PER_PAGE + slot;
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
        return Math.max(1, (ALL_WALLPAPERS.size() + WALLPAPERS_PER_PAGE - 1) / WALLPAPERS_PER_PAGE);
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
            double mx = toPhoneX(mouseX), my = toPhoneY(mouseY);
            if (ccInteractive()) return controlCenterPress(mx, my);
            // The status bar strip (y 8–32) is split: x < 189 pulls the notification shade, and
            // the rest starts a control-center pull.
            if (page != Page.LOCK && page != Page.PASSCODE && my >= 8 && my <= 32) {
                if (mx < 189 && !recentsOpen) { notificationShade.beginPull(my); return true; }
                ccPulling = true; ccPullStartY = my; ccPressY = my; ccPressMs = Util.getMillis(); return true;
            }
        }
        // The WeChat conversation is handled before the screen's widgets get the click, so
        // composer actions and the sticker panel win.
        if (button == 0 && page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0 && PhoneWechatApp.wechatConvMenu == 0 && inPhone(mouseX, mouseY)) {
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
            if (my >= WECHAT_VIEWPORT_TOP && my <= WECHAT_VIEWPORT_BOTTOM && mx >= 12 && mx <= 258) {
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
        if (mx >= HOME_ALERT_LEFT && mx <= HOME_ALERT_RIGHT && my >= 41 && my <= 74) { notificationShade.open(); return true; }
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
        if (app >= WORKSHOP_APP_BASE) {
            int index = app - WORKSHOP_APP_BASE;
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
            case GO_APP -> Page.GO;
            case DOU_DIZHU_APP -> Page.DOU_DIZHU;
            case 14 -> Page.ALARM;
            case SHARED_BROWSER_APP -> Page.SHARED_BROWSING;
            case GALLERY_APP -> Page.GALLERY;
            case PARCEL_APP -> Page.PARCELS;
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
        appTransitionStartedAt=Util.getMillis()-(PhoneGlass.motion()?0L:APP_TRANSITION_MILLIS);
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

    void openNotification(PhoneNotificationCenter.Note note) {
        uiClick();
        if (note.app() == GALLERY_APP) {
            openGallery(Page.HOME, note.destination(), 135, 218, 34);
        } else {
            int[] icon = appHomeIconRect(note.app());
            openApp(note.app(), icon[0], icon[1], icon[2]);
            if (note.app() == 9 && !note.destination().isEmpty()) {
                PhoneWechatApp.openNotificationTarget(this, note.destination());
            }
        }
    }

    private void openGallery(Page from, String filename, int originX, int originY, int originSize) {
        if (page == Page.PHOTO_CROP) {
            PhonePhotoStudio.releaseCropSource();
        }
        page = Page.GALLERY;
        gallery.open(this, from, filename);
        appOriginX = originX;
        appOriginY = originY;
        appOriginSize = originSize;
        startAppTransition();
    }

    private void activateSearchResult(String action) {
        switch (action) {
            case "airplane" -> airplaneMode = !airplaneMode;
            case "wifi" -> wifiEnabled = !wifiEnabled;
            case "bluetooth" -> bluetoothEnabled = !bluetoothEnabled;
            case "cellular" -> cellularEnabled = !cellularEnabled;
            case "hotspot" -> hotspotEnabled = !hotspotEnabled;
            case "account" -> page = Page.ACCOUNT;
            case "general" -> page = Page.GENERAL;
            case "wallpaper" -> openWallpaperSettings(Page.SETTINGS);
            case "accessibility" -> page = Page.ACCESSIBILITY;
            case "standby" -> page = Page.STANDBY;
            case "battery" -> page = Page.BATTERY;
            case "password" -> page = Page.PASSWORD;
            case "language" -> englishLanguage = !englishLanguage;
            default -> {
            }
        }
        // The query is cleared so Settings shows its normal list again. State is saved even when
        // the action only changed page.
        settingsQuery = "";
        saveLocalState();
        rebuildInputs();
    }

    private boolean workshopClick(double mx, double my) {
        // Clicks outside the publish button band are consumed without effect.
        if (my < 232 || my > 267) {
            return true;
        }
        if (workshopNameBox == null || workshopDescriptionBox == null) {
            return true;
        }
        String name = workshopNameBox.getValue().strip();
        String description = workshopDescriptionBox.getValue().strip();
        // Names and descriptions need at least 2 code points after trimming. Only the first
        // failing check is reported.
        if (name.codePointCount(0, name.length()) < 2
                || description.codePointCount(0, description.length()) < 2) {
            workshopNotice = "错误：名称和简介至少需要 2 个字";
            return true;
        }
        if (minecraft.getConnection() == null) {
            workshopNotice = "错误：创意工坊需要加入一个服务器";
            return true;
        }
        if (!phoneHasNetwork()) {
            workshopNotice = "错误：无网络，请打开 Wi-Fi 或蜂窝数据";
            return true;
        }
        workshopNotice = "正在发布，等待服务器同步…";
        // Nothing is installed locally here; the notice waits for the server to sync the published
        // app back.
        PacketDistributor.sendToServer(new PhoneWorkshopActionPayload("publish", name, description));
        return true;
    }

    private void installOrOpen(int app) {
        // An installed app is put back on the Home Screen if missing, then opened from a fixed
        // origin instead of being installed again.
        if (isAppInstalled(app)) {
            if (!pageContainsApp(app)) {
                placeAppOnHome(app);
            }
            openApp(app, 223, 348, 35);
            return;
        }
        // Workshop apps use ids from 1000 upward.
        if (app >= WORKSHOP_APP_BASE) {
            int index = app - WORKSHOP_APP_BASE;
            // Out-of-range indexes and repeat installs are ignored, so this never adds an index
            // twice.
            if (index >= 0 && index < WORKSHOP_APPS.size() && !INSTALLED_WORKSHOP_APPS.contains(index)) {
                INSTALLED_WORKSHOP_APPS.add(index);
            }
        } else if (app == 7) {
            chessInstalled = true;
        } else if (app == 8) {
            gomokuInstalled = true;
        } else if (app == 9) {
            wechatInstalled = true;
        } else if (app == 10) {
            // App 10 leaves this method without installing, saving or a notice.
            return;
        } else if (app == GO_APP) {
            goInstalled = true;
        } else if (app == DOU_DIZHU_APP) {
            douDizhuInstalled = true;
        } else if (app == SHARED_BROWSER_APP) {
            sharedBrowserInstalled = true;
        }
        // The view slides to the last home page only when placeAppOnHome reports true.
        if (placeAppOnHome(app)) {
            slideToPage(HOME_PAGES.size() - 1);
        }
        gameNotice = appName(app) + text("下载完成，已加入主屏幕", " downloaded and added to Home Screen");
        saveLocalState();
        transitionTicks = 7;
        rebuildInputs();
    }

    private boolean settingsClick(double mx, double my) {
        // Search results sit in 34-pixel rows starting at y 137, with at most 7 shown. For
        // example, y 205 gives (205 - 137) / 34 = 2, the third result. y 135 or 136 truncates
        // toward zero and also hits the first row.
        if (!settingsQuery.isBlank() && my >= 135 && my < 382) {
            int index = (int) ((my - 137) / 34);
            List<SettingsSearchResult> results = settingsSearchResults();
            if (index >= 0 && index < Math.min(7, results.size())) {
                activateSearchResult(results.get(index).action());
            }
            return true;
        }
        if (my >= 73 && my <= 126) {
            PhoneWechatApp.wechatNotice = "";
            page = Page.SETTINGS_PROFILE;
            rebuildInputs();
            return true;
        }
        // Toggle rows are about 27 pixels tall and fall through to the save below. Page links
        // return before it, so only toggles are saved here. A tap above the first row does nothing.
        if (my < 135) return true;
        if (my >= 135 && my < 162) airplaneMode = !airplaneMode;
        else if (my < 189) wifiEnabled = !wifiEnabled;
        else if (my < 216) bluetoothEnabled = !bluetoothEnabled;
        else if (my < 243) cellularEnabled = !cellularEnabled;
        else if (my < 271) hotspotEnabled = !hotspotEnabled;
        else if (my >= 282 && my < 307) {
            page = Page.GENERAL;
            rebuildInputs();
            return true;
        } else if (my < 332 && my >= 307) {
            page = Page.ACCESSIBILITY;
            rebuildInputs();
            return true;
        } else if (my < 357 && my >= 332) {
            page = Page.STANDBY;
            rebuildInputs();
            return true;
        } else if (my < 382 && my >= 357) {
            page = Page.BATTERY;
            rebuildInputs();
            return true;
        } else {
            return true;
        }
        saveLocalState();
        return true;
    }

    private boolean accountClick(double my) {
        if (hasVirtualAccount() && virtualAccountSignedIn) {
            if (my >= 315 && my <= 357) {
                virtualAccountSignedIn = false;
                accountDeleteArmed = false;
                accountNotice = "已退出虚拟账号";
                saveLocalState();
                rebuildInputs();
            } else if (my >= 358 && my <= 401) {
                // Deletion takes two taps on the same row; the first only arms it, and signing out
                // disarms it.
                if (!accountDeleteArmed) {
                    accountDeleteArmed = true;
                    accountNotice = "再次点按以永久删除本机虚拟账号";
                } else {
                    virtualAccountName = "";
                    virtualAccountSalt = "";
                    virtualAccountPinHash = "";
                    virtualAccountSignedIn = false;
                    accountDeleteArmed = false;
                    accountNotice = "本机虚拟账号已删除";
                    saveLocalState();
                    rebuildInputs();
                }
            }
            return true;
        }
        if (my >= 245 && my <= 289) {
            submitVirtualAccount();
        }
        return true;
    }

    private void submitVirtualAccount() {
        String name = accountNameBox == null ? "" : accountNameBox.getValue().strip();
        String pin = accountPinBox == null ? "" : accountPinBox.getValue();
        int codePoints = name.codePointCount(0, name.length());
        // Length is counted in code points after strip, so a character outside the BMP counts once
        // and surrounding spaces not at all.
        if (codePoints < 2 || codePoints > 20) {
            accountNotice = "错误：账号名称需要 2–20 个字符";
            shakeTicks = 8;
            return;
        } else if (!pin.matches("[0-9]{4,12}")) {
            accountNotice = "错误：PIN 需要 4–12 位数字";
            shakeTicks = 8;
            return;
        } else if (!hasVirtualAccount()) {
            byte[] salt = new byte[16];
            ACCOUNT_RANDOM.nextBytes(salt);
            virtualAccountName = name;
            virtualAccountSalt = HexFormat.of().formatHex(salt);
            virtualAccountPinHash = hashAccountPin(pin, virtualAccountSalt);
            virtualAccountSignedIn = true;
            accountNotice = "虚拟账号已创建并登录";
        } else if (name.equals(virtualAccountName) && constantTimeEquals(
                hashAccountPin(pin, virtualAccountSalt), virtualAccountPinHash)) {
            virtualAccountSignedIn = true;
            accountNotice = "虚拟账号登录成功";
        } else {
            accountNotice = "错误：账号名称或 PIN 不正确";
            shakeTicks = 10;
            return;
        }
        // The PIN box is cleared only on success; every failure returns earlier and leaves the
        // typed PIN in place.
        if (accountPinBox != null) {
            accountPinBox.setValue("");
        }
        saveLocalState();
        rebuildInputs();
    }

    // Salted SHA-256, iterated to slow down guessing of short PINs.
    private static String hashAccountPin(String pin, String saltHex) {
        // The first digest covers the salt then the PIN. Each of the 20,000 further rounds hashes
        // the salt followed by the previous digest, so there are 20,001 SHA-256 passes in all.
        // digest() resets the MessageDigest, which is why the salt is fed again every round. A
        // malformed stored salt makes parseHex throw, and that surfaces here as
        // IllegalStateException.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] salt = HexFormat.of().parseHex(saltHex);
            digest.update(salt);
            byte[] value = digest.digest(pin.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 20_000; i++) {
                digest.update(salt);
                value = digest.digest(value);
            }
            return HexFormat.of().formatHex(value);
        } catch (NoSuchAlgorithmException | IllegalArgumentException exception) {
            throw new IllegalStateException("无法保护虚拟账号 PIN", exception);
        }
    }

    /**
     * Both values are hex strings, so US-ASCII encoding loses nothing; inputs of different length
     * compare unequal.
     */
    private static boolean constantTimeEquals(String first, String second) {
        return MessageDigest.isEqual(first.getBytes(StandardCharsets.US_ASCII),
                second.getBytes(StandardCharsets.US_ASCII));
    }

    private boolean generalClick(double my) {
        // Taps between y 181 and 214 fall on no row and do nothing.
        if (my >= 115 && my < 148) { page = Page.PASSWORD; rebuildInputs(); }
        else if (my >= 148 && my < 181) openWallpaperSettings(Page.GENERAL);
        else if (my >= 214 && my < 247) { englishLanguage = !englishLanguage; saveLocalState(); rebuildInputs(); }
        return true;
    }

    private boolean wallpaperClick(double mx, double my) {
        ensureWallpapersLoaded();
        // While a preview is open, only the two bottom buttons respond; every other click is
        // swallowed.
        if (wallpaperPreview >= 0) {
            if (my >= 380 && my <= 414) {
                if (mx >= 23 && mx <= 127) wallpaperPreview = -1;
                else if (mx >= 143 && mx <= 247) applyWallpaperPreview();
            }
            return true;
        }
        if (mx >= 17 && mx <= 253 && my >= 385 && my <= 418) {
            PhonePhotoStudio.openPhotoPicker(this, "wallpaper");
            return true;
        }
        if (my >= 359 && my <= 382) {
            // floorMod wraps the page both ways, so going back from page 0 lands on the last page.
            if (Math.abs(mx - 91) <= 18) wallpaperPage = Math.floorMod(wallpaperPage - 1, wallpaperPageCount());
            if (Math.abs(mx - 179) <= 18) wallpaperPage = Math.floorMod(wallpaperPage + 1, wallpaperPageCount());
            return true;
        }
        if (my >= 262 && my <= 358) {
            // There are four thumbnails per page, 59 pixels apart from x 21, each clickable from 2
            // pixels left of it to 51 right. For example, page 2 slot 1 is index 9, with its hit
            // area at x 78 to 131.
            for (int slot = 0; slot < WALLPAPERS_PER_PAGE; slot++) {
                int x = 21 + slot * 59;
                int index = wallpaperPage * WALLPAPERS_PER_PAGE + slot;
                if (mx >= x - 2 && mx <= x + 51 && index < ALL_WALLPAPERS.size()) {
                    wallpaperPreview = index;
                    return true;
                }
            }
        }
        return true;
    }

    private void applyWallpaperPreview() {
        // The wallpaper only changes here; picking a thumbnail just opens the preview.
        wallpaperIndex = wallpaperPreview;
        wallpaperPreview = -1;
        gameNotice = "已切换为“" + currentWallpaperName() + "”壁纸";
        // With motion off, the wallpaper change has no transition.
        transitionTicks = PhoneGlass.motion() ? 6 : 0;
        saveLocalState();
    }

    private boolean accessibilityClick(double my) {
        if (my >= 90 && my < 128) largeText = !largeText;
        else if (my < 166 && my >= 128) PhoneTheme.highContrastText = !PhoneTheme.highContrastText;
        else if (my >= 195 && my <= 237) reduceMotion = !reduceMotion;
        else if (my >= 278 && my <= 322) selectedFont = Math.floorMod(selectedFont + 1, FONT_OPTIONS.length);
        else return true;
        saveLocalState();
        return true;
    }

    private boolean standbyClick(double my) {
        if (my >= 225 && my < 259) standbyDisplay = !standbyDisplay;
        else if (my >= 303 && my < 337) homeClockWidget = !homeClockWidget;
        else return true;
        saveLocalState();
        return true;
    }

    private boolean batteryClick(double my) {
        if (my >= 202 && my <= 246) {
            lowPowerMode = !lowPowerMode;
            saveLocalState();
        }
        return true;
    }

    private boolean passwordClick(double my) {
        if (my >= 226 && my <= 272) {
            newPassword = passwordBox == null ? "" : passwordBox.getValue();
            // A passcode is accepted only at exactly 4 characters, which are not limited to
            // digits. Any other length leaves the page unchanged and saves nothing.
            if (newPassword.length() == 4) {
                password = newPassword;
                saveLocalState();
                page = Page.SETTINGS;
                rebuildInputs();
            }
        } else if (my >= 275 && my <= 320) {
            password = "";
            newPassword = "";
            saveLocalState();
            page = Page.SETTINGS;
            rebuildInputs();
        }
        return true;
    }

    static String gameDisplayName(String game) {
        if ("chess".equals(game)) {
            return "中国象棋";
        }
        if ("gomoku".equals(game)) {
            return "五子棋";
        }
        if ("go".equals(game)) {
            return "围棋";
        }
        if ("dou_dizhu".equals(game)) {
            return "斗地主";
        }
        if ("ludo".equals(game)) {
            return "飞行棋";
        }
        return "棋类对局";
    }

    /**
     * Anything not listed, including "ludo" and null, falls back to 7, though gameDisplayName does
     * name "ludo".
     */
    static int gameAppId(String game) {
        if ("chess".equals(game)) {
            return 7;
        }
        if ("gomoku".equals(game)) {
            return 8;
        }
        if ("go".equals(game)) {
            return GO_APP;
        }
        if ("dou_dizhu".equals(game)) {
            return DOU_DIZHU_APP;
        }
        return 7;
    }

    /**
     * Any non-zero cell counts, whichever side it belongs to.
     */
    private static int countStones(int[] board) {
        int count = 0;
        for (int value : board) {
            if (value != 0) {
                count++;
            }
        }
        return count;
    }

    private void ccBellTile(GuiGraphics g, int cx, int cy, float a) {
        int bg = withAlpha(PhoneTheme.ccOffTile(), a);
        roundedRect(g, cx - 14, cy - 14, cx + 14, cy + 14, 14, bg);
        int color = withAlpha(PhoneTheme.ccOffIcon(), a);
        // Bell shape: top, body, rim and clapper
        g.fill(cx - 6, cy - 6, cx + 6, cy - 4, color);
        g.fill(cx - 7, cy - 4, cx + 7, cy + 2, color);
        g.fill(cx - 8, cy + 2, cx + 8, cy + 4, color);
        g.fill(cx - 2, cy + 5, cx + 2, cy + 7, color);
        // The badge shows only with unread notes and caps its text at "9+".
        if (PhoneNotificationCenter.unread > 0) {
            int red = withAlpha(-47814, a);
            roundedRect(g, cx + 3, cy - 12, cx + 11, cy - 4, 4, red);
            drawCenteredScaled(g,
                    PhoneNotificationCenter.unread > 9 ? "9+" : Integer.toString(PhoneNotificationCenter.unread),
                    cx + 7, cy - 11, 0.44F, withAlpha(-1, a));
        }
        drawCenteredScaled(g, text("通知", "Alerts"), cx, cy + 12, 0.4F, withAlpha(PhoneTheme.text2(), a));
    }

    /**
     * Only one capture may be pending: a second tap still plays the sound and changes the notice
     * but queues nothing. The screen is closed so the phone interface is hidden before the shot,
     * and the current page is stored as the capture's return page.
     */
    private void capturePhoto() {
        uiSound(SoundEvents.TRIPWIRE_CLICK_ON, 1.35F, 0.7F);
        cameraNotice = "正在对焦并隐藏手机界面…";
        // With no player, nothing is queued and the screen stays open.
        if (minecraft.player != null && pendingCameraCapture == null) {
            pendingCameraCapture = new CameraCapture(minecraft.player.getUUID(), page);
            pendingCameraCaptureTicks = 3;
            minecraft.setScreen(null);
        }
    }

    /**
     * Runs a countdown and captures only on the tick it reaches zero. The state is static because
     * the phone screen is closed while waiting, so the game view is what gets captured.
     */
    static void tickPendingCameraCapture() {
        if (pendingCameraCaptureTicks <= 0) return;
        pendingCameraCaptureTicks--;
        if (pendingCameraCaptureTicks > 0) return;

        // The countdown has run out: capture the frame if the same player is still in game with no screen open.
        Minecraft client = Minecraft.getInstance();
        CameraCapture capture = pendingCameraCapture;
        // Drop the capture if the player changed or any screen reopened. Otherwise the shot would
        // show a GUI or belong to another session.
        if (capture == null || client.player == null
                || !capture.player().equals(client.player.getUUID())
                || client.screen != null) {
            pendingCameraCapture = null;
            return;
        }
        // The timestamp only resolves to seconds, so eight characters of a random UUID keep two
        // captures in the same second from overwriting each other.
        String filename = "phone_" + LocalDateTime.now().format(CAPTURE_FORMAT)
                + "_" + UUID.randomUUID().toString().substring(0, 8) + ".png";
        Path folder = PhonePhotoStudio.photosFolder();
        NativeImage screenshot;
        try {
            // The framebuffer is read on the client thread. Only the file write is moved off it
            // below.
            screenshot = Screenshot.takeScreenshot(client.getMainRenderTarget());
        } catch (RuntimeException exception) {
            finishCameraCapture(client, false);
            return;
        }

        Util.ioPool().execute(() -> {
            boolean saved = false;
            // try-with-resources closes the native image whether or not the write succeeds.
            try (NativeImage image = screenshot) {
                Files.createDirectories(folder);
                screenshot.writeToFile(folder.resolve(filename));
                saved = true;
            } catch (IOException | RuntimeException ignored) {
            }
            boolean success = saved;
            // Static fields and screens are touched only on the client thread, so the result is
            // posted back there.
            client.execute(() -> {
                if (success) PhoneWechatApp.lastScreenshot = filename;
                finishCameraCapture(client, success);
            });
        });
    }

    private static void finishCameraCapture(Minecraft client, boolean saved) {
        cameraNotice = saved ? text("照片已存入相册", "Saved to Photos") : text("照片保存失败", "Could not save photo");
        CameraCapture capture = pendingCameraCapture;
        pendingCameraCapture = null;
        if (saved) PhonePhotoStudio.photosLoaded = false;
        // The phone is reopened on its return page only for the same player with no other screen
        // open. The notice and gallery reload apply either way.
        if (capture == null || client.player == null
                || !capture.player().equals(client.player.getUUID())
                || client.screen != null) return;
        PhoneScreen screen = new PhoneScreen();
        screen.page = capture.returnPage();
        if (saved) cameraThumbStarted = Util.getMillis();
        client.setScreen(screen);
    }


    private void openChromium(String url, String title) {
        page = Page.HOME;
        appTransitionActive = false;
        clearWidgets();
        minecraft.setScreen(new PhoneChromiumBrowserScreen(this, url, title));
    }

    private void gameClick(String game, double mx, double my) {
        if ("gomoku".equals(game) && !isRemoteGame(game)
                && my >= 329.0 && my <= 355.0 && mx >= 146.0) {
            PhoneChessGame.toggleGomokuAi(this);
            return;
        }
        if (my >= 91.0 && my < 112.0 && mx >= 18.0 && mx < 252.0) {
            if (isRemoteGame(game)) {
                return;
            }
            // Title row: the left part opens the invite picker, the right part invites the chosen opponent.
            List<String> online = onlineOpponents();
            // The left part, or the right part when nobody else is online, opens the picker.
            // Presses between 112 and 120 do nothing.
            if (mx < 112.0 || (mx >= 120.0 && online.isEmpty())) {
                openInvitePicker(game);
            } else if (mx >= 120.0) {
                // floorMod keeps a stale index in range and treats -1 as the first player: index 5
                // with 3 players online picks 2.
                int chosen = Math.floorMod(opponentIndex < 0 ? 0 : opponentIndex, online.size());
                inviteSpecificPlayer(game, online.get(chosen));
            }
            return;
        }
        // Bottom action bar: three buttons when stats are tracked, otherwise two.
        if (my >= 389.0 && my <= 425.0) {
            // With stats tracked, the bar splits at 104 and 164 into reset, stats and leave.
            // Otherwise it splits once at 122.
            if (PhoneGameStats.tracked(game)) {
                if (mx <= 104.0) resetGame(game);
                else if (mx <= 164.0) PhoneGameStats.toggle(game);
                else { if (isRemoteGame(game)) sendAction("leave", game, "", 0, 0, 0, 0); else { page = Page.HOME; } }
            } else if (mx <= 122.0) resetGame(game);
            else { if (isRemoteGame(game)) sendAction("leave", game, "", 0, 0, 0, 0); else { page = Page.HOME; } }
            return;
        }
        if ("chess".equals(game)) {
            PhoneChessGame.chessBoardClick(this, mx, my);
        } else if ("gomoku".equals(game)) {
            PhoneChessGame.gomokuBoardClick(this, mx, my);
        } else if ("go".equals(game)) {
            PhoneChessGame.goBoardClick(this, mx, my);
        } else {
            PhoneChessGame.ludoBoardClick(this, mx, my);
        }
    }

    /**
     * Excludes the player's own name and sorts case-insensitively, so a given opponentIndex refers
     * to the same player while the list is unchanged. Returns an empty list when not connected.
     */
    private List<String> onlineOpponents() {
        if (minecraft.getConnection() == null || minecraft.player == null) return List.of();
        String self = minecraft.player.getGameProfile().getName();
        List<String> names = new ArrayList<>();
        for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
            String name = info.getProfile().getName();
            if (!name.equals(self)) names.add(name);
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    void resetGame(String game) {
        PhoneChessGame.selectedChessX = -1;
        PhoneChessGame.selectedChessY = -1;
        // A remote reset is only requested from the server. The local boards stay untouched, but
        // the chess selection above is cleared in both cases.
        if (isRemoteGame(game)) {
            sendAction("reset", game, "", 0, 0, 0, 0);
            return;
        }
        if ("chess".equals(game)) {
            PhoneChessGame.chessBoard = PhoneGameRules.newChessBoard();
            PhoneChessGame.localChessTurn = 1;
        } else if ("gomoku".equals(game)) {
            PhoneChessGame.gomokuBoard = PhoneGameRules.newGomokuBoard();
            PhoneChessGame.localGomokuTurn = 1;
        } else if ("go".equals(game)) {
            PhoneChessGame.goBoard = PhoneGameRules.newGoBoard();
            PhoneChessGame.localGoTurn = 1;
        } else {
            PhoneChessGame.ludoBoard = PhoneGameRules.newLudoBoard();
            PhoneChessGame.localLudoTurn = 1;
        }

        gameNotice = "棋盘已重置";
    }

    private void acceptInvite() {
        String game = incomingInviteGame;
        String inviter = incomingInvitePlayer;
        // Installs the invited game first so its page is available, and persists that before
        // joining.
        if ("chess".equals(game)) chessInstalled = true;
        else if ("gomoku".equals(game)) gomokuInstalled = true;
        else if ("ludo".equals(game)) ludoInstalled = true;
        else if ("go".equals(game)) goInstalled = true;
        else if ("dou_dizhu".equals(game)) douDizhuInstalled = true;
        saveLocalState();

        incomingInviteGame = "";
        incomingInvitePlayer = "";
        page = gamePage(game);
        sendAction("accept", game, inviter, 0, 0, 0, 0);
        gameNotice = "正在加入联机对局…";
        transitionTicks = 8;
        rebuildInputs();
    }

    private void declineInvite() {
        String game = incomingInviteGame;
        incomingInviteGame = "";
        incomingInvitePlayer = "";
        sendAction("decline", game, "", 0, 0, 0, 0);
        gameNotice = "已拒绝邀请";
        rebuildInputs();
    }

    static void sendAction(String action, String game, String target, int first, int second, int third, int fourth) {
        PacketDistributor.sendToServer(new PhoneGameActionPayload(action, game, target, first, second, third, fourth));
    }

    boolean isRemoteGame(String game) {
        // A remote game also needs a known opponent. Until then the same game plays locally.
        return activeRemoteGame.equals(game) && !gameOpponent.isEmpty();
    }

    int currentTurn(String game) {
        if (isRemoteGame(game)) return remoteTurn;
        if ("chess".equals(game)) return PhoneChessGame.localChessTurn;
        if ("gomoku".equals(game)) return PhoneChessGame.localGomokuTurn;
        if ("go".equals(game)) return PhoneChessGame.localGoTurn;
        return PhoneChessGame.localLudoTurn;
    }

    String chessSideName(int side) { return side > 0 ? "红方" : "黑方"; }

    String gomokuSideName(int side) { return side == 1 ? "黑方" : "白方"; }

    String ludoSideName(int side) { return side == 1 ? "红方" : "蓝方"; }

    private static Page gamePage(String game) {
        if ("chess".equals(game)) return Page.CHESS;
        if ("gomoku".equals(game)) return Page.GOMOKU;
        if ("go".equals(game)) return Page.GO;
        if ("dou_dizhu".equals(game)) return Page.DOU_DIZHU;
        return Page.LUDO;
    }

    private void chatClick(double mx, double my) {
        if (minecraft.getConnection() == null || mx < 16.0 || mx >= 254.0 || my < 91.0) {
            return;
        }
        // Rows start at y 91, are 29 pixels apart, and only their top 23 pixels react. At most 8
        // are shown. For example, my 150 gives row 2, with offset 1, which is a hit.
        int row = (int) ((my - 91.0) / 29.0);
        List<PlayerInfo> players = new ArrayList<>(minecraft.getConnection().getOnlinePlayers());
        if (row < Math.min(8, players.size()) && (my - 91.0) % 29.0 < 23.0) {
            rememberedTarget = players.get(row).getProfile().getName();
        }
    }

    private void calculatorClick(double mx, double my) {
        if (mx < CALC_LEFT || my < CALC_TOP) return;
        double localX = mx - CALC_LEFT;
        double localY = my - CALC_TOP;
        // 4×4 grid at (18, 151) with 60×56 cells, of which 53×46 react. For example, (90, 210)
        // gives column 1, row 1, which is key "5".
        int col = (int) (localX / CALC_COL_STEP);
        int row = (int) (localY / CALC_ROW_STEP);
        if (col >= 4 || row >= 4 || localX % CALC_COL_STEP >= CALC_KEY_W || localY % CALC_ROW_STEP >= CALC_KEY_H) return;
        String key = CALCULATOR_KEYS[row * 4 + col];
        if (key.equals("C")) calculator = "0";
        else if (key.equals("=")) calculator = evaluateCalculator(calculator);
        else if ("÷×−+".contains(key)) {
            // An operator is not appended after another one. A leading "0" is kept, so "0+5" is
            // allowed.
            calculator = calculator.endsWith("+") || calculator.endsWith("−")
                    || calculator.endsWith("×") || calculator.endsWith("÷") ? calculator : calculator + key;
        } else {
            // The initial "0" is replaced rather than prefixed.
            calculator = calculator.equals("0") ? key : calculator + key;
        }
    }

    /**
     * Evaluates with an operand stack and an operator stack. Equal precedence pops first, so
     * operators of the same level run left to right: "8−2−1" gives 5, not 7. Any malformed input
     * ends as "错误" rather than an exception.
     */
    private String evaluateCalculator(String expression) {
        try {
            String normalized = expression.replace('×', '*').replace('÷', '/').replace('−', '-');
            if (normalized.isBlank() || !normalized.matches("[0-9+*/.\\- ]+")) return "错误";
            List<Double> values = new ArrayList<>();
            List<Character> operators = new ArrayList<>();
            StringBuilder number = new StringBuilder();
            for (int i = 0; i <= normalized.length(); i++) {
                // A trailing sentinel '+' flushes the last number and forces every pending
                // operator of higher or equal precedence to apply. It is never pushed itself.
                char current = i == normalized.length() ? '+' : normalized.charAt(i);
                if (Character.isDigit(current) || current == '.') {
                    number.append(current);
                    continue;
                }
                if (current == ' ') continue;
                // A leading minus starts a negative first number, such as a previous result.
                if (number.isEmpty() && current == '-' && values.isEmpty() && operators.isEmpty()) {
                    number.append(current);
                    continue;
                }
                // Two operators in a row or a trailing operator reach an operator with no digits
                // collected, so they give "错误".
                if (number.isEmpty()) return "错误";
                // A number such as "1.2.3" makes parseDouble throw, which the catch below turns
                // into "错误".
                values.add(Double.parseDouble(number.toString()));
                number.setLength(0);
                while (!operators.isEmpty() && precedence(operators.get(operators.size() - 1)) >= precedence(current)) {
                    applyCalculatorOperator(values, operators.remove(operators.size() - 1));
                }
                if (i < normalized.length()) operators.add(current);
            }
            while (!operators.isEmpty()) applyCalculatorOperator(values, operators.remove(operators.size() - 1));
            if (values.size() != 1 || !Double.isFinite(values.get(0))) return "错误";
            double result = values.get(0);
            // Results within 1e-6 of a whole number and inside the long range print as integers.
            // Others print with six decimals and trailing zeros trimmed, e.g. 1÷4 gives
            // "0.250000", then "0.25".
            return Math.abs(result - Math.rint(result)) < 1.0E-6 && Math.abs(result) < Long.MAX_VALUE
                    ? Long.toString(Math.round(result))
                    : String.format(Locale.ROOT, "%.6f", result).replaceAll("0+$", "").replaceAll("\\.$", "");
        } catch (RuntimeException ignored) {
            return "错误";
        }
    }

    private int precedence(char operator) {
        return operator == '*' || operator == '/' ? 2 : 1;
    }

    private void applyCalculatorOperator(List<Double> values, char operator) {
        if (values.size() < 2) throw new IllegalArgumentException();
        double right = values.remove(values.size() - 1);
        double left = values.remove(values.size() - 1);
        values.add(switch (operator) {
            case '+' -> left + right;
            case '-' -> left - right;
            case '*' -> left * right;
            // Division by zero yields NaN, which the finiteness check then reports as "错误".
            case '/' -> right == 0 ? Double.NaN : left / right;
            default -> throw new IllegalArgumentException();
        });
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (setup != null) {
            if (button == 0) {
                double mx = toPhoneX(mouseX);
                double my = toPhoneY(mouseY);
                // setupPressX is NaN when no press was recorded, and any comparison with NaN is
                // false, so such a release never counts as a tap.
                boolean tapped = Math.abs(mx - setupPressX) <= 8.0 && Math.abs(my - setupPressY) <= 8.0;
                setupPressX = Double.NaN;
                if (tapped && inPhone(mouseX, mouseY)) {
                    setup.click(this, mx, my);
                }
            }
            return true;
        }
        double mx = toPhoneX(mouseX);
        double my = toPhoneY(mouseY);
        // The notification shade takes the release unless an invite is waiting.
        if (button == 0 && notificationShade.active() && incomingInviteGame.isEmpty()) {
            notificationShade.release(this, mx, my);
            return true;
        }
        // Right releases are always consumed and end any timed right press.
        if (button == 1) {
            homeRightPressMs = 0L;
            return true;
        }
        if (button == 0 && homeGestureHeld) {
            finishHomeGesture();
            return true;
        }
        if (button == 0 && recentsDragPress) {
            return recentsRelease(mouseX, mouseY);
        }
        if (button == 0 && (ccPulling || ccPanelDragging || ccSliderWhich >= 0)) {
            double releaseY = toPhoneY(mouseY);
            if (ccSliderWhich >= 0) {
                applyCcSlider(ccSliderWhich, toPhoneX(mouseX));
                finishCcSlider();
            } else if (ccPulling) {
                // A short, still press toggles the panel. A pull stays open from 34% onward, while
                // dragging the open panel needs 66% to keep it open.
                boolean tapped = Math.abs(releaseY - ccPressY) < 10.0
                        && Util.getMillis() - ccPressMs < 300L;
                ccPulling = false;
                if (tapped) setControlCenterOpen(ccValue < 0.5F);
                else setControlCenterOpen(ccValue >= 0.34F);
            } else {
                ccPanelDragging = false;
                setControlCenterOpen(ccValue >= 0.66F);
            }
            return true;
        }
        if (button == 0 && recentsOpen) {
            return true;
        }
        if (button == 0 && page == Page.GALLERY && gallery.release(this, mx, my)) {
            return true;
        }
        // Any left release that reaches here ends crop panning.
        if (button == 0) PhonePhotoStudio.cropPanning = false;
        if (button == 0 && page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0) {
            boolean wasDragging = wechatDragging;
            wechatDragging = false;
            // A release after dragging the conversation only saves the scroll, so it is not taken
            // as a tap.
            if (wasDragging) {
                PhoneWechatApp.persistWechatScroll();
                return true;
            }
        }
        if (button == 0 && isLockedPage()) {
            if (page == Page.LOCK && lockPressed) {
                lockPressed = false;
                swipeOffset = 0.0F;
                // A tap must stay within 8 pixels. An upward swipe of more than 42 pixels unlocks
                // regardless of where it started.
                boolean tap = Math.abs(mx - lockPressX) <= 8.0 && Math.abs(my - dragStartY) <= 8.0;
                if (tap && PhoneLockCover.cameraHit(lockPressX, dragStartY)) {
                    page = Page.LOCK_CAMERA;
                    cameraNotice = text("将保存当前游戏画面", "Capture the current game view");
                } else if (dragStartY - my > 42.0
                        || (tap && PhoneLockCover.unlockHit(lockPressX, dragStartY))) {
                    beginUnlock(false);
                }
            }
            return true;
        }
        if (button == 0 && draggingWidget >= 0) {
            if (Math.abs(mx - pressX) <= 8.0 && Math.abs(my - pressY) <= 8.0) {
                // A tap on widget 0 opens its app from the widget's bounds.
                if (draggingWidget == 0) {
                    int[] rect = widgetRect(HOME_WIDGETS.indexOf(0));
                    // The widget is opened from its centre, using its width as the starting size.
                    openApp(4, (rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2, rect[2] - rect[0]);
                }
            } else {
                widgetDragX = (int) mx;
                widgetDragY = (int) my;
                dropWidget(draggingWidget);
            }
            draggingWidget = -1;
            return true;
        }
        if (button == 0 && homeSwiping) {
            // Commit only past an obvious drag, otherwise snap back.
            homeSwiping = false;
            // A swipe must pass 46 pixels to change page. Anything shorter animates back from the
            // current offset.
            if (pageSwipeOffset <= -46.0F && currentPageIndex < pageCount() - 1) {
                slideToPage(currentPageIndex + 1);
            } else if (pageSwipeOffset >= 46.0F && currentPageIndex > 0) {
                slideToPage(currentPageIndex - 1);
            } else {
                pageSlideFromOffset = pageSwipeOffset;
                pageSlideStartedAt = Util.getMillis();
            }
            return true;
        }
        if (button == 0 && dockPressedSlot >= 0) {
            int slot = dockPressedSlot;
            dockPressedSlot = -1;
            // A dock app opens only if the release lands on the slot that was pressed.
            if (page == Page.HOME && dockHit(mx, my) == slot) {
                openApp(DOCK_APPS[slot], dockIconCenterX(slot), dockIconCenterY(), DOCK_ICON_SIZE);
            }
            return true;
        }
        if (button == 0 && draggingApp >= 0) {
            int app = draggingApp;
            // App drags use a 10-pixel slop. Releases within 22 pixels of either side move the app
            // to the adjacent desktop.
            boolean moved = Math.abs(mx - pressX) > 10.0 || Math.abs(my - pressY) > 10.0;
            if (moved && (mx <= HOME_EDGE_DROP || mx >= 248.0)) {
                // Dropped past the edge moves the app to the next/previous desktop.
                moveAppToAdjacentPage(app, mx >= 248.0);
            } else if (moved) {
                reorderHomeApp(app, mx, my);
            } else {
                openApp(app, pressX, pressY, HOME_ICON_SIZE);
            }
            draggingApp = -1;
            draggingSlot = -1;
            return true;
        }
        if (button == 0 && page == Page.STORE) {
            // A store row opens only when it was not scrolled, moved less than 8 pixels
            // vertically, and was released on the same row.
            if (!storeDragging && storePressedIndex >= 0 && Math.abs(my - storePressedY) < 8.0 && storeRowAt(mx, my) == storePressedIndex) {
                storeClick(mx, my);
            }
            storePressedIndex = -1;
            storeDragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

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
            double my = toPhoneY(mouseY);
            // A 190px pull covers the full 0 to 1 range. For example, 95px below the start gives
            // 0.5. The panel drag adds the same ratio to the value it started from.
            if (ccPulling) { ccValue = ccTarget = clamp01((float) ((my - ccPullStartY) / 190.0)); return true; }
            if (ccPanelDragging) { ccValue = ccTarget = clamp01(ccPanelDragBase + (float) ((my - ccPanelDragStartY) / 190.0)); return true; }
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
        int rows = pageCapacity(currentPageIndex) / PAGE_COLUMNS;
        int row = Math.max(0, Math.min(rows - 1, (int) Math.round((my - firstIconCenterY) / HOME_ROW_STEP)));
        int targetSlot = row * PAGE_COLUMNS + col;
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
            if (HOME_PAGES.size() >= MAX_HOME_PAGES) {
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
        while (page.size() > PAGE_CAPACITY) {
            java.util.List<Integer> target = null;
            for (int i = widgetsPage + 1; i < HOME_PAGES.size(); i++) {
                if (HOME_PAGES.get(i).size() < pageCapacity(i)) {
                    target = HOME_PAGES.get(i);
                    break;
                }
            }
            if (target == null) {
                if (HOME_PAGES.size() >= MAX_HOME_PAGES) return;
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
        if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0 && inPhone(mouseX, mouseY) && toPhoneY(mouseY) >= WECHAT_VIEWPORT_TOP && toPhoneY(mouseY) <= WECHAT_VIEWPORT_BOTTOM) {
            // A negative stored scroll is read as the largest scroll, so the first wheel step
            // starts from the bottom of the conversation.
            int current = PhoneWechatApp.wechatMessageScroll < 0 ? PhoneWechatApp.wechatMaxScroll(this) : PhoneWechatApp.wechatMessageScroll;
            // One wheel notch scrolls 28px.
            PhoneWechatApp.setWechatMessageScroll(this, current - (int) Math.round(verticalAmount * 28.0));
            PhoneWechatApp.scheduleWechatScrollPersist();
            return true;
        }
        if (page == Page.STORE && inPhone(mouseX, mouseY) && toPhoneY(mouseY) >= 82 && toPhoneY(mouseY) <= STORE_LIST_BOTTOM) {
            setStoreScroll(storeScroll - (int) Math.round(verticalAmount * 28.0));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private int storeRowTop(int index) { return STORE_FIRST_ROW + index * STORE_ROW_STEP - storeScroll; }
    private int storeRowAt(double x, double y) {
        if (x < 16 || x >= 254 || y < STORE_LIST_TOP || y >= STORE_LIST_BOTTOM) return -1;
        double rowOffset = y - storeRowTop(0);
        if (rowOffset < 0) return -1;
        int index = (int) (rowOffset / STORE_ROW_STEP);
        // Rows sit 54px apart but are 51px tall, so the 3px gap below each row hits no entry. With
        // storeScroll 0, y 146 falls in row 0's gap (146 is not below 94 + 51) and returns -1,
        // while y 148 is row 1.
        return index < storeEntryCount() && y < storeRowTop(index) + STORE_ROW_HEIGHT ? index : -1;
    }
    private static int maxStoreScroll() {
        // The list ends at 94 + count * 54 and the viewport ends at 404. Five entries (ending at
        // 364) give 0, six give 14, and eight give 122.
        return Math.max(0, STORE_FIRST_ROW + storeEntryCount() * STORE_ROW_STEP - STORE_LIST_BOTTOM);
    }
    private void setStoreScroll(int value) {
        storeScroll = Math.max(0, Math.min(maxStoreScroll(), value));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While setup is running, it takes every key before any other handling.
        if (setup != null) { setup.key(this, keyCode); return true; }
        // Locked pages consume every key. Esc on the passcode page returns to the lock screen
        // instead of closing.
        if (isLockedPage()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { if (page == Page.LOCK) onClose(); else lockForOpen(); }
            else if (page == Page.LOCK && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) beginUnlock(false);
            else if (page == Page.PASSCODE && keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9 && entered.length() < 4) { entered += Character.toString((char)keyCode); if (entered.length() == 4) verifyPassword(); }
            return true;
        }
        // The open notification shade swallows keys unless an invite is pending. A pending invite
        // must stay reachable by Esc.
        if (notificationShade.active() && incomingInviteGame.isEmpty()) { if (keyCode == GLFW.GLFW_KEY_ESCAPE) notificationShade.close(); return true; }
        if (page == Page.SEARCH && !recentsOpen && !ccInteractive() && incomingInviteGame.isEmpty() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            List<SearchDestination> results = homeSearchResults();
            if (!results.isEmpty()) openSearchDestination(results.getFirst(), 0);
            return true;
        }
        if (page == Page.WALLPAPER && wallpaperPreview >= 0 && !recentsOpen && !ccInteractive() && incomingInviteGame.isEmpty()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) wallpaperPreview = -1;
            else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) applyWallpaperPreview();
            return true;
        }
        // 从相册进入的裁剪页按 Esc 返回上一页。
        if (page == Page.PHOTO_CROP && keyCode == GLFW.GLFW_KEY_ESCAPE
                && PhonePhotoStudio.photoReturnPage == Page.GALLERY
                && !recentsOpen && !ccInteractive() && incomingInviteGame.isEmpty()) {
            navigateBackFromPage();
            return true;
        }
        if (page == Page.GALLERY && !recentsOpen && !ccInteractive() && incomingInviteGame.isEmpty()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                gallery.back(this);
                return true;
            }
            if (!appCloseActive && (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT)
                    && gallery.step(this, keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 1)) return true;
        }
        // This Esc chain is ordered: control center, recents, overlays, then landscape games, then
        // invite, picker and page back.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && ccInteractive()) { setControlCenterOpen(false); return true; }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && recentsOpen) { closeRecents(); return true; }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // The timers are cleared so that an Esc that only closed an overlay does not count as
            // the first of a double press.
            if (landscapeInvitePickerOpen()) { closeInvitePicker(); lastChessEscapeMillis = 0L; lastDizhuEscapeMillis = 0L; return true; }
            if (PhoneGameStats.openGame != null) { PhoneGameStats.close(); lastChessEscapeMillis = 0L; lastDizhuEscapeMillis = 0L; return true; }
            if (goLandscape) {
                long now = Util.getMillis();
                // Esc must be pressed twice within 500 ms to leave a landscape game. Go and chess
                // share lastChessEscapeMillis. A first press only records the time and shows the
                // hint.
                if (now - lastChessEscapeMillis <= 500L) {
                    lastChessEscapeMillis = 0L;
                    if (isRemoteGame("go")) sendAction("leave", "go", "", 0, 0, 0, 0);
                    goLandscape = false;
                    page = Page.HOME;
                    rebuildInputs();
                } else {
                    lastChessEscapeMillis = now;
                    gameNotice = "再次按 Esc 返回手机界面";
                }
                return true;
            }
            if (chessLandscape) {
                long now = Util.getMillis();
                if (now - lastChessEscapeMillis <= 500L) {
                    lastChessEscapeMillis = 0L;
                    if (isRemoteGame("chess")) sendAction("leave", "chess", "", 0, 0, 0, 0);
                    chessLandscape = false;
                    page = Page.HOME;
                    rebuildInputs();
                } else {
                    lastChessEscapeMillis = now;
                    gameNotice = "再次按 Esc 返回手机界面";
                }
                return true;
            }
            if (page == Page.DOU_DIZHU) {
                long now = Util.getMillis();
                if (now - lastDizhuEscapeMillis <= 500L) {
                    lastDizhuEscapeMillis = 0L;
                    // Dou Dizhu always sends leave. Go and chess send it only for remote games.
                    sendAction("leave", "dou_dizhu", "", 0, 0, 0, 0);
                    dizhuLandscape = false;
                    page = Page.HOME;
                    rebuildInputs();
                } else {
                    lastDizhuEscapeMillis = now;
                    PhoneDizhuGame.dizhuNotice = "再次按 Esc 返回手机界面";
                }
                return true;
            }
            if (!incomingInviteGame.isEmpty()) declineInvite();
            else if (invitePickerOpen()) closeInvitePicker();
            else if (page == Page.HOME || page == Page.LOCK) onClose(); else navigateBackFromPage();
            return true;
        }
        if (page == Page.CHAT && keyCode == GLFW.GLFW_KEY_ENTER && chatBox != null && !chatBox.getValue().isBlank() && !rememberedTarget.isBlank() && minecraft.getConnection() != null) {
            // 发送前校验网络
            if (!phoneHasNetwork()) { showToast(text("无网络：请打开 Wi-Fi 或蜂窝数据", "No network")); return true; }
            PacketDistributor.sendToServer(new PhoneChatActionPayload(rememberedTarget, chatBox.getValue()));
            rememberedMessage = "";
            chatBox.setValue("");
            return true;
        }
        if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatConversation >= 0 && wechatBox != null && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && !wechatBox.getValue().isBlank()) {
            PhoneWechatApp.sendWechatMessage(this);
            return true;
        }
        if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatTab == 2 && momentsBox != null && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && !momentsBox.getValue().isBlank()) {
            PhoneWechatApp.postMoment(this);
            return true;
        }
        if (page == Page.WECHAT_LOGIN && PhoneWechatApp.wechatTab == 1 && PhoneWechatApp.wechatCreatingChannel && channelNameBox != null && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && !channelNameBox.getValue().isBlank()) {
            PhoneWechatApp.createWechatChannel(this, PhoneWechatApp.wechatChannelName);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void tick() {
        super.tick();
        if (shakeTicks > 0) shakeTicks--;
        if (transitionTicks > 0) transitionTicks--;
        updateRecentsAnimation();
        // Reduced motion and low power finish the close animation on the next tick instead of
        // waiting 260 ms.
        if (appCloseActive && (reduceMotion || lowPowerMode || Util.getMillis() - appCloseStartedAt >= APP_CLOSE_MILLIS)) finishAppClose();
        // trackedPage is static, so a reopened screen on the same page is not recorded again.
        if (page != trackedPage) { trackedPage = page; trackRecentPage(page); }
        // Walk backwards so that removing an entry does not shift entries still to be checked.
        for (int i = RECENTS.size() - 1; i >= 0; i--) if (!homeAppAvailable(RECENTS.get(i).app)) RECENTS.remove(i);
        // Keep the scroll position within the last recent entry. With 0 or 1 entries it pins to 0.
        if (recentsScroll > Math.max(0, RECENTS.size() - 1)) recentsScroll = recentsScrollTarget = Math.max(0, RECENTS.size() - 1);

        // 跨应用转场完成后再真正切换内容。
        if (appTransitionActive && Util.getMillis() - appTransitionStartedAt >= APP_TRANSITION_MILLIS) {
            appTransitionActive = false;
            if (page == Page.EDGE) {
                minecraft.setScreen(new PhoneChromiumBrowserScreen(this, "https://www.bing.com/", "浏览器"));
                return;
            }
            if (page == Page.SHARED_BROWSING) {
                minecraft.setScreen(new PhoneSharedBrowserScreen(this));
                return;
            }
            rebuildInputs();
        }
        // 交换动画结束后清理状态。
        if (swapAnimationStartedAt != 0L && Util.getMillis() - swapAnimationStartedAt >= APP_SWAP_MILLIS) { swapAnimationStartedAt = 0L; swapAppA = -1; swapAppB = -1; swapFromSlot = -1; swapToSlot = -1; }
        if (rippleTicks > 0) rippleTicks--;
        if (chatBox != null) rememberedMessage = chatBox.getValue();
        PhoneWechatApp.flushWechatScrollPersist();
    }

    /**
     * Coming back from a browser screen always lands on home with no pending transition. Widgets
     * are cleared for the rebuild.
     */
    void restoreAfterBrowser() {
        page = Page.HOME;
        appTransitionActive = false;
        transitionTicks = 5;
        clearWidgets();
    }

    @Override
    public void removed() {
        gallery.reset(this);
        // The crop source is released only when the screen goes away while still on the crop page.
        if (page == Page.PHOTO_CROP) PhonePhotoStudio.releaseCropSource();
        super.removed();
    }

    @Override
    public void onClose() {
        PhoneWechatApp.wechatScrollFlushAt = 0L;
        saveLocalState();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the phone is open.
        return false;
    }

    static void loadLocalState() {
        if (settingsLoaded) return;
        // The flag is set before reading, so a failed or partial read is not retried in this
        // session.
        settingsLoaded = true;
        Path path = settingsPath();
        // With no settings file, only the home pages are initialised. Every other setting keeps
        // its field default.
        if (!Files.isRegularFile(path)) {
            loadHomePages("");
            reconcileHomePages();
            return;
        }
        Properties values = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            values.load(reader);
            chessInstalled = Boolean.parseBoolean(values.getProperty("chessInstalled", "false"));
            gomokuInstalled = Boolean.parseBoolean(values.getProperty("gomokuInstalled", "false"));
            wechatInstalled = Boolean.parseBoolean(values.getProperty("wechatInstalled", "false"));
            ludoInstalled = Boolean.parseBoolean(values.getProperty("ludoInstalled", "false"));
            edgeInstalled = Boolean.parseBoolean(values.getProperty("edgeInstalled", "false"));
            goInstalled = Boolean.parseBoolean(values.getProperty("goInstalled", "false"));
            douDizhuInstalled = Boolean.parseBoolean(values.getProperty("douDizhuInstalled", "false"));
            sharedBrowserInstalled = Boolean.parseBoolean(values.getProperty("sharedBrowserInstalled", "false"));
            // 字体设置：优先按键名读取，其次迁移旧版的数字编号。
            String fontKey = values.getProperty("selectedFont3", "").strip();
            int byKey = fontKeyIndex(fontKey);
            if (byKey >= 0) {
                // A resolved key of 0 is still replaced by 5 until glassStyleSeen is true.
                selectedFont = byKey == 0 && !Boolean.parseBoolean(values.getProperty("glassStyleSeen", "false")) ? DEFAULT_FONT : byKey;
            } else {
                String fontNew = values.getProperty("selectedFont2", "");
                if (!fontNew.isEmpty()) {
                    // Old selectedFont2 values are read modulo 4: 0 becomes 1, 1 becomes 2, 3
                    // becomes 4, and 2 becomes 5. An unparsable value falls back to 2 and so also
                    // becomes 5.
                    selectedFont = switch (Math.floorMod(parseIntOrDefault(fontNew, 2), 4)) {
                        case 0 -> 1;
                        case 1 -> 2;
                        case 3 -> 4;
                        default -> 5;
                    };
                } else if (Boolean.parseBoolean(values.getProperty("fontWenkaiMigrated", "false"))) {
                    // Only used after fontWenkaiMigrated. The stored number is wrapped into 0..4,
                    // so 7 becomes 2.
                    selectedFont = Math.floorMod(parseIntOrDefault(values.getProperty("selectedFont", "3"), 3), 5);
                } else {
                    selectedFont = DEFAULT_FONT;
                }
            }
            // Font 3 is not kept until clearFontStyleSeen is recorded; until then it becomes 5.
            if (selectedFont == WENKAI_INDEX && !Boolean.parseBoolean(values.getProperty("clearFontStyleSeen", "false"))) selectedFont = DEFAULT_FONT;
            password = values.getProperty("password", "");
            try {
                // A missing key gives an empty string, which UUID.fromString rejects, so the owner
                // becomes null.
                legacySettingsOwner = UUID.fromString(values.getProperty("legacySettingsOwner", ""));
            } catch (IllegalArgumentException ignored) {
                legacySettingsOwner = null;
            }
            virtualAccountName = values.getProperty("virtualAccountName", "").strip();
            virtualAccountSalt = values.getProperty("virtualAccountSalt", "");
            virtualAccountPinHash = values.getProperty("virtualAccountPinHash", "");
            virtualAccountSignedIn = Boolean.parseBoolean(values.getProperty("virtualAccountSignedIn", "false"));
            airplaneMode = Boolean.parseBoolean(values.getProperty("airplaneMode", "false"));
            wifiEnabled = Boolean.parseBoolean(values.getProperty("wifiEnabled", "true"));
            bluetoothEnabled = Boolean.parseBoolean(values.getProperty("bluetoothEnabled", "true"));
            cellularEnabled = Boolean.parseBoolean(values.getProperty("cellularEnabled", "true"));
            hotspotEnabled = Boolean.parseBoolean(values.getProperty("hotspotEnabled", "false"));
            largeText = Boolean.parseBoolean(values.getProperty("largeText", "false"));
            PhoneTheme.highContrastText = Boolean.parseBoolean(values.getProperty("highContrastText", "true"));
            homeClockWidget = Boolean.parseBoolean(values.getProperty("homeClockWidget", "false"));
            reduceMotion = Boolean.parseBoolean(values.getProperty("reduceMotion", "false"));
            standbyDisplay = Boolean.parseBoolean(values.getProperty("standbyDisplay", "true"));
            lowPowerMode = Boolean.parseBoolean(values.getProperty("lowPowerMode", "false"));
            PhoneTheme.dark = Boolean.parseBoolean(values.getProperty("darkMode", "false"));
            // Brightness is stored as a percent and clamped to 0.35..1.0. 60 gives 0.6, 10 gives
            // 0.35, and 150 gives 1.0.
            screenBrightness = Math.max(0.35F, Math.min(1.0F, parseIntOrDefault(values.getProperty("screenBrightness", "100"), 100) / 100.0F));
            rotationLocked = Boolean.parseBoolean(values.getProperty("rotationLocked", "false"));
            silentMode = Boolean.parseBoolean(values.getProperty("silentMode", "false"));
            flashlightOn = Boolean.parseBoolean(values.getProperty("flashlightOn", "false"));
            // Any positive stored mode becomes 1. Zero, negative or unparsable values become 0.
            airDropMode = parseIntOrDefault(values.getProperty("airDropMode", "0"), 0) > 0 ? 1 : 0;
            PhoneMusicPlayer.mediaVolume = Math.max(0.0F, Math.min(1.0F, parseIntOrDefault(values.getProperty("mediaVolume", "80"), 80) / 100.0F));
            // Media mute always follows silent mode after loading, whatever was saved.
            PhoneMusicPlayer.mediaMuted = silentMode;
            englishLanguage = Boolean.parseBoolean(values.getProperty("englishLanguage", "false"));
            PhoneWechatApp.wechatNick = values.getProperty("wechatNick", "").strip();
            wallpaperIndex = Math.max(0, parseIntOrDefault(values.getProperty("wallpaper", "0"), 0));
            // 旧版壁纸编号整体后移 3 位。
            if (values.containsKey("wallpaper") && !Boolean.parseBoolean(values.getProperty("wallpaperCollection2", "false"))) {
                // Legacy wallpaper numbers move up by 3 unless wallpaperCollection2 is set; a
                // stored 2 becomes 5. The min() caps at Integer.MAX_VALUE minus 3, so adding 3
                // cannot overflow.
                wallpaperIndex = Math.min(wallpaperIndex, 2147483644) + 3;
            }
            // A non-empty passcode that is not exactly four digits is replaced with 1234. An empty
            // value is left as is.
            if (!password.matches("[0-9]{4}") && !password.isEmpty()) password = "1234";
            // If the stored account fails validation, all of its fields are cleared together, so
            // no half account remains.
            if (!validStoredVirtualAccount()) {
                virtualAccountName = "";
                virtualAccountSalt = "";
                virtualAccountPinHash = "";
                virtualAccountSignedIn = false;
            } else if (!hasVirtualAccount()) {
                virtualAccountSignedIn = false;
            }
            loadHomeOrder(values.getProperty("homeOrder", ""));
            PhoneWechatApp.loadWechatFriends(values.getProperty("wechatFriends", ""));
            PhoneWechatApp.loadWechatChannels(values.getProperty("wechatChannels", ""));
            PhoneWechatApp.loadWechatHistory(values.getProperty("wechatHistory", ""));
            PhoneWechatApp.loadWechatScrolls(values.getProperty("wechatScrolls", ""));
            PhoneWechatApp.wechatLastOpenConv = PhoneWechatApp.decodeWechatLastOpen(values.getProperty("wechatLastOpen", ""));
            PhoneWechatApp.loadGroupAvatars(values.getProperty("groupAvatars", ""));
            loadLocalWorkshopApps(values.getProperty("workshopApps", ""));
            loadInstalledWorkshopApps(values.getProperty("installedWorkshopApps", ""));
            loadHomePages(values.getProperty("homePages", ""));
            PhoneAlarms.decode(values.getProperty("alarms", ""));
            PhoneGameStats.decode(values.getProperty("gameStats", ""));
            // Track file names cannot hold '/', so it separates the favourites.
            favorites.clear();
            for (String name : values.getProperty("musicFavorites", "").split("/")) if (!name.isEmpty()) favorites.add(name);
            PhoneChessGame.gomokuVsAi = Boolean.parseBoolean(values.getProperty("gomokuVsAi", "false"));
            loadHomeWidgets(values.getProperty("homeWidgets", ""));
            // The widget page is clamped to 0..7.
            widgetsPage = Math.max(0, Math.min(7, parseIntOrDefault(values.getProperty("homeWidgetsPage", "0"), 0)));
            reconcileHomePages();
        } catch (IOException ignored) {
            gameNotice = "本地手机设置读取失败，将使用默认值";
        }
    }

    /**
     * Entries are written as name~description~author and joined by '|'. Any '|' or '~' inside a
     * field becomes a space, so splitting restores the same three fields.
     */
    private static String encodeLocalWorkshopApps() {
        StringBuilder encoded = new StringBuilder();
        for (WorkshopApp app : WORKSHOP_APPS) {
            if (encoded.length() > 0) encoded.append('|');
            // Fields pass through trimWorkshopText with limits 24, 90 and 24, the same limits used
            // when loading.
            encoded.append(trimWorkshopText(app.name, 24).replace('|', ' ').replace('~', ' ')).append('~')
                    .append(trimWorkshopText(app.description, 90).replace('|', ' ').replace('~', ' ')).append('~')
                    .append(trimWorkshopText(app.author, 24).replace('|', ' ').replace('~', ' '));
        }
        return encoded.toString();
    }

    private static void loadLocalWorkshopApps(String encoded) {
        // Blank input keeps the current list. Only non-blank input replaces it.
        if (encoded == null || encoded.isBlank()) return;
        WORKSHOP_APPS.clear();
        // The -1 limit keeps empty trailing entries. They are then dropped because they do not
        // have three non-blank fields.
        for (String entry : encoded.split("\\|", -1)) {
            // With a limit of 3, any extra '~' stays inside the author field instead of adding a
            // fourth field.
            String[] fields = entry.split("~", 3);
            if (fields.length == 3 && !fields[0].isBlank() && !fields[1].isBlank() && !fields[2].isBlank()) {
                WORKSHOP_APPS.add(new WorkshopApp(trimWorkshopText(fields[0], 24), trimWorkshopText(fields[1], 90),
                        trimWorkshopText(fields[2], 24)));
                // At most 32 apps are loaded; later entries are ignored.
                if (WORKSHOP_APPS.size() >= 32) return;
            }
        }
    }

    /**
     * Accepts a comma list of indexes 0–31, matching home ids 1000–1031. Duplicates, out-of-range
     * and non-numeric entries are dropped, and null or blank leaves the list empty.
     */
    private static void loadInstalledWorkshopApps(String encoded) {
        INSTALLED_WORKSHOP_APPS.clear();
        if (encoded == null || encoded.isBlank()) return;
        for (String value : encoded.split(",")) {
            try {
                int index = Integer.parseInt(value.strip());
                if (index >= 0 && index < 32 && !INSTALLED_WORKSHOP_APPS.contains(index)) INSTALLED_WORKSHOP_APPS.add(index);
            } catch (NumberFormatException ignored) {}
        }
    }
    /**
     * Pages are joined with ';' and apps with ','. For example, [[1,2],[],[1000]] becomes
     * "1,2;;1000".
     */
    private static String encodeHomePages() {
        StringBuilder encoded = new StringBuilder();
        for (List<Integer> page : HOME_PAGES) {
            if (encoded.length() > 0) encoded.append(';');
            encoded.append(page.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        return encoded.toString();
    }
    private static void loadHomePages(String encoded) {
        HOME_PAGES.clear();
        if (encoded != null && !encoded.isBlank()) {
            List<Integer> seen = new ArrayList<>();
            // The -1 limit keeps empty page segments, so an empty page still counts as a page. At
            // most 8 pages are read, and any further segments are ignored.
            for (String pagePart : encoded.split(";", -1)) { if (HOME_PAGES.size() >= MAX_HOME_PAGES) break;
                List<Integer> page = new ArrayList<>();
                for (String item : pagePart.split(",")) {
                    try { int app = Integer.parseInt(item.strip());
                        // && binds tighter than ||. Valid ids are 1–17 except 10, or the workshop
                        // range 1000–1031.
                        boolean valid = app >= 1 && app <= 17 && app != 10 || app >= WORKSHOP_APP_BASE && app < 1032;
                        // `seen` spans every page, so an app listed twice stays only on the first
                        // page that names it. Each page holds at most 20 apps.
                        if (valid && !seen.contains(app) && page.size() < 20) { page.add(app); seen.add(app); }
                    } catch (NumberFormatException ignored) {}
                }
                HOME_PAGES.add(page);
            }
            // A non-blank string always splits into at least one segment, so this return is taken
            // whenever the input is non-blank. The rebuild below runs only for null or blank
            // input.
            if (!HOME_PAGES.isEmpty()) return;
        }
        // Fallback layout built from HOME_ORDER, skipping dock apps and ids 4 and 10, followed by
        // installed workshop apps offset by 1000.
        List<Integer> legacy = new ArrayList<>();
        for (int app : HOME_ORDER) if (!isDockApp(app) && app != 4 && app != 10 && !legacy.contains(app)) legacy.add(app);
        for (int i : INSTALLED_WORKSHOP_APPS) { int app = WORKSHOP_APP_BASE + i; if (!legacy.contains(app)) legacy.add(app); }
        // Ceiling of size/16, clamped to 1–8. For example, 20 apps give (20+15)/16 = 2 pages, and
        // 0 apps give one empty page. Apps beyond 128 are not placed.
        int pages = net.minecraft.util.Mth.clamp((legacy.size() + 15) / PAGE_CAPACITY, 1, MAX_HOME_PAGES);
        for (int page = 0; page < pages; page++) {
            List<Integer> apps = new ArrayList<>();
            for (int i = page * PAGE_CAPACITY; i < Math.min((page + 1) * PAGE_CAPACITY, legacy.size()); i++) apps.add(legacy.get(i));
            HOME_PAGES.add(apps);
        }
        clampCurrentPage();
    }
    /**
     * Catching RuntimeException also covers a null raw value (NullPointerException), which returns
     * the fallback.
     */
    private static int parseIntOrDefault(String raw, int fallback) { try { return Integer.parseInt(raw.strip()); } catch (RuntimeException ignored) { return fallback; } }
    /**
     * Returns -1 for null, empty or unknown keys.
     */
    private static int fontKeyIndex(String key) {
        if (key == null || key.isEmpty()) return -1;
        for (int i = 0; i < FONT_KEYS.length; i++) {
            if (FONT_KEYS[i].equals(key)) return i;
        }
        return -1;
    }
        private static void loadHomeWidgets(String encoded) {
            HOME_WIDGETS.clear();
            if (encoded != null) {
                for (String item : encoded.split(",")) {
                    try {
                        int id = Integer.parseInt(item.strip());
                        if ((id == 0 || id == 1) && !HOME_WIDGETS.contains(id)) HOME_WIDGETS.add(id);
                    } catch (NumberFormatException ignored) {}
                }
            }
            // Both widgets 0 and 1 must be present. Anything else, such as "1" or an empty string,
            // resets to 0,1, while "1,0" keeps that order.
            if (HOME_WIDGETS.size() != 2) {
                HOME_WIDGETS.clear();
                HOME_WIDGETS.add(0);
                HOME_WIDGETS.add(1);
            }
        }

    /**
     * A single non-numeric entry aborts the whole load and keeps the current order. Ids outside
     * DEFAULT_HOME_ORDER are dropped. Missing defaults are appended in default order, so "11,16"
     * becomes 11,16,1,6,14,17.
     */
    private static void loadHomeOrder(String value) {
        if (value.isBlank()) return;
        List<Integer> parsed = new ArrayList<>();
        try {
            for (String part : value.split(",")) {
                int app = Integer.parseInt(part.strip());
                if (DEFAULT_HOME_ORDER.contains(app) && !parsed.contains(app)) parsed.add(app);
            }
        } catch (NumberFormatException ignored) {
            return;
        }
        for (int app : DEFAULT_HOME_ORDER) if (!parsed.contains(app)) parsed.add(app);
        if (parsed.size() == DEFAULT_HOME_ORDER.size()) {
            HOME_ORDER.clear();
            HOME_ORDER.addAll(parsed);
        }
    }

    /**
     * Per-player settings are written only after personal setup and only when they differ from the
     * last saved copy. savedPersonalSettings advances only on success, so a failed save is retried
     * on the next call.
     */
    static void saveLocalState() {
        PhonePersonalSettings current = new PhonePersonalSettings(PhoneTheme.dark, reduceMotion, wallpaperIndex, password, standbyDisplay);
        if (personalSetupComplete && !current.equals(savedPersonalSettings)) {
            if (current.save(personalPlayer)) savedPersonalSettings = current;
            else showToast(text("个人手机设置保存失败", "Could not save your phone settings"));
        }
        // Without legacy appearance values, the current settings fill the shared legacy keys.
        PhonePersonalSettings legacy = legacyAppearance == null ? current : legacyAppearance;
        Properties values = new Properties();
        if (legacySettingsOwner != null) values.setProperty("legacySettingsOwner", legacySettingsOwner.toString());
        values.setProperty("chessInstalled", Boolean.toString(chessInstalled));
        values.setProperty("gomokuInstalled", Boolean.toString(gomokuInstalled));
        values.setProperty("wechatInstalled", Boolean.toString(wechatInstalled));
        values.setProperty("ludoInstalled", Boolean.toString(ludoInstalled));
        values.setProperty("edgeInstalled", Boolean.toString(edgeInstalled));
        values.setProperty("goInstalled", Boolean.toString(goInstalled));
        values.setProperty("douDizhuInstalled", Boolean.toString(douDizhuInstalled));
        values.setProperty("sharedBrowserInstalled", Boolean.toString(sharedBrowserInstalled));
        values.setProperty("selectedFont", Integer.toString(selectedFont));
        // floorMod keeps the index inside FONT_KEYS even if selectedFont is negative or too large,
        // so -1 maps to index 5.
        values.setProperty("selectedFont3", FONT_KEYS[java.lang.Math.floorMod(selectedFont, FONT_KEYS.length)]);
        values.setProperty("glassStyleSeen", "true");
        values.setProperty("clearFontStyleSeen", "true");
        values.setProperty("fontWenkaiMigrated", "true");
        values.setProperty("password", legacy.passcode());
        values.setProperty("virtualAccountName", virtualAccountName);
        values.setProperty("virtualAccountSalt", virtualAccountSalt);
        values.setProperty("virtualAccountPinHash", virtualAccountPinHash);
        values.setProperty("virtualAccountSignedIn", Boolean.toString(virtualAccountSignedIn));
        values.setProperty("airplaneMode", Boolean.toString(airplaneMode));
        values.setProperty("wifiEnabled", Boolean.toString(wifiEnabled));
        values.setProperty("bluetoothEnabled", Boolean.toString(bluetoothEnabled));
        values.setProperty("cellularEnabled", Boolean.toString(cellularEnabled));
        values.setProperty("hotspotEnabled", Boolean.toString(hotspotEnabled));
        values.setProperty("largeText", Boolean.toString(largeText));
        values.setProperty("highContrastText", Boolean.toString(PhoneTheme.highContrastText));
        values.setProperty("homeClockWidget", Boolean.toString(homeClockWidget));
        values.setProperty("reduceMotion", Boolean.toString(legacy.reducedMotion()));
        values.setProperty("standbyDisplay", Boolean.toString(standbyDisplay));
        values.setProperty("lowPowerMode", Boolean.toString(lowPowerMode));
        values.setProperty("darkMode", Boolean.toString(legacy.dark()));
        // Stored as a whole percentage, so 0.75 is written as 75.
        values.setProperty("screenBrightness", Integer.toString(java.lang.Math.round(screenBrightness * 100.0f)));
        values.setProperty("rotationLocked", Boolean.toString(rotationLocked));
        values.setProperty("silentMode", Boolean.toString(silentMode));
        values.setProperty("flashlightOn", Boolean.toString(flashlightOn));
        values.setProperty("airDropMode", Integer.toString(airDropMode));
        values.setProperty("mediaVolume", Integer.toString(java.lang.Math.round(PhoneMusicPlayer.mediaVolume * 100.0f)));
        values.setProperty("englishLanguage", Boolean.toString(englishLanguage));
        values.setProperty("wechatNick", PhoneWechatApp.wechatNick);
        values.setProperty("wallpaper", Integer.toString(legacy.wallpaper()));
        values.setProperty("wallpaperCollection2", "true");
        values.setProperty("homeOrder", HOME_ORDER.stream().map(String::valueOf).collect(Collectors.joining(",")));
        values.setProperty("homePages", encodeHomePages());
        values.setProperty("homeWidgets", HOME_WIDGETS.stream().map(String::valueOf).collect(Collectors.joining(",")));
        values.setProperty("homeWidgetsPage", Integer.toString(widgetsPage));
        values.setProperty("wechatFriends", String.join(",", PhoneWechatApp.WECHAT_FRIENDS));
        values.setProperty("wechatChannels", String.join(",", PhoneWechatApp.WECHAT_CHANNELS));
        values.setProperty("wechatHistory", PhoneWechatApp.encodeWechatHistory());
        values.setProperty("wechatScrolls", PhoneWechatApp.encodeWechatScrolls());
        values.setProperty("wechatLastOpen", PhoneWechatApp.encodeWechatLastOpen());
        values.setProperty("groupAvatars", PhoneWechatApp.encodeGroupAvatars());
        values.setProperty("workshopApps", encodeLocalWorkshopApps());
        values.setProperty("alarms", PhoneAlarms.encode());
        values.setProperty("gameStats", PhoneGameStats.encode());
        values.setProperty("musicFavorites", String.join("/", favorites));
        values.setProperty("gomokuVsAi", Boolean.toString(PhoneChessGame.gomokuVsAi));
        values.setProperty("installedWorkshopApps", INSTALLED_WORKSHOP_APPS.stream().map(String::valueOf).collect(Collectors.joining(",")));
        Path path = settingsPath();
        try {
            Files.createDirectories(path.getParent());
            // newBufferedWriter replaces the file. Storing through a Writer writes non-Latin-1
            // text such as Chinese nicknames as-is, and the UTF-8 encoding keeps it readable.
            try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                values.store(writer, "Phone OS local settings");
            }
        } catch (IOException exception) {
            // A write failure only sets the notice; callers never see the exception.
            gameNotice = "本地手机设置保存失败";
        }
    }

    private static Path settingsPath() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("generated_mod_phone.properties");
    }


    static void applyGamePayload(PhoneGameStatePayload payload) {
        // 接收端先确保本地持久状态已加载，再应用联机事件。
        loadLocalState();
        var minecraft = Minecraft.getInstance();
        // Ludo is refused here. An invite or state is answered with "leave", and a phone showing
        // the Ludo page goes back to HOME. The early return also skips the shared transition reset
        // at the end.
        if ("ludo".equals(payload.game())) {
            // 收到飞行棋邀请或状态时向服务端发送离开，并且不显示飞行棋界面。
            if ("invite".equals(payload.event()) || "state".equals(payload.event())) {
                sendAction("leave", "ludo", "", 0, 0, 0, 0);
            }
            if (minecraft.screen instanceof PhoneScreen screen && screen.page == Page.LUDO) {
                screen.page = Page.HOME;
                screen.rebuildInputs();
            }
            return;
        }
        switch (payload.event()) {
            case "invite" -> {
                incomingInviteGame = payload.game();
                incomingInvitePlayer = payload.player();
                incomingInviteAnimationStartedAt = Util.getMillis();
                gameNotice = payload.message();
                // 邀请通知进通知中心 + 聊天提示
                PhoneNotificationCenter.add(gameDisplayName(payload.game()),
                        payload.player() + " 邀请你对局", gameAppId(payload.game()));
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(Component.literal(payload.message()), false);
                }
                if (!silentMode) minecraft.getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.15F));
                // An invite pops the phone up only when no other screen is open and silent mode is
                // off. lockForOpen makes it open on the lock page.
                if (minecraft.screen == null && !silentMode) {
                    var screen = new PhoneScreen();
                    screen.lockForOpen();
                    minecraft.setScreen(screen);
                }
            }
            case "state" -> {
                // Dou dizhu state carries no board, so it skips decodeBoard and the validity
                // check. It sets transitionTicks to 0 and returns before the shared reset to 6.
                if (DOU_DIZHU.equals(payload.game())) {
                    PhoneDizhuGame.applyDizhuState(payload);
                    activeRemoteGame = payload.game();
                    gameOpponent = payload.player();
                    remoteTurn = payload.turn();
                    gameMySide = payload.side();
                    incomingInviteGame = "";
                    incomingInvitePlayer = "";
                    douDizhuInstalled = true;
                    saveLocalState();
                    // A game state always opens the phone when no screen is shown, even in silent
                    // mode. The page only switches when the open screen is not on a locked page.
                    if (minecraft.screen == null) {
                        var screen = new PhoneScreen();
                        screen.lockForOpen();
                        minecraft.setScreen(screen);
                    }
                    if (minecraft.screen instanceof PhoneScreen screen && !screen.isLockedPage()) {
                        screen.dizhuLandscape = !rotationLocked;
                        screen.page = Page.DOU_DIZHU;
                        screen.transitionTicks = 0;
                        screen.rebuildInputs();
                    }
                    return;
                }
                // Expected cell count for decodeBoard, chosen per game. Ludo returns before the
                // switch, so the fallback of 10 applies to any other game name.
                var expected = "chess".equals(payload.game()) ? 90
                        : "gomoku".equals(payload.game()) ? 225
                        : "go".equals(payload.game()) ? 361 : 10;
                var decoded = PhoneGameRules.decodeBoard(payload.board(), expected);
                // An invalid synchronized state keeps the current boards as they are. Only one
                // "sync" request is sent until a valid state clears the pending flag, so repeated
                // bad states do not flood the server.
                if (!PhoneGameRules.isValidSynchronizedState(payload.game(), decoded, payload.turn(), payload.side())) {
                    gameNotice = "收到异常棋局状态，已保留当前棋盘并请求重新同步";
                    if (minecraft.player != null) minecraft.player.displayClientMessage(phoneText(gameNotice), false);
                    if (!invalidStateResyncPending && minecraft.getConnection() != null) {
                        invalidStateResyncPending = true;
                        sendAction("sync", "", "", 0, 0, 0, 0);
                    }
                    return;
                }
                // A valid state ends the resync wait, so a later invalid state may request sync
                // again.
                invalidStateResyncPending = false;
                activeRemoteGame = payload.game();
                gameOpponent = payload.player();
                remoteTurn = payload.turn();
                gameMySide = payload.side();
                gameNotice = payload.message();
                incomingInviteGame = "";
                incomingInvitePlayer = "";
                // The board is being replaced, so the old selection would point at stale cells.
                PhoneChessGame.selectedChessX = -1;
                PhoneChessGame.selectedChessY = -1;
                if ("chess".equals(payload.game())) {
                    chessInstalled = true;
                    PhoneChessGame.markRemoteChessAnimation(decoded);
                    PhoneChessGame.chessBoard = decoded;
                } else if ("gomoku".equals(payload.game())) {
                    gomokuInstalled = true;
                    // The placement sound plays only when the stone count grew. A resync that
                    // removes stones or leaves the count the same stays silent.
                    var beforeStones = countStones(PhoneChessGame.gomokuBoard);
                    PhoneChessGame.gomokuBoard = decoded;
                    if (countStones(PhoneChessGame.gomokuBoard) > beforeStones) uiSound(SoundEvents.NOTE_BLOCK_HAT.value(), 1.05F, 0.6F);
                } else if ("go".equals(payload.game())) {
                    goInstalled = true;
                    var beforeStones = countStones(PhoneChessGame.goBoard);
                    PhoneChessGame.goBoard = decoded;
                    if (countStones(PhoneChessGame.goBoard) > beforeStones) uiSound(SoundEvents.NOTE_BLOCK_HAT.value(), 0.95F, 0.6F);
                } else {
                    ludoInstalled = true;
                    PhoneChessGame.ludoBoard = decoded;
                }
                saveLocalState();
                if (minecraft.screen == null) {
                    var screen = new PhoneScreen();
                    screen.lockForOpen();
                    minecraft.setScreen(screen);
                }
                if (minecraft.screen instanceof PhoneScreen screen && !screen.isLockedPage()) {
                    if ("chess".equals(payload.game())) {
                        screen.chessLandscape = !rotationLocked;
                        screen.goLandscape = false;
                        screen.page = Page.CHESS;
                    } else if ("go".equals(payload.game())) {
                        screen.goLandscape = !rotationLocked;
                        screen.chessLandscape = false;
                        screen.page = Page.GO;
                    } else screen.page = gamePage(payload.game());
                    screen.transitionTicks = 0;
                    screen.rebuildInputs();
                }
            }
            case "ended" -> {
                // The mirrors are cleared only when the ended game is the active one. The notice
                // and the return to HOME happen for any ended game.
                if (activeRemoteGame.equals(payload.game())) {
                // 清空对应游戏的客户端镜像。
                if ("chess".equals(payload.game())) { PhoneChessGame.chessBoard = PhoneGameRules.newChessBoard(); PhoneChessGame.localChessTurn = 1; }
                else if ("gomoku".equals(payload.game())) { PhoneChessGame.gomokuBoard = PhoneGameRules.newGomokuBoard(); PhoneChessGame.localGomokuTurn = 1; }
                else if ("ludo".equals(payload.game())) { PhoneChessGame.ludoBoard = PhoneGameRules.newLudoBoard(); PhoneChessGame.localLudoTurn = 1; }
                else if ("go".equals(payload.game())) { PhoneChessGame.goBoard = PhoneGameRules.newGoBoard(); PhoneChessGame.localGoTurn = 1; }
                else { PhoneDizhuGame.dizhuHand.clear(); PhoneDizhuGame.dizhuSelected.clear(); PhoneDizhuGame.dizhuLastCards.clear(); PhoneDizhuGame.dizhuRoomSize = 1; PhoneDizhuGame.dizhuStarted = false; Arrays.fill(PhoneDizhuGame.dizhuPlayerCounts, 0); }
                activeRemoteGame = "";
                gameOpponent = "";
                remoteTurn = 0;
                gameMySide = 0;
                }
                gameNotice = payload.message();
                if (minecraft.screen instanceof PhoneScreen screen) {
                    if (DOU_DIZHU.equals(payload.game())) screen.dizhuLandscape = false;
                    if ("chess".equals(payload.game())) screen.chessLandscape = false;
                    if ("go".equals(payload.game())) screen.goLandscape = false;
                    if (!screen.isLockedPage()) screen.page = Page.HOME;
                }
            }
            // Idle resets the whole session, including any pending invite, no matter which game is
            // named.
            case "idle" -> {
                activeRemoteGame = "";
                gameOpponent = "";
                incomingInviteGame = "";
                incomingInvitePlayer = "";
                remoteTurn = 0;
                gameMySide = 0;
                PhoneDizhuGame.dizhuHand.clear();
                PhoneDizhuGame.dizhuSelected.clear();
                PhoneDizhuGame.dizhuLastCards.clear();
                PhoneDizhuGame.dizhuRoomSize = 1;
                PhoneDizhuGame.dizhuLandlord = -1;
                PhoneDizhuGame.dizhuTurn = -1;
                PhoneDizhuGame.dizhuMySeat = -1;
                PhoneDizhuGame.dizhuStarted = false;
                Arrays.fill(PhoneDizhuGame.dizhuPlayerCounts, 0);
                if (minecraft.screen instanceof PhoneScreen screen) {
                    if (DOU_DIZHU.equals(payload.game())) screen.dizhuLandscape = false;
                    if ("chess".equals(payload.game())) screen.chessLandscape = false;
                    if ("go".equals(payload.game())) screen.goLandscape = false;
                    if (!screen.isLockedPage()) screen.page = Page.HOME;
                }
            }
            case "notice" -> {
                gameNotice = payload.message();
                if (DOU_DIZHU.equals(payload.game())) {
                    PhoneDizhuGame.dizhuNotice = payload.message();
                    PhoneDizhuGame.dizhuSelected.clear();
                }
            }
        }
        // Every event that reaches here restarts the page transition at 6 ticks and rebuilds the
        // widgets.
        if (minecraft.screen instanceof PhoneScreen screen) {
            screen.transitionTicks = 6;
            screen.rebuildInputs();
        }
    }

    // ===== 控制中心绘制与交互 =====
    /** 命中矩形（y 相对面板上缘）。 */
    private record CcRect(int left, int top, int right, int bottom) {
        boolean hit(double x, double y) {
            // Half-open bounds: left and top are inside, right and bottom are outside.
            return x >= left && x < right && y >= top && y < bottom;
        }
        int centerX() { return (left + right) / 2; }
    }

    // 控制中心各区域的局部坐标
    private static final CcRect[] CC_SLIDERS = {new CcRect(20, 31, 163, 73), new CcRect(20, 79, 163, 121)};
    private static final int CC_TRACK_LEFT = 34;
    private static final int CC_TRACK_RIGHT = 149;
    private static final CcRect CC_MUTE = new CcRect(171, 31, 250, 121);
    private static final CcRect CC_MUSIC = new CcRect(20, 130, 128, 225);
    private static final CcRect CC_AIR = new CcRect(136, 130, 250, 225);
    private static final int CC_AIR_TOGGLE_BOTTOM = 165;
    private static final int[] CC_PLAY_CX = {42, 74, 106};
    private static final int CC_PLAY_CY = 203;
    private static final int CC_C_R = 14;
    private static final int CC_CONN_TOP = 234;
    private static final int CC_EXTRA_TOP = 280;
    private static final int CC_SHORT_Y = 342;
    private static final PhoneGlass.Icon[] CC_CONN_ICON = {
            PhoneGlass.Icon.PLANE, PhoneGlass.Icon.CELLULAR, PhoneGlass.Icon.WIFI, PhoneGlass.Icon.BLUETOOTH};
    private static final String[] CC_CONN_LABEL = {"飞行模式", "蜂窝数据", "Wi-Fi", "蓝牙"};
    private static final String[] CC_CONN_LABEL_EN = {"Airplane", "Cellular", "Wi-Fi", "Bluetooth"};
    private static final PhoneGlass.Icon[] CC_EXTRA_ICONS = {
            PhoneGlass.Icon.ROTATE, PhoneGlass.Icon.BRIGHTNESS, PhoneGlass.Icon.MOON, PhoneGlass.Icon.BATTERY, PhoneGlass.Icon.TEXT};
    private static final String[] CC_EXTRA_LABELS = {"旋转锁定", "手电筒", "深色模式", "低电量", "大号文字"};
    private static final String[] CC_EXTRA_LABELS_EN = {"Rotation", "Flashlight", "Dark mode", "Low power", "Large text"};
    /**
     * Maps each extra tile to a ccToggleSmall index. Index 1 (mute) is skipped because it has its
     * own tile.
     */
    private static final int[] CC_EXTRA_ACTIONS = {0, 2, 3, 4, 5};
    // -1 为"更多快捷方式"，切换到通知中心。
    private static final int[] CC_SHORTCUT_APPS = {-1, 0, 1, 4, 9, 11};

    private static CcRect ccGridTile(int index, int count, int top) {
        // Splits a 234-wide strip starting at x=20 into count columns, leaving a 4px gap on the
        // right of each; tiles are 41 high. For example, with count 4 and index 1, left = 20 +
        // 234/4 = 78 and right = 20 + 468/4 - 4 = 133.
        int left = 20 + index * (250 - 16) / count;
        int right = 20 + (index + 1) * (250 - 16) / count - 4;
        return new CcRect(left, top, right, top + 41);
    }

    /** 是否有联网路径（非飞行模式，且 Wi-Fi/蜂窝任一开启）。 */
    static boolean phoneHasNetwork() {
        return !airplaneMode && (wifiEnabled || cellularEnabled);
    }

    /** AirDrop 附近玩家列表中第 index 个条目的命中矩形。 */
    private static CcRect ccAirPlayer(int index) {
        // Two columns 51 apart and rows 22 apart. For example, index 3 gives left 194 and top 200.
        int left = 143 + index % 2 * 51;
        int top = 178 + index / 2 * 22;
        return new CcRect(left, top, left + 49, top + 20);
    }

    private boolean ccInteractive() {
        // A small threshold keeps input routed to the panel while it is still closing.
        return ccOpen || ccPulling || ccPanelDragging || ccValue > 0.002F;
    }

    private void updateControlCenter() {
        // While a finger drives the value, the easing stops so it does not fight the gesture.
        if (ccPulling || ccPanelDragging || ccSliderWhich >= 0) return;
        if (reduceMotion || lowPowerMode) {
            ccValue = ccTarget;
            return;
        }
        // Each tick closes 28% of the remaining gap and snaps once within 0.004, so the animation
        // ends exactly on the target.
        ccValue += (ccTarget - ccValue) * 0.28F;
        if (Math.abs(ccTarget - ccValue) < 0.004F) ccValue = ccTarget;
    }

    /** 面板上缘的 y：完全打开时为 38，收起时向上偏移 300。 */
    private int ccPanelTop() {
        // For example, ccValue 0.5 gives 38 - 150 = -112, so the panel is half hidden above the
        // screen.
        return CC_PANEL_TOP - Math.round((1 - ccValue) * CC_SLIDE);
    }

    private void applyCcSlider(int which, double mx) {
        // t = (mx - 34) / 115, clamped to 0..1. Brightness never goes below 0.35. For example, mx
        // 91.5 gives t 0.5 and brightness 0.675.
        float t = clamp01((float) ((mx - CC_TRACK_LEFT) / (CC_TRACK_RIGHT - CC_TRACK_LEFT)));
        if (which == 0) {
            screenBrightness = 0.35F + 0.65F * t;
        } else {
            PhoneMusicPlayer.setMediaVolume(t);
        }
    }

    /**
     * State is saved once on release rather than on every drag step.
     */
    private void finishCcSlider() {
        if (ccSliderWhich < 0) return;
        ccSliderWhich = -1;
        ccSliderReleasedAt = Util.getMillis();
        saveLocalState();
    }

    private void setControlCenterOpen(boolean open) {
        ccOpen = open;
        ccTarget = open ? 1.0F : 0.0F;
        // Closing ends any gesture in progress and commits a held slider.
        if (!open) {
            ccPulling = false;
            ccPanelDragging = false;
            finishCcSlider();
            ccFeedbackSlider = -1;
        }
    }

    private void toggleDarkMode() {
        PhoneTheme.dark = !PhoneTheme.dark;
        saveLocalState();
        if (minecraft != null && minecraft.screen == this) rebuildInputs();
    }

    private void controlCenterToggleConn(int index) {
        switch (index) {
            case 0 -> {
                airplaneMode = !airplaneMode;
                // Airplane mode turns off every radio, including the hotspot, and leaves AirDrop
                // mode 1. Turning it off brings back Wi-Fi, cellular and Bluetooth but not the
                // hotspot.
                if (airplaneMode) {
                    wifiEnabled = false;
                    cellularEnabled = false;
                    bluetoothEnabled = false;
                    hotspotEnabled = false;
                    if (airDropMode == 1) setAirDropMode(0);
                } else {
                    wifiEnabled = true;
                    cellularEnabled = true;
                    bluetoothEnabled = true;
                }
            }
            case 1 -> {
                cellularEnabled = !cellularEnabled;
                // Turning any single radio on leaves airplane mode.
                if (cellularEnabled) airplaneMode = false;
            }
            case 2 -> {
                wifiEnabled = !wifiEnabled;
                if (wifiEnabled) airplaneMode = false;
            }
            default -> {
                bluetoothEnabled = !bluetoothEnabled;
                if (bluetoothEnabled) airplaneMode = false;
            }
        }
        uiClick();
        saveLocalState();
    }

    private boolean ccConnOn(int index) {
        return switch (index) {
            case 0 -> airplaneMode;
            case 1 -> cellularEnabled;
            case 2 -> wifiEnabled;
            default -> bluetoothEnabled;
        };
    }

    private static double ccDist2(double mx, double my, double cx, double cy) {
        double dx = mx - cx, dy = my - cy;
        return dx * dx + dy * dy;
    }

    private boolean controlCenterTap(double mx, double panelY) {
        // Power button: a circle of radius 14 (196 = 14²) centred at (236, 15).
        if (ccDist2(mx, panelY, CC_POWER_CX, CC_POWER_CY) <= 196) { ccPowerOff(); return true; }
        if (CC_MUTE.hit(mx, panelY)) { ccToggleSmall(1); return true; }
        if (CC_MUSIC.hit(mx, panelY)) {
            for (int i = 0; i < CC_PLAY_CX.length; i++) {
                // A 15px box around each control. Index 1 is play/pause, 0 skips back and 2 skips
                // forward. A tap elsewhere in the music tile opens app 2.
                if (Math.abs(mx - CC_PLAY_CX[i]) <= 15 && Math.abs(panelY - CC_PLAY_CY) <= 15) {
                    if (i == 1) PhoneMusicPlayer.ccTogglePlay(this);
                    else PhoneMusicPlayer.ccSkip(this, i == 0 ? -1 : 1);
                    uiClick();
                    return true;
                }
            }
            ccOpenApp(2);
            return true;
        }
        if (CC_AIR.hit(mx, panelY)) {
            // The top strip, or any tap while AirDrop mode is 0, toggles between modes 0 and 1.
            // Below it only the first four nearby players can be hit. Any tap inside the tile is
            // consumed.
            if (panelY < CC_AIR_TOGGLE_BOTTOM || airDropMode == 0) {
                setAirDropMode(airDropMode == 1 ? 0 : 1);
            } else {
                var players = ccNearbyPlayers();
                for (int i = 0; i < Math.min(4, players.size()); i++)
                    if (ccAirPlayer(i).hit(mx, panelY)) { ccAirDropSend(players.get(i)); return true; }
            }
            return true;
        }
        for (int i = 0; i < CC_CONN_ICON.length; i++)
            if (ccGridTile(i, CC_CONN_ICON.length, CC_CONN_TOP).hit(mx, panelY)) { controlCenterToggleConn(i); return true; }
        for (int i = 0; i < CC_EXTRA_ACTIONS.length; i++)
            if (ccGridTile(i, CC_EXTRA_ACTIONS.length, CC_EXTRA_TOP).hit(mx, panelY)) { ccToggleSmall(CC_EXTRA_ACTIONS[i]); return true; }
        for (int i = 0; i < CC_SHORTCUT_APPS.length; i++)
            if (Math.abs(mx - ccGridTile(i, CC_SHORTCUT_APPS.length, 0).centerX()) <= 18 && Math.abs(panelY - CC_SHORT_Y) <= 18) {
                if (CC_SHORTCUT_APPS[i] < 0) {
                    // 「更多快捷方式」：关闭控制中心并打开通知中心。
                    setControlCenterOpen(false);
                    notificationShade.open();
                    uiClick();
                } else {
                    ccOpenApp(CC_SHORTCUT_APPS[i]);
                }
                return true;
            }
        return false;
    }

    private void ccToggleSmall(int index) {
        switch (index) {
            case 0 -> rotationLocked = !rotationLocked;
            case 1 -> {
                silentMode = !silentMode;
                // 静音开关同时关停媒体音频输出。
                PhoneMusicPlayer.mediaMuted = silentMode;
                PhoneMusicPlayer.applyClipGain();
            }
            case 2 -> {
                flashlightOn = !flashlightOn;
                // 将手电筒开关状态通知服务端。
                if (minecraft.getConnection() != null) {
                    sendAction("flash", "", "", flashlightOn ? 1 : 0, 0, 0, 0);
                }
            }
            // Returns early because toggleDarkMode already saves and rebuilds, so the shared click
            // and save are not repeated.
            case 3 -> { toggleDarkMode(); uiClick(); return; }
            case 4 -> lowPowerMode = !lowPowerMode;
            default -> largeText = !largeText;
        }
        uiClick();
        saveLocalState();
    }

    private void ccOpenApp(int app) {
        uiClick();
        setControlCenterOpen(false);
        openApp(app);
    }

    private void ccPowerOff() {
        uiClick();
        setControlCenterOpen(false);
        lockForOpen();
        rebuildInputs();
    }


    private boolean controlCenterPress(double mx, double my) {
        int top = ccPanelTop();
        double panelY = my - top;
        // Above 0.92 the panel counts as open. Sliders are tested before the other controls. A
        // press inside the panel area that hits no control starts a drag to close, and a press
        // outside the area closes the panel.
        if (ccValue > 0.92F) {
            for (int i = 0; i < CC_SLIDERS.length; i++)
                if (CC_SLIDERS[i].hit(mx, panelY)) {
                    ccFeedbackSlider = i;
                    ccSliderWhich = i;
                    applyCcSlider(i, mx);
                    return true;
                }
            if (panelY >= 0 && panelY <= CC_PANEL_H && mx >= CC_LEFT && mx <= CC_RIGHT) {
                if (!controlCenterTap(mx, panelY)) {
                    ccPanelDragging = true;
                    ccPanelDragStartY = my;
                    ccPanelDragBase = ccValue;
                    ccPressY = my;
                    ccPressMs = Util.getMillis();
                }
                return true;
            }
            setControlCenterOpen(false);
            return true;
        }
        // 未完全展开时按当前进度决定展开或收起。
        setControlCenterOpen(ccValue >= 0.66F);
        return true;
    }

    static int currentAirDropMode() {
        return airDropMode;
    }

    private void setAirDropMode(int mode) {
        airDropMode = mode;
        // Without a connection only the local mode changes. It is still saved, and the click still
        // plays.
        if (this.minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new PhoneAirDropActionPayload(mode, "", "", null));
        }
        this.uiClick();
        saveLocalState();
    }

    List<String> ccNearbyPlayers() {
        if (this.minecraft.level != null && this.minecraft.player != null) {
            String self = this.minecraft.player.getGameProfile().getName();
            List<String> names = new ArrayList<>();
            for (AbstractClientPlayer other : this.minecraft.level.players()) {
                // Players are matched by profile name, so the local player never lists itself.
                // Anyone farther than 48 blocks is skipped.
                if (other.getGameProfile().getName().equals(self)
                        || !(this.minecraft.player.distanceTo(other) <= 48.0F)) {
                    continue;
                }
                names.add(other.getGameProfile().getName());
            }
            // A case-insensitive sort keeps the order stable from frame to frame, so the four
            // names drawn below don't jump around.
            names.sort(String.CASE_INSENSITIVE_ORDER);
            return names;
        }
        // With no level or player this returns an immutable empty list.
        return List.of();
    }

    private void ccAirDropSend(String target) {
        // newestPhoto may return null, and sendGalleryPhoto turns that into the empty-album toast.
        this.sendGalleryPhoto(target, PhonePhotoStudio.newestPhoto());
    }

    void sendGalleryPhoto(String target, Path photo) {
        // The checks run in a fixed order: Bluetooth, then network, then an empty album, and each
        // shows its own toast. A missing player returns silently.
        if (!bluetoothEnabled) {
            showToast(text("\u6295\u9001\u5931\u8d25\uff1a\u8bf7\u5148\u6253\u5f00\u84dd\u7259",
                    "Turn Bluetooth on first"));
            return;
        }
        if (!phoneHasNetwork()) {
            showToast(text("\u6295\u9001\u5931\u8d25\uff1a\u8bf7\u6253\u5f00 Wi-Fi \u6216\u8702\u7a9d\u6570\u636e",
                    "No network"));
            return;
        }
        if (photo == null) {
            showToast(text("\u76f8\u518c\u4e3a\u7a7a\uff1a\u628a\u56fe\u7247\u653e\u8fdb .minecraft/phone_photos",
                    "Album empty"));
            return;
        }
        LocalPlayer player = this.minecraft.player;
        if (player == null) {
            return;
        }
        String name = photo.getFileName().toString();
        // Strip the extension and cap the base name at 20 characters for the wire.
        String base = name.replaceFirst("\\.[^.]+$", "");
        // Only the last extension is stripped, and the base name is cut to 20 characters. For
        // example, "sunset_over_the_mountains.jpg" becomes "sunset_over_the_moun.png". A name
        // without a dot is kept whole before the cut.
        String wireName = base.substring(0, Math.min(20, base.length())) + ".png";
        showToast(text("\u6b63\u5728\u51c6\u5907\u7167\u7247\u2026", "Preparing photo\u2026"));
        // Encode the photo off the render thread, then send it back on the client thread.
        Util.ioPool().execute(() -> {
            byte[] image = PhonePhotoStudio.prepareAirDropPhoto(photo);
            this.minecraft.execute(() -> {
                // The player can change while the photo is encoded, for example after leaving a
                // world. The result is then dropped without a toast or a send.
                if (this.minecraft.player != player) {
                    return;
                }
                if (image == null) {
                    showToast(text("\u65e0\u6cd5\u8bfb\u53d6\u8fd9\u5f20\u7167\u7247", "Could not read photo"));
                    return;
                }
                try {
                    PacketDistributor.sendToServer(new PhoneAirDropActionPayload(-1, target, wireName, image));
                    showToast(text("\u6b63\u5728\u6295\u9001\u7ed9 ", "Sending to ") + target + " \u2026");
                    this.uiClick();
                } catch (RuntimeException ignored) {
                    showToast(text("\u6295\u9001\u5931\u8d25\uff1a\u8fde\u63a5\u5df2\u65ad\u5f00",
                            "Could not send photo"));
                }
            });
        });
    }

    private void uiClick() {
        // Silent mode mutes every UI sound, not only this click.
        if (!silentMode && this.minecraft != null) {
            this.minecraft.getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 0.85F));
        }
    }

    static void uiSound(SoundEvent event, float pitch, float volume) {
        if (silentMode) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Sound is skipped when there is no client instance or sound manager yet.
        if (minecraft != null && minecraft.getSoundManager() != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
        }
    }

    static void playClick() {
        uiSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.95F, 0.8F);
    }

    static void messageDing() {
        uiSound(SoundEvents.NOTE_BLOCK_BELL.value(), 1.3F, 0.65F);
    }

    static void likePop() {
        uiSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.45F, 0.55F);
    }

    static void showToast(String message) {
        // A null message becomes empty, and renderToast draws nothing for an empty text.
        toastText = message == null ? "" : message;
        toastUntil = Util.getMillis() + 2400L;
    }

    private void renderToast(GuiGraphics g, int x, int y) {
        if (!toastText.isEmpty() && Util.getMillis() <= toastUntil) {
            // Fades out over the last 400 ms.
            float alpha = Math.min(1.0F, (toastUntil - Util.getMillis()) / 400.0F);
            String fitted = this.fitText(toastText, 1.0F, 226);
            int tw = Math.round(this.font.width(phoneText(fitted)) * this.readableScale(1.0F));
            // The toast is centred in the 270 px phone width, and fitText caps the text at 226 px.
            int left = x + (270 - tw) / 2;
            this.roundedRect(g, left - 9, y + 96, left + tw + 9, y + 111, 8, withAlpha(-401139684, alpha));
            this.drawScaled(g, fitted, left, y + 100, 1.0F, withAlpha(-1, alpha));
        }
    }

    private void renderControlCenter(GuiGraphics g, int x, int y) {
        int panelTop = this.ccPanelTop();
        g.fill(x + 7, y + 7, x + 263, y + 433, withAlpha(PhoneTheme.scrim(), this.ccValue));
        // The shadow alpha goes in the top byte and scales with the open amount. It is 51 out of
        // 255 when fully open.
        int cardShadow = (int)(51.0F * this.ccValue) << 24;
        roundedRect(g, x + CC_LEFT, y + panelTop + 4, x + CC_RIGHT, y + panelTop + CC_PANEL_H + 6,
                22, cardShadow);
        roundedRect(
                g,
                x + CC_LEFT,
                y + panelTop,
                x + CC_RIGHT,
                y + panelTop + CC_PANEL_H,
                22,
                withAlpha(PhoneTheme.ccPanel(), 0.96F * this.ccValue));
        roundedRect(g, x + CC_LEFT + 24, y + panelTop + 2, x + CC_RIGHT - 24, y + panelTop + 4, 2,
                withAlpha(PhoneTheme.dockShine(), this.ccValue));
        // Below this threshold only the scrim and the empty panel are drawn, and the contents are
        // skipped.
        if (this.ccValue < 0.02F) {
            return;
        }
        float a = this.ccValue;
        drawScaled(g, text("\u63a7\u5236\u4e2d\u5fc3", "Control Center"), x + 24, y + panelTop + 8, 0.6F, withAlpha(
                PhoneTheme.text2(), a));
        ccPowerButton(g, x + CC_POWER_CX, y + panelTop + CC_POWER_CY, a);
        int panelY = y + panelTop;
        for (int i = 0; i < CC_SLIDERS.length; i++) {
            this.ccSliderTile(g, x, panelY, i, a);
        }
        int muteX = x + CC_MUTE.centerX();
        roundedRect(
                g,
                x + CC_MUTE.left(),
                panelY + CC_MUTE.top(),
                x + CC_MUTE.right(),
                panelY + CC_MUTE.bottom(),
                16,
                withAlpha(
                        silentMode ? -8826774 : PhoneTheme.ccGroup(),
                        a));
        int muteIcon = silentMode ? -1 : PhoneTheme.text1();
        PhoneGlass.icon(g, PhoneGlass.Icon.BELL_OFF, muteX, panelY + 59, 24, withAlpha(muteIcon, a));
        drawCenteredScaled(g, text("\u9759\u97f3", "Silent"), muteX, panelY + 79, 0.87F, withAlpha(muteIcon, a));
        drawCenteredScaled(g, ccState(silentMode), muteX, panelY + 96, 0.64F, withAlpha(muteIcon, a));
        this.ccTile(
                g,
                x + CC_MUSIC.left(),
                panelY + CC_MUSIC.top(),
                x + CC_MUSIC.right(),
                panelY + CC_MUSIC.bottom(),
                a);
        PhoneGlass.icon(g, PhoneGlass.Icon.MUSIC, x + 38, panelY + 148, 17, withAlpha(PhoneTheme.accent(), a));
        drawScaled(g, text("\u97f3\u4e50", "Music"), x + 53, panelY + 142, 0.83F, withAlpha(PhoneTheme.text1(), a));
        String nowPlaying = PhoneMusicPlayer.nowPlayingName();
        drawCenteredFitted(g, nowPlaying == null ? text("\u672a\u5728\u64ad\u653e", "Not playing") : nowPlaying, x + CC_MUSIC.centerX(), panelY + 166, 0.61F, withAlpha(
                        PhoneTheme.text2(), a),
                88);
        for (int i = 0; i < CC_PLAY_CX.length; i++) {
            int bx = x + CC_PLAY_CX[i];
            int by = panelY + CC_PLAY_CY;
            roundedRect(
                    g,
                    bx - 13,
                    by - 13,
                    bx + 13,
                    by + 13,
                    13,
                    withAlpha(PhoneTheme.ccOffTile(), a));
            ccPlayGlyph(g, bx, by, i, PhoneMusicPlayer.isPlaying(), withAlpha(
                    PhoneTheme.text1(),
                    a));
        }

        this.renderCcAirDrop(g, x, panelY, a);
        for (int i = 0; i < CC_CONN_ICON.length; i++) {
            this.renderCcSwitch(
                    g,
                    x,
                    panelY,
                    ccGridTile(i, CC_CONN_ICON.length, CC_CONN_TOP),
                    CC_CONN_ICON[i],
                    text(CC_CONN_LABEL[i], CC_CONN_LABEL_EN[i]),
                    this.ccConnOn(i),
                    a);
        }
        // The order here must match CC_EXTRA_ICONS and CC_EXTRA_LABELS, because all three are read
        // by the same index.
        boolean[] extraOn = new boolean[] { rotationLocked, flashlightOn, PhoneTheme.dark, lowPowerMode, largeText };
        for (int i = 0; i < CC_EXTRA_ACTIONS.length; i++) {
            this.renderCcSwitch(
                    g,
                    x,
                    panelY,
                    ccGridTile(i, CC_EXTRA_ACTIONS.length, CC_EXTRA_TOP),
                    CC_EXTRA_ICONS[i],
                    text(CC_EXTRA_LABELS[i], CC_EXTRA_LABELS_EN[i]),
                    extraOn[i],
                    a);
        }
        for (int i = 0; i < CC_SHORTCUT_APPS.length; i++) {
            int cx = x + ccGridTile(i, CC_SHORTCUT_APPS.length, 0).centerX();
            // A negative id draws the bell tile instead of an app.
            if (CC_SHORTCUT_APPS[i] < 0) {
                this.ccBellTile(g, cx, panelY + CC_SHORT_Y, a);
            } else {
                this.ccAppTile(g, cx, panelY + CC_SHORT_Y, a, CC_SHORTCUT_APPS[i]);
            }
        }
    }

    private static String ccState(boolean on) {
        return on ? text("\u5df2\u5f00\u542f", "On") : text("\u5df2\u5173\u95ed", "Off");
    }

    private void renderCcSwitch(GuiGraphics g, int x, int y, CcRect rect, PhoneGlass.Icon icon, String label, boolean on, float a) {
        int cx = x + rect.centerX();
        int top = y + rect.top();
        roundedRect(
                g,
                x + rect.left(),
                top,
                x + rect.right(),
                y + rect.bottom(),
                10,
                withAlpha(on ? PhoneTheme.accent() : PhoneTheme.ccGroup(), a));
        int ink = withAlpha(on ? -1 : PhoneTheme.text1(), a);
        PhoneGlass.icon(g, icon, cx, top + 11, 13, ink);
        drawCenteredFitted(g, label, cx, top + 20, 0.53F, ink, rect.right() - rect.left() - 4);
        drawCenteredScaled(g, ccState(on), cx, top + 30, 0.53F, ink);
    }

    private void renderCcAirDrop(GuiGraphics g, int x, int y, float a) {
        ccTile(g, x + CC_AIR.left(), y + CC_AIR.top(), x + CC_AIR.right(),
                y + CC_AIR.bottom(), a);
        boolean on = airDropMode == 1;
        ccAirDropIcon(g, x + 153, y + 148, on, a);
        drawScaled(g, text("\u9644\u8fd1\u6295\u9001", "Nearby Share"), x + 167, y + 138, 0.74F,
                withAlpha(PhoneTheme.text1(), a));
        drawScaled(g, ccState(on), x + 167, y + 152, 0.59F, withAlpha(
                on ? PhoneTheme.accent() : PhoneTheme.text2(), a));
        // Nearby players are only looked up while the mode is 1.
        List<String> nearby = on ? this.ccNearbyPlayers() : List.of();
        if (nearby.isEmpty()) {
            drawCenteredFitted(g, on ? text("\u9644\u8fd1\u6ca1\u6709\u73a9\u5bb6", "No players nearby") : text("\u70b9\u51fb\u5f00\u542f\u6295\u9001", "Tap to enable"),
                    x + CC_AIR.centerX(), y + 189, 0.64F, withAlpha(PhoneTheme.text2(), a), 98);
            return;
        }

        drawCenteredFitted(g, text("\u70b9\u540d\u5b57\u53d1\u9001\u6700\u65b0\u7167\u7247", "Share your latest photo"), x + CC_AIR.centerX(), y + 167,
                0.54F, withAlpha(PhoneTheme.text2(), a), 100);
        // At most four names are drawn, taken from the start of the sorted list.
        for (int i = 0; i < Math.min(4, nearby.size()); i++) {
            CcRect rect = ccAirPlayer(i);
            roundedRect(
                    g,
                    x + rect.left(),
                    y + rect.top(),
                    x + rect.right(),
                    y + rect.bottom(),
                    7,
                    withAlpha(PhoneTheme.ccOffTile(), a));
            drawCenteredFitted(g, nearby.get(i), x + rect.centerX(), y + rect.top() + 6, 0.58F, withAlpha(
                            PhoneTheme.text1(), a),
                    43);
        }
    }

    private void ccTile(GuiGraphics g, int left, int top, int right, int bottom, float a) {
        // The shadow is drawn first, 3 px lower and 2 px past the bottom, so the tile body covers
        // all but its lower edge.
        roundedRect(g, left + 1, top + 3, right - 1, bottom + 2, 16, withAlpha(PhoneTheme.ccGroupShadow(), a));
        roundedRect(g, left, top, right, bottom, 16, withAlpha(PhoneTheme.ccGroup(), a));
    }

    private void ccPowerButton(GuiGraphics g, int cx, int cy, float a) {
        int bg = withAlpha(PhoneTheme.ccOffTile(), a);
        int ink = withAlpha(PhoneTheme.ccOffIcon(), a);
        roundedRect(g, cx - CC_POWER_R, cy - CC_POWER_R, cx + CC_POWER_R, cy + CC_POWER_R, CC_POWER_R, bg);
        roundedOutline(g, cx - 5, cy - 5, cx + 5, cy + 5, 5, ink);
        // Background colour is painted over the top of the ring to open a gap, then the stem is
        // drawn through it.
        g.fill(cx - 2, cy - 7, cx + 2, cy - 4, bg);
        g.fill(cx - 1, cy - 7, cx + 1, cy + 1, ink);
    }

    private void ccPlayGlyph(GuiGraphics g, int cx, int cy, int which, boolean playing, int ink) {
        if (which == 1) {
            if (playing) {
                g.fill(cx - 5, cy - 6, cx - 1, cy + 6, ink);
                g.fill(cx + 1, cy - 6, cx + 5, cy + 6, ink);
            } else {
                for (int dy = -6; dy <= 6; dy++) {
                    // Row widths run from 1 at dy = ±6 to 7 at dy = 0, giving a 13-row triangle.
                    int w = 7 - Math.abs(dy);
                    if (w > 0) {
                        g.fill(cx - 3, cy + dy, cx - 3 + w, cy + dy + 1, ink);
                    }
                }
            }
        } else {
            // Indices 0 and 2 draw mirror images of the same triangle-and-bar glyph. Index 1 draws
            // two bars while playing and a triangle otherwise.
            int dir = which == 0 ? -1 : 1;
            for (int dy = -5; dy <= 5; dy++) {
                int wbar = 6 - Math.abs(dy);
                if (wbar > 0) {
                    if (dir < 0) {
                        g.fill(cx - 8, cy + dy, cx - 8 + wbar, cy + dy + 1, ink);
                    } else {
                        g.fill(cx + 8 - wbar, cy + dy, cx + 8, cy + dy + 1, ink);
                    }
                }
            }

            if (dir < 0) {
                g.fill(cx - 10, cy - 5, cx - 9, cy + 5, ink);
            } else {
                g.fill(cx + 9, cy - 5, cx + 10, cy + 5, ink);
            }
        }
    }

    private void ccSliderTile(GuiGraphics g, int x, int panelY, int which, float a) {
        CcRect rect = CC_SLIDERS[which];
        int top = panelY + rect.top();
        ccTile(g, x + rect.left(), top, x + rect.right(), panelY + rect.bottom(), a);
        boolean bright = which == 0;
        int ink = withAlpha(PhoneTheme.text1(), a);
        if (bright) {
            PhoneGlass.icon(g, PhoneGlass.Icon.BRIGHTNESS, x + 36, top + 13, 13, ink);
        } else {
            ccSpeakerIcon(g, x + 36, top + 13, ink, silentMode);
        }

        drawScaled(g, bright ? text("\u4eae\u5ea6", "Brightness") : text("\u97f3\u91cf", "Volume"), x + 49, top + 8, 0.73F, ink);
        // Brightness spans 0.35..1.0 on the track.
        float v = clamp01(bright ? (screenBrightness - 0.35F) / 0.65F : PhoneMusicPlayer.mediaVolume);
        int trackLeft = x + CC_TRACK_LEFT;
        int trackRight = x + CC_TRACK_RIGHT;
        // With v = 0.5 and a 115 px track, the fill ends 58 px from the left edge, since
        // Math.round(57.5) is 58.
        int fill = trackLeft + Math.round(v * (trackRight - trackLeft));
        int trackY = top + 28;
        int accent = bright ? -2253531 : PhoneTheme.accent();
        roundedRect(g, trackLeft, trackY - 3, trackRight, trackY + 4, 3, withAlpha(PhoneTheme.ccOffTile(), a));
        roundedRect(g, trackLeft, trackY - 3, fill, trackY + 4, 3, withAlpha(accent, a));
        roundedRect(g, fill - 5, trackY - 5, fill + 6, trackY + 6, 5, withAlpha(accent, a));
        if (this.ccFeedbackSlider == which) {
            // The percentage stays while dragging and fades out after release.
            long lingering = Util.getMillis() - this.ccSliderReleasedAt;
            // While the slider is held the percentage is fully shown. After release it stays full
            // for 240 ms, then fades over 320 ms and reaches 0 at 560 ms. The 0.04 cutoff stops
            // drawing at about 547 ms.
            float show = this.ccSliderWhich == which ? 1.0F : clamp01((560L - lingering) / 320.0F);
            if (show > 0.04F) {
                // This shows the raw value, not the track position, so brightness reads 35% at the
                // left end of the track.
                int percent = Math.round(100.0F * (bright ? screenBrightness : PhoneMusicPlayer.mediaVolume));
                drawCenteredScaled(
                        g,
                        percent + "%",
                        x + 136,
                        top + 8,
                        0.74F,
                        withAlpha(PhoneTheme.text1(), a * show));
            }
        }
    }

    private void ccSpeakerIcon(GuiGraphics g, int cx, int cy, int ink, boolean muted) {
        g.fill(cx - 8, cy - 2, cx - 5, cy + 2, ink);

        for (int dy = -5; dy <= 5; dy++) {
            int w = 6 - Math.abs(dy);
            if (w > 0) {
                g.fill(cx - 5, cy + dy, cx - 5 + w, cy + dy + 1, ink);
            }
        }

        if (muted) {
            for (int i = 0; i <= 14; i++) {
                int px = cx - 7 + i;
                // Integer steps draw the slash from (cx-7, cy+6) up to (cx+7, cy-6), since 14 * 12
                // / 14 is 12.
                int py = cy + 6 - i * 12 / 14;
                g.fill(px, py, px + 2, py + 1, -47814);
            }
        } else {
            g.fill(cx + 3, cy - 3, cx + 4, cy + 3, ink);
            g.fill(cx + 6, cy - 5, cx + 7, cy + 5, ink);
        }
    }

    private void ccAirDropIcon(GuiGraphics g, int cx, int cy, boolean on, float a) {
        int ink = withAlpha(on ? PhoneTheme.accent() : PhoneTheme.ccOffIcon(), a);
        roundedOutline(g, cx - 8, cy - 8, cx + 8, cy + 8, 8, ink);
        roundedOutline(g, cx - 4, cy - 4, cx + 4, cy + 4, 4, ink);
        g.fill(cx - 1, cy - 1, cx + 1, cy + 1, ink);
    }

    private void ccAppTile(GuiGraphics g, int cx, int cy, float a, int app) {
        roundedRect(g, cx - 14, cy - 14, cx + 14, cy + 14, 14, withAlpha(appColor(app), a));
        drawAppIcon(g, app, cx, cy, 0.62F);
        String label = switch (app) {
            case 0 -> text("\u76f8\u673a", "Camera");
            case 1 -> text("\u8ba1\u7b97\u5668", "Calc");
            case 2 -> text("\u97f3\u4e50", "Music");
            case 4 -> text("\u5929\u6c14", "Weather");
            case 5 -> text("\u8bbe\u7f6e", "Settings");
            case 9 -> text("\u5fae\u4fe1", "WeChat");
            case 11 -> text("\u6d4f\u89c8\u5668", "Edge");
            // Ids without a case get an empty label.
            default -> "";
        };
        drawCenteredScaled(g, label, cx, cy + 18, 0.32F, withAlpha(PhoneTheme.text2(), a));
    }

}
