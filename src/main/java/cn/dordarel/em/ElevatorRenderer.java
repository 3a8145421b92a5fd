/*
 * Draws an elevator cabin entity from geometry that is baked once and then reused. On the first
 * render, bakeCabin stretches unit-cube block models into the layout boxes and caches the results
 * in a CabinMeshes record. Each render rotates the pose to the cabin's facing, then draws tiles,
 * body, front wall, lights, glass walls, doors and the control panel in that frame. Wherever the
 * cabin supplies a BlockState finish, that block is stretched into the box and drawn instead of
 * the baked mesh. Legacy cabins draw no body, front wall, lights or unfinished tiles.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

final class ElevatorRenderer extends EntityRenderer<ElevatorCabin> {
    private final BlockRenderDispatcher blocks;
    private final ModelManager models;
    private final Font font;
    /**
     * Null until the first render call fills it. After that it is reused for every cabin this
     * renderer draws and is never rebuilt.
     */
    private CabinMeshes meshes;

    ElevatorRenderer(EntityRendererProvider.Context context) {
        super(context);
        blocks = context.getBlockRenderDispatcher();
        // The model manager comes from the client singleton, not from the context; bake() reads
        // block models from it.
        models = Minecraft.getInstance().getModelManager();
        font = context.getFont();
    }

    @Override
    public ResourceLocation getTextureLocation(ElevatorCabin entity) {
        // Every part is drawn from block models or block states, so the block atlas is reported.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(ElevatorCabin cabin, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int packedLight) {
        if (meshes == null) meshes = bakeCabin();
        // Raises block light to at least 12 and keeps sky light as it is, so the interior is never
        // dark. For example, block light 3 becomes 12, while 14 stays 14.
        int light = LightTexture.pack(Math.max(12, LightTexture.block(packedLight)), LightTexture.sky(packedLight));
        pose.pushPose();
        // The layout boxes are in cabin-local space. EAST turns it -90 degrees about Y, SOUTH 180
        // and WEST 90, and any other facing leaves it unrotated.
        pose.mulPose(Axis.YP.rotationDegrees(switch (cabin.facing()) {
            case EAST -> -90;
            case SOUTH -> 180;
            case WEST -> 90;
            default -> 0;
        }));
        boolean glass = ElevatorDecor.style(cabin.decorStyles(), ElevatorDecor.Module.WALL)
                == ElevatorDecor.GLASS;
        var tiles = cabin.tiles();
        for (int index = 0; index < tiles.size(); index++) {
            AABB tile = tiles.get(index).box();
            // A tile counts as wall when it lies between floor level 0 and the ceiling height: 3.0
            // for legacy cabins, 2.78 otherwise.
            boolean wall = tile.minY >= 0 && tile.maxY <= (cabin.isLegacy() ? 3.0 : 2.78);
            boolean legacySide = wall && cabin.isLegacy() && tile.minZ == -2.5;
            // A glass wall style hides wall tiles, except the legacy side tiles at z = -2.5, which
            // are still drawn.
            if (glass && wall && !legacySide) continue;
            BlockState clad = cabin.finish(index);
            // A finished legacy side tile is split into a 0.003-deep skin from z -2.5 to -2.497
            // and a body from -2.415 to -1.5, leaving the span between them empty.
            if (legacySide && clad != null) {
                drawBlock(clad, new AABB(tile.minX, tile.minY, -2.5, tile.maxX, tile.maxY, -2.497),
                        pose, buffers, light);
                drawBlock(clad, new AABB(tile.minX, tile.minY, -2.415, tile.maxX, tile.maxY, -1.5),
                        pose, buffers, light);
            } else if (clad != null) {
                drawBlock(clad, tile, pose, buffers, light);
            } else if (!cabin.isLegacy()) {
                // The tile index is also used as an index into meshes.tiles, which bakeCabin built
                // in ElevatorLayout.TILES order. The cabin's tile list must therefore follow that
                // same order.
                draw(meshes.tiles().get(index), pose.last(), buffers.getBuffer(RenderType.solid()), light);
            }
        }
        // Openness is interpolated with partialTick, so the doors move smoothly between ticks.
        float openness = cabin.doorOpenness(partialTick);
        if (!cabin.isLegacy()) {
            draw(meshes.body(), pose.last(), buffers.getBuffer(RenderType.solid()), light);
            BlockState wall = cabin.decorFinish(ElevatorDecor.Module.WALL);
            if (glass) {
                // darkFront holds the front-wall slabs baked with the landing-trim model, while
                // frontWall holds the same slabs baked in steel.
                draw(meshes.darkFront(), pose.last(), buffers.getBuffer(RenderType.solid()), light);
            } else if (wall == null) {
                draw(meshes.frontWall(), pose.last(), buffers.getBuffer(RenderType.solid()), light);
            } else for (AABB wallSlab : ElevatorLayout.FRONT_WALL) {
                drawBlock(wall, wallSlab, pose, buffers, light);
            }
            // 0xF000F0 packs block and sky light at 15, so the ceiling lights always render at
            // full brightness.
            draw(meshes.lights(), pose.last(), buffers.getBuffer(RenderType.solid()), 0xF000F0);
        }
        if (glass) {
            WallMeshes walls = cabin.isLegacy() ? meshes.legacyWalls() : meshes.walls();
            draw(walls.frame(), pose.last(), buffers.getBuffer(RenderType.solid()), light);
            // Glass panes use the translucent block sheet, and their frame is drawn as solid.
            draw(walls.glass(), pose.last(), buffers.getBuffer(Sheets.translucentCullBlockSheet()), light);
        }
        drawDoors(cabin, openness, pose, buffers, light);
        drawPanel(cabin, pose, buffers, light);
        pose.popPose();
        // Runs after popPose, so the base renderer's drawing is not affected by the cabin
        // rotation.
        super.render(cabin, yaw, partialTick, pose, buffers, packedLight);
    }

    private CabinMeshes bakeCabin() {
        List<List<BakedQuad>> tiles = new ArrayList<>();
        for (ElevatorLayout.Tile tile : ElevatorLayout.TILES) {
            AABB box = tile.box();
            List<BakedQuad> mesh = new ArrayList<>();
            // Tiles whose top sits at y = 0 are floor and use the floor model. All other tiles use
            // steel.
            bake(mesh, box.maxY == 0 ? ElevatorClient.FLOOR : ElevatorClient.STEEL, box);
            if (box.minY >= 0 && box.maxY <= 2.78) {
                // A narrow side tile (less than 0.20 in X, ending before z 1.49) gets a 0.002 ×
                // 0.008 dark strip on its maxZ edge, at x -1.399 or 1.397. For example, a tile
                // with minX -1.5 and maxZ 0.5 gets a strip over x -1.399..-1.397 and z 0.492..0.5.
                if (box.getXsize() < 0.20 && box.maxZ < 1.49) {
                    double face = box.minX < 0 ? -1.399 : 1.397;
                    bakeBox(mesh, ElevatorClient.DARK, face, box.minY, box.maxZ - 0.008,
                            face + 0.002, box.maxY, box.maxZ);
                } else if (box.maxZ > 1.49 && box.getZsize() < 0.20 && box.maxX < 1.39) {
                    bakeBox(mesh, ElevatorClient.DARK, box.maxX - 0.008, box.minY, 1.397,
                            box.maxX, box.maxY, 1.399);
                }
            }
            tiles.add(mesh);
        }
        List<BakedQuad> body = new ArrayList<>();
        List<BakedQuad> solidWall = new ArrayList<>();
        List<BakedQuad> glassWall = new ArrayList<>();
        for (AABB slab : ElevatorLayout.FRONT_WALL) {
            bake(solidWall, ElevatorClient.STEEL, slab);
            bake(glassWall, ElevatorClient.LANDING_TRIM, slab);
        }
        for (AABB trim : ElevatorLayout.FRONT_TRIM) bake(body, ElevatorClient.LANDING_TRIM, trim);
        bakeBox(body, ElevatorClient.LANDING_TRIM, -0.84, 0.001, -1.5, 0.84, 0.013, -1.23);
        // A dark ceiling plate spans 2.755..2.779. The lit panel just below it spans 2.748..2.757,
        // so it shows beneath the plate.
        bakeBox(body, ElevatorClient.DARK, -0.96, 2.755, -0.97, 0.96, 2.779, 0.97);
        List<BakedQuad> lights = new ArrayList<>();
        bakeBox(lights, ElevatorClient.LIGHT, -0.92, 2.748, -0.93, 0.92, 2.757, 0.93);
        // Four corner downlights sit at x ±1.13 and z ±1.04. Each has a dark 0.14-wide surround
        // and a 0.086-wide lit square, which go into the full-bright lights mesh.
        for (double light : new double[]{-1.13, 1.13}) {
            for (double depth : new double[]{-1.04, 1.04}) {
                bakeBox(body, ElevatorClient.DARK, light - 0.07, 2.765, depth - 0.07,
                        light + 0.07, 2.779, depth + 0.07);
                bakeBox(lights, ElevatorClient.LIGHT, light - 0.043, 2.760, depth - 0.043,
                        light + 0.043, 2.766, depth + 0.043);
            }
        }
        List<BakedQuad> modernPanel = new ArrayList<>();
        List<BakedQuad> vintagePanel = new ArrayList<>();
        List<BakedQuad> modernScreen = new ArrayList<>();
        List<BakedQuad> vintageScreen = new ArrayList<>();
        List<BakedQuad> bezel = new ArrayList<>();
        List<BakedQuad> key = new ArrayList<>();
        bake(modernPanel, ElevatorClient.STEEL, ElevatorPanel.MODERN.plate());
        bake(vintagePanel, ElevatorClient.STEEL, ElevatorPanel.LEGACY.plate());
        bake(modernScreen, ElevatorClient.DISPLAY, ElevatorPanel.MODERN.display());
        bake(vintageScreen, ElevatorClient.DISPLAY, ElevatorPanel.LEGACY.display());
        // The bezel and key-cap meshes fill the unit cube, so drawKey can fit them to any key box
        // by scaling the pose.
        AABB unitCube = new AABB(0, 0, 0, 1, 1, 1);
        bake(bezel, ElevatorClient.DARK, unitCube);
        bake(key, ElevatorClient.STEEL, unitCube);
        // One door mesh is baked per leaf, at the leaf's closed box, in list order. drawDoors
        // looks these up by the index of each leaf in cabin.doorLeaves().
        List<ElevatorDoorMesh> doors = ElevatorDoorTravel.CABIN.stream()
                .map(leaf -> ElevatorDoorMesh.bake(models, leaf.closedBox())).toList();
        List<ElevatorDoorMesh> legacyDoors = ElevatorDoorTravel.LEGACY.stream()
                .map(leaf -> ElevatorDoorMesh.bake(models, leaf.closedBox())).toList();
        WallMeshes modernWalls = bakeWalls(ElevatorLayout.GLASS_FRAME, ElevatorLayout.GLASS_WALLS);
        WallMeshes vintageWalls = bakeWalls(ElevatorLayout.LEGACY_GLASS_FRAME, ElevatorLayout.LEGACY_GLASS_WALLS);
        return new CabinMeshes(tiles, body, solidWall, glassWall, lights, doors, legacyDoors,
                modernWalls, vintageWalls, modernPanel, vintagePanel, modernScreen, vintageScreen,
                bezel, key);
    }

    private WallMeshes bakeWalls(List<AABB> frame, List<AABB> glass) {
        ArrayList<BakedQuad> frameMesh = new ArrayList<>();
        ArrayList<BakedQuad> glassMesh = new ArrayList<>();
        for (AABB part : frame) bake(frameMesh, ElevatorClient.LANDING_TRIM, part);
        for (AABB part : glass) bake(glassMesh, ElevatorClient.GLASS, part);
        return new WallMeshes(frameMesh, glassMesh);
    }

    private void bakeBox(List<BakedQuad> output, ModelResourceLocation model,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        bake(output, model, new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    private void bake(List<BakedQuad> output, ModelResourceLocation model,
            AABB box) {
        bake(output, models, model, box);
    }

    /**
     * Collects every quad of the model: the face-culled quads for each direction first, then the
     * unculled ones. Each quad is remapped from the unit cube into the given box.
     */
    static void bake(List<BakedQuad> output, ModelManager models,
            ModelResourceLocation model, AABB box) {
        BakedModel baked = models.getModel(model);
        RandomSource random = RandomSource.create(42);
        for (Direction direction : Direction.values()) {
            // The seed is reset to 42 before each getQuads call, so a model with random variants
            // yields the same quads every time it is baked.
            random.setSeed(42);
            for (BakedQuad quad : baked.getQuads(null, direction, random, ModelData.EMPTY, null)) {
                output.add(transform(quad, box));
            }
        }
        random.setSeed(42);
        for (BakedQuad quad : baked.getQuads(null, null, random, ModelData.EMPTY, null)) {
            output.add(transform(quad, box));
        }
    }

    // Maps the model's unit-cube vertex positions into the target box.
    private static BakedQuad transform(BakedQuad quad, AABB target) {
        int[] source = quad.getVertices();
        int[] vertices = source.clone();
        // A quad has four vertices, so stride is the number of ints per vertex. The first three
        // ints of each vertex are the raw float bits of x, y and z.
        int stride = source.length / 4;
        for (int index = 0; index < vertices.length; index += stride) {
            vertices[index] = scale(vertices[index], target.minX, target.getXsize());
            vertices[index + 1] = scale(vertices[index + 1], target.minY, target.getYsize());
            vertices[index + 2] = scale(vertices[index + 2], target.minZ, target.getZsize());
        }
        return new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), quad.getSprite(),
                quad.isShade(), quad.hasAmbientOcclusion());
    }

    private static int scale(int bits, double origin, double amount) {
        // Maps a unit-cube coordinate onto the target span. For example, 0.5 in a box with origin
        // -1 and size 2 becomes -1 + 2 × 0.5 = 0.
        return Float.floatToRawIntBits((float) (origin + amount * Float.intBitsToFloat(bits)));
    }

    static void draw(List<BakedQuad> quads, PoseStack.Pose pose, VertexConsumer buffer, int light) {
        for (BakedQuad quad : quads) {
            // Draws with a white, opaque tint and the same light value for every vertex.
            buffer.putBulkData(pose, quad, 1, 1, 1, 1, light, OverlayTexture.NO_OVERLAY);
        }
    }

    // Leaves with a block finish are drawn as scaled blocks; otherwise the baked leaf mesh slides with the openness.
    private void drawDoors(ElevatorCabin cabin, float openness, PoseStack pose,
            MultiBufferSource buffers, int light) {
        boolean glazed = ElevatorDecor.style(cabin.decorStyles(), ElevatorDecor.Module.DOOR)
                == ElevatorDecor.GLASS;
        BlockState custom = cabin.decorFinish(ElevatorDecor.Module.DOOR);
        // A glazed door style with no finish keeps the baked mesh, which draw() receives with
        // glazed set.
        if (custom == null && cabin.isLegacy() && !glazed) {
            custom = Blocks.IRON_BLOCK.defaultBlockState(); // legacy cabins default to iron doors
        }
        List<ElevatorDoorTravel.Leaf> leaves = cabin.doorLeaves();
        List<ElevatorDoorMesh> leafMeshes = cabin.isLegacy() ? meshes.legacyDoors() : meshes.doors();
        // Leaf meshes are matched to leaves by index, so the cabin's leaf list must follow the
        // baked order.
        for (int index = 0; index < leaves.size(); index++) {
            ElevatorDoorTravel.Leaf leaf = leaves.get(index);
            if (custom != null) {
                drawBlock(custom, leaf.at(openness), pose, buffers, light);
            } else {
                pose.pushPose();
                // The closed-position mesh slides along local X by slide × openness. For example,
                // slide 0.5 at openness 0.4 moves it 0.2.
                pose.translate(leaf.slide() * openness, 0, 0);
                leafMeshes.get(index).draw(glazed, pose, buffers, light);
                pose.popPose();
            }
        }
    }

    /**
     * Renders the block as a unit cube. Translating to the box's minimum corner and scaling by the
     * box size stretches it to fill the box: a box from (1, 0, 2) to (1.5, 3, 2.1) scales the
     * block by 0.5, 3 and 0.1.
     */
    private void drawBlock(BlockState state, AABB box, PoseStack pose, MultiBufferSource buffers,
            int light) {
        pose.pushPose();
        pose.translate(box.minX, box.minY, box.minZ);
        pose.scale((float) box.getXsize(), (float) box.getYsize(), (float) box.getZsize());
        blocks.renderSingleBlock(state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    private void drawPanel(ElevatorCabin cabin, PoseStack pose, MultiBufferSource buffers, int light) {
        ElevatorPanel panel = cabin.panel();
        BlockState decor = cabin.decorFinish(ElevatorDecor.Module.PANEL);
        if (decor == null) {
            draw(panel.legacy ? meshes.legacyPlate() : meshes.plate(), pose.last(),
                    buffers.getBuffer(RenderType.solid()), light);
        } else {
            drawBlock(decor, panel.plate(), pose, buffers, light);
        }
        draw(panel.legacy ? meshes.legacyDisplay() : meshes.display(), pose.last(),
                buffers.getBuffer(RenderType.solid()), light);
        int direction = cabin.indicatorDirection();
        // An up arrow prefixes upward travel and a down arrow downward travel. At rest the label
        // shows the floor name alone.
        String label = (direction > 0 ? "↑ " : direction < 0 ? "↓ " : "")
                + cabin.floorName(cabin.indicatorFloor());
        text(font, label, panel.centerX, 1.965, panel.textZ(), 0.015f, (float) (panel.width * 0.73),
                !panel.legacy, 0xFFB6E2FF, pose, buffers);
        for (ElevatorPanel.Key key : panel.keys(cabin.stops())) {
            boolean doors = key.stop() == null;
            // Door keys have a null stop. The CLOSE key is lit while the doors are closed, the
            // other one while they are open, and neither lights while the cabin travels.
            boolean active = doors ? cabin.closed() == (key.code() == ElevatorPanel.CLOSE) && !cabin.traveling()
                    : cabin.requested(key.stop().y());
            // Door keys show arrow glyphs, and stop keys show the stop's name.
            String faceLabel = doors ? (key.code() == ElevatorPanel.OPEN ? "◀ ▶" : "▶ ◀") : key.stop().name();
            VertexConsumer solid = buffers.getBuffer(RenderType.solid());
            // The bezel is never lit. Only the cap changes when a key is active.
            drawKey(meshes.bezel(), panel.bezel(key), pose, solid, light, false);
            drawKey(meshes.cap(), panel.cap(key), pose, solid, light, active);
            text(font, faceLabel, key.x(), key.y(), panel.textZ(), (float) (key.height() * 0.074),
                    (float) (key.width() * 0.79), !panel.legacy,
                    active ? 0xFFB6F8FF : 0xFF172232, pose, buffers);
        }
    }

    static void drawKey(List<BakedQuad> mesh, AABB key, PoseStack pose, VertexConsumer buffer, int light,
            boolean active) {
        pose.pushPose();
        pose.translate(key.minX, key.minY, key.minZ);
        pose.scale((float) key.getXsize(), (float) key.getYsize(), (float) key.getZsize());
        if (active) {
            for (BakedQuad quad : mesh) {
                // An active cap is tinted blue-cyan and drawn at full brightness, whatever the
                // surrounding light.
                buffer.putBulkData(pose.last(), quad, 0.16f, 0.53f, 0.66f, 1, 0xF000F0, OverlayTexture.NO_OVERLAY);
            }
        } else {
            draw(mesh, pose.last(), buffer, light);
        }
        pose.popPose();
    }

    static void text(Font font, String label, double x, double y, double z, float scale,
            float maxWidth, boolean front, int color, PoseStack pose, MultiBufferSource buffers) {
        pose.pushPose();
        pose.translate(x, y, z);
        int width = font.width(label);
        // Shrinks the scale so the label fits maxWidth. For example, a 60-unit-wide label with
        // scale 0.015 and maxWidth 0.5 uses 0.5 / 60 ≈ 0.0083. Math.max keeps an empty label from
        // dividing by zero.
        float fit = Math.min(scale, maxWidth / Math.max(1, width));
        // The negative Y scale flips font coordinates, whose Y grows downward, so the text is
        // upright. When front is false, X is mirrored as well.
        pose.scale(front ? fit : -fit, -scale, scale);
        // Starting at -width/2 centres the label on x. It is drawn without a shadow and at full
        // brightness.
        font.drawInBatch(label, -width / 2f, -4, color, false, pose.last().pose(), buffers,
                Font.DisplayMode.NORMAL, 0, 0xF000F0);
        pose.popPose();
    }

    private record WallMeshes(List<BakedQuad> frame, List<BakedQuad> glass) {}

    /**
     * Component order matches the constructor call in bakeCabin. There, frontWall receives the
     * steel slabs and darkFront the landing-trim slabs.
     */
    private record CabinMeshes(
            List<List<BakedQuad>> tiles, List<BakedQuad> body, List<BakedQuad> frontWall,
            List<BakedQuad> darkFront, List<BakedQuad> lights, List<ElevatorDoorMesh> doors,
            List<ElevatorDoorMesh> legacyDoors, WallMeshes walls, WallMeshes legacyWalls,
            List<BakedQuad> plate, List<BakedQuad> legacyPlate, List<BakedQuad> display,
            List<BakedQuad> legacyDisplay, List<BakedQuad> bezel, List<BakedQuad> cap
    ) {}
}
