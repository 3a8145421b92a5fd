/*
 * Keeps an in-memory, newest-first list of at most 24 notifications plus an identity-based set of
 * unread ones, changed only under the class lock. Each structural change ends in trimAndUpdate,
 * which drops the oldest notes over the cap, removes them from the unread set, republishes the
 * unread count and bumps a revision counter. clear returns a snapshot that undo appends back and
 * re-trims. ago turns a timestamp into a short bilingual relative label.
 */
package cn.dordarel.em;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class PhoneNotificationCenter {
    private static final int CAP = 24;

    public record Note(long time, String title, String body, int app, String destination) {
    }

    static record Cleared(List<Note> notes, List<Note> unreadNotes) {
    }

    private static final ArrayDeque<Note> NOTES = new ArrayDeque<>();
    /**
     * Identity-based, because records compare by value and two notes with equal fields must still
     * be read or dismissed separately.
     */
    private static final Set<Note> UNREAD = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Volatile, so they can be read without taking the lock.
     */
    public static volatile int unread = 0;
    static volatile long revision = 0;

    private PhoneNotificationCenter() {
    }

    public static void add(String title, String body, int app) {
        add(title, body, app, "");
    }

    public static synchronized void add(String title, String body, int app, String destination) {
        // Null text becomes empty and the note is stamped with the current time.
        Note note = new Note(System.currentTimeMillis(), title == null ? "" : title, body == null ? "" : body, app, destination == null ? "" : destination);
        // Newest goes to the head, so trimming from the tail drops the oldest first.
        NOTES.addFirst(note);
        UNREAD.add(note);
        trimAndUpdate();
    }

    private static void trimAndUpdate() {
        while (NOTES.size() > CAP) {
            Note removed = NOTES.removeLast();
            UNREAD.remove(removed);
        }
        unread = UNREAD.size();
        revision++;
    }

    static synchronized boolean isUnread(Note n) {
        return UNREAD.contains(n);
    }

    /** Mark a single note as read. */
    static synchronized void markRead(Note n) {
        UNREAD.remove(n);
        unread = UNREAD.size();
    }

    /** Dismiss a single notification from the center. */
    static synchronized void dismiss(Note n) {
        Iterator<Note> it = NOTES.iterator();
        while (it.hasNext()) {
            // Matched by reference, in line with the identity-based unread set.
            if (it.next() == n) {
                it.remove();
                UNREAD.remove(n);
                trimAndUpdate();
                return;
            }
        }
    }

    public static synchronized List<Note> snapshot() {
        return new ArrayList<>(NOTES);
    }

    static synchronized Cleared clear() {
        // Both copies are taken before clearing; the unread list has no defined order.
        Cleared snapshot = new Cleared(List.copyOf(NOTES), List.copyOf(UNREAD));
        NOTES.clear();
        UNREAD.clear();
        trimAndUpdate();
        return snapshot;
    }

    static synchronized void undo(Cleared snapshot) {
        // Restored notes are appended after any added since the clear, so if the total passes 24
        // they are the first to be trimmed.
        NOTES.addAll(snapshot.notes());
        UNREAD.addAll(snapshot.unreadNotes());
        trimAndUpdate();
    }

    public static String ago(long t) {
        long d = System.currentTimeMillis() - t;
        // 90000 ms gives "1m ago", 5 hours gives "5h ago", under 48 hours gives "Yesterday" and
        // anything older gives MM-dd in the system zone; a future time gives "Now".
        if (d < 60_000)
            return PhoneScreen.text("刚刚", "Now");
        if (d < 3_600_000)
            return (d / 60_000) + PhoneScreen.text("分钟前", "m ago");
        if (d < 86_400_000)
            return (d / 3_600_000) + PhoneScreen.text("小时前", "h ago");
        if (d < 172_800_000)
            return PhoneScreen.text("昨天", "Yesterday");
        return Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate()
                .format(DateTimeFormatter.ofPattern("MM-dd"));
    }

}
