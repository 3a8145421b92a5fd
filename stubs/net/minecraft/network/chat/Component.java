// Stand-in for net.minecraft.network.chat.Component (Minecraft 1.21.1).
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent empty() { return literal(""); }

    Style getStyle();
    List<Component> getSiblings();
    // The component's own text, translated, without siblings.
    String contentString();

    @Override default String getString() {
        StringBuilder b = new StringBuilder(contentString());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }
    default FormattedCharSequence getVisualOrderText() {
        // Yields characters in logical order with no right-to-left reordering, whereas Minecraft
        // routes this through Language.getInstance().getVisualOrder.
        return sink -> visit(this, Style.EMPTY, sink, new int[1]);
    }
    private static boolean visit(Component c, Style parent, net.minecraft.util.FormattedCharSink sink, int[] index) {
        Style style = c.getStyle().applyTo(parent);
        String s = c.contentString();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (!sink.accept(index[0]++, style, cp)) return false;
            i += Character.charCount(cp);
        }
        for (Component sibling : c.getSiblings()) if (!visit(sibling, style, sink, index)) return false;
        return true;
    }
}
