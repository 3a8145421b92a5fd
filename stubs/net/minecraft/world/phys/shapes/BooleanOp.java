// Stand-in for net.minecraft.world.phys.shapes.BooleanOp (Minecraft 1.21.1).
package net.minecraft.world.phys.shapes;

/**
 * Only two of Minecraft's sixteen operations exist here.
 */
public interface BooleanOp {
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;
    BooleanOp OR = (a, b) -> a || b;

    boolean apply(boolean a, boolean b);
}
