// Stand-in for com.mojang.blaze3d.systems.RenderSystem (Mojang blaze3d, Minecraft 1.21.1): no-op.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * No-ops; the real methods set OpenGL render state.
 */
public class RenderSystem {
    public static void enableBlend() { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void setShader(Supplier<ShaderInstance> shader) { }
    public static void setShaderTexture(int unit, int texture) { }
}
