// Stand-in for net.minecraft.world.level.material.MapColor (Minecraft 1.21.1).
package net.minecraft.world.level.material;

// Map colours are only told apart by name here; nothing draws a map.
public record MapColor(String name) {
    public static final MapColor STONE = new MapColor("stone"), WOOD = new MapColor("wood"), QUARTZ = new MapColor("quartz"),
            METAL = new MapColor("metal"), GOLD = new MapColor("gold"), SAND = new MapColor("sand"), DIRT = new MapColor("dirt"), PODZOL = new MapColor("podzol"),
            COLOR_BLACK = new MapColor("color_black"), COLOR_BLUE = new MapColor("color_blue"), COLOR_BROWN = new MapColor("color_brown"),
            COLOR_GRAY = new MapColor("color_gray"), COLOR_GREEN = new MapColor("color_green"), COLOR_LIGHT_BLUE = new MapColor("color_light_blue"),
            COLOR_LIGHT_GRAY = new MapColor("color_light_gray"), COLOR_ORANGE = new MapColor("color_orange"), COLOR_YELLOW = new MapColor("color_yellow"),
            TERRACOTTA_LIGHT_GRAY = new MapColor("terracotta_light_gray");
}
