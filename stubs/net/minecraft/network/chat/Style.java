// Stand-in for net.minecraft.network.chat.Style (Minecraft 1.21.1).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

public final class Style {
    public static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");
    public static final Style EMPTY = new Style(null, null);
    private final TextColor color;
    private final ResourceLocation font;

    private Style(TextColor color, ResourceLocation font) { this.color = color; this.font = font; }
    public TextColor getColor() { return color; }
    public ResourceLocation getFont() { return font == null ? DEFAULT_FONT : font; }
    /**
     * Always builds a new instance, while the real class hands back the same one when the color is
     * unchanged, so compare styles with equals.
     */
    public Style withColor(TextColor c) { return new Style(c, font); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withFont(ResourceLocation f) { return new Style(color, f); }
    public Style applyTo(Style parent) { return new Style(color != null ? color : parent.color, font != null ? font : parent.font); }
    @Override public boolean equals(Object o) { return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.font, font); }
    @Override public int hashCode() { return Objects.hash(color, font); }
    @Override public String toString() { return "Style{color=" + color + ", font=" + font + "}"; }
}
