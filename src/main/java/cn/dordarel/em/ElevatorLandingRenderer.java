/*
 * Client renderer that draws a landing's frame and sliding leaves from meshes baked lazily on
 * first use. Everything is rotated by the landing's facing around the base cell's centre. Each
 * leaf is shifted along local X by its slide distance times the current openness, and glass
 * landings draw their leaves glazed.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.phys.AABB;

final class ElevatorLandingRenderer implements BlockEntityRenderer<ElevatorLandingData> {
    private final ModelManager models = Minecraft.getInstance().getModelManager();
    /**
     * Stays null until the first render, which also sets leaves.
     */
    private List<BakedQuad> frame;
    private List<ElevatorDoorMesh> leaves;

    ElevatorLandingRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public AABB getRenderBoundingBox(ElevatorLandingData data) {
        var facing = data.getBlockState().getValue(ElevatorConsole.FACING);
        // Covers the whole 3×3 frame, matching the outer extents of FRAME, so parts beyond the
        // base cell are not culled.
        return ElevatorLayout.box(new AABB(-1.5, 0.0, 0.340, 1.5, 3.0, 0.500), facing)
                .move(ElevatorLayout.center(data.getBlockPos()));
    }

    @Override
    public void render(
            ElevatorLandingData data, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Baking waits for the first frame, when the model manager can supply the trim models.
        if (frame == null) bakeMeshes();
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(switch (data.getBlockState().getValue(ElevatorConsole.FACING)) {
            case EAST -> -90f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            default -> 0f;
        }));
        var solid = buffers.getBuffer(RenderType.solid());

        ElevatorRenderer.draw(frame, pose.last(), solid, light);
        float open = data.openness(partial);
        boolean glazed = data.getBlockState().is(GeneratedMod.ELEVATOR_GLASS_LANDING.get());
        for (int i = 0; i < leaves.size(); i++) {
            pose.pushPose();
            // At openness 0 each leaf sits in its closed box; at 1 it has moved its full slide.
            pose.translate(ElevatorDoorTravel.LANDING.get(i).slide() * open, 0.0, 0.0);
            leaves.get(i).draw(glazed, pose, buffers, light);
            pose.popPose();
        }
        pose.popPose();
    }

    private void bakeMeshes() {
        frame = new ArrayList<>();
        for (var box : ElevatorLandingDoor.FRAME)
            ElevatorRenderer.bake(frame, models, ElevatorClient.LANDING_TRIM, box);
        leaves = ElevatorDoorTravel.LANDING.stream()
                .map(leaf -> ElevatorDoorMesh.bake(models, leaf.closedBox()))
                .toList();
    }
}
