// Stand-in for net.minecraft.world.phys.shapes.Shapes (Minecraft 1.21.1).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    /**
     * Minecraft throws when a minimum exceeds its maximum; this stub has no such check.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return create(new AABB(x1, y1, z1, x2, y2, z2)); }
    /**
     * Here only sizes at or below zero count as empty, while Minecraft also empties boxes thinner
     * than 1.0E-7.
     */
    public static VoxelShape create(AABB box) { return box.getXsize() <= 0 || box.getYsize() <= 0 || box.getZsize() <= 0 ? EMPTY : new VoxelShape(List.of(box)); }
    /**
     * This stub joins the box lists without merging overlaps, unlike Minecraft, which joins and
     * optimizes.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.boxes);
        for (VoxelShape s : others) all.addAll(s.boxes);
        return new VoxelShape(all);
    }
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) { return !cells(a, b, op, true).isEmpty(); }
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) { return new VoxelShape(cells(a, b, op, false)); }

    // Splits space at every box edge of both shapes and keeps the cells the operation selects, merged along x.
    private static List<AABB> cells(VoxelShape a, VoxelShape b, BooleanOp op, boolean firstOnly) {
        TreeSet<Double> xs = new TreeSet<>(), ys = new TreeSet<>(), zs = new TreeSet<>();
        for (VoxelShape s : List.of(a, b)) for (AABB box : s.boxes) {
            xs.add(box.minX); xs.add(box.maxX); ys.add(box.minY); ys.add(box.maxY); zs.add(box.minZ); zs.add(box.maxZ);
        }
        Double[] x = xs.toArray(new Double[0]), y = ys.toArray(new Double[0]), z = zs.toArray(new Double[0]);
        List<AABB> out = new ArrayList<>();
        for (int j = 0; j + 1 < y.length; j++) for (int k = 0; k + 1 < z.length; k++) {
            int start = -1;
            for (int i = 0; i + 1 <= x.length; i++) {
                boolean in = i + 1 < x.length && op.apply(inside(a, x[i], x[i + 1], y[j], y[j + 1], z[k], z[k + 1]), inside(b, x[i], x[i + 1], y[j], y[j + 1], z[k], z[k + 1]));
                if (in && start < 0) start = i;
                if (!in && start >= 0) {
                    out.add(new AABB(x[start], y[j], z[k], x[i], y[j + 1], z[k + 1]));
                    if (firstOnly) return out;
                    start = -1;
                }
            }
        }
        return out;
    }
    private static boolean inside(VoxelShape s, double x0, double x1, double y0, double y1, double z0, double z1) {
        double cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, cz = (z0 + z1) / 2;
        for (AABB box : s.boxes) if (box.contains(cx, cy, cz)) return true;
        return false;
    }
}
