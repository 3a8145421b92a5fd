// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft 1.21.1).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    public record Particle(ServerPlayer viewer, double x, double y, double z, int count) {
    }

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    public final List<Particle> particles = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, java.nio.file.Path dataDir) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDir, registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entityList) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entityList) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    /**
     * The call is only recorded and gives true; type, force, offsets and speed are ignored,
     * whereas the real method sends to the viewer only when near enough and reports whether it
     * sent.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer viewer, T type, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        particles.add(new Particle(viewer, x, y, z, count));
        return true;
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        gameTime++;
        // The day clock always advances here, whereas the real level leaves it alone when the
        // daylight-cycle game rule is off.
        dayTime++;
        runScheduledTicks();
        // Block entities tick before entities here, whereas the real level ticks them after
        // entities.
        tickBlockEntities();
        tickEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    // Own save format: one CompoundTag with time, weather, blocks, block entities, entities (players apart) and pending ticks.

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Time", gameTime);
        tag.putLong("DayTime", dayTime);
        tag.putBoolean("Raining", raining);
        tag.putBoolean("Thundering", thundering);
        ListTag blocks = new ListTag(), blockEntities = new ListTag(), entities = new ListTag(), ticks = new ListTag();
        blockMap.forEach((pos, state) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Pos", NbtUtils.writeBlockPos(pos));
            entry.put("State", NbtUtils.writeBlockState(state));
            blocks.add(entry);
        });
        blockEntityMap.forEach((pos, entity) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Pos", NbtUtils.writeBlockPos(pos));
            entry.put("Data", entity.saveWithoutMetadata(registryAccess()));
            blockEntities.add(entry);
        });
        for (Entity entity : entityList) {
            if (entity instanceof Player) continue;
            CompoundTag entry = new CompoundTag();
            entity.save(entry);
            entities.add(entry);
        }
        scheduled.forEach((pos, due) -> due.forEach((block, time) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Pos", NbtUtils.writeBlockPos(pos));
            entry.putString("Block", BuiltInRegistries.BLOCK.getKey(block).toString());
            entry.putLong("Delay", time - gameTime);
            ticks.add(entry);
        }));
        tag.put("Blocks", blocks);
        tag.put("BlockEntities", blockEntities);
        tag.put("Entities", entities);
        tag.put("Ticks", ticks);
        return tag;
    }

    // Block entities read their data before the level is set, then get onLoad.
    public void load(CompoundTag tag) {
        gameTime = tag.getLong("Time");
        dayTime = tag.getLong("DayTime");
        raining = tag.getBoolean("Raining");
        thundering = tag.getBoolean("Thundering");
        ListTag blocks = tag.getList("Blocks", 10), blockEntities = tag.getList("BlockEntities", 10), entities = tag.getList("Entities", 10), ticks = tag.getList("Ticks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.getCompound(i);
            BlockState state = NbtUtils.readBlockState(holderLookup(net.minecraft.core.registries.Registries.BLOCK), entry.getCompound("State"));
            if (!state.isAir()) blockMap.put(NbtUtils.readBlockPos(entry, "Pos").orElseThrow(), state);
        }
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag entry = blockEntities.getCompound(i);
            BlockPos pos = NbtUtils.readBlockPos(entry, "Pos").orElseThrow();
            BlockState state = getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock block)) continue;
            BlockEntity entity = block.newBlockEntity(pos, state);
            if (entity == null) continue;
            entity.loadWithComponents(entry.getCompound("Data"), registryAccess());
            setBlockEntity(entity);
        }
        for (Map.Entry<BlockPos, BlockState> block : Map.copyOf(blockMap).entrySet()) {
            if (!block.getValue().hasBlockEntity() || blockEntityMap.containsKey(block.getKey()) || !(block.getValue().getBlock() instanceof EntityBlock entityBlock)) continue;
            BlockEntity entity = entityBlock.newBlockEntity(block.getKey(), block.getValue());
            if (entity != null) setBlockEntity(entity);
        }
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entry = entities.getCompound(i);
            EntityType.byString(entry.getString("id")).map(type -> type.create(this)).ifPresent(entity -> {
                entity.load(entry);
                addFreshEntity(entity);
            });
        }
        for (int i = 0; i < ticks.size(); i++) {
            CompoundTag entry = ticks.getCompound(i);
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry.getString("Block")));
            if (block != null) scheduleTick(NbtUtils.readBlockPos(entry, "Pos").orElseThrow(), block, (int) entry.getLong("Delay"));
        }
    }
}
