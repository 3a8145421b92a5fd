// Stand-in for net.minecraft.world.entity.player.Player (Minecraft 1.21.1).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public InventoryMenu containerMenu = new InventoryMenu();
    protected GameType gameType = GameType.SURVIVAL;
    protected int permissionLevel;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.getId());
    }

    public GameProfile getGameProfile() { return profile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public boolean isLocalPlayer() { return false; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public GameType gameMode() { return gameType; }
    public boolean isCreative() { return gameType == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
    public boolean mayBuild() { return abilities.mayBuild; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean canEat(boolean ignoreHunger) { return abilities.invulnerable || ignoreHunger || foodData.needsFood(); }
    public void displayClientMessage(Component message, boolean actionBar) { }

    @Override public float getBbHeight() { return isShiftKeyDown() ? 1.5F : 1.8F; }
    @Override public float getEyeHeight() { return isShiftKeyDown() ? 1.27F : 1.62F; }
    /**
     * This is fixed at 4.5 here, while Minecraft reads the player's block interaction range
     * attribute.
     */
    public double blockInteractionRange() { return 4.5; }
    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        AABB box = new AABB(pos);
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(box.minX - eye.x, eye.x - box.maxX), 0), dy = Math.max(Math.max(box.minY - eye.y, eye.y - box.maxY), 0), dz = Math.max(Math.max(box.minZ - eye.z, eye.z - box.maxZ), 0);
        double reach = blockInteractionRange() + extra;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }
    /**
     * This ignores the position, face and stack here, while Minecraft also allows use in adventure
     * mode when the stack's can-place-on rule matches the block.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }
    /**
     * This ignores partialTick and fluids here, while Minecraft interpolates eye and look for
     * partialTick and hits fluids when fluids is true.
     */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition();
        return level().clip(new ClipContext(eye, eye.add(getLookAngle().scale(distance)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, this));
    }

    @Override public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.getItem(Inventory.SLOT_OFFHAND); }
    @Override public void setItemInHand(InteractionHand hand, ItemStack stack) { inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    @Override public ItemStack eat(Level level, ItemStack stack) {
        var food = stack.getItem().getFoodProperties(stack, this);
        if (food != null) foodData.eat(food);
        if (!hasInfiniteMaterials()) stack.shrink(1);
        return stack;
    }

    @Override public void tick() {
        super.tick();
        cooldowns.tick();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) inventory.getItem(slot).inventoryTick(level(), this, slot, slot == inventory.selected);
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        // These keys follow this stub only, while Minecraft's player data uses other names, such
        // as playerGameType and foodLevel.
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag(), level().registryAccess()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("GameType", gameType.ordinal());
        tag.putInt("Permissions", permissionLevel);
        tag.putInt("FoodLevel", foodData.getFoodLevel());
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        inventory.load(tag.getList("Inventory", 10), level().registryAccess());
        inventory.selected = tag.getInt("SelectedItemSlot");
        permissionLevel = tag.getInt("Permissions");
        if (tag.contains("FoodLevel")) foodData.setFoodLevel(tag.getInt("FoodLevel"));
    }
}
