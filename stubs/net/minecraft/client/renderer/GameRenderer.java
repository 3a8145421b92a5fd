// Stand-in for net.minecraft.client.renderer.GameRenderer (Minecraft 1.21.1): only the camera; nothing is drawn.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera camera = new Camera();

    public static ShaderInstance getPositionTexColorShader() { return null; }
    public Camera getMainCamera() { return camera; }
}
