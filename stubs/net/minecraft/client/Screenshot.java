// Stand-in for net.minecraft.client.Screenshot (Minecraft 1.21.1): an opaque black image the size of the target.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        for (int y = 0; y < target.height; y++)
            for (int x = 0; x < target.width; x++) image.setPixelRGBA(x, y, 0xFF000000);
        return image;
    }
}
