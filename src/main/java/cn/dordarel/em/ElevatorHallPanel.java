/*
 * Holds the hall call panel geometry in block-local units centred on x, shared by the renderer and
 * by click testing, along with the UP and DOWN bit values. keyAt turns a hit on the panel's front
 * face into one of those bits, or 0 when no key is hit.
 */
package cn.dordarel.em;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

final class ElevatorHallPanel {
    static final int UP = 1, DOWN = 2;
    static final AABB PLATE = new AABB(-0.18, 0.18, 0.417, 0.18, 0.82, 0.50);
    static final AABB DISPLAY = new AABB(-0.152, 0.568, 0.395, 0.152, 0.788, 0.418);
    static final double KEY_FRONT = 0.39;

    static double keyY(int direction) { return direction == UP ? 0.478 : 0.303; }
    static AABB key(int direction, double width, double height, double front) {
        double center = keyY(direction);
        return new AABB(-width / 2.0, center - height / 2.0, front,
                width / 2.0, center + height / 2.0, 0.418);
    }
    static int keyAt(BlockHitResult hit, Direction facing) {
        if (hit.getDirection() != facing) return 0;
        var position = hit.getBlockPos();
        var location = hit.getLocation();
        // The across offset is taken along x for north or south facing and along z otherwise,
        // measured from the block centre.
        double across = facing.getAxis() == Direction.Axis.Z
                ? location.x - position.getX() - 0.5 : location.z - position.getZ() - 0.5;
        // The tolerances of 0.121 across and 0.061 vertically are slightly larger than the
        // rendered 0.24 by 0.12 key. Example: a hit at y 0.5 is 0.022 from 0.478 and returns UP.
        if (Math.abs(across) > 0.121) return 0;
        double y = location.y - position.getY();
        if (Math.abs(y - keyY(UP)) <= 0.061) return UP;
        if (Math.abs(y - keyY(DOWN)) <= 0.061) return DOWN;
        return 0;
    }
    private ElevatorHallPanel() {}
}
