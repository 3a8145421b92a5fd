/*
 * Tests the parcel locker and the parcels app of the phone. Players join on the server south of C,
 * facing north; play makes one of them the client player and ticks so packets and screens arrive.
 * open, click, cell, send and claim press fixed points of the locker screen inside a 640×360 GUI,
 * so moving the screen's widgets breaks these helpers. seed writes parcels straight into
 * ParcelLockerData without using the screen. Each test owns a TestHost in the temp directory, and
 * p8 uses two hosts in turn to cover saved players.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class ParcelLockerJobsTest {
    /**
     * Centre cell of the locker; its base block goes at C.below().
     */
    static final BlockPos C = new BlockPos(0, 64, 0);
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Plain items used as parcel contents and as inventory filler.
     */
    static final Item LOGS = Blocks.SPRUCE_PLANKS.asItem(), STONE = Blocks.POLISHED_ANDESITE.asItem(), IRON = Blocks.IRON_BLOCK.asItem();
    @TempDir Path dir;

    /** Joins on the server, standing 3 blocks south of (0,64,0) looking north. */
    static ServerPlayer join(TestHost h, String name) {
        ServerPlayer p = h.join(name);
        // Yaw 180 faces north, so the locker is placed facing south, toward the player, as p1
        // asserts.
        p.setYRot(180);
        p.teleportTo(0.5, 64, 3);
        return p;
    }
    /**
     * The client follows this player, and one tick delivers the packets sent on join.
     */
    static void play(TestHost h, ServerPlayer p) { MC.join(p); h.tick(1); }

    /**
     * Returns true only when the centre cell holds a locker part, so p1 can assert a refused
     * placement.
     */
    static boolean place(TestHost h, ServerPlayer p) {
        h.level().setBlock(C.below(), Blocks.POLISHED_ANDESITE.defaultBlockState(), 3);
        TestHost.useOnTop(p, new ItemStack(GeneratedMod.PARCEL_LOCKER_ITEM.get()), C.below());
        return h.level().getBlockState(C).is(GeneratedMod.PARCEL_LOCKER.get());
    }
    /** Right-clicks the locker's top-left part and lets the reply reach the client. */
    static void open(TestHost h, ServerPlayer p) {
        // Targets the top-left part at (-2, 66, 0) on its south face, with whatever the player
        // holds in the main hand.
        TestHost.useOn(p, p.getMainHandItem(), new BlockPos(-2, 66, 0), Direction.SOUTH, new Vec3(-1.5, 66.5, 0.9));
        h.tick(1);
    }
    /** A click on the locker screen, relative to its panel (306×221, centred in the 640×360 GUI). */
    static void click(int x, int y) { MC.mouseClick(167 + x, 69 + y, 0); }
    /**
     * The grid is 6 columns by 6 rows; (slot + 27) % 36 puts main-inventory slots 9 to 35 into
     * cells 0 to 26 and hotbar slots 0 to 8 into the last row, so slot 9 maps to (186, 76) and
     * slot 0 to cell 27, at (243, 132).
     */
    static void cell(int slot) { int i = (slot + 27) % 36; click(186 + i % 6 * 19, 76 + i / 6 * 14); }
    /**
     * Picks the inventory cell, presses the send button at (200, 186), then ticks so the reply
     * arrives.
     */
    static void send(TestHost h, int slot) { cell(slot); click(200, 186); h.tick(1); }
    static void claim(TestHost h) { click(260, 65); h.tick(1); }
    /** A tap on the phone at its own 270×440 coordinates (drawn at scale 0.75 from (409,15) in the 640×360 GUI). */
    static void tap(double x, double y) { MC.mouseClick(409 + x * .75, 15 + y * .75, 0); }
    static List<String> shown() { return TestHost.screenText(); }
    /**
     * Each parcel gets a fresh id, the given recipient, sender name Steve, the overworld, the
     * given locker position and one iron block.
     */
    static void seed(TestHost h, ServerPlayer to, int n, BlockPos at) {
        for (int i = 0; i < n; i++) ParcelLockerData.get(h.server).add(new ParcelLockerData.Parcel(UUID.randomUUID(), to.getUUID(), "Steve",
                "minecraft:overworld", at, new ItemStack(IRON)));
    }
    static ParcelLockerNetwork.State lastState(ServerPlayer p) {
        // Keeps the newest State packet sent to the player, and throws if none was sent.
        return (ParcelLockerNetwork.State) p.connection.sent.stream().filter(x -> x instanceof ParcelLockerNetwork.State).reduce((a, b) -> b).orElseThrow();
    }
    static Set<BlockPos> lockerBlocks(TestHost h) {
        Set<BlockPos> found = new HashSet<>();
        // Scans a 7×3×5 box around C, larger than the 5×3×1 locker, so stray parts outside it
        // would also be found.
        for (int x = -3; x <= 3; x++) for (int y = 63; y <= 67; y++) for (int z = -1; z <= 1; z++)
            if (h.level().getBlockState(new BlockPos(x, y, z)).is(GeneratedMod.PARCEL_LOCKER.get())) found.add(new BlockPos(x, y, z));
        return found;
    }
    /** Gives a phone whose first-run setup is done (reduced motion). */
    static void givePhone(TestHost h, ServerPlayer p) throws IOException {
        // Writes the phone's per-player settings file before the phone is used, so first-run setup
        // is skipped.
        Path players = Files.createDirectories(h.dir.resolve("game/config/generated_mod_phone_players"));
        Files.writeString(players.resolve(p.getUUID() + ".properties"), "reducedMotion=true\n");
        // Slot 8 is the last hotbar slot.
        p.getInventory().setItem(8, new ItemStack(GeneratedMod.PHONE.get()));
    }
    static List<String> notes() { return PhoneNotificationCenter.snapshot().stream().map(PhoneNotificationCenter.Note::body).toList(); }

    @Test
    void p1_placesFifteenParts() {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer steve = join(h, "Steve");
            h.level().setBlock(new BlockPos(-2, 66, 0), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            // The top-left cell is filled, so the whole placement is refused.
            assertFalse(place(h, steve));
            h.level().setBlock(new BlockPos(-2, 66, 0), Blocks.AIR.defaultBlockState(), 3);
            assertTrue(place(h, steve));
            Set<BlockPos> parts = lockerBlocks(h);
            // 15 parts form the 5 wide by 3 high front.
            assertEquals(15, parts.size());
            Set<Integer> ids = new HashSet<>();
            for (BlockPos pos : parts) {
                assertTrue(Math.abs(pos.getX()) <= 2 && pos.getY() >= 64 && pos.getY() <= 66 && pos.getZ() == 0, pos::toString);
                BlockState state = h.level().getBlockState(pos);
                assertEquals(Direction.SOUTH, state.getValue(ParcelLockerBlock.FACING));
                ids.add(state.getValue(ParcelLockerBlock.PART));
            }
            // Every part carries a distinct PART value.
            assertEquals(15, ids.size());
            assertEquals(8, h.level().getBlockState(C).getValue(ParcelLockerBlock.PART));
        }
    }

    @Test
    void p2_breakDropsOneItemUnlessParcelsWait() {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer steve = join(h, "Steve");
            place(h, steve);
            // Breaking one corner removes all 15 parts and drops exactly one locker item.
            assertTrue(steve.gameMode.destroyBlock(new BlockPos(2, 66, 0)));
            assertEquals(Set.of(), lockerBlocks(h));
            assertEquals(1, h.level().entityList.stream().filter(e -> e instanceof ItemEntity i && i.getItem().is(GeneratedMod.PARCEL_LOCKER_ITEM.get())).count());
            place(h, steve);
            join(h, "Alex");
            steve.getInventory().setItem(9, new ItemStack(LOGS, 16));
            play(h, steve);
            open(h, steve);
            // Selects the recipient row at (30, 65) before sending.
            click(30, 65);
            send(h, 9);
            // With a parcel waiting in the locker the break is refused, the locker stays whole and
            // the player gets the pending message.
            assertFalse(steve.gameMode.destroyBlock(new BlockPos(2, 66, 0)));
            assertEquals(15, lockerBlocks(h).size());
            assertEquals(Component.translatable("parcel_locker.break_pending"), steve.messages.getLast().text());
        }
    }

    @Test
    void p3_opensOnPickupOrSendTabOnlyWhenComplete() {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer steve = join(h, "Steve"), alex = join(h, "Alex");
            place(h, steve);
            // One parcel for the second player makes that player's screen open on the pickup tab.
            seed(h, alex, 1, C);
            play(h, alex);
            open(h, alex);
            assertTrue(shown().contains("Parcels to Pick Up") && shown().contains("From Steve"), shown()::toString);
            play(h, steve);
            open(h, steve);
            // The sender has nothing to pick up, so the send tab opens and lists the other player.
            assertTrue(shown().contains("Send a Parcel") && shown().contains("Alex"), shown()::toString);
            MC.setScreen(null);
            BlockPos corner = new BlockPos(2, 64, 0);
            // Turning one part to face north leaves the locker incomplete; opening it then shows
            // no screen and sends no packet.
            h.level().setBlock(corner, h.level().getBlockState(corner).setValue(ParcelLockerBlock.FACING, Direction.NORTH), 3);
            // Packet count before the click, so "no packet sent" can be checked.
            int sent = steve.connection.sent.size();
            open(h, steve);
            assertNull(MC.screen);
            assertEquals(sent, steve.connection.sent.size());
        }
    }

    @Test
    void p4_searchListsNamesByPrefix() {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer steve = join(h, "Steve");
            for (String name : List.of("alice", "Bob", "Alex")) join(h, name);
            place(h, steve);
            play(h, steve);
            open(h, steve);
            // Clicks the search field, types "al", then presses the search button.
            click(20, 45);
            MC.typeText("al");
            click(140, 45);
            h.tick(1);
            List<String> page = shown();
            // Both Alex and alice match "al" regardless of case, Alex is listed first, and Bob is
            // left out.
            assertTrue(page.indexOf("Alex") >= 0 && page.indexOf("Alex") < page.indexOf("alice") && !page.contains("Bob"), page::toString);
            click(20, 45);
            // End and then two backspaces clear "al"; Enter then submits the search without the
            // button.
            MC.keyPress(GLFW.GLFW_KEY_END, 0);
            MC.keyPress(GLFW.GLFW_KEY_BACKSPACE, 0);
            MC.keyPress(GLFW.GLFW_KEY_BACKSPACE, 0);
            MC.typeText("zz");
            MC.keyPress(GLFW.GLFW_KEY_ENTER, 0);
            h.tick(1);
            // The last packet the server received carries the query "zz".
            assertEquals("zz", ((ParcelLockerNetwork.Action) steve.connection.received.getLast()).query());
            assertTrue(shown().contains("No players found.") && !shown().contains("Alex") && !shown().contains("alice"), shown()::toString);
        }
    }

    @Test
    void p5_steveSendsAlexClaimsAndSeesNotice() {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer steve = join(h, "Steve"), alex = join(h, "Alex");
            place(h, steve);
            steve.getInventory().setItem(9, new ItemStack(LOGS, 16));
            play(h, steve);
            open(h, steve);
            click(30, 65);
            send(h, 9);
            // Sending moves the whole stack of 16 out of slot 9; the locker holds up to 10
            // parcels.
            assertTrue(shown().contains("Parcel sent.") && shown().contains("Used: 1 / 10"), shown()::toString);
            assertTrue(steve.getInventory().getItem(9).isEmpty());
            // The recipient is told in chat at once, and on joining the client the phone shows a
            // note.
            assertEquals(Component.translatable("parcel_locker.notice", 1), alex.messages.getLast().text());
            play(h, alex);
            assertEquals("有 1 件快递待取", notes().getFirst());
            open(h, alex);
            claim(h);
            assertTrue(shown().contains("Parcel claimed."), shown()::toString);
            // The whole claimed stack lands in the first free slot, and the refreshed state lists
            // no more parcels.
            assertTrue(ItemStack.matches(new ItemStack(LOGS, 16), alex.getInventory().getItem(0)));
            assertTrue(lastState(alex).entries().isEmpty());
        }
    }

    @Test
    void p5_sendRefusedForBadRecipientChangedSlotFullLockerOrInbox() {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer steve = join(h, "Steve"), alex = join(h, "Alex");
            place(h, steve);
            steve.getInventory().setItem(9, new ItemStack(LOGS, 16));
            play(h, steve);
            open(h, steve);
            // A raw SEND packet with the current token and a random recipient id that matches no
            // player is refused as an invalid recipient.
            PacketDistributor.sendToServer(new ParcelLockerNetwork.Action(ParcelLockerNetwork.SEND, lastState(steve).token(), UUID.randomUUID(), 9, ""));
            h.tick(1);
            assertEquals("parcel_locker.invalid_recipient", lastState(steve).status());
            open(h, steve);
            click(30, 65);
            // The stack changes after the screen opened, so the send is refused.
            steve.getInventory().getItem(9).shrink(1);
            send(h, 9);
            assertTrue(shown().contains("Choose a stack from your inventory."), shown()::toString);
            // Nine parcels here, then one more after opening, make 10 at C, which fills the
            // locker.
            seed(h, alex, 9, C);
            open(h, steve);
            click(30, 65);
            seed(h, alex, 1, C);
            send(h, 9);
            assertTrue(shown().contains("This locker is full."), shown()::toString);
            ParcelLockerData.get(h.server).inbox(alex.getUUID()).forEach(ParcelLockerData.get(h.server)::remove);
            // 128 parcels at another locker fill the recipient's box, so the send is refused even
            // at an empty locker.
            seed(h, alex, 128, new BlockPos(50, 64, 50));
            open(h, steve);
            click(30, 65);
            send(h, 9);
            assertTrue(shown().contains("The recipient's parcel box is full."), shown()::toString);
            // Only the one shrunk item is gone: none of the refused sends took any items.
            assertEquals(15, steve.getInventory().getItem(9).getCount());
        }
    }

    @Test
    void p6_claimFitsWholeStackOrNothing() {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer steve = join(h, "Steve"), alex = join(h, "Alex");
            place(h, steve);
            // The parcel holds 40 stone.
            ParcelLockerData.get(h.server).add(new ParcelLockerData.Parcel(UUID.randomUUID(), alex.getUUID(), "Steve", "minecraft:overworld", C, new ItemStack(STONE, 40)));
            // All 36 slots are filled; slot 3 holds 50 stone, leaving room for only 14 of 40, so
            // the claim is refused and slot 3 keeps 50.
            for (int i = 0; i < 36; i++) alex.getInventory().setItem(i, new ItemStack(i == 3 ? STONE : IRON, i == 3 ? 50 : 64));
            play(h, alex);
            open(h, alex);
            claim(h);
            assertTrue(shown().contains("Not enough room in your inventory."), shown()::toString);
            assertEquals(50, alex.getInventory().getItem(3).getCount());
            // With the other slots empty, the claim tops slot 3 up by 14 to 64 and puts the other
            // 26 in slot 0 (14 + 26 = 40).
            for (int i = 0; i < 36; i++) if (i != 3) alex.getInventory().setItem(i, ItemStack.EMPTY);
            claim(h);
            assertTrue(shown().contains("Parcel claimed."), shown()::toString);
            assertEquals(64, alex.getInventory().getItem(3).getCount());
            assertTrue(ItemStack.matches(new ItemStack(STONE, 26), alex.getInventory().getItem(0)));
        }
    }

    @Test
    void p7_parcelsAppPagesTheInbox() throws IOException {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer alex = join(h, "Alex");
            givePhone(h, alex);
            play(h, alex);
            // 13 parcels at 6 per page give 3 pages: 6, 6 and 1.
            seed(h, alex, 13, C);
            MC.keyPress(GLFW.GLFW_KEY_G, 0); h.tick(1);
            MC.keyPress(GLFW.GLFW_KEY_ENTER, 0); h.tick(1);
            tap(105, 215); h.tick(1); // 快递, 6th icon of the default home screen
            List<String> page = shown();
            assertTrue(page.contains("1 / 3") && page.contains("待取件 13"), page::toString);
            assertEquals(6, Collections.frequency(page, "寄件人 Steve"));
            assertTrue(page.contains("主世界  0, 64, 0"));
            // Two taps on the next-page button reach page 3, which holds the last parcel.
            tap(222, 386);
            tap(222, 386);
            assertTrue(shown().contains("3 / 3"));
            assertEquals(1, Collections.frequency(shown(), "寄件人 Steve"));
            ParcelLockerData.get(h.server).inbox(alex.getUUID()).forEach(ParcelLockerData.get(h.server)::remove);
            // The app shows the inbox it last loaded until refresh is tapped.
            tap(223, 53); h.tick(1); // 刷新
            assertTrue(shown().contains("暂无待取包裹"), shown()::toString);
        }
    }

    @Test
    void p8_loginNoticeCountsWaitingParcelsAndSavedPlayersAreKnown() throws IOException {
        // The first host only saves the player, who then leaves; deleting the parcel data leaves
        // the saved player file as the only record of the name.
        TestHost first = new TestHost(dir);
        ServerPlayer alex = join(first, "Alex");
        first.server.getPlayerList().leave(alex);
        first.close();
        Files.delete(dir.resolve("world/data/em_parcel_lockers.dat"));
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer steve = join(h, "Steve");
            place(h, steve);
            play(h, steve);
            open(h, steve);
            // The saved player is listed although they are offline and have never used a locker.
            assertTrue(shown().contains("Alex"), shown()::toString);
            // The old player object still carries the same UUID, so parcels can be seeded before
            // the player rejoins.
            seed(h, alex, 2, C);
            alex = join(h, "Alex");
            givePhone(h, alex);
            assertEquals(Component.translatable("parcel_locker.notice", 2), alex.messages.getLast().text());
            play(h, alex);
            assertEquals("有 2 件快递待取", notes().getFirst());
            ServerPlayer bob = join(h, "Bob");
            // A player with no parcels gets no chat notice, and the state reports a count of 0.
            assertTrue(bob.messages.isEmpty());
            assertEquals(0, lastState(bob).notification());
        }
    }

    @Test
    void p9_parcelsKeptOverRestart() {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer steve = join(h, "Steve");
            join(h, "Alex");
            place(h, steve);
            ItemStack sword = new ItemStack(GeneratedMod.PHONE.get());
            sword.set(DataComponents.CUSTOM_NAME, Component.literal("Excalibur"));
            // A renamed phone with custom data checks that item components survive the parcel
            // store.
            CustomData.update(DataComponents.CUSTOM_DATA, sword, tag -> tag.putInt("sharpness", 5));
            steve.getInventory().setItem(9, sword.copy());
            steve.getInventory().setItem(10, new ItemStack(LOGS, 16));
            play(h, steve);
            open(h, steve);
            click(30, 65);
            send(h, 9);
            send(h, 10);
            assertEquals("Used: 2 / 10", shown().stream().filter(t -> t.startsWith("Used")).findFirst().orElseThrow());
            // The restart reloads the parcels from disk, so the claims below read saved data.
            h.restart();
            ServerPlayer alex = join(h, "Alex");
            play(h, alex);
            open(h, alex);
            assertTrue(shown().contains("Excalibur ×1") && shown().contains("From Steve"), shown()::toString);
            claim(h);
            claim(h);
            // matches compares the item, the count and the components, so the name and the custom
            // data must survive.
            assertTrue(ItemStack.matches(sword, alex.getInventory().getItem(0)));
            assertTrue(ItemStack.matches(new ItemStack(LOGS, 16), alex.getInventory().getItem(1)));
        }
    }
}
