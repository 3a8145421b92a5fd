package cn.dordarel.em;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Box-filter image resampling shared by the phone's camera pipeline. A pure function of its inputs,
 * so it is unit-testable without GL or a running client.
 */
final class PhoneImageResample {
    private PhoneImageResample() {}

    /** Swaps the R and B channels of a packed pixel, converting between ARGB and ABGR. */
    static int swapRB(int p) { return (p & 0xFF00FF00) | ((p & 0xFF) << 16) | ((p >>> 16) & 0xFF); }

    /**
     * Box-filters the {@code src} region {@code (sx, sy, sw, sh)} into the whole of {@code dst}. The
     * region is clamped to the bounds of {@code src}. Byte order follows
     * {@link NativeImage#getPixelRGBA}/{@link NativeImage#setPixelRGBA} (R low byte).
     */
    static void resize(NativeImage src, int sx, int sy, int sw, int sh, NativeImage dst) {
        int swIn = src.getWidth(), shIn = src.getHeight();
        // Clamping keeps the region inside src and at least 1×1. Example: for a 100-wide src with
        // sx=90 and sw=50, sw becomes 10.
        sx = Math.max(0, Math.min(sx, swIn - 1));
        sy = Math.max(0, Math.min(sy, shIn - 1));
        sw = Math.max(1, Math.min(sw, swIn - sx));
        sh = Math.max(1, Math.min(sh, shIn - sy));
        // The region is copied out first so that box works on a plain array instead of per-pixel
        // NativeImage reads.
        int[] region = new int[sw * sh];
        for (int y = 0; y < sh; y++) {
            int row = y * sw;
            for (int x = 0; x < sw; x++) region[row + x] = src.getPixelRGBA(sx + x, sy + y);
        }
        int[] scaled = box(region, sw, sh, dst.getWidth(), dst.getHeight());
        writeRegion(scaled, dst.getWidth(), dst.getHeight(), dst);
    }

    /**
     * Copies the region {@code (sx, sy, sw, sh)} of a packed ARGB array with the given row
     * {@code stride} into {@code dst}, box-filtered. Each ARGB int is swapped to ABGR on the fly, so
     * the caller never needs a whole-image temporary.
     */
    static void resizeArgb(int[] argb, int stride, int sx, int sy, int sw, int sh, NativeImage dst) {
        // Unlike resize, the region is not clamped here, so the caller must keep it inside argb.
        int[] region = new int[sw * sh];
        for (int y = 0; y < sh; y++) {
            // Rows are addressed through stride, so argb may be wider than the region being
            // copied.
            int rowBase = (sy + y) * stride + sx, outRow = y * sw;
            for (int x = 0; x < sw; x++) region[outRow + x] = swapRB(argb[rowBase + x]);
        }
        int[] scaled = box(region, sw, sh, dst.getWidth(), dst.getHeight());
        writeRegion(scaled, dst.getWidth(), dst.getHeight(), dst);
    }

    /**
     * Cap {@code image} so its largest dimension ≤ {@code maxSide}, preserving aspect ratio, and return
     * the (possibly new) image. If within limit, {@code image} is returned untouched; otherwise it is
     * box-filter downscaled (via {@link #resize}) and the original is closed — callers treat either as
     * a fresh handle.
     */
    static NativeImage capTo(NativeImage image, int maxSide) {
        int w = image.getWidth(), h = image.getHeight();
        int max = Math.max(w, h);
        if (max <= maxSide) return image;
        // Example: 4000×3000 with maxSide 1024 gives s=0.256 and a 1024×768 output.
        double s = (double) maxSide / max;
        // The floor of 1 keeps extreme aspect ratios valid. For 5000×1 with maxSide 1000, the
        // height rounds to 0 and is raised to 1.
        int nw = Math.max(1, (int) Math.round(w * s));
        int nh = Math.max(1, (int) Math.round(h * s));
        try {
            NativeImage out = new NativeImage(NativeImage.Format.RGBA, nw, nh, false);
            resize(image, 0, 0, w, h, out);
            return out;
        } finally {
            image.close();
        }
    }

    /**
     * Transparent-colour bleed: flood each fully-transparent pixel's RGB from the nearest
     * non-transparent pixel (breadth-first), so linear filtering never mixes a real colour with
     * black at transparent edges. Alpha is preserved exactly. Returns {@code true} if it wrote
     * anything.
     */
    static boolean bleedTransparent(NativeImage image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] queue = new int[w * h];
        byte[] done = new byte[w * h];
        int head = 0, tail = 0;
        // Every visible pixel is queued first, so the breadth-first pass fills each transparent
        // pixel from its nearest visible source. Each index is queued at most once, so a w*h queue
        // suffices.
        for (int i = 0, y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++, i++) {
                if ((image.getPixelRGBA(x, y) >>> 24) != 0) {
                    done[row + x] = 1;
                    queue[tail++] = i;
                }
            }
        }
        boolean any = false;
        while (head < tail) {
            int i = queue[head++];
            // The alpha byte is masked off. Only fully transparent pixels receive c, so their
            // alpha stays 0.
            int c = image.getPixelRGBA(i % w, i / w) & 0x00FFFFFF;
            int x = i % w, y = i / w;
            int before = tail;
            // The x bounds checks stop spreading from wrapping across row ends. spread itself only
            // checks the array range.
            if (x > 0) tail = spread(image, done, queue, tail, i - 1, c, w);
            if (x + 1 < w) tail = spread(image, done, queue, tail, i + 1, c, w);
            if (y > 0) tail = spread(image, done, queue, tail, i - w, c, w);
            if (y + 1 < h) tail = spread(image, done, queue, tail, i + w, c, w);
            if (tail > before) any = true;
        }
        return any;
    }

    private static int spread(NativeImage image, byte[] done, int[] queue, int tail, int i, int c, int w) {
        if (i < 0 || i >= done.length || done[i] != 0) return tail;
        done[i] = 1;
        image.setPixelRGBA(i % w, i / w, c);
        queue[tail++] = i;
        return tail;
    }

    /**
     * Separable area box filter: horizontal pass to {@code dw×sh}, then vertical to {@code dw×dh},
     * round-half-up. Pixels are packed RGBA int (R low byte, per the {@link NativeImage} convention).
     * The correct pick for downscaling; it would blur if ever used to upscale a source smaller than
     * the destination.
     */
    static int[] box(int[] src, int sw, int sh, int dw, int dh) {
        if (dw <= 0 || dh <= 0) return new int[0];
        if (sw <= 0 || sh <= 0) return new int[dw * dh];
        // Example: sw=10 and dw=4 give xr=2.5. Output dx=1 covers [2.5, 5.0): pixel 2 weighs 512,
        // and pixels 3 and 4 weigh 1024 each.
        double xr = (double) sw / dw, yr = (double) sh / dh;
        int[] horizontalPass = new int[dw * sh];
        for (int sy = 0; sy < sh; sy++) {
            int rowBase = sy * sw, outBase = sy * dw;
            for (int dx = 0; dx < dw; dx++) {
                double xs = dx * xr, xe = Math.min(sw, xs + xr);
                int xis = (int) Math.floor(xs), xie = (int) Math.ceil(xe);
                if (xie > sw) xie = sw;
                // At least one source pixel is always sampled, even when the span collapses.
                if (xie <= xis) xie = Math.min(xis + 1, sw);
                long rr = 0, gg = 0, bb = 0, aa = 0, ws = 0;
                for (int x = xis; x < xie; x++) {
                    double ox = Math.max(xs, x), ex = Math.min(xe, x + 1.0);
                    // Overlaps are fixed-point weights in 1/1024 units. The long accumulators keep
                    // the weighted sums from overflowing.
                    long d = (long) ((ex - ox) * 1024 + 0.5);
                    if (d <= 0) continue;
                    int p = src[rowBase + x];
                    rr += (p & 255) * d;
                    gg += ((p >>> 8) & 255) * d;
                    bb += ((p >>> 16) & 255) * d;
                    aa += ((p >>> 24) & 255) * d;
                    ws += d;
                }
                // An output pixel whose weights are all zero stays 0, which is transparent black.
                if (ws > 0) {
                    // Adding ws/2 before dividing rounds half up.
                    int r = clamp255((int) ((rr + ws / 2) / ws));
                    int g = clamp255((int) ((gg + ws / 2) / ws));
                    int b = clamp255((int) ((bb + ws / 2) / ws));
                    int a = clamp255((int) ((aa + ws / 2) / ws));
                    // The pixel is repacked with R in the low byte, matching the input order.
                    horizontalPass[outBase + dx] = (a << 24) | (b << 16) | (g << 8) | r;
                }
            }
        }
        int[] out = new int[dw * dh];
        for (int dx = 0; dx < dw; dx++) {
            for (int dy = 0; dy < dh; dy++) {
                double ys = dy * yr, ye = Math.min(sh, ys + yr);
                int yis = (int) Math.floor(ys), yie = (int) Math.ceil(ye);
                if (yie > sh) yie = sh;
                if (yie <= yis) yie = Math.min(yis + 1, sh);
                long rr = 0, gg = 0, bb = 0, aa = 0, ws = 0;
                for (int y = yis; y < yie; y++) {
                    double oy = Math.max(ys, y), ey = Math.min(ye, y + 1.0);
                    long d = (long) ((ey - oy) * 1024 + 0.5);
                    if (d <= 0) continue;
                    int p = horizontalPass[y * dw + dx];
                    rr += (p & 255) * d;
                    gg += ((p >>> 8) & 255) * d;
                    bb += ((p >>> 16) & 255) * d;
                    aa += ((p >>> 24) & 255) * d;
                    ws += d;
                }
                if (ws > 0) {
                    int r = clamp255((int) ((rr + ws / 2) / ws));
                    int g = clamp255((int) ((gg + ws / 2) / ws));
                    int b = clamp255((int) ((bb + ws / 2) / ws));
                    int a = clamp255((int) ((aa + ws / 2) / ws));
                    out[dy * dw + dx] = (a << 24) | (b << 16) | (g << 8) | r;
                }
            }
        }
        return out;
    }

    private static void writeRegion(int[] out, int dw, int dh, NativeImage dst) {
        for (int y = 0; y < dst.getHeight(); y++) {
            int row = y * dw;
            for (int x = 0; x < dst.getWidth(); x++) {
                // Pixels outside dw×dh would be written as 0. Both callers pass the dst size, so
                // every pixel comes from out.
                int c = (x < dw && y < dh) ? out[row + x] : 0;
                dst.setPixelRGBA(x, y, c);
            }
        }
    }

    private static int clamp255(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
