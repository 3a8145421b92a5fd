/*
 * Overrides a player's fall check so that a cabin floor under the probed offset counts as ground.
 */
package cn.dordarel.em.mixin;

import cn.dordarel.em.ElevatorCabin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class ElevatorSneakMixin {
    @Inject(method = "canFallAtLeast", at = @At("RETURN"), cancellable = true)
    private void em$useCabinForSneaking(double dx, double dz, float distance, CallbackInfoReturnable<Boolean> callback) {
        // Casting through Object is how the mixin reaches the target Player instance. Only a true
        // result is flipped to false.
        if (callback.getReturnValue() && ElevatorCabin.hasCabinFloorBelow((Player) (Object) this, dx, dz, distance)) {
            callback.setReturnValue(false);
        }
    }
}
