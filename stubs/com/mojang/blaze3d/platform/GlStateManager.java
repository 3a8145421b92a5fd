// Stand-in for com.mojang.blaze3d.platform.GlStateManager (Mojang blaze3d, Minecraft 1.21.1): no-op.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _texParameter(int target, int name, int value) { }
}
