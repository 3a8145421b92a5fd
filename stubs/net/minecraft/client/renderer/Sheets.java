// Stand-in for net.minecraft.client.renderer.Sheets (Minecraft 1.21.1): named markers; nothing is drawn.
package net.minecraft.client.renderer;

public class Sheets {
    private static final RenderType TRANSLUCENT_CULL_BLOCK = RenderType.create("translucent_cull_block", null, null, 0, false, false, null);

    public static RenderType translucentCullBlockSheet() { return TRANSLUCENT_CULL_BLOCK; }
}
