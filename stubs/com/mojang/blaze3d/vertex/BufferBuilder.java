// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (Mojang blaze3d, Minecraft 1.21.1): no-op.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    public MeshData build() { return new MeshData(); }
}
