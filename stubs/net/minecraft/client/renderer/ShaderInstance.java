// Stand-in for net.minecraft.client.renderer.ShaderInstance (Minecraft 1.21.1): a marker; nothing is drawn.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
