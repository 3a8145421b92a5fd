/*
 * Draws escalator blocks on the client from meshes built from unit-cube material models. The first
 * render call bakes each material's cube quads into a shared map. It then reads a JSON profile and
 * stretches those quads into meshes for each lane and part, split by lighting and by target
 * buffer. Each frame, render orients the block by its facing and deck height and draws those
 * static meshes. It then adds the moving pieces (steps or belt seams, rail markers, a status
 * sign), placed from the route's section and phase. Along-track positions are written into z as 1
 * minus the position, so the track advances toward negative z in the rotated frame.
 */
package cn.dordarel.em;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

final class EscalatorRenderer implements BlockEntityRenderer<EscalatorData> {
    /**
     * Along-track spacing between successive steps, belt seams and rail markers; each drawing loop
     * adds it to the previous piece's start.
     */
    private static final double PITCH = 0.7;
    private static final ResourceLocation PROFILE = id("escalator/profile.json");
    /**
     * Every material model is baked against this cube, so each quad spans 0 to 1 on each axis and
     * can be stretched by bakePart or scaled by drawBox.
     */
    private static final AABB UNIT = new AABB(0, 0, 0, 1, 1, 1);
    /**
     * Each name is registered as a standalone model and baked into unit; a name passed to bakePart
     * or drawBox that is not listed here finds no entry in unit.
     */
    private static final String[] MATERIALS = {
            "steel", "tread", "riser", "rubber", "trim",
            "glass", "gold", "cyan", "green", "red"};
    /**
     * Maps a material name to its unit-cube quads; bake fills it before building any profile mesh,
     * because bakePart copies from these lists.
     */
    private final Map<String, List<BakedQuad>> unit = new HashMap<>();
    /**
     * Indexed by lane ordinal, then part ordinal; it stays null until bake has built the whole
     * table, and render uses that null to trigger baking.
     */
    private Profile[][] profiles;

    EscalatorRenderer(BlockEntityRendererProvider.Context context) {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("em_electronics_mod", path);
    }

    private static ModelResourceLocation material(String name) {
        return ModelResourceLocation.standalone(id("block/escalator_material_" + name));
    }

    /**
     * Registers the renderer on the client mod bus, and registers each material as an additional
     * model so bake can fetch it from the model manager.
     */
    @EventBusSubscriber(modid = "em_electronics_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(GeneratedMod.ESCALATOR_DATA.get(), EscalatorRenderer::new);
        }

        @SubscribeEvent
        public static void models(ModelEvent.RegisterAdditional event) {
            for (String name : MATERIALS) event.register(material(name));
        }
    }

    /**
     * Static mesh for one lane and part, split by how it is drawn: solid uses the light above the
     * block, accent is drawn full-bright, ramp is drawn only on ramp blocks, and glass goes to the
     * translucent sheet.
     */
    private record Profile(List<BakedQuad> solid,
                           List<BakedQuad> glass,
                           List<BakedQuad> accent,
                           List<BakedQuad> ramp) {
    }

    /**
     * The profile JSON is keyed first by the lane's serialized name, then by the lower-case part
     * name. Each element is an array of material, x0, y0, a, x1, y1, b and rise, passed straight
     * to bakePart. profiles is assigned only after every lane and part is built, so a failed read
     * leaves it null and the next render tries again; unit entries are simply replaced.
     */
    private void bake() {
        for (String name : MATERIALS) {
            List<BakedQuad> quads = new ArrayList<>(6);
            ElevatorRenderer.bake(quads, Minecraft.getInstance().getModelManager(), material(name), UNIT);
            unit.put(name, quads);
        }
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager().openAsReader(PROFILE)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            Profile[][] baked = new Profile[EscalatorBlock.Lane.values().length][EscalatorBlock.Part.values().length];
            for (EscalatorBlock.Lane lane : EscalatorBlock.Lane.values()) {
                JsonObject pieces = root.getAsJsonObject(lane.getSerializedName());
                for (EscalatorBlock.Part part : EscalatorBlock.Part.values()) {
                    String piece = part.name().toLowerCase(Locale.ROOT);
                    Profile mesh = new Profile(
                            new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
                    for (JsonElement element : pieces.getAsJsonArray(piece)) {
                        JsonArray values = element.getAsJsonArray();
                        String name = values.get(0).getAsString();
                        // The material name alone picks the list: glass goes to the translucent
                        // pass, cyan to the full-bright pass, and any other material to the lit
                        // solid pass.
                        List<BakedQuad> target = switch (name) {
                            case "glass" -> mesh.glass;
                            case "cyan" -> mesh.accent;
                            default -> mesh.solid;
                        };
                        bakePart(target, name, values.get(1).getAsDouble(), values.get(2).getAsDouble(),
                                values.get(3).getAsDouble(), values.get(4).getAsDouble(),
                                values.get(5).getAsDouble(), values.get(6).getAsDouble(),
                                values.get(7).getAsDouble());
                    }
                    // The ramp tread is generated rather than read from JSON: it starts at the
                    // comb line on the lower part, stops at 0.79 on the upper part, and only the
                    // slope part is sheared upward by RAMP_RISE.
                    double lo = part == EscalatorBlock.Part.LOWER ? EscalatorTrack.COMB : 0.0;
                    double hi = part == EscalatorBlock.Part.UPPER ? 0.79 : 1.0;
                    double rise = part == EscalatorBlock.Part.SLOPE ? EscalatorTrack.RAMP_RISE : 0.0;
                    // Tread slab 0.075 thick whose top sits at lo * rise, the slope height at its
                    // start; on flat parts rise is 0, so the top is at 0.
                    bakePart(mesh.ramp, "tread", lane.minX(), lo * rise - 0.075,
                            lo, lane.maxX(), lo * rise, hi, rise);
                    // Gold edges 0.02 wide and 0.003 tall lie on top of the tread just inside each
                    // railed side.
                    if (lane.leftRail()) {
                        bakePart(mesh.ramp, "gold", 0.096, lo * rise,
                                lo, 0.116, lo * rise + 0.003, hi, rise);
                    }
                    if (lane.rightRail()) {
                        bakePart(mesh.ramp, "gold", 0.884, lo * rise,
                                lo, 0.904, lo * rise + 0.003, hi, rise);
                    }
                    baked[lane.ordinal()][part.ordinal()] = mesh;
                }
            }
            profiles = baked;
        } catch (IOException exception) {
            throw new IllegalStateException("Missing escalator geometry: " + PROFILE, exception);
        }
    }

    /**
     * Copies each unit-cube quad of the material and remaps its vertex positions into a box: x0 to
     * x1 across, y0 to y1 up, a to b along the track, then raises y by rise per unit along the
     * track. The vertex data holds four vertices, whose first three ints are x, y and z as float
     * bits. Example with a 0.2, b 0.8, rise 0.5: a vertex at z 0 gets t 0.8, is lifted 0.3 and
     * stored at z 0.2; at z 1 it gets t 0.2, no lift, and z 0.8.
     */
    private void bakePart(List<BakedQuad> target,
                          String name,
                          double x0, double y0, double a,
                          double x1, double y1, double b,
                          double rise) {
        for (BakedQuad source : unit.get(name)) {
            // Cloned so the cached unit quad stays unchanged for later bakes.
            int[] data = source.getVertices().clone();
            int stride = data.length / 4;
            for (int i = 0; i < data.length; i += stride) {
                double t = b - (b - a) * Float.intBitsToFloat(data[i + 2]);
                data[i] = bits(x0 + (x1 - x0) * Float.intBitsToFloat(data[i]));
                data[i + 1] = bits(y0 + (y1 - y0) * Float.intBitsToFloat(data[i + 1])
                        + (t - a) * rise);
                data[i + 2] = bits(1.0 - t);
            }
            target.add(new BakedQuad(data, source.getTintIndex(), source.getDirection(),
                    source.getSprite(), source.isShade(), source.hasAmbientOcclusion()));
        }
    }

    /**
     * Narrows to float and returns its raw bits, the form in which vertex positions are stored.
     */
    private static int bits(double value) {
        return Float.floatToRawIntBits((float) value);
    }

    /**
     * Extends the cull box 1.3 above and 0.08 below the block cell, so geometry reaching past the
     * cell is still drawn when the cell itself is out of view.
     */
    @Override
    public AABB getRenderBoundingBox(EscalatorData data) {
        return new AABB(data.getBlockPos()).expandTowards(0, 1.3, 0).expandTowards(0, -0.08, 0);
    }

    @Override
    public void render(EscalatorData data,
                       float partial,
                       PoseStack pose,
                       MultiBufferSource buffers,
                       int light,
                       int overlay) {
        if (profiles == null) bake();
        BlockState state = data.getBlockState();
        EscalatorBlock.Part part = EscalatorBlock.kind(state);
        // A state with no part, or a block entity with no level yet, draws nothing.
        if (part == null || data.getLevel() == null) return;

        EscalatorBlock.Lane lane = state.getValue(EscalatorBlock.LANE);
        Profile profile = profiles[lane.ordinal()][part.ordinal()];
        EscalatorData.Route route = data.route();
        // Without a route the pieces are drawn standing still at a fixed section per part: 0 for
        // lower, 3 or 4 for the first or second slope block, 7 for upper. The upper end is 7,
        // motion 0 and phase 0.
        int section = route != null ? route.section() : switch (part) {
            case LOWER -> 0;
            case SLOPE -> state.getValue(EscalatorBlock.SECOND) ? 4 : 3;
            case UPPER -> 7;
        };
        int upperSection = route != null ? route.upper() : 7;
        int running = route != null ? route.motion() : 0;
        // Passing partial - 1 makes the argument 0.0 at partial 1, the same argument the rider
        // uses for the current foot height.
        double phase = route != null ? route.phase(partial - 1.0) : 0.0;
        // Lit geometry uses the packed light of the block above rather than the light passed in.
        int aboveLight = LevelRenderer.getLightColor(data.getLevel(), data.getBlockPos().above());

        pose.pushPose();
        // Rotates about the block center at deck height, turning the north-facing model to the
        // block's facing: east is -90 degrees, south 180, west 90.
        pose.translate(0.5, EscalatorBlock.deck(state), 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(switch (state.getValue(EscalatorBlock.FACING)) {
            case EAST -> -90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        }));
        pose.translate(-0.5, 0, -0.5);

        VertexConsumer solid = buffers.getBuffer(RenderType.solid());
        ElevatorRenderer.draw(profile.solid, pose.last(), solid, aboveLight);
        // 0xF000F0 packs full block and sky light, so accent quads do not dim with their
        // surroundings.
        ElevatorRenderer.draw(profile.accent, pose.last(), solid, 0xF000F0);
        // Ramp blocks show a flat belt with moving seams; other blocks show separate steps.
        if (EscalatorBlock.isRamp(state)) {
            ElevatorRenderer.draw(profile.ramp, pose.last(), solid, aboveLight);
            beltSeams(part, lane, section, upperSection, phase, pose, solid, aboveLight);
        } else {
            steps(lane, section, upperSection, phase, pose, solid, aboveLight);
        }
        railHighlights(part, lane, phase, pose, solid, aboveLight);
        // The status sign appears only on the left-railed lane of the two flat end parts.
        if (part != EscalatorBlock.Part.SLOPE && lane.leftRail()) {
            status(part == EscalatorBlock.Part.LOWER, running, pose, solid);
        }
        // Glass goes to the translucent sheet after all solid geometry.
        ElevatorRenderer.draw(profile.glass, pose.last(),
                buffers.getBuffer(Sheets.translucentCullBlockSheet()), aboveLight);
        pose.popPose();
    }

    /**
     * Draws thin trim strips across the belt every PITCH, starting where EscalatorTrack.start
     * places the first one for this phase. Track positions count over the whole route, so
     * subtracting section gives this block's 0 to 1 range. Each seam is 0.022 long before clipping
     * to lo..hi, and slivers under 0.0001 are skipped.
     */
    private void beltSeams(EscalatorBlock.Part part,
                           EscalatorBlock.Lane lane,
                           int section,
                           int upper,
                           double phase,
                           PoseStack pose,
                           VertexConsumer buffer,
                           int light) {
        double lo = EscalatorTrack.beltStart(section);
        double hi = EscalatorTrack.beltEnd(section, upper);
        double rise = part == EscalatorBlock.Part.SLOPE ? EscalatorTrack.RAMP_RISE : 0.0;
        for (double start = EscalatorTrack.start(lo, phase); start < hi; start += PITCH) {
            double a = Math.max(lo, start) - section;
            double b = Math.min(hi, start + 0.022) - section;
            if (b - a < 0.0001) continue;
            double center = (a + b) * 0.5;
            // The span is measured along the track's horizontal run, so multiplying by sqrt(1 +
            // rise squared) gives its length along the tilted strip.
            double length = (b - a) * Math.sqrt(1.0 + rise * rise);
            double x0 = lane.leftRail() ? 0.116 : 0.0;
            double x1 = lane.rightRail() ? 0.884 : 1.0;
            pose.pushPose();
            // Puts the strip center on the slope line at height center * rise, with the along
            // value flipped into z as in bakePart.
            pose.translate(x0, center * rise, 1.0 - center);
            // tilt to the slope angle, atan(0.5)
            if (rise != 0) pose.mulPose(Axis.XP.rotationDegrees(26.56505F));
            // Lifts the strip 0.0006 above the tread and shifts it back half its length, so the
            // scaled unit cube is centered on the seam.
            pose.translate(0, 0.0006, -length * 0.5);
            pose.scale((float) (x1 - x0), 0.0014F, (float) length);
            ElevatorRenderer.draw(unit.get("trim"), pose.last(), buffer, light);
            pose.popPose();
        }
    }

    /**
     * Builds each visible step from boxes: a tread slab from lip to y over the full span, a tall
     * riser at the step nose, and a rubber underside behind it, plus gold edges and a gold nose
     * stripe. Steps repeat every PITCH with EscalatorTrack.GAP trimmed from both ends. Heights
     * come from stepTop minus this section's elevation, so a step keeps a continuous height as it
     * crosses from one block into the next.
     */
    private void steps(EscalatorBlock.Lane lane,
                       int section,
                       int upper,
                       double phase,
                       PoseStack pose,
                       VertexConsumer buffer,
                       int light) {
        double lo = EscalatorTrack.beltStart(section);
        double hi = EscalatorTrack.beltEnd(section, upper);
        double elevation = EscalatorTrack.elevation(section, upper);
        for (double start = EscalatorTrack.start(lo, phase);
             start < hi; start += PITCH) {
            double nose = start + EscalatorTrack.GAP;
            double a = Math.max(lo, nose) - section;
            double b = Math.min(hi, start + PITCH - EscalatorTrack.GAP) - section;
            if (b - a < 0.0001) continue;
            double y = EscalatorTrack.stepTop(start, upper) - elevation;
            double lip = y - EscalatorTrack.TREAD_LIP;
            // plateEnd lies 0.012 past the nose, clamped into a..b: the riser fills a to plateEnd
            // and the rubber fills plateEnd to b, so the two never overlap even when the step is
            // clipped at the block edge.
            double plateEnd = Math.min(b, Math.max(a, nose - section + 0.012));
            drawBox("rubber", lane.minX(), y - EscalatorTrack.TREAD_DEPTH, plateEnd, lane.maxX(), lip, b, pose, buffer, light);
            drawBox("riser", lane.minX(), y - EscalatorTrack.RISER_HEIGHT, a, lane.maxX(), lip, plateEnd, pose, buffer, light);
            drawBox("tread", lane.minX(), lip, a, lane.maxX(), y, b, pose, buffer, light);
            if (lane.leftRail()) drawBox("gold", 0.096, y, a, 0.116, y + 0.003, b, pose, buffer, light);
            if (lane.rightRail()) drawBox("gold", 0.884, y, a, 0.904, y + 0.003, b, pose, buffer, light);
            // The nose stripe covers up to 0.037 past the nose and is skipped when clipping leaves
            // nothing of it.
            double stripeEnd = Math.min(b, nose - section + 0.037);
            if (a < stripeEnd) {
                drawBox("gold", lane.leftRail() ? 0.116 : 0.0, y, a, lane.rightRail() ? 0.884 : 1.0,
                        y + 0.003, stripeEnd, pose, buffer, light);
            }
        }
    }

    /**
     * Draws moving trim markers 0.024 long on each railed side, every PITCH from
     * EscalatorTrack.start with the same phase. They appear only past 0.58 on the lower part and
     * only below 0.42 on the upper part, and follow the rise on the slope part.
     */
    private void railHighlights(EscalatorBlock.Part part,
                                EscalatorBlock.Lane lane,
                                double phase,
                                PoseStack pose,
                                VertexConsumer buffer,
                                int light) {
        double lo = part == EscalatorBlock.Part.LOWER ? 0.58 : 0.0;
        double hi = part == EscalatorBlock.Part.UPPER ? 0.42 : 1.0;
        double rise = part == EscalatorBlock.Part.SLOPE ? EscalatorTrack.RAMP_RISE : 0.0;
        for (double start = EscalatorTrack.start(lo, phase);
             start < hi; start += PITCH) {
            double a = Math.max(lo, start);
            double b = Math.min(hi, start + 0.024);
            if (a >= b) continue;
            if (lane.leftRail()) railMarker(0.047, a, b, rise, pose, buffer, light);
            if (lane.rightRail()) railMarker(0.929, a, b, rise, pose, buffer, light);
        }
    }

    /**
     * Places a marker like a belt seam but raised 0.762 above the slope line, 0.024 wide and 0.002
     * tall, centered on a..b.
     */
    private void railMarker(double x,
                            double a,
                            double b,
                            double rise,
                            PoseStack pose,
                            VertexConsumer buffer,
                            int light) {
        double center = (a + b) * 0.5;
        pose.pushPose();
        pose.translate(x, 0.762 + center * rise, 1.0 - center);
        // tilt to the slope angle, atan(0.5)
        if (rise != 0) pose.mulPose(Axis.XP.rotationDegrees(26.56505F));
        double half = (b - a) * 0.5 * Math.sqrt(1.0 + rise * rise);
        pose.translate(0, 0.0003, -half);
        pose.scale(0.024F, 0.002F, (float) (half * 2.0));
        ElevatorRenderer.draw(unit.get("trim"), pose.last(), buffer, light);
        pose.popPose();
    }

    /**
     * Full-bright deck sign near the outer end of the lower or upper part, at along position 0.117
     * or 0.883. A stopped route shows a red bar 0.096 wide. A moving one shows a green stem plus
     * three bars that widen toward t, an arrow pointing toward the sign of running. Example:
     * running 1 at the lower end puts bars at 0.167, 0.144 and 0.121, with half widths 0.017,
     * 0.036 and 0.055.
     */
    private void status(boolean lowerEnd, int running, PoseStack pose, VertexConsumer buffer) {
        double t = lowerEnd ? 0.117 : 0.883;
        double y = 0.0255;
        int light = 0xF000F0;
        if (running == 0) {
            drawBox("red", 0.452, y, t - 0.018, 0.548, y + 0.005, t + 0.018, pose, buffer, light);
            return;
        }
        drawBox("green", 0.485, y, t - 0.05, 0.515, y + 0.005, t + 0.05, pose, buffer, light);
        for (int i = 0; i < 3; i++) {
            double at = t + running * (0.05 - i * 0.023);
            double width = 0.017 + i * 0.019;
            drawBox("green", 0.5 - width, y, at - 0.012, 0.5 + width, y + 0.005, at + 0.012,
                    pose, buffer, light);
        }
    }

    /**
     * Scales a material's unit cube into the box x0..x1, y0..y1 and along-track a..b; the along
     * range lands at z from 1 - b to 1 - a, the same flip bakePart uses. Boxes shorter than 0.0001
     * along the track are skipped.
     */
    private void drawBox(String name,
                         double x0, double y0, double a,
                         double x1, double y1, double b,
                         PoseStack pose,
                         VertexConsumer buffer,
                         int light) {
        if (b - a < 0.0001) return;
        pose.pushPose();
        pose.translate(x0, y0, 1.0 - b);
        pose.scale((float) (x1 - x0), (float) (y1 - y0), (float) (b - a));
        ElevatorRenderer.draw(unit.get(name), pose.last(), buffer, light);
        pose.popPose();
    }
}
