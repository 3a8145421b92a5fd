// Stand-in for net.minecraft.world.level.ClipContext (Minecraft 1.21.1).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    public enum Block { OUTLINE }
    public enum Fluid { NONE }

    private final Vec3 from, to;
    private final CollisionContext context;

    /**
     * The block and fluid modes are not kept, unlike the game's class, which stores them; with
     * OUTLINE the only block mode, getBlockShape still gives the outline shape, as the game does
     * for OUTLINE.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to;
        this.context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
    }
    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getShape(level, pos, context);
    }
}
