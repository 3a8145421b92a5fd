/*
 * Exposes Font's non-public getFontSet, so other code can fetch the FontSet for a resource
 * location.
 */
package cn.dordarel.em.mixin.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Font.class)
public interface PhoneFontAccess {
    @Invoker("getFontSet")
    FontSet em$getFontSet(ResourceLocation location);
}
