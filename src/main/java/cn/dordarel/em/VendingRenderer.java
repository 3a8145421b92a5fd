/*
 * Draws a vending machine's contents in the machine's own frame. On the wide base part it draws a
 * grid of stocked packages plus deliveries that travel from shelf to chute to tray; on other parts
 * it draws only packages sliding into a small tray. render turns the pose to the machine's facing,
 * then drawShelves and drawWideDelivery work out positions in pixels (sixteenths of a block) and
 * hand them to drawPackage. Both use PRODUCT_LANES, so the lane hidden on the shelf is the one the
 * falling package left. Timing comes from each delivery's start tick, DROP_DELAY and FALL_TICKS.
 */
package cn.dordarel.em;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** Renders stocked products and order-specific animated deliveries. */
final class VendingRenderer implements BlockEntityRenderer<VendingEntity> {
    /**
     * Product index shown in each shelf lane, one row per shelf starting from the lowest; rows 0
     * to 2 hold six lanes and rows 3 and 4 hold eight. A lane is identified as row * 8 + lane, so
     * ids stay below 40 and each fits one bit of a long.
     */
    private static final int[][] SHELVES = {
        {10, 10, 5, 5, 10, 5}, {11, 11, 7, 7, 6, 6}, {9, 9, 4, 4, 9, 4},
        {8, 8, 8, 3, 3, 3, 2, 2}, {1, 1, 1, 1, 0, 0, 0, 0}
    };
    /**
     * Height in pixels of each shelf row, matched to SHELVES by row index.
     */
    private static final float[] SHELF_Y = {17.55F, 22.95F, 28.3F, 33.65F, 39.05F};
    /**
     * Per-product package height in pixels, used for the shelf rest height, the tray landing
     * height and the final offset in drawPackage.
     */
    private static final float[] HEIGHT = {9.5F, 7.4F, 6.49F, 9.3F, 8.85F, 5.7F, 7.2F, 5.7F, 8.1F, 8.55F, 5.6F, 6.85F};
    /**
     * Per-product half width in pixels, which limits the shelf scale and adds to the landing
     * height of tilted packages.
     */
    private static final float[] HALF_WIDTH = {2.2F, 3.05F, 2.75F, 2.3F, 3.0F, 5.0F, 3.75F, 4.0F, 2.6F, 3.0F, 4.5F, 3.75F};
    /**
     * Depths in pixels in the frame set up by render: the shelf front, the drop chute and the
     * tray.
     */
    private static final float DISPLAY_Z = 9.65F;
    private static final float DROP_Z = 4.64F;
    private static final float TRAY_Z = 3.8F;
    private static final int[][] PRODUCT_LANES = productLanes();

    private final ItemRenderer items; private final ItemStack[] models;

    VendingRenderer(BlockEntityRendererProvider.Context context) {
        items = context.getItemRenderer();
        models = new ItemStack[GeneratedMod.snackCount()];
        for (int product = 0; product < models.length; product++) models[product] = new ItemStack(GeneratedMod.snackItem(product));
    }

    /**
     * Builds four lane ids per product, one for each tray slot 0 to 3. Lanes are collected in
     * SHELVES order and unused slots repeat them cyclically: product 11 sits in lanes 8 and 9,
     * giving {8, 9, 8, 9}, and product 10 in lanes 0, 1 and 4 gives {0, 1, 4, 0}. Each product
     * must appear in SHELVES at least once and at most four times, or the modulo divides by zero
     * or the write runs past the array.
     */
    private static int[][] productLanes() {
        int[][] lanes = new int[HEIGHT.length][4]; int[] counts = new int[HEIGHT.length];
        for (int row = 0; row < SHELVES.length; row++) for (int lane = 0; lane < SHELVES[row].length; lane++) {
            int product = SHELVES[row][lane]; lanes[product][counts[product]++] = row * 8 + lane;
        }
        for (int product = 0; product < lanes.length; product++) for (int slot = counts[product]; slot < lanes[product].length; slot++) lanes[product][slot] = lanes[product][slot % counts[product]];
        return lanes;
    }

    /**
     * Lane centre in pixels; the six-lane rows start further right and are spaced wider than the
     * eight-lane rows, e.g. row 0 lane 2 sits at 9.3 + 7.52 = 16.82.
     */
    private static float laneX(int row, int lane) { return row < 3 ? 9.3F + 3.76F * lane : 3.58F + 3.54F * lane; }
    /**
     * Shrinks wide packages to fit a lane, capped at .49: product 5 (half width 5.0) gets 1.66 / 5
     * = .332, while product 0 (2.2) would get .75 and is capped.
     */
    private static float shelfScale(int product) { return Math.min(.49F, 1.66F / HALF_WIDTH[product]); }

    /**
     * A wide base draws over the next block on the clockwise side of its facing and up to two
     * blocks above, so the box grows one block sideways and two upward.
     */
    @Override public AABB getRenderBoundingBox(VendingEntity machine) {
        BlockPos pos = machine.getBlockPos();
        if (!isWide(machine)) return new AABB(pos);
        Direction side = machine.getBlockState().getValue(VendingBlock.FACING).getClockWise();
        return new AABB(pos).expandTowards(side.getStepX(), 2, side.getStepZ());
    }
    private static boolean isWide(VendingEntity machine) { return machine.getBlockState().getValue(VendingBlock.PART) == VendingBlock.WIDE_BASE; }

    @Override public void render(VendingEntity machine, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight, int overlay) {
        if (machine.getLevel() == null) return;
        Direction facing = machine.getBlockState().getValue(VendingBlock.FACING); long now = machine.getLevel().getGameTime();
        // Block light is raised to at least 10 for the tray and 13 behind the window while sky
        // light is kept, so packages stay visible in dark surroundings.
        boolean wide = isWide(machine); int trayLight = LightTexture.pack(Math.max(10, LightTexture.block(packedLight)), LightTexture.sky(packedLight));
        int windowLight = LightTexture.pack(Math.max(13, LightTexture.block(packedLight)), LightTexture.sky(packedLight));
        pose.pushPose();
        // Rotates about the block centre so all later coordinates treat the machine front as
        // fixed, whatever its facing.
        pose.translate(.5, 0, .5); pose.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot())); pose.translate(-.5, 0, -.5);
        if (wide) drawShelves(machine, now, partialTick, pose, buffers, overlay, windowLight);
        for (int slot = 0; slot < machine.traySize(); slot++) {
            VendingEntity.Delivery delivery = machine.delivery(slot); if (delivery == null) continue;
            // Deliveries still inside DROP_DELAY have a negative elapsed time and are not drawn
            // yet; time then runs from 0 to 1 over FALL_TICKS and stays at 1 after that.
            float elapsed = elapsed(delivery, now, partialTick); if (elapsed < 0) continue; float time = Mth.clamp(elapsed / VendingEntity.FALL_TICKS, 0, 1);
            // Wide machines switch from window to tray light at .56, partway through the fall;
            // narrow ones place slot n at x = 4.15 + 3.85n and slide it from depth 6.55 to 4.9.
            if (wide) drawWideDelivery(machine, pose, buffers, overlay, time < .56F ? windowLight : trayLight, slot, delivery.product(), time);
            else drawPackage(machine, pose, buffers, overlay, trayLight, delivery.product(), 4.15F + slot * 3.85F, 4.36F + HEIGHT[delivery.product()] * .185F, Mth.lerp(time, 6.55F, 4.9F), .37F, 0, 0);
        }
        pose.popPose();
    }

    /**
     * Ticks since the order started, smoothed by partialTick, minus DROP_DELAY.
     */
    private static float elapsed(VendingEntity.Delivery order, long now, float partialTick) { return now - order.start() + partialTick - VendingEntity.DROP_DELAY; }

    private void drawShelves(VendingEntity machine, long now, float partialTick, PoseStack pose, MultiBufferSource buffers, int overlay, int light) {
        // One bit per lane id whose package is currently leaving the shelf or falling.
        long movingLanes = 0L;
        for (int slot = 0; slot < machine.traySize(); slot++) { VendingEntity.Delivery order = machine.delivery(slot); if (order == null) continue;
            float progress = elapsed(order, now, partialTick) / VendingEntity.FALL_TICKS;
            // Progress below .78 covers the shelf and fall phases of drawWideDelivery, so a lane's
            // stock reappears once its package starts bouncing in the tray.
            if (progress >= 0 && progress < .78F) movingLanes |= 1L << PRODUCT_LANES[order.product()][slot]; }
        for (int row = 0; row < SHELVES.length; row++) for (int lane = 0; lane < SHELVES[row].length; lane++) {
            if ((movingLanes & 1L << row * 8 + lane) != 0L) continue; int product = SHELVES[row][lane]; float scale = shelfScale(product);
            drawPackage(machine, pose, buffers, overlay, light, product, laneX(row, lane), SHELF_Y[row] + HEIGHT[product] * scale / 2, DISPLAY_Z, scale, 0, 0);
        }
    }

    private void drawWideDelivery(VendingEntity machine, PoseStack pose, MultiBufferSource buffers,
            int overlay, int light, int slot, int product, float time) {
        // The tray slot picks which of the product's lanes the package leaves from, the same lane
        // drawShelves hides.
        int lane = PRODUCT_LANES[product][slot]; int row = lane / 8; float scale = shelfScale(product);
        float startX = laneX(row, lane % 8); float startY = SHELF_Y[row] + HEIGHT[product] * scale / 2;
        // Packages from lanes left of x 9.08 move right to the chute; tray slot n lands at 9.85 +
        // 6.15n.
        float dropX = Math.max(9.08F, startX); float trayX = 9.85F + slot * 6.15F;
        // Products 5 and 10, the two widest, lie at 18 degrees; the rest lie almost on their side
        // at 82.
        float trayTilt = product == 5 || product == 10 ? 18 : 82;
        // Raises the centre by the tilted package's vertical half extent so it rests on the tray
        // surface at 4.17; product 0 at scale .49 and 82 degrees gets 4.17 + .49 * (4.75 * .139 +
        // 2.2 * .990) ≈ 5.56.
        float trayY = 4.17F + scale * (HEIGHT[product] / 2 * Mth.cos(trayTilt * Mth.DEG_TO_RAD)
            + HALF_WIDTH[product] * Mth.sin(trayTilt * Mth.DEG_TO_RAD));
        float x, y, z, tilt, pitch;
        if (time < .28F) { // Shelf -> drop chute.
            // x stays at startX until t reaches .69 and then eases to the chute, while y lifts by
            // up to .18 at the midpoint.
            float t = smooth(time / .28F); x = Mth.lerp(smooth((t - .69F) / .31F), startX, dropX);
            y = startY + .18F * Mth.sin(t * Mth.PI); z = Mth.lerp(t, DISPLAY_Z, DROP_Z); tilt = 0; pitch = 0;
        } else if (time < .78F) { // Fall toward the tray.
            // Squaring t makes the drop speed up. x, z and tilt follow y rather than time: the
            // package swings toward the tray once y is below 22, moves forward below 12 and tips
            // over between 20 and 8.
            float t = (time - .28F) / .5F; y = Mth.lerp(t * t, startY, trayY);
            x = Mth.lerp(smooth((22 - y) / 10), dropX, trayX);
            z = Mth.lerp(smooth((12 - y) / 7), DROP_Z, TRAY_Z); tilt = trayTilt * smooth((20 - y) / 12); pitch = 16 * Mth.sin(Mth.PI * t);
        } else { // Landing bounce and settle into the dispenser tray.
            // bounce is zero at both ends of the phase, so the package finishes exactly at trayX,
            // trayY, TRAY_Z and trayTilt.
            float t = (time - .78F) / .22F; float bounce = Mth.sin(Mth.PI * t) * (1 - t);
            x = trayX; y = trayY + .8F * bounce; z = TRAY_Z + .72F * bounce; tilt = trayTilt + 12 * bounce; pitch = 0;
        }
        drawPackage(machine, pose, buffers, overlay, light, product, x, y, z, scale, tilt, pitch);
    }

    /**
     * Clamped smoothstep: .25 maps to .15625, and anything past 1 stays at 1.
     */
    private static float smooth(float value) { float t = Mth.clamp(value, 0, 1); return t * t * (3 - 2 * t); }

    private void drawPackage(VendingEntity machine, PoseStack pose, MultiBufferSource buffers, int overlay, int light, int product, float x, float y, float z, float scale, float tilt, float pitch) {
        // Inputs in pixels become block units here; tilt turns about Z before pitch turns about X,
        // and the last offset comes after scaling, so it shrinks with the package.
        pose.pushPose(); pose.translate(x / 16, y / 16, z / 16); pose.mulPose(Axis.ZP.rotationDegrees(tilt)); pose.mulPose(Axis.XP.rotationDegrees(pitch)); pose.scale(scale, scale, scale); pose.translate(0, .5 - HEIGHT[product] / 32, 0);
        items.renderStatic(models[product], ItemDisplayContext.FIXED, light, overlay, pose, buffers, machine.getLevel(), 0); pose.popPose();
    }
}
