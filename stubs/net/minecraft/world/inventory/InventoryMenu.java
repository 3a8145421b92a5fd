// Stand-in for net.minecraft.world.inventory.InventoryMenu (Minecraft 1.21.1).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

public class InventoryMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    // The client copy takes the inventory at every server tick, so there is nothing more to push.
    public void broadcastChanges() { }
}
