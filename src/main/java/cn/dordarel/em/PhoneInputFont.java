/*
 * Lets phone text fields measure, and trim to a width, the text as it will be shown, which is
 * either the real characters or a row of mask dots. It uses the same glyph sources as an existing
 * font, but can swap in another font for the default one.
 */
package cn.dordarel.em;

import cn.dordarel.em.mixin.client.PhoneFontAccess;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/** Font for phone text input that can measure its text as masked characters. */
final class PhoneInputFont extends Font {
    private static final String MASK = "●";
    private final boolean masked;

    /**
     * Reuses the source font's font sets through the accessor, and sends any request for the
     * default font id to defaultFont.
     */
    PhoneInputFont(Font source, ResourceLocation defaultFont, boolean masked) {
        super(id -> ((PhoneFontAccess) source).em$getFontSet(Style.DEFAULT_FONT.equals(id) ? defaultFont : id), false);
        this.masked = masked;
    }

    static String mask(String text) {
        return MASK.repeat(text.length());
    }

    @Override
    public int width(String text) {
        return super.width(masked ? mask(text) : text);
    }

    @Override
    public String plainSubstrByWidth(String text, int width) {
        return plainSubstrByWidth(text, width, false);
    }

    @Override
    public String plainSubstrByWidth(String text, int width, boolean reverse) {
        if (!masked) {
            return super.plainSubstrByWidth(text, width, reverse);
        }
        // The mask has one UTF-16 unit per char of text, so the length that fits in masked form
        // also gives the cut point in the real text. It takes from the end when reverse is set.
        int length = super.plainSubstrByWidth(mask(text), width, reverse).length();
        return reverse ? text.substring(text.length() - length) : text.substring(0, length);
    }
}
