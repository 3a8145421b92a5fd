// Stand-in for net.minecraft.client.renderer.RenderStateShard (Minecraft 1.21.1): markers; nothing is drawn.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    public static final CullStateShard NO_CULL = new CullStateShard(false);

    /**
     * These constructors discard their arguments; Minecraft's shards keep a name plus setup and
     * clear actions.
     */
    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) { }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name) { }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) { }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) { }
    }

    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { }
    }
}
