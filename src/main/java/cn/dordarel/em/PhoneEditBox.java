/*
 * Text field that draws through PhoneInputFont for the chosen font id, styles the hint in that
 * font, masks displayed text for passwords, and clips rendering to its own bounds. Unbordered
 * fields are shifted down so the text sits vertically centered.
 */
package cn.dordarel.em;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

final class PhoneEditBox extends EditBox {
    PhoneEditBox(Font vanillaFont, ResourceLocation fontId, int x, int y, int width, int height, String hint, boolean bordered, boolean password) {
        super(new PhoneInputFont(vanillaFont, fontId, password), x, y, width, height, Component.literal(hint));
        setBordered(bordered);
        setTextShadow(false);
        // Masking with 0xFFFFFF keeps only the RGB bits of the theme color for the hint.
        Style hintStyle = Style.EMPTY.withFont(fontId).withColor(bordered ? 0xB9C7D8 : PhoneTheme.text2() & 0xFFFFFF);
        setHint(Component.literal(hint).withStyle(hintStyle));
        if (password) {
            // The formatter replaces only the displayed characters with PhoneInputFont.mask
            // output, in an unstyled Style.
            setFormatter((s, pos) -> FormattedCharSequence.forward(PhoneInputFont.mask(s), Style.EMPTY));
        }
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        graphics.pose().pushPose();
        if (!isBordered()) {
            // Integer division: a 20-pixel field moves text down (20 - 8) / 2 = 6 pixels.
            graphics.pose().translate(0.0F, (getHeight() - 8) / 2, 0.0F);
        }
        // The finally block pops the pose and scissor even if the base render throws, so later
        // widgets are not clipped or offset.
        try {
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
        } finally {
            graphics.pose().popPose();
            graphics.disableScissor();
        }
    }
}
