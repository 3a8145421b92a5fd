// Stand-in for net.minecraft.client.renderer.MultiBufferSource (Minecraft 1.21.1): buffers that draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer NONE = new VertexConsumer() { };

        /**
         * No-op consumer; Minecraft returns a real buffer.
         */
        @Override public VertexConsumer getBuffer(RenderType type) { return NONE; }
    }
}
