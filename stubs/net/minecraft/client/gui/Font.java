// Stand-in for net.minecraft.client.gui.Font (Minecraft 1.21.1): 6 px per code point, line height 9; glyphs are never loaded.
package net.minecraft.client.gui;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    private final StringSplitter splitter = new StringSplitter();

    // The font sets are never asked for.
    public Font(Function<ResourceLocation, FontSet> fonts, boolean filterFishyGlyphs) { }

    public enum DisplayMode { NORMAL }

    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> { out.appendCodePoint(codePoint); return true; });
        return out.toString();
    }

    public StringSplitter getSplitter() { return splitter; }
    public int width(String text) { return (int) splitter.stringWidth(text); }
    public int width(FormattedText text) { return (int) splitter.stringWidth(text.getString()); }
    public int width(FormattedCharSequence text) { return (int) splitter.stringWidth(plain(text)); }
    public String plainSubstrByWidth(String text, int width) { return plainSubstrByWidth(text, width, false); }

    public String plainSubstrByWidth(String text, int width, boolean reverse) {
        return reverse ? splitter.plainTailByWidth(text, width, Style.EMPTY) : splitter.plainHeadByWidth(text, width, Style.EMPTY);
    }

    public List<FormattedCharSequence> split(FormattedText text, int width) {
        // Only the root component's style is kept for every line; the real split keeps each part's
        // own style.
        Style style = text instanceof Component component ? component.getStyle() : Style.EMPTY;
        return splitter.splitLines(text.getString(), width).stream().map(line -> FormattedCharSequence.forward(line, style)).toList();
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return drawInBatch(plain(text), x, y, color, shadow, pose, buffers, mode, background, light);
    }

    // Text drawn into a GuiGraphics buffer source is recorded there; other buffers draw nothing.
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        if (buffers instanceof GuiGraphics.Recorder recorder) recorder.graphics().record(text, x, y, color, pose);
        // Ignores shadow; the real Font adds 1 to the returned end x when a shadow is drawn.
        return (int) x + width(text);
    }
}
