// Stand-in for net.minecraft.client.renderer.RenderType (Minecraft 1.21.1): markers; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType extends RenderStateShard {
    private static final RenderType SOLID = new RenderType("solid"), GUI = new RenderType("gui");

    protected RenderType(String name) { }

    public static RenderType solid() { return SOLID; }
    public static RenderType gui() { return GUI; }

    /**
     * Keeps none of its arguments and returns a new marker each call; Minecraft's type holds the
     * format, mode, buffer size and state.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name);
    }

    public static final class CompositeState {
        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            public Builder setShaderState(RenderStateShard.ShaderStateShard state) { return this; }
            public Builder setTextureState(RenderStateShard.TextureStateShard state) { return this; }
            public Builder setTransparencyState(RenderStateShard.TransparencyStateShard state) { return this; }
            public Builder setDepthTestState(RenderStateShard.DepthTestStateShard state) { return this; }
            public Builder setCullState(RenderStateShard.CullStateShard state) { return this; }
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}
