// Stand-in for com.mojang.blaze3d.vertex.Tesselator (Mojang blaze3d, Minecraft 1.21.1): no-op.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() { return INSTANCE; }
    /**
     * Mode and format are ignored, unlike in blaze3d.
     */
    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) { return new BufferBuilder(); }
}
