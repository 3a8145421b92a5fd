// Stand-in for com.mojang.blaze3d.platform.NativeImage (Mojang blaze3d, Minecraft 1.21.1): real ABGR pixels in memory, PNG through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private final int width, height;
    private int[] pixels;

    public enum Format { RGBA }

    public NativeImage(int width, int height, boolean clear) { this(Format.RGBA, width, height, clear); }

    /**
     * Format and clear are ignored here: pixels start zeroed even when clear is false, unlike the
     * real class, which then leaves its native memory unset.
     */
    public NativeImage(Format format, int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length < PNG.length || !Arrays.equals(Arrays.copyOf(bytes, PNG.length), PNG)) throw new IOException("Bad PNG signature");
        BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("Could not load image");
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < result.height; y++)
            for (int x = 0; x < result.width; x++) result.pixels[y * result.width + x] = swap(image.getRGB(x, y));
        return result;
    }

    private static int swap(int color) { return color & 0xFF00FF00 | (color & 0xFF) << 16 | (color >> 16) & 0xFF; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(%s, %s) outside of image bounds (%s, %s)".formatted(x, y, width, height));
        return y * width + x;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixelRGBA(int x, int y) { return pixels[index(x, y)]; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }

    // Area-averaged scaling of the sub-rectangle onto the whole target (channels weighted by alpha).
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage target) {
        // Minecraft resamples through native STB code, so the pixels here can differ from its
        // results.
        index(x, y);
        index(x + w - 1, y + h - 1);
        for (int ty = 0; ty < target.height; ty++) {
            int y0 = y + ty * h / target.height, y1 = Math.max(y0 + 1, y + (ty + 1) * h / target.height);
            for (int tx = 0; tx < target.width; tx++) {
                int x0 = x + tx * w / target.width, x1 = Math.max(x0 + 1, x + (tx + 1) * w / target.width);
                long a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int sy = y0; sy < y1; sy++)
                    for (int sx = x0; sx < x1; sx++, n++) {
                        int c = pixels[sy * width + sx], alpha = c >>> 24;
                        a += alpha;
                        r += (c & 0xFF) * alpha;
                        g += (c >> 8 & 0xFF) * alpha;
                        b += (c >> 16 & 0xFF) * alpha;
                    }
                int out = 0;
                if (a > 0) out = (int) Math.round((double) a / n) << 24 | (int) (b / a) << 16 | (int) (g / a) << 8 | (int) (r / a);
                target.setPixelRGBA(tx, ty, out);
            }
        }
    }

    public byte[] asByteArray() throws IOException {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < pixels.length; i++) image.setRGB(i % width, i / width, swap(pixels[i]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", out)) throw new IOException("No PNG writer");
        return out.toByteArray();
    }

    public void writeToFile(Path path) throws IOException { Files.write(path, asByteArray()); }

    @Override public void close() { pixels = null; }
}
