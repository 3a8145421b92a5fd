// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider (Minecraft 1.21.1).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        /**
         * A new dispatcher per call; Minecraft returns one shared dispatcher.
         */
        public BlockRenderDispatcher getBlockRenderDispatcher() { return new BlockRenderDispatcher(); }
        public Font getFont() { return Minecraft.getInstance().font; }
    }
}
