/*
 * Draws and drives the phone's pull-down notification panel. Gesture calls (beginPull or press,
 * then drag, then release, plus wheel) move a 0-to-1 open progress and a list scroll offset.
 * render() advances the open/close animation and rebuilds a cached row layout from
 * PhoneNotificationCenter only when its revision, the font or the text scale changes, then draws
 * the header, the rows and the undo banner. A short tap on a nearly open panel goes to click(),
 * which tests the same offsets render adds to x and y, so it expects coordinates relative to the
 * phone origin with the slide translation already removed.
 */
package cn.dordarel.em;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

final class PhoneNotificationShade {
    private static final int LIST_TOP = 112;
    private static final int LIST_BOTTOM = 400;
    private static final int GROUP_HEIGHT = 27;
    private static final int CARD_HEIGHT = 52;
    private static final int GAP = 6;
    private static final int LINE_STEP = 11;
    private static final float BODY_SCALE = 0.76F;
    private static final long UNDO_MS = 6_500L;
    /**
     * 0 means fully hidden and 1 fully open; render interpolates it from start to target over the
     * time since started, unless a finger is dragging it directly.
     */
    private float progress;
    private float start;
    private float target;
    private long started;
    /**
     * NaN means no press is in progress, and drag and release ignore input while it is NaN.
     */
    private double pressY = Double.NaN;
    /**
     * True while the panel is being pulled down by a gesture begun with beginPull rather than a
     * press inside the open panel.
     */
    private boolean pulling;
    private double scroll;
    private double pressScroll;
    /**
     * Set once the pointer has travelled more than 6 px from pressY, which separates drags from
     * taps.
     */
    private boolean moved;
    /**
     * App ids whose grouped notes are all listed; a collapsed group shows only its first note.
     */
    private final Set<Integer> openGroups = new HashSet<>();
    private List<Row> rows = List.of();
    private int contentHeight;
    /**
     * -1 never equals a real revision, so click assigns it to force updateLayout to rebuild on the
     * next render.
     */
    private long layoutRevision = -1L;
    private int layoutFont = -1;
    private float layoutScale;
    /**
     * Compared by identity; at most one note is shown with its wrapped title and body, and its
     * height changes the layout.
     */
    private PhoneNotificationCenter.Note expanded;
    private List<FormattedCharSequence> bodyLines = List.of();
    private List<FormattedCharSequence> titleLines = List.of();
    private PhoneNotificationCenter.Cleared undo;
    /**
     * Millisecond deadline after which render drops undo and click stops honouring the Undo
     * banner.
     */
    private long undoUntil;

    /**
     * The panel needs input and drawing while a pull is underway, while it is visible, or while it
     * is animating open.
     */
    boolean active() {
        return pulling || progress > 0.0F || target > 0.0F;
    }

    void open() {
        scroll = 0.0;
        animate(1.0F);
    }

    void close() {
        pressY = Double.NaN;
        pulling = false;
        animate(0.0F);
    }

    /**
     * Each animation starts from the current progress, so reversing mid-way continues smoothly;
     * with motion off the progress jumps straight to the destination.
     */
    private void animate(float destination) {
        start = progress;
        target = destination;
        started = Util.getMillis();
        if (!PhoneGlass.motion()) progress = destination;
    }

    void beginPull(double y) {
        pulling = true;
        pressY = y;
        moved = false;
        // Resetting scroll makes a newly pulled panel start at the top of the list.
        scroll = 0.0;
    }

    void press(double y) {
        // Presses are ignored once the panel is closed or closing.
        if (target == 0.0F) return;
        pressY = y;
        pressScroll = scroll;
        moved = false;
    }

    void drag(double y) {
        if (Double.isNaN(pressY)) return;
        double delta = y - pressY;
        moved |= Math.abs(delta) > 6.0;
        if (pulling) {
            // Progress follows the finger over 245 px, so a 122.5 px pull gives 0.5, clamped to
            // 0..1.
            if (PhoneGlass.motion()) progress = (float)Math.max(0.0, Math.min(1.0, delta / 245.0));
        } else if (pressY < 34.0 && moved) {
            // Presses in the top 34 px act as a handle: dragging up 122.5 px from fully open gives
            // 1 + (-122.5/245) = 0.5.
            if (PhoneGlass.motion()) progress = (float)Math.max(0.0, Math.min(1.0, 1.0 + delta / 245.0));
        } else if (pressY >= LIST_TOP && pressY < LIST_BOTTOM && moved) {
            // Content moves with the finger, so dragging down 40 px lowers scroll by 40 from its
            // value at press time.
            scroll = clampScroll(pressScroll - delta);
        }
    }

    void release(PhoneScreen host, double x, double y) {
        if (Double.isNaN(pressY)) return;
        double delta = y - pressY;
        if (pulling) {
            pulling = false;
            // A pull opens on a tap that never moved or on a drag of more than 69 px; shorter
            // drags fall back closed.
            if ((!moved && Math.abs(delta) <= 6.0) || delta > 69.0) open(); else close();
        } else if (pressY < 34.0 && moved) {
            // Pushing the handle up more than 50 px closes; anything less springs back open.
            if (delta < -50.0) close(); else animate(1.0F);
        } else if (!moved && Math.abs(delta) <= 6.0 && progress > 0.96F) {
            click(host, x, y - translation());
        }
        pressY = Double.NaN;
    }

    void wheel(double direction) { scroll = clampScroll(scroll - direction * 38.0); }
    /**
     * 288 is the list viewport height (400 − 112); content of 400 px allows scroll 0..112, and
     * content shorter than the viewport makes the upper bound negative, so the outer max pins
     * scroll at 0.
     */
    private double clampScroll(double value) { return Math.max(0.0, Math.min(contentHeight - 288, value)); }
    /**
     * Fully closed gives −412, lifting the panel above the screen; at progress 0.5 it is −206.
     */
    private int translation() { return -Math.round((1.0F - progress) * 412.0F); }

    private void updateLayout(PhoneScreen host) {
        long revision = PhoneNotificationCenter.revision;
        float scale = host.readableScale(BODY_SCALE);
        // The cached rows are rebuilt only when the notification revision, the selected font or
        // the readable scale changes.
        if (layoutRevision == revision && layoutFont == PhoneScreen.selectedFont
                && scale == layoutScale) return;
        layoutRevision = revision;
        layoutFont = PhoneScreen.selectedFont;
        layoutScale = scale;
        List<PhoneNotificationCenter.Note> notes = PhoneNotificationCenter.snapshot();
        // An expanded note that is no longer in the snapshot is dropped so its lines and height
        // are not used.
        if (expanded != null && notes.stream().noneMatch(note -> note == expanded)) expanded = null;
        titleLines = expanded == null ? List.of() : host.wrapPhoneText(expanded.title(), 0.82F, 157);
        bodyLines = expanded == null ? List.of() : host.wrapPhoneText(expanded.body(), BODY_SCALE, 202);
        LinkedHashMap<Integer, List<PhoneNotificationCenter.Note>> byApp = new LinkedHashMap<>();
        // Notes with a negative app id are never grouped, so byApp.get returns null for them below
        // and they become plain cards.
        for (PhoneNotificationCenter.Note note : notes) if (note.app() >= 0) byApp.computeIfAbsent(note.app(), id -> new ArrayList<>()).add(note);
        List<Row> next = new ArrayList<>();
        int top = 0;
        for (PhoneNotificationCenter.Note note : notes) {
            List<PhoneNotificationCenter.Note> group = byApp.get(note.app());
            if (group != null && group.size() != 1) {
                // A group of two or more is emitted once, at its first note; later members are
                // skipped here and added only if the group is open.
                if (group.getFirst() != note) continue;
                next.add(new Row(note.app(), group, null, top, GROUP_HEIGHT));
                top += GROUP_HEIGHT + GAP;
                if (openGroups.contains(note.app())) {
                    for (PhoneNotificationCenter.Note member : group) top = addCard(next, member, top);
                } else top = addCard(next, note, top);
            } else top = addCard(next, note, top);
        }
        rows = next;
        // The trailing gap is removed: two notes of one collapsed app give 27+6 for the header and
        // 52+6 for the card, so contentHeight is 85.
        contentHeight = Math.max(0, top - GAP);
        // Re-clamps scroll because the content may have shrunk.
        scroll = clampScroll(scroll);
    }

    private int addCard(List<Row> targetRows, PhoneNotificationCenter.Note note, int top) {
        // For an expanded note with a 57 px header and 3 body lines, the height is 57 + 33 + 33 =
        // 123, where 33 leaves room for the Open app button and 10 is used when there is no app to
        // open.
        int height = note == expanded
                ? expandedHeaderHeight() + bodyLines.size() * LINE_STEP + (note.app() >= 0 ? 33 : 10)
                : CARD_HEIGHT;
        targetRows.add(new Row(note.app(), List.of(), note, top, height));
        return top + height + GAP;
    }

    /**
     * The header is at least 57 px; three title lines give 34 + 33 = 67.
     */
    private int expandedHeaderHeight() { return Math.max(CARD_HEIGHT + 5, 34 + titleLines.size() * LINE_STEP); }

    void render(PhoneScreen host, GuiGraphics g, int x, int y) {
        // The animation drives progress unless a finger does: during a pull, or during a handle
        // press that has moved.
        if (!pulling && (Double.isNaN(pressY) || pressY >= 34.0 || !moved)) {
            float fraction = PhoneGlass.motion()
                    ? PhoneGlass.ease((Util.getMillis() - started) / 225.0F)
                    : 1.0F;
            progress = start + (target - start) * fraction;
        }
        if (progress <= 0.001F) return;
        // An expired undo is cleared here, so the banner disappears even without input.
        if (Util.getMillis() >= undoUntil) undo = null;
        updateLayout(host);
        int translatedY = y + translation();
        // The backdrop's alpha byte scales with progress, reaching 114 when fully open.
        g.fill(x + 7, y + 7, x + 263, y + 433, (Math.round(progress * 114.0F) << 24) | 0x80c17);

        PhoneGlass.panel(g, x + 9, translatedY + 7, x + 261, translatedY + 433, 20, 0xf3192338);
        host.roundedRect(g, x + 114, translatedY + 18, x + 156, translatedY + 21, 2, 0x638e9ebf);
        host.drawScaled(g, PhoneScreen.text("通知中心", "Notifications"), x + 22, translatedY + 39, 1.32F, 0xfff5f7ff);
        PhoneGlass.panel(g, x + 216, translatedY + 35, x + 248, translatedY + 67, 12, 0xd8233049);
        PhoneGlass.icon(g, PhoneGlass.Icon.CLOSE, x + 232, translatedY + 51, 17);
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern(
                PhoneScreen.text("M月d日 EEE", "EEE, MMM d"),
                PhoneScreen.text("中", "en").equals("中") ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH));
        host.drawScaled(g, date, x + 22, translatedY + 65, 0.72F, 0xffb4c1d9);
        host.drawScaled(g, PhoneScreen.text("最近通知", "Recent"), x + 22, translatedY + 92, 0.78F, 0xffcad1ff);
        if (rows.isEmpty()) {
            PhoneGlass.panel(g, x + 36, translatedY + 166, x + 234, translatedY + 274, 20, 0xd8233049);
            PhoneGlass.icon(g, PhoneGlass.Icon.BELL, x + 135, translatedY + 199, 28);
            host.drawCenteredScaled(g, PhoneScreen.text("暂无通知", "You're all caught up"),
                    x + 135, translatedY + 224, 1.0F, 0xfff5f7ff);
        } else {
            // Clear all is drawn only when rows exist, matching the !rows.isEmpty() check in
            // click.
            host.drawCenteredScaled(g, PhoneScreen.text("全部清除", "Clear all"), x + 215, translatedY + 92,
                    0.7F, 0xffb4c1d9);
            renderRows(host, g, x, y, translatedY);
        }
        if (undo != null) {
            PhoneGlass.panel(g, x + 18, translatedY + 401, x + 252, translatedY + 427, 10, 0xff354664);
            host.drawScaled(g, PhoneScreen.text("已清除通知", "Notifications cleared"), x + 29,
                    translatedY + 410, 0.72F, 0xfff5f7ff);
            host.drawCenteredScaled(g, PhoneScreen.text("撤销", "Undo"), x + 223, translatedY + 410,
                    0.78F, 0xffcad1ff);
        }
    }

    private void renderRows(PhoneScreen host, GuiGraphics g, int x, int y, int translatedY) {
        int clipTop = Math.max(y + 7, translatedY + LIST_TOP);
        int clipBottom = Math.min(y + 433, translatedY + LIST_BOTTOM);
        // While the panel is mostly slid away the list band may lie fully outside the phone, and
        // nothing is drawn.
        if (clipBottom <= clipTop) return;
        host.clipPhoneRegion(g, x + 14, clipTop, x + 256, clipBottom);
        for (Row row : rows) {
            // row.top is measured from the start of the content, so scroll shifts every row up by
            // the same amount.
            int top = translatedY + LIST_TOP + row.top - (int) scroll;
            if (top + row.height <= clipTop || top >= clipBottom) continue;
            if (row.note == null) renderGroup(host, g, row, x, top);
            else renderCard(host, g, row, x, top);
        }
        host.restorePhoneScreenClip(g);
        int viewport = LIST_BOTTOM - LIST_TOP;
        if (contentHeight > viewport) {
            // With content of 576 px the thumb is 288·288/576 = 144 px, never less than 22.
            int size = Math.max(22, viewport * viewport / contentHeight);
            // The thumb position maps scroll onto the free track: scroll 144 of 288 places it 72
            // px down.
            int thumb = (int)Math.round(scroll / (contentHeight - viewport) * (viewport - size));
            host.roundedRect(g, x + 255, translatedY + LIST_TOP + thumb,
                    x + 257, translatedY + LIST_TOP + thumb + size, 1, 0x889faadd);
        }
    }

    private void renderGroup(PhoneScreen host, GuiGraphics g, Row row, int x, int top) {
        PhoneGlass.panel(g, x + 18, top, x + 252, top + row.height, 9, 0xd8233049);
        String label = PhoneScreen.appName(row.app) + " · " + row.group.size();
        host.drawScaled(g, host.fitText(label, 0.74F, 130), x + 30, top + 9, 0.74F, 0xfff5f7ff);
        // The group shows an unread dot if any of its notes is unread.
        if (row.group.stream().anyMatch(PhoneNotificationCenter::isUnread)) unreadDot(host, g, x + 166, top + 13);
        String action = openGroups.contains(row.app)
                ? PhoneScreen.text("收起", "Collapse")
                : PhoneScreen.text("展开", "Expand");
        host.drawCenteredScaled(g, action, x + 221, top + 9, 0.69F, 0xffcad1ff);
    }

    private void renderCard(PhoneScreen host, GuiGraphics g, Row row, int x, int top) {
        PhoneNotificationCenter.Note note = row.note;
        boolean full = note == expanded;
        PhoneGlass.panel(g, x + 18, top, x + 252, top + row.height, 13, 0xdf313c5a);
        host.roundedRect(g, x + 25, top + 10, x + 57, top + 42, 10, tint(note.app()));
        PhoneGlass.icon(g, icon(note.app()), x + 41, top + 26, 20);
        if (PhoneNotificationCenter.isUnread(note)) unreadDot(host, g, x + 53, top + 12);
        PhoneGlass.icon(g, PhoneGlass.Icon.CLOSE, x + 237, top + 25, 14);
        // A collapsed card shows a fitted title, its age and one fitted body line.
        if (!full) {
            host.drawScaled(g, host.fitText(note.title(), 0.82F, 110), x + 65, top + 9,
                    0.82F, 0xfff5f7ff);
            host.drawCenteredScaled(g, PhoneNotificationCenter.ago(note.time()), x + 201, top + 10,
                    0.58F, 0xffb4c1d9);
            host.drawScaled(g, host.fitText(note.body(), 0.69F, 151), x + 65, top + 29,
                    0.69F, 0xffb4c1d9);
            return;
        }
        host.drawScaled(g, PhoneNotificationCenter.ago(note.time()), x + 65, top + 10,
                0.62F, 0xffb4c1d9);
        for (int i = 0; i < titleLines.size(); i++) {
            host.drawPhoneLine(g, titleLines.get(i), x + 65, top + 25 + i * LINE_STEP,
                    0.82F, 0xfff5f7ff);
        }
        for (int i = 0; i < bodyLines.size(); i++) {
            // Body lines start right under the header, at the same expandedHeaderHeight used for
            // the row height.
            host.drawPhoneLine(g, bodyLines.get(i), x + 31, top + expandedHeaderHeight() + i * LINE_STEP,
                    BODY_SCALE, 0xfff5f7ff);
        }
        // The Open app button fills the card's bottom 27 px, which click recognises as relativeY ≥
        // height − 28.
        if (note.app() >= 0) {
            int bottom = top + row.height;
            PhoneGlass.panel(g, x + 30, bottom - 27, x + 240, bottom - 6, 7, 0xd8233049);
            host.drawCenteredScaled(g, PhoneScreen.text("打开应用", "Open app"), x + 135,
                    bottom - 20, 0.72F, 0xffcad1ff);
        }
    }

    private static void unreadDot(PhoneScreen host, GuiGraphics g, int x, int y) {
        host.roundedRect(g, x - 3, y - 3, x + 3, y + 3, 3, 0xffffadb7);
    }

    /**
     * Hit tests run in priority order, and each handled tap returns so that only one action fires.
     */
    private void click(PhoneScreen host, double x, double y) {
        if (x >= 216 && x <= 249 && y >= 35 && y <= 67) { close(); return; }
        if (undo != null && Util.getMillis() < undoUntil
                && x >= 18 && x <= 252 && y >= 401 && y <= 427) {
            PhoneNotificationCenter.undo(undo);
            undo = null;
            return;
        }
        // When no undo banner is live, any tap at or below 410 closes the panel.
        if (y >= 410) { close(); return; }
        if (x >= 183 && x <= 247 && y >= 80 && y < LIST_TOP && !rows.isEmpty()) {
            PhoneNotificationCenter.Cleared cleared = PhoneNotificationCenter.clear();
            // A second Clear all inside the undo window merges the new batch with the pending one,
            // so a single Undo restores both.
            if (undo != null && Util.getMillis() < undoUntil) {
                List<PhoneNotificationCenter.Note> notes = new ArrayList<>(cleared.notes());
                notes.addAll(undo.notes());
                List<PhoneNotificationCenter.Note> unread = new ArrayList<>(cleared.unreadNotes());
                unread.addAll(undo.unreadNotes());
                cleared = new PhoneNotificationCenter.Cleared(notes, unread);
            }
            undo = cleared;
            // Each Clear all restarts the 6.5 s undo window.
            undoUntil = Util.getMillis() + UNDO_MS;
            scroll = 0.0;
            return;
        }
        if (x < 18 || x > 252 || y < LIST_TOP || y >= LIST_BOTTOM) return;
        // Converts the tap to content coordinates by adding the current scroll.
        int contentY = (int)(y - LIST_TOP) + (int)scroll;
        for (Row row : rows) {
            int relativeY = contentY - row.top;
            if (relativeY < 0 || relativeY >= row.height) continue;
            if (row.note == null) {
                // Set.add returns false when the group is already open, so this toggles it.
                if (!openGroups.add(row.app)) {
                    openGroups.remove(row.app);
                    // Collapsing hides every member but the first, so an expanded note from that
                    // app is dropped unless it is that first note.
                    if (expanded != null && expanded.app() == row.app && expanded != row.group.getFirst()) expanded = null;
                }
                layoutRevision = -1L;
            }
            else if (x >= 224 && relativeY < 48) PhoneNotificationCenter.dismiss(row.note);
            else if (row.note == expanded && row.note.app() >= 0 && relativeY >= row.height - 28) {
                close();
                host.openNotification(row.note);
            }
            else if (row.note != expanded || relativeY < expandedHeaderHeight()) {
                expanded = row.note == expanded ? null : row.note;
                PhoneNotificationCenter.markRead(row.note);
                layoutRevision = -1L;
            }
            return;
        }
    }

    /**
     * Unlisted app ids fall back to the bell icon.
     */
    private static PhoneGlass.Icon icon(int app) {
        return switch (app) {
            case 3, 9 -> PhoneGlass.Icon.CHAT;
            case 7, 8, 12, 13 -> PhoneGlass.Icon.GAME;
            case PhoneScreen.GALLERY_APP -> PhoneGlass.Icon.PHOTO;
            case PhoneScreen.PARCEL_APP -> PhoneGlass.Icon.PARCEL;
            default -> PhoneGlass.Icon.BELL;
        };
    }

    /**
     * The parcel app has an icon case but no tint case, so it uses the default colour.
     */
    private static int tint(int app) {
        return switch (app) {
            case 3, 9 -> 0xff286456;
            case 7, 8, 12, 13 -> 0xff584982;
            case PhoneScreen.GALLERY_APP -> 0xff365c87;
            default -> 0xff4a5774;
        };
    }

    /**
     * A null note marks a group header; cards carry an empty group, and top is measured from the
     * start of the list content.
     */
    private record Row(int app, List<PhoneNotificationCenter.Note> group, PhoneNotificationCenter.Note note,
                       int top, int height) { }
}
