/*
 * Keeps up to four daily alarms in static state and rings them against the system clock. On each
 * client tick, tick either repeats the chime for the ringing alarm or looks for one that is due
 * and hands it to startRing. startRing posts a notification and a chat line, and opens a locked
 * phone screen. render and renderRinging draw the list and the ringing overlay. alarmClick and
 * ringingClick hit-test the same geometry, with click coordinates already relative to the phone's
 * left and top. Every change is persisted through PhoneScreen.saveLocalState, which uses encode
 * and decode.
 */
package cn.dordarel.em;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** Local mobile-phone alarm app. Times follow the system clock. */
final class PhoneAlarms {
    /**
     * App id passed with the ringing notification to PhoneNotificationCenter.add.
     */
    static final int ALARM_APP = 14;

    /**
     * One alarm that repeats daily. lastFired holds the KEY string of the minute it last fired in,
     * or empty. snoozeUntil, when positive, makes the alarm fire at that instant regardless of
     * hour and minute.
     */
    static final class Alarm {
        int hour;
        int minute;
        boolean enabled = true;
        String lastFired = "";
        long snoozeUntil; // absolute Util.getMillis(); 0 = not snoozing

        Alarm(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }
    }

    /**
     * List order is display order: the alarm at index i is drawn and hit-tested as row i. create
     * and decode keep the size at MAX_ALARMS or below.
     */
    static final List<Alarm> ALARMS = new ArrayList<>();
    /**
     * While non-null, tick only chimes and checks no other alarm, and renderRinging and
     * ringingClick take over the screen.
     */
    static Alarm ringing; // alarm that's currently ringing
    /**
     * Status line under the clock; each action replaces it.
     */
    static String alarmNotice = "闹钟跟随电脑真实时间";

    private static final int MAX_ALARMS = 4;
    /**
     * Row i spans ROW_TOP + i * ROW_H to that plus ROW_H - 6. For example, row 3 spans 304 to 360,
     * which ends before the new-alarm button at 402.
     */
    private static final int ROW_TOP = 118;
    private static final int ROW_H = 62;
    /**
     * Util.getMillis time of the next chime. startRing resets it to 0 so the first chime plays on
     * the next tick.
     */
    private static long nextRingAt;

    /**
     * The key includes the date, so the same HH:mm on the next day gives a different key and the
     * alarm can fire again.
     */
    private static final DateTimeFormatter KEY = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    private PhoneAlarms() {
    }

    /** Fires due alarms and repeats the chime while one is ringing. */
    static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            return;
        }
        PhoneScreen.loadLocalState();
        if (ringing != null) {
            // The chime repeats every 1600 ms. The return below means no second alarm can start
            // until this one is dismissed or snoozed.
            if (Util.getMillis() >= nextRingAt) {
                nextRingAt = Util.getMillis() + 1600L;
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0F, 0.9F));
            }
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        String minuteKey = now.format(KEY);
        int hh = now.getHour();
        int mm = now.getMinute();
        for (Alarm alarm : ALARMS) {
            if (!alarm.enabled) {
                continue;
            }
            // An alarm fires for one of two reasons: its snooze has run out, or it is not snoozed,
            // its time matches the clock, and it has not yet fired in this minute. For example, an
            // alarm dismissed a few seconds after ringing at 07:30 sees the same key on later
            // ticks and stays quiet.
            boolean snoozedDue = alarm.snoozeUntil > 0 && Util.getMillis() >= alarm.snoozeUntil;
            boolean due = alarm.snoozeUntil == 0
                    && alarm.hour == hh && alarm.minute == mm
                    && !minuteKey.equals(alarm.lastFired);
            if (snoozedDue || due) {
                // Clearing the snooze and recording the key before ringing keeps the alarm from
                // re-triggering. The break lets at most one alarm start per tick.
                alarm.snoozeUntil = 0;
                alarm.lastFired = minuteKey;
                startRing(alarm);
                break;
            }
        }
    }

    /**
     * Opens a locked phone screen only when no screen is showing, so it never replaces a screen
     * the player already has open.
     */
    private static void startRing(Alarm alarm) {
        ringing = alarm;
        nextRingAt = 0;
        String hm = String.format("%02d:%02d", alarm.hour, alarm.minute);
        PhoneNotificationCenter.add("闹钟 " + hm, "闹钟响了，打开手机即可关闭或贪睡", ALARM_APP);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(PhoneScreen.phoneText("⏰ 闹钟 " + hm + " 响了"), false);
        }
        if (mc.screen == null) {
            PhoneScreen screen = new PhoneScreen();
            screen.lockForOpen();
            mc.setScreen(screen);
        }
    }

    /**
     * Only stops the ringing. lastFired was set when it fired, so it will not ring again in the
     * same minute, and nothing is saved here.
     */
    static void dismissRinging() {
        ringing = null;
    }

    static void snoozeRinging() {
        if (ringing == null) {
            return;
        }
        // 5 * 60_000 = 300 000 ms from now. tick picks it up through snoozedDue.
        ringing.snoozeUntil = Util.getMillis() + 5 * 60_000L;
        ringing = null;
        alarmNotice = "已贪睡，5 分钟后再响";
        PhoneScreen.saveLocalState();
    }

    static void render(PhoneScreen host, GuiGraphics g, int x, int y) {
        host.renderHeader(g, x, y, PhoneScreen.text("闹钟", "Alarm"));
        host.drawCenteredScaled(g, PhoneScreen.currentClockText(), x + 135, y + 84,
                1.72F, PhoneTheme.text1());
        host.drawCenteredScaled(g, host.trim(alarmNotice, 30), x + 135, y + 106,
                0.56F, PhoneTheme.text2());
        if (ALARMS.isEmpty()) {
            host.softPanel(g, x + 34, y + ROW_TOP + 52, x + 270 - 34, y + ROW_TOP + 108, 0x33000000);
            host.drawCenteredScaled(g, PhoneScreen.text("还没有闹钟", "No alarms"), x + 135,
                    y + ROW_TOP + 64, 0.92F, PhoneTheme.text2());
            host.drawCenteredScaled(g, "点下方按钮新建一个", x + 135,
                    y + ROW_TOP + 88, 0.6F, PhoneTheme.text2());
        }
        for (int i = 0; i < ALARMS.size(); i++) {
            renderAlarmRow(host, g, x, y, i);
        }
        // Must stay in step with the 402..428 hit test in alarmClick.
        int newButtonTop = 402;
        boolean full = ALARMS.size() >= MAX_ALARMS;
        host.roundedRect(g, x + 14, y + newButtonTop, x + 270 - 14, y + newButtonTop + 26,
                12, full ? 0xFF3A4150 : 0xFF22B983);
        host.drawCenteredScaled(g, full ? "闹钟数量已满" : "+ 新建闹钟", x + 135,
                y + newButtonTop + 8, 0.8F, full ? 0xFF98A2B3 : 0xFFFFFFFF);
    }

    /**
     * Draws one row. The on/off pill sits at x 208..248 and y ry+4..22, the four step capsules at
     * 24 + s * 42 with a width of 38, and delete at x 200..248 and y ry+34..50. alarmClick repeats
     * these numbers, so both must change together.
     */
    private static void renderAlarmRow(PhoneScreen host, GuiGraphics g, int x, int y, int i) {
        Alarm alarm = ALARMS.get(i);
        int ry = ROW_TOP + i * ROW_H;
        host.softPanel(g, x + 14, y + ry, x + 270 - 14, y + ry + ROW_H - 6,
                0x40000000);
        int timeColor = alarm.enabled ? PhoneTheme.text1() : PhoneTheme.text2();
        host.drawScaled(g, String.format("%02d:%02d", alarm.hour, alarm.minute), x + 24, y + ry + 6,
                1.5F, timeColor);
        // A snooze takes precedence over the enabled or paused hint. The orange colour marks any
        // alarm that is disabled or snoozing.
        String hint = alarm.snoozeUntil > 0
                ? "贪睡中 · " + minutesTo(alarm.snoozeUntil) + "分后再响"
                : (alarm.enabled ? "每天响铃" : "已暂停");
        host.drawScaled(g, hint, x + 78, y + ry + 14, 0.56F,
                alarm.enabled && alarm.snoozeUntil == 0 ? PhoneTheme.text2() : 0xFFFFB14D);
        host.roundedRect(g, x + 208, y + ry + 4, x + 248, y + ry + 22, 9,
                alarm.enabled ? 0xFF22B983 : 0xFF4A5262);
        host.drawCenteredScaled(g, alarm.enabled ? "开" : "关", x + 228, y + ry + 8, 0.72F, 0xFFFFFFFF);
        String[] steps = {"-10分", "-1分", "+1分", "+10分"};
        for (int s = 0; s < 4; s++) {
            int sx = x + 24 + s * 42;
            host.roundedRect(g, sx, y + ry + 34, sx + 38, y + ry + 50, 7, 0xFF39414F);
            host.drawCenteredScaled(g, steps[s], sx + 19, y + ry + 37, 0.56F, PhoneTheme.text1());
        }
        host.roundedRect(g, x + 200, y + ry + 34, x + 248, y + ry + 50, 7, 0x66D6453E);
        host.drawCenteredScaled(g, "删除", x + 224, y + ry + 37, 0.56F, 0xFFFFB4AD);
    }

    /**
     * Divides the remaining time by 60 000 and adds one, then floors at zero. With 90 000 ms left
     * this gives 1 + 1 = 2. With exactly 300 000 ms it gives 6. With 120 000 ms overdue it gives
     * -2 + 1 = -1, which becomes 0.
     */
    private static String minutesTo(long millis) {
        return Long.toString(Math.max(0, (millis - Util.getMillis()) / 60000L + 1));
    }

    /**
     * The overlay covers the phone body. The bell is built from fills, and beat alternates between
     * 0 and 1 every 500 ms, widening the clapper by one pixel to the left and then to the right.
     * The two button rectangles must match ringingClick.
     */
    static void renderRinging(PhoneScreen host, GuiGraphics g, int x, int y) {
        if (ringing == null) {
            return;
        }
        g.fill(x + 7, y + 7, x + 263,
                y + 433, 0xE6101418);
        int cx = x + 135;
        int beat = (int) ((Util.getMillis() / 500) % 2);
        int bell = 0xFFFFC861;
        g.fill(cx - 12, y + 96, cx + 12, y + 128, bell);
        g.fill(cx - 16, y + 124, cx + 16, y + 130, bell);
        g.fill(cx - 3 - beat, y + 88, cx + 3, y + 96, bell);
        g.fill(cx - 3, y + 88, cx + 3 + beat, y + 96, bell);
        g.fill(cx - 3, y + 130, cx + 3, y + 135, 0xFFE8B45A);
        host.drawCenteredScaled(g, String.format("%02d:%02d", ringing.hour, ringing.minute),
                cx, y + 152, 2.3F, 0xFFFFFFFF);
        host.drawCenteredScaled(g, "闹钟响了", cx, y + 184, 0.86F, 0xFFFFD8A8);
        host.roundedRect(g, cx - 100, y + 214, cx - 6, y + 244, 14, 0xFF22B983);
        host.drawCenteredScaled(g, "关闭", cx - 53, y + 222, 0.92F, 0xFFFFFFFF);
        host.roundedRect(g, cx + 6, y + 214, cx + 100, y + 244, 14, 0x66FFFFFF);
        host.drawCenteredScaled(g, "贪睡 5 分", cx + 53, y + 222, 0.92F, 0xFFFFFFFF);
        host.drawCenteredScaled(g, "关闭后明天同一时间还会响", cx, y + 262, 0.56F, 0xFF98A2B3);
    }

    /**
     * Consumes every click while ringing, even outside the buttons, so rows underneath cannot be
     * pressed. With cx = 135, dismiss spans x 35..129 and snooze spans x 141..235, both at y
     * 214..244.
     */
    static boolean ringingClick(double mx, double my) {
        if (ringing == null) {
            return false;
        }
        int cx = 135;
        if (my >= 214 && my <= 244) {
            if (mx >= cx - 100 && mx <= cx - 6) {
                dismissRinging();
            } else if (mx >= cx + 6 && mx <= cx + 100) {
                snoozeRinging();
            }
        }
        return true;
    }

    /**
     * Finds the row whose band holds my, then tests the pill, the delete button and the step
     * capsules in that order. Any other click inside that row, and every click outside the rows,
     * still returns true.
     */
    static boolean alarmClick(PhoneScreen host, double mx, double my) {
        for (int i = 0; i < ALARMS.size(); i++) {
            int ry = ROW_TOP + i * ROW_H;
            if (my < ry || my > ry + ROW_H - 6) {
                continue;
            }
            Alarm alarm = ALARMS.get(i);
            if (my >= ry + 4 && my <= ry + 22 && mx >= 208 && mx <= 248) {
                toggle(host, alarm);
                return true;
            }
            if (my >= ry + 34 && my <= ry + 50) {
                if (mx >= 200) {
                    // Removing the alarm shifts later rows up one index, so the method returns at
                    // once instead of going on with the loop.
                    ALARMS.remove(alarm);
                    if (ringing == alarm) {
                        ringing = null;
                    }
                    alarmNotice = "已删除一个闹钟";
                    PhoneScreen.saveLocalState();
                    return true;
                }
                for (int s = 0; s < 4; s++) {
                    int sx = 24 + s * 42;
                    if (mx >= sx && mx <= sx + 38) {
                        // Deltas are in minutes and follow the capsule labels left to right.
                        shift(alarm, new int[]{-10, -1, 1, 10}[s]);
                        PhoneScreen.saveLocalState();
                        return true;
                    }
                }
            }
            return true;
        }
        // The bounds 14..256 mirror x + 14 to x + 270 - 14 in render.
        if (my >= 402 && my <= 428 && mx >= 14 && mx <= 256) {
            create();
            return true;
        }
        return true;
    }

    private static void create() {
        if (ALARMS.size() >= MAX_ALARMS) {
            alarmNotice = "最多同时保留 4 个闹钟";
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        // The new alarm is set one hour ahead at the same minute, wrapping past midnight: 23:40
        // becomes 00:40.
        Alarm alarm = new Alarm((now.getHour() + 1) % 24, now.getMinute());
        ALARMS.add(alarm);
        alarmNotice = "已新建闹钟，点胶囊微调时间";
        PhoneScreen.saveLocalState();
    }

    private static void toggle(PhoneScreen host, Alarm alarm) {
        alarm.enabled = !alarm.enabled;
        // Disabling drops any pending snooze, so enabling again waits for the clock time rather
        // than an old snooze.
        if (!alarm.enabled) {
            alarm.snoozeUntil = 0;
        }
        alarmNotice = alarm.enabled ? "闹钟已开启" : "闹钟已暂停";
        PhoneScreen.uiSound(SoundEvents.UI_BUTTON_CLICK.value(), 1.4F, 0.5F);
        PhoneScreen.saveLocalState();
    }

    private static void shift(Alarm alarm, int delta) {
        // Works in minutes of the day and wraps with floorMod. For example, 00:05 with -10 gives
        // -5 mod 1440 = 1435, which is 23:55. Clearing lastFired lets an alarm moved onto the
        // current minute fire again.
        int total = Math.floorMod(alarm.hour * 60 + alarm.minute + delta, 24 * 60);
        alarm.hour = total / 60;
        alarm.minute = total % 60;
        alarm.lastFired = "";
        if (alarm.snoozeUntil > 0) {
            alarm.snoozeUntil = 0;
        }
        PhoneScreen.uiSound(SoundEvents.UI_BUTTON_CLICK.value(), 1.7F, 0.4F);
    }

    /**
     * Each alarm becomes hour:minute:enabled:lastFired:remainingMs, and alarms are joined by ';'.
     * The snooze is stored as a remaining duration, clamped at 0, because decode rebuilds it
     * against the Util.getMillis value of that moment.
     */
    static String encode() {
        List<String> rows = new ArrayList<>();
        for (Alarm a : ALARMS) {
            rows.add(a.hour + ":" + a.minute + ":" + (a.enabled ? 1 : 0) + ":" + a.lastFired
                    + ":" + Math.max(0, a.snoozeUntil - Util.getMillis()));
        }
        return String.join(";", rows);
    }

    /**
     * Clears the list and any ringing alarm before parsing, so a blank or null input leaves no
     * alarms. Rows with fewer than four fields, bad numbers or out-of-range times are skipped, and
     * parsing stops once MAX_ALARMS alarms are kept.
     */
    static void decode(String raw) {
        ALARMS.clear();
        ringing = null;
        if (raw == null || raw.isBlank()) {
            return;
        }
        for (String row : raw.split(";")) {
            String[] f = row.split(":", 5);
            if (f.length < 4) {
                continue;
            }
            try {
                Alarm a = new Alarm(Integer.parseInt(f[0]), Integer.parseInt(f[1]));
                a.enabled = !"0".equals(f[2]);
                a.lastFired = f[3];
                // split with a limit of 5 leaves everything after the fourth colon in f[4]. An
                // empty lastFired gives a tail such as "0" with no colon. A fired key splits at
                // its HH:mm colon, so the tail looks like "30:0", and cut rejoins "30" onto f[3].
                String tail = f.length >= 5 ? f[4] : "";
                // lastFired contains a colon (HH:mm), so its minutes end up in the last field
                int cut = tail.lastIndexOf(':');
                if (cut >= 0) {
                    a.lastFired = f[3] + ":" + tail.substring(0, cut);
                    tail = tail.substring(cut + 1);
                }
                // A row with only four fields gets no snooze. A positive remainder is measured
                // from now.
                long left = f.length >= 5 ? Long.parseLong(tail) : 0;
                if (left > 0) {
                    a.snoozeUntil = Util.getMillis() + left;
                }
                if (a.hour >= 0 && a.hour < 24 && a.minute >= 0 && a.minute < 60) {
                    ALARMS.add(a);
                }
            } catch (NumberFormatException ignored) {
                // bad row, skip
            }
            if (ALARMS.size() >= MAX_ALARMS) {
                return;
            }
        }
    }
}
