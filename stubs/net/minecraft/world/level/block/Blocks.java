// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft 1.21.1).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// The vanilla blocks the mod names: air, and plain full cubes (their items are in Items).
public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().noCollission().noLootTable().replaceable()) {
        @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.empty(); }
        @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
    });
    public static final Block SMOOTH_QUARTZ = cube("smooth_quartz");
    public static final Block POLISHED_DEEPSLATE = cube("polished_deepslate");
    public static final Block STRIPPED_SPRUCE_WOOD = cube("stripped_spruce_wood");
    public static final Block IRON_BLOCK = cube("iron_block");
    public static final Block GRAY_CONCRETE = cube("gray_concrete");
    public static final Block LIGHT_GRAY_CONCRETE = cube("light_gray_concrete");
    public static final Block BLACK_CONCRETE = cube("black_concrete");
    public static final Block WAXED_CUT_COPPER = cube("waxed_cut_copper");
    public static final Block POLISHED_ANDESITE = cube("polished_andesite");
    public static final Block SPRUCE_PLANKS = cube("spruce_planks");
    public static final Block BIRCH_PLANKS = cube("birch_planks");
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 15)));

    /**
     * Unlike the game, these cubes and the sea lantern keep default properties, apart from the
     * lantern's light level, with no hardness, blast resistance, sound type or map colour of their
     * own.
     */
    private static Block cube(String name) { return register(name, new Block(BlockBehaviour.Properties.of())); }
    private static Block register(String name, Block block) { return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block); }
}
