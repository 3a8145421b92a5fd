// Stand-in for net.minecraft.world.item.Items (Minecraft 1.21.1).
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

// The vanilla items the mod names, plus a block item for each full-cube block of Blocks.
public class Items {
    /**
     * AIR is a plain Item here; vanilla registers it as the air block's BlockItem.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));

    static {
        for (Block block : List.of(Blocks.SMOOTH_QUARTZ, Blocks.POLISHED_DEEPSLATE, Blocks.STRIPPED_SPRUCE_WOOD, Blocks.IRON_BLOCK, Blocks.GRAY_CONCRETE,
                Blocks.LIGHT_GRAY_CONCRETE, Blocks.BLACK_CONCRETE, Blocks.WAXED_CUT_COPPER, Blocks.POLISHED_ANDESITE, Blocks.SPRUCE_PLANKS, Blocks.BIRCH_PLANKS, Blocks.SEA_LANTERN))
            register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) { return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item); }
}
