/*
 * Drives the elevator end to end through a simulated client, the way a player would. Each test
 * starts a TestHost in a fresh temporary directory, joins one player and places a south-facing
 * console. After that it acts only through aiming, the client's use and destroy calls, key presses
 * and clicks on screen widgets found by label. Higher helpers are built from lower ones: look and
 * use aim and act, press finds a cabin panel key, and type, click and stop fill the console form
 * that setup submits. Almost every action ends with a host tick so server replies arrive before
 * the next assertion. Results are read from the last chat message, the screen text, the cabin
 * entity and block entities. host and alex are per-test fields set by start, so every helper needs
 * start to run first.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import cn.dordarel.em.ElevatorStops.Stop;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EL1–EL14 and D5's mistake: the elevator set up, linked, ridden and saved through Alex's clicks and screens. */
class ElevatorJobsTest {
    /**
     * Shared client; screens, game mode and input all go through it, so the tests exercise the
     * client-side path rather than calling server handlers directly.
     */
    private static final Minecraft MC = Minecraft.getInstance();
    // The console hangs on a wall facing south; the cabin starts at START facing north, its landings at z 3.
    private static final BlockPos CONSOLE = new BlockPos(1, 65, 1), START = new BlockPos(0, 64, 5);
    private static final int BACK_WALL = 34, FLOOR = 10; // tile indices: back wall at y 65, floor at x 0, z 6
    /**
     * A fresh directory per test keeps saved worlds apart; el14's restart reloads the world from
     * it.
     */
    @TempDir Path dir;
    private TestHost host;
    private ServerPlayer alex;

    /**
     * Order matters: the host must exist before the player joins and before level() can be used.
     * Flag 3 on setBlock notifies neighbours and clients. The player is left south of the console
     * at z 2.5, where useConsole can reach it. The host is returned so each test can close it with
     * try-with-resources.
     */
    private TestHost start() {
        host = new TestHost(dir);
        alex = host.play("Alex");
        level().setBlock(CONSOLE, GeneratedMod.ELEVATOR_CONSOLE.get().defaultBlockState()
                .setValue(ElevatorConsole.FACING, Direction.SOUTH), 3);
        stand(1.5, 64, 2.5);
        return host;
    }

    private ServerLevel level() { return host.level(); }
    /**
     * Reads the newest chat line; with no messages yet, getLast throws rather than returning null.
     */
    private String said() { return alex.messages.getLast().text().getString(); }
    private void stand(double x, double y, double z) { alex.teleportTo(x, y, z); host.tick(1); }
    private void sneak(boolean on) { alex.setShiftKeyDown(on); host.tick(1); }
    private void hold(ItemStack stack) { alex.setItemInHand(InteractionHand.MAIN_HAND, stack); host.tick(1); }

    /**
     * Converts a target point into Minecraft yaw and pitch, where yaw 0 faces +z. Example: a
     * target due east (dx 1, dz 0) gives atan2(1, 0) = 90°, so yaw -90. A target above the eyes
     * gives negative pitch. The tick sends the new rotation before the next use.
     */
    private void look(Vec3 at) {
        Vec3 d = at.subtract(alex.getEyePosition());
        alex.setYRot((float) -Math.toDegrees(Math.atan2(d.x, d.z)));
        alex.setXRot((float) -Math.toDegrees(Math.asin(d.y / d.length())));
        host.tick(1);
    }

    // The client's use key on a block face, then one tick for the payloads.
    private void use(BlockPos pos, Direction face, Vec3 at) {
        // Goes through the client's game mode, so the click follows the same route to the server
        // as a real right-click on that face.
        MC.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(at, face, pos, false));
        host.tick(1);
    }

    private void useTop(BlockPos pos) { use(pos, Direction.UP, Vec3.atCenterOf(pos).add(0, 0.5, 0)); }
    private void useConsole() { use(CONSOLE, Direction.SOUTH, new Vec3(1.5, 65.5, 1.1)); }
    /**
     * Uses the held item with no block hit; the cabin panel, tile painting and the decor screen
     * respond to where the player is looking, which is why callers look first.
     */
    private void useAir() { MC.gameMode.useItem(InteractionHand.MAIN_HAND); host.tick(1); }

    // Looks at a key of the cabin panel (a stop's y or ElevatorPanel.OPEN/CLOSE) and presses use.
    private void press(ElevatorCabin cabin, int code) {
        // Keys come from the MODERN layout for the cabin's current stops, so a stop code only
        // exists once that stop is configured; orElseThrow fails the test otherwise. The key's hit
        // box is local to the cabin, so it goes through localBox and is moved to the cabin's
        // position before its centre is aimed at.
        var key = ElevatorPanel.MODERN.keys(cabin.stops()).stream().filter(k -> k.code() == code).findFirst().orElseThrow();
        look(cabin.localBox(ElevatorPanel.MODERN.hitBox(key)).move(cabin.position()).getCenter());
        useAir();
    }

    /**
     * Needs an open screen, and every renderable is cast to AbstractWidget, so a non-widget
     * renderable would throw. Labels must match exactly; a missing label fails with the label as
     * its message.
     */
    private static AbstractWidget widget(String label) {
        return MC.screen.renderables.stream().map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow(() -> new AssertionError(label));
    }

    /**
     * Clicks the widget's centre with button 0, the left button.
     */
    private static void click(AbstractWidget w) { MC.mouseClick(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0); }
    private static void click(String label) { click(widget(label)); }
    /**
     * Focuses the field, then sends GLFW key 65 (A) with modifier 2 (Control) to select all, so
     * the typed text replaces what the field held.
     */
    private static void type(String field, String text) { click(field); MC.keyPress(65, 2); MC.typeText(text); }
    private static boolean shows(String text) { return TestHost.screenText().contains(text); }

    /**
     * Typing a Y that already exists and pressing Add/Rename renames that stop; el2 turns 70 into
     * "Lobby" this way.
     */
    private static void stop(int y, String name) {
        type("Stop Y", Integer.toString(y));
        type("Stop Name", name);
        click("Add/Rename");
    }

    // Opens the new console's setup, types the start and the stops 64 "1F", 70 "2F", and installs.
    private void setup(int startY) {
        useConsole();
        type("X", "0");
        type("Y", Integer.toString(startY));
        type("Z", "5");
        stop(64, "1F");
        stop(70, "2F");
        click("Install");
        host.tick(2);
    }

    private ElevatorCabin install(int startY) {
        setup(startY);
        return cabin();
    }

    /**
     * The box is START inflated by 4 horizontally and 30 vertically, so the cabin is found at any
     * of the tested floors. It returns null when no cabin exists, which the refusal tests assert.
     */
    private ElevatorCabin cabin() {
        return level().getEntitiesOfClass(ElevatorCabin.class, new AABB(START).inflate(4, 30, 4)).stream().findFirst().orElse(null);
    }

    /**
     * Stops once the cabin is at floor y with its doors not closed, or after limit ticks. It
     * asserts nothing, so callers check position and doors afterwards.
     */
    private void tickUntil(ElevatorCabin cabin, int y, int limit) {
        for (int i = 0; i < limit && (cabin.floor() != y || cabin.closed()); i++) host.tick(1);
    }

    // Places a landing door at height y, x offset dx, from (0.5, y, 0.5) looking south at the marble below it.
    private void placeDoor(int y, int dx) {
        level().setBlock(new BlockPos(dx, y - 1, 3), GeneratedMod.ELEVATOR_MARBLE.get().defaultBlockState(), 3);
        stand(dx + 0.5, y, 0.5);
        look(new Vec3(dx + 0.5, y, 3.5));
        hold(new ItemStack(GeneratedMod.ELEVATOR_LANDING_ITEM.get()));
        useTop(new BlockPos(dx, y - 1, 3));
    }

    /**
     * Using the linker on the console selects it; later linker uses on doors and call buttons link
     * to that console.
     */
    private void selectConsole() {
        stand(1.5, 64, 2.5);
        hold(new ItemStack(GeneratedMod.ELEVATOR_LINKER.get()));
        useConsole();
    }

    /**
     * Clicks the north face one block above y, which is the door's middle row.
     */
    private void useDoor(int y, int dx) { use(new BlockPos(dx, y + 1, 3), Direction.NORTH, new Vec3(dx + 0.5, y + 1.5, 3.5)); }

    // With the console selected, links the call button at (2, y, 3) through the picker's stop button.
    private ElevatorControls linkCall(int y, String stop) {
        level().setBlock(new BlockPos(2, y, 3), GeneratedMod.ELEVATOR_CALL.get().defaultBlockState(), 3);
        stand(2.5, y, 1.5);
        use(new BlockPos(2, y, 3), Direction.NORTH, new Vec3(2.5, y + 0.5, 3.92));
        host.tick(1);
        click("• " + stop);
        host.tick(1);
        return (ElevatorControls) level().getBlockEntity(new BlockPos(2, y, 3));
    }

    /**
     * The hand is emptied so the use presses the button rather than acting as a linker. keyY picks
     * the height on the face that is clicked.
     */
    private void pressHall(int y, double keyY) {
        hold(ItemStack.EMPTY);
        use(new BlockPos(2, y, 3), Direction.NORTH, new Vec3(2.5, y + keyY, 3.917));
    }

    /**
     * After installing, the screen closes and the cabin sits at the centre of START's block,
     * facing north toward the landings.
     */
    @Test
    void el1_installsCabin() {
        try (TestHost h = start()) {
            ElevatorCabin cabin = install(64);
            assertEquals("Elevator saved with 2 stops.", said());
            assertNull(MC.screen);
            assertEquals(new Vec3(0.5, 64, 5.5), cabin.position());
            assertEquals(List.of(new Stop(64, "1F"), new Stop(70, "2F")), cabin.stops());
            assertEquals(Direction.NORTH, cabin.facing());
        }
    }

    /**
     * Reopening the console keeps the existing stops. Stops are listed by height, not in the order
     * they were added: 3F was added before the rename but comes last.
     */
    @Test
    void el2_editsStops() {
        try (TestHost h = start()) {
            ElevatorCabin cabin = install(64);
            useConsole();
            stop(76, "3F");
            stop(70, "Lobby");
            click("Save");
            host.tick(2);
            assertEquals("Elevator saved with 3 stops.", said());
            assertEquals(List.of(new Stop(64, "1F"), new Stop(70, "Lobby"), new Stop(76, "3F")), cabin.stops());
            assertEquals(5, ElevatorPanel.MODERN.keys(cabin.stops()).size()); // open, close and three stops
        }
    }

    /**
     * Sneaking with the linker on a block's top marks the point above it, so y 63 becomes 64. The
     * import button shows the mark count, and missing names default to "Y n". The cabin starting
     * at floor 70 shows that the last mark became the start.
     */
    @Test
    void el3_importsMarkedHeights() {
        try (TestHost h = start()) {
            hold(new ItemStack(GeneratedMod.ELEVATOR_LINKER.get()));
            sneak(true);
            useTop(new BlockPos(0, 63, 5));
            assertEquals("Marked 0, 64, 5.", said());
            useTop(new BlockPos(0, 69, 5));
            sneak(false);
            useConsole();
            click("Import Marks (2)");
            click("Use Marked Point");
            click("Install");
            host.tick(2);
            assertEquals("Elevator saved with 2 stops.", said());
            assertEquals(List.of(new Stop(64, "Y 64"), new Stop(70, "Y 70")), cabin().stops());
            assertEquals(70, cabin().floor());
        }
    }

    /**
     * The counter starts at 22, the ticks since the first press: 20 waited plus the look and use
     * ticks of the second press. A press during a trip queues its stop instead of replacing the
     * trip. The rider is carried to exactly y 70, and the doors reopen one tick after arrival.
     */
    @Test
    void el4_ridesToAStop() {
        try (TestHost h = start()) {
            ElevatorCabin cabin = install(64);
            stand(1.2, 64, 5.2);
            press(cabin, 70);
            assertEquals("Going to 2F.", said());
            host.tick(20);
            press(cabin, 64);
            assertEquals("1F added to the queue.", said());
            int ticks = 22;
            for (; ticks < 100 && cabin.floor() != 70; ticks++) host.tick(1);
            assertTrue(ticks >= 58 && ticks <= 62, "arrived after " + ticks); // 10 ticks closing, 48 moving
            assertEquals(70, alex.getY(), 1e-6);
            host.tick(1);
            assertFalse(cabin.closed());
        }
    }

    /**
     * After the door at 64 is linked, closing or opening the cabin doors moves the landing door
     * too; 8 ticks are enough for both to finish, with openness 0 closed and 1 open.
     */
    @Test
    void el5_panelDoorsAndLanding() {
        try (TestHost h = start()) {
            ElevatorCabin cabin = install(64);
            placeDoor(64, 0);
            selectConsole();
            stand(0.5, 64, 1.5);
            useDoor(64, 0);
            ElevatorLandingData landing = ElevatorLandingDoor.at(level(), new BlockPos(0, 64, 3));
            stand(1.2, 64, 5.2);
            hold(ItemStack.EMPTY);
            press(cabin, ElevatorPanel.CLOSE);
            host.tick(8);
            assertTrue(cabin.closed());
            assertEquals(0, landing.openness(0), 1e-6);
            press(cabin, ElevatorPanel.OPEN);
            host.tick(8);
            assertFalse(cabin.closed());
            assertEquals(1, landing.openness(0), 1e-6);
        }
    }

    /**
     * The door fills a 3 by 3 block area, x -1 to 1 and y 64 to 66, and each block stores its part
     * index. Breaking one corner part clears all nine.
     */
    @Test
    void el6_placesAndBreaksLandingDoor() {
        try (TestHost h = start()) {
            placeDoor(64, 0);
            for (int part = 0; part < 9; part++) {
                BlockPos pos = ElevatorLandingDoor.part(new BlockPos(0, 64, 3), Direction.NORTH, part);
                assertEquals(part, level().getBlockState(pos).getValue(ElevatorLandingDoor.PART), pos.toString());
                assertTrue(pos.getX() >= -1 && pos.getX() <= 1 && pos.getY() >= 64 && pos.getY() <= 66);
            }
            MC.gameMode.destroyBlock(new BlockPos(1, 66, 3));
            host.tick(1);
            for (int part = 0; part < 9; part++)
                assertTrue(level().getBlockState(ElevatorLandingDoor.part(new BlockPos(0, 64, 3), Direction.NORTH, part)).isAir());
        }
    }

    /**
     * Linking a door at a height that is not yet a stop adds that stop with a default name.
     * Sneak-using the door unlinks it and also drops the stop it added, leaving two.
     */
    @Test
    void el7_linksLandingDoors() {
        try (TestHost h = start()) {
            ElevatorCabin cabin = install(64);
            placeDoor(70, 0);
            placeDoor(76, 0);
            selectConsole();
            assertEquals("Elevator selected. Use the linker on a call button or landing door.", said());
            stand(0.5, 70, 1.5);
            useDoor(70, 0);
            assertEquals("Landing door linked to 2F.", said());
            stand(0.5, 76, 1.5);
            useDoor(76, 0);
            assertEquals("Landing door linked to Y 76.", said());
            assertEquals(new Stop(76, "Y 76"), cabin.stops().getLast());
            sneak(true);
            useDoor(76, 0);
            assertEquals("Landing door unlinked.", said());
            assertEquals(2, cabin.stops().size());
        }
    }

    /**
     * The picker closes after the choice, and the button stores the stop height and the console's
     * position.
     */
    @Test
    void el8_linksCallButton() {
        try (TestHost h = start()) {
            install(64);
            selectConsole();
            ElevatorControls call = linkCall(70, "2F");
            assertEquals("Call button linked to 2F.", said());
            assertNull(MC.screen);
            assertEquals(70, call.callY);
            assertEquals(CONSOLE, call.controller);
        }
    }

    /**
     * The cabin starts at 2F and is called from 1F. The hall state is read from the client level,
     * so the assertion also covers what reached the client.
     */
    @Test
    void el9_callsTheCabinDown() {
        try (TestHost h = start()) {
            ElevatorCabin cabin = install(70);
            selectConsole();
            linkCall(64, "1F");
            pressHall(64, 0.478);
            host.tick(20);
            var shown = ((ElevatorControls) MC.level.getBlockEntity(new BlockPos(2, 64, 3))).hall;
            // Coming down from 2F; only ▲ is offered at the bottom stop (▼ grey), and it is lit.
            assertEquals(new ElevatorControls.Hall("2F", -1, ElevatorHallPanel.UP, ElevatorHallPanel.UP), shown);
            tickUntil(cabin, 64, 80);
            assertEquals(64, cabin.getY(), 1e-6);
            assertFalse(cabin.closed());
        }
    }

    /**
     * Sneak-use with a plain full block paints the tile under the crosshair: z 6.95 aims at the
     * back wall, and the point near y 63.9 aims at the floor. An empty hand at the same aim resets
     * the floor tile, after which finish reports null.
     */
    @Test
    void el10_paintsTiles() {
        try (TestHost h = start()) {
            ElevatorCabin cabin = install(64);
            stand(0.5, 64, 5.5);
            sneak(true);
            hold(new ItemStack(GeneratedMod.ELEVATOR_MARBLE_ITEM.get()));
            look(new Vec3(0.5, 65.5, 6.95));
            useAir();
            assertTrue(said().startsWith("Tile finished with"), said());
            assertEquals(GeneratedMod.ELEVATOR_MARBLE.get().defaultBlockState(), cabin.finish(BACK_WALL));
            hold(new ItemStack(Blocks.BIRCH_PLANKS));
            look(new Vec3(0.8, 63.9, 6.2));
            useAir();
            assertEquals(Blocks.BIRCH_PLANKS.defaultBlockState(), cabin.finish(FLOOR));
            hold(ItemStack.EMPTY);
            useAir();
            assertEquals("Tile reset to its default finish.", said());
            assertNull(cabin.finish(FLOOR));
        }
    }

    /**
     * The first five renderables are the decor modules, and each click cycles one module a step.
     * Apply saves all choices at once, and the floor module's choice shows up as a finish on the
     * floor tile.
     */
    @Test
    void el11_appliesDecorPresets() {
        try (TestHost h = start()) {
            ElevatorCabin cabin = install(64);
            stand(1.2, 64, 5.2);
            sneak(true);
            look(new Vec3(1.625, 65.5, 4.3));
            useAir();
            host.tick(1);
            assertInstanceOf(ElevatorDecorScreen.class, MC.screen);
            int[] clicks = {2, 4, 0, 3, 0}; // walls dark, door glass, floor warm
            for (int module = 0; module < clicks.length; module++)
                for (int i = 0; i < clicks[module]; i++) click((AbstractWidget) MC.screen.renderables.get(module));
            click("Apply");
            host.tick(1);
            assertEquals("Cabin decor saved.", said());
            assertEquals(2050 | 3 << 6, cabin.decorStyles()); // 2050: dark walls and a glass door
            assertEquals(Blocks.SPRUCE_PLANKS.defaultBlockState(), cabin.finish(FLOOR));
        }
    }

    /**
     * The cabin adds a collision box from y 63.8 to 64 under the player, a floor slab the player
     * stands on. At z 1.5, outside the cabin, there is neither a floor nor the lit room.
     */
    @Test
    void el12_standsAndCollidesInside() {
        try (TestHost h = start()) {
            install(64);
            stand(0.5, 64, 5.5);
            assertTrue(ElevatorCabin.hasCabinFloor(alex));
            assertTrue(ElevatorCabin.hasCabinFloorBelow(alex, 0.3, 0.3, 0.55));
            assertTrue(ElevatorCabin.isInsideLitRoom(alex));
            var shapes = ElevatorCabin.addCollisions(level(), alex, alex.getBoundingBox().expandTowards(0, -0.5, 0), List.of());
            assertTrue(shapes.stream().anyMatch(s -> s.bounds().maxY == 64 && s.bounds().minY == 63.8), shapes.toString());
            stand(0.5, 64, 1.5);
            assertFalse(ElevatorCabin.hasCabinFloor(alex));
            assertFalse(ElevatorCabin.isInsideLitRoom(alex));
        }
    }

    /**
     * Stepping into the closing doors reopens them and keeps the cabin at 64 while the trip to 2F
     * stays queued. Breaking the middle part of the 76 landing door removes the stop that door
     * added within 20 ticks. Once the player leaves the doorway the queued trip runs, and breaking
     * the console removes the cabin.
     */
    @Test
    void el13_cabinUpkeep() {
        try (TestHost h = start()) {
            ElevatorCabin cabin = install(64);
            stand(1.2, 64, 5.2);
            press(cabin, 70);
            assertEquals("Going to 2F.", said());
            stand(0.5, 64, 4.1); // steps into the closing doors
            assertFalse(cabin.closed());
            assertEquals(64, cabin.destination());
            placeDoor(76, 0);
            selectConsole();
            stand(0.5, 76, 1.5);
            useDoor(76, 0);
            assertEquals(76, cabin.stops().getLast().y());
            MC.gameMode.destroyBlock(new BlockPos(0, 77, 3));
            host.tick(20);
            assertEquals(List.of(64, 70), cabin.stops().stream().map(Stop::y).toList());
            stand(1.5, 64, 2.5);
            tickUntil(cabin, 70, 80); // the queued trip, once the doorway is clear
            assertEquals(70, cabin.getY(), 1e-6);
            assertFalse(cabin.closed());
            MC.gameMode.destroyBlock(CONSOLE);
            host.tick(2);
            assertTrue(cabin.isRemoved());
        }
    }

    /**
     * After 20 ticks the cabin is between floors. After the restart the old entity is gone, so the
     * cabin is fetched again. It finishes the trip, keeps its painted back wall, and the linked
     * landing door at 70 still opens.
     */
    @Test
    void el14_tripResumesAfterRestart() {
        try (TestHost h = start()) {
            ElevatorCabin cabin = install(64);
            placeDoor(70, 0);
            selectConsole();
            stand(0.5, 70, 1.5);
            useDoor(70, 0);
            stand(0.5, 64, 5.5);
            sneak(true);
            hold(new ItemStack(GeneratedMod.ELEVATOR_MARBLE_ITEM.get()));
            look(new Vec3(0.5, 65.5, 6.95));
            useAir();
            sneak(false);
            press(cabin, 70);
            host.tick(20);
            assertTrue(cabin.getY() > 64 && cabin.getY() < 70);
            h.restart();
            ElevatorCabin loaded = cabin();
            tickUntil(loaded, 70, 80);
            assertEquals(70, loaded.getY(), 1e-6);
            assertFalse(loaded.closed());
            assertEquals(GeneratedMod.ELEVATOR_MARBLE.get().defaultBlockState(), loaded.finish(BACK_WALL));
            h.tick(8);
            assertEquals(1, ElevatorLandingDoor.at(level(), new BlockPos(0, 70, 3)).openness(0), 1e-6);
        }
    }

    /**
     * A start height that is not a stop, or a shaft beam inside the shaft, is refused on screen
     * and no cabin appears. Key 256 (Escape) closes the screen before retrying. Once the cabin
     * rests at 70, deleting 2F is refused. The loop marks 25 heights, and only the 25th is
     * refused.
     */
    @Test
    void setupRefusals_el1_d5_el2_el3() {
        try (TestHost h = start()) {
            setup(65);
            assertTrue(shows("The start height must be one of the stops."));
            host.tick(2);
            assertNull(cabin());
            MC.keyPress(256, 0); // Esc
            level().setBlock(new BlockPos(1, 66, 6), GeneratedMod.ELEVATOR_SHAFT_BEAM.get().defaultBlockState(), 3);
            setup(64);
            assertTrue(shows("The shaft is blocked at 1, 66, 6."));
            assertNull(cabin());
            MC.keyPress(256, 0); // Esc
            level().removeBlock(new BlockPos(1, 66, 6), false);
            ElevatorCabin cabin = install(64);
            stand(1.2, 64, 5.2);
            press(cabin, 70);
            tickUntil(cabin, 70, 80);
            stand(1.5, 64, 2.5);
            useConsole();
            click("2F");
            click("Delete");
            click("Save");
            host.tick(2);
            assertTrue(shows("The cabin's current floor must stay a stop."));
            MC.keyPress(256, 0); // Esc
            hold(new ItemStack(GeneratedMod.ELEVATOR_LINKER.get()));
            sneak(true);
            for (int y = 0; y <= 24; y++) useTop(new BlockPos(5, y, 5));
            assertEquals("At most 24 heights can be marked.", said());
        }
    }

    /**
     * Marble at (1, 65, 3) takes one of the door's nine cells, so placement is refused. The door
     * at dx 1 can be placed, but with no console selected the linker is refused on it and on the
     * call button, and an unlinked call button refuses presses. After selecting, the off-axis door
     * is still refused.
     */
    @Test
    void linkRefusals_el6_el7_el8_el9() {
        try (TestHost h = start()) {
            install(64);
            level().setBlock(new BlockPos(1, 65, 3), GeneratedMod.ELEVATOR_MARBLE.get().defaultBlockState(), 3);
            placeDoor(64, 0);
            assertEquals("The landing door needs a free 3 by 3 space.", said());
            level().removeBlock(new BlockPos(1, 65, 3), false);
            placeDoor(70, 1);
            hold(new ItemStack(GeneratedMod.ELEVATOR_LINKER.get()));
            stand(1.5, 70, 1.5);
            useDoor(70, 1);
            assertEquals("Select an elevator console with the linker first.", said());
            level().setBlock(new BlockPos(2, 64, 3), GeneratedMod.ELEVATOR_CALL.get().defaultBlockState(), 3);
            stand(2.5, 64, 1.5);
            use(new BlockPos(2, 64, 3), Direction.NORTH, new Vec3(2.5, 64.5, 3.92));
            assertEquals("Select an elevator console with the linker first.", said());
            pressHall(64, 0.478);
            assertEquals("This call button is not linked. Use an Elevator Linker.", said());
            selectConsole();
            stand(1.5, 70, 1.5);
            useDoor(70, 1);
            assertEquals("The landing door must be complete, face the cabin and stand two blocks in front of the shaft.", said());
        }
    }

    /**
     * Pressing the current floor, painting with a block that is not plain and full, decorating
     * with closed doors, and opening the doors mid-trip each give their own refusal message.
     */
    @Test
    void cabinRefusals_el4_el5_el10_el11() {
        try (TestHost h = start()) {
            ElevatorCabin cabin = install(64);
            stand(1.2, 64, 5.2);
            press(cabin, 64);
            assertEquals("Already at 1F.", said());
            sneak(true);
            hold(new ItemStack(GeneratedMod.ELEVATOR_CONSOLE_ITEM.get()));
            look(new Vec3(0.5, 65.5, 6.95));
            useAir();
            assertEquals("Only plain full blocks can finish a tile.", said());
            sneak(false);
            hold(ItemStack.EMPTY);
            press(cabin, ElevatorPanel.CLOSE);
            sneak(true);
            look(new Vec3(1.625, 65.5, 4.3));
            useAir();
            assertEquals("Open the cabin doors to decorate it.", said());
            sneak(false);
            press(cabin, 70);
            host.tick(20);
            press(cabin, ElevatorPanel.OPEN);
            assertEquals("The doors cannot be used while the cabin is moving.", said());
        }
    }
}
