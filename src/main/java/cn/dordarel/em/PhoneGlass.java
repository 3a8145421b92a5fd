/*
 * Draws the phone UI's translucent glass panels and its line icons. Each icon is drawn once with
 * Java2D into a 96×96 ARGB image, registered as a texture through PhoneHdShapes and cached in
 * ICONS. It is drawn again only when that cached texture is no longer alive. panel stacks a
 * shadow, a light rim and a body gradient into one PhoneHdShapes batch and submits it. motion and
 * ease give animating callers an on/off gate and a cubic ease-out curve.
 */
package cn.dordarel.em;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Shared high-resolution "glass UI" vocabulary for EM phone surfaces. */
final class PhoneGlass {
    /**
     * Each constant is drawn by one case in draw, and CLOUD, RAIN and STORM share one cloud
     * outline. A constant with no case draws nothing and leaves a fully transparent texture.
     */
    enum Icon {
        PHOTO, BELL, SUN, CLOUD, RAIN, STORM, CAMERA, CLOSE, BACK, NEXT, CHAT, GAME,
        SEND, WALLPAPER, CALCULATOR, MUSIC, SMS, WEATHER, GEAR, STORE, CHESS, GOMOKU,
        WECHAT, GLOBE, GO, CARDS, ALARM, SHARED, GRID, PLANE, WIFI, BLUETOOTH,
        CELLULAR, HOTSPOT, ACCESSIBILITY, DISPLAY, BATTERY, SEARCH, CHECK, PLUS,
        MOON, BELL_OFF, ROTATE, BRIGHTNESS, TEXT, PARCEL
    }

    /**
     * Colors are packed ARGB with alpha in the top byte. INK is the default stroke color in draw.
     * SURFACE and RAISED have alphas of 0xd8 and 0xdf, so panels drawn with them stay partly
     * see-through.
     */
    static final int INK = 0xfff5f7ff;
    static final int MUTED = 0xffb4c1d9;
    static final int TINT = 0xffcad1ff;
    static final int SURFACE = 0xd8233049;
    static final int RAISED = 0xdf313c5a;
    /**
     * Filled lazily by icon. An entry is overwritten when PhoneHdShapes reports its texture dead,
     * so an image is drawn again only at first use or after that happens.
     */
    private static final EnumMap<Icon, ResourceLocation> ICONS = new EnumMap<>(Icon.class);

    private PhoneGlass() {}

    /**
     * Returns true only when neither reduce-motion nor low-power mode is set, so either flag turns
     * animation off.
     */
    static boolean motion() { return !PhoneScreen.reduceMotion && !PhoneScreen.lowPowerMode; }
    /**
     * Clamps the input to 0..1 and returns 1-(1-v)³, which starts fast and settles. For example,
     * 0.5 gives left = 0.5 and a result of 1-0.125 = 0.875. Inputs below 0 give 0 and inputs above
     * 1 give 1.
     */
    static float ease(float value) { float left = 1f - Math.max(0f, Math.min(1f, value)); return 1f - left * left * left; }

    /**
     * The draw order matters. A dark shadow offset 2 down at the top and 3 at the bottom goes
     * first. A pale gradient then covers the full rectangle, and the body gradient is inset by one
     * pixel with a radius one smaller, which leaves the pale layer showing as a one-pixel rim.
     */
    static void panel(GuiGraphics g, int l, int t, int r, int b, int radius, int color) {
        PhoneHdShapes.Batch batch = PhoneHdShapes.batch(g);
        batch.roundRect(l, t + 2, r, b + 3, radius, 0x26040b19);
        batch.verticalGradient(l, t, r, b, radius, 0x64cdd9ff, 0x21cdd9ff);
        // High contrast raises the alpha to at least 222 and never lowers a higher one. For
        // example, SURFACE's 0xd8 (216) becomes 222, while an alpha of 0xff stays 0xff.
        int opacity = PhoneTheme.highContrastText ? Math.max(222, color >>> 24) : color >>> 24;
        color = opacity << 24 | (color & 0x00ffffff);
        // The top of the body gradient is the same color lifted by 11 per channel, which gives a
        // slight sheen.
        batch.verticalGradient(l + 1, t + 1, r - 1, b - 1, Math.max(0, radius - 1), lift(color, 11), color);
        batch.submit();
    }

    /**
     * Adds the amount to each RGB channel, capped at 255, and keeps alpha unchanged. For example,
     * 0x23 + 11 = 0x2e, and 0xfa + 11 is clamped to 0xff.
     */
    private static int lift(int color, int amount) {
        int red = Math.min(255, (color >>> 16 & 255) + amount);
        int green = Math.min(255, (color >>> 8 & 255) + amount);
        int blue = Math.min(255, (color & 255) + amount);
        return color & 0xff000000 | red << 16 | green << 8 | blue;
    }

    /**
     * A tint of -1 means no tint. Because opaque white (0xffffffff) is also -1, passing it draws
     * untinted, which looks the same.
     */
    static void icon(GuiGraphics g, Icon icon, int cx, int cy, int size) { icon(g, icon, cx, cy, size, -1); }
    static void icon(GuiGraphics g, Icon icon, int cx, int cy, int size, int tint) {
        ResourceLocation texture = ICONS.get(icon);
        // Registers the texture if the cache has none or PhoneHdShapes says it is dead.
        // Locale.ROOT keeps the name fixed, for example BELL_OFF becomes phone_glass_bell_off,
        // whatever the default locale's case rules.
        if (texture == null || !PhoneHdShapes.isAlive(texture)) {
            texture = PhoneHdShapes.register("phone_glass_" + icon.name().toLowerCase(Locale.ROOT), draw(icon));
            ICONS.put(icon, texture);
        }
        // Blending is enabled so the transparent pixels around each stroke let the background show
        // through.
        PhoneHdShapes.enableBlend();
        // Converts each ARGB byte to a 0..1 float for the shader color. The color is reset to
        // white afterwards so later draws are not tinted.
        if (tint != -1) g.setColor((tint >>> 16 & 255) / 255f, (tint >>> 8 & 255) / 255f, (tint & 255) / 255f, (tint >>> 24) / 255f);
        // Centers a size×size square on (cx, cy) and maps the whole 96×96 image onto it. Integer
        // division rounds the offset down, so size 15 starts 7 pixels left and up of the center.
        g.blit(texture, cx - size / 2, cy - size / 2, size, size, 0f, 0f, 96, 96, 96, 96);
        if (tint != -1) g.setColor(1f, 1f, 1f, 1f);
    }

    private static BufferedImage draw(Icon icon) {
        // The canvas is 96 pixels because every icon is designed on a 24-unit grid and scaled by
        // four.
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // After this scale, one unit equals four pixels. The 1.65-unit round-capped stroke
            // becomes about 6.6 pixels wide.
            g.scale(4.0, 4.0);
            g.setStroke(new BasicStroke(1.65f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // This color applies until a case changes it. SUN, RAIN and STORM switch colors, and
            // the change affects only this image's Graphics2D.
            g.setColor(new Color(INK, true));
            switch (icon) {
                case PHOTO -> { box(g, 3, 4, 18, 16, 4); circle(g, 8, 9, 2.6); line(g, 4, 16, 9, 12, 12, 15, 16, 10.5, 20, 15); }
                case BELL -> { Path2D bell = new Path2D.Double(); bell.moveTo(4, 17); bell.curveTo(7, 14, 6, 12, 7, 8); bell.curveTo(8.5, 2.5, 15.5, 2.5, 17, 8); bell.curveTo(18, 12, 17, 14, 20, 17); bell.closePath(); g.draw(bell); line(g, 10, 20, 12, 21, 14, 20); }
                // SUN draws a warm ring 9 units across and eight rays at 45° steps, each running
                // from radius 7.2 out to radius 10.
                case SUN -> { g.setColor(new Color(0xffffe0ad, true)); circle(g, 12, 12, 9); for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4; line(g, 12 + 7.2 * Math.cos(a), 12 + 7.2 * Math.sin(a), 12 + 10 * Math.cos(a), 12 + 10 * Math.sin(a)); } }
                // The cloud is stroked in INK first. RAIN then switches color for three slanted
                // drops, and STORM switches color for a zigzag bolt below the cloud.
                case CLOUD, RAIN, STORM -> { Path2D cloud = new Path2D.Double(); cloud.moveTo(6, 15); cloud.curveTo(0, 14, 2, 7, 7, 8); cloud.curveTo(7, 2, 16, 1, 17, 7); cloud.curveTo(24, 6, 24, 15, 18, 15); cloud.closePath(); g.draw(cloud); if (icon == Icon.RAIN) { g.setColor(new Color(0xffa3c8ff, true)); line(g, 8, 18, 7, 21); line(g, 13, 18, 12, 21); line(g, 18, 18, 17, 21); } else if (icon == Icon.STORM) { g.setColor(new Color(0xffffdba0, true)); line(g, 13, 15, 10, 19, 14, 19, 11, 23); } }
                case CAMERA -> { box(g, 3, 6, 18, 14, 4); circle(g, 12, 13, 6.5); line(g, 8, 6, 9.5, 4, 14.5, 4, 16, 6); }
                case CLOSE -> { line(g, 7, 7, 17, 17); line(g, 17, 7, 7, 17); }
                case BACK -> line(g, 14, 5, 7, 12, 14, 19);
                case NEXT -> line(g, 10, 5, 17, 12, 10, 19);
                case CHAT -> { Path2D bubble = new Path2D.Double(); bubble.moveTo(5, 16); bubble.curveTo(-1, 9, 5, 4, 12, 4); bubble.curveTo(23, 4, 24, 19, 11, 18); bubble.lineTo(5, 21); bubble.closePath(); g.draw(bubble); }
                case GAME -> { box(g, 2, 6, 20, 13, 8); line(g, 6, 12, 11, 12); line(g, 8.5, 9.5, 8.5, 14.5); circle(g, 16, 11, 1.2); circle(g, 18.5, 14, 1.2); }
                case SEND -> { line(g, 3, 9, 21, 3, 15, 21, 10, 14, 3, 9); line(g, 10, 14, 21, 3); }
                case WALLPAPER -> { box(g, 6, 2, 12, 20, 4); line(g, 7, 14, 11, 10, 17, 15); line(g, 11, 18, 13, 18); }
                case CALCULATOR -> { box(g, 5, 2, 14, 20, 5); line(g, 8, 8, 16, 8); for (int y = 12; y <= 17; y += 5) { dot(g, 9, y, 1.9); dot(g, 15, y, 1.9); } }
                case MUSIC -> { line(g, 9, 16, 9, 5, 20, 3, 20, 14); line(g, 9, 9, 20, 7); g.draw(new Ellipse2D.Double(3, 14, 6, 5)); g.draw(new Ellipse2D.Double(14, 12, 6, 5)); }
                case SMS -> { box(g, 3, 5, 18, 14, 5); line(g, 3, 8, 12, 14, 21, 8); }
                case WEATHER -> { g.draw(new Arc2D.Double(4, 3, 10, 10, 20, 235, Arc2D.OPEN)); Path2D cloud = new Path2D.Double(); cloud.moveTo(7, 19); cloud.curveTo(2, 19, 3, 12, 8, 13); cloud.curveTo(9, 7, 17, 8, 18, 12); cloud.curveTo(23, 12, 23, 19, 18, 19); cloud.closePath(); g.draw(cloud); }
                // GEAR traces 32 vertices at π/16 steps. The index pattern alternates two vertices
                // at radius 9.6 with two at radius 7.6, which gives eight teeth around a 6.2-unit
                // hub ring.
                case GEAR -> { Path2D gear = new Path2D.Double(); for (int i = 0; i < 32; i++) { double angle = (i - 1.5) * Math.PI / 16; double radius = i % 4 < 2 ? 9.6 : 7.6; double x = 12 + radius * Math.cos(angle); double y = 12 + radius * Math.sin(angle); if (i == 0) gear.moveTo(x, y); else gear.lineTo(x, y); } gear.closePath(); g.draw(gear); circle(g, 12, 12, 6.2); }
                case STORE -> { box(g, 4, 8, 16, 13, 5); g.draw(new Arc2D.Double(8, 3, 8, 9, 0, 180, Arc2D.OPEN)); line(g, 12, 11, 12, 17); line(g, 9, 14, 15, 14); }
                case CHESS -> { line(g, 5, 20, 19, 20, 18, 17, 15, 16, 14, 11, 17, 8, 16, 4, 12, 6, 9, 3, 7, 8, 5, 11, 8, 13, 11, 11, 10, 16, 6, 17, 5, 20); dot(g, 11, 8.5, 1.45); }
                case GOMOKU -> { box(g, 3, 3, 18, 18, 4); line(g, 9, 4, 9, 10); line(g, 9, 15, 9, 20); line(g, 15, 4, 15, 20); line(g, 4, 9, 20, 9); line(g, 4, 13, 6, 13); line(g, 12, 13, 20, 13); dot(g, 9, 13, 4.6); }
                case WECHAT -> { Path2D first = new Path2D.Double(); first.moveTo(15, 6); first.curveTo(11, 0, 2, 3, 2, 9); first.quadTo(2, 12, 5, 14); first.lineTo(4.5, 17); first.lineTo(8, 15); g.draw(first); Path2D second = new Path2D.Double(); second.moveTo(19, 18); second.curveTo(25, 13, 21, 8, 15, 8); second.curveTo(7, 8, 6, 20, 16, 19); second.lineTo(20, 21); second.closePath(); g.draw(second); dot(g, 6.5, 8, 1.7); dot(g, 10.5, 7, 1.7); dot(g, 13, 13, 1.7); dot(g, 17.5, 13, 1.7); }
                case GLOBE -> { circle(g, 12, 12, 19); g.draw(new Ellipse2D.Double(7.5, 2.5, 9, 19)); line(g, 3, 12, 21, 12); }
                case GO -> { circle(g, 9, 9, 11); dot(g, 15, 15, 10); }
                case CARDS -> { line(g, 15, 4, 8, 2.5, 3.5, 17, 7, 18); box(g, 9, 6, 12, 16, 4); line(g, 15, 10, 18, 14, 15, 18, 12, 14, 15, 10); }
                case ALARM -> { circle(g, 12, 12, 14); line(g, 12, 8, 12, 12, 15, 14); line(g, 3, 6, 7, 3); line(g, 17, 3, 21, 6); line(g, 7, 18, 5, 21); line(g, 17, 18, 19, 21); }
                case SHARED -> { box(g, 3, 4, 15, 12, 5); line(g, 3, 8, 18, 8); Path2D tail = new Path2D.Double(); tail.moveTo(21, 10); tail.lineTo(21, 16); tail.quadTo(21, 20, 17, 20); tail.lineTo(9, 20); g.draw(tail); }
                // GRID draws a 2×2 set of 7-unit rounded squares placed at 4 and 13 on each axis.
                case GRID -> { for (int y : new int[]{4, 13}) for (int x : new int[]{4, 13}) box(g, x, y, 7, 7, 3); }
                case PLANE -> { line(g, 12, 2, 13.5, 8, 21, 13, 21, 16, 13.5, 13.5, 13.5, 18, 16, 20, 16, 22, 12, 21, 8, 22, 8, 20, 10.5, 18, 10.5, 13.5, 3, 16, 3, 13, 10.5, 8, 12, 2); }
                case WIFI -> { Arc2D outer = new Arc2D.Double(0, 6, 24, 24, 46, 88, Arc2D.OPEN); g.draw(outer); Arc2D middle = new Arc2D.Double(5, 10, 14, 14, 47, 86, Arc2D.OPEN); g.draw(middle); Arc2D inner = new Arc2D.Double(9, 14, 6, 6, 53, 74, Arc2D.OPEN); g.draw(inner); dot(g, 12, 19.5, 2.2); }
                case BLUETOOTH -> line(g, 6, 6, 17, 17, 12, 21, 12, 3, 17, 7, 6, 18);
                // CELLULAR draws four bars from y 19 at x 5, 9.5, 14 and 18.5. Their tops rise
                // from 16 to 12.5, 9 and 5.5.
                case CELLULAR -> { for (int i = 0; i < 4; i++) line(g, 5 + 4.5 * i, 19, 5 + 4.5 * i, 16 - 3.5 * i); }
                case HOTSPOT -> { g.draw(new Arc2D.Double(2, 3, 20, 22, 35, 110, Arc2D.OPEN)); g.draw(new Arc2D.Double(6, 7, 12, 14, 36, 108, Arc2D.OPEN)); dot(g, 12, 13, 2.8); line(g, 12, 16, 12, 21); }
                case ACCESSIBILITY -> { circle(g, 12, 5, 4); line(g, 4, 9, 12, 10, 20, 9); line(g, 12, 10, 12, 14); line(g, 7, 21, 12, 14, 17, 21); }
                case DISPLAY -> { box(g, 3, 5, 18, 12, 4); line(g, 8, 21, 16, 21); line(g, 12, 17, 12, 21); }
                case BATTERY -> { box(g, 2, 7, 17, 10, 4); line(g, 22, 10, 22, 14); line(g, 6, 12, 14, 12); }
                case SEARCH -> { circle(g, 10, 10, 11); line(g, 14, 14, 20, 20); }
                case CHECK -> line(g, 5, 12, 10, 17, 20, 7);
                case PLUS -> { line(g, 5, 12, 19, 12); line(g, 12, 5, 12, 19); }
                case MOON -> { Path2D moon = new Path2D.Double(); moon.moveTo(11, 3); moon.curveTo(1, 3, 0, 18, 10, 21); moon.quadTo(17, 23, 21, 15); moon.curveTo(13, 18, 7, 10, 11, 3); moon.closePath(); g.draw(moon); }
                case BELL_OFF -> { line(g, 4, 4, 20, 20); Path2D bell = new Path2D.Double(); bell.moveTo(9, 5); bell.curveTo(13, 1, 18, 6, 18, 11); bell.lineTo(19, 14); bell.moveTo(6, 10); bell.quadTo(6, 14, 4, 17); bell.lineTo(14, 17); g.draw(bell); line(g, 10, 20, 12, 21, 14, 20); }
                case ROTATE -> { g.draw(new Arc2D.Double(4, 4, 16, 16, 46, 292, Arc2D.OPEN)); line(g, 20, 4, 20, 10, 14, 10); }
                // BRIGHTNESS is like SUN but stays in INK, with an 8-unit ring and shorter rays
                // from radius 7 to 9.5.
                case BRIGHTNESS -> { circle(g, 12, 12, 8); for (int i = 0; i < 8; i++) { double angle = i * Math.PI / 4; line(g, 12 + 7 * Math.cos(angle), 12 + 7 * Math.sin(angle), 12 + 9.5 * Math.cos(angle), 12 + 9.5 * Math.sin(angle)); } }
                case TEXT -> { line(g, 3, 17, 8, 5, 13, 17); line(g, 5, 12, 11, 12); circle(g, 17.5, 14, 6); line(g, 21, 11, 21, 18); }
                case PARCEL -> { Path2D parcel = new Path2D.Double(); parcel.moveTo(3, 7); parcel.lineTo(12, 3); parcel.lineTo(21, 7); parcel.lineTo(21, 17); parcel.lineTo(12, 21); parcel.lineTo(3, 17); parcel.lineTo(3, 7); parcel.lineTo(12, 11); parcel.lineTo(21, 7); g.draw(parcel); line(g, 12, 11, 12, 21); line(g, 8, 5, 16, 9, 16, 12); }
            }
        } finally { g.dispose(); }
        // The image is returned after the finally block has disposed its Graphics2D. The pixels
        // stay in the image.
        return image;
    }
    /**
     * Reads the values as x,y pairs, moving to the first pair and drawing lines to the rest. The
     * path is left open, so a closed shape has to repeat its first point, as SEND and PLANE do.
     * With fewer than two values, reading the array throws.
     */
    private static void line(Graphics2D g, double... points) { Path2D path = new Path2D.Double(); path.moveTo(points[0], points[1]); for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]); g.draw(path); }
    /**
     * Takes the center and a diameter, not a radius, and strokes the outline.
     */
    private static void circle(Graphics2D g, double x, double y, double diameter) { g.draw(new Ellipse2D.Double(x - diameter / 2, y - diameter / 2, diameter, diameter)); }
    /**
     * Same geometry as circle, but filled, which is used for solid points and stones.
     */
    private static void dot(Graphics2D g, double x, double y, double diameter) { g.fill(new Ellipse2D.Double(x - diameter / 2, y - diameter / 2, diameter, diameter)); }
    /**
     * The corner is passed as both arc width and arc height, so a corner of 4 rounds with a 2-unit
     * radius.
     */
    private static void box(Graphics2D g, int x, int y, int w, int h, int corner) { g.draw(new RoundRectangle2D.Double(x, y, w, h, corner, corner)); }
}
