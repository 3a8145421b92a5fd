// Stand-in for net.minecraft.world.item.Item (Minecraft 1.21.1).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final int maxStackSize;
    private final FoodProperties food;

    public Item(Properties properties) { maxStackSize = properties.maxStackSize; food = properties.food; }

    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    /**
     * Ignores the stack and returns the food from Properties; vanilla reads the stack's FOOD
     * component, so changing food on one stack has no effect here.
     */
    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) { return food; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public String getDescriptionId() { var id = BuiltInRegistries.ITEM.getKey(this); return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return getDescription(); }

    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    // Food starts being eaten when the player may eat it; the player's use countdown then calls finishUsingItem.
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = getFoodProperties(stack, player);
        if (food == null) return InteractionResultHolder.pass(stack);
        if (!player.canEat(food.canAlwaysEat())) return InteractionResultHolder.fail(stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return getFoodProperties(stack, entity) != null ? entity.eat(level, stack) : stack; }
    public int getUseDuration(ItemStack stack, LivingEntity entity) { FoodProperties food = getFoodProperties(stack, entity); return food == null ? 0 : food.eatDurationTicks(); }
    public UseAnim getUseAnimation(ItemStack stack) { return food != null ? UseAnim.EAT : UseAnim.NONE; }
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) { }
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) { }

    @Override public String toString() { var id = BuiltInRegistries.ITEM.getKey(this); return id == null ? getClass().getSimpleName() : id.toString(); }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() { };
    }

    public static class Properties {
        int maxStackSize = 64;
        FoodProperties food;

        public Properties stacksTo(int size) { maxStackSize = size; return this; }
        /**
         * Ignores the damage value, which vanilla also records as the item's maximum damage.
         */
        public Properties durability(int damage) { maxStackSize = 1; return this; }
        public Properties food(FoodProperties food) { this.food = food; return this; }
    }
}
