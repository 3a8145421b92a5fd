// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (Minecraft 1.21.1).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }
    public List<AABB> toAabbs() { return boxes; }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }
    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>();
        for (AABB a : boxes) moved.add(a.move(dx, dy, dz));
        return new VoxelShape(moved);
    }
    public VoxelShape optimize() { return Shapes.join(this, Shapes.empty(), BooleanOp.OR); }
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB a : boxes) {
            AABB box = a.move(pos);
            var hit = box.clip(from, to);
            if (hit.isEmpty() || hit.get().distanceToSqr(from) >= bestDist) continue;
            Vec3 h = hit.get();
            bestDist = h.distanceToSqr(from);
            // When the start lies inside a box, this stub reports UP at the clipped point, where
            // Minecraft reports the face opposite the ray's nearest direction at a point just past
            // the start.
            best = box.contains(from) ? new BlockHitResult(h, Direction.UP, pos, true) : new BlockHitResult(h, face(box, h), pos, false);
        }
        return best;
    }
    private static Direction face(AABB b, Vec3 h) {
        double e = 1.0E-7;
        if (Math.abs(h.x - b.minX) < e) return Direction.WEST;
        if (Math.abs(h.x - b.maxX) < e) return Direction.EAST;
        if (Math.abs(h.y - b.minY) < e) return Direction.DOWN;
        if (Math.abs(h.y - b.maxY) < e) return Direction.UP;
        return Math.abs(h.z - b.minZ) < e ? Direction.NORTH : Direction.SOUTH;
    }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
