// Stand-in for net.minecraft.client.StringSplitter (Minecraft 1.21.1): every code point is 6 px wide.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Style;

public class StringSplitter {
    public static final int CHAR_WIDTH = 6;

    public float stringWidth(String text) { return text == null ? 0 : CHAR_WIDTH * text.codePointCount(0, text.length()); }

    /**
     * Style is ignored; the real splitter measures each glyph with its style, so bold text is
     * wider.
     */
    public int plainIndexAtWidth(String text, int maxWidth, Style style) {
        int index = 0, width = 0;
        while (index < text.length()) {
            if (width + CHAR_WIDTH > maxWidth) break;
            width += CHAR_WIDTH;
            index += Character.charCount(text.codePointAt(index));
        }
        return index;
    }

    public String plainHeadByWidth(String text, int maxWidth, Style style) { return text.substring(0, plainIndexAtWidth(text, maxWidth, style)); }

    public String plainTailByWidth(String text, int maxWidth, Style style) {
        int index = text.length(), width = 0;
        while (index > 0) {
            if (width + CHAR_WIDTH > maxWidth) break;
            width += CHAR_WIDTH;
            index -= Character.charCount(text.codePointBefore(index));
        }
        return text.substring(index);
    }

    // Word wrap: breaks at the last space that fits, else before the first code point that does not fit; '\n' always breaks.
    public List<String> splitLines(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (stringWidth(rest) > maxWidth) {
                int cut = Math.max(Character.charCount(rest.codePointAt(0)), plainIndexAtWidth(rest, maxWidth, Style.EMPTY));
                int space = rest.lastIndexOf(' ', cut);
                if (space > 0) {
                    lines.add(rest.substring(0, space));
                    rest = rest.substring(space + 1);
                } else {
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
            }
            lines.add(rest);
        }
        return lines;
    }
}
