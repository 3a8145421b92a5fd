/*
 * Builds and draws the quads for one sliding door leaf box. bake fills three lists once per box: a
 * plain steel slab, trim strips around the edges, and a glass pane inset between them. draw then
 * picks either the steel slab or the trim plus glass.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.phys.AABB;

record ElevatorDoorMesh(List<BakedQuad> steel, List<BakedQuad> frame, List<BakedQuad> glass) {
    static ElevatorDoorMesh bake(ModelManager models, AABB box) {
        var steel = new ArrayList<BakedQuad>();
        var frame = new ArrayList<BakedQuad>();
        var glass = new ArrayList<BakedQuad>();
        ElevatorRenderer.bake(steel, models, ElevatorClient.DOOR_STEEL, box);
        double minX = box.minX, maxX = box.maxX, minY = box.minY, maxY = box.maxY,
                minZ = box.minZ, maxZ = box.maxZ, lip = 0.039, height = 0.077;
        // The side strips run full height, and the top and bottom rails fit between them so the
        // corners are covered once.
        for (var part : java.util.List.of(
                new AABB(minX, minY, minZ, minX + lip, maxY, maxZ),
                new AABB(maxX - lip, minY, minZ, maxX, maxY, maxZ),
                new AABB(minX + lip, minY, minZ, maxX - lip, minY + height, maxZ),
                new AABB(minX + lip, maxY - height, minZ, maxX - lip, maxY, maxZ))) {
            ElevatorRenderer.bake(frame, models, ElevatorClient.LANDING_TRIM, part);
        }
        // The pane sits 0.009 inside the box front and back, so its faces do not coincide with the
        // trim's faces.
        ElevatorRenderer.bake(glass, models, ElevatorClient.GLASS, new AABB(minX + lip, minY + height,
                minZ + 0.009, maxX - lip, maxY - height, maxZ - 0.009));
        return new ElevatorDoorMesh(steel, frame, glass);
    }

    void draw(boolean glazed, PoseStack pose, MultiBufferSource buffers, int light) {
        // A glazed door draws the trim as solid and the glass on the translucent sheet; otherwise
        // only the steel slab is drawn.
        ElevatorRenderer.draw(glazed ? frame : steel, pose.last(),
                buffers.getBuffer(RenderType.solid()), light);
        if (glazed) {
            ElevatorRenderer.draw(glass, pose.last(),
                    buffers.getBuffer(Sheets.translucentCullBlockSheet()), light);
        }
    }
}
