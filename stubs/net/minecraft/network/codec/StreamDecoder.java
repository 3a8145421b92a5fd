// Stand-in for net.minecraft.network.codec.StreamDecoder (Minecraft 1.21.1).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
