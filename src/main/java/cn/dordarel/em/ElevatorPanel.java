/*
 * Describes the geometry of a cabin's call panel in cabin-local coordinates and produces the boxes
 * for drawing and hit-testing it. Two presets exist. LEGACY mirrors X around its centre and pushes
 * depth toward negative Z, while MODERN does neither. keys lays out two door buttons plus a grid
 * of stop buttons, and bezel, cap and hitBox turn each key into a box through keyBox and box.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

final class ElevatorPanel {
    static final ElevatorPanel MODERN = new ElevatorPanel(false, 1.125, -1.16, 0.37, 0.94, 2.14);
    static final ElevatorPanel LEGACY = new ElevatorPanel(true, 0.0, 1.375, 1.4, 0.94, 2.14);
    /**
     * These door codes sit at the bottom of the int range; stop keys instead use their stop height
     * as their code.
     */
    static final int OPEN = Integer.MIN_VALUE;
    static final int CLOSE = Integer.MIN_VALUE + 1;
    static final int NONE = Integer.MIN_VALUE + 2;

    final boolean legacy;
    final double centerX;
    final double faceZ;
    final double width;
    final double bottom;
    final double top;

    private ElevatorPanel(boolean legacy, double centerX, double faceZ, double width, double bottom, double top) {
        this.legacy = legacy;
        this.centerX = centerX;
        this.faceZ = faceZ;
        this.width = width;
        this.bottom = bottom;
        this.top = top;
    }

    AABB plate() {
        return box(centerX, width, bottom, top, -0.10, 0.0);
    }

    AABB target() {
        return box(centerX, width, bottom, top, -0.10, 0.025);
    }

    AABB display() {
        return box(centerX, width * 0.84, 1.87, 2.06, -0.001, 0.020);
    }

    double textZ() {
        return faceZ + (legacy ? -0.026 : 0.026);
    }

    record Key(int code, ElevatorStops.Stop stop, double x, double y, double width, double height) {
    }

    List<Key> keys(List<ElevatorStops.Stop> stops) {
        List<Key> result = new ArrayList<>(stops.size() + 2);
        result.add(doorKey(OPEN, -0.230));
        result.add(doorKey(CLOSE, 0.230));
        // Column count grows with the stop count: up to 10 stops use 2 columns, up to 18 use 3,
        // and more use 4.
        int columns = stops.size() <= 10 ? 2 : stops.size() <= 18 ? 3 : 4;
        // The minimum of 1 keeps spacingY finite when there are no stops. With 7 stops, rows = 4
        // and spacingY = min(0.14, 0.155) = 0.14; with 20 stops, rows = 5 and spacingY = 0.124.
        int rows = Math.max(1, (stops.size() + columns - 1) / columns);
        double keyWidth = width * 0.86 / columns;
        double spacingY = Math.min(0.14, 0.62 / rows);
        for (int i = 0; i < stops.size(); i++) {
            int column = i % columns;
            int row = i / columns;
            // Centres the grid on the panel. With 3 columns the offsets are -1, 0 and 1 times
            // keyWidth.
            double x = (column - (columns - 1) / 2.0) * keyWidth;
            double y = 1.80 - row * spacingY;
            ElevatorStops.Stop stop = stops.get(i);
            result.add(new Key(stop.y(), stop, xAt(x), y, keyWidth * 0.88, spacingY * 0.80));
        }
        return result;
    }

    private Key doorKey(int code, double x) {
        // x is a fraction of the panel width, so the door keys sit at ±0.23 width on a fixed row
        // at height 1.04.
        return new Key(code, null, xAt(width * x), 1.04, width * 0.39, 0.13);
    }

    AABB bezel(Key key) {
        return keyBox(key, 1.0, -0.001, 0.012);
    }

    AABB cap(Key key) {
        return keyBox(key, 0.85, 0.011, 0.024);
    }

    AABB hitBox(Key key) {
        return keyBox(key, 1.0, 0.0, 0.025);
    }

    /**
     * Converts a panel-relative x into cabin x, mirroring it for the legacy panel.
     */
    private double xAt(double screenX) {
        return centerX + (legacy ? -screenX : screenX);
    }

    private AABB keyBox(Key key, double scale, double back, double front) {
        double halfHeight = key.height() * scale / 2.0;
        return box(key.x(), key.width() * scale, key.y() - halfHeight, key.y() + halfHeight, back, front);
    }

    /**
     * back and front are depth offsets from faceZ, flipped for the legacy panel. AABB orders its
     * corners itself, so the flipped values need no swapping.
     */
    private AABB box(double x, double w, double minY, double maxY, double back, double front) {
        int direction = legacy ? -1 : 1;
        return new AABB(x - w / 2.0, minY, faceZ + direction * back,
                x + w / 2.0, maxY, faceZ + direction * front);
    }
}
