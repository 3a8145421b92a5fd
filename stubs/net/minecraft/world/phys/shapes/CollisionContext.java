// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (Minecraft 1.21.1).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/**
 * This stub has no query methods, unlike Minecraft's interface.
 */
public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }
}
