// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (Minecraft 1.21.1): no GPU.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public void setFilter(boolean blur, boolean mipmap) { }
    public void bind() { }
    @Override public void close() { }
}
