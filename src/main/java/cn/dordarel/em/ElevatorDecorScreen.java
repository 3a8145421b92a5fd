/*
 * Client screen that edits a local copy of a cabin's packed decor styles, with one button per
 * module. Each click cycles that module's style and relabels the button. Apply sends a DecorSave
 * carrying the menu's cabin and identity with the edited styles, then closes the screen, while
 * Cancel closes it without sending anything.
 */
package cn.dordarel.em;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

final class ElevatorDecorScreen extends Screen {
    private static final int WIDTH = 252, HEIGHT = 164, ROW_HEIGHT = 22;
    private final ElevatorNetwork.DecorMenu menu;
    private int styles;

    ElevatorDecorScreen(ElevatorNetwork.DecorMenu menu) {
        super(ElevatorScreen.label("decor_title"));
        this.menu = menu;
        styles = menu.styles();
    }

    @Override protected void init() {
        int left = (width - WIDTH) / 2, top = (height - HEIGHT) / 2;
        for (var module : ElevatorDecor.MODULES) {
            // Rows are 22 pixels apart, and render draws each module name 6 pixels lower so it
            // lines up with its 20-pixel button.
            int row = top + 26 + module.ordinal() * ROW_HEIGHT;
            addRenderableWidget(Button.builder(styleLabel(module), button -> {
                // Cycles and wraps: the wall runs 0 to 4 and back to 0, while the floor runs 0 to
                // 3.
                int next = (ElevatorDecor.style(styles, module) + 1) % ElevatorDecor.styleCount(module);
                styles = ElevatorDecor.withStyle(styles, module, next);
                button.setMessage(styleLabel(module));
            }).bounds(left + 126, row, 114, 20).build());
        }
        addRenderableWidget(Button.builder(ElevatorScreen.label("decor_apply"), button -> {
            PacketDistributor.sendToServer(new ElevatorNetwork.DecorSave(menu.cabin(), menu.identity(), styles));
            onClose();
        }).bounds(left + 126, top + 138, 114, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(left + 12, top + 138, 104, 20).build());
    }

    private Component styleLabel(ElevatorDecor.Module module) {
        // The style number becomes the translation key, for example decor_style_4 for glass.
        return ElevatorScreen.label("decor_style_" + ElevatorDecor.style(styles, module));
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = (width - WIDTH) / 2, top = (height - HEIGHT) / 2;
        graphics.fill(left, top, left + WIDTH, top + HEIGHT, 0xf0141a22);
        graphics.renderOutline(left, top, WIDTH, HEIGHT, 0xff546578);
        graphics.drawCenteredString(font, title, width / 2, top + 9, 0xffffff);
        for (var module : ElevatorDecor.MODULES) {
            int y = top + 32 + module.ordinal() * ROW_HEIGHT;
            graphics.drawString(font, ElevatorScreen.label("decor_" + module.key),
                    left + 12, y, 0xe1e8f1);
        }
        // Widgets are drawn after the panel fill and text so they sit on top of the background.
        for (var renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean isPauseScreen() { return false; }
}
