/*
 * Client-side tooltip override for the phone item. The gather handler replaces every tooltip line
 * with a single gold "手机" title, whose font is picked from the GUI scale, and clamps the maximum
 * width. The pre-render handler cancels the default tooltip, sizes its own box from the component
 * widths and heights, and places it with the event's positioner. It then draws a background, a
 * blocky sunflower on the right, all text, and finally any images. Items other than the phone are
 * left untouched by both handlers.
 */
package cn.dordarel.em;

import com.mojang.datafixers.util.Either;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

import org.joml.Vector2ic;

/**
 * 手机物品 tooltip:标题固定为「手机」,并自绘带像素向日葵装饰的风格化面板。
 */
@EventBusSubscriber(modid = "em_electronics_mod", value = Dist.CLIENT)
public final class PhoneTooltipEvents {
    /** 当前窗口 GUI 缩放,取不到合理值时按 2 处理。 */
    private static float windowScale() {
        double s = Minecraft.getInstance().getWindow().getGuiScale();
        // Scales below 0.5 fall back to 2, so the font choice still gets a usable value.
        return s >= 0.5 ? (float) s : 2f;
    }

    /** 手机 tooltip 标题样式:按窗口缩放挑选字体 + 浅金字色。 */
    private static Style titleStyle() {
        // The font comes from PhoneTtfVariants for the current scale, and the RGB color 0xFFE28A
        // gives the light gold title.
        return Style.EMPTY.withFont(PhoneTtfVariants.pick(false, windowScale()))
                .withColor(0xFFE28A);
    }

    private PhoneTooltipEvents() {
    }

    /** 把整段组件换成「手机」名称行。 */
    @SubscribeEvent
    public static void onGatherTooltip(RenderTooltipEvent.GatherComponents event) {
        if (!event.getItemStack().is(GeneratedMod.PHONE.get())) {
            return;
        }

        // Clearing removes every vanilla line, including the item name, so the new title is the
        // only line.
        event.getTooltipElements().clear();

        event.getTooltipElements()
                .add(Either.left(Component.literal("手机").withStyle(titleStyle())));

        // The width is clamped to 180 to 260: a 200 px screen gives 152, raised to 180; a 400 px
        // screen gives 352, capped at 260.
        event.setMaxWidth(Math.min(260, Math.max(180, event.getScreenWidth() - 48)));
    }

    /** 取消默认 tooltip,完全接管绘制。 */
    @SubscribeEvent
    public static void onTooltipPre(RenderTooltipEvent.Pre event) {
        if (!event.getItemStack().is(GeneratedMod.PHONE.get())) {
            return;
        }

        // Cancelling stops vanilla from drawing, so everything below fully replaces it.
        event.setCanceled(true);

        int width = 0, height = 0;
        for (ClientTooltipComponent component : event.getComponents()) {
            width = Math.max(width, component.getWidth(event.getFont()));
            height += component.getHeight();
        }
        if (event.getComponents().size() > 1) {
            // The 2 px gap after the first line matches the spacing added in both drawing loops.
            height += 2;
        }

        // The 26 extra px of width leave room for the sunflower near the right edge; the 26 px
        // minimum height fits its 23 px span. For example, one 10 px line gives height max(16, 26)
        // = 26 and text starting 8 px down.
        int boxWidth = width + 26;
        int boxHeight = Math.max(height + 6, 26);

        Vector2ic position = event.getTooltipPositioner().positionTooltip(
                event.getScreenWidth(),
                event.getScreenHeight(),
                event.getX(),
                event.getY(),
                boxWidth,
                boxHeight);

        int x = position.x(), y = position.y();
        GuiGraphics graphics = event.getGraphics();

        // The background is drawn at depth 400 with translucent fill colors and a gold-to-green
        // border.
        TooltipRenderUtil.renderTooltipBackground(
                graphics,
                x,
                y,
                boxWidth,
                boxHeight,
                400,
                0xE010302B,
                0xE8132929,
                0xFFFFCC56,
                0xFF58B978);

        graphics.pose().pushPose();
        // Raising to depth 401 draws the sunflower and text above the background.
        graphics.pose().translate(0.0F, 0.0F, 401.0F);

        // Centered 12 px from the right edge and halfway down the box, in translucent colors.
        drawSunflower(graphics, x + boxWidth - 12, y + boxHeight / 2, 0x66FFC83D, 0x88734119);

        int textY = y + (boxHeight - height) / 2;

        for (int i = 0; i < event.getComponents().size(); i++) {
            ClientTooltipComponent component = event.getComponents().get(i);
            component.renderText(
                    event.getFont(),
                    x + 2,
                    textY,
                    graphics.pose().last().pose(),
                    graphics.bufferSource());

            // Moves down by this component's height, plus 2 px after the first line only.
            textY += component.getHeight() + (i == 0 ? 2 : 0);
        }

        // Flushes the buffered text before the image pass begins.
        graphics.flush();

        // The image pass starts from the same top and uses the same spacing, so images line up
        // with their lines.
        textY = y + (boxHeight - height) / 2;

        for (int i = 0; i < event.getComponents().size(); i++) {
            ClientTooltipComponent component = event.getComponents().get(i);
            component.renderImage(event.getFont(), x + 2, textY, graphics);

            textY += component.getHeight() + (i == 0 ? 2 : 0);
        }

        // Balances the pushPose made before the sunflower.
        graphics.pose().popPose();
    }

    /** 纯色块像素向日葵。 */
    private static void drawSunflower(GuiGraphics graphics, int cx, int cy, int petalColor, int coreColor) {
        // 上下左右四瓣
        graphics.fill(cx - 2, cy - 11, cx + 3, cy - 3, petalColor);
        // fill's end coordinates are exclusive, so each vertical petal is 5 px wide and 8 px tall,
        // from cy+4 to cy+11.
        graphics.fill(cx - 2, cy + 4, cx + 3, cy + 12, petalColor);
        // The horizontal petals mirror the vertical ones, 8 px wide and 5 px tall.
        graphics.fill(cx - 11, cy - 2, cx - 3, cy + 3, petalColor);
        graphics.fill(cx + 4, cy - 2, cx + 12, cy + 3, petalColor);
        // 四角补齐成花瓣感
        graphics.fill(cx - 8, cy - 8, cx - 3, cy - 3, petalColor);
        graphics.fill(cx + 4, cy - 8, cx + 9, cy - 3, petalColor);
        graphics.fill(cx - 8, cy + 4, cx - 3, cy + 9, petalColor);
        graphics.fill(cx + 4, cy + 4, cx + 9, cy + 9, petalColor);
        // 花盘
        graphics.fill(cx - 4, cy - 4, cx + 5, cy + 5, coreColor);
        // The inner 5x5 center is always opaque dark brown, whatever coreColor is passed in.
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFF4E2A12);
    }
}
