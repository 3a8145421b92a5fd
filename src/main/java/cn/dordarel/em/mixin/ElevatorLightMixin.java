/*
 * Lifts the block-light part of an entity's packed render light to 13 when
 * ElevatorCabin.isInsideLitRoom accepts the entity. The sky part stays as it was.
 */
package cn.dordarel.em.mixin;

import cn.dordarel.em.ElevatorCabin;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
abstract class ElevatorLightMixin {
    @Inject(method = "getPackedLightCoords", at = @At("RETURN"), cancellable = true)
    private void em$lightEntitiesInCabin(Entity entity, float partialTick, CallbackInfoReturnable<Integer> callback) {
        int light = callback.getReturnValue();
        // Light that is already bright enough, or an entity outside a lit room, is left as it is.
        // For example, block 15 is returned unchanged, while block 5 with sky 10 in a lit room
        // becomes pack(13, 10).
        if (LightTexture.block(light) >= 13 || !ElevatorCabin.isInsideLitRoom(entity)) {
            return;
        }

        callback.setReturnValue(LightTexture.pack(13, LightTexture.sky(light)));
    }
}
