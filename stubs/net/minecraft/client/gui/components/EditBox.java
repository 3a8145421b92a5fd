// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft 1.21.1): a real one-line text field; its visible text is drawn as text.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursorPos, highlightPos, displayPos;
    private boolean bordered = true, editable = true, textShadow = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private BiFunction<String, Integer, FormattedCharSequence> formatter = (text, start) -> FormattedCharSequence.forward(text, Style.EMPTY);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) { this.formatter = formatter; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public boolean isBordered() { return bordered; }
    public void setTextShadow(boolean textShadow) { this.textShadow = textShadow; }
    public void setTextColor(int color) { textColor = color; }
    public String getValue() { return value; }
    private int getInnerWidth() { return bordered ? width - 8 : width; }
    public boolean canConsumeInput() { return visible && isFocused() && editable; }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange();
        }
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length(), false);
        onValueChange();
    }

    private void onValueChange() { if (responder != null) responder.accept(value); }

    public void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (to - from);
        if (room <= 0) return;
        StringBuilder allowed = new StringBuilder();
        text.codePoints().filter(c -> c != '§' && c >= ' ' && c != 127).forEach(allowed::appendCodePoint);
        String insert = allowed.toString();
        if (insert.length() > room) insert = insert.substring(0, Character.isHighSurrogate(insert.charAt(room - 1)) ? room - 1 : room);
        String next = new StringBuilder(value).replace(from, to, insert).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(from + insert.length(), false);
        onValueChange();
    }

    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = offset(cursorPos, count);
        int from = Math.min(target, cursorPos), to = Math.max(target, cursorPos);
        if (from == to) return;
        String next = new StringBuilder(value).delete(from, to).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(from, false);
        onValueChange();
    }

    private int offset(int pos, int codePoints) {
        try {
            return value.offsetByCodePoints(pos, codePoints);
        } catch (IndexOutOfBoundsException e) {
            return codePoints < 0 ? 0 : value.length();
        }
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        cursorPos = Math.clamp(pos, 0, value.length());
        if (!extendSelection) highlightPos = cursorPos;
        displayPos = Math.min(displayPos, value.length());
        if (cursorPos < displayPos) displayPos = cursorPos;
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > getInnerWidth())
            displayPos = offset(displayPos, 1);
    }


    /**
     * Only the keys below are handled, unlike Minecraft, where Ctrl+C, Ctrl+V and Ctrl+X use the
     * clipboard and Ctrl with the arrows or Backspace moves or deletes by word.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & 1) != 0;
        switch (keyCode) {
            case 259 -> { if (editable) deleteChars(-1); }
            case 261 -> { if (editable) deleteChars(1); }
            case 262 -> moveCursorTo(shift ? offset(cursorPos, 1) : highlightPos != cursorPos ? Math.max(cursorPos, highlightPos) : offset(cursorPos, 1), shift);
            case 263 -> moveCursorTo(shift ? offset(cursorPos, -1) : highlightPos != cursorPos ? Math.min(cursorPos, highlightPos) : offset(cursorPos, -1), shift);
            case 268 -> moveCursorTo(0, shift);
            case 269 -> moveCursorTo(value.length(), shift);
            case 65 -> {
                if ((modifiers & 2) == 0) return false;
                moveCursorTo(value.length(), false);
                highlightPos = 0;
            }
            default -> { return false; }
        }
        return true;
    }

    @Override public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (codePoint == '§' || codePoint < ' ' || codePoint == 127) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override public void onClick(double mouseX, double mouseY) {
        int offsetX = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(font.plainSubstrByWidth(shown, offsetX).length() + displayPos, false);
    }

    /**
     * Only the visible text and the hint are drawn, unlike Minecraft, which also draws the border,
     * cursor and selection highlight.
     */
    @Override public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        int x = bordered ? getX() + 4 : getX(), y = bordered ? getY() + (height - 8) / 2 : getY();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        if (!shown.isEmpty())
            graphics.drawString(font, formatter.apply(shown, displayPos), x, y, editable ? textColor : 0x707070, textShadow);
        if (hint != null && value.isEmpty() && !isFocused()) graphics.drawString(font, hint, x, y, textColor, textShadow);
    }
}
