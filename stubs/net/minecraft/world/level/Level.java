// Stand-in for net.minecraft.world.level.Level (Minecraft 1.21.1).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    /**
     * Every position gets this one biome; vanilla looks the biome up for each position.
     */
    private static final Holder<Biome> BIOME = Holder.direct(new Biome(0.8F));
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() { };
    public final Map<BlockPos, BlockState> blockMap = new HashMap<>();
    public final Map<BlockPos, BlockEntity> blockEntityMap = new LinkedHashMap<>();
    public final List<Entity> entityList = new ArrayList<>();
    // Setters for tests: redstone power at a position, spawn-protected and unloaded positions.
    public final Set<BlockPos> poweredPositions = new HashSet<>(), protectedPositions = new HashSet<>(), unloadedPositions = new HashSet<>();
    // Positions handed to sendBlockUpdated; the client copy drains them.
    public final Set<BlockPos> blockUpdates = new LinkedHashSet<>();
    public final List<SoundEvent> sounds = new ArrayList<>();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final WorldBorder border = new WorldBorder();
    private final TickRateManager tickRateManager = new TickRateManager();
    protected final RandomSource random = RandomSource.create();
    protected final Map<BlockPos, Map<Block, Long>> scheduled = new LinkedHashMap<>();
    protected long gameTime, dayTime;
    protected boolean raining, thundering;

    private static ResourceKey<Level> key(String path) { return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path)); }

    public Level(ResourceKey<Level> dimension, boolean isClientSide) { this.dimension = dimension; this.isClientSide = isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    public MinecraftServer getServer() { return null; }
    public TickRateManager tickRateManager() { return tickRateManager; }
    public HolderLookup.Provider registryAccess() { return REGISTRIES; }
    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return BuiltInRegistries.byKey(key); }
    public WorldBorder getWorldBorder() { return border; }
    public Holder<Biome> getBiome(BlockPos pos) { return BIOME; }
    /**
     * These are fixed overworld limits for every dimension; vanilla reads them from the dimension
     * type, so there the nether spans 0 to 256.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    /**
     * Bounds x and z by the world border; vanilla's check uses a fixed 30,000,000 limit instead.
     */
    public boolean isInWorldBounds(BlockPos pos) { return pos.getY() >= getMinBuildHeight() && pos.getY() < getMaxBuildHeight() && border.isWithinBounds(pos); }
    @Override public boolean hasChunkAt(BlockPos pos) { return isInWorldBounds(pos) && !unloadedPositions.contains(pos); }
    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        for (BlockPos p : unloadedPositions) if (new AABB(from).minmax(new AABB(to)).contains(Vec3.atCenterOf(p))) return false;
        return isInWorldBounds(from) && isInWorldBounds(to);
    }
    /**
     * Stands in for ServerLevel's spawn-protection and border check: a listed position refuses
     * players below permission level 2.
     */
    public boolean mayInteract(Player player, BlockPos pos) { return border.isWithinBounds(pos) && (!protectedPositions.contains(pos) || player.hasPermissions(2)); }

    @Override public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setGameTime(long time) { gameTime = time; }
    public void setDayTime(long time) { dayTime = time; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return raining && thundering; }
    public float getRainLevel(float partialTick) { return raining ? 1 : 0; }
    public void setWeather(boolean raining, boolean thundering) { this.raining = raining; this.thundering = thundering; }

    // Blocks

    @Override public BlockState getBlockState(BlockPos pos) { BlockState state = blockMap.get(pos); return state == null ? Blocks.AIR.defaultBlockState() : state; }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntityMap.get(pos); }
    /**
     * Stores the entity whatever block sits at its position; vanilla refuses it, with a warning,
     * when that block state has no block entity.
     */
    public void setBlockEntity(BlockEntity entity) {
        BlockEntity old = blockEntityMap.put(entity.getBlockPos().immutable(), entity);
        if (old != null && old != entity) old.setRemoved();
        entity.setLevel(this);
        entity.onLoad();
    }
    public void removeBlockEntity(BlockPos pos) { BlockEntity entity = blockEntityMap.remove(pos); if (entity != null) entity.setRemoved(); }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    /**
     * Ignores moving and always writes air; vanilla keeps the position's fluid and adds flag 64
     * when moving.
     */
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blockMap.remove(pos); else blockMap.put(pos, state);
        // Runs while the old block entity can still be read.
        if (!isClientSide) old.onRemove(this, pos, state, false);
        if (getBlockState(pos) != state) return true;
        BlockEntity entity = blockEntityMap.get(pos);
        if (entity != null && (!state.hasBlockEntity() || old.getBlock() != state.getBlock())) removeBlockEntity(pos);
        else if (entity != null) entity.setBlockState(state);
        if (state.hasBlockEntity() && !blockEntityMap.containsKey(pos) && state.getBlock() instanceof EntityBlock block) {
            BlockEntity created = block.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        // Never calls onPlace on the new state or sendBlockUpdated, so setBlock adds nothing to
        // blockUpdates; vanilla does both.
        if ((flags & 1) != 0)
            for (Direction d : Direction.values()) getBlockState(pos.relative(d)).handleNeighborChanged(this, pos.relative(d), old.getBlock(), pos, false);
        // Has no recursion limit, where vanilla stops after 512 levels, and skips the indirect
        // shape updates of the old and new states.
        if ((flags & 16) == 0)
            for (Direction d : Direction.values()) {
                BlockPos next = pos.relative(d);
                BlockState neighbour = getBlockState(next);
                if (neighbour.isAir()) continue;
                BlockState updated = neighbour.updateShape(d.getOpposite(), getBlockState(pos), this, next, pos);
                if (updated == neighbour) continue;
                // Destroys with drops even under flag 32 and on the client; vanilla drops only
                // without flag 32 and destroys only on the server.
                if (updated.isAir()) destroyBlock(next, true); else setBlock(next, updated, flags & ~33);
            }
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && !isClientSide) Block.dropResources(state, this, pos, getBlockEntity(pos));
        // Always leaves air, where vanilla leaves the block's fluid, and plays no break particles
        // or sound.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { blockUpdates.add(pos.immutable()); }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) { scheduled.computeIfAbsent(pos.immutable(), p -> new LinkedHashMap<>()).putIfAbsent(block, gameTime + delay); }

    public boolean hasNeighborSignal(BlockPos pos) {
        // Counts power listed at pos itself as well as at its six neighbours; vanilla asks the
        // neighbours for signals, including strong power passed through solid blocks.
        if (poweredPositions.contains(pos)) return true;
        for (Direction d : Direction.values()) if (poweredPositions.contains(pos.relative(d))) return true;
        return false;
    }

    // Turns test power on or off at a position, telling the block there and its neighbours like a lever would.
    public void setPowered(BlockPos pos, boolean powered) {
        if (powered ? !poweredPositions.add(pos.immutable()) : !poweredPositions.remove(pos)) return;
        Block source = getBlockState(pos).getBlock();
        getBlockState(pos).handleNeighborChanged(this, pos, source, pos, false);
        for (Direction d : Direction.values()) getBlockState(pos.relative(d)).handleNeighborChanged(this, pos.relative(d), source, pos, false);
    }

    // Ticks: scheduled block ticks, block entity tickers, entities.

    protected void runScheduledTicks() {
        List<Map.Entry<BlockPos, Block>> due = new ArrayList<>();
        // Runs due ticks grouped by the position scheduled first, not ordered by due time and
        // priority as vanilla does.
        scheduled.forEach((pos, blocks) -> blocks.forEach((block, time) -> { if (time <= gameTime) due.add(Map.entry(pos, block)); }));
        for (Map.Entry<BlockPos, Block> tick : due) {
            Map<Block, Long> blocks = scheduled.get(tick.getKey());
            blocks.remove(tick.getValue());
            if (blocks.isEmpty()) scheduled.remove(tick.getKey());
            BlockState state = getBlockState(tick.getKey());
            if (state.is(tick.getValue())) state.tick((net.minecraft.server.level.ServerLevel) this, tick.getKey(), random);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity entity : List.copyOf(blockEntityMap.values())) {
            if (entity.isRemoved() || !(entity.getBlockState().getBlock() instanceof EntityBlock block)) continue;
            BlockEntityTicker ticker = block.getTicker(this, entity.getBlockState(), entity.getType());
            if (ticker != null) ticker.tick(this, entity.getBlockPos(), entity.getBlockState(), entity);
        }
    }

    public void tickEntities() {
        for (Entity entity : List.copyOf(entityList)) if (!entity.isRemoved() && entity.level() == this) tickEntity(entity);
    }

    // Players tick between PlayerTickEvent.Pre and Post, on both sides.
    protected void tickEntity(Entity entity) {
        if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
        entity.tick();
        if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
    }

    // Entities

    public boolean addFreshEntity(Entity entity) {
        // Posts no EntityJoinLevelEvent, which NeoForge fires when a server level adds an entity.
        if (entityList.contains(entity)) return false;
        entity.setLevel(this);
        entityList.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) { entityList.remove(entity); }

    public Entity getEntity(int id) {
        for (Entity entity : entityList) if (entity.getId() == id) return entity;
        return null;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entityList) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entityList)
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) found.add(entity);
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities(null, box, type::isInstance)) if (predicate.test(type.cast(entity))) found.add(type.cast(entity));
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    // Collision and ray casts: only non-air blocks can answer, so the smaller of the box and the block map is walked.

    private Iterable<BlockPos> blocksIn(AABB box) {
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ), max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        double volume = (max.getX() - min.getX() + 1.0) * (max.getY() - min.getY() + 1.0) * (max.getZ() - min.getZ() + 1.0);
        if (volume <= blockMap.size()) return BlockPos.betweenClosed(min, max);
        List<BlockPos> inside = new ArrayList<>();
        for (BlockPos p : blockMap.keySet())
            if (p.getX() >= min.getX() && p.getX() <= max.getX() && p.getY() >= min.getY() && p.getY() <= max.getY() && p.getZ() >= min.getZ() && p.getZ() <= max.getZ()) inside.add(p);
        return inside;
    }

    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : blocksIn(box.inflate(1.0E-7))) {
            BlockState state = getBlockState(pos);
            if (state.isAir()) continue;
            VoxelShape shape = state.getCollisionShape(this, pos, context).move(pos.getX(), pos.getY(), pos.getZ());
            for (AABB part : shape.toAabbs()) if (part.intersects(box)) { shapes.add(shape); break; }
        }
        return shapes;
    }

    public boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }

    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        for (AABB part : shape.toAabbs())
            for (Entity entity : getEntities(null, part.move(pos)))
                if (entity.blocksBuilding && entity.isAlive()) return false;
        return true;
    }

    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        BlockHitResult best = null;
        for (BlockPos pos : blocksIn(new AABB(from, to))) {
            BlockState state = getBlockState(pos);
            if (state.isAir()) continue;
            BlockHitResult hit = context.getBlockShape(state, this, pos).clip(from, to, pos);
            if (hit != null && (best == null || hit.getLocation().distanceToSqr(from) < best.getLocation().distanceToSqr(from))) best = hit;
        }
        if (best != null) return best;
        Vec3 d = from.subtract(to);
        Direction face = Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z) ? (d.x > 0 ? Direction.EAST : Direction.WEST)
                : Math.abs(d.y) >= Math.abs(d.z) ? (d.y > 0 ? Direction.UP : Direction.DOWN) : d.z > 0 ? Direction.SOUTH : Direction.NORTH;
        return BlockHitResult.miss(to, face, BlockPos.containing(to));
    }

    // Sounds and particles are recorded only.

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { sounds.add(sound); }
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { sounds.add(sound); }

    // Drops an item the way a broken block does.
    public void spawnItem(BlockPos pos, ItemStack stack) {
        // Spawns the item at the exact block centre with no random offset, and ignores the
        // doTileDrops rule that vanilla's Block.popResource checks.
        if (stack.isEmpty() || isClientSide) return;
        ItemEntity item = new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        item.setDefaultPickUpDelay();
        addFreshEntity(item);
    }
}
