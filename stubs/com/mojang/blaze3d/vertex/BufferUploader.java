// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (Mojang blaze3d, Minecraft 1.21.1): no-op.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) { mesh.close(); }
}
