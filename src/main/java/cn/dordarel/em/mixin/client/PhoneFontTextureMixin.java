/*
 * Redirects the setFilter call inside texture state shards. Atlases that PhoneFontSmoothing marks
 * as smooth get linear filtering without mipmaps, and every other texture keeps its requested
 * settings.
 */
package cn.dordarel.em.mixin.client;

import cn.dordarel.em.PhoneFontSmoothing;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(RenderStateShard.TextureStateShard.class)
abstract class PhoneFontTextureMixin {
    @Redirect(
            method = "lambda$new$0(Lnet/minecraft/resources/ResourceLocation;ZZ)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/texture/AbstractTexture;setFilter(ZZ)V"
            )
    )
    private static void em$filterPhoneAtlas(
            AbstractTexture texture,
            boolean blur,
            boolean mipmap,
            ResourceLocation textureId,
            boolean currentBlur,
            boolean currentMipmap
    ) {
        // The redirect receives the shard's captured texture id along with the call's own
        // arguments. setFilter(true, false) turns blur on and mipmapping off.
        if (PhoneFontSmoothing.isSmoothAtlas(textureId)) {
            texture.setFilter(true, false);
            return;
        }

        // Textures that don't match get the original blur and mipmap arguments unchanged.
        texture.setFilter(blur, mipmap);
    }
}
