/*
 * Defines the door leaf boxes for the cabin, legacy and landing doors, together with the
 * time-based openness factor. Renderers shift each closed box along x by slide times openness.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * Sliding door leaves: two panels per side on staggered tracks, sliding
 * outward as the door opens.
 */
final class ElevatorDoorTravel {
    /**
     * Length of a full open or close animation, in ticks.
     */
    static final int TICKS = 8;
    record Leaf(AABB closedBox, double slide) {
        AABB at(float openness) { return closedBox.move(slide * openness, 0, 0); }
    }

    static final List<Leaf> CABIN = leaves(0.84, 0.014, 2.55, -1.457);
    static final List<Leaf> LEGACY = leaves(1.5, 0.0, 3.0, -2.495);
    static final List<Leaf> LANDING = leaves(0.84, 0.015, 2.55, 0.42);
    static final AABB LANDING_THRESHOLD = new AABB(-0.84, 0.0, 0.34, 0.84, 2.55, 0.66);

    static float openness(boolean open, long changedAt, long now, float partialTick) {
        // Long.MIN_VALUE marks no recorded change, so the door snaps to its end state.
        if (changedAt == Long.MIN_VALUE) return open ? 1.0F : 0.0F;
        // Example: changedAt 100, now 104 and partialTick 0 give 4/8 = 0.5, which is 0.5 whether
        // opening or closing.
        float progress = Mth.clamp((now - changedAt + partialTick) / TICKS, 0.0F, 1.0F);
        return open ? progress : 1.0F - progress;
    }

    private static List<Leaf> leaves(double half, double bottom, double top, double z) {
        var leaves = new ArrayList<Leaf>(4);
        for (int side : new int[] {-1, 1}) {
            for (int panel = 0; panel < 2; panel++) {
                // The outer panel starts 0.009 before the inner panel's edge so the two overlap
                // when closed. With half 0.84, panel 0 spans 0 to 0.42 and slides 0.84, while
                // panel 1 spans 0.411 to 0.84 and slides 0.429.
                double near = panel == 0 ? 0.0 : half / 2.0 - 0.009;
                double far = (panel + 1) * half / 2.0;
                // The second panel's track is 0.038 deeper, and with 0.035-deep leaves that leaves
                // a 0.003 gap between them.
                double track = z + panel * 0.038;
                leaves.add(new Leaf(new AABB(side * near, bottom, track,
                        side * far, top, track + 0.035), side * (half - near)));
            }
        }
        return List.copyOf(leaves);
    }

    private ElevatorDoorTravel() {}
}
