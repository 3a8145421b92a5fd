/*
 * Keeps local win, loss and draw counts per game in memory, and draws and handles a stats overlay
 * for one game at a time. record and recordDraw bump a game's row and then call
 * PhoneScreen.saveLocalState. encode and decode turn the counts into a semicolon-separated string
 * and back. openGame and clearArmed are shared state: toggle and close set them, and the render
 * and click paths read them. The portrait and landscape variants share drawPanel and
 * overlayClickIn and differ only in where the panel sits.
 */
package cn.dordarel.em;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

final class PhoneGameStats {
    // Local win/loss/draw counts per game; online matches are not tracked.
    private static final Map<String, int[]> RECORDS = new LinkedHashMap<>();
    /**
     * tracked() checks against this list; record and recordDraw accept any game name without
     * checking it.
     */
    static final String[] TRACKED = {"chess", "gomoku", "ludo"};
    /**
     * Null means no overlay is open. clearArmed is set by the first press on the clear button and
     * consumed by the second.
     */
    static String openGame;
    static boolean clearArmed;
    /**
     * These panel origins and widths are shared by drawing and by click hit-testing, so changing
     * one moves both.
     */
    private static final int P_LEFT = 22;
    private static final int P_TOP = 118;
    private static final int P_WIDTH = 226;
    private static final int PANEL_HEIGHT = 248;
    private static final int LS_LEFT = 310;
    private static final int LS_TOP = 146;
    private static final int LS_WIDTH = 340;

    private PhoneGameStats() {
    }

    static boolean tracked(String game) {
        for (String candidate : TRACKED) {
            if (candidate.equals(game)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A winnerSide of 1 counts as a win, because the panel labels the first mover as you. Every
     * other value, including 0, counts as a loss, so draws must go through recordDraw.
     */
    static void record(String game, int winnerSide) {
        int[] row = row(game);
        if (winnerSide == 1) {
            row[0]++;
        } else {
            row[1]++;
        }
        PhoneScreen.saveLocalState();
    }

    static void recordDraw(String game) {
        row(game)[2]++;
        PhoneScreen.saveLocalState();
    }

    /**
     * Creates a zeroed row on first use. Calling it therefore adds the game to RECORDS, and the
     * LinkedHashMap keeps that first-insertion order in encode output.
     */
    static int[] row(String game) {
        return RECORDS.computeIfAbsent(game, k -> new int[3]);
    }

    /**
     * Drops the row entirely. The panel then shows zeros through getOrDefault.
     */
    static void clearGame(String game) {
        RECORDS.remove(game);
        PhoneScreen.saveLocalState();
    }

    /**
     * Switching to a different game disarms clear, so a pending confirmation never applies to the
     * new game.
     */
    static void toggle(String game) {
        if (game.equals(openGame)) {
            close();
        } else {
            openGame = game;
            clearArmed = false;
        }
    }

    static void close() {
        openGame = null;
        clearArmed = false;
    }

    static boolean overlayOn(PhoneScreen.Page page) {
        // The overlay appears only on the page that gamePageFor maps the open game to.
        return openGame != null && page == PhoneScreen.gamePageFor(openGame);
    }

    static void renderOverlay(PhoneScreen host, GuiGraphics g, int x, int y) {
        g.fill(x + 7, y + 7, x + 263, y + 433, 0x8A04070C);
        drawPanel(host, g, x + P_LEFT, y + P_TOP, P_WIDTH);
    }

    static void renderOverlayLandscape(PhoneScreen host, GuiGraphics g) {
        g.fill(0, 0, PhoneChessGame.CHESS_LANDSCAPE_W, PhoneChessGame.CHESS_LANDSCAPE_H, 0x8A04070C);
        drawPanel(host, g, LS_LEFT, LS_TOP, LS_WIDTH);
    }

    private static void drawPanel(PhoneScreen host, GuiGraphics g, int l, int t, int w) {
        String game = openGame;
        if (game == null) {
            return;
        }
        int r = l + w;
        int b = t + PANEL_HEIGHT;
        int cx = l + w / 2;
        host.roundedRect(g, l, t, r, b, 16, 0xF7232B36);
        host.roundedOutline(g, l, t, r, b, 16, 0x30FFFFFF);
        host.drawCenteredScaled(g, PhoneScreen.gameDisplayName(game) + " · 战绩", cx, t + 12, 1.05F, 0xFFF4F7FB);
        host.drawCenteredScaled(g, "本地对弈计入 · 先手记为「你」 · 联机不计入", cx, t + 33, 0.55F, 0xFF97A8BF);

        // getOrDefault lets rendering show zeros without creating a row.
        int[] rec = RECORDS.getOrDefault(game, new int[3]);
        int gap = 10;
        // Three tiles share the width with four gaps. For example, width 226 gives (226-40)/3 =
        // 62, and width 340 gives 100.
        int tileW = (w - gap * 4) / 3;
        int tileTop = t + 46;
        drawStatTile(host, g, l + gap, tileTop, tileW, "胜", rec[0], 0xFF34C777, 0x3334C777);
        drawStatTile(host, g, l + gap * 2 + tileW, tileTop, tileW, "负", rec[1], 0xFFFF6B5E, 0x33D6453E);
        drawStatTile(host, g, l + gap * 3 + tileW * 2, tileTop, tileW, "平", rec[2], 0xFFD8B26A, 0x2AD8B26A);

        // The win rate divides wins by all games, including draws. For example, 3 wins, 1 loss and
        // 1 draw show 60%. The total-zero branch avoids a division by zero.
        int total = rec[0] + rec[1] + rec[2];
        host.drawCenteredScaled(g, total == 0 ? "还没有本地对弈记录" : "共 " + total + " 局 · 胜率 " + Math.round(rec[0] * 100f / total) + "%", cx, t + 124, 0.78F, total == 0 ? PhoneTheme.text2() : 0xFFEAF1FA);

        host.roundedRect(g, l + 18, t + 142, r - 18, t + 170, 11, clearArmed ? 0xFFD6453E : 0xFF5A3038);
        host.drawCenteredScaled(g, clearArmed ? "再点一次确认清空" : "清空" + PhoneScreen.gameDisplayName(game) + "战绩", cx, t + 149, 0.72F, 0xFFFFFFFF);
        host.roundedRect(g, l + 18, t + 178, r - 18, t + 206, 11, 0x8A465066);
        host.drawCenteredScaled(g, "关闭", cx, t + 185, 0.78F, 0xFFF2F6FB);
        host.drawCenteredScaled(g, "战绩存本机设置文件，重启游戏不丢", cx, t + 222, 0.52F, 0xFF7E8FA6);
    }

    private static void drawStatTile(PhoneScreen host, GuiGraphics g, int l, int t, int w, String label, int value, int textColor, int fillColor) {
        host.roundedRect(g, l, t, l + w, t + 60, 12, fillColor);
        host.drawCenteredScaled(g, Integer.toString(value), l + w / 2, t + 28, 1.38F, textColor);
        host.drawCenteredScaled(g, label, l + w / 2, t + 50, 0.72F, 0xFFD7E0EC);
    }

    static boolean overlayClick(PhoneScreen host, double mx, double my) {
        return overlayClickIn(host, mx, my, P_LEFT, P_TOP, P_WIDTH);
    }

    static void overlayClickLandscape(PhoneScreen host, double mx, double my) {
        overlayClickIn(host, mx, my, LS_LEFT, LS_TOP, LS_WIDTH);
    }

    /**
     * Only the clear-button rectangle is hit-tested. Any other click, including one on the close
     * button or outside the panel, closes the overlay. Every path returns true, so the click is
     * always treated as handled.
     */
    private static boolean overlayClickIn(PhoneScreen host, double mx, double my, int l, int t, int w) {
        String game = openGame;
        if (game == null) {
            return true;
        }
        int r = l + w;
        // The first press arms the clear button and the second one clears; the two presses play
        // different sounds.
        if (my >= t + 142 && my <= t + 170 && mx >= l + 18 && mx <= r - 18) {
            if (clearArmed) {
                clearGame(game);
                clearArmed = false;
                PhoneScreen.uiSound(SoundEvents.NOTE_BLOCK_HAT.value(), 0.8F, 0.6F);
            } else {
                clearArmed = true;
                PhoneScreen.uiSound(SoundEvents.UI_BUTTON_CLICK.value(), 1.2F, 0.6F);
            }
            return true;
        }
        close();
        PhoneScreen.uiSound(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.5F);
        return true;
    }

    /**
     * Produces game:wins:losses:draws rows joined by semicolons, for example
     * "chess:3:1:0;gomoku:0:2:1".
     */
    static String encode() {
        StringBuilder builder = new StringBuilder();
        for (String key : RECORDS.keySet()) {
            int[] r = RECORDS.get(key);
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(key).append(':').append(r[0]).append(':').append(r[1]).append(':').append(r[2]);
        }
        return builder.toString();
    }

    /**
     * Replaces all counts. A row is skipped if it does not have exactly four fields, if a count is
     * not an integer, or if any count is negative; for example, "ludo:1:x:0" is dropped. When a
     * game name repeats, the later row overwrites the earlier one.
     */
    static void decode(String raw) {
        RECORDS.clear();
        if (raw == null || raw.isBlank()) {
            return;
        }
        for (String row : raw.split(";")) {
            String[] f = row.split(":");
            if (f.length == 4) {
                try {
                    int[] r = new int[]{Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])};
                    if (r[0] >= 0 && r[1] >= 0 && r[2] >= 0) {
                        RECORDS.put(f[0], r);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }
}
