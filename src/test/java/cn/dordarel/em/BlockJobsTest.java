/*
 * Exercises mod blocks and items end to end on a test server: each test opens a TestHost on a
 * fresh temporary directory, makes a player with builder, lays iron supports with solid, then acts
 * through TestHost.useOn, TestHost.useOnTop or the player's gameMode and checks the resulting
 * states, shapes, light, drops and food. The helpers turn registry entries and property values
 * into plain strings so the assertions compare names such as "south" or "1". Each test closes its
 * host through try-with-resources, so worlds never carry over between tests.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** D1–D6 (decorative blocks and snacks) and LED1–LED3 (linear LED), each through a player's use or break. */
class BlockJobsTest {
    /**
     * JUnit fills this before each test; every TestHost is built on it.
     */
    @TempDir
    Path dir;

    /**
     * Builds a stack of the item registered under this path in the mod's namespace.
     */
    static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(GeneratedMod.MOD_ID, id)), count);
    }

    /**
     * Only the path is kept, so assertions name blocks without the namespace.
     */
    static String id(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
    }

    /**
     * Raw Property is used because each property has its own value type; getName(value) yields the
     * serialized text, e.g. "south" or "1", and a missing property returns null, which then fails
     * the assertion.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static String value(BlockState state, String name) {
        for (Property property : state.getProperties())
            if (property.getName().equals(name)) return property.getName(state.getValue(property));
        return null;
    }

    /** A player standing out of the way, looking north. */
    static ServerPlayer builder(TestHost host) {
        // Standing at 40.5, 64, 40.5 keeps the player clear of the test sites near the origin.
        ServerPlayer player = host.join("Steve");
        player.setPos(40.5, 64, 40.5);
        player.setYRot(180);
        return player;
    }

    static void solid(ServerLevel level, int x, int y, int z) {
        // Flag 3 updates neighbours and sends the change to clients, as a normal placement would.
        level.setBlock(new BlockPos(x, y, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
    }

    static List<ItemEntity> drops(ServerLevel level) {
        // The box reaches 50 blocks each way over the full height, covering every site used here.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(-50, -64, -50, 50, 320, 50));
    }

    @Test
    void d1_placesBuildingBlocks() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host);
            ServerLevel level = host.level();
            // Each block is placed on top of one of these supports, so it lands at y 64.
            for (int x = 0; x < 3; x++) solid(level, x, 63, 0);
            TestHost.useOnTop(p, stack("volcanic_rock", 1), new BlockPos(0, 63, 0));
            TestHost.useOnTop(p, stack("glass_bricks", 1), new BlockPos(1, 63, 0));
            TestHost.useOnTop(p, stack("platform_edge_tile", 1), new BlockPos(2, 63, 0));
            assertEquals("volcanic_rock", id(level.getBlockState(new BlockPos(0, 64, 0))));
            BlockState glass = level.getBlockState(new BlockPos(1, 64, 0));
            // Glass bricks must be transparent and not occlude, so faces behind them still render.
            assertInstanceOf(TransparentBlock.class, glass.getBlock());
            assertFalse(glass.getBlock().properties().canOcclude);
            // Placed by a player looking north, the edge tile faces south.
            assertEquals("south", value(level.getBlockState(new BlockPos(2, 64, 0)), "facing"));
        }
    }

    @Test
    void d2_parquetPieceFollowsParity() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host);
            solid(host.level(), 5, 63, 2);
            solid(host.level(), 4, 63, 3);
            TestHost.useOnTop(p, stack("oak_herringbone_parquet", 1), new BlockPos(5, 63, 2));
            TestHost.useOnTop(p, stack("dark_oak_staggered_parquet", 1), new BlockPos(4, 63, 3));
            // The piece number follows the cell's position: herringbone at x 5, z 2 gives 1;
            // staggered at x 4, z 3 gives 2.
            assertEquals("1", value(host.level().getBlockState(new BlockPos(5, 64, 2)), "piece"));
            assertEquals("2", value(host.level().getBlockState(new BlockPos(4, 64, 3)), "piece"));
        }
    }

    @Test
    void d3_lobbyTrimsNeedTheirSupport() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host);
            ServerLevel level = host.level();
            solid(level, 0, 64, 0);
            solid(level, 0, 70, 0);
            solid(level, 3, 63, 0);
            // Clicking the east face of the block at 0, 64, 0 puts the skirting in the cell east
            // of it, facing east.
            TestHost.useOn(p, stack("stainless_steel_skirting", 1), new BlockPos(0, 64, 0), Direction.EAST, new Vec3(1, 64.5, 0.5));
            assertEquals("east", value(level.getBlockState(new BlockPos(1, 64, 0)), "facing"));
            TestHost.useOn(p, stack("recessed_linear_light", 1), new BlockPos(0, 70, 0), Direction.DOWN, new Vec3(0.5, 70, 0.5));
            BlockState light = level.getBlockState(new BlockPos(0, 69, 0));
            assertEquals("recessed_linear_light", id(light));
            assertEquals(15, light.getLightEmission());
            // The ceiling goes: the light drops with it.
            p.gameMode.destroyBlock(new BlockPos(0, 70, 0));
            // Breaking the ceiling must take the hanging light with it, not leave it floating.
            assertTrue(level.getBlockState(new BlockPos(0, 69, 0)).isAir());
            // On a floor, with air above, the light has nothing to hang from.
            TestHost.useOnTop(p, stack("recessed_linear_light", 1), new BlockPos(3, 63, 0));
            // Placed on a floor with nothing above, the light is refused and the cell stays air.
            assertTrue(level.getBlockState(new BlockPos(3, 64, 0)).isAir());
        }
    }

    @Test
    void d4_handrailSlopesWithTheClick() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host);
            ServerLevel level = host.level();
            for (int x = 0; x < 2; x++) solid(level, x, 64, 0);
            // Clicking the south side of a wall: the rail faces south, clockwise is west (x falling).
            TestHost.useOn(p, stack("wall_handrail", 1), new BlockPos(0, 64, 0), Direction.SOUTH, new Vec3(0.1, 64.5, 1));
            TestHost.useOn(p, stack("wall_handrail", 1), new BlockPos(1, 64, 0), Direction.SOUTH, new Vec3(1.5, 64.5, 1));
            assertEquals("rise_positive", value(level.getBlockState(new BlockPos(0, 64, 1)), "slope"));
            assertEquals("flat", value(level.getBlockState(new BlockPos(1, 64, 1)), "slope"));
            assertEquals("south", value(level.getBlockState(new BlockPos(1, 64, 1)), "facing"));
            // A top-face click is not a wall, so no rail appears above.
            TestHost.useOnTop(p, stack("wall_handrail", 1), new BlockPos(0, 64, 0));
            assertTrue(level.getBlockState(new BlockPos(0, 65, 0)).isAir());
        }
    }

    @Test
    void d5_aluminiumAndBeamPlaceAndBreak() {
        // D5's mistake (a beam in the shaft refuses the install) runs through the elevator setup in ElevatorJobsTest.
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host);
            ServerLevel level = host.level();
            // Both items use the same spot; the count is filtered by item, so drops left from the
            // first pass do not affect the second.
            for (String item : List.of("perforated_aluminum", "elevator_shaft_beam")) {
                solid(level, 0, 63, 0);
                TestHost.useOnTop(p, stack(item, 1), new BlockPos(0, 63, 0));
                assertEquals(item, id(level.getBlockState(new BlockPos(0, 64, 0))));
                p.gameMode.destroyBlock(new BlockPos(0, 64, 0));
                assertTrue(level.getBlockState(new BlockPos(0, 64, 0)).isAir());
                assertEquals(1, drops(level).stream().filter(e -> e.getItem().is(stack(item, 1).getItem())).count());
            }
        }
    }

    /** Drops come from the mod's loot tables: every mod block with an item drops it; a block without a table drops nothing. */
    @Test
    void lootTablesDropEachBlocksItem() {
        try (TestHost host = new TestHost(dir)) {
            ServerLevel level = host.level();
            BlockPos pos = new BlockPos(0, 64, 0);
            for (var block : BuiltInRegistries.BLOCK) {
                String id = BuiltInRegistries.BLOCK.getKey(block).toString();
                // A block should drop its own item only when it is in the mod's namespace, has an
                // item and is not the parcel locker.
                boolean table = id.startsWith(GeneratedMod.MOD_ID + ":") && block.asItem() != Items.AIR && block != GeneratedMod.PARCEL_LOCKER.get();
                // Clearing earlier drops lets each block be judged alone.
                drops(level).forEach(ItemEntity::discard);
                // No block entity and no tool, so only the loot table for the default state
                // decides.
                Block.dropResources(block.defaultBlockState(), level, pos, null);
                assertEquals(table ? List.of(block.asItem()) : List.of(), drops(level).stream().map(e -> e.getItem().getItem()).toList(), id);
            }
        }
    }

    @Test
    void d6_snacksPlaceAndAreEaten() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host);
            ServerLevel level = host.level();
            solid(level, 0, 63, 0);
            TestHost.useOnTop(p, stack("comet_cola", 1), new BlockPos(0, 63, 0));
            BlockPos can = new BlockPos(0, 64, 0);
            // The cola block is 5.5 by 6.5 by 5.5 pixels: 8 − 5.5 / 2 = 5.25 and 8 + 2.75 = 10.75,
            // over 16 for block units.
            assertEquals(new AABB(5.25 / 16, 0, 5.25 / 16, 10.75 / 16, 6.5 / 16, 10.75 / 16), level.getBlockState(can).getShape(level, can).bounds());

            // A drink at full hunger.
            p.setItemInHand(InteractionHand.MAIN_HAND, stack("comet_cola", 2));
            // A drink can be started even at full hunger, so the use is consumed.
            assertEquals(InteractionResult.CONSUME, p.gameMode.useItem(InteractionHand.MAIN_HAND));
            // Forty ticks lets the use run to the end before the checks.
            host.tick(40);
            assertEquals(1, p.getMainHandItem().getCount());
            assertEquals(20, p.getFoodData().getFoodLevel());
            // Starting saturation 5 plus nutrition 2 × modifier 0.18 × 2 gives 5.72.
            assertEquals(5 + 2 * 0.18f * 2, p.getFoodData().getSaturationLevel(), 1e-4, "a full player still gains the cola's saturation");

            // Food only when hungry.
            p.setItemInHand(InteractionHand.MAIN_HAND, stack("moon_chocolate", 1));
            // Ordinary food fails at full hunger and the stack is left as it was.
            assertEquals(InteractionResult.FAIL, p.gameMode.useItem(InteractionHand.MAIN_HAND));
            host.tick(40);
            assertEquals(1, p.getMainHandItem().getCount());
            p.getFoodData().setFoodLevel(10);
            p.setItemInHand(InteractionHand.MAIN_HAND, stack("seaweed_crackers", 1));
            p.gameMode.useItem(InteractionHand.MAIN_HAND);
            host.tick(40);
            assertTrue(p.getMainHandItem().isEmpty());
            // From food level 10 the crackers add 4, reaching 14, and the single item is used up.
            assertEquals(14, p.getFoodData().getFoodLevel());
        }
    }

    @Test
    void led1_placesAPairAlongTheMount() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host);
            ServerLevel level = host.level();
            for (int x = -1; x < 2; x++) solid(level, x, 63, 0);
            TestHost.useOnTop(p, stack("linear_led", 1), new BlockPos(0, 63, 0));
            // The clicked cell holds section 1 and its partner one cell east holds section 2.
            BlockState first = level.getBlockState(new BlockPos(0, 64, 0)), partner = level.getBlockState(new BlockPos(1, 64, 0));
            assertEquals("linear_led", id(partner));
            // A freshly placed pair is unlit until a tube goes in.
            assertEquals(List.of("1", "2", "false"), List.of(value(first, "section"), value(partner, "section"), value(partner, "lit")));
            // On a wall facing east the pair runs along the wall (south).
            solid(level, 5, 64, 0);
            solid(level, 5, 64, 1);
            // On the east face of a wall the pair runs south, so the partner sits at 6, 64, 1.
            TestHost.useOn(p, stack("linear_led", 1), new BlockPos(5, 64, 0), Direction.EAST, new Vec3(6, 64.5, 0.5));
            assertEquals("wall", value(level.getBlockState(new BlockPos(6, 64, 1)), "face"));
            // Both side cells taken: nothing placed.
            for (int x = 10; x < 13; x++) solid(level, x, 63, 0);
            solid(level, 10, 64, 0);
            solid(level, 12, 64, 0);
            // Both neighbours of 11, 64, 0 are solid, so no partner fits and placement fails with
            // nothing left behind.
            assertEquals(InteractionResult.FAIL, TestHost.useOnTop(p, stack("linear_led", 1), new BlockPos(11, 63, 0)));
            assertTrue(level.getBlockState(new BlockPos(11, 64, 0)).isAir());
        }
    }

    @Test
    void led2_tubeLightsBothHalves() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host);
            ServerLevel level = host.level();
            for (int x = 0; x < 2; x++) solid(level, x, 63, 0);
            TestHost.useOnTop(p, stack("linear_led", 1), new BlockPos(0, 63, 0));
            ItemStack tubes = stack("linear_led_tube", 5);
            // One tube used on either half lights the whole pair and takes one tube from the
            // stack.
            TestHost.useOn(p, tubes, new BlockPos(1, 64, 0), Direction.UP, new Vec3(1.5, 64.1, 0.5));
            assertEquals(4, tubes.getCount());
            for (int x = 0; x < 2; x++) assertEquals(15, level.getBlockState(new BlockPos(x, 64, 0)).getLightEmission());
            // A lit half takes no tube.
            TestHost.useOn(p, tubes, new BlockPos(0, 64, 0), Direction.UP, new Vec3(0.5, 64.1, 0.5));
            // A second use on a lit half returns the tube count unchanged at 4.
            assertEquals(4, tubes.getCount());
        }
    }

    @Test
    void led3_breakingAHalfRemovesThePair() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = builder(host);
            ServerLevel level = host.level();
            for (int x = 0; x < 2; x++) solid(level, x, 63, 0);
            TestHost.useOnTop(p, stack("linear_led", 1), new BlockPos(0, 63, 0));
            // Breaking the partner clears both cells and leaves a single drop for the pair.
            p.gameMode.destroyBlock(new BlockPos(1, 64, 0));
            assertTrue(level.getBlockState(new BlockPos(0, 64, 0)).isAir());
            assertTrue(level.getBlockState(new BlockPos(1, 64, 0)).isAir());
            assertEquals(1, drops(level).size());
        }
    }
}
