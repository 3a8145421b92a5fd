// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (Mojang blaze3d, Minecraft 1.21.1): only its size.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width, height;

    public RenderTarget(int width, int height) { this.width = width; this.height = height; }
}
