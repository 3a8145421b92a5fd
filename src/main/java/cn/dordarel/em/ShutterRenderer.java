/*
 * Draws a multi-block roller shutter on the client: an axle drum and tray above the top row, a
 * slatted curtain whose lower edge sits at the value from visualOpening, a sealed bottom rail, and
 * hood end plates at the two outer columns. render reuses or rebuilds a cached ProfileMesh through
 * makeProfile and rollingSlats. That mesh is a cross-section of the curtain in the height/depth
 * plane, made by walking each slat up a Track that runs straight and then wraps round the drum.
 * Each layout column then extrudes that one cross-section across its width with a Column, which
 * writes quads into the solid buffer. Light for each face is sampled from neighbouring blocks, and
 * metal faces get a camera-dependent sheen.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Keeps one cached cross-section per shutter and redraws all geometry every frame; the cache is
 * the only state kept between calls.
 */
final class ShutterRenderer implements BlockEntityRenderer<ShutterData> {
    /**
     * Length of one slat along the curtain path; PROFILE, RELIEF and TONES below describe one slat
     * of this length.
     */
    private static final float PITCH = 0.25f;
    /**
     * Section boundaries within a slat, from its lower edge up to PITCH: four sections, each
     * paired with one TONES entry and shaded by the RELIEF values at its two ends.
     */
    private static final float[] PROFILE = {0, 0.035f, 0.167f, 0.219f, PITCH};
    /**
     * Curtain half-thickness at each PROFILE boundary; rollingSlats interpolates it within a
     * section and offsets the two faces by plus and minus this value.
     */
    private static final float[] RELIEF = {0.018f, 0.046f, 0.052f, 0.034f, 0.018f};
    private static final float[] TONES = {0.65f, 0.90f, 0.94f, 0.73f};
    private static final ResourceLocation STEEL = id("shutter_slats");
    private static final ResourceLocation TRIM = id("shutter_trim");
    private static final ResourceLocation RUBBER =
            ResourceLocation.withDefaultNamespace("block/black_concrete");
    /**
     * Facet count for the drum, axle and end caps.
     */
    private static final int AXLE_SIDES = 20;
    private static final float AXLE_RADIUS = 0.087f;
    /**
     * Radius of the circle the curtain wraps round; drum and endCap also place the drum centre at
     * depth 0.5 + back × this radius.
     */
    private static final float DRUM_RADIUS = 0.165f;
    /**
     * Height above the top row where the straight run ends: 0.25 × 1.068 = 0.267, so a shutter of
     * height 2 starts wrapping at 2.267.
     */
    private static final float TRACK_LIFT = PITCH * 1.068f;
    /**
     * Maximum wrap in radians past the tangent; with DRUM_RADIUS it caps the wrapped part at 4.65
     * × 0.165 ≈ 0.767 of arc length.
     */
    private static final float WRAP_LIMIT = 4.65f;
    /**
     * Tray values are depths and heights for a north or west front, mirrored later by depth.
     * RAIL_TOP is how far the bottom rail reaches above the opening, which is also where the slat
     * strips begin.
     */
    private static final float TRAY_FRONT = 0.568f;
    private static final float TRAY_TOP = 0.044f;
    private static final float TRAY_BOTTOM = 0.022f;
    private static final float RAIL_TOP = 0.1f;
    private static final float SEAL_LIP = 0.048f;
    private static final float RAIL_FACE = 0.051f;
    /**
     * Outline tables hold (height, depth) pairs in order. prism fills their ends as a fan from the
     * first vertex, so every vertex must be visible from it.
     */
    private static final float[] END_RIM = {
            0.028f, 0.451f, 0.071f, 0.419f, 0.449f, 0.419f,
            0.520f, 0.456f, 0.552f, 0.944f, 0.497f, 0.995f,
            0.102f, 0.995f, 0.030f, 0.950f};
    private static final float[] END_COVER = {
            0.083f, 0.477f, 0.123f, 0.441f, 0.419f, 0.441f,
            0.479f, 0.484f, 0.506f, 0.919f, 0.457f, 0.967f,
            0.140f, 0.967f, 0.083f, 0.924f};
    private static final float[] FASTENER = {
            -0.018f, -0.009f, 0f, -0.020f, 0.018f, -0.009f,
            0.018f, 0.009f, 0f, 0.020f, -0.018f, 0.009f};
    private static final float[] GUIDE_SPINE = {
            0f, 0.341f, 0.072f, 0.341f, 0.072f, 0.659f, 0f, 0.659f};
    private static final float[] GUIDE_FRONT = {
            0f, 0.360f, 0.071f, 0.360f, 0.071f, 0.445f, 0f, 0.445f};
    private static final float[] GUIDE_REAR = {
            0f, 0.555f, 0.071f, 0.555f, 0.071f, 0.640f, 0f, 0.640f};
    private static final ResourceLocation CASING = id("shutter_casing");
    /**
     * Curtain half-thickness at RAIL_TOP, so the rail's steel top meets the slat face: progress
     * (0.1 − 0.035) / (0.167 − 0.035) ≈ 0.492 gives 0.046 + 0.006 × 0.492 ≈ 0.049.
     */
    private static final float RAIL_JOIN = lerp(
            RELIEF[1], RELIEF[2],
            (RAIL_TOP - PROFILE[1]) / (PROFILE[2] - PROFILE[1]));

    /**
     * One mesh per shutter, shared by all its columns; weak keys let an entry go once nothing else
     * holds the block entity.
     */
    private final Map<ShutterData, ProfileMesh> meshes = new WeakHashMap<>();

    /**
     * Registers the constructor as the client renderer for the shutter block entity type.
     */
    @EventBusSubscriber(modid = "em_electronics_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(GeneratedMod.SHUTTER_DATA.get(), ShutterRenderer::new);
        }
    }

    ShutterRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Builds a block texture location in the mod namespace, for example block/shutter_trim.
     */
    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("em_electronics_mod", "block/" + name);
    }

    /**
     * Without a layout, this covers only the block entity's own cell. Otherwise it spans from the
     * base cell to the cell at row height in the last column, so the drum and hood row are inside.
     */
    @Override
    public AABB getRenderBoundingBox(ShutterData data) {
        ShutterLayout layout = data.layout();
        return layout == null
                ? new AABB(data.getBlockPos())
                : new AABB(layout.base()).minmax(new AABB(layout.at(layout.width() - 1, layout.height(), 0)));
    }

    /**
     * Culls by distance: the camera must lie inside the bounding box grown by the view distance on
     * every side.
     */
    @Override
    public boolean shouldRender(ShutterData data, Vec3 camera) {
        return data.layout() != null
                && getRenderBoundingBox(data).inflate(getViewDistance()).contains(camera);
    }

    @Override
    public void render(ShutterData data, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int packedLight, int overlay) {
        ShutterLayout layout = data.layout();
        Level level = data.getLevel();
        if (layout == null || level == null) return;
        // Bottom edge of the curtain in layout-local blocks; it sets the mesh, the drum phase and
        // the sill height.
        float opening = data.visualOpening(partialTick);
        int height = layout.height();
        // A north or south front means the curtain spans along x with depth along z; otherwise the
        // two swap.
        boolean alongX = layout.front().getAxis() == Direction.Axis.Z;
        // Sign from front to back in north/west-based depth: a north or west front puts the drum
        // on the larger-depth side.
        int back = layout.front() == Direction.NORTH || layout.front() == Direction.WEST ? 1 : -1;
        ProfileMesh mesh = meshes.get(data);
        // The mesh depends only on opening, back and height, so it is rebuilt whenever one
        // changes, which happens every frame while the shutter moves. Truncating tangentY recovers
        // the height because TRACK_LIFT is below 1, for example 3.267 gives 3.
        if (mesh == null || mesh.opening != opening || mesh.track.back != back
                || (int) mesh.track.tangentY != height) {
            mesh = makeProfile(opening, height, back);
            meshes.put(data, mesh);
        }
        Function<ResourceLocation, TextureAtlasSprite> atlas =
                Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        TextureAtlasSprite steel = atlas.apply(STEEL);
        TextureAtlasSprite trim = atlas.apply(TRIM);
        TextureAtlasSprite casing = atlas.apply(CASING);
        TextureAtlasSprite rubber = atlas.apply(RUBBER);
        VertexConsumer buffer = buffers.getBuffer(RenderType.solid());
        // Geometry is built relative to the layout base, while the pose starts at this block
        // entity, so the pose is shifted by the difference. The camera is expressed in the same
        // base frame.
        BlockPos offset = layout.base().subtract(data.getBlockPos());
        pose.pushPose();
        pose.translate(offset.getX(), offset.getY(), offset.getZ());
        PoseStack.Pose last = pose.last();
        Vec3 positionCamera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(layout.base().getX(), layout.base().getY(), layout.base().getZ());
        float cameraAcross = (float) (alongX ? positionCamera.x : positionCamera.z);
        float cameraDepth = (float) (alongX ? positionCamera.z : positionCamera.x);

        for (int col = 0; col < layout.width(); col++) {
            // Outer columns are inset 0.077 at their outer edges to leave room for the hood ends;
            // with width 3 the spans are 0.077–1, 1–2 and 2–2.923.
            float l = col == 0 ? 0.077f : col;
            float r = col == layout.width() - 1 ? col + 0.923f : col + 1f;
            Column draw = new Column(buffer, last, alongX, col, l, r,
                    cameraAcross, (float) positionCamera.y, cameraDepth);
            int row = -1;
            int frontLight = packedLight;
            int backLight = packedLight;
            BlockPos lightPos = layout.at(col, height, 0);
            // Drum, tray and hood light comes from the block below the cell at row height.
            int axleLight = LevelRenderer.getLightColor(level, lightPos.below());

            // The tray uses a smaller end inset, 0.024, than the curtain, so it reaches further
            // toward the hood ends.
            Column tray = draw.slice(col == 0 ? 0.024f : col,
                    col == layout.width() - 1 ? col + 0.976f : col + 1f);
            // The three tray panels are the underside, the top and the vertical front lip. Passing
            // back or −back as side makes the underside face down and the top face up for either
            // facing.
            float inner = depth(TRAY_FRONT, back);
            float outer = depth(0.969f, back);
            tray.panel(trim, height + TRAY_BOTTOM, height + TRAY_BOTTOM,
                    inner, outer, back, 0.77f, axleLight, 0.020f, 0.970f, false);
            tray.panel(casing, height + TRAY_TOP, height + TRAY_TOP,
                    inner, outer, -back, 0.85f, axleLight, 0.020f, 0.970f, false);
            tray.panel(trim, height + TRAY_BOTTOM, height + TRAY_TOP,
                    inner, inner, -back, 0.92f, axleLight, 0.800f, 0.200f, true);

            // Hood ends take light from the block just past the outer edge of the layout.
            if (col == 0) draw.hoodEnd(casing, trim, height, back, -1,
                    LevelRenderer.getLightColor(level, lightPos.relative(alongX ? Direction.WEST : Direction.NORTH)));
            if (col == layout.width() - 1) draw.hoodEnd(casing, trim, height, back, 1,
                    LevelRenderer.getLightColor(level, lightPos.relative(alongX ? Direction.EAST : Direction.SOUTH)));

            // The ribbed axle runs across every column; the larger steel drum of radius 0.107 and
            // its cap cover only the 0.072 next to each outer end.
            draw.drum(trim, mesh, AXLE_RADIUS, axleLight, true);
            if (col == 0) {
                draw.slice(l, l + 0.072f).drum(steel, mesh, 0.107f, axleLight, false);
                draw.endCap(trim, mesh, l, -1, 0.107f, axleLight);
            }
            if (col == layout.width() - 1) {
                draw.slice(r - 0.072f, r).drum(steel, mesh, 0.107f, axleLight, false);
                draw.endCap(trim, mesh, r, 1, 0.107f, axleLight);
            }

            // Strips come in pairs: the two faces of the same slat section.
            for (int i = 0; i < mesh.strips.size(); i += 2) {
                // Light is re-sampled only when the row changes. Cursor positions in rollingSlats
                // never decrease, so rows never decrease either, and each row is looked up once
                // per column.
                Strip first = mesh.strips.get(i);
                Strip second = mesh.strips.get(i + 1);
                if (first.row != row) {
                    row = first.row;
                    BlockPos cell = layout.at(col, row, 0);
                    frontLight = LevelRenderer.getLightColor(level, cell.relative(layout.front()));
                    backLight = LevelRenderer.getLightColor(level, cell.relative(layout.front().getOpposite()));
                }
                // The side −1 face lies on the low-depth side, which faces the front when back is
                // positive; that is why the two lights swap with back.
                draw.panel(steel, first.y0, first.y1, first.z0, first.z1, -1, first.tone,
                        back > 0 ? frontLight : backLight, first.v0, first.v1, true);
                draw.panel(steel, second.y0, second.y1, second.z0, second.z1, 1, second.tone,
                        back > 0 ? backLight : frontLight, second.v0, second.v1, true);
                // At the outer columns, an end face closes each slat segment between its two
                // faces.
                if (col == 0) draw.slatEdge(trim, first, second, l, -1, frontLight);
                if (col == layout.width() - 1) draw.slatEdge(trim, first, second, r, 1, frontLight);
                // After the last pair, one trim panel caps the curtain's free end by joining the
                // upper ends of both faces.
                if (i + 2 == mesh.strips.size()) {
                    draw.panel(trim, first.y1, second.y1, first.z1, second.z1, -1,
                            0.710f, axleLight, 0.200f, 0.800f, false);
                }
            }

            // Sill light comes from the row that holds the opening, truncated toward zero.
            int sillLight = LevelRenderer.getLightColor(level, layout.at(col, (int) opening, 0));
            // Builds the bottom rail the same on both faces: rubber seal, two trim steps, then a
            // steel strip ending at RAIL_JOIN, where the slat strips begin.
            for (int side = -1; side <= 1; side += 2) {
                draw.panel(rubber, opening, opening + 0.018f,
                        0.5f + side * 0.041f, 0.5f + side * SEAL_LIP,
                        side, 0.850f, sillLight, 0.900f, 0.200f, false);
                draw.panel(trim, opening + 0.018f, opening + 0.033f,
                        0.5f + side * SEAL_LIP, 0.5f + side * RAIL_FACE,
                        side, 0.760f, sillLight, 0.950f, 0.780f, true);
                draw.panel(trim, opening + 0.033f, opening + 0.075f,
                        0.5f + side * RAIL_FACE, 0.5f + side * RAIL_FACE,
                        side, 0.980f, sillLight, 0.780f, 0.230f, true);
                draw.panel(steel, opening + 0.075f, opening + RAIL_TOP,
                        0.5f + side * RAIL_FACE, 0.5f + side * RAIL_JOIN,
                        side, 0.940f, sillLight, 0.500f, 0.250f, true);
            }
            // Flat rubber underside between the two seal edges; side 1 with depth rising gives a
            // normal of −1 in y, so it faces down.
            draw.panel(rubber, opening, opening, 0.459f, 0.541f,
                    1, 0.700f, sillLight, 0.050f, 0.950f, false);
        }
        pose.popPose();
    }

    /**
     * Converts a depth measured from the north or west face: kept when back is positive, mirrored
     * about 0.5 otherwise, so 0.568 becomes 0.432.
     */
    private static float depth(float northDepth, int back) {
        return back > 0 ? northDepth : 1f - northDepth;
    }

    private static float lerp(float first, float second, float progress) {
        return first + (second - first) * progress;
    }

    private static ProfileMesh makeProfile(float opening, int height, int back) {
        Track track = new Track(height + TRACK_LIFT, DRUM_RADIUS, back);
        // One extra entry beyond AXLE_SIDES, so the last facet reads an entry one full turn on
        // without wrapping the index.
        float[] sin = new float[AXLE_SIDES + 1];
        float[] cos = new float[AXLE_SIDES + 1];
        // The drum rotates with the shutter, so its facets are phased by the opening.
        float phase = back * opening / DRUM_RADIUS;
        // Phase is arc length over radius, so raising the opening by one DRUM_RADIUS turns the
        // facets by one radian; back flips the turning direction for mirrored shutters.
        for (int i = 0; i <= AXLE_SIDES; i++) {
            float angle = phase + i * (Mth.TWO_PI / AXLE_SIDES);
            sin[i] = (float) Math.sin(angle);
            cos[i] = (float) Math.cos(angle);
        }
        return new ProfileMesh(opening, track, rollingSlats(opening, height, track), sin, cos);
    }

    private static List<Strip> rollingSlats(float opening, int height, Track track) {
        List<Strip> strips = new ArrayList<>();
        // Curtain length above the opening is capped at height + 0.66 and separately at WRAP_LIMIT
        // radians of wrap. For height 2 and opening 0 that gives 2.66 against 2.267 + 0.767 =
        // 3.034, so end is 2.66; at opening 1 it is 3.66 and the wrap cap wins.
        float compressed = height + 0.66f;
        float horizontalEnd = opening + compressed;
        float end = Math.min(horizontalEnd, track.tangentY + WRAP_LIMIT * track.radius);
        int slat = 0;
        // Slats are laid upward every PITCH from the opening until one would start at or past end;
        // the min on to trims the last one.
        while (opening + slat * PITCH < end) {
            float start = opening + slat * PITCH;
            for (int i = 0; i < TONES.length; i++) {
                float from = start + PROFILE[i];
                float to = Math.min(start + PROFILE[i + 1], end);
                // Strips start at the rail top, so the first 0.1 above the opening is covered only
                // by the rail.
                float cursor = Math.max(from, opening + RAIL_TOP);
                while (cursor < to - 1.0e-5f) {
                    // The straight run up to tangentY needs a single segment. On the drum each
                    // step is 0.24 of the radius in arc length, which is 0.24 radians.
                    float next = Math.min(to, cursor < track.tangentY
                            ? track.tangentY : cursor + track.radius * 0.24f);
                    float span = PROFILE[i + 1] - PROFILE[i];
                    float ra = lerp(RELIEF[i], RELIEF[i + 1], (cursor - from) / span);
                    float rb = lerp(RELIEF[i], RELIEF[i + 1], (next - from) / span);
                    // Texture v runs from 0.984375 at a slat's lower edge to 0.015625 at its top,
                    // leaving a 1/64 margin.
                    float v0 = Mth.lerp(1f - (cursor - start) / PITCH, 0.015625f, 0.984375f);
                    float v1 = Mth.lerp(1f - (next - start) / PITCH, 0.015625f, 0.984375f);
                    for (int side = -1; side <= 1; side += 2) {
                        // Side −1 then side +1, the pair render reads together. row is the block
                        // row of the segment's lower end, clamped to height so wrapped parts take
                        // the drum row's light.
                        strips.add(new Strip(
                                track.y(cursor, side * ra), track.y(next, side * rb),
                                track.z(cursor, side * ra), track.z(next, side * rb),
                                v0, v1, TONES[i], Math.min(height, (int) cursor)));
                    }
                    cursor = next;
                }
            }
            slat++;
        }
        return strips;
    }

    /**
     * Drawing context for one column: vertex sink, pose, axis swap, across span l..r and the
     * camera, all in the base frame. Draw methods map (across, y, depth) to world x/z through
     * alongX.
     */
    private record Column(VertexConsumer out, PoseStack.Pose pose, boolean alongX,
                          int col, float l, float r, float eyeAcross, float eyeY, float eyeDepth) {
        /**
         * Same column with another across span; panel derives its u range from the new span.
         */
        Column slice(float left, float right) {
            return new Column(out, pose, alongX, col, left, right, eyeAcross, eyeY, eyeDepth);
        }

        /**
         * Draws one hood end plate as stacked prisms. Side −1 is the low edge col and side +1 the
         * high edge col + 1, and each layer sits inward from that edge between its two offsets.
         */
        void hoodEnd(TextureAtlasSprite casing, TextureAtlasSprite trim,
                     int height, int back, int side, int light) {
            float edge = side < 0 ? col : col + 1f;
            prism(trim, height, 0f, back, edge - side * 0.011f,
                    edge - side * 0.073f, END_RIM, light, 0.770f);
            prism(casing, height, 0f, back, edge - side * 0.006f,
                    edge - side * 0.011f, END_COVER, light, 0.940f);

            for (float y : new float[]{0.150f, 0.408f}) {
                for (float z : new float[]{0.478f, 0.914f}) {
                    prism(trim, height + y, z, back, edge - side * 0.002f,
                            edge - side * 0.006f, FASTENER, light, 0.670f);
                }
            }

            prism(trim, height, 0f, back, edge - side * 0.002f,
                    edge - side * 0.075f, GUIDE_SPINE, light, 0.810f);
            prism(casing, height, 0f, back, edge - side * 0.075f,
                    edge - side * 0.122f, GUIDE_FRONT, light, 0.850f);
            prism(casing, height, 0f, back, edge - side * 0.075f,
                    edge - side * 0.122f, GUIDE_REAR, light, 0.850f);
        }

        /**
         * Extrudes a closed outline between x0 and x1, given in either order: one wall panel per
         * outline edge, then both flat ends.
         */
        private void prism(TextureAtlasSprite sprite, float y, float z, int back,
                           float x0, float x1, float[] shape, int light, float tone) {
            float low = Math.min(x0, x1);
            float high = Math.max(x0, x1);
            Column span = slice(low, high);
            for (int i = 0; i < shape.length; i += 2) {
                int j = (i + 2) % shape.length;
                span.panel(sprite, y + shape[i], y + shape[j],
                        depth(z + shape[i + 1], back), depth(z + shape[j + 1], back),
                        -back, tone, light, 0.150f, 0.850f, false);
            }
            // Each end is a fan from vertex 0, every triangle sent as a quad with vertex 0
            // repeated. The winding flips with end side, back and axis so both ends face outward.
            int shade = Math.round(tone * 255f);
            for (int side = -1; side <= 1; side += 2) {
                float x = side < 0 ? low : high;
                boolean forward = side * back > 0 == alongX;
                for (int i = 2; i + 2 < shape.length; i += 2) {
                    flatVertex(sprite, x, y, z, back, shape, 0, side, light, shade);
                    flatVertex(sprite, x, y, z, back, shape, forward ? i : i + 2, side, light, shade);
                    flatVertex(sprite, x, y, z, back, shape, forward ? i + 2 : i, side, light, shade);
                    flatVertex(sprite, x, y, z, back, shape, 0, side, light, shade);
                }
            }
        }

        /**
         * UV follows local depth and height, with negative height clamped to 0; the normal lies
         * along the across axis.
         */
        private void flatVertex(TextureAtlasSprite sprite, float x, float y, float z,
                                int back, float[] shape, int i, int side, int light, int shade) {
            float dy = shape[i];
            float localDepth = z + shape[i + 1];
            float worldDepth = depth(localDepth, back);
            out.addVertex(pose, alongX ? x : worldDepth, y + dy, alongX ? worldDepth : x)
                    .setColor(shade, shade, shade, 255)
                    .setUv(sprite.getU(0.030f + localDepth * 0.940f),
                            sprite.getV(0.970f - Math.max(0f, dy) * 0.940f))
                    .setLight(light)
                    .setNormal(pose, alongX ? side : 0, 0, alongX ? 0 : side);
        }

        /**
         * Closes a slat segment at a column end with one quad between its two face strips, using
         * near's v range for both sides.
         */
        void slatEdge(TextureAtlasSprite sprite, Strip near, Strip far,
                      float x, int side, int light) {
            float u0 = sprite.getU(0.200f);
            float u1 = sprite.getU(0.800f);
            float v0 = sprite.getV(near.v0);
            float v1 = sprite.getV(near.v1);
            // Vertex order flips with the end and the axis swap so the quad faces outward in every
            // case.
            if ((side > 0) == alongX) {
                endVertex(x, near.y0, near.z0, u0, v0, side, light, 181);
                endVertex(x, near.y1, near.z1, u0, v1, side, light, 181);
                endVertex(x, far.y1, far.z1, u1, v1, side, light, 181);
                endVertex(x, far.y0, far.z0, u1, v0, side, light, 181);
            } else {
                endVertex(x, far.y0, far.z0, u1, v0, side, light, 181);
                endVertex(x, far.y1, far.z1, u1, v1, side, light, 181);
                endVertex(x, near.y1, near.z1, u0, v1, side, light, 181);
                endVertex(x, near.y0, near.z0, u0, v0, side, light, 181);
            }
        }

        private void endVertex(float x, float y, float z, float u, float v,
                               int side, int light, int shade) {
            out.addVertex(pose, alongX ? x : z, y, alongX ? z : x)
                    .setColor(shade, shade, shade, 255)
                    .setUv(u, v)
                    .setLight(light)
                    .setNormal(pose, alongX ? side : 0, 0, alongX ? 0 : side);
        }

        /**
         * Draws a faceted cylinder across the column round the drum centre. Facets run
         * counterclockwise in the (depth, height) plane, so side 1 gives each an outward normal.
         */
        void drum(TextureAtlasSprite sprite, ProfileMesh mesh, float radius, int light, boolean ribbed) {
            float y = mesh.track.tangentY;
            float z = 0.5f + mesh.track.back * mesh.track.radius;
            for (int i = 0; i < AXLE_SIDES; i++) {
                // Ribbed cylinders brighten every fifth facet, so 4 of the 20 stand out.
                float tone = ribbed ? (i % 5 == 0 ? 0.960f : 0.760f) : 0.910f;
                panel(sprite, y + radius * mesh.sin[i], y + radius * mesh.sin[i + 1],
                        z + radius * mesh.cos[i], z + radius * mesh.cos[i + 1],
                        1, tone, light, 0.900f, 0.100f, true);
            }
        }

        /**
         * Fills a disc at across position x as AXLE_SIDES triangles round the drum centre, each
         * sent as a quad with the centre repeated; a and b swap to keep the winding outward.
         */
        void endCap(TextureAtlasSprite sprite, ProfileMesh mesh, float x, int side, float radius, int light) {
            float y = mesh.track.tangentY;
            float z = 0.5f + mesh.track.back * mesh.track.radius;
            for (int i = 0; i < AXLE_SIDES; i++) {
                int a = ((side > 0) == alongX) ? i + 1 : i;
                int b = ((side > 0) == alongX) ? i : i + 1;
                capVertex(sprite, x, y, z, 0f, 0f, side, light);
                capVertex(sprite, x, y, z, radius * mesh.sin[a], radius * mesh.cos[a], side, light);
                capVertex(sprite, x, y, z, radius * mesh.sin[b], radius * mesh.cos[b], side, light);
                capVertex(sprite, x, y, z, 0f, 0f, side, light);
            }
        }

        /**
         * UVs are centred on the sprite and scaled 4 per block, so a 0.107 radius reaches about
         * 0.43 from the centre.
         */
        private void capVertex(TextureAtlasSprite sprite, float x, float y, float z,
                               float dy, float dz, int side, int light) {
            out.addVertex(pose, alongX ? x : z + dz, y + dy, alongX ? z + dz : x)
                    .setColor(195, 195, 195, 255)
                    .setUv(sprite.getU(0.500f + dz * 4f), sprite.getV(0.500f - dy * 4f))
                    .setLight(light)
                    .setNormal(pose, alongX ? side : 0, 0, alongX ? 0 : side);
        }

        /**
         * Draws one quad across l..r whose cross-section runs from (y0, z0) to (y1, z1). The
         * normal is that direction turned a quarter turn, with side picking which way.
         */
        void panel(TextureAtlasSprite sprite, float y0, float y1, float z0, float z1, int side,
                   float shade, int light, float t0, float t1, boolean metal) {
            float dz = z1 - z0;
            float dy = y1 - y0;
            float length = (float) Math.sqrt(dz * dz + dy * dy);
            // Skips panels whose two edges coincide in the profile plane, which would give no
            // normal.
            if (length < 1.0e-5f) return;
            float ny = -side * dz / length;
            float nz = side * dy / length;
            if (metal) {
                // Cheap view-dependent highlight towards the camera.
                float vy = eyeY - (y0 + y1) * 0.5f;
                // The eye vector is normalised with a floor on its length and its across part
                // damped by 0.62, then added to a fixed direction (0.78 up, 0.63 toward side) to
                // form a half vector.
                float vz = eyeDepth - (z0 + z1) * 0.5f;
                float vx = (eyeAcross - (l + r) * 0.5f) * 0.620f;
                float inv = 1f / Math.max(0.001f, (float) Math.sqrt(vx * vx + vy * vy + vz * vz));
                float hy = 0.780f + vy * inv;
                float hz = 0.630f * side + vz * inv;
                float hlen = Math.max(0.001f, (float) Math.sqrt(
                        hy * hy + hz * hz + vx * vx * inv * inv));
                // The fourth power sharpens the highlight. A fully aligned face with shade 0.94
                // gets 0.94 × 0.84 + 0.24 ≈ 1.03, which the clamp below caps at 255.
                float spec = Math.max(0f, (ny * hy + nz * hz) / hlen);
                shade = shade * 0.840f + 0.240f * spec * spec * spec * spec;
            }
            // u tracks the span's place within its column with a 1/64 margin: a full column maps
            // to 0.015625..0.984375, and inset or sliced spans get the matching part.
            float u0 = sprite.getU(0.015625f + (l - col) * 0.968750f);
            float u1 = sprite.getU(0.015625f + (r - col) * 0.968750f);
            float v0 = sprite.getV(t0);
            float v1 = sprite.getV(t1);
            int gray = Mth.clamp(Math.round(shade * 255f), 0, 255);
            // Vertex order flips with side and axis so the face winds toward its normal after the
            // x/z swap.
            if ((side > 0) == alongX) {
                vertex(l, y0, z0, u0, v0, gray, light, ny, nz);
                vertex(r, y0, z0, u1, v0, gray, light, ny, nz);
                vertex(r, y1, z1, u1, v1, gray, light, ny, nz);
                vertex(l, y1, z1, u0, v1, gray, light, ny, nz);
            } else {
                vertex(l, y1, z1, u0, v1, gray, light, ny, nz);
                vertex(r, y1, z1, u1, v1, gray, light, ny, nz);
                vertex(r, y0, z0, u1, v0, gray, light, ny, nz);
                vertex(l, y0, z0, u0, v0, gray, light, ny, nz);
            }
        }

        /**
         * Across becomes x and depth z when alongX, otherwise the reverse; the normal is swapped
         * the same way.
         */
        private void vertex(float x, float y, float z, float u, float v, int gray, int light, float ny, float nz) {
            out.addVertex(pose, alongX ? x : z, y, alongX ? z : x)
                    .setColor(gray, gray, gray, 255)
                    .setUv(u, v)
                    .setLight(light)
                    .setNormal(pose, alongX ? 0 : nz, ny, alongX ? nz : 0);
        }
    }

    // Slat path: straight up to the tangent height, then wrapping around the drum.
    private record Track(float tangentY, float radius, int back) {
        /**
         * Angle turned on the drum at arc position s; it is zero anywhere on the straight run.
         */
        float angle(float s) {
            return Math.max(0f, (s - tangentY) / radius);
        }

        /**
         * Offset shifts a face off the centreline. On the straight run it moves depth, and on the
         * drum it changes the radius, so both faces stay concentric.
         */
        float y(float s, float offset) {
            return s <= tangentY ? s
                    : tangentY + (radius - back * offset) * (float) Math.sin(angle(s));
        }

        /**
         * The drum centre sits at depth 0.5 + back × radius. At angle 0 this gives 0.5 + offset,
         * the same as the straight run, so the path is continuous at the tangent.
         */
        float z(float s, float offset) {
            return s <= tangentY
                    ? 0.5f + offset
                    : 0.5f + back * radius
                    - (back * radius - offset) * (float) Math.cos(angle(s));
        }
    }

    /**
     * One face of one curtain segment in the profile plane, with its v range, base tone and the
     * block row that supplies its light.
     */
    private record Strip(float y0, float y1, float z0, float z1,
                         float v0, float v1, float tone, int row) {
    }

    /**
     * Cached cross-section; render compares opening, track.back and the height within track to
     * decide on a rebuild.
     */
    private record ProfileMesh(float opening, Track track, List<Strip> strips,
                               float[] sin, float[] cos) {
    }
}
