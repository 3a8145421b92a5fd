/*
 * Renders the hall call panel of an ElevatorControls block whose state is a call button. Quads are
 * baked lazily on first render, and the pose is rotated to the block's FACING. It then draws the
 * plate, the two keys lit from the synced hall snapshot with their arrows, and the floor text with
 * a motion arrow. Only the hall field is read, which is what getUpdateTag delivers.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

final class ElevatorHallRenderer implements BlockEntityRenderer<ElevatorControls> {
    private final Font font;
    private final List<BakedQuad> body = new ArrayList<>(), keys = new ArrayList<>();
    ElevatorHallRenderer(BlockEntityRendererProvider.Context context) { font = context.getFont(); }
    @Override public void render(ElevatorControls controls, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (!ElevatorConsole.callButton(controls.getBlockState())) return;
        // Baking happens once, on the first rendered panel, and the lists are reused for every
        // panel after that.
        if (body.isEmpty()) {
            var models = Minecraft.getInstance().getModelManager();
            ElevatorRenderer.bake(body, models, ElevatorClient.STEEL, ElevatorHallPanel.PLATE);
            ElevatorRenderer.bake(body, models, ElevatorClient.DISPLAY, ElevatorHallPanel.DISPLAY);
            ElevatorRenderer.bake(keys, models, ElevatorClient.DARK, new AABB(0, 0, 0, 1, 1, 1));
        }
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // Rotates about the block centre so the panel front faces FACING, with NORTH needing no
        // turn.
        pose.mulPose(Axis.YP.rotationDegrees(switch (controls.getBlockState().getValue(ElevatorConsole.FACING)) {
            case EAST -> -90F; case SOUTH -> 180F; case WEST -> 90F; default -> 0F;
        }));
        var hall = controls.hall;
        ElevatorRenderer.draw(body, pose.last(), buffers.getBuffer(RenderType.solid()), light);
        for (int direction : new int[] {ElevatorHallPanel.UP, ElevatorHallPanel.DOWN}) {
            boolean enabled = (hall.enabled() & direction) != 0;
            // A key shows as lit only when its direction is also enabled.
            boolean requested = enabled && (hall.lit() & direction) != 0;
            ElevatorRenderer.drawKey(keys, ElevatorHallPanel.key(direction, 0.24, 0.12, ElevatorHallPanel.KEY_FRONT), pose,
                    buffers.getBuffer(RenderType.solid()), light, requested);
            var arrow = direction == ElevatorHallPanel.UP ? "▲" : "▼";
            ElevatorRenderer.text(font, arrow, 0, ElevatorHallPanel.keyY(direction), 0.385, 0.012F, 0.2F,
                    false, requested ? 0xffb5f8ff : enabled ? 0xffe4ebf0 : 0xff656d74, pose, buffers);
        }
        // A positive motion adds an up arrow, a negative one a down arrow, and zero adds nothing.
        String motion = hall.motion() > 0 ? "↑ " : hall.motion() < 0 ? "↓ " : "";
        ElevatorRenderer.text(font, motion + hall.floor(), 0, 0.678, 0.389, 0.019F, 0.275F, false,
                0xffb6e2ff, pose, buffers);
        pose.popPose();
    }
}
