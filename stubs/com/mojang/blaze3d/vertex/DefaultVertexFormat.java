// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (Mojang blaze3d, Minecraft 1.21.1).
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat();
}
