/*
 * Adds extra collision shapes to the list that an entity's movement collision check gathers. It
 * runs after the vanilla method returns and hands that result to ElevatorCabin.addCollisions.
 */
package cn.dordarel.em.mixin;

import cn.dordarel.em.ElevatorCabin;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class ElevatorCollisionMixin {
    @Inject(method = "collectColliders", at = @At("RETURN"), cancellable = true)
    private static void em$addCabinShapes(
            Entity moving,
            Level level,
            List<VoxelShape> entities,
            AABB bounds,
            CallbackInfoReturnable<List<VoxelShape>> callback
    ) {
        List<VoxelShape> original = callback.getReturnValue();
        List<VoxelShape> shapes = ElevatorCabin.addCollisions(level, moving, bounds, original);
        // This is an identity check. The result is replaced only when a different list instance
        // comes back, so an unchanged result stays exactly as vanilla built it.
        if (shapes != original) {
            callback.setReturnValue(shapes);
        }
    }
}
