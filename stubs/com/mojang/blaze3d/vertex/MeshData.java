// Stand-in for com.mojang.blaze3d.vertex.MeshData (Mojang blaze3d, Minecraft 1.21.1): empty; nothing is drawn.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    @Override public void close() { }
}
