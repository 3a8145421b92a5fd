/*
 * Draws the lock screen in a fixed 256×426 design space that is scaled onto the target rectangle,
 * and answers taps in the same space. A darkened band behind the clock keeps the clock readable.
 * clockShade sets the band's strength from the brightness of the wallpaper at the clock's
 * position, and the caller passes that value to render.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

final class PhoneLockCover {
    static final int WIDTH = 256;
    static final int HEIGHT = 426;
    private static final int CENTER = 128;
    private static final int CLOCK_Y = 88;
    private static final int CAMERA_X = 218;
    private static final int FOOTER_Y = 386;

    private PhoneLockCover() {
    }

    /**
     * Hit tests take coordinates shifted 7 units from design space. The camera box spans x
     * 201..249 and y 355..403 in those shifted units.
     */
    static boolean cameraHit(double x, double y) {
        return Math.abs(x - 7.0 - CAMERA_X) <= 24
                && Math.abs(y - 7.0 - FOOTER_Y) <= 24;
    }

    /**
     * x 70..200 sits on the same footer row as the camera box but ends just before it, so a tap
     * never hits both.
     */
    static boolean unlockHit(double x, double y) {
        return Math.abs(x - 7.0 - CENTER) <= 65
                && Math.abs(y - 7.0 - FOOTER_Y) <= 24;
    }

    static void render(PhoneScreen phone, GuiGraphics graphics, int x, int y, int width, int height, int clockShade) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(width / (float) WIDTH, height / (float) HEIGHT, 1);
        // The shade is never weaker than alpha 24, so some darkening always sits under the clock.
        renderClockShade(graphics, Math.max(clockShade, 24));

        phone.drawCenteredScaled(graphics, phone.homeDateLabel(), CENTER, 62, 1.22F, 0xFFF0F4FE);
        phone.drawCenteredScaled(graphics, PhoneScreen.currentClockText(), CENTER, CLOCK_Y, 4.30F, 0xFFFFFFFF);
        if (phone.showLockWeather()) {
            phone.drawCenteredScaled(graphics, phone.weatherName() + "  " + phone.weatherTemperature(),
                    CENTER, 149, 1.04F, 0xFFE4F0FD);
        }
        phone.roundedRect(graphics, 67, 373, 189, 399, 13, 0x660B1522);
        phone.drawCenteredScaled(graphics,
                PhoneScreen.text("上滑或点击解锁", "Swipe or click to unlock"), CENTER, 382, 0.89F, 0xFFFFFFFF);
        phone.roundedRect(graphics, 198, 366, 238, 406, 20, 0x8C0B1522);
        PhoneGlass.icon(graphics, PhoneGlass.Icon.CAMERA, CAMERA_X, FOOTER_Y, 21, 0xFFFFFFFF);
        graphics.pose().popPose();
    }

    /**
     * Draws a 5×5 grid of quads between the given edges. Each corner's alpha is the base alpha
     * times a row weight and a column weight, so the band is fully dark in its middle and fades to
     * zero at the outer edges.
     */
    private static void renderClockShade(GuiGraphics graphics, int alpha) {
        int[] columns = {14, 36, 58, 198, 220, 242};
        int[] rows = {40, 63, 83, 148, 160, 179};
        float[] rowWeights = {0, 0.42F, 1, 1, 0.40F, 0};
        float[] columnWeights = {0, 0.50F, 1, 1, 0.50F, 0};
        Matrix4f pose = graphics.pose().last().pose();
        VertexConsumer consumer = graphics.bufferSource().getBuffer(RenderType.gui());
        for (int row = 0; row < rows.length - 1; row++) {
            for (int column = 0; column < columns.length - 1; column++) {
                int left = columns[column], right = columns[column + 1];
                int top = rows[row], bottom = rows[row + 1];
                float topA = alpha * rowWeights[row], bottomA = alpha * rowWeights[row + 1];
                float leftA = columnWeights[column], rightA = columnWeights[column + 1];
                consumer.addVertex(pose, left, top, 0).setColor(shadeColor(topA * leftA));
                consumer.addVertex(pose, left, bottom, 0).setColor(shadeColor(bottomA * leftA));
                consumer.addVertex(pose, right, bottom, 0).setColor(shadeColor(bottomA * rightA));
                consumer.addVertex(pose, right, top, 0).setColor(shadeColor(topA * rightA));
            }
        }
        // Sends the buffered quads to be drawn now, so the shade is in place before the text and
        // shapes drawn after it.
        graphics.flush();
    }

    /**
     * The rounded alpha goes into the top byte above a fixed dark blue-grey RGB.
     */
    private static int shadeColor(float alpha) {
        return (Math.round(alpha) << 24) | 0x0C1422;
    }

    /**
     * Samples a 13×7 grid (91 points) over design x 38..218 and y 88..124, mapped into the image
     * region. Each sample's luminance is multiplied by its alpha and divided by 65025 (255×255),
     * which puts it in 0..1.
     */
    static int clockShade(NativeImage image, double sourceX, double sourceY, double sourceWidth, double sourceHeight) {
        double averageBrightness = 0;
        int brightSamples = 0;
        for (int sampleY = 0; sampleY < 7; sampleY++) {
            double imageY = sourceY + sourceHeight * (88 + sampleY * 6) / HEIGHT;
            int y = Math.clamp((int) imageY, 0, image.getHeight() - 1);
            for (int sampleX = 0; sampleX < 13; sampleX++) {
                double imageX = sourceX + sourceWidth * (38 + sampleX * 15) / WIDTH;
                int x = Math.clamp((int) imageX, 0, image.getWidth() - 1);
                int color = image.getPixelRGBA(x, y), alpha = color >>> 24;
                double brightness = ((color & 0xFF) * 0.2126 + ((color >>> 8) & 0xFF) * 0.7152
                        + ((color >>> 16) & 0xFF) * 0.0722) * alpha / 65025;
                averageBrightness += brightness;
                if (brightness >= 0.72) {
                    brightSamples++;
                }
            }
        }
        // The stronger of two signals wins: the mean brightness above 0.48, or the share of bright
        // samples above 10%. For example, a mean of 0.8 gives (0.8−0.48)×1.9 = 0.608, which
        // becomes round(64×0.608) = 39.
        double shadeStrength = Math.max((averageBrightness / 91 - 0.48) * 1.9, (brightSamples / 91.0 - 0.10) * 1.12);
        return (int) Math.round(64.0 * Math.clamp(shadeStrength, 0, 1));
    }
}
