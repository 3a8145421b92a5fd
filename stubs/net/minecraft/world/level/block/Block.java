// Stand-in for net.minecraft.world.level.block.Block (Minecraft 1.21.1).
package net.minecraft.world.level.block;

import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour {
    public static final int UPDATE_CLIENTS = 2, UPDATE_SUPPRESS_DROPS = 32, UPDATE_ALL = 3;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        defaultState = stateDefinition.any();
    }

    @Override protected MapCodec<? extends Block> codec() { return MapCodec.unit(this); }
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { }
    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public final BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public Item asItem() { return Item.byBlock(this); }
    public String getDescriptionId() { var id = BuiltInRegistries.BLOCK.getKey(this); return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath(); }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) { }
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }
    /**
     * Unlike the game, which also awards the block-mined stat, adds food exhaustion and passes the
     * player and tool on to the loot, this stub only calls dropResources.
     */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) { dropResources(state, level, pos, blockEntity); }
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return true; }

    // The block's loot table (data/<ns>/loot_table/blocks/<id>.json on the class path): each roll of each pool gives
    // each item entry once. No file, no drop. Tools and conditions are not checked.
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity) {
        // Unlike the game, drops here also run on the client, rolls must be a plain integer, and
        // item functions such as set_count are ignored, so each entry gives exactly one item.
        var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        var file = id == null ? null : Block.class.getClassLoader().getResourceAsStream("data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
        if (file == null) return;
        try (var reader = new InputStreamReader(file, StandardCharsets.UTF_8)) {
            for (var pool : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("pools")) {
                int rolls = pool.getAsJsonObject().get("rolls").getAsInt();
                for (int i = 0; i < rolls; i++)
                    for (var entry : pool.getAsJsonObject().getAsJsonArray("entries"))
                        if (entry.getAsJsonObject().get("type").getAsString().equals("minecraft:item"))
                            popResource(level, pos, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.getAsJsonObject().get("name").getAsString()))));
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    /**
     * Unlike the game, this stub does not check the client side, an empty stack or the doTileDrops
     * game rule before spawning the item.
     */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) { level.spawnItem(pos, stack); }

    protected static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16); }
    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction face) { return covers(level.getBlockState(pos).getBlockSupportShape(level, pos), face, 7 / 16.0, 9 / 16.0); }
    public static boolean isFaceFull(VoxelShape shape, Direction face) { return covers(shape, face, 0, 1); }
    public static boolean isShapeFullBlock(VoxelShape shape) { return !Shapes.joinIsNotEmpty(Shapes.block(), shape, BooleanOp.ONLY_FIRST) && !Shapes.joinIsNotEmpty(shape, Shapes.block(), BooleanOp.ONLY_FIRST); }

    // Whether the shape fills the square lo..hi of the given face, in a thin layer against that face.
    private static boolean covers(VoxelShape shape, Direction face, double lo, double hi) {
        double[] min = {lo, lo, lo}, max = {hi, hi, hi};
        int axis = face.getAxis().ordinal();
        boolean positive = face.getStepX() + face.getStepY() + face.getStepZ() > 0;
        min[axis] = positive ? 1 - 1.0E-4 : 0;
        max[axis] = positive ? 1 : 1.0E-4;
        return !Shapes.joinIsNotEmpty(Shapes.box(min[0], min[1], min[2], max[0], max[1], max[2]), shape, BooleanOp.ONLY_FIRST);
    }

    @Override public String toString() { var id = BuiltInRegistries.BLOCK.getKey(this); return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}"; }
}
