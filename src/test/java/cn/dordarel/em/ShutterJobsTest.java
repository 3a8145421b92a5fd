/*
 * Drives the rolling shutter end to end on a TestHost built over a fresh temp directory. Each test
 * builds the same doorway with site(), binds an installer to the motor at M, picks two corners and
 * installs, then moves the curtain by hand, redstone, remote, key switch or wall panel. Results
 * are checked through the newest chat line of a player and through shut(), which sums the middle
 * column's DROP values. Later tests call host.restart() and rely on state the world saved before
 * it.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SH1–SH12: the rolling shutter, from the installer to save and load. */
class ShutterJobsTest {
    /**
     * The motor position that the other coordinates in this class are measured from: the sill is
     * at y 65, the opening covers y 66 to 69 and the hood row sits level with the motor at y 70.
     */
    static final BlockPos M = new BlockPos(0, 70, 0);
    /**
     * JUnit injects a new directory for each test, and each TestHost is built on it.
     */
    @TempDir Path dir;

    /**
     * A concrete subclass of the abstract minecart base, so that sh6 can put a cart in the
     * doorway.
     */
    static final class Cart extends AbstractMinecart { Cart(EntityType<Cart> type, Level level) { super(type, level); } }
    /**
     * Built straight from the builder with a test id; sh6 uses CART.create(level) to make its
     * cart.
     */
    static final EntityType<Cart> CART = EntityType.Builder.of(Cart::new, MobCategory.MISC).sized(0.98F, 0.7F).build("test:cart");

    /** A motor at M facing south over a doorway (sill at y 65, jambs at x ±2); the player stands inside (z < 0), within reach. */
    static ServerPlayer site(TestHost host, boolean play) {
        ServerLevel level = host.level();
        level.setBlockAndUpdate(M, GeneratedMod.SHUTTER_MOTOR.get().defaultBlockState().setValue(ShutterBlock.FACING, Direction.SOUTH));
        // Sill blocks at x -1 to 1: clicking the UP face of the one at x -1 yields the first
        // corner (-1, 66, 0).
        for (int x = -1; x <= 1; x++) level.setBlockAndUpdate(new BlockPos(x, 65, 0), Blocks.IRON_BLOCK.defaultBlockState());
        // Jambs at x -2 and 2 from y 66 to 70: clicking the west face of (2, 69, 0) yields the
        // opposite corner (1, 69, 0).
        for (int y = 66; y <= 70; y++) for (int x : new int[]{-2, 2}) level.setBlockAndUpdate(new BlockPos(x, y, 0), Blocks.IRON_BLOCK.defaultBlockState());
        // sh12 alone passes true, and it then reads the shutter's block entity through
        // Minecraft.getInstance().level.
        ServerPlayer player = play ? host.play("Steve") : host.join("Steve");
        // Places the player on the inside of the plane z = 0, close enough to reach the motor, the
        // corners and the switch wall.
        player.teleportTo(1.5, 67, -1.5);
        return player;
    }

    static void click(ServerPlayer p, ItemStack stack, BlockPos pos, Direction face) {
        // The hit point is the block centre pushed half a block toward the clicked face, so it
        // lands on that face; for (-1, 65, 0) and UP it is (-0.5, 66, 0.5).
        TestHost.useOn(p, stack, pos, face, Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5));
    }

    static void sneakClick(ServerPlayer p, ItemStack stack, BlockPos pos) {
        // Shift is held only for this one click and released straight after it, so later clicks
        // through click() stay plain uses.
        p.setShiftKeyDown(true);
        click(p, stack, pos, Direction.SOUTH);
        p.setShiftKeyDown(false);
    }

    static String last(ServerPlayer p) {
        // Reads the newest message; if the player has no messages the index is -1 and get throws.
        return p.messages.get(p.messages.size() - 1).text().getString();
    }

    /** Binds an installer, sets the depth, picks corners (-1,66,0) and (1,69,0) and installs: 3 wide, 4 high. */
    static ItemStack install(ServerPlayer p, int depth) {
        ItemStack tool = new ItemStack(GeneratedMod.SHUTTER_INSTALLER.get());
        // The first plain click on the motor binds the tool at depth 1.
        click(p, tool, M, Direction.SOUTH);
        // Each sneak-click raises the depth by one, as sh1 shows going from 1 to 2 to 3, so depth
        // - 1 clicks reach the requested depth.
        for (int i = 1; i < depth; i++) sneakClick(p, tool, M);
        // The corner is the block on the clicked face's side, so the UP face of the sill at (-1,
        // 65, 0) gives (-1, 66, 0).
        click(p, tool, new BlockPos(-1, 65, 0), Direction.UP);
        click(p, tool, new BlockPos(2, 69, 0), Direction.WEST);
        // A second plain click on the bound motor performs the install, or reports the first
        // blocked position instead.
        click(p, tool, M, Direction.SOUTH);
        return tool;
    }

    /** How far the middle column is closed, in quarter blocks: 0 open, 16 closed (the sum of its curtain drops). */
    static int shut(ServerLevel level) {
        int sum = 0;
        // Four curtain rows are summed, and 16 means fully closed, so a half-closed column adds up
        // to 8.
        for (int y = 66; y <= 69; y++) sum += level.getBlockState(new BlockPos(0, y, 0)).getValue(ShutterBlock.DROP);
        return sum;
    }

    static ItemStack pair(ServerPlayer p, ItemStack stack) {
        // Sneak-using the motor pairs whatever item is held; the same stack is returned so callers
        // can hold it, turn it or read its binding.
        sneakClick(p, stack, M);
        return stack;
    }

    /** Places a key switch on the west face of a wall inside the doorway and turns the key in it. */
    static BlockPos keySwitch(TestHost host, ServerPlayer p, ItemStack key) {
        // The wall block is at (3, 67, -2) and the switch goes in (2, 67, -2), inside the doorway
        // and within reach of the site() position.
        BlockPos wall = new BlockPos(3, 67, -2), at = wall.relative(Direction.WEST);
        host.level().setBlockAndUpdate(wall, Blocks.IRON_BLOCK.defaultBlockState());
        // Placing the switch item against the wall's west face puts the switch at `at`.
        click(p, new ItemStack(GeneratedMod.SHUTTER_KEY_SWITCH_ITEM.get()), wall, Direction.WEST);
        click(p, key, at, Direction.WEST);
        return at;
    }

    static void press(ServerPlayer p, BlockPos panel, double height) {
        // An empty-hand use on the panel's north face. The height picks the point on the face: in
        // sh10, 0.3 on the cabled panel closes the shutter and 0.7 on the keyed panel opens it.
        TestHost.useOn(p, ItemStack.EMPTY, panel, Direction.NORTH, new Vec3(panel.getX() + 0.5, panel.getY() + height, panel.getZ()));
    }

    @Test
    void sh1_bindsAndCyclesDepth() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = site(host, false);
            ItemStack tool = new ItemStack(GeneratedMod.SHUTTER_INSTALLER.get());
            click(p, tool, M, Direction.SOUTH);
            assertEquals("Motor selected. Now click two corners of the opening below it.", last(p));
            sneakClick(p, tool, M);
            assertEquals("Shutter depth: 2", last(p));
            sneakClick(p, tool, M);
            assertEquals("Shutter depth: 3", last(p));
            // Only the first message, the one sent on binding, is checked to have gone to the
            // action bar.
            assertTrue(p.messages.get(0).actionBar());

            // install() binds a new installer, so the earlier tool is still bound at depth 3 when
            // it clicks the installed motor again.
            install(p, 1);
            click(p, tool, M, Direction.SOUTH);
            assertEquals("This motor already has a shutter installed.", last(p));
        }
    }

    @Test
    void sh2_picksCornersAndChecksPlaneHeightSize() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = site(host, false);
            ItemStack tool = new ItemStack(GeneratedMod.SHUTTER_INSTALLER.get());
            click(p, tool, M, Direction.SOUTH);
            // The SOUTH face points to (-1, 65, 1), which is off the motor's plane z = 0.
            click(p, tool, new BlockPos(-1, 65, 0), Direction.SOUTH);
            assertEquals("The corner must be in the motor's front plane.", last(p));
            // The west face of (2, 70, 0) gives (1, 70, 0), which is level with the motor, so it
            // is 0 blocks below and refused.
            click(p, tool, new BlockPos(2, 70, 0), Direction.WEST);
            assertEquals("The corner must be 1 to 16 blocks below the motor.", last(p));
            click(p, tool, new BlockPos(-1, 65, 0), Direction.UP);
            assertEquals("First corner set at -1, 66, 0. Now click the opposite corner.", last(p));
            // The west face of (-2, 69, 0) gives (-3, 69, 0), so the span runs from x -3 to -1 and
            // leaves out the motor's column at x 0.
            click(p, tool, new BlockPos(-2, 69, 0), Direction.WEST);
            assertEquals("The opening must be at most 32 wide and lie directly below the motor.", last(p));

            // Clearing first means the check below only sees particles from the accepted second
            // corner.
            host.level().particles.clear();
            click(p, tool, new BlockPos(2, 69, 0), Direction.WEST);
            assertEquals("Opening 3 wide, 4 high, 1 deep. Use the motor to install.", last(p));
            // The preview particle must be sent to this viewer with a count of 1.
            assertTrue(host.level().particles.stream().anyMatch(dot -> dot.viewer() == p && dot.count() == 1));

            // A sneak-use in the air, with no block targeted, drops the whole selection, including
            // the bound motor.
            p.setShiftKeyDown(true);
            p.gameMode.useItem(InteractionHand.MAIN_HAND);
            assertEquals("Selection cleared.", last(p));
            p.setShiftKeyDown(false);
            click(p, tool, new BlockPos(-1, 65, 0), Direction.UP);
            assertEquals("Use the installer on a shutter motor first.", last(p));
        }
    }

    @Test
    void sh3_installsCurtainAndHoodOrRefusesWhenBlocked() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = site(host, false);
            ServerLevel level = host.level();
            BlockPos stone = new BlockPos(0, 67, 0);
            // An iron block inside the opening's middle column blocks the install.
            level.setBlockAndUpdate(stone, Blocks.IRON_BLOCK.defaultBlockState());
            ItemStack tool = install(p, 3);
            assertEquals("Blocked at 0, 67, 0.", last(p));
            // A burst of 20 particles marks the centre of the blocking block.
            assertTrue(level.particles.stream().anyMatch(dot -> dot.count() == 20 && dot.x() == 0.5 && dot.y() == 67.5 && dot.z() == 0.5));
            // A refused install places no curtain at all, not even outside the blocked column.
            assertTrue(level.getBlockState(new BlockPos(-1, 66, 0)).isAir());

            level.removeBlock(stone, false);
            // The tool still holds its motor, corners and depth 3, so one motor click installs
            // once the block is gone.
            click(p, tool, M, Direction.SOUTH);
            assertEquals("Shutter installed: 3 wide, 4 high, 3 deep.", last(p));
            for (int x = -1; x <= 1; x++) for (int y = 66; y <= 69; y++)
                assertTrue(level.getBlockState(new BlockPos(x, y, 0)).is(GeneratedMod.SHUTTER_CURTAIN.get()));
            // The hood runs from the motor row back into the room (z 0, -1, -2), and each block's
            // HOOD value is its distance from the front plane.
            for (int z = 0; z < 3; z++)
                assertEquals(z, level.getBlockState(new BlockPos(-1, 70, -z)).getValue(ShutterBlock.HOOD));
            assertTrue(level.getBlockState(M).is(GeneratedMod.SHUTTER_MOTOR.get()));
        }
    }

    @Test
    void sh4_opensAndClosesByHand() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = site(host, false);
            ServerLevel level = host.level();
            BlockPos other = new BlockPos(10, 70, 0);
            // A second motor with nothing installed, far enough from M to be outside the doorway.
            level.setBlockAndUpdate(other, GeneratedMod.SHUTTER_MOTOR.get().defaultBlockState());
            click(p, ItemStack.EMPTY, other, Direction.SOUTH);
            assertEquals("This motor has no shutter installed yet.", last(p));

            install(p, 1);
            click(p, ItemStack.EMPTY, M, Direction.SOUTH);
            host.tick(10);
            // Ten ticks into the travel the column is partly rolled; after 30 in all it is fully
            // shut.
            assertTrue(shut(level) > 0 && shut(level) < 16, "rolling: " + shut(level));
            host.tick(20);
            assertEquals(16, shut(level));
            // A second use sends the curtain back the other way, to fully open.
            click(p, ItemStack.EMPTY, M, Direction.SOUTH);
            host.tick(30);
            assertEquals(0, shut(level));
        }
    }

    @Test
    void sh5_followsRedstoneEdges() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = site(host, false);
            ServerLevel level = host.level();
            install(p, 1);
            // Power goes to the block above the motor, and two ticks let the shutter see the
            // change.
            level.setPowered(M.above(), true);
            host.tick(2);
            click(p, ItemStack.EMPTY, M, Direction.SOUTH);
            // While it is powered, a use by hand is refused and the shutter stays open.
            assertEquals("The shutter is held by redstone power.", last(p));
            assertEquals(0, shut(level));
            // The falling edge closes the shutter and the rising edge opens it again.
            level.setPowered(M.above(), false);
            host.tick(30);
            assertEquals(16, shut(level));
            level.setPowered(M.above(), true);
            host.tick(30);
            assertEquals(0, shut(level));
        }
    }

    @Test
    void sh6_reopensForLivingEntitiesBoatsAndCartsButClosesOnEmptyDoorway() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = site(host, false);
            ServerLevel level = host.level();
            install(p, 1);
            ServerPlayer alex = host.join("Alex");
            // The joined player starts far from the doorway, so only the entity under test stands
            // in it.
            alex.teleportTo(0.5, 100, 20);
            // A boat, a cart and a player each stand in the bottom of the middle column; the
            // curtain starts down, then rolls back fully open within 60 more ticks.
            for (Entity under : List.of(EntityType.BOAT.create(level), CART.create(level), alex)) {
                under.teleportTo(0.5, 66, 0.5);
                // The joined player is already in the world; the boat and cart have to be added.
                if (under != alex) level.addFreshEntity(under);
                click(p, ItemStack.EMPTY, M, Direction.SOUTH);
                host.tick(12);
                assertTrue(shut(level) > 0, under + " closing");
                host.tick(60);
                assertEquals(0, shut(level), under + " reopened");
                // Each entity leaves the doorway before the next one is checked, so the last close
                // starts with the doorway empty.
                if (under == alex) alex.teleportTo(0.5, 100, 20); else under.discard();
            }
            click(p, ItemStack.EMPTY, M, Direction.SOUTH);
            host.tick(60);
            assertEquals(16, shut(level));
        }
    }

    @Test
    void sh7_pairsRemoteAndKeyForTheOwnerOnly() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = site(host, false);
            install(p, 1);
            pair(p, new ItemStack(GeneratedMod.SHUTTER_REMOTE.get()));
            assertEquals("Remote paired with this shutter.", last(p));
            ItemStack key = pair(p, new ItemStack(GeneratedMod.SHUTTER_KEY.get()));
            assertEquals("Key paired with this shutter.", last(p));
            // The tooltip is drawn into a recording GuiGraphics, and the test looks for the paired
            // motor's position among its texts.
            GuiGraphics tooltip = new GuiGraphics(640, 360);
            tooltip.renderTooltip(Minecraft.getInstance().font, key, 10, 10);
            assertTrue(tooltip.texts.stream().anyMatch(t -> t.text().equals("Paired to the motor at 0, 70, 0")));

            ServerPlayer alex = host.join("Alex");
            // A player who did not install the shutter is refused, and the stack is left with no
            // binding.
            ItemStack other = pair(alex, new ItemStack(GeneratedMod.SHUTTER_REMOTE.get()));
            assertEquals("Only the shutter's owner can do that.", last(alex));
            assertNull(ShutterControlItem.binding(other));
        }
    }

    @Test
    void sh8_remoteTogglesStopsAndHasARange() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = site(host, false);
            ServerLevel level = host.level();
            install(p, 1);
            p.setItemInHand(InteractionHand.MAIN_HAND, pair(p, new ItemStack(GeneratedMod.SHUTTER_REMOTE.get())));
            // The player stands 19.5 blocks north of the motor, inside the remote's range; using
            // it in the air starts the shutter moving.
            p.teleportTo(0.5, 70, -19.5);
            p.gameMode.useItem(InteractionHand.MAIN_HAND);
            host.tick(8);
            // A sneak-use stops the curtain partway, and 40 more ticks must leave the column where
            // it was.
            p.setShiftKeyDown(true);
            p.gameMode.useItem(InteractionHand.MAIN_HAND);
            p.setShiftKeyDown(false);
            int stopped = shut(level);
            host.tick(40);
            assertTrue(stopped > 0 && stopped < 16, "stopped at " + stopped);
            assertEquals(stopped, shut(level));

            // The player now stands 59.5 blocks away, beyond the 48-block range, so the remote is
            // refused.
            p.teleportTo(0.5, 70, -59.5);
            p.gameMode.useItem(InteractionHand.MAIN_HAND);
            assertEquals("The shutter is out of range (48 blocks).", last(p));
        }
    }

    @Test
    void sh9_keySwitchTurnsOnAndOffAndLocks() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = site(host, false);
            ServerLevel level = host.level();
            install(p, 1);
            ItemStack key = pair(p, new ItemStack(GeneratedMod.SHUTTER_KEY.get()));
            ItemStack remote = pair(p, new ItemStack(GeneratedMod.SHUTTER_REMOTE.get()));
            BlockPos at = keySwitch(host, p, key);
            assertEquals("Key switch on: the panel is unlocked.", last(p));
            assertTrue(level.getBlockState(at).getValue(ShutterWallBlock.ON));
            // An empty hand on the switch only shows how to use the key.
            click(p, ItemStack.EMPTY, at, Direction.WEST);
            assertEquals("Sneak-use an installed shutter motor to pair this key, then turn it in a key switch.", last(p));
            // While the switch is on, the motor can no longer be used by hand.
            click(p, ItemStack.EMPTY, M, Direction.SOUTH);
            assertEquals("This shutter is secured by a key switch.", last(p));

            // The paired remote still works with the switch on; after 8 ticks the curtain is
            // partway down.
            p.setItemInHand(InteractionHand.MAIN_HAND, remote);
            p.gameMode.useItem(InteractionHand.MAIN_HAND);
            host.tick(8);
            // Turning the key off locks the shutter where it is: it does not move for the next 40
            // ticks.
            click(p, key, at, Direction.WEST);
            assertEquals("Key switch off: the shutter is locked.", last(p));
            assertFalse(level.getBlockState(at).getValue(ShutterWallBlock.ON));
            int locked = shut(level);
            host.tick(40);
            assertTrue(locked > 0 && locked < 16, "locked at " + locked);
            assertEquals(locked, shut(level));
        }
    }

    @Test
    void sh10_wallPanelsByKeyAndByCable() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = site(host, false);
            ServerLevel level = host.level();
            install(p, 1);
            ItemStack key = pair(p, new ItemStack(GeneratedMod.SHUTTER_KEY.get()));
            BlockPos at = keySwitch(host, p, key);
            // Both panels are placed by clicking the north face of the block south of each spot.
            BlockPos keyed = new BlockPos(-2, 68, -2), cabled = new BlockPos(0, 68, -2);
            for (BlockPos panel : List.of(keyed, cabled)) {
                level.setBlockAndUpdate(panel.relative(Direction.SOUTH), Blocks.IRON_BLOCK.defaultBlockState());
                click(p, new ItemStack(GeneratedMod.SHUTTER_PANEL_ITEM.get()), panel.relative(Direction.SOUTH), Direction.NORTH);
            }
            // Cable blocks form a line from just above the cabled panel over to the block north of
            // the motor, linking that panel to the shutter without a key.
            for (BlockPos cable : List.of(cabled.above(), cabled.above(2), M.relative(Direction.NORTH)))
                level.setBlockAndUpdate(cable, GeneratedMod.SHUTTER_CABLE.get().defaultBlockState());
            click(p, key, keyed, Direction.NORTH);
            assertEquals("Panel paired with the shutter.", last(p));

            press(p, cabled, 0.3);
            host.tick(30);
            assertEquals(16, shut(level));
            press(p, keyed, 0.7);
            host.tick(30);
            assertEquals(0, shut(level));

            // Turning the switch off locks both panels: a press is refused with a hint, and the
            // shutter does not move.
            click(p, key, at, Direction.WEST);
            press(p, keyed, 0.3);
            assertEquals("Locked: stand inside and turn the key switch on.", last(p));
            host.tick(30);
            assertEquals(0, shut(level));
        }
    }

    @Test
    void sh11_breakingAPartRemovesAllAndOrphansGoAfterReload() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = site(host, false);
            ServerLevel level = host.level();
            install(p, 1);
            BlockPos at = keySwitch(host, p, pair(p, new ItemStack(GeneratedMod.SHUTTER_KEY.get())));
            // Breaking one curtain block clears the whole curtain and the motor row beside the
            // motor, and turns the key switch off.
            p.gameMode.destroyBlock(new BlockPos(0, 67, 0));
            for (int x = -1; x <= 1; x++) for (int y = 66; y <= 70; y++)
                if (x != 0 || y != 70) assertTrue(level.getBlockState(new BlockPos(x, y, 0)).isAir(), x + "," + y);
            assertFalse(level.getBlockState(at).getValue(ShutterWallBlock.ON));
            click(p, ItemStack.EMPTY, M, Direction.SOUTH);
            assertEquals("This motor has no shutter installed yet.", last(p));

            install(p, 1);
            // Marking column x = 1 as unloaded keeps the motor break from reaching it; the other
            // column is cleared and this one stays.
            for (int y = 66; y <= 70; y++) level.unloadedPositions.add(new BlockPos(1, y, 0));
            p.gameMode.destroyBlock(M);
            assertTrue(level.getBlockState(new BlockPos(-1, 66, 0)).isAir() && level.getBlockState(new BlockPos(-1, 70, 0)).isAir());
            assertTrue(level.getBlockState(new BlockPos(1, 66, 0)).is(GeneratedMod.SHUTTER_CURTAIN.get()));
            // After a restart and 25 ticks, the left-over column removes itself.
            host.restart();
            host.tick(25);
            for (int y = 66; y <= 70; y++) assertTrue(host.level().getBlockState(new BlockPos(1, y, 0)).isAir(), "y " + y);
        }
    }

    @Test
    void sh12_savesApertureAndSwitchAndDropsALayoutThatNoLongerFits() {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer p = site(host, true);
            install(p, 1);
            // Starts the close and lets 8 ticks pass, so the aperture saved below is part-way.
            click(p, ItemStack.EMPTY, M, Direction.SOUTH);
            host.tick(8);
            ItemStack key = pair(p, new ItemStack(GeneratedMod.SHUTTER_KEY.get()));
            BlockPos at = keySwitch(host, p, key);
            // Two ticks pass before the client-side block entity is read.
            host.tick(2);
            float aperture = ((ShutterData) Minecraft.getInstance().level.getBlockEntity(M)).visualOpening(1);
            assertTrue(aperture > 0 && aperture < 4, "aperture " + aperture);

            host.restart();
            p = host.play("Steve");
            // The exact aperture read before the restart must come back, and so must the switch
            // state checked below.
            assertEquals(aperture, ((ShutterData) Minecraft.getInstance().level.getBlockEntity(M)).visualOpening(1));
            click(p, ItemStack.EMPTY, M, Direction.SOUTH);
            assertEquals("This shutter is secured by a key switch.", last(p));
            // The new player object is put back where site() left the old one, in reach of the
            // switch.
            p.teleportTo(1.5, 67, -1.5);
            click(p, key, at, Direction.WEST);
            assertEquals("Key switch off: the shutter is locked.", last(p));

            // Turning the motor to face east means the saved layout no longer fits, so it is
            // dropped on the next load.
            host.level().setBlock(M, host.level().getBlockState(M).setValue(ShutterBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
            host.restart();
            p = host.join("Steve");
            click(p, ItemStack.EMPTY, M, Direction.SOUTH);
            assertEquals("This motor has no shutter installed yet.", last(p));
            // The dropped layout takes its link along: the old parts remove themselves and a new install fits.
            host.tick(21);
            // No shutter part except the motor may still hold a ShutterData in the old doorway.
            for (int y = 66; y <= 70; y++) for (int x = -1; x <= 1; x++)
                assertFalse(host.level().getBlockEntity(new BlockPos(x, y, 0)) instanceof ShutterData && !M.equals(new BlockPos(x, y, 0)));
            // Once the motor faces south again, a fresh install in the same opening works.
            host.level().setBlock(M, host.level().getBlockState(M).setValue(ShutterBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);
            install(p, 1);
            assertEquals("Shutter installed: 3 wide, 4 high, 1 deep.", last(p));
        }
    }
}
