// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner (Minecraft 1.21.1).
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

public interface ClientTooltipPositioner {
    ClientTooltipPositioner DEFAULT = (screenWidth, screenHeight, x, y, width, height) -> {
        int left = x + 12, top = y - 12;
        if (left + width > screenWidth) left = Math.max(4, x - 16 - width);
        if (top + height + 3 > screenHeight) top = screenHeight - height - 3;
        return new Vector2i(left, Math.max(4, top));
    };

    Vector2ic positionTooltip(int screenWidth, int screenHeight, int x, int y, int width, int height);
}
