// Stand-in for net.minecraft.client.gui.font.FontManager (Minecraft 1.21.1): the client holds none (no fontManager field).
package net.minecraft.client.gui.font;

public class FontManager {
}
