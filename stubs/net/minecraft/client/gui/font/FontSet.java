// Stand-in for net.minecraft.client.gui.font.FontSet (Minecraft 1.21.1): no glyphs are loaded.
package net.minecraft.client.gui.font;

import net.minecraft.resources.ResourceLocation;

public class FontSet implements AutoCloseable {
    private final ResourceLocation name;

    public FontSet(ResourceLocation name) { this.name = name; }

    public ResourceLocation name() { return name; }
    @Override public void close() { }
}
