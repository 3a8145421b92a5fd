// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (Minecraft 1.21.1): an id and filter flags, no GPU.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int id = nextId++;
    protected boolean blur, mipmap;

    public void setFilter(boolean blur, boolean mipmap) { this.blur = blur; this.mipmap = mipmap; }
    public int getId() { return id; }
    public void bind() { }
    @Override public void close() { }
}
