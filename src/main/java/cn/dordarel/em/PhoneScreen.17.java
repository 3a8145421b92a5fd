package cn.dordarel.em;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class PhoneScreen extends Screen {
    /** 字体资源键，按 {@code selectedFont} 下标排列；写入配置时保存资源键。 */
    private static final String[] FONT_KEYS = {
            "em_electronics_mod:phone_ui", "minecraft:default", "minecraft:uniform",
            "em_electronics_mod:lxgw_wenkai", "em_electronics_mod:lxgw_wenkai_light",
            "em_electronics_mod:noto_sans_sc"
    };
    static int selectedFont = 5;          // 默认「思源黑体」
        private static final List<Integer> DEFAULT_HOME_ORDER = List.of(16, 1, 6, 11, 14, 17);
    private static final List<Integer> HOME_ORDER = new ArrayList<>(DEFAULT_HOME_ORDER);
    private static final List<List<Integer>> HOME_PAGES = new ArrayList<>();
    private static final List<Integer> HOME_WIDGETS = new ArrayList<>(List.of(0, 1));
    private static int widgetsPage = 0;
    private static boolean homeClockWidget = true;
    private static final List<Integer> INSTALLED_WORKSHOP_APPS = new ArrayList<>();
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
    private static String virtualAccountName = "", virtualAccountSalt = "", virtualAccountPinHash = "";
    private static boolean virtualAccountSignedIn;
    private static boolean airplaneMode;
    private static boolean wifiEnabled = true;
    private static boolean bluetoothEnabled = true;
    private static boolean cellularEnabled = true;
    private static boolean hotspotEnabled;
    static boolean largeText, reduceMotion;
    private static boolean standbyDisplay = true;
    static boolean lowPowerMode, rotationLocked, silentMode, flashlightOn;
    static int airDropMode;
    static String gameNotice = "本地双人对弈 · 可从在线玩家中发起邀请";
    Page page = Page.LOCK;
    private static float screenBrightness = 1.0f;
    private static UUID personalPlayer;
    private static boolean personalSetupComplete;
    private static UUID legacySettingsOwner;
    private static PhonePersonalSettings legacyAppearance;
    private static PhonePersonalSettings savedPersonalSettings;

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
            for (String pagePart : encoded.split(";", -1)) { if (HOME_PAGES.size() >= 8) break;
                List<Integer> page = new ArrayList<>();
                for (String item : pagePart.split(",")) {
                    try { int app = Integer.parseInt(item.strip());
                        // && binds tighter than ||. Valid ids are 1–15 except 10, or the workshop
                        // range 1000–1031.
                        boolean valid = app >= 1 && app <= 15 && app != 10 || app >= 1000 && app < 1032;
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
        for (int i : INSTALLED_WORKSHOP_APPS) { int app = 1000 + i; if (!legacy.contains(app)) legacy.add(app); }
        // Ceiling of size/16, clamped to 1–8. For example, 20 apps give (20+15)/16 = 2 pages, and
        // 0 apps give one empty page. Apps beyond 128 are not placed.
        int pages = net.minecraft.util.Mth.clamp((legacy.size() + 15) / 16, 1, 8);
        for (int page = 0; page < pages; page++) {
            List<Integer> apps = new ArrayList<>();
            for (int i = page * 16; i < Math.min((page + 1) * 16, legacy.size()); i++) apps.add(legacy.get(i));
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
}
