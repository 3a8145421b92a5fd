/*
 * Runs the phone's photo album and crop editor: it scans the phone_photos folder, plus phone-named
 * screenshots, into a newest-first list with cached thumbnail textures, shows them in a
 * three-column scrolling picker, and opens a chosen image in a pan-and-zoom crop view. All state
 * is static and shared, so the picker and crop steps pass data through fields such as
 * photoPurpose, photoReturnPage and the crop values rather than through parameters.
 * openPhotoPicker or openGalleryCrop must run first to set the purpose and return page.
 * pickPhotoForCrop then loads the source image. applyCrop turns the framed area into a 128-pixel
 * square (avatar, group avatar, sticker, moments) or a saved wallpaper file, then releases the
 * source.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

final class PhonePhotoStudio {
    private PhonePhotoStudio() {
    }

    /**
     * One album item: the image file, its registered thumbnail texture and the local calendar day
     * of its last modification.
     */
    static final class PhotoEntry {
        final String fileName;
        final Path path;
        final ResourceLocation thumb;
        final LocalDate date;

        private PhotoEntry(String fileName, Path path, ResourceLocation thumb) {
            this.fileName = fileName;
            this.path = path;
            this.thumb = thumb;
            // The date comes from the file's modification time in the system zone, the same time
            // value used to sort the album newest first.
            this.date = Instant.ofEpochMilli(PhoneScreen.safeModifiedTime(path))
                .atZone(ZoneId.systemDefault()).toLocalDate();
        }
    }

    /**
     * Filled by ensurePhotosLoaded, newest file first; picker cells index into it as row * 3 +
     * column.
     */
    static final List<PhotoEntry> PHOTO_ENTRIES = new ArrayList<>();
    /**
     * Keyed by absolute normalized path plus "@" plus modification time, so an edited file gets a
     * fresh thumbnail while unchanged files reuse theirs across rescans.
     */
    static final Map<String, ResourceLocation> PHOTO_THUMB_CACHE = new HashMap<>();
    /**
     * Cleared by openPhotoPicker and by the crop screen's reselect button, which forces the next
     * ensurePhotosLoaded call to rescan the folder.
     */
    static boolean photosLoaded = false;
    static String photoNotice = "";
    static int photoScrollRow = 0;
    /**
     * The purpose strings used here are wallpaper, avatar, groupavatar, sticker and moments. They
     * choose the crop frame, the titles and what applyCrop does with the result.
     */
    static String photoPurpose = "wallpaper";
    static PhoneScreen.Page photoReturnPage = PhoneScreen.Page.HOME;
    /**
     * Decoded full image being cropped. Once cropDynamicTexture wraps it, the texture holds the
     * image, which is why releaseCropSource closes only one of the two.
     */
    static NativeImage cropSource;
    static int cropSourceWidth;
    static int cropSourceHeight;
    static ResourceLocation cropTexture;
    static DynamicTexture cropDynamicTexture;
    /**
     * Zoom multiplier applied on top of cropFitScale, kept between 1 and 6 by setCropZoom.
     */
    static double cropZoom = 1.0D;
    /**
     * Offsets of the image centre from the viewport centre, in screen pixels, bounded by
     * clampCropPan.
     */
    static int cropPanX;
    static int cropPanY;
    /**
     * Press point and pan at the start of a drag; clampCropPan adds the drag delta to the start
     * pan rather than to the current pan.
     */
    static double cropDragStartX;
    static double cropDragStartY;
    static int cropStartPanX;
    static int cropStartPanY;
    static boolean cropPanning;

    /**
     * Relies on the newest-first order, so index 0 is the most recently modified photo; returns
     * null when the album is empty.
     */
    static Path newestPhoto() {
        ensurePhotosLoaded();
        return PHOTO_ENTRIES.isEmpty() ? null : PHOTO_ENTRIES.get(0).path;
    }

    static Path photosFolder() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("phone_photos");
    }

    static boolean isSupportedImage(String fileName) {
        // Case-insensitive suffix check. Files that match none of these suffixes and are not junk
        // are counted as unsupported by ensurePhotosLoaded.
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
            || lower.endsWith(".bmp") || lower.endsWith(".gif")
            || lower.endsWith(".tif") || lower.endsWith(".tiff") || lower.endsWith(".jfif");
    }

    /**
     * Files matched here are dropped silently, while other non-image files are counted as
     * unsupported and reported in the notice.
     */
    static boolean isJunkFile(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.startsWith(".") || lower.equals("thumbs.db") || lower.equals("desktop.ini")
            || lower.endsWith(".txt") || lower.endsWith(".log") || lower.endsWith(".json")
            || lower.endsWith(".ini") || lower.endsWith(".tmp") || lower.endsWith(".pdf")
            || lower.endsWith(".zip") || lower.endsWith(".jar") || lower.endsWith(".exe")
            || lower.endsWith(".url") || lower.endsWith(".db") || lower.endsWith(".mp4")
            || lower.endsWith(".mp3") || lower.endsWith(".html") || lower.endsWith(".md");
    }

    /**
     * Strips a known image extension case-insensitively and keeps at most 10 characters for the
     * cell label. For example, "beach sunset.JPG" becomes "beach suns"; a name that is empty after
     * stripping falls back to a fixed label.
     */
    static String photoBaseName(String fileName) {
        String name = fileName.replaceFirst("(?i)\\.(png|jpe?g|bmp|gif|tiff?|jfif)$", "").strip();
        return name.isEmpty() ? "图片" : name.substring(0, Math.min(10, name.length()));
    }

    /**
     * Records the purpose and the page to return to, then clears photosLoaded so that entering the
     * picker always rescans the folder.
     */
    static void openPhotoPicker(PhoneScreen host, String purpose) {
        photoPurpose = purpose;
        photoReturnPage = host.page;
        photosLoaded = false;
        photoNotice = "";
        host.page = PhoneScreen.Page.PHOTO_PICKER;
        host.rebuildInputs();
    }

    static void ensurePhotosLoaded() {
        if (photosLoaded) {
            return;
        }
        // The flag is set before scanning so that a failing folder is not rescanned on every
        // frame; only an explicit reset of the flag retries.
        photosLoaded = true;
        PHOTO_ENTRIES.clear();
        // Scroll restarts at the top because the number of entries may have shrunk.
        photoScrollRow = 0;
        Path folder = photosFolder();
        try {
            Files.createDirectories(folder);
        } catch (IOException ignored) {
            photoNotice = "无法创建相册文件夹";
        }
        int unsupportedCount = 0;
        int unreadableCount = 0;
        int overflowCount = 0;
        // screenshots 文件夹里手机拍的截图也一并扫进来
        Path legacyFolder = folder.resolveSibling("screenshots");
        try (Stream<Path> stream = Files.list(folder);
             Stream<Path> legacy = Files.isDirectory(legacyFolder) ? Files.list(legacyFolder) : Stream.empty()) {
            // The timestamp-name filter applies only to the screenshots stream; every file from
            // phone_photos goes straight on to the regular-file and junk checks. Sorting is by
            // modification time descending, with ties broken by lowercase name.
            List<Path> all = Stream.concat(stream, legacy
                    .filter(p -> p.getFileName().toString().matches("phone_\\d{4}-\\d{2}-\\d{2}_\\d{2}\\.\\d{2}\\.\\d{2}\\.png")))
                .filter(Files::isRegularFile)
                .filter(path -> !isJunkFile(path.getFileName().toString()))
                .sorted(Comparator.comparingLong((Path path) -> PhoneScreen.safeModifiedTime(path)).reversed()
                    .thenComparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                .toList();
            // The 120 cap is applied before the format check, so unsupported files also use up
            // slots. With 130 candidates, the 10 oldest are cut and counted as overflow.
            if (all.size() > 120) {
                overflowCount = all.size() - 120;
                all = all.subList(0, 120);
            }
            for (Path file : all) {
                String name = file.getFileName().toString();
                if (!isSupportedImage(name)) {
                    unsupportedCount++;
                    continue;
                }
                // A cache hit skips decoding entirely. A miss decodes the file and registers a new
                // texture, and a null result counts the file as unreadable.
                String key = file.toAbsolutePath().normalize() + "@" + PhoneScreen.safeModifiedTime(file);
                ResourceLocation thumb = PHOTO_THUMB_CACHE.get(key);
                if (thumb == null) {
                    thumb = buildPhotoThumb(file, key);
                }
                if (thumb != null) {
                    PHOTO_ENTRIES.add(new PhotoEntry(name, file, thumb));
                } else {
                    unreadableCount++;
                }
            }
        } catch (IOException | RuntimeException firstFailure) {
            photoNotice = "相册文件夹读取失败";
        }
        List<String> problems = new ArrayList<>();
        if (unsupportedCount > 0) {
            problems.add("有" + unsupportedCount + "张是webp/heic等格式，转成png/jpg就能显示");
        }
        if (unreadableCount > 0) {
            problems.add("有" + unreadableCount + "张文件损坏或后缀与内容不符");
        }
        if (overflowCount > 0) {
            problems.add("图片太多，只显示最近120张");
        }
        // Problem texts are appended after any folder error, so both kinds of message can appear
        // together in the picker.
        if (!problems.isEmpty()) {
            String tail = String.join("；", problems);
            photoNotice = photoNotice.isEmpty() ? tail : photoNotice + "｜" + tail;
        }
    }

    /**
     * 先走 MC 原生解码，失败再用 AWT ImageIO 兜底：读出来转成 PNG 后再交给 MC 解码。
     */
    static NativeImage decodeImage(Path file) {
        try (InputStream input = Files.newInputStream(file)) {
            return NativeImage.read(input);
        } catch (IOException | RuntimeException firstFailure) {
            try {
                BufferedImage image = ImageIO.read(file.toFile());
                if (image == null) {
                    return null;
                }
                int width = image.getWidth();
                int height = image.getHeight();
                // Images under 4 pixels on either side are rejected, the same floor the thumbnail
                // builder checks.
                if (width < 4 || height < 4) {
                    return null;
                }
                // 超 2048 像素的图先等比缩到最长边 2048
                if (width > 2048 || height > 2048) {
                    // For a 4000×3000 image, shrink is 2048/4000 = 0.512, which gives 2048×1536.
                    // The 4-pixel floor keeps very thin images from collapsing to nothing.
                    double shrink = 2048.0D / Math.max(width, height);
                    int newWidth = Math.max(4, (int) Math.round(width * shrink));
                    int newHeight = Math.max(4, (int) Math.round(height * shrink));
                    BufferedImage shrunk = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D graphics = shrunk.createGraphics();
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    graphics.drawImage(image, 0, 0, newWidth, newHeight, null);
                    graphics.dispose();
                    image = shrunk;
                } else if (image.getType() != BufferedImage.TYPE_INT_ARGB) {
                    BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D graphics = argb.createGraphics();
                    graphics.drawImage(image, 0, 0, null);
                    graphics.dispose();
                    image = argb;
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // ImageIO.write returns false when no PNG writer accepts the image, and that case
                // is treated as undecodable.
                if (!ImageIO.write(image, "png", png)) {
                    return null;
                }
                try (InputStream input = new ByteArrayInputStream(png.toByteArray())) {
                    return NativeImage.read(input);
                }
            } catch (IOException | RuntimeException fallbackFailure) {
                return null;
            }
        }
    }

    /**
     * 缩到最长边不超过 720px，PNG 编码不超过 96KB；
     * 超了就再减半。原图文件不会被改动。
     */
    static byte[] prepareAirDropPhoto(Path file) {
        // The try-with-resources closes the decoded source on every exit path; a null source
        // returns before any use.
        try (NativeImage source = decodeImage(file)) {
            if (source == null) {
                return null;
            }
            int width = source.getWidth();
            int height = source.getHeight();
            int byteLimit = 96 * 1024;
            // Starts at the smaller of 720 and the longest side, then halves each pass until the
            // PNG fits. A 1000×500 image tries 720×360, then 360×180, then 180×90 and so on. If
            // even a 1-pixel side is too large, the loop ends at 0 and null is returned.
            for (int longest = Math.min(720, Math.max(width, height)); longest >= 1; longest /= 2) {
                double scale = (double) longest / Math.max(width, height);
                int targetWidth = Math.max(1, (int) (width * scale));
                int targetHeight = Math.max(1, (int) (height * scale));
                // Each trial image is closed after encoding; only its byte array leaves the loop.
                try (NativeImage scaled = new NativeImage(targetWidth, targetHeight, false)) {
                    source.resizeSubRectTo(0, 0, width, height, scaled);
                    byte[] png = scaled.asByteArray();
                    if (png.length <= byteLimit) {
                        return png;
                    }
                }
            }
            return null;
        } catch (IOException | RuntimeException failed) {
            return null;
        }
    }

    /**
     * Centre-crops the decoded image to the 148:180 cell shape, scales it into a 148×180 RGBA
     * image, registers it as a dynamic texture and caches the location under key. Returns null on
     * any decode or runtime failure.
     */
    static ResourceLocation buildPhotoThumb(Path file, String key) {
        NativeImage source = null;
        NativeImage thumb = null;
        try {
            source = decodeImage(file);
            if (source == null) {
                return null;
            }
            int width = source.getWidth();
            int height = source.getHeight();
            if (width < 4 || height < 4) {
                return null;
            }
            int thumbWidth = 148;
            int thumbHeight = 180;
            double cellAspect = (double) thumbWidth / thumbHeight;
            int sourceLeft = 0;
            int sourceTop = 0;
            int sourceWidth;
            int sourceHeight;
            // A 1920×1080 image is wider than the cell (1.78 > 0.822), so its full height is kept.
            // The width becomes round(1080 × 148/180) = 888, and the left edge is (1920 − 888) / 2
            // = 516.
            if ((double) width / height > cellAspect) {
                sourceHeight = height;
                sourceWidth = Math.max(1, (int) Math.round(height * cellAspect));
                sourceLeft = (width - sourceWidth) / 2;
            } else {
                sourceWidth = width;
                sourceHeight = Math.max(1, (int) Math.round(width / cellAspect));
                sourceTop = (height - sourceHeight) / 2;
            }
            thumb = new NativeImage(NativeImage.Format.RGBA, thumbWidth, thumbHeight, false);
            source.resizeSubRectTo(sourceLeft, sourceTop, sourceWidth, sourceHeight, thumb);
            // The texture id is derived from the cache key's hash, so the same path and
            // modification time always map to the same id.
            String id = "phone_photo_" + Integer.toUnsignedString(Math.abs(key.hashCode()), 16);
            ResourceLocation location = Minecraft.getInstance().getTextureManager()
                .register(id, new DynamicTexture(thumb));
            // Cleared after registration because the dynamic texture now holds the image. The
            // finally block then closes only images that were never handed over.
            thumb = null;
            PHOTO_THUMB_CACHE.put(key, location);
            return location;
        } catch (RuntimeException failed) {
            return null;
        } finally {
            if (source != null) {
                source.close();
            }
            if (thumb != null) {
                thumb.close();
            }
        }
    }

    /**
     * Returns {left, top, width, height} relative to the phone origin. Avatar, sticker and moments
     * pictures use a 200 square; wallpapers use a 180×300 portrait frame. Click coordinates are
     * compared against these values directly.
     */
    static int[] cropViewport() {
        if ("avatar".equals(photoPurpose) || "groupavatar".equals(photoPurpose) || "sticker".equals(photoPurpose)
            || "moments".equals(photoPurpose)) {
            return new int[]{35, 84, 200, 200};
        }
        return new int[]{45, 73, 180, 300};
    }

    /**
     * Cover scale: taking the larger of the two ratios makes the image fill the frame on both axes
     * at zoom 1. A 1920×1080 image in the 180×300 wallpaper frame gives max(0.094, 0.278) = 0.278,
     * so it is drawn at 533×300. Returns 1 when no source is loaded, which avoids dividing by
     * zero.
     */
    static double cropFitScale() {
        int[] viewport = cropViewport();
        if (cropSourceWidth <= 0 || cropSourceHeight <= 0) {
            return 1.0D;
        }
        return Math.max((double) viewport[2] / cropSourceWidth, (double) viewport[3] / cropSourceHeight);
    }

    /**
     * Pan is limited to half the overhang on each axis so that the image edge never enters the
     * frame. In the 533×300 case, maxPanX is (533 − 180) / 2 = 176 and maxPanY is 0, so only
     * horizontal movement is possible.
     */
    static void clampCropPan(int dragDx, int dragDy) {
        int[] viewport = cropViewport();
        double scale = cropFitScale() * cropZoom;
        int drawWidth = (int) Math.round(cropSourceWidth * scale);
        int drawHeight = (int) Math.round(cropSourceHeight * scale);
        int maxPanX = Math.max(0, (drawWidth - viewport[2]) / 2);
        int maxPanY = Math.max(0, (drawHeight - viewport[3]) / 2);
        cropPanX = Math.max(-maxPanX, Math.min(maxPanX, cropStartPanX + dragDx));
        cropPanY = Math.max(-maxPanY, Math.min(maxPanY, cropStartPanY + dragDy));
    }

    /**
     * Treats the current pan as the drag start with zero delta, so zooming out re-clamps an
     * existing pan into the smaller allowed range.
     */
    static void setCropZoom(double value) {
        cropZoom = Math.max(1.0D, Math.min(6.0D, value));
        cropStartPanX = cropPanX;
        cropStartPanY = cropPanY;
        clampCropPan(0, 0);
    }

    static void releaseCropSource() {
        if (cropDynamicTexture != null) {
            cropDynamicTexture.close();
            cropDynamicTexture = null;
        } else if (cropSource != null) {
            cropSource.close();
        }
        cropSource = null;
        cropSourceWidth = 0;
        cropSourceHeight = 0;
        cropTexture = null;
        // Also ends any drag in progress, since no source is left to pan.
        cropPanning = false;
    }

    /**
     * Crops started from the gallery go back to the gallery; all others return to the picker.
     */
    static PhoneScreen.Page cropBackPage() {
        return photoReturnPage == PhoneScreen.Page.GALLERY ? photoReturnPage : PhoneScreen.Page.PHOTO_PICKER;
    }

    /** 从相册直接进入壁纸裁切；图片打不开时弹出提示。 */
    static boolean openGalleryCrop(PhoneScreen host, PhotoEntry entry) {
        photoPurpose = "wallpaper";
        photoReturnPage = PhoneScreen.Page.GALLERY;
        pickPhotoForCrop(host, entry);
        if (host.page != PhoneScreen.Page.PHOTO_CROP) {
            PhoneScreen.showToast(photoNotice);
            return false;
        }
        return true;
    }

    static void pickPhotoForCrop(PhoneScreen host, PhotoEntry entry) {
        NativeImage image = decodeImage(entry.path);
        if (image == null) {
            photoNotice = "这张图片打不开，换一张 png/jpg 试试";
            return;
        }
        try {
            // The previous source and texture are freed before the new image takes their place;
            // zoom and pan restart at a centred, fitted view.
            releaseCropSource();
            cropSource = image;
            cropSourceWidth = image.getWidth();
            cropSourceHeight = image.getHeight();
            cropZoom = 1.0D;
            cropPanX = 0;
            cropPanY = 0;
            cropStartPanX = 0;
            cropStartPanY = 0;
            cropDynamicTexture = new DynamicTexture(image);
            // System.nanoTime is mixed into the id so that each pick registers under a new name,
            // even for the same file.
            String id = "phone_crop_preview_" + Integer.toUnsignedString(
                Math.abs((entry.fileName + System.nanoTime()).hashCode()), 16);
            cropTexture = Minecraft.getInstance().getTextureManager().register(id, cropDynamicTexture);
            host.page = PhoneScreen.Page.PHOTO_CROP;
            host.rebuildInputs();
        } catch (RuntimeException failed) {
            // On a runtime failure the decoded image is closed, and the page stays where it was
            // with the notice set.
            image.close();
            photoNotice = "这张图片打不开，换一张 png/jpg 试试";
        }
    }

    static void renderPhotoPicker(PhoneScreen host, GuiGraphics g, int x, int y) {
        ensurePhotosLoaded();
        host.roundedRect(g, x + 12, y + 37, x + 270 - 12, y + 68, 11, 0xD818202E);
        host.drawScaled(g, "‹", x + 21, y + 42, 1.38F, 0xFFFFFFFF);
        host.drawScaled(g, "avatar".equals(photoPurpose) ? "选择头像图片"
            : "sticker".equals(photoPurpose) ? "选择表情图片" : "选择壁纸图片", x + 40, y + 46, 0.84F, 0xFFFFFFFF);
        host.drawScaled(g, "相册 · .minecraft/phone_photos", x + 18, y + 78, 0.60F, 0xFF9AA7B8);
        host.roundedRect(g, x + 186, y + 73, x + 252, y + 91, 7, 0xFF22B983);
        host.drawCenteredScaled(g, "打开文件夹", x + 219, y + 77, 0.56F, 0xFFFFFFFF);
        if (!PHOTO_ENTRIES.isEmpty()) {
            // The row count is the entry count divided by three, rounded up; 10 photos give 4
            // rows. The loop draws up to three rows starting at photoScrollRow.
            int rows = (PHOTO_ENTRIES.size() + 2) / 3;
            for (int visible = 0; visible < 3; visible++) {
                int row = photoScrollRow + visible;
                if (row >= rows) {
                    break;
                }
                for (int column = 0; column < 3; column++) {
                    int index = row * 3 + column;
                    if (index >= PHOTO_ENTRIES.size()) {
                        break;
                    }
                    PhotoEntry entry = PHOTO_ENTRIES.get(index);
                    int cellLeft = x + 20 + column * 77;
                    int cellTop = y + 96 + visible * 96;
                    host.roundedRect(g, cellLeft - 2, cellTop - 2, cellLeft + 76, cellTop + 92, 7, 0xFF2A3547);
                    var thumbTex = PhoneWechatApp.smoothTexture(host, entry.thumb);
                    PhoneHdShapes.enableBlend();
                    // Each 148×180 thumbnail is drawn at half size into a 74×90 cell.
                    g.blit(thumbTex, cellLeft, cellTop, 74, 90, 0.0F, 0.0F, 148, 180, 148, 180);
                    host.roundedRect(g, cellLeft, cellTop + 76, cellLeft + 74, cellTop + 90, 4, 0x8C05070B);
                    host.drawCenteredScaled(g, photoBaseName(entry.fileName), cellLeft + 37, cellTop + 80, 0.52F, 0xFFFFFFFF);
                }
            }
        } else {
            host.roundedRect(g, x + 24, y + 130, x + 270 - 24, y + 232, 12, 0x33FFFFFF);
            host.drawCenteredScaled(g, "相册还是空的", x + 135, y + 148, 0.88F, 0xFFFFFFFF);
            host.drawCenteredScaled(g, "把 png / jpg / bmp / gif 图片", x + 135, y + 176, 0.62F, 0xFF9AA7B8);
            host.drawCenteredScaled(g, "放进 .minecraft/phone_photos 即可", x + 135, y + 194, 0.62F, 0xFF9AA7B8);
            host.drawCenteredScaled(g, "webp 请先转成 png/jpg · 重新进本页会刷新", x + 135, y + 214, 0.52F, 0xFF7C8899);
        }
        if (!photoNotice.isEmpty()) {
            host.drawCenteredScaled(g, host.trim(photoNotice, 36), x + 135, y + 384, 0.52F, 0xFFFFD54F);
        }
        int rows = (PHOTO_ENTRIES.size() + 2) / 3;
        // With more than three rows, the counter shows photoScrollRow + 1 out of rows − 2, the
        // number of starting rows that still fill three visible rows. For example, 4 rows show 1/2
        // or 2/2.
        String hint = rows > 3 ? "点图裁切 · 滚轮翻页 " + (photoScrollRow + 1) + "/" + (rows - 2) : "点一张图片进入裁切";
        host.drawCenteredScaled(g, hint, x + 135, y + 400, 0.58F, 0xFF7C8899);
    }

    static boolean photoPickerClick(PhoneScreen host, double mx, double my) {
        // Coordinates are relative to the phone origin. This band matches the open-folder button,
        // and the folder is created first so the platform has something to open.
        if (my >= 73 && my <= 91 && mx >= 186) {
            try {
                Files.createDirectories(photosFolder());
                Util.getPlatform().openFile(photosFolder().toFile());
            } catch (IOException | RuntimeException openFailed) {
                photoNotice = "请手动打开 .minecraft/phone_photos";
            }
            return true;
        }
        if (my >= 96 && my < 384 && mx >= 18) {
            // For a click at (120, 200), column = 100/77 = 1 and visible = 104/96 = 1. The local
            // offsets 23 and 8 fall inside the cell, so the chosen entry is index (photoScrollRow
            // + 1) × 3 + 1.
            int column = (int) ((mx - 20) / 77);
            int visible = (int) ((my - 96) / 96);
            int localX = (int) (mx - 20 - column * 77);
            int localY = (int) (my - 96 - visible * 96);
            if (column >= 0 && column < 3 && visible >= 0 && visible < 3 && localX <= 76 && localY <= 92) {
                int index = (photoScrollRow + visible) * 3 + column;
                if (index < PHOTO_ENTRIES.size()) {
                    pickPhotoForCrop(host, PHOTO_ENTRIES.get(index));
                }
            }
        }
        // Returns true even when nothing was hit, so the picker consumes every click.
        return true;
    }

    static void renderPhotoCrop(PhoneScreen host, GuiGraphics g, int x, int y) {
        // Without a loaded source, such as after releaseCropSource, the screen switches to the
        // return page instead of drawing.
        if (cropSource == null || cropTexture == null) {
            host.page = cropBackPage();
            return;
        }
        host.roundedRect(g, x + 12, y + 37, x + 270 - 12, y + 68, 11, 0xD818202E);
        host.drawScaled(g, "‹", x + 21, y + 42, 1.38F, 0xFFFFFFFF);
        host.drawScaled(g, "avatar".equals(photoPurpose) ? "裁切头像"
            : "sticker".equals(photoPurpose) ? "裁切表情"
            : "moments".equals(photoPurpose) ? "裁切配图" : "裁切壁纸", x + 40, y + 46, 0.84F, 0xFFFFFFFF);
        host.drawCenteredScaled(g, "缩放 " + Math.round(cropZoom * 100) + "%", x + 270 - 46, y + 47, 0.60F, 0xFF9AA7B8);

        int[] viewport = cropViewport();
        int vx = x + viewport[0];
        int vy = y + viewport[1];
        int vw = viewport[2];
        int vh = viewport[3];
        double scale = cropFitScale() * cropZoom;
        int drawWidth = (int) Math.round(cropSourceWidth * scale);
        int drawHeight = (int) Math.round(cropSourceHeight * scale);
        // The image is centred in the viewport and then shifted by the pan; applyCrop uses the
        // same formula to map the frame back to source pixels.
        int drawLeft = vx + (vw - drawWidth) / 2 + cropPanX;
        int drawTop = vy + (vh - drawHeight) / 2 + cropPanY;

        // Clipping is skipped while an app transition is running.
        boolean clip = !host.appTransitionActive;
        if (clip) {
            host.clipPhoneRegion(g, vx, vy, vx + vw, vy + vh);
        }
        var cropTex = PhoneWechatApp.smoothTexture(host, cropTexture);
        PhoneHdShapes.enableBlend();
        g.blit(cropTex, drawLeft, drawTop, drawWidth, drawHeight, 0.0F, 0.0F, cropSourceWidth, cropSourceHeight, cropSourceWidth, cropSourceHeight);
        if (clip) {
            host.restorePhoneScreenClip(g);
        }
        boolean wallpaper = "wallpaper".equals(photoPurpose);
        if (wallpaper) {
            // 壁纸模式在裁切框里叠加锁屏预览，时钟明暗按框内画面取
            int shade = PhoneLockCover.clockShade(cropSource,
                (vx - drawLeft) / scale, (vy - drawTop) / scale, vw / scale, vh / scale);
            PhoneLockCover.render(host, g, vx, vy, vw, vh, shade);
        } else {
            // Non-wallpaper purposes get a rule-of-thirds grid of one-pixel lines across the
            // frame.
            g.fill(vx + vw / 3, vy, vx + vw / 3 + 1, vy + vh, 1090519039);
            g.fill(vx + vw * 2 / 3, vy, vx + vw * 2 / 3 + 1, vy + vh, 1090519039);
            g.fill(vx, vy + vh / 3, vx + vw, vy + vh / 3 + 1, 1090519039);
            g.fill(vx, vy + vh * 2 / 3, vx + vw, vy + vh * 2 / 3 + 1, 1090519039);
        }
        host.roundedOutline(g, vx, vy, vx + vw, vy + vh, 4, 0xFFFFFFFF);
        host.drawCenteredScaled(g, wallpaper ? "锁屏实时预览 · 拖动构图 · 滚轮缩放" : "拖动图片选区域 · 滚轮缩放", x + 135, y + 378, 0.52F, 0xFF9AA7B8);
        host.roundedRect(g, x + 18, y + 392, x + 86, y + 418, 8, 0xFF3A4658);
        host.drawCenteredScaled(g, "重选", x + 52, y + 400, 0.76F, 0xFFFFFFFF);
        host.roundedRect(g, x + 96, y + 392, x + 164, y + 418, 8, 0xFF3A4658);
        host.drawCenteredScaled(g, "取消", x + 130, y + 400, 0.76F, 0xFFFFFFFF);
        host.roundedRect(g, x + 174, y + 392, x + 252, y + 418, 8, 0xFF168B58);
        host.drawCenteredScaled(g, "应用", x + 213, y + 400, 0.76F, 0xFFFFFFFF);
    }

    static boolean photoCropClick(PhoneScreen host, double mx, double my) {
        // The bottom button row is checked from right to left: apply, cancel, then reselect.
        // Reselect also clears photosLoaded so the picker rescans.
        if (my >= 392 && my <= 418) {
            if (mx >= 174) {
                applyCrop(host);
            } else if (mx >= 96) {
                releaseCropSource();
                host.page = cropBackPage();
            } else if (mx >= 18) {
                releaseCropSource();
                photosLoaded = false;
                host.page = cropBackPage();
            }
            return true;
        }
        int[] viewport = cropViewport();
        // A press inside the frame starts a pan, storing the press point and the current pan as
        // the base for clampCropPan.
        if (mx >= viewport[0] && mx <= viewport[0] + viewport[2]
            && my >= viewport[1] && my <= viewport[1] + viewport[3]) {
            cropPanning = true;
            cropDragStartX = mx;
            cropDragStartY = my;
            cropStartPanX = cropPanX;
            cropStartPanY = cropPanY;
        }
        return true;
    }

    static void applyCrop(PhoneScreen host) {
        // With no source there is nothing to crop, so the screen just goes back.
        if (cropSource == null || cropSourceWidth <= 0) {
            releaseCropSource();
            host.page = cropBackPage();
            return;
        }
        int[] viewport = cropViewport();
        double scale = cropFitScale() * cropZoom;
        int drawWidth = (int) Math.round(cropSourceWidth * scale);
        int drawHeight = (int) Math.round(cropSourceHeight * scale);
        int drawLeft = viewport[0] + (viewport[2] - drawWidth) / 2 + cropPanX;
        int drawTop = viewport[1] + (viewport[3] - drawHeight) / 2 + cropPanY;
        // Inverts the draw mapping: the frame's top-left minus the image's top-left, divided by
        // scale, gives source pixels. In the 1920×1080 wallpaper example at zoom 1 with no pan,
        // drawLeft is 45 − 176 = −131. That gives sourceX = 176 / 0.278 ≈ 634, sourceW = 180 /
        // 0.278 ≈ 648 and sourceH 1080.
        int sourceX = (int) Math.round((viewport[0] - drawLeft) / scale);
        int sourceY = (int) Math.round((viewport[1] - drawTop) / scale);
        int sourceW = (int) Math.round(viewport[2] / scale);
        int sourceH = (int) Math.round(viewport[3] / scale);
        // The rectangle is clamped to start inside the image and to span at least one pixel
        // without passing the right or bottom edge, which absorbs rounding drift.
        sourceX = Math.max(0, Math.min(cropSourceWidth - 1, sourceX));
        sourceY = Math.max(0, Math.min(cropSourceHeight - 1, sourceY));
        sourceW = Math.clamp(sourceW, 1, cropSourceWidth - sourceX);
        sourceH = Math.clamp(sourceH, 1, cropSourceHeight - sourceY);
        try {
            if ("avatar".equals(photoPurpose) || "groupavatar".equals(photoPurpose) || "sticker".equals(photoPurpose)
                || "moments".equals(photoPurpose)) {
                // 头像/表情/朋友圈配图：选区缩放成 128×128
                NativeImage output = new NativeImage(NativeImage.Format.RGBA, 128, 128, false);
                byte[] png;
                try {
                    PhoneImageResample.resize(cropSource, sourceX, sourceY, sourceW, sourceH, output);
                    png = output.asByteArray();
                } finally {
                    output.close();
                }
                // The order of these checks decides the destination: moments and group avatars
                // return early, then the own avatar, and the remaining purpose, sticker, falls
                // through to the sticker album.
                if ("moments".equals(photoPurpose)) {
                    PhoneWechatApp.setMomentsPhoto(png);
                    releaseCropSource();
                    host.page = PhoneScreen.Page.WECHAT_LOGIN;
                    PhoneWechatApp.wechatTab = 2;
                    PhoneWechatApp.momentsComposing = true;
                    PhoneWechatApp.wechatNotice = "配图已备好，写点想法再点发表";
                    host.rebuildInputs();
                    return;
                }
                if ("groupavatar".equals(photoPurpose)) {
                    PhoneWechatApp.setGroupAvatar(PhoneWechatApp.groupAvatarTarget, png);
                    releaseCropSource();
                    host.page = photoReturnPage;
                    host.rebuildInputs();
                    return;
                }
                if ("avatar".equals(photoPurpose)) {
                    PhoneWechatApp.setOwnAvatar(png);
                    releaseCropSource();
                    // Both branches yield photoReturnPage, so the avatar flow returns to wherever
                    // the picker was opened from.
                    host.page = photoReturnPage == PhoneScreen.Page.WECHAT_LOGIN
                        ? PhoneScreen.Page.WECHAT_LOGIN : photoReturnPage;
                    PhoneWechatApp.wechatTab = 3;
                    PhoneWechatApp.wechatConversation = -1;
                    PhoneWechatApp.wechatNotice = "头像已更新，同服玩家会同步收到";
                    host.rebuildInputs();
                    return;
                }
                // 表情：存进自定义表情专辑，成功后打开表情面板
                String stickerId = PhoneStickers.addSticker(png);
                releaseCropSource();
                host.page = PhoneScreen.Page.WECHAT_LOGIN;
                PhoneWechatApp.wechatTab = 0;
                // A null sticker id means the album did not accept the image, which is reported to
                // the user as too large.
                if (stickerId != null) {
                    PhoneStickers.openPanel();
                    PhoneWechatApp.wechatNotice = "表情已存入专辑，点一下就发出去";
                } else {
                    PhoneWechatApp.wechatNotice = "这张图太大了，换一张小点的试试";
                }
                host.rebuildInputs();
                return;
            }
            // 壁纸：最大 1280×1920，只缩不放
            double downscale = Math.min(1.0D, Math.min(1280.0D / sourceW, 1920.0D / sourceH));
            int outputWidth = Math.max(32, (int) Math.round(sourceW * downscale));
            int outputHeight = Math.max(32, (int) Math.round(sourceH * downscale));
            NativeImage output = new NativeImage(NativeImage.Format.RGBA, outputWidth, outputHeight, false);
            byte[] png;
            try {
                PhoneImageResample.resize(cropSource, sourceX, sourceY, sourceW, sourceH, output);
                png = output.asByteArray();
            } finally {
                output.close();
            }
            // Timestamp names down to the millisecond give each saved wallpaper its own file.
            String fileName = "photo_" + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")) + ".png";
            Path folder = Minecraft.getInstance().gameDirectory.toPath().resolve("phone_wallpapers");
            Files.createDirectories(folder);
            Path wallpaper = folder.resolve(fileName);
            Files.write(wallpaper, png);
            releaseCropSource();
            // The wallpaper list is reloaded so the new file can be found by slot. If it is not
            // found, the file is deleted again and the user is sent back with a toast.
            PhoneScreen.customWallpapersLoaded = false;
            PhoneScreen.ensureWallpapersLoaded();
            int found = PhoneScreen.customWallpaperSlot(wallpaper);
            if (found < 0) {
                Files.deleteIfExists(wallpaper);
                PhoneScreen.showToast(PhoneScreen.text(
                    "无法添加壁纸，请检查壁纸文件夹是否已满",
                    "Could not add wallpaper. Check the wallpaper folder."));
                host.page = cropBackPage();
                return;
            }
            PhoneScreen.wallpaperIndex = found;
            // The page is the slot index divided by the per-page count, so the wallpaper chooser
            // shows the page that holds the new wallpaper.
            PhoneScreen.wallpaperPage = found / PhoneScreen.WALLPAPERS_PER_PAGE;
            PhoneScreen.saveLocalState();
            host.page = photoReturnPage;
            // The transition length is zero when reduced motion or low power mode is on.
            host.transitionTicks = PhoneScreen.reduceMotion || PhoneScreen.lowPowerMode ? 0 : 8;
            PhoneScreen.gameNotice = "裁切好的壁纸已应用";
            host.rebuildInputs();
        } catch (IOException | RuntimeException failed) {
            photoNotice = "裁切失败，换一张图片试试";
            releaseCropSource();
            host.page = photoReturnPage == PhoneScreen.Page.GALLERY ? photoReturnPage : PhoneScreen.Page.PHOTO_PICKER;
        }
    }
}
