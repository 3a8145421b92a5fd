/*
 * End-to-end tests of the vending machine: each test starts a TestHost on its own temporary folder
 * and joins a player holding a phone, facing the machine. The test then places the six-cell
 * machine and drives the phone with simulated keys and clicks given in phone coordinates. It
 * checks the drawn text, the player's messages, the inventory and block states. The helpers chain
 * together: player sets up the files and position, place builds the machine, phone, scan and
 * wallet open the UI, buy picks a card and confirms, and collect right-clicks the tray. Every test
 * closes its host through try-with-resources.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class VendingJobsTest {
    /**
     * The lower cell where the machine is placed; its south face holds the tray that collect
     * clicks.
     */
    static final BlockPos BASE = new BlockPos(0, 64, 0);
    static final Minecraft MC = Minecraft.getInstance();
    // Snack names as the cards draw them (long ones are cut to fit).
    static final List<String> NAMES = List.of("Snowpeak Water", "Bamboo Water", "Comet Cola", "Sunburst Soda", "Orchard Tea", "Moon Chocolate",
            "Crispy Chips", "Seaweed Crackers", "Tide Lemon Soda", "Cloud Strawberry", "Honey Butter", "Bear Grape Gummies");
    /**
     * JUnit gives each test a new empty folder, so each TestHost starts on a fresh world and game
     * directory.
     */
    @TempDir Path dir;

    /**
     * Joins with a phone in hand, standing 2.5 blocks south of the machine looking at its QR. The phone's files are written
     * before the first tick (the settings file is read once per JVM): setup done, reduced motion, WeChat installed and first.
     */
    static ServerPlayer player(TestHost h, String name) throws IOException {
        ServerPlayer p = h.join(name);
        Path players = Files.createDirectories(h.dir.resolve("game/config/generated_mod_phone_players"));
        // The shared phone settings land in game/config, next to the per-player folder; they turn
        // WeChat on and set the number of home pages.
        Files.writeString(players.resolveSibling("generated_mod_phone.properties"), "wechatInstalled=true\nhomePages=9\n");
        Files.writeString(players.resolve(p.getUUID() + ".properties"), "reducedMotion=true\n");
        p.getInventory().setItem(0, new ItemStack(GeneratedMod.PHONE.get()));
        // Yaw 180 faces north (negative z), so from z 2.5 the player looks at the machine's south
        // side, where its QR is.
        p.setYRot(180);
        p.teleportTo(0.75, 64, 2.5);
        // The client joins before any tick, so the files above already exist when the phone first
        // reads them.
        MC.join(p);
        h.tick(1);
        return p;
    }

    /** A floor and the machine, placed looking north at (0,64,0). */
    static void place(TestHost h, ServerPlayer p) {
        // Flag 3 makes the floor update its neighbours and reach the client; the machine item is
        // then used on the floor's top face, so the machine sits at BASE.
        h.level().setBlock(BASE.below(), Blocks.POLISHED_ANDESITE.defaultBlockState(), 3);
        TestHost.useOnTop(p, new ItemStack(GeneratedMod.VENDING_ITEM.get()), BASE.below());
        // useOnTop left the vending item in the main hand; the phone goes back so that later taps
        // and tray clicks use it.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(GeneratedMod.PHONE.get()));
        h.tick(1);
    }

    /** A tap on the phone at its own 270×440 coordinates (drawn at scale 0.75 from (409,15) in the 640×360 GUI). */
    static void tap(double x, double y) { MC.mouseClick(409 + x * .75, 15 + y * .75, 0); }
    static void key(int key) { MC.keyPress(key, 0); }
    static List<String> shown() { return TestHost.screenText(); }

    /** G, Enter to unlock, WeChat icon, tab 我, then the wallet (x 73) or scan (x 197) card. */
    static void phone(TestHost h, int card) {
        key(GLFW.GLFW_KEY_G); h.tick(1);
        key(GLFW.GLFW_KEY_ENTER); h.tick(1);
        tap(45, 170); h.tick(1);
        tap(230, 400);
        tap(card, 320); h.tick(1);
    }
    static void scan(TestHost h) { phone(h, 197); }
    static void wallet(TestHost h) { phone(h, 73); }
    static void closePhone() { for (int i = 0; i < 4 && MC.screen != null; i++) key(GLFW.GLFW_KEY_ESCAPE); }
    /**
     * Cards sit in a two-column grid, 123 apart across and 62 apart down: card 5 is column 1, row
     * 2, tapped at (193, 294).
     */
    static void card(int i) { tap(70 + i % 2 * 123, 170 + i / 2 * 62); }
    /**
     * Scans, opens the card, taps the confirm button at (187, 260) and ticks once so the purchase
     * is handled before the caller checks it.
     */
    static void buy(TestHost h, int card) { scan(h); card(card); tap(187, 260); h.tick(1); }

    /** Right-clicks the tray and returns the action-bar reply. */
    static Component collect(ServerPlayer p) {
        // Hits the machine's south face low down, near its front (y 64.375, z 0.95), with whatever
        // the player already holds.
        TestHost.useOn(p, p.getMainHandItem(), BASE, Direction.SOUTH, new Vec3(0.5, 64.375, 0.95));
        // The reply is taken as the last message the player got, so it has to be read right after
        // the click.
        return p.messages.getLast().text();
    }
    /** The products whose cards are drawn. */
    static List<Integer> cards() {
        List<String> page = shown();
        // Matches by prefix because drawn names can be cut; the index into NAMES is the product
        // number.
        return java.util.stream.IntStream.range(0, 12).filter(i -> page.stream().anyMatch(t -> t.startsWith(NAMES.get(i)))).boxed().toList();
    }
    static Component msg(String key) { return Component.translatable(key); }
    static int count(ServerPlayer p, int product) {
        int n = 0;
        // Only the 36 main-inventory slots are counted.
        for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).is(GeneratedMod.snackItem(product))) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    @Test
    void v1_placesSixPartsWithFullStock() throws IOException {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer p = player(h, "Steve");
            // An iron block in one of the six cells (the top of column x -1) blocks the placement,
            // so BASE stays air; once it is removed, the same use succeeds.
            BlockPos top = new BlockPos(-1, 66, 0);
            h.level().setBlock(top, Blocks.IRON_BLOCK.defaultBlockState(), 3);
            place(h, p);
            assertTrue(h.level().getBlockState(BASE).isAir());
            h.level().setBlock(top, Blocks.AIR.defaultBlockState(), 3);
            place(h, p);
            for (int x = 0; x >= -1; x--)
                for (int y = 64; y <= 66; y++) {
                    var state = h.level().getBlockState(new BlockPos(x, y, 0));
                    assertTrue(state.is(GeneratedMod.VENDING.get()));
                    // Parts run 3, 4, 5 up column x 0 and 6, 7, 8 up column x -1; for example,
                    // (-1, 65) gives 3 + 3 + 1 = 7.
                    assertEquals(3 - 3 * x + y - 64, state.getValue(VendingBlock.PART));
                    assertEquals(Direction.SOUTH, state.getValue(VendingBlock.FACING));
                }
            VendingEntity machine = (VendingEntity) h.level().getBlockEntity(BASE);
            // Every product starts with 8 in stock at the current game time.
            for (int i = 0; i < 12; i++) assertEquals(8, machine.available(i, h.level().getGameTime()));
        }
    }

    @Test
    void v2_breakSpillsUnclaimedOrderForItsBuyer() throws IOException {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer p = player(h, "Steve");
            place(h, p);
            buy(h, 2);
            // Breaking one top cell must clear all six cells.
            p.gameMode.destroyBlock(new BlockPos(-1, 66, 0));
            for (int x = 0; x >= -1; x--) for (int y = 64; y <= 66; y++) assertTrue(h.level().getBlockState(new BlockPos(x, y, 0)).isAir());
            // The unclaimed cola (product 2) drops as an item at BASE, with its buyer as the
            // item's target.
            ItemEntity cola = h.level().entityList.stream().filter(e -> e instanceof ItemEntity i && i.getItem().is(GeneratedMod.snackItem(2)))
                    .map(e -> (ItemEntity) e).findFirst().orElseThrow();
            assertEquals(p.getUUID(), cola.getTarget());
            assertEquals(BASE, cola.blockPosition());
        }
    }

    @Test
    void v3_scanShowsShopAndNeedsTheQrInSight() throws IOException {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer p = player(h, "Steve");
            place(h, p);
            scan(h);
            List<String> page = shown();
            // A new wallet shows 20 coins; page one holds products 0 to 5, each with stock 8.
            assertTrue(page.contains("余额  20 游戏币") && page.contains("Comet Cola"), page::toString);
            assertEquals(List.of(0, 1, 2, 3, 4, 5), cards());
            assertEquals(6, Collections.frequency(page, "库存 8"));
            // (221, 347) turns to the next page of cards.
            tap(221, 347);
            assertEquals(List.of(6, 7, 8, 9, 10, 11), cards());
            assertEquals(6, Collections.frequency(shown(), "库存 8"));
            closePhone();
            // Yaw 0 faces south, away from the QR, so the next scan has to fail.
            p.setYRot(0);
            p.teleportTo(0.75, 64, 2.5);
            h.tick(1);
            scan(h);
            assertTrue(shown().contains("准星还没对准二维码"));
        }
    }

    @Test
    void v4_filterTabsAndSoldOutCard() throws IOException {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer p = player(h, "Steve");
            place(h, p);
            scan(h);
            // The first filter tab lists products 0 to 4 and 8 on page one, then 9 on page two;
            // the second tab, at (214, 124), lists 5, 6, 7, 10 and 11.
            tap(135, 124);
            assertEquals(List.of(0, 1, 2, 3, 4, 8), cards());
            tap(221, 347);
            assertEquals(List.of(9), cards());
            tap(214, 124);
            assertEquals(List.of(5, 6, 7, 10, 11), cards());
            closePhone();
            // Sell out Snowpeak Water (3 coins): top up once, then buy and collect 8.
            p.getInventory().setItem(1, new ItemStack(Items.EMERALD));
            wallet(h);
            // (135, 171) is the top-up button; one emerald raises the balance from 20 to 30.
            tap(135, 171); h.tick(1);
            closePhone();
            for (int i = 0; i < 8; i++) {
                buy(h, 0);
                // The 40 ticks let each order reach the tray before it is collected.
                h.tick(40);
                collect(p);
            }
            scan(h);
            // 30 minus 8 × 3 leaves 6 coins, and card 0 shows as sold out.
            assertTrue(shown().contains("已售罄") && shown().contains("余额  6 游戏币"), shown()::toString);
            card(0);
            // A sold-out card opens no payment confirmation, while card 1 still does.
            assertFalse(shown().contains("确认付款"));
            card(1);
            assertTrue(shown().contains("确认付款"));
        }
    }

    @Test
    void v5_buyChargesClosesPhoneAndNeedsBalance() throws IOException {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer p = player(h, "Steve");
            place(h, p);
            buy(h, 2);
            // A paid order closes the phone and sends vending.paid.
            assertNull(MC.screen);
            assertEquals(msg("vending.paid"), p.messages.getLast().text());
            buy(h, 5);
            scan(h);
            // 20 − 5 (cola) − 7 (product 5) = 8; buying product 5 again leaves 1, which is too
            // little for a 5-coin cola.
            assertTrue(shown().contains("余额  8 游戏币"), shown()::toString);
            // The scan page is already open, so the second purchase is tapped by hand instead of
            // going through buy.
            card(5); tap(187, 260); h.tick(1);
            buy(h, 2);
            assertTrue(shown().contains("余额不足，可在钱包充值"), shown()::toString);
            assertTrue(shown().contains("余额  1 游戏币"));
        }
    }

    @Test
    void v6_collectOwnReadyOrders() throws IOException {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer p = player(h, "Steve");
            place(h, p);
            // Clicking the tray before any order gives tray_empty.
            assertEquals(msg("vending.tray_empty"), collect(p));
            buy(h, 2);
            buy(h, 3);
            // Right after buying, the orders are still dispensing; 80 ticks later they are ready.
            assertEquals(msg("vending.dispensing"), collect(p));
            h.tick(80);
            // Alex is not the buyer, so Alex gets other_order.
            assertEquals(msg("vending.other_order"), collect(h.join("Alex")));
            // With slots 1 to 35 full of iron and the phone in slot 0, there is no room, so
            // collecting is refused.
            for (int i = 1; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Blocks.IRON_BLOCK.asItem(), 64));
            assertEquals(msg("vending.collect_full"), collect(p));
            for (int i = 1; i < 36; i++) p.getInventory().setItem(i, ItemStack.EMPTY);
            // The two collects deliver the two orders, giving one item of each product.
            assertEquals(msg("vending.collected"), collect(p));
            assertEquals(msg("vending.collected"), collect(p));
            assertEquals(1, count(p, 2));
            assertEquals(1, count(p, 3));
        }
    }

    @Test
    void v7_walletListsBills() throws IOException {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer p = player(h, "Steve");
            place(h, p);
            wallet(h);
            // With no bills yet, the wallet shows the empty-list text.
            assertTrue(shown().contains("暂无账单"), shown()::toString);
            p.getInventory().setItem(1, new ItemStack(Items.EMERALD));
            tap(135, 171); h.tick(1);
            closePhone();
            buy(h, 2);
            wallet(h);
            List<String> page = shown();
            // 20 + 10 − 5 = 25; the cola bill is listed above the top-up, shown as -5 and +10.
            assertTrue(page.contains("25 游戏币"), page::toString);
            assertTrue(page.contains("Comet Cola") && page.indexOf("Comet Cola") < page.indexOf("绿宝石充值"), page::toString);
            assertTrue(page.contains("-5") && page.contains("+10"));
        }
    }

    @Test
    void v8_topUpTakesOneEmerald() throws IOException {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer p = player(h, "Steve");
            place(h, p);
            p.getInventory().setItem(1, new ItemStack(Items.EMERALD, 3));
            wallet(h);
            tap(135, 171); h.tick(1);
            // One tap takes exactly one of the three emeralds and adds 10 coins.
            assertEquals(2, p.getInventory().getItem(1).getCount());
            assertTrue(shown().contains("30 游戏币") && shown().contains("充值成功，已到账 10 游戏币"), shown()::toString);
            // With the emerald slot emptied, a second top-up fails with the no-emerald message.
            p.getInventory().setItem(1, ItemStack.EMPTY);
            tap(135, 171); h.tick(1);
            assertTrue(shown().contains("背包里没有绿宝石"));
        }
    }

    @Test
    void v9_refreshShowsRestockAndOldScanExpires() throws IOException {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer p = player(h, "Steve");
            place(h, p);
            buy(h, 2);
            buy(h, 2);
            scan(h);
            // Buying two colas takes the stock from 8 to 6.
            assertTrue(shown().contains("库存 6"));
            // After 1200 ticks and a refresh tap at (217, 375), stock shows 7: one unit has come
            // back.
            h.tick(1200);
            tap(217, 375); h.tick(1);
            assertTrue(shown().contains("库存 7") && !shown().contains("库存 6"), shown()::toString);
            // 2401 ticks later the same scan is no longer accepted, and the phone asks for a new
            // scan at the machine.
            h.tick(2401);
            tap(217, 375); h.tick(1);
            assertTrue(shown().contains("请回到机器旁重新扫码"), shown()::toString);
        }
    }

    @Test
    void v10_walletAndTrayKeptOverRestart() throws IOException {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer p = player(h, "Steve");
            place(h, p);
            // Two emeralds: one is spent on the top-up, and the other stays to test the cap.
            p.getInventory().setItem(1, new ItemStack(Items.EMERALD, 2));
            wallet(h);
            tap(135, 171); h.tick(1);
            closePhone();
            buy(h, 2);
            // The wallet and the paid but uncollected order must survive a save and a new server
            // on the same world folder.
            h.restart();
            // player() rejoins on the new server and writes the phone files again.
            p = player(h, "Steve");
            wallet(h);
            assertTrue(shown().contains("25 游戏币"), shown()::toString);
            closePhone();
            h.tick(40);
            // The order placed before the restart is still in the tray after 40 ticks.
            assertEquals(msg("vending.collected"), collect(p));
            assertEquals(1, count(p, 2));
            // With this record written for the player, the next top-up is refused at the wallet
            // cap and the emerald is not taken.
            VendingWalletData.get(h.server).record(p.getUUID(), -1, 999_970);
            wallet(h);
            tap(135, 171); h.tick(1);
            assertTrue(shown().contains("已达到钱包余额上限"), shown()::toString);
            assertEquals(1, p.getInventory().getItem(1).getCount());
        }
    }
}
