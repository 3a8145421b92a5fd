// Stand-in for net.minecraft.world.inventory.tooltip.TooltipComponent (Minecraft 1.21.1).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
