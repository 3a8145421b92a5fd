package cn.dordarel.em;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class PhoneScreen extends Screen {
    static final String DOU_DIZHU = "dou_dizhu";

    /**
     * Width and height of each built-in wallpaper, in order. They are passed to blit as the
     * texture size and drive the crop, so they must match the real image sizes.
     */
    private static final int[][] WALLPAPER_SIZES = {{600, 1024}, {600, 1024}, {600, 1024}, {640, 1385}, {640, 1138}, {640, 1385}, {1024, 1024}, {1024, 1024}, {1024, 1024}, {1024, 1024}, {1024, 1024}, {1024, 1024}};
    private static final List<ResourceLocation> CUSTOM_WALLPAPERS = new ArrayList<>();
    private static final List<String> CUSTOM_WALLPAPER_NAMES = new ArrayList<>();
    private static final List<ResourceLocation> ALL_WALLPAPERS = new ArrayList<>();
    static final List<String> ALL_WALLPAPER_NAMES = new ArrayList<>();
    private static final List<Integer> ALL_WALLPAPER_WIDTHS = new ArrayList<>();
    private static final List<Integer> ALL_WALLPAPER_HEIGHTS = new ArrayList<>();
    static boolean customWallpapersLoaded;
    static int wallpaperPage;
    static int wallpaperIndex;
    private static boolean airplaneMode;
    static boolean reduceMotion;
    static boolean lowPowerMode;

    enum Page { LOCK, PASSCODE, LOCK_CAMERA, HOME, SEARCH, CAMERA, CALCULATOR, MUSIC, CHAT, WEATHER, SETTINGS, ACCOUNT, SETTINGS_PROFILE, GENERAL, WALLPAPER, ACCESSIBILITY, STANDBY, BATTERY, PASSWORD, STORE, WORKSHOP, CUSTOM_APP, CHESS, GOMOKU, WECHAT_LOGIN, LUDO, EDGE, GO, DOU_DIZHU, PHOTO_PICKER, PHOTO_CROP, ALARM, SHARED_BROWSING, GALLERY, PARCELS, VENDING }

    Page page = Page.LOCK;
    private int selectedWorkshopApp = -1;
    private long homeRightPressMs;
    private int contextMenuMode;
    private boolean homeGestureHeld;
    private double homeGestureStartY;
    private float homeGestureUp;
    private boolean homeGestureFromRecents;

    /**
     * One recents card. workshopIndex stays -1 except for CUSTOM_APP pages.
     */
    private static final class RecentApp {
        private final int app;
        private Page page;
        private int workshopIndex = -1;
        private RecentApp(int app, Page page) { this.app = app; this.page = page; }
    }

    private static final List<RecentApp> RECENTS = new ArrayList<>();
    private boolean recentsOpen;
    private float recentsValue;
    private float recentsTarget;
    private long recentsLastFrameMs;
    private float recentsScroll;
    private float recentsScrollTarget;
    private boolean recentsDragPress;
    private boolean recentsSwiping;
    private boolean recentsCardDrag;
    private int recentsDragIndex = -1;
    private float recentsCardUp;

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
        final ResourceLocation rl = ALL_WALLPAPERS.get(slot);
        // A failed read is cached as 0 as well, so it is not retried.
        return LOCK_WALLPAPER_SHADES.computeIfAbsent(rl, id -> {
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
        wallpaperPage = wallpaperIndex / 4;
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
        final float k = this.homeGestureHeld ? clamp01(this.homeGestureUp / 96.0F) : 0.0F;
        final int inset = 98 - Math.round(k * 26.0F);
        int bar = PhoneTheme.homeIndicator(usesLightChrome());
        if (k > 0.01F) bar = withAlpha(bar | 0xFF000000, 0.55F + 0.45F * k);
        roundedRect(g, x + inset, top - 1, x + 270 - inset, top + 3, 2, bar);
    }

    private boolean isLockedPage() { return page == Page.LOCK || page == Page.PASSCODE || page == Page.LOCK_CAMERA; }

    private boolean gestureBarHit(double mx, double my) {
        if (isLockedPage()) return false;
        if (mx < 7 || mx > 263 || my < 424 || my > 440) return false;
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
        final float p = clamp01(this.homeGestureUp / 96.0F);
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
        final float progress = clamp01(this.homeGestureUp / 96.0F);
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
        final RecentApp r = new RecentApp(app, key); r.workshopIndex = key == Page.CUSTOM_APP ? this.selectedWorkshopApp : -1; RECENTS.add(0, r); while (RECENTS.size() > 8) RECENTS.remove(RECENTS.size() - 1);
    }

    /**
     * Settings subpages share id 5 and so share one recents card. Each workshop app gets 1000 plus
     * its index, and an index of -1 maps to 1000, the same as index 0. Pages that fall to default
     * return -1 and are never tracked.
     */
    private int pageAppId(Page key) { if (key == null) return -1; return switch (key) { case CAMERA -> 0; case CALCULATOR -> 1; case MUSIC -> 2; case CHAT -> 3; case WEATHER -> 4; case SETTINGS, ACCOUNT, SETTINGS_PROFILE, GENERAL, ACCESSIBILITY, STANDBY, BATTERY, PASSWORD -> 5; case STORE, WORKSHOP -> 6; case CUSTOM_APP -> 1000 + Math.max(0, this.selectedWorkshopApp); case CHESS -> 7; case GOMOKU -> 8; case WECHAT_LOGIN, VENDING -> 9; case EDGE -> 11; case GO -> 12; case DOU_DIZHU -> 13; case ALARM -> 14; case SHARED_BROWSING -> 15; case GALLERY -> 16; case PARCELS -> 17; default -> -1; }; }

}
