// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil (Minecraft 1.21.1 with NeoForge): draws nothing.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphics;

public class TooltipRenderUtil {
    /**
     * Draws nothing, unlike Minecraft, which draws the tooltip background and border.
     */
    public static void renderTooltipBackground(GuiGraphics graphics, int x, int y, int width, int height, int z,
                                               int backgroundTop, int backgroundBottom, int borderTop, int borderBottom) { }
}
