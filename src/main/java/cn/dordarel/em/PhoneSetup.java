/*
 * Drives the first-run phone setup wizard through five steps: welcome, appearance, wallpaper,
 * passcode and a review, starting from the player's existing settings. render draws the current
 * step at a phone origin, while click receives coordinates relative to that same origin and
 * hit-tests the same rectangles, so layout numbers must change in both places together. click and
 * key route into next and back, which move between steps through setStep. finish hands the chosen
 * settings to the host, and setup ends only when the host accepts them.
 */
package cn.dordarel.em;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import org.lwjgl.glfw.GLFW;

final class PhoneSetup {
    /**
     * Steps run 0 to LAST_STEP. The wizard never steps below 0 because back is reachable only when
     * step is above 0, since Escape on step 0 closes the screen instead.
     */
    private static final int LAST_STEP = 4;
    /**
     * Shared by the primary button drawing and its hit test in click; the secondary link is
     * hit-tested just below PRIMARY_BOTTOM.
     */
    private static final int PRIMARY_TOP = 370;
    private static final int PRIMARY_BOTTOM = 403;
    private static final int WALLPAPER_CHOICES = 4;

    private final UUID player;
    /**
     * Used both as starting values and as the result of "Keep current settings" and "Keep current
     * passcode".
     */
    private final PhonePersonalSettings defaults;
    private int step;
    /**
     * Reset by setStep so the slide-in animation restarts on each new step.
     */
    private long enteredAt = Util.getMillis();
    private int wallpaper;
    private boolean dark;
    private boolean reducedMotion;
    /**
     * The passcode that will be saved, starting as the default one. It changes only after a
     * confirmed entry or a keep-current choice.
     */
    private String passcode;
    /**
     * Empty while entering the first passcode and holds it while confirming; the title switches on
     * this.
     */
    private String firstPin = "";
    /**
     * Digits typed on the current passcode screen, at most four.
     */
    private String digits = "";
    /**
     * Shown under the content; cleared by any digit edit or step change.
     */
    private String error = "";

    PhoneSetup(UUID player, PhonePersonalSettings defaults) {
        this.player = player;
        this.defaults = defaults;
        wallpaper = defaults.wallpaper();
        dark = defaults.dark();
        reducedMotion = defaults.reducedMotion();
        passcode = defaults.passcode();
    }

    void render(PhoneScreen host, GuiGraphics g, int x, int y) {
        int ink = dark ? 0xfff5f7ff : 0xff172840;
        int muted = dark ? 0xffb4c1d9 : 0xff465c78;
        int tint = dark ? 0xffcad1ff : 0xff294678;
        int surface = dark ? 0xb3243451 : 0xdcffffff;
        g.fill(x + 7, y + 7, x + 263, y + 433, dark ? 0xcf121d32 : 0xe6e7f0fe);
        PhoneGlass.panel(g, x + 18, y + 36, x + 252, y + 421, 21, dark ? 0xaa172640 : 0xa8eaf2ff);

        if (step > 0) {
            PhoneGlass.panel(g, x + 28, y + 47, x + 56, y + 75, 10, surface);
            PhoneGlass.icon(g, PhoneGlass.Icon.BACK, x + 42, y + 61, 16, tint);
        }
        for (int i = 0; i <= LAST_STEP; i++) {
            host.roundedRect(g, x + 101 + i * 14, y + 59, x + 113 + i * 14, y + 63, 2, i <= step ? tint : (dark ? 0x554b6190 : 0x553a5d96));
        }

        // Content slides up 8 px to 0 over 210 ms after entering a step, eased by PhoneGlass.ease.
        // It stays at 0 when reduced motion or low-power mode is on.
        int offset = reducedMotion || PhoneScreen.lowPowerMode
                ? 0
                : Math.round(8.0f * (1.0f - PhoneGlass.ease((Util.getMillis() - enteredAt) / 210.0f)));
        PhoneGlass.Icon symbol = switch (step) {
            case 1 -> PhoneGlass.Icon.DISPLAY;
            case 2 -> PhoneGlass.Icon.WALLPAPER;
            case 3 -> PhoneGlass.Icon.GRID;
            case 4 -> PhoneGlass.Icon.CHECK;
            default -> PhoneGlass.Icon.GEAR;
        };
        PhoneGlass.panel(g, x + 112, y + 86 + offset, x + 158, y + 132 + offset, 15, surface);
        PhoneGlass.icon(g, symbol, x + 135, y + 109 + offset, 29, tint);

        String title = switch (step) {
            case 1 -> PhoneScreen.text("选择外观", "Choose Appearance");
            case 2 -> PhoneScreen.text("挑一张壁纸", "Choose a wallpaper");
            case 3 -> firstPin.isEmpty() ? PhoneScreen.text("设置屏幕密码", "Set a passcode") : PhoneScreen.text("再次输入密码", "Confirm passcode");
            case 4 -> PhoneScreen.text("设置完成前，请确认", "Review your setup");
            default -> PhoneScreen.text("你好", "Hello");
        };
        host.drawCenteredScaled(g, title, x + 135, y + 146 + offset, step == 0 ? 2.55f : 1.37f, ink);

        switch (step) {
            case 0 -> {
                host.drawCenteredScaled(g, PhoneScreen.text("欢迎使用你的新手机", "Welcome to your new phone"), x + 135, y + 201 + offset, 0.94f, ink);
                host.drawCenteredScaled(g, PhoneScreen.text("按自己的喜好设置外观、壁纸和锁屏", "Make it yours with a style, wallpaper and passcode"), x + 135, y + 224 + offset, 0.68f, muted);
            }
            case 1 -> renderAppearance(host, g, x, y, ink, tint, surface);
            case 2 -> renderWallpaperChoices(host, g, x, y, tint, ink);
            case 3 -> renderPin(host, g, x, y, ink, muted, surface);
            case 4 -> {
                PhoneGlass.panel(g, x + 35, y + 186, x + 235, y + 309, 15, surface);
                summaryRow(host, g, x, y + 204, PhoneScreen.text("外观", "Appearance"), appearanceName(dark), ink, muted);
                summaryRow(host, g, x, y + 228, PhoneScreen.text("壁纸", "Wallpaper"), PhoneScreen.setupWallpaperName(wallpaper), ink, muted);
                summaryRow(host, g, x, y + 252, PhoneScreen.text("减少动效", "Reduce motion"), enabled(reducedMotion), ink, muted);
                summaryRow(host, g, x, y + 276, PhoneScreen.text("屏幕密码", "Passcode"), passcode.isEmpty() ? PhoneScreen.text("未设置", "Off") : "••••", ink, muted);
            }
            // Unreachable while step stays within 0 to LAST_STEP.
            default -> throw new IllegalStateException();
        }

        if (!error.isEmpty()) host.drawCenteredScaled(g, error, x + 135, y + 352, 0.71f, dark ? 0xffffb5be : 0xffa42247);
        // On step 3 the button is drawn greyed until four digits are typed. It stays clickable,
        // and next then shows the "Enter four digits" error.
        button(host, g, x + 32, y + PRIMARY_TOP, x + 238, y + PRIMARY_BOTTOM,
                step == 0 ? PhoneScreen.text("开始设置", "Get started")
                        : step == LAST_STEP ? PhoneScreen.text("进入桌面", "Go to Home")
                        : PhoneScreen.text("继续", "Continue"),
                step == 3 && digits.length() != 4 ? 0xff526384 : 0xff3e60a6);
        if (step == 0 || step == 3) {
            String secondary = step == 0
                    ? PhoneScreen.text("沿用当前设置", "Keep current settings")
                    : defaults.passcode().isEmpty()
                    ? PhoneScreen.text("暂不设置密码", "Skip passcode")
                    : PhoneScreen.text("保留原有密码", "Keep current passcode");
            host.drawCenteredScaled(g, secondary, x + 135, y + 409, 0.70f, tint);
        }
    }

    private void renderAppearance(PhoneScreen host, GuiGraphics g, int x, int y, int ink, int tint, int surface) {
        for (int i = 0; i < 2; i++) {
            boolean optionDark = i == 1;
            int left = x + 34 + i * 106;
            int bg = optionDark ? 0xff263657 : 0xfff4f8ff;
            int fg = optionDark ? 0xff92a9dc : 0xff47639b;
            PhoneGlass.panel(g, left, y + 189, left + 96, y + 281, 13, surface);
            host.roundedRect(g, left + 10, y + 198, left + 86, y + 252, 7, bg);
            PhoneGlass.icon(g, optionDark ? PhoneGlass.Icon.MOON : PhoneGlass.Icon.SUN, left + 48, y + 225, 26, fg);
            host.drawCenteredScaled(g, appearanceName(optionDark), left + 48, y + 263, 0.78f, ink);
            // A check mark marks whichever option matches the current dark flag.
            if (optionDark == dark) PhoneGlass.icon(g, PhoneGlass.Icon.CHECK, left + 79, y + 266, 14, tint);
        }
        PhoneGlass.panel(g, x + 34, y + 300, x + 236, y + 337, 11, surface);
        host.drawScaled(g, PhoneScreen.text("减少动效", "Reduce motion"), x + 46, y + 315, 0.78f, ink);
        host.drawCenteredScaled(g, enabled(reducedMotion), x + 207, y + 315, 0.78f, tint);
    }

    private void renderWallpaperChoices(PhoneScreen host, GuiGraphics g, int x, int y, int tint, int ink) {
        for (int index = 0; index < WALLPAPER_CHOICES; index++) {
            int left = x + 33 + index * 52;
            // The selection frame is drawn first, 2 px larger, so the wallpaper image covers all
            // but its border.
            if (wallpaper == index) host.roundedRect(g, left - 2, y + 192, left + 48, y + 290, 6, tint);
            host.drawWallpaperImage(g, index, left, y + 194, 46, 94);
            if (wallpaper == index) {
                host.roundedRect(g, left + 13, y + 259, left + 33, y + 279, 9, 0xe629426b);
                PhoneGlass.icon(g, PhoneGlass.Icon.CHECK, left + 23, y + 269, 15);
            }
        }
        host.drawCenteredScaled(g, PhoneScreen.setupWallpaperName(wallpaper), x + 135, y + 301, 0.86f, ink);
        host.drawCenteredScaled(g, PhoneScreen.text("更多壁纸可在设置中更换", "Find more wallpapers in Settings"), x + 135, y + 324, 0.69f, tint);
    }

    private void renderPin(PhoneScreen host, GuiGraphics g, int x, int y, int ink, int muted, int surface) {
        host.drawCenteredScaled(g, PhoneScreen.text("输入四位数字", "Enter four digits"), x + 135, y + 171, 0.73f, muted);
        for (int i = 0; i < 4; i++) {
            int left = x + 104 + i * 18;
            host.roundedRect(g, left, y + 191, left + 8, y + 199, 4, i < digits.length() ? ink : 0x77879dbb);
        }
        // A 3x4 keypad laid out left to right. Slot 9, bottom-left, is left blank, slot 10 is 0
        // and slot 11 is backspace; slots 0 to 8 show 1 to 9.
        for (int key = 0; key < 12; key++) {
            if (key == 9) continue;
            int left = x + 48 + key % 3 * 59;
            int top = y + 212 + key / 3 * 33;
            PhoneGlass.panel(g, left, top, left + 56, top + 29, 9, surface);
            String label = key == 11 ? "⌫" : key == 10 ? "0" : Integer.toString(key + 1);
            host.drawCenteredScaled(g, label, left + 28, top + 9, 1.02f, ink);
        }
    }

    private static void summaryRow(PhoneScreen host, GuiGraphics g, int x, int y, String label, String value, int ink, int muted) {
        host.drawScaled(g, label, x + 49, y, 0.76f, muted);
        // The value goes through host.fitText with a width of 100 at this scale so long names fit
        // the row.
        host.drawCenteredScaled(g, host.fitText(value, 0.73f, 100), x + 178, y, 0.73f, ink);
    }

    private static void button(PhoneScreen host, GuiGraphics g, int left, int top, int right, int bottom, String label, int color) {
        PhoneGlass.panel(g, left, top, right, bottom, 13, color);
        host.drawCenteredScaled(g, label, (left + right) / 2, top + 12, 0.90f, 0xfff5f7ff);
    }

    private static String appearanceName(boolean dark) {
        return dark ? PhoneScreen.text("深色", "Dark") : PhoneScreen.text("浅色", "Light");
    }

    private static String enabled(boolean enabled) {
        return enabled ? PhoneScreen.text("开启", "On") : PhoneScreen.text("关闭", "Off");
    }

    void click(PhoneScreen host, double x, double y) {
        // The back hit area, 26 to 58, is slightly larger than the 28 to 56 panel drawn in render.
        if (step > 0 && x >= 26.0 && x <= 58.0 && y >= 45.0 && y <= 77.0) {
            back();
        } else if (x >= 32.0 && x <= 238.0 && y >= PRIMARY_TOP && y <= PRIMARY_BOTTOM) {
            next(host);
        } else if (x >= 54.0 && x <= 216.0 && y > PRIMARY_BOTTOM && y < 424.0
                && (step == 0 || step == 3)) {
            // On step 0 the link finishes immediately with the unchanged defaults. On step 3 it
            // restores the default passcode and jumps to the review.
            if (step == 0) {
                finish(host, defaults);
            } else {
                passcode = defaults.passcode();
                setStep(4);
            }
        } else if (step == 1) {
            if (y >= 189.0 && y <= 281.0 && x >= 34.0 && x <= 236.0) {
                // Clicks in the 10 px gap between the two cards (x 131 to 139) change nothing.
                if (x <= 130.0) dark = false;
                else if (x >= 140.0) dark = true;
            } else if (y >= 300.0 && y <= 337.0 && x >= 34.0 && x <= 236.0) {
                reducedMotion = !reducedMotion;
            }
        } else if (step == 2 && x >= 33.0 && x < 235.0 && y >= 192.0 && y <= 290.0) {
            int relative = (int) x - 33;
            // Each thumbnail is 46 wide with a 6 px gap at a 52 px pitch. For example, x = 120
            // gives relative 87, and 87 % 52 = 35 < 46, so wallpaper 1 is chosen. x = 80 gives 47
            // % 52 = 47, a gap click that is ignored.
            if (relative % 52 < 46) wallpaper = relative / 52;
        } else if (step == 3) {
            int rx = (int) Math.floor(x - 48.0);
            int ry = (int) Math.floor(y - 212.0);
            // Same grid as renderPin: 56 x 29 keys at a 59 x 33 pitch. For example, x = 150 and y
            // = 260 give rx 102 and ry 48, which pass both remainder checks, so key = 1 * 3 + 1 =
            // 4, the digit 5.
            if (rx >= 0 && rx < 174 && rx % 59 < 56 && ry >= 0 && ry < 128 && ry % 33 < 29) {
                int key = ry / 33 * 3 + rx / 59;
                // Key 9 is the empty slot and does nothing.
                if (key == 11) deleteDigit();
                else if (key != 9) addDigit(key == 10 ? 0 : key + 1);
            }
        }
    }

    void key(PhoneScreen host, int key) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape on the welcome step closes the phone screen; on later steps it acts as back.
            if (step == 0) host.onClose();
            else back();
        } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            next(host);
        } else if (step == 3) {
            if (key == GLFW.GLFW_KEY_BACKSPACE) deleteDigit();
            else if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9) addDigit(key - GLFW.GLFW_KEY_0);
            else if (key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_9) addDigit(key - GLFW.GLFW_KEY_KP_0);
        } else if (step == 2 && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
            // A wallpaper index from the defaults may be 4 or more, so it is clamped to 3 before
            // stepping, and floorMod wraps. For example, 7 with Right gives 3 + 1 = 4, which wraps
            // to 0. Left from 0 gives -1, which wraps to 3.
            wallpaper = Math.floorMod(Math.min(wallpaper, WALLPAPER_CHOICES - 1)
                    + (key == GLFW.GLFW_KEY_LEFT ? -1 : 1), WALLPAPER_CHOICES);
        }
    }

    private void addDigit(int digit) {
        // Extra digits beyond four are silently ignored, but the error is still cleared.
        if (digits.length() < 4) digits += digit;
        error = "";
    }

    private void deleteDigit() {
        if (!digits.isEmpty()) digits = digits.substring(0, digits.length() - 1);
        error = "";
    }

    private void back() {
        // Back while confirming restarts passcode entry, since setStep clears firstPin, instead of
        // leaving step 3.
        if (step == 3 && !firstPin.isEmpty()) setStep(3);
        else setStep(step - 1);
    }

    private void setStep(int destination) {
        // Every step change wipes partial passcode input and errors, so the digits or first entry
        // never carry between visits.
        step = destination;
        enteredAt = Util.getMillis();
        error = "";
        firstPin = "";
        digits = "";
    }

    private void next(PhoneScreen host) {
        if (step == LAST_STEP) {
            // Weather-on-lock-screen is not offered by the wizard, so the default value is carried
            // through.
            finish(host, new PhonePersonalSettings(dark, reducedMotion, wallpaper, passcode, defaults.lockWeather()));
        } else if (step != 3) {
            setStep(step + 1);
        } else if (digits.length() != 4) {
            error = PhoneScreen.text("请输入四位数字", "Enter four digits to continue");
        } else if (firstPin.isEmpty()) {
            firstPin = digits;
            digits = "";
            error = "";
        } else if (firstPin.equals(digits)) {
            passcode = digits;
            setStep(LAST_STEP);
        } else {
            digits = "";
            error = PhoneScreen.text("两次密码不同，请再试一次", "Passcodes didn’t match. Try again.");
        }
    }

    private void finish(PhoneScreen host, PhonePersonalSettings settings) {
        // On failure the wizard stays on the current step with an error, so the player can press
        // the button again.
        if (!host.finishSetup(player, settings)) {
            error = PhoneScreen.text("保存失败，请重试", "Could not save. Try again.");
        }
    }
}
