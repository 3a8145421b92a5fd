// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (Mojang blaze3d, Minecraft 1.21.1): a marker; nothing is drawn.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { QUADS }
}
