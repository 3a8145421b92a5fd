/*
 * Drawing helpers for the phone browser. Each one styles text with a font chosen from the window's
 * current GUI scale, so width measurement and drawing agree. fit trims text to a pixel width with
 * an ellipsis, and footer uses it for the status text; button draws a rounded control and labels
 * it through centered.
 */
package cn.dordarel.em;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

final class PhoneBrowserUi {

    private PhoneBrowserUi() {
    }

    static Style style() {
        return Style.EMPTY.withFont(PhoneScreen.fontAtScale((float) Minecraft.getInstance().getWindow().getGuiScale()));
    }

    static int textEnd(Font font, String text, int maxWidth) {
        return font.getSplitter().plainIndexAtWidth(text, Math.max(0, maxWidth), style());
    }

    /**
     * Returns the text unchanged when it fits, and an empty string when even the ellipsis is wider
     * than maxWidth. Otherwise it cuts at maxWidth minus the ellipsis width and strips trailing
     * spaces before appending the ellipsis.
     */
    static String fit(Font font, String text, int maxWidth) {
        int end = textEnd(font, text, maxWidth);
        if (end == text.length()) {
            return text;
        }
        int ellipsis = font.width(Component.literal("…").withStyle(style()));
        if (ellipsis > maxWidth) {
            return "";
        }
        return text.substring(0, textEnd(font, text, maxWidth - ellipsis)).stripTrailing() + "…";
    }

    static void footer(GuiGraphics g, Font font, int left, int top, int width, String status, String caption) {
        g.fill(left, top, left + width, top + 21, 0xFF182231);
        Component badge = Component.literal(caption).withStyle(style());
        // The caption is right-aligned 12 px from the right edge. The status gets the space to its
        // left minus 24 px, which leaves 12 px of padding on each side.
        int badgeX = left + width - 12 - font.width(badge);
        g.drawString(font, badge, badgeX, top + 5, 0xFFB3C5D9, false);
        String fitted = fit(font, status, badgeX - left - 24);
        g.drawString(font, Component.literal(fitted).withStyle(style()), left + 12, top + 5, 0xFFE4EDF7, false);
    }

    static void centered(GuiGraphics g, Font font, String text, int x, int y, int color) {
        Component label = Component.literal(text).withStyle(style());
        g.drawString(font, label, x - font.width(label) / 2, y, color, false);
    }

    static void button(GuiGraphics g, Font font, int x, int y, int width, String text, boolean enabled) {
        int fill = enabled ? 0xFF354D68 : 0xFF2A3542;
        // When PhoneHdShapes.roundedRect returns false, the same rectangle is drawn with the
        // fallback instead.
        if (!PhoneHdShapes.roundedRect(g, x, y, x + width, y + 25, 6, fill)) {
            PhoneHdShapes.fallbackRoundRect(g, x, y, x + width, y + 25, 6, fill);
        }
        centered(g, font, text, x + width / 2, y + 8, enabled ? 0xFFF7FAFD : 0xFF9AA9BB);
    }
}
