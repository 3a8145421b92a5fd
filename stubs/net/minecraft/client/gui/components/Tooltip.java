// Stand-in for net.minecraft.client.gui.components.Tooltip (Minecraft 1.21.1): not drawn.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private Tooltip() { }

    public static Tooltip create(Component message) { return new Tooltip(); }
}
