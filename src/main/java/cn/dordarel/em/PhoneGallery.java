/*
 * Drives the phone's photo album: layout() turns the ordered PhonePhotoStudio.PHOTO_ENTRIES list
 * into date groups and three-column cells at absolute content positions. render then draws one of
 * two views: the scrolled grid with a pinned date header, or, once a cell is selected, a full
 * preview with navigation, wallpaper and share actions. Input comes in as press, drag and release
 * calls, plus wheel. press records a start point, drag scrolls, and release turns a short tap into
 * click or a long horizontal swipe into step. Selecting a photo registers a preview texture, which
 * closePreview releases; an animated close delays that release by 180 ms.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The phone's photo album: a date-grouped thumbnail grid with pinned date headers,
 * an open-folder action, a full-size preview and a share list of nearby players.
 */
final class PhoneGallery {
    /**
     * Vertical bounds of the scrollable grid viewport, in phone-relative pixels; the visible
     * content height is BOTTOM - TOP = 317.
     */
    private static final int TOP = 94;
    private static final int BOTTOM = 411;
    private static final int CELL_W = 74;
    private static final int CELL_H = 90;
    /**
     * Height of a date header row; cells of a group start this far below their header.
     */
    private static final int DATE_HEIGHT = 20;
    private static final int PHOTO_TOP = 77;
    private static final int PHOTO_BOTTOM = 354;
    private static final int NAV_TOP = 359;
    private static final int NAV_BOTTOM = 384;
    private static final int ACTION_TOP = 390;
    private static final int ACTION_BOTTOM = 422;
    /**
     * Duration of the thumbnail-to-preview expand animation; select backdates previewStarted by
     * this amount to skip it.
     */
    private static final int EXPAND_MS = 230;
    /**
     * top is in content space, before the scroll offset is subtracted.
     */
    private record Group(LocalDate date, int top) { }
    /**
     * left is phone-relative; top is in content space like Group.top.
     */
    private record Cell(PhonePhotoStudio.PhotoEntry photo, int left, int top) { }
    private final List<Group> groups = new ArrayList<>();
    private final List<Cell> cells = new ArrayList<>();
    private PhoneScreen.Page returnPage = PhoneScreen.Page.HOME;
    private int totalHeight;
    /**
     * Pixels of content scrolled past TOP; always kept within clampScroll's range.
     */
    private double scroll;
    private double startScroll;
    /**
     * NaN means no press is in progress, so drag and release ignore input until press is called.
     */
    private double pressX = Double.NaN;
    private double pressY;
    private boolean moved;
    /**
     * Non-null switches render and click into preview mode.
     */
    private Cell selected;
    private ResourceLocation preview;
    private int previewWidth;
    private int previewHeight;
    private long previewStarted;
    /**
     * -1 when no close animation is running; otherwise the millisecond time the close started.
     */
    private long previewClosingAt = -1L;
    /**
     * Preview progress at the moment the close began, so the shrink starts from wherever the
     * expand had reached.
     */
    private float previewCloseFrom;
    private boolean sharing;
    /**
     * Index of the first player shown in the share list, which holds up to five rows.
     */
    private int shareOffset;
    /**
     * Local message; when empty, showNotice falls back to PhonePhotoStudio.photoNotice.
     */
    private String notice = "";

    /**
     * An empty fileName opens the grid. Otherwise the first cell whose file name matches is
     * scrolled into view and previewed without animation. If nothing matches, the grid stays
     * shown.
     */
    void open(PhoneScreen host, PhoneScreen.Page from, String fileName) {
        reset(host);
        returnPage = from;
        // layout() calls ensurePhotosLoaded right after the flag is cleared; render also re-runs
        // layout whenever the flag is false and no photo is selected.
        PhonePhotoStudio.photosLoaded = false;
        layout();
        if (!fileName.isEmpty()) {
            for (Cell cell : cells) {
                if (cell.photo.fileName.equals(fileName)) {
                    scrollTo(cell);
                    select(host, cell, false);
                    break;
                }
            }
        }
    }

    boolean returningToCamera() {
        return returnPage == PhoneScreen.Page.CAMERA;
    }

    /**
     * returnPage is left alone here; open sets it afterwards.
     */
    void reset(PhoneScreen host) {
        closePreview(host);
        scroll = 0;
        pressX = Double.NaN;
        notice = "";
        cells.clear();
        groups.clear();
    }

    /**
     * Example: three photos on date A, then one on date B. A's header sits at 94 and its cells at
     * 114, x = 18, 98 and 178. The full row moves top to 210. B's header goes at 210 and its
     * single cell at 230, so totalHeight = 230 + 96 - 94 = 232. A 96 px row pitch against CELL_H
     * 90, and an 80 px column pitch against CELL_W 74, leave 6 px gaps.
     */
    private void layout() {
        PhonePhotoStudio.ensurePhotosLoaded();
        groups.clear();
        cells.clear();
        LocalDate last = null;
        int column = 0;
        int top = TOP;
        for (PhonePhotoStudio.PhotoEntry photo : PhonePhotoStudio.PHOTO_ENTRIES) {
            if (!photo.date.equals(last)) {
                // A partly filled row is closed before a new date header, so each group starts on
                // its own row.
                if (column != 0) {
                    column = 0;
                    top += 96;
                }
                groups.add(new Group(photo.date, top));
                top += DATE_HEIGHT;
                last = photo.date;
            }
            cells.add(new Cell(photo, 18 + column * 80, top));
            column++;
            if (column == 3) {
                column = 0;
                top += 96;
            }
        }
        // A trailing partial row still takes a full 96 px row.
        totalHeight = top + (column == 0 ? 0 : 96) - TOP;
        // The photo list may have shrunk, so the old scroll is pulled back into range.
        scroll = clampScroll(scroll);
    }

    /**
     * The upper limit is totalHeight - 317, but never below 0. With totalHeight 232 scroll is
     * pinned to 0; with 500 it ranges 0 to 183.
     */
    private double clampScroll(double value) {
        return Math.max(0, Math.min(Math.max(0, totalHeight - (BOTTOM - TOP)), value));
    }

    void render(PhoneScreen host, GuiGraphics g, int x, int y) {
        // Relayout is skipped while a photo is selected.
        if (!PhonePhotoStudio.photosLoaded && selected == null) {
            layout();
        }
        g.fill(x + 7, y + 33, x + 263, y + 424, 0xE2192235);
        PhoneGlass.panel(g, x + 17, y + 41, x + 47, y + 71, 11, 0xD8233049);
        PhoneGlass.icon(g, PhoneGlass.Icon.BACK, x + 32, y + 56, 17);
        // The close finishes after 180 ms, or on the next frame when motion is off; closePreview
        // then releases the texture.
        if (previewClosingAt >= 0 && (!PhoneGlass.motion()
                || Util.getMillis() - previewClosingAt >= 180L)) {
            closePreview(host);
        }
        // During a close the grid is drawn instead, and the shrinking image is painted over it
        // further down.
        if (selected != null && previewClosingAt < 0) {
            renderPreview(host, g, x, y);
            return;
        }

        host.drawScaled(g, PhoneScreen.text("相册", "Photos"), x + 57, y + 44, 1.3F, 0xFFF5F7FF);
        host.drawScaled(g, cells.size() + PhoneScreen.text(" 张照片", " photos"),
                x + 58, y + 65, 0.7F, 0xFFB4C1D9);
        PhoneGlass.panel(g, x + 181, y + 43, x + 252, y + 70, 10, 0xD8233049);
        host.drawCenteredScaled(g, PhoneScreen.text("打开文件夹", "Open folder"),
                x + 216, y + 52, 0.66F, 0xFFF5F7FF);
        if (cells.isEmpty()) {
            PhoneGlass.panel(g, x + 31, y + 156, x + 239, y + 273, 20, 0xD8233049);
            PhoneGlass.icon(g, PhoneGlass.Icon.PHOTO, x + 135, y + 185, 28);
            host.drawCenteredScaled(g, PhoneScreen.text("还没有照片", "No photos yet"),
                    x + 135, y + 207, 0.96F, 0xFFF5F7FF);
            host.drawCenteredScaled(g, PhoneScreen.text("用相机拍一张，或导入 PNG / JPG", "Take a photo or import a PNG / JPG"),
                    x + 135, y + 231, 0.64F, 0xFFB4C1D9);
            showNotice(host, g, x, y);
            return;
        }

        // One integer offset is used for every header and cell, so they move in whole pixels
        // together.
        int offset = (int) scroll;
        // During an app transition no clip is set; partly visible cells are skipped instead, and
        // the pinned label is drawn only when fully inside.
        if (!host.appTransitionActive) {
            host.clipPhoneRegion(g, x + 14, y + TOP, x + 258, y + BOTTOM);
        }
        // Headers up to the pinned one are not drawn in the loop; the pinned header is painted
        // last, on top of the cells.
        int pinned = pinnedGroup(offset);
        for (int index = pinned + 1; index < groups.size(); index++) {
            Group group = groups.get(index);
            int labelTop = group.top - offset;
            // Groups are ordered by top, so the first header past the viewport ends the loop.
            if (labelTop >= BOTTOM - DATE_HEIGHT) {
                break;
            }
            host.drawScaled(g, dateLabel(group.date), x + 18, y + labelTop + 4, 0.78F, 0xFFCAD1FF);
        }
        for (Cell cell : cells) {
            int cellTop = cell.top - offset;
            if (cellTop + CELL_H > TOP && cellTop < BOTTOM
                    && (!host.appTransitionActive || (cellTop >= TOP && cellTop + CELL_H <= BOTTOM))) {
                drawThumb(host, g, cell.photo, x + cell.left, y + cellTop, CELL_W, CELL_H);
            }
        }
        // The opaque fill hides cells scrolling beneath the pinned header. pinnedTop moves it up
        // as the next header approaches, and max(TOP, ...) keeps the fill from painting above the
        // viewport.
        if (pinned >= 0) {
            int labelTop = pinnedTop(pinned, offset);
            g.fill(x + 14, y + Math.max(TOP, labelTop), x + 258, y + labelTop + DATE_HEIGHT, 0xFF202B40);
            if (!host.appTransitionActive || labelTop >= TOP) {
                host.drawScaled(g, dateLabel(groups.get(pinned).date),
                        x + 18, y + labelTop + 4, 0.78F, 0xFFCAD1FF);
            }
        }
        if (!host.appTransitionActive) {
            host.restorePhoneScreenClip(g);
        }
        if (previewClosingAt >= 0) {
            // Progress runs from previewCloseFrom down to 0 over 180 ms, moving the image back
            // toward its thumbnail.
            float progress = previewCloseFrom * (1.0F - PhoneGlass.ease(
                    (Util.getMillis() - previewClosingAt) / 180.0F));
            drawPreviewImage(g, x, y, progress);
        }
        showNotice(host, g, x, y);
    }

    /**
     * Returns the last group whose header has reached TOP. Every group starts at or below TOP, the
     * first exactly at TOP, and scroll is never negative, so the result is -1 only when there are
     * no groups.
     */
    private int pinnedGroup(int offset) {
        int pinned = -1;
        while (pinned + 1 < groups.size()
                && groups.get(pinned + 1).top - offset <= TOP) {
            pinned++;
        }
        return pinned;
    }

    /**
     * Example: the next header has top 210 and offset is 100. That gives 210 - 100 - 20 = 90,
     * below TOP 94, so the pinned header is pushed up 4 px. The last group always stays at TOP.
     */
    private int pinnedTop(int pinned, int offset) {
        return pinned + 1 < groups.size() ? Math.min(TOP, groups.get(pinned + 1).top - offset - DATE_HEIGHT) : TOP;
    }

    /**
     * Today's date gets a word label; other dates use a language-dependent pattern.
     */
    private static String dateLabel(LocalDate date) {
        return date.equals(LocalDate.now())
                ? PhoneScreen.text("今天", "Today")
                : date.format(DateTimeFormatter.ofPattern(
                PhoneScreen.text("yyyy年M月d日", "yyyy-MM-dd")));
    }

    private void showNotice(PhoneScreen host, GuiGraphics g, int x, int y) {
        // A local notice takes priority; when both are empty nothing is drawn.
        String message = notice.isEmpty() ? PhonePhotoStudio.photoNotice : notice;
        if (message.isEmpty()) {
            return;
        }
        host.roundedRect(g, x + 14, y + 399, x + 256, y + 419, 8, 0xF320283C);
        host.drawCenteredScaled(g, host.fitText(message, 0.65F, 230),
                x + 135, y + 405, 0.65F, 0xFFB4C1D9);
    }

    /**
     * Blits the whole thumbnail texture, treated as 148x180, scaled into the given box. It is
     * static so callers other than the grid can draw the same thumbnail.
     */
    static void drawThumb(PhoneScreen host, GuiGraphics g, PhonePhotoStudio.PhotoEntry photo,
                          int left, int top, int width, int height) {
        ResourceLocation texture = PhoneWechatApp.smoothTexture(host, photo.thumb);
        PhoneHdShapes.enableBlend();
        g.blit(texture, left, top, width, height, 0.0F, 0.0F,
                148, 180, 148, 180);
    }

    private void renderPreview(PhoneScreen host, GuiGraphics g, int x, int y) {
        // Uses the selected cell's position in the grid list both for the 1-based counter and to
        // dim the arrow at each end.
        int index = cells.indexOf(selected);
        host.drawScaled(g, PhoneScreen.text("照片", "Photo"),
                x + 57, y + 46, 1.1F, 0xFFF5F7FF);
        host.drawScaled(g, dateLabel(selected.photo.date),
                x + 58, y + 63, 0.69F, 0xFFB4C1D9);
        PhoneGlass.panel(g, x + 9, y + PHOTO_TOP, x + 261, y + PHOTO_BOTTOM,
                12, 0xFC111929);
        drawPreviewImage(g, x, y, previewProgress());

        previewArrow(g, x + 33, y + 371, PhoneGlass.Icon.BACK, index > 0);
        previewArrow(g, x + 237, y + 371, PhoneGlass.Icon.NEXT, index + 1 < cells.size());
        host.drawCenteredScaled(g, (index + 1) + " / " + cells.size(),
                x + 135, y + 367, 0.75F, 0xFFB4C1D9);
        action(host, g, x + 18, y + ACTION_TOP, PhoneGlass.Icon.WALLPAPER,
                PhoneScreen.text("设为壁纸", "Wallpaper"));
        action(host, g, x + 138, y + ACTION_TOP, PhoneGlass.Icon.SEND,
                PhoneScreen.text("投送照片", "Share photo"));
        if (sharing) {
            renderShare(host, g, x, y);
        }
    }

    /**
     * Eases elapsed time over EXPAND_MS; with motion off it is always 1, so the preview appears at
     * full size at once.
     */
    private float previewProgress() {
        return PhoneGlass.motion()
                ? PhoneGlass.ease((Util.getMillis() - previewStarted) / (float) EXPAND_MS)
                : 1.0F;
    }

    /**
     * Example: a 1280x720 texture gets scale min(250/1280, 275/720) = 0.195, giving a 250x141 box.
     * That box sits at left 10 and top (77 + 354 - 141) / 2 = 145.
     */
    private void drawPreviewImage(GuiGraphics g, int x, int y, float progress) {
        if (preview == null) {
            return;
        }
        float scale = Math.min(250.0F / previewWidth, 275.0F / previewHeight);
        int width = Math.max(1, Math.round(previewWidth * scale));
        int height = Math.max(1, Math.round(previewHeight * scale));
        int finalLeft = 135 - width / 2;
        int finalTop = (PHOTO_TOP + PHOTO_BOTTOM - height) / 2;
        // The start position is the cell's on-screen top clamped to 114..321, so the animation
        // starts from a visible spot even if the thumbnail has scrolled out.
        int sourceTop = Math.max(TOP + 20, Math.min(BOTTOM - CELL_H, selected.top - (int) scroll));
        int frameWidth = mix(CELL_W, width, progress);
        int frameHeight = mix(CELL_H, height, progress);

        // Crop the source to the frame's aspect so the image grows from the thumbnail without stretching
        double sourceAspect = (double) frameWidth / frameHeight;
        // At progress 0 the frame is 74x90, aspect 0.822. For the 1280x720 texture that gives a
        // centred 592x720 region, cropped the way a thumbnail would be.
        int regionWidth = Math.max(1, Math.min(previewWidth,
                (int) Math.round(previewHeight * sourceAspect)));
        int regionHeight = Math.max(1, Math.min(previewHeight,
                (int) Math.round(previewWidth / sourceAspect)));
        // At full progress the whole image is shown, avoiding a rounding-induced crop of a pixel
        // or two.
        if (progress >= 1.0F) {
            regionWidth = previewWidth;
            regionHeight = previewHeight;
        }
        PhoneHdShapes.enableBlend();
        g.blit(preview, x + mix(selected.left, finalLeft, progress),
                y + mix(sourceTop, finalTop, progress), frameWidth, frameHeight,
                (previewWidth - regionWidth) / 2.0F,
                (previewHeight - regionHeight) / 2.0F,
                regionWidth, regionHeight, previewWidth, previewHeight);
    }

    /**
     * Linear interpolation rounded to whole pixels: progress 0 gives from, 1 gives to.
     */
    private static int mix(int from, int to, float progress) {
        return Math.round(from + (to - from) * progress);
    }

    private static void previewArrow(GuiGraphics g, int cx, int cy,
                                     PhoneGlass.Icon icon, boolean enabled) {
        PhoneGlass.panel(g, cx - 15, cy - 12, cx + 15, cy + 12, 9, 0xD8233049);
        PhoneGlass.icon(g, icon, cx, cy, 16);
        // A disabled arrow is drawn normally and then dimmed by a translucent panel on top.
        if (!enabled) {
            PhoneGlass.panel(g, cx - 15, cy - 12, cx + 15, cy + 12, 9, 0xA2192235);
        }
    }

    /**
     * The 114x32 button size matches click's ranges 18..132 and 138..252 between ACTION_TOP and
     * ACTION_BOTTOM.
     */
    private static void action(PhoneScreen host, GuiGraphics g, int left, int top,
                               PhoneGlass.Icon icon, String label) {
        PhoneGlass.panel(g, left, top, left + 114, top + 32, 12, 0xDF313C5A);
        PhoneGlass.icon(g, icon, left + 17, top + 16, 17);
        host.drawScaled(g, label, left + 32, top + 11, 0.75F, 0xFFF5F7FF);
    }

    private void renderShare(PhoneScreen host, GuiGraphics g, int x, int y) {
        g.fill(x + 7, y + 34, x + 263, y + 425, 0xB5060B16);
        PhoneGlass.panel(g, x + 23, y + 108, x + 247, y + 325, 17, 0xFF22304A);
        host.drawScaled(g, PhoneScreen.text("投送给附近玩家", "Share with nearby players"),
                x + 36, y + 124, 0.9F, 0xFFF5F7FF);
        PhoneGlass.icon(g, PhoneGlass.Icon.CLOSE, x + 230, y + 129, 17);
        List<String> players = host.ccNearbyPlayers();
        // Re-clamped every frame because the nearby player list can shrink between frames.
        shareOffset = Math.min(shareOffset, Math.max(0, players.size() - 5));
        if (players.isEmpty()) {
            host.drawCenteredScaled(g,
                    PhoneScreen.text("附近没有其他玩家", "No players nearby"),
                    x + 135, y + 211, 0.83F, 0xFFB4C1D9);
        }
        // Rows sit at a 30 px pitch with 26 px cards; click uses the same pitch and height to map
        // a tap back to a player.
        for (int row = 0; row < 5 && shareOffset + row < players.size(); row++) {
            int cardTop = y + 153 + row * 30;
            PhoneGlass.panel(g, x + 35, cardTop, x + 235, cardTop + 26, 8, 0xDF313C5A);
            host.drawScaled(g, host.fitText(players.get(shareOffset + row), 0.76F, 155),
                    x + 46, cardTop + 9, 0.76F, 0xFFF5F7FF);
            PhoneGlass.icon(g, PhoneGlass.Icon.SEND, x + 218, cardTop + 13, 14);
        }
    }

    void press(double mouseX, double mouseY) {
        pressX = mouseX;
        pressY = mouseY;
        startScroll = scroll;
        moved = false;
    }

    /**
     * Returns true whenever a press is active, even in preview mode where nothing scrolls.
     */
    boolean drag(double mouseX, double mouseY) {
        if (Double.isNaN(pressX)) {
            return false;
        }
        // moved latches once the pointer strays more than 8 px on either axis, so returning to the
        // start point still counts as a drag.
        moved |= Math.abs(mouseX - pressX) > 8.0 || Math.abs(mouseY - pressY) > 8.0;
        if (selected == null && pressY >= TOP && pressY < BOTTOM && moved) {
            // Dragging up lowers mouseY and raises scroll, so the content follows the pointer.
            // Only presses that began inside the grid viewport scroll.
            scroll = clampScroll(startScroll + pressY - mouseY);
        }
        return true;
    }

    boolean release(PhoneScreen host, double x, double y) {
        if (Double.isNaN(pressX)) return false;
        // Input is swallowed while the close animation runs, but the press is still cleared.
        if (previewClosingAt >= 0) {
            pressX = Double.NaN;
            return true;
        }
        double horizontal = x - pressX;
        // A tap needs no latched movement and an end point within 8 px of the start.
        boolean tap = !moved && Math.abs(horizontal) <= 8.0 && Math.abs(y - pressY) <= 8.0;
        pressX = Double.NaN;
        if (tap) {
            // A swipe must start in the photo area and move over 32 px, more horizontally than
            // vertically. Swiping left (negative) goes to the next photo.
            click(host, x, y);
        } else if (selected != null && !sharing
                && pressY >= PHOTO_TOP && pressY < PHOTO_BOTTOM
                && Math.abs(horizontal) > 32.0 && Math.abs(horizontal) > Math.abs(y - pressY)) {
            step(host, horizontal < 0 ? 1 : -1);
        }
        return true;
    }

    /**
     * Each wheel notch moves the share list by one row, the grid by 47 px, or the preview by one
     * photo. Negative amounts scroll down or forward.
     */
    void wheel(PhoneScreen host, double amount) {
        if (amount == 0.0) {
            return;
        }
        if (previewClosingAt >= 0) {
            return;
        }
        if (sharing) {
            shareOffset = Math.max(0, Math.min(
                    Math.max(0, host.ccNearbyPlayers().size() - 5),
                    shareOffset + (amount < 0.0 ? 1 : -1)));
        } else if (selected == null) {
            scroll = clampScroll(scroll - amount * 47.0);
        } else {
            step(host, amount < 0.0 ? 1 : -1);
        }
    }

    /**
     * Returns false only when there is no preview or the share list is open. Otherwise the step is
     * consumed, even at either end of the list or when decoding fails.
     */
    boolean step(PhoneScreen host, int direction) {
        if (selected == null || sharing) {
            return false;
        }
        if (previewClosingAt >= 0) {
            return true;
        }
        int next = cells.indexOf(selected) + direction;
        if (next >= 0 && next < cells.size()) {
            Cell cell = cells.get(next);
            // The grid scrolls only if the new photo opened, so the close animation shrinks toward
            // the right cell.
            if (select(host, cell, false)) {
                scrollTo(cell);
            }
        }
        return true;
    }

    /**
     * Keeps the cell between TOP + 20, just below the pinned header, and BOTTOM. Example: cell.top
     * 500 at scroll 0 gives 590 > 411, so scroll becomes 590 - 411 = 179.
     */
    private void scrollTo(Cell cell) {
        if (cell.top - scroll < TOP + 20) {
            scroll = clampScroll(cell.top - TOP - 20);
        }
        if (cell.top + CELL_H - scroll > BOTTOM) {
            scroll = clampScroll(cell.top + CELL_H - BOTTOM);
        }
    }

    private void click(PhoneScreen host, double x, double y) {
        if (sharing) {
            // A tap outside the 23..247 by 108..325 panel, or in its top-right close corner,
            // dismisses the list; && binds tighter than ||.
            if (x < 23 || x > 247 || y < 108 || y > 325 || x >= 215 && y <= 146) {
                sharing = false;
                return;
            }
            if (x >= 35 && x <= 235 && y >= 153 && y < 303) {
                // Example: y = 190 gives row 1 and remainder 7, below 26, so the player at
                // shareOffset + 1 is chosen. Remainders of 26 to 29 fall in the gaps between cards
                // and are ignored.
                int row = (int) (y - 153) / 30;
                int index = shareOffset + row;
                List<String> players = host.ccNearbyPlayers();
                if ((int) (y - 153) % 30 < 26 && index < players.size()) {
                    sharing = false;
                    host.sendGalleryPhoto(players.get(index), selected.photo.path);
                }
            }
            return;
        }
        if (x >= 17 && x <= 47 && y >= 41 && y <= 71) {
            back(host);
            return;
        }
        if (selected != null) {
            if (y >= NAV_TOP && y <= NAV_BOTTOM && x >= 18 && x <= 48) {
                step(host, -1);
            } else if (y >= NAV_TOP && y <= NAV_BOTTOM && x >= 222 && x <= 252) {
                step(host, 1);
            } else if (y >= ACTION_TOP && y <= ACTION_BOTTOM && x >= 18 && x <= 132) {
                // The preview closes only when the crop page actually opened.
                if (PhonePhotoStudio.openGalleryCrop(host, selected.photo)) {
                    closePreview(host);
                }
            } else if (y >= ACTION_TOP && y <= ACTION_BOTTOM && x >= 138 && x <= 252) {
                sharing = true;
                shareOffset = 0;
            }
            return;
        }
        if (x >= 181 && x <= 252 && y >= 43 && y <= 70) {
            try {
                // Either failure leaves a notice telling the player where the folder is;
                // photosLoaded is cleared so the next render rebuilds the grid.
                Files.createDirectories(PhonePhotoStudio.photosFolder());
                Util.getPlatform().openFile(PhonePhotoStudio.photosFolder().toFile());
            } catch (IOException | RuntimeException ignored) {
                notice = PhoneScreen.text("请手动打开游戏目录里的 phone_photos",
                        "Open phone_photos in your game folder");
            }
            PhonePhotoStudio.photosLoaded = false;
            return;
        }
        // Taps outside the viewport or on the pinned header are ignored, so cells hidden under the
        // header can't be picked.
        if (y < TOP || y >= BOTTOM) {
            return;
        }
        int pinned = pinnedGroup((int) scroll);
        if (pinned >= 0 && y < pinnedTop(pinned, (int) scroll) + DATE_HEIGHT) {
            return;
        }
        for (Cell cell : cells) {
            int cellTop = cell.top - (int) scroll;
            if (x >= cell.left && x < cell.left + CELL_W
                    && y >= cellTop && y < cellTop + CELL_H) {
                select(host, cell, true);
                return;
            }
        }
    }

    /**
     * Unwinds one layer per call: share list, then preview, then the app. A close already running
     * is not restarted. From HOME the app closes with its animation; otherwise the page it came
     * from is restored directly.
     */
    void back(PhoneScreen host) {
        if (sharing) {
            sharing = false;
        } else if (selected != null) {
            if (!PhoneGlass.motion()) {
                closePreview(host);
            } else if (previewClosingAt < 0) {
                previewCloseFrom = previewProgress();
                previewClosingAt = Util.getMillis();
            }
        } else if (returnPage == PhoneScreen.Page.HOME) {
            host.beginAppClose();
        } else {
            host.page = returnPage;
            host.rebuildInputs();
        }
    }

    /**
     * Returns false, with a toast, when decoding or texture creation fails; the earlier preview is
     * then left as it was.
     */
    private boolean select(PhoneScreen host, Cell cell, boolean animate) {
        NativeImage image = PhonePhotoStudio.decodeImage(cell.photo.path);
        if (image == null) {
            PhoneScreen.showToast(PhoneScreen.text("无法打开这张照片", "Could not open this photo"));
            return false;
        }
        DynamicTexture texture = null;
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            // Caps the longest side at 1280; for example 4000x3000 gives scale 0.32 and a 1280x960
            // copy.
            double scale = Math.min(1.0, 1280.0 / Math.max(width, height));
            if (scale < 1.0) {
                NativeImage scaled = new NativeImage(Math.max(1, (int) (width * scale)),
                        Math.max(1, (int) (height * scale)), false);
                try {
                    image.resizeSubRectTo(0, 0, width, height, scaled);
                } catch (RuntimeException exception) {
                    // The copy is freed here, and the original in finally, so neither image leaks
                    // if the resize throws.
                    scaled.close();
                    throw exception;
                }
                image.close();
                image = scaled;
            }
            texture = new DynamicTexture(image);
            // From here the texture owns the image, so finally must not close it.
            image = null;
            texture.setFilter(true, false);
            ResourceLocation location = host.game().getTextureManager()
                    .register("phone_gallery_preview", texture);
            // Registration hands the texture to the texture manager; nulling it stops finally from
            // closing it.
            texture = null;
            closePreview(host);
            preview = location;
            // Same arithmetic as the scaled copy, so the stored size matches the texture.
            previewWidth = Math.max(1, (int) (width * scale));
            previewHeight = Math.max(1, (int) (height * scale));
            selected = cell;
            // Without animation the start is backdated by EXPAND_MS, so previewProgress is already
            // 1.
            previewStarted = Util.getMillis() - (animate ? 0 : EXPAND_MS);
            return true;
        } catch (RuntimeException exception) {
            PhoneScreen.showToast(PhoneScreen.text("无法预览这张照片", "Could not preview this photo"));
            return false;
        } finally {
            if (image != null) {
                image.close();
            }
            if (texture != null) {
                texture.close();
            }
        }
    }

    /**
     * Also used to drop sharing and the close animation, so every exit from preview goes through
     * here.
     */
    private void closePreview(PhoneScreen host) {
        if (preview != null) {
            host.game().getTextureManager().release(preview);
        }
        preview = null;
        selected = null;
        previewClosingAt = -1L;
        sharing = false;
    }

}
