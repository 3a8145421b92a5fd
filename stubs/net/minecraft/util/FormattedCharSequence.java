// Stand-in for net.minecraft.util.FormattedCharSequence (Minecraft 1.21.1).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0, index = 0; i < text.length(); index++) {
                int cp = text.codePointAt(i);
                // The index here counts code points, while Minecraft passes the char offset
                // instead.
                if (!sink.accept(index, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
