/*
 * After noBlocksAround returns, its result is overridden for an entity that
 * ElevatorCabin.hasCabinFloor accepts, so that entity does not count as having nothing around it.
 */
package cn.dordarel.em.mixin;

import cn.dordarel.em.ElevatorCabin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class ElevatorGroundMixin {
    @Inject(method = "noBlocksAround", at = @At("RETURN"), cancellable = true)
    private void em$acceptCabinFloor(Entity entity, CallbackInfoReturnable<Boolean> callback) {
        // Only a true result is turned to false. A false result is always kept.
        if (callback.getReturnValue() && ElevatorCabin.hasCabinFloor(entity)) {
            callback.setReturnValue(false);
        }
    }
}
