// Stand-in for net.minecraft.client.gui.font.FontSet (Minecraft 1.21.1): no glyphs are loaded.
package net.minecraft.client.gui.font;

public class FontSet implements AutoCloseable {
    @Override public void close() { }
}
