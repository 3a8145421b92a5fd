// Stand-in for net.neoforged.neoforge.client.event.RenderTooltipEvent (NeoForge 21.1).
package net.neoforged.neoforge.client.event;

import java.util.List;

import com.mojang.datafixers.util.Either;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderTooltipEvent extends Event {
    protected final ItemStack itemStack;
    protected final GuiGraphics graphics;
    protected final Font font;
    /**
     * Here x, y and font are final, so Pre lacks NeoForge's setters for them.
     */
    protected final int x, y;

    protected RenderTooltipEvent(ItemStack itemStack, GuiGraphics graphics, int x, int y, Font font) {
        this.itemStack = itemStack;
        this.graphics = graphics;
        this.x = x;
        this.y = y;
        this.font = font;
    }

    public ItemStack getItemStack() { return itemStack; }
    public GuiGraphics getGraphics() { return graphics; }
    public Font getFont() { return font; }
    public int getX() { return x; }
    public int getY() { return y; }

    public static class GatherComponents extends Event implements ICancellableEvent {
        private final ItemStack itemStack;
        private final int screenWidth;
        private final List<Either<FormattedText, TooltipComponent>> elements;
        private int maxWidth;

        public GatherComponents(ItemStack itemStack, int screenWidth, List<Either<FormattedText, TooltipComponent>> elements, int maxWidth) {
            this.itemStack = itemStack;
            this.screenWidth = screenWidth;
            this.elements = elements;
            this.maxWidth = maxWidth;
        }

        public ItemStack getItemStack() { return itemStack; }
        public int getScreenWidth() { return screenWidth; }
        public List<Either<FormattedText, TooltipComponent>> getTooltipElements() { return elements; }
        public int getMaxWidth() { return maxWidth; }
        public void setMaxWidth(int value) { maxWidth = value; }
    }

    public static class Pre extends RenderTooltipEvent implements ICancellableEvent {
        private final int screenWidth, screenHeight;
        private final List<ClientTooltipComponent> components;
        private final ClientTooltipPositioner positioner;

        public Pre(ItemStack itemStack, GuiGraphics graphics, int x, int y, int screenWidth, int screenHeight, Font font,
                   List<ClientTooltipComponent> components, ClientTooltipPositioner positioner) {
            super(itemStack, graphics, x, y, font);
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.components = components;
            this.positioner = positioner;
        }

        public int getScreenWidth() { return screenWidth; }
        public int getScreenHeight() { return screenHeight; }
        public List<ClientTooltipComponent> getComponents() { return components; }
        public ClientTooltipPositioner getTooltipPositioner() { return positioner; }
    }
}
