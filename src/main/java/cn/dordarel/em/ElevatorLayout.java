/*
 * Holds the fixed geometry of the elevator cabin as boxes in block units, relative to a
 * floor-level center point, with the door on the negative Z (north) side. Callers place a box by
 * turning it with box for the cabin's facing and then offsetting it from center or legacyCenter.
 * The current cabin is a 3x3 room with thin walls, a door gap and glass side panels. The LEGACY_
 * set describes a 5x5 cabin built from whole-block tiles, each carrying the block state to show.
 * All lists are built once at class load and cannot be modified.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ElevatorLayout {
    /**
     * SHELL spans ±1.5 in x and z, from 0.2 below the floor up to 2.95, matching the outer faces
     * of COLLIDERS; ROOM is the open interior and reaches z = -1.5 on the door side, so it
     * includes the doorway.
     */
    static final AABB SHELL = new AABB(-1.5, -0.2, -1.5, 1.5, 2.95, 1.5);
    static final AABB ROOM = new AABB(-1.4, 0, -1.5, 1.4, 2.78, 1.4);
    static final AABB DOOR = new AABB(-0.84, 0, -1.46, 0.84, 2.55, -1.33);
    /**
     * Eight solid pieces: the floor slab and the ceiling slab, two side walls and a back wall 0.1
     * thick, and two front jambs with a lintel that leave a 1.68-wide, 2.55-high opening matching
     * DOOR.
     */
    static final List<AABB> COLLIDERS = List.of(
            new AABB(-1.5, -0.2, -1.5, 1.5, 0, 1.5),
            new AABB(-1.5, 2.78, -1.5, 1.5, 2.95, 1.5),
            new AABB(-1.5, 0, -1.5, -1.4, 2.78, 1.5),
            new AABB(1.4, 0, -1.5, 1.5, 2.78, 1.5),
            new AABB(-1.4, 0, 1.4, 1.4, 2.78, 1.5),
            new AABB(-1.4, 0, -1.5, -.84, 2.78, -1.26),
            new AABB(.84, 0, -1.5, 1.4, 2.78, -1.26),
            new AABB(-.84, 2.55, -1.5, .84, 2.78, -1.26));
    /**
     * The same front wall as the jamb and lintel colliders, split into an outer and an inner face
     * with the z range -1.469 to -1.371 left empty between them; the lintel starts at 2.68 because
     * FRONT_TRIM covers 2.55 to 2.68.
     */
    static final List<AABB> FRONT_WALL = List.of(
            new AABB(-1.4, 0, -1.5, -.84, 2.78, -1.469),
            new AABB(.84, 0, -1.5, 1.4, 2.78, -1.469),
            new AABB(-1.4, 0, -1.371, -.84, 2.78, -1.26),
            new AABB(.84, 0, -1.371, 1.4, 2.78, -1.26),
            new AABB(-.84, 2.68, -1.5, .84, 2.78, -1.26));
    /**
     * The second box is only 0.001 high, a sill sheet across the doorway just above the floor.
     */
    static final List<AABB> FRONT_TRIM = List.of(
            new AABB(-.84, 2.55, -1.5, .84, 2.68, -1.26),
            new AABB(-.84, .013, -1.468, .84, .014, -1.375));
    /**
     * The panels sit inside the 0.1-thick walls and stop 0.13 short of the floor and the ceiling,
     * where the rails of GLASS_FRAME run.
     */
    static final List<AABB> GLASS_WALLS = List.of(
            new AABB(-1.466, .13, -1.38, -1.434, 2.65, 1.38),
            new AABB(1.434, .13, -1.38, 1.466, 2.65, 1.38),
            new AABB(-1.38, .13, 1.434, 1.38, 2.65, 1.466));
    static final List<AABB> GLASS_FRAME = glassFrame();
    static final List<Tile> TILES = makeTiles();
    static final AABB LEGACY_SHELL = new AABB(-2.5, -1, -2.5, 2.5, 4, 2.5);
    static final AABB LEGACY_ROOM = new AABB(-1.5, 0, -2.5, 1.5, 3, 1.5);
    static final AABB LEGACY_DOOR = new AABB(-1.5, 0, -2.5, 1.5, 3, -2.375);
    static final List<AABB> LEGACY_COLLIDERS = List.of(
            new AABB(-2.5, -1, -2.5, 2.5, 0, 2.5),
            new AABB(-2.5, 3, -2.5, 2.5, 4, 2.5),
            new AABB(-2.5, 0, -2.5, -1.5, 3, 2.5),
            new AABB(1.5, 0, -2.5, 2.5, 3, 2.5),
            new AABB(-1.5, 0, 1.5, 1.5, 3, 2.5));
    static final List<Tile> LEGACY_TILES = makeLegacyTiles();
    static final List<AABB> LEGACY_GLASS_WALLS = List.of(
            new AABB(-1.567, .15, -1.5, -1.533, 2.85, 1.5),
            new AABB(1.533, .15, -1.5, 1.567, 2.85, 1.5),
            new AABB(-1.5, .15, 1.533, 1.5, 2.85, 1.567));
    static final List<AABB> LEGACY_GLASS_FRAME = legacyGlassFrame();

    /**
     * Block center in x and z at the block's bottom face, so local y 0 is the floor surface.
     */
    static Vec3 center(BlockPos pos) {
        return new Vec3(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
    }

    /**
     * Center of the block three blocks toward negative X and three toward positive Z from pos: x =
     * (pos.x - 3) + 0.5, z = (pos.z + 3) + 0.5.
     */
    static Vec3 legacyCenter(BlockPos pos) {
        return new Vec3(pos.getX() - 2.5, pos.getY(), pos.getZ() + 3.5);
    }

    // Rotates a north-facing box about the vertical axis through the origin.
    static AABB box(AABB a, Direction facing) {
        // Each case turns the point (x, z) a quarter step at a time and swaps min and max so the
        // box stays ordered. EAST sends (x, z) to (-z, x), so DOOR's face at z = -1.46 ends up at
        // x = 1.46, and SOUTH negates both axes. NORTH and any vertical facing return the box
        // unchanged.
        return switch (facing) {
            case EAST -> new AABB(-a.maxZ, a.minY, a.minX, -a.minZ, a.maxY, a.maxX);
            case SOUTH -> new AABB(-a.maxX, a.minY, -a.maxZ, -a.minX, a.maxY, -a.minZ);
            case WEST -> new AABB(a.minZ, a.minY, -a.maxX, a.maxZ, a.maxY, -a.minX);
            default -> a;
        };
    }

    /**
     * Builds ten boxes. Each side wall (x = -1.5 and x = 1.4, 0.1 wide) gets a front post and a
     * back post 0.12 deep running floor to ceiling, plus bottom and top rails 0.13 high between
     * the posts; matching bottom and top rails then run across the back wall.
     */
    private static List<AABB> glassFrame() {
        var frame = new ArrayList<AABB>();
        for (var x : new double[] { -1.5, 1.4 }) {
            for (var z : new double[] { -1.5, 1.38 })
                frame.add(new AABB(x, 0, z, x + .1, 2.78, z + .12));
            for (var y : new double[] { 0, 2.65 })
                frame.add(new AABB(x, y, -1.38, x + .1, y + .13, 1.38));
        }
        for (var y : new double[] { 0, 2.65 })
            frame.add(new AABB(-1.4, y, 1.4, 1.4, y + .13, 1.5));
        return List.copyOf(frame);
    }

    /**
     * Splits the cabin surfaces into 45 tiles, none larger than a block and none with a material.
     * There are 9 floor and 9 ceiling tiles on the 3x3 grid; each of three wall rows then adds 3
     * tiles per side wall and 3 on the back wall.
     */
    private static List<Tile> makeTiles() {
        var result = new ArrayList<Tile>();
        for (var x = -1; x <= 1; x++)
            for (var z = -1; z <= 1; z++) {
                result.add(new Tile(new AABB(x - .5, -.2, z - .5, x + .5, 0, z + .5), null));
                result.add(new Tile(new AABB(x - .5, 2.78, z - .5, x + .5, 2.95, z + .5), null));
            }
        for (var y = 0; y < 3; y++) {
            // The top row is cut at 2.78 so it ends under the ceiling slab: for y = 2 the wall
            // tile runs from 2 to 2.78.
            final double top = Math.min(y + 1, 2.78), fy = y;
            for (var z = -1; z <= 1; z++) {
                result.add(new Tile(new AABB(-1.5, fy, z - .5, -1.4, top, z + .5), null));
                result.add(new Tile(new AABB(1.4, fy, z - .5, 1.5, top, z + .5), null));
            }
            for (var x = -1; x <= 1; x++) {
                // Clamping to ±1.4 keeps back-wall tiles between the side walls; x = -1 gives -1.4
                // to -0.5.
                result.add(new Tile(new AABB(Math.max(-1.4, x - .5), fy, 1.4, Math.min(1.4, x + .5), top, 1.5), null));
            }
        }
        return List.copyOf(result);
    }

    private static List<AABB> legacyGlassFrame() {
        var frame = new ArrayList<AABB>();
        for (double x : new double[] { -1.62, 1.5 }) {
            frame.add(new AABB(x, 0, 1.5, x + .12, 3, 1.62));
            for (double y : new double[] { 0, 2.85 })
                frame.add(new AABB(x, y, -1.5, x + .12, y + .15, 1.5));
        }
        for (double y : new double[] { 0, 2.85 })
            frame.add(new AABB(-1.5, y, 1.5, 1.5, y + .15, 1.62));
        return List.copyOf(frame);
    }

    /**
     * Builds 89 whole-block tiles on the 5x5 grid: 25 floor blocks at y -1, 25 ceiling blocks at y
     * 3, and for each of three rows 10 side-wall blocks and 3 back-wall blocks.
     */
    private static List<Tile> makeLegacyTiles() {
        var tiles = new ArrayList<Tile>();
        var frame = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        var wall = Blocks.SMOOTH_QUARTZ.defaultBlockState();
        var trim = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
        for (var x = -2; x <= 2; x++)
            for (var z = -2; z <= 2; z++) {
                // Interior means away from the side walls and the back row, so the front row z =
                // -2 counts as interior. Exactly three ceiling blocks become lanterns, at x = 0
                // with z = -1, 0 and 1.
                var interior = Math.abs(x) < 2 && z < 2;
                add(tiles, x, -1, z, interior ? Blocks.POLISHED_ANDESITE.defaultBlockState() : frame);
                add(tiles, x, 3, z, interior && x == 0 && z != -2 ? Blocks.SEA_LANTERN.defaultBlockState() : interior ? wall : frame);
            }
        for (var y = 0; y < 3; y++) {
            for (var z = -2; z <= 2; z++) {
                // The front column of each side wall uses the frame material; elsewhere the bottom
                // row uses trim and the upper rows use wall.
                final var material = z == -2 ? frame : y == 0 ? trim : wall;
                add(tiles, -2, y, z, material);
                add(tiles, 2, y, z, material);
            }
            for (var x = -1; x <= 1; x++)
                add(tiles, x, y, 2, y == 0 ? trim : wall);
        }
        return List.copyOf(tiles);
    }

    /**
     * One-block cube centered on x and z with its base at y.
     */
    private static void add(List<Tile> tiles, int x, int y, int z, BlockState material) {
        tiles.add(new Tile(new AABB(x - .5, y, z - .5, x + .5, y + 1, z + .5), material));
    }

    private ElevatorLayout() {
    }

    /**
     * legacyMaterial is null for the tiles built by makeTiles.
     */
    record Tile(AABB box, BlockState legacyMaterial) {
    }
}
