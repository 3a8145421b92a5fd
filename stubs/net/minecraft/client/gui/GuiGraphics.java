// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft 1.21.1): records every text drawn; all other drawing does nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Either;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    // One drawn text: position through the pose matrix and colour as given.
    public record Text(String text, float x, float y, int color) { }

    public final List<Text> texts = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final Recorder bufferSource = new Recorder(this);
    private final int width, height;

    /**
     * Takes the screen size directly, unlike Minecraft, whose constructor takes the client and a
     * buffer source.
     */
    public GuiGraphics(int width, int height) { this.width = width; this.height = height; }

    static final class Recorder extends MultiBufferSource.BufferSource {
        private final GuiGraphics graphics;

        Recorder(GuiGraphics graphics) { this.graphics = graphics; }

        GuiGraphics graphics() { return graphics; }
    }

    void record(String text, float x, float y, int color, Matrix4f matrix) {
        Vector3f at = matrix.transformPosition(new Vector3f(x, y, 0));
        texts.add(new Text(text, at.x, at.y, color));
    }

    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public void flush() { }
    public void setColor(float r, float g, float b, float a) { }

    /**
     * Scissor areas are ignored, unlike Minecraft, which clips later drawing to them, so text
     * outside the area is still recorded.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) { }
    public void disableScissor() { }

    /**
     * Fill, gradient, outline and blit draw nothing here, unlike Minecraft, which draws shapes and
     * textures.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) { }
    public void fillGradient(int x1, int y1, int x2, int y2, int from, int to) { }
    public void renderOutline(int x, int y, int width, int height, int color) { }
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) { }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
        if (text == null) return 0;
        return font.drawInBatch(text, x, y, color, shadow, pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow) {
        return font.drawInBatch(text, x, y, color, shadow, pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getVisualOrderText(), x, y, color, shadow); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getVisualOrderText(), x, y, color); }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += 9;
        }
    }

    public void renderItem(ItemStack stack, int x, int y) { }
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { }

    // Asks NeoForge for the tooltip (GatherComponents, then Pre); unless cancelled its lines are drawn as text.
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
        elements.add(Either.left(stack.getHoverName()));
        List<Component> hover = new ArrayList<>();
        // Only the name and the item's own hover lines are gathered, unlike Minecraft, whose item
        // tooltip also lists data such as enchantments and attributes.
        stack.getItem().appendHoverText(stack, net.minecraft.world.item.Item.TooltipContext.EMPTY, hover, net.minecraft.world.item.TooltipFlag.NORMAL);
        hover.forEach(line -> elements.add(Either.left(line)));
        var gather = NeoForge.EVENT_BUS.post(new RenderTooltipEvent.GatherComponents(stack, width, elements, -1));
        if (gather.isCanceled()) return;
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> element : gather.getTooltipElements()) {
            element.ifLeft(text -> {
                for (FormattedCharSequence line : font.split(text, gather.getMaxWidth() > 0 ? gather.getMaxWidth() : Integer.MAX_VALUE))
                    components.add(ClientTooltipComponent.create(line));
            });
        }
        var pre = NeoForge.EVENT_BUS.post(new RenderTooltipEvent.Pre(stack, this, x, y, width, height, font, components, ClientTooltipPositioner.DEFAULT));
        if (pre.isCanceled()) return;
        // Lines start at the original x + 12 and y - 12, unclamped and without a background,
        // unlike Minecraft, which places the box from the Pre event's values through its
        // positioner and draws a background.
        int top = y - 12;
        for (ClientTooltipComponent component : components) {
            component.renderText(font, x + 12, top, pose.last().pose(), bufferSource);
            top += component.getHeight();
        }
    }
}
