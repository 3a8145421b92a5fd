/*
 * Draws anti-aliased rounded rectangles, corner cutouts, a sunflower icon and an analog clock for
 * a phone-style GUI by baking small textures at runtime and drawing them as textured quads.
 * ensureTiles renders a supersampled 128-pixel circle and its inverse into dynamic textures and
 * builds a translucent render type for each. Batch then splits a rectangle into four corner quads
 * that sample quarters of the circle, plus solid strips that sample its opaque centre. The
 * sunflower and clock are painted with Java2D, their transparent pixels filled with nearby
 * colours, and uploaded with mipmaps; the clock is repainted when the minute changes. A runtime
 * exception or linkage error in that setup sets a shared broken flag, after which the
 * texture-backed methods return false or null and batch hands out a Batch that draws with plain
 * fills.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.time.LocalDateTime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

final class PhoneHdShapes {
    /**
     * Side length in pixels of the circle and mask textures; coverage and registerAlpha both index
     * pixels as y * TILE + x.
     */
    private static final int TILE = 128;
    /**
     * Half of TILE, so the circle touches all four tile edges and each quarter of the tile holds
     * exactly one rounded corner.
     */
    private static final int TILE_RADIUS = 64;
    /**
     * Subsamples per axis inside each texel, giving 8 × 8 = 64 coverage samples per pixel.
     */
    private static final int SUB = 8;
    // UVs sampling the fully covered center of the circle tile
    private static final float SOLID_U0 = 0.48828125F;
    private static final float SOLID_U1 = 0.51171875F;
    private static final float SOLID_V0 = 0.48828125F;
    private static final float SOLID_V1 = 0.51171875F;
    private static final String TILE_NAME = "phone_hd_shape";
    private static final String MASK_NAME = TILE_NAME + "_mask";

    private static ResourceLocation tileLocation;
    private static ResourceLocation maskLocation;
    private static RenderType tileType;
    private static RenderType maskType;
    /**
     * Only ever set to true, so once any setup throws, the texture paths stay off for the rest of
     * the run.
     */
    private static boolean broken;

    private PhoneHdShapes() {
    }

    /**
     * Collects the quads of several shapes into one vertex buffer so they draw together on submit;
     * with a null buffer roundRect draws through fallbackRoundRect instead and cornerMask does
     * nothing.
     */
    static final class Batch {
        private final GuiGraphics graphics;
        /**
         * Copy of the pose taken at construction, so later changes to the GuiGraphics pose stack
         * do not move vertices added through this batch.
         */
        private final Matrix4f matrix;
        private final VertexConsumer buffer;
        private boolean submitted;
        /**
         * Gradient state is active only while gradientBottom is greater than gradientTop;
         * verticalGradient sets it for one call and then collapses it again.
         */
        private int gradientTop;
        private int gradientBottom;
        private int gradientEndColor;

        private Batch(GuiGraphics graphics, VertexConsumer buffer) {
            this.graphics = graphics;
            this.matrix = new Matrix4f(graphics.pose().last().pose());
            this.buffer = buffer;
        }

        /**
         * Colour runs from startColor at top to endColor at bottom because gradientColor recolours
         * each vertex by its y; resetting gradientBottom afterwards keeps later roundRect calls
         * flat.
         */
        void verticalGradient(int left, int top, int right, int bottom, int radius,
                int startColor, int endColor) {
            gradientTop = top;
            gradientBottom = bottom;
            gradientEndColor = endColor;
            roundRect(left, top, right, bottom, radius, startColor);
            gradientBottom = gradientTop;
        }

        void roundRect(int left, int top, int right, int bottom, int radius, int color) {
            int width = right - left;
            int height = bottom - top;
            // Skips empty sizes, and a fully transparent colour unless an active gradient ends in
            // a visible colour, so a gradient starting from transparent still draws.
            if (width <= 0 || height <= 0 || color >>> 24 == 0
                    && (gradientBottom <= gradientTop || gradientEndColor >>> 24 == 0)) {
                return;
            }
            // No tile texture: draw with flat fills, which ignore any active gradient.
            if (buffer == null) {
                fallbackRoundRect(graphics, left, top, right, bottom, radius, color);
                return;
            }
            // Radius is clamped to half the smaller side; for example width 10, height 30, radius
            // 8 gives r = 5, so the two side strips meet and no top, bottom or centre strip is
            // needed.
            int r = Math.max(0, Math.min(radius, Math.min(width / 2, height / 2)));
            if (r == 0) {
                solid(left, top, right, bottom, color);
                return;
            }
            // Each corner quad maps one quarter of the tile, top-left to UV 0..0.5, top-right to u
            // 0.5..1, and so on, so the curved edge faces outward at every corner.
            quad(left, top, left + r, top + r, 0F, 0F, .5F, .5F, color);
            quad(right - r, top, right, top + r, .5F, 0F, 1F, .5F, color);
            quad(left, bottom - r, left + r, bottom, 0F, .5F, .5F, 1F, color);
            quad(right - r, bottom - r, right, bottom, .5F, .5F, 1F, 1F, color);
            // Strips between corners are drawn only when there is room; a side exactly 2r long has
            // no gap and gets no strip.
            if (width > r * 2) {
                solid(left + r, top, right - r, top + r, color);
                solid(left + r, bottom - r, right - r, bottom, color);
            }
            if (height > r * 2) {
                solid(left, top + r, left + r, bottom - r, color);
                solid(right - r, top + r, right, bottom - r, color);
            }
            if (width > r * 2 && height > r * 2) {
                solid(left + r, top + r, right - r, bottom - r, color);
            }
        }

        /**
         * Emits four corner quads in cutoutColor with the same corner UVs as roundRect, using the
         * radius as given without clamping. What they cover depends on the batch's render type;
         * with the inverted mask used by the static cornerMask, only the area outside each rounded
         * edge is painted.
         */
        void cornerMask(int left, int top, int right, int bottom, int radius, int cutoutColor) {
            if (buffer == null || radius <= 0) {
                return;
            }
            quad(left, top, left + radius, top + radius, 0F, 0F, .5F, .5F, cutoutColor);
            quad(right - radius, top, right, top + radius, .5F, 0F, 1F, .5F, cutoutColor);
            quad(left, bottom - radius, left + radius, bottom, 0F, .5F, .5F, 1F, cutoutColor);
            quad(right - radius, bottom - radius, right, bottom, .5F, .5F, 1F, 1F, cutoutColor);
        }

        /**
         * Guard against empty or inverted rectangles; solid quads sample only the opaque centre,
         * so the texture adds no shaping.
         */
        private void solid(int left, int top, int right, int bottom, int color) {
            if (right <= left || bottom <= top) {
                return;
            }
            quad(left, top, right, bottom, SOLID_U0, SOLID_V0, SOLID_U1, SOLID_V1, color);
        }

        /**
         * Vertex order is top-left, bottom-left, bottom-right, top-right; the two top vertices get
         * the colour at y1 and the bottom ones the colour at y2, so a gradient interpolates
         * linearly across each quad.
         */
        private void quad(int x1, int y1, int x2, int y2, float u1, float v1, float u2,
                float v2, int color) {
            int topColor = gradientColor(color, y1);
            int bottomColor = gradientColor(color, y2);
            buffer.addVertex(matrix, x1, y1, 0F).setUv(u1, v1).setColor(topColor);
            buffer.addVertex(matrix, x1, y2, 0F).setUv(u1, v2).setColor(bottomColor);
            buffer.addVertex(matrix, x2, y2, 0F).setUv(u2, v2).setColor(bottomColor);
            buffer.addVertex(matrix, x2, y1, 0F).setUv(u2, v1).setColor(topColor);
        }

        /**
         * Interpolates each 8-bit channel between color and gradientEndColor by where y sits in
         * the gradient range. With top 0, bottom 100, y 50 and alpha going from 0xFF to 0x00, t is
         * 0.5 and alpha becomes round(127.5) = 128.
         */
        private int gradientColor(int color, int y) {
            if (gradientBottom <= gradientTop) {
                return color;
            }
            float t = (float) (y - gradientTop) / (gradientBottom - gradientTop);
            int result = 0;
            // Shifts 0, 8, 16 and 24 take blue, green, red and alpha of the ARGB int; each channel
            // is rebuilt at its own position.
            for (int shift = 0; shift <= 24; shift += 8) {
                int start = color >>> shift & 0xFF;
                int end = gradientEndColor >>> shift & 0xFF;
                int channel = Math.round(start + (end - start) * t);
                result |= channel << shift;
            }
            return result;
        }

        /**
         * Only the first call flushes, which draws everything buffered so far, this batch's quads
         * included. The fallback path has already drawn directly, so nothing is flushed then.
         */
        void submit() {
            if (submitted) {
                return;
            }
            submitted = true;
            if (buffer != null) {
                graphics.flush();
            }
        }
    }

    /**
     * Returns a texture-backed batch when the tile textures exist, otherwise one with a null
     * buffer whose roundRect falls back to plain fills; callers end it with submit.
     */
    static Batch batch(GuiGraphics graphics) {
        if (!ensureTiles()) {
            return new Batch(graphics, null);
        }
        return new Batch(graphics, graphics.bufferSource().getBuffer(tileType));
    }

    /**
     * Draws one rounded rectangle at once; false means the textures are unavailable and nothing
     * was drawn, so the caller can draw another way.
     */
    static boolean roundedRect(GuiGraphics g, int left, int top, int right, int bottom,
            int radius, int color) {
        if (!ensureTiles()) {
            return false;
        }
        Batch batch = new Batch(g, g.bufferSource().getBuffer(tileType));
        batch.roundRect(left, top, right, bottom, radius, color);
        batch.submit();
        return true;
    }

    /**
     * Like roundedRect but through the inverted mask render type, so cutoutColor lands only
     * outside the curve of each corner.
     */
    static boolean cornerMask(GuiGraphics g, int left, int top, int right, int bottom,
            int radius, int cutoutColor) {
        if (!ensureTiles()) {
            return false;
        }
        Batch batch = new Batch(g, g.bufferSource().getBuffer(maskType));
        batch.cornerMask(left, top, right, bottom, radius, cutoutColor);
        batch.submit();
        return true;
    }

    private static final int CLOCK_SUPERSAMPLE = 4;
    private static ResourceLocation SUNFLOWER;

    /**
     * Paints the icon at 88 × 88 pixels, 11 virtual units times 8, and reuses it while the texture
     * manager still holds it; if it was lost it is painted and registered again.
     */
    static ResourceLocation sunflowerIcon() {
        if (broken) {
            return null;
        }
        try {
            if (SUNFLOWER != null && isAlive(SUNFLOWER)) {
                return SUNFLOWER;
            }
            final int virtualSize = 11;
            final int scale = 8;
            BufferedImage image = new BufferedImage(virtualSize * scale,
                    virtualSize * scale, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = image.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.scale(scale, scale);
            float center = virtualSize / 2F;
            g2.setColor(new Color(0xFFFFD166, true));
            AffineTransform saved = g2.getTransform();
            // Rotating 45 degrees before each fill spaces eight petals evenly around the centre;
            // the saved transform is restored before the disc is drawn.
            for (int petal = 0; petal < 8; petal++) {
                g2.rotate(Math.PI / 4D, center, center);
                g2.fill(new Ellipse2D.Float(center - 1.25F, center - 5.2F, 2.5F, 3.3F));
            }
            g2.setTransform(saved);
            g2.setColor(new Color(0xFF78461F, true));
            g2.fill(new Ellipse2D.Float(center - 2.0F, center - 2.0F, 4.0F, 4.0F));
            g2.setColor(new Color(0xFF5C3517, true));
            g2.setStroke(new BasicStroke(0.5F));
            g2.draw(new Ellipse2D.Float(center - 2.0F, center - 2.0F, 4.0F, 4.0F));
            g2.dispose();
            SUNFLOWER = register("phone_hd_sunflower", image);
            return SUNFLOWER;
        } catch (RuntimeException | LinkageError ignored) {
            broken = true;
            return null;
        }
    }

    /**
     * Size in GUI units matching the 11-unit virtual canvas the icon was painted on.
     */
    static int sunflowerSize() {
        return 11;
    }

    private static DynamicTexture clockDynamic;
    private static ResourceLocation clockTexture;
    /**
     * Minute of day, 0 to 1439, that the current clock texture shows; -1 forces a repaint on first
     * use.
     */
    private static int clockBakedMinute = -1;

    /**
     * Draws a dial 46 GUI units wide centred on (cx, cy), sampling the whole 184-pixel texture so
     * the fourfold supersampling is scaled down. The texture is repainted at most once per minute,
     * or sooner if the texture manager lost it.
     */
    static boolean drawClockDial(GuiGraphics g, int cx, int cy) {
        if (broken) {
            return false;
        }
        try {
            LocalDateTime now = LocalDateTime.now();
            int minuteOfDay = now.getHour() * 60 + now.getMinute();
            if (clockTexture == null || minuteOfDay != clockBakedMinute
                    || !isAlive(clockTexture)) {
                clockBakedMinute = minuteOfDay;
                rebakeClock(now);
            }
            if (clockTexture == null) {
                return false;
            }
            final int size = 46;
            int source = size * CLOCK_SUPERSAMPLE;
            g.blit(clockTexture, cx - size / 2, cy - size / 2, size, size,
                    0F, 0F, source, source, source, source);
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            broken = true;
            return false;
        }
    }

    /**
     * The new texture is registered before the old one is dropped; if the manager returns a
     * different location, the old location is released, and the old DynamicTexture is closed last.
     */
    private static void rebakeClock(LocalDateTime now) {
        BufferedImage image = bakeClock(now);
        NativeImage nativeImage = toNative(image);
        DynamicTexture previous = clockDynamic;
        ResourceLocation previousLocation = clockTexture;
        clockDynamic = new DynamicTexture(nativeImage);
        clockTexture = Minecraft.getInstance().getTextureManager()
                .register("phone_hd_clock", clockDynamic);
        applySmooth(clockTexture, true);
        if (previousLocation != null && !previousLocation.equals(clockTexture)) {
            Minecraft.getInstance().getTextureManager().release(previousLocation);
        }
        if (previous != null) {
            previous.close();
        }
    }

    /**
     * Paints in 46 logical units on a 184-pixel canvas: a faint disc, four ticks at the quarter
     * hours, hour and minute hands and a centre cap.
     */
    private static BufferedImage bakeClock(LocalDateTime now) {
        final int size = 46 * CLOCK_SUPERSAMPLE;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.scale(CLOCK_SUPERSAMPLE, CLOCK_SUPERSAMPLE);
        float center = 23F;

        g2.setColor(new Color(0x40202A36, true));
        g2.fill(new Ellipse2D.Float(0F, 0F, 46F, 46F));
        g2.setColor(new Color(0xFFE9EEF2, true));
        AffineTransform saved = g2.getTransform();
        // Each 90-degree turn comes before its fill, so the tick rectangle near the top edge lands
        // at 3, 6, 9 and finally 12 o'clock.
        for (int tick = 0; tick < 4; tick++) {
            g2.rotate(Math.PI / 2D, center, center);
            g2.fill(new Rectangle2D.Float(center - 0.85F, 4.6F, 1.7F, 3.6F));
        }
        g2.setTransform(saved);

        // Subtracting π/2 starts angles at 12 o'clock, since screen y grows downward; the hour
        // hand also advances with the minutes. At 3:15 the minute angle is 0, pointing right, and
        // the hour angle is 3.25 / 12 × 2π − π/2 ≈ 0.13 rad, just past 3.
        double minuteAngle = now.getMinute() / 60D * Math.PI * 2D - Math.PI / 2D;
        double hourAngle = (now.getHour() % 12 + now.getMinute() / 60D) / 12D
                * Math.PI * 2D - Math.PI / 2D;
        g2.setStroke(new BasicStroke(3.1F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(new Color(0xFFFFFFFF, true));
        g2.draw(new Line2D.Float(center, center,
                (float) (center + Math.cos(hourAngle) * 10.5D),
                (float) (center + Math.sin(hourAngle) * 10.5D)));
        g2.setStroke(new BasicStroke(2.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(new Color(0xFFBFE7FF, true));
        g2.draw(new Line2D.Float(center, center,
                (float) (center + Math.cos(minuteAngle) * 15.5D),
                (float) (center + Math.sin(minuteAngle) * 15.5D)));

        g2.setColor(new Color(0xFFFFC857, true));
        g2.fill(new Ellipse2D.Float(center - 2.3F, center - 2.3F, 4.6F, 4.6F));
        g2.dispose();
        return image;
    }

    /**
     * Reports whether the shape textures can be used, creating them on first call.
     */
    static boolean available() {
        return ensureTiles();
    }

    /**
     * Only the tile's liveness is checked, so both textures and render types are rebuilt together
     * when the tile is gone. A missing Minecraft instance returns false without setting broken, so
     * a later call can retry.
     */
    private static boolean ensureTiles() {
        if (broken) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return false;
        }
        if (tileLocation != null && isAlive(tileLocation)) {
            return true;
        }
        // Cleared first so a failed rebuild leaves no stale locations behind.
        tileLocation = null;
        maskLocation = null;
        try {
            tileLocation = registerAlpha(TILE_NAME, coverage(false));
            maskLocation = registerAlpha(MASK_NAME, coverage(true));
            // Whether mipmaps were generated sets each render type's mipmap flag, so the sampler
            // state matches the texture.
            boolean tileMips = applySmooth(tileLocation, true);
            boolean maskMips = applySmooth(maskLocation, true);
            tileType = shapeType(tileLocation, tileMips);
            maskType = shapeType(maskLocation, maskMips);
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            broken = true;
            return false;
        }
    }

    /**
     * A location counts as alive only while the texture manager maps it to a DynamicTexture;
     * anything else makes callers re-create the texture.
     */
    static boolean isAlive(ResourceLocation location) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return false;
        }
        return mc.getTextureManager().getTexture(location) instanceof DynamicTexture;
    }

    /**
     * Quads carry position, UV and colour per vertex and use the position-tex-colour shader,
     * blurred sampling, translucent blending, less-or-equal depth test and no culling, so vertex
     * colours tint the white alpha texture.
     */
    private static RenderType shapeType(ResourceLocation texture, boolean mipmap) {
        return RenderType.create("phone_ui_shape",
                DefaultVertexFormat.POSITION_TEX_COLOR,
                VertexFormat.Mode.QUADS,
                1536,
                false,
                false,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(
                                GameRenderer::getPositionTexColorShader))
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, true, mipmap))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setCullState(RenderStateShard.NO_CULL)
                        .createCompositeState(false));
    }

    // Supersampled circle coverage as alpha; inverted covers the area outside the circle
    private static int[] coverage(boolean inverted) {
        // Each pixel counts which of its 64 subsample points fall inside the circle centred at
        // (64, 64). A pixel near the centre scores 64 and gets alpha 255; pixel (0, 0) lies about
        // 90 units away and scores 0; edge pixels get partial alpha, which anti-aliases the curve.
        int[] argb = new int[TILE * TILE];
        double radius = TILE_RADIUS;
        double step = 1D / SUB;
        for (int y = 0; y < TILE; y++) {
            int row = y * TILE;
            for (int x = 0; x < TILE; x++) {
                int hits = 0;
                for (int sy = 0; sy < SUB; sy++) {
                    double dy = y + (sy + .5) * step - radius;
                    double dy2 = dy * dy;
                    if (dy2 > radius * radius) {
                        continue;
                    }
                    for (int sx = 0; sx < SUB; sx++) {
                        double dx = x + (sx + .5) * step - radius;
                        if (dx * dx + dy2 <= radius * radius) {
                            hits++;
                        }
                    }
                }
                int alpha = (int) Math.round(255D * hits / (SUB * SUB));
                if (inverted) {
                    alpha = 255 - alpha;
                }
                // RGB is fixed at white so only alpha carries the shape and the vertex colour
                // decides the drawn colour.
                argb[row + x] = (alpha << 24) | 0xFFFFFF;
            }
        }
        return argb;
    }

    private static ResourceLocation registerAlpha(String name, int[] argb) {
        // No red/blue swap is needed here because the RGB bytes are all 0xFF; only the alpha byte
        // matters, and it is the top byte either way.
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, TILE, TILE, false);
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                image.setPixelRGBA(x, y, argb[y * TILE + x]);
            }
        }
        return Minecraft.getInstance().getTextureManager()
                .register(name, new DynamicTexture(image));
    }

    static ResourceLocation register(String name, BufferedImage image) {
        ResourceLocation location = Minecraft.getInstance().getTextureManager()
                .register(name, new DynamicTexture(toNative(image)));
        applySmooth(location, true);
        return location;
    }

    private static NativeImage toNative(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // getRGB returns non-premultiplied ARGB ints row by row, width values per row.
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        bleedColors(argb, width, height);
        NativeImage nativeImage = new NativeImage(NativeImage.Format.RGBA, width, height, false);
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                // swapRb reorders each ARGB int for setPixelRGBA; for example 0x80112233 becomes
                // 0x80332211.
                nativeImage.setPixelRGBA(x, y, swapRb(argb[row + x]));
            }
        }
        return nativeImage;
    }

    // Copies the nearest visible color into transparent pixels so filtering does not darken edges
    private static void bleedColors(int[] argb, int width, int height) {
        // Breadth-first search from every visible pixel at once, so each transparent pixel takes
        // the RGB of a visible pixel the fewest four-neighbour steps away, ties going to whichever
        // was queued first. The done flags queue each index at most once, so a queue as long as
        // the image suffices; an image with no visible pixel is left unchanged.
        int[] queue = new int[argb.length];
        byte[] done = new byte[argb.length];
        int head = 0;
        int tail = 0;
        for (int i = 0; i < argb.length; i++) {
            if (argb[i] >>> 24 == 0) {
                continue;
            }
            done[i] = 1;
            queue[tail++] = i;
        }
        while (head < tail) {
            int index = queue[head++];
            // The spread colour drops alpha, so bled pixels stay fully transparent while still
            // passing the colour onward.
            int rgb = argb[index] & 0xFFFFFF;
            int x = index % width;
            int y = index / width;
            if (x > 0) {
                tail = spread(argb, done, queue, tail, index - 1, rgb);
            }
            if (x + 1 < width) {
                tail = spread(argb, done, queue, tail, index + 1, rgb);
            }
            if (y > 0) {
                tail = spread(argb, done, queue, tail, index - width, rgb);
            }
            if (y + 1 < height) {
                tail = spread(argb, done, queue, tail, index + width, rgb);
            }
        }
    }

    /**
     * Claims one neighbour if not yet reached, writing the colour with zero alpha and queueing it;
     * returns the new queue tail.
     */
    private static int spread(int[] argb, byte[] done, int[] queue, int tail, int index, int rgb) {
        if (done[index] != 0) {
            return tail;
        }
        done[index] = 1;
        argb[index] = rgb;
        queue[tail++] = index;
        return tail;
    }

    /**
     * Keeps alpha and green, moves the low byte to bits 16 to 23 and bits 16 to 23 to the low
     * byte.
     */
    private static int swapRb(int argb) {
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF);
    }

    /**
     * Binds the texture and turns on linear filtering, with mipmaps when asked and generation
     * succeeds. Returns whether mipmaps exist; any runtime failure, including a failed lookup or
     * bind, returns false without setting broken.
     */
    private static boolean applySmooth(ResourceLocation tex, boolean mipmap) {
        try {
            AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(tex);
            texture.bind();
            boolean mipmapped = false;
            if (mipmap) {
                try {
                    // Raising the max level lets glGenerateMipmap build the full chain; on failure
                    // the level goes back to 0 so sampling reads only the base level.
                    GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 1000);
                    GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
                    mipmapped = true;
                } catch (RuntimeException | LinkageError ignored) {
                    GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
                }
            }
            // Linear filtering always, mipmap filtering only when mipmaps were built.
            texture.setFilter(true, mipmapped);
            return mipmapped;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Approximates a rounded rectangle with solid fills only: the middle band between the corner
     * rows, then one-pixel rows for the top and bottom r rows, each inset to follow the circle.
     */
    static void fallbackRoundRect(GuiGraphics g, int left, int top, int right, int bottom,
            int radius, int color) {
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int r = Math.max(0, Math.min(radius, Math.min(width / 2, height / 2)));
        if (r == 0) {
            g.fill(left, top, right, bottom, color);
            return;
        }
        boolean hasCenter = width > r * 2;
        boolean hasMiddle = height > r * 2;
        if (hasMiddle) {
            if (hasCenter) {
                g.fill(left + r, top + r, right - r, bottom - r, color);
                g.fill(left, top + r, left + r, bottom - r, color);
                g.fill(right - r, top + r, right, bottom - r, color);
            } else {
                // Width is exactly 2r here, so one fill covers the middle band.
                g.fill(left, top + r, right, bottom - r, color);
            }
        }
        int rr = r * r;
        for (int row = 0; row < r; row++) {
            int dx = r - row;
            // Inset is r minus the floored circle half-width at that row; for r = 4 the rows give
            // insets 4, 2, 1 and 1 from the outer edge inward.
            int inset = r - (int) Math.sqrt(Math.max(0, rr - dx * dx));
            inset = Math.max(0, Math.min(r, inset));
            int leftPos = left + inset;
            int rightPos = right - inset;
            // When the inset leaves no width, as on the first row when width is exactly 2r, the
            // row is drawn full width instead.
            if (leftPos >= rightPos) {
                leftPos = left;
                rightPos = right;
            }
            g.fill(leftPos, top + row, rightPos, top + row + 1, color);
            // Mirror of the same row at the bottom edge.
            g.fill(leftPos, bottom - row - 1, rightPos, bottom - row, color);
        }
    }

    /**
     * Turns on blending in RenderSystem's tracked GL state.
     */
    static void enableBlend() {
        RenderSystem.enableBlend();
    }
}
