/*
 * Exercises the phone's system screens and wiring end to end: payload registration, client hooks,
 * the lock page, first-run setup, passcodes, home pages, search, recents, saved settings and the
 * layout and gesture thresholds. Each test runs a TestHost in its own temp directory; player()
 * writes the shared generated_mod_phone.properties and the per-UUID player file, then calls
 * TestHost.newPhoneRun so the phone reads them afresh. Inputs go through MC, with key, tap and
 * drag each ticking the host once, and results are read from PhoneScreen.page, the drawn texts or
 * the properties files the phone saves. Some tests resize the window, so it is reset to 1280×720
 * at scale 2 after each one.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class PhoneSystemJobsTest {
    static final Minecraft MC = Minecraft.getInstance();
    @TempDir Path dir;
    /**
     * Set by player(), or directly in tests that make their own player; key, tap and drag tick
     * through it.
     */
    TestHost host;

    /** Plays as name; writes the shared and the player's own phone files unless null; the client starts afresh. */
    ServerPlayer player(TestHost h, String name, String shared, String own) throws Exception {
        host = h;
        ServerPlayer p = h.play(name);
        Path config = h.dir.resolve("game/config");
        Files.createDirectories(config.resolve("generated_mod_phone_players"));
        // A null argument leaves the existing file as it is, which ph14 uses after a restart to
        // keep the saved shared settings.
        if (shared != null) Files.writeString(config.resolve("generated_mod_phone.properties"), shared);
        if (own != null) Files.writeString(ownFile(h, p), own);
        // Runs after the files are written so the new phone run loads them.
        TestHost.newPhoneRun();
        return p;
    }

    static Path ownFile(TestHost h, ServerPlayer p) {
        return h.dir.resolve("game/config/generated_mod_phone_players/" + p.getUUID() + ".properties");
    }

    static void give(TestHost h, ServerPlayer p, int slot) {
        p.getInventory().setItem(slot, new ItemStack(GeneratedMod.PHONE.get()));
        h.tick(1);
    }

    /** A player with a phone, set up with reduced motion, the phone open on HOME. */
    ServerPlayer home(TestHost h, String shared) throws Exception {
        // With reducedMotion on, apps open without animation, so one tick per input settles the
        // page.
        ServerPlayer p = player(h, "Alice", shared, "reducedMotion=true\n");
        give(h, p, 0);
        // G opens the lock page; Enter unlocks it since no passcode is set.
        key(GLFW.GLFW_KEY_G);
        key(GLFW.GLFW_KEY_ENTER);
        return p;
    }

    void key(int key) {
        MC.keyPress(key, 0);
        host.tick(1);
    }

    static PhoneScreen screen() { return (PhoneScreen) MC.screen; }
    static PhoneScreen.Page page() { return screen().page; }
    static List<String> shown() { return TestHost.screenText(); }
    /**
     * Matches one whole drawn text exactly, not a substring.
     */
    static boolean shows(String text) { return shown().contains(text); }
    /**
     * Maps phone units to window pixels for the 640×360 layout at scale 0.75: gx(135) = 510.25;
     * after a resize ph6 clicks raw window points.
     */
    static double gx(double x) { return 409 + x * 0.75; }
    static double gy(double y) { return 15 + y * 0.75; }

    void tap(String label) { host.tap(label); }

    /** Taps a point of the phone (270×440 at 3/4 in the 640×360 window). */
    void tap(double x, double y) {
        // Rendering first lays out the current page, so the click lands on what is drawn now.
        MC.renderFrame();
        MC.mouseClick(gx(x), gy(y), 0);
        host.tick(1);
    }

    void drag(double x, double y, double toX, double toY) {
        MC.renderFrame();
        MC.mouseDrag(gx(x), gy(y), gx(toX), gy(toY), 0);
        host.tick(1);
    }

    static Properties props(Path file) throws Exception {
        Properties values = new Properties();
        // Properties.load also unescapes values such as '\:'.
        try (var reader = Files.newBufferedReader(file)) { values.load(reader); }
        return values;
    }

    Path shared() { return host.dir.resolve("game/config/generated_mod_phone.properties"); }

    /** Types digits on the keyboard. */
    void digits(String pin) { for (char c : pin.toCharArray()) key(GLFW.GLFW_KEY_0 + c - '0'); }

    /** Taps a key of the passcode keypad. */
    void keypad(int index) { tap(56 + index % 3 * 75, 156 + index / 3 * 51); }

    /** The phone scale, from the status bar: carrier at x 42, clock at x 222 of the phone. */
    static double scale() {
        List<GuiGraphics.Text> t = MC.renderFrame().texts;
        // The carrier label and the clock that follows it are 180 phone units apart, so their
        // pixel gap over 180 is the scale: 135 px gives 0.75.
        int carrier = t.stream().map(GuiGraphics.Text::text).toList().indexOf("太阳花电信");
        return (t.get(carrier + 1).x() - t.get(carrier).x()) / 180;
    }

    /** A short flick up from the gesture bar: closes the app. */
    void flick() { drag(135, 432, 135, 422); }

    static final String RECENTS_HINT = "左右滑动切换 · 向上滑动关闭";

    /** Holds the right button 2 s on a point of the home screen. */
    void hold(double x, double y) throws InterruptedException {
        // Calls the screen's handlers directly with button 1, waits just over 2 s of real time and
        // renders while still held, then releases.
        MC.screen.mouseClicked(gx(x), gy(y), 1);
        Thread.sleep(2010);
        MC.renderFrame();
        MC.screen.mouseReleased(gx(x), gy(y), 1);
    }

    /** Replaces the search text; returns the result rows. */
    List<String> query(String text) {
        // Ten backspaces clear the previous query, up to ten characters.
        for (int i = 0; i < 10; i++) MC.keyPress(GLFW.GLFW_KEY_BACKSPACE, 0);
        MC.typeText(text);
        List<String> t = shown();
        int from = t.indexOf("搜索结果");
        // Result rows are the texts drawn between the 搜索结果 header and the status bar's carrier
        // label; with no header the list is empty.
        return from < 0 ? List.of() : t.subList(from + 1, t.indexOf("太阳花电信"));
    }

    @AfterEach
    void window() { MC.resizeWindow(1280, 720, 2); }

    @Test
    void m3_payloadChannels() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            // One type each way from every network group.
            for (CustomPacketPayload.Type<?> type : List.of(PhoneGameActionPayload.TYPE, PhoneChatActionPayload.TYPE, PhoneWorkshopActionPayload.TYPE,
                    PhoneChannelActionPayload.TYPE, PhoneProfileActionPayload.TYPE, PhoneStickerActionPayload.TYPE, PhoneAirDropActionPayload.TYPE,
                    PhoneMomentsActionPayload.TYPE, PhoneSharedBrowserActionPayload.TYPE, ParcelLockerNetwork.Action.TYPE, VendingNetwork.Action.TYPE, ElevatorNetwork.Use.TYPE))
                assertTrue(NetworkRegistry.isRegistered(type, true), type.id()::toString);
            // Each state type must be registered in the clientbound direction.
            for (CustomPacketPayload.Type<?> type : List.of(PhoneGameStatePayload.TYPE, PhoneChatStatePayload.TYPE, PhoneWorkshopStatePayload.TYPE,
                    PhoneChannelStatePayload.TYPE, PhoneProfileStatePayload.TYPE, PhoneStickerStatePayload.TYPE, PhoneAirDropStatePayload.TYPE,
                    PhoneMomentsStatePayload.TYPE, PhoneSharedBrowserStatePayload.TYPE, ParcelLockerNetwork.State.TYPE, VendingNetwork.State.TYPE, ElevatorNetwork.Setup.TYPE))
                assertTrue(NetworkRegistry.isRegistered(type, false), type.id()::toString);
            host = h;
            ServerPlayer steve = VendingJobsTest.player(h, "Steve");
            TestHost.newPhoneRun();
            h.tick(1);
            int before = steve.connection.sent.size();
            // A client request; one tick delivers it, and the handler answers with exactly one
            // state.
            ParcelLockerNetwork.refreshInbox(); // the client asks for its parcel inbox
            h.tick(1);
            assertInstanceOf(ParcelLockerNetwork.Action.class, steve.connection.received.getLast());
            assertEquals(before + 1, steve.connection.sent.size(), "the handler's own reply");
            assertInstanceOf(ParcelLockerNetwork.State.class, steve.connection.sent.getLast());
            // The phone wallet: vending_action out, vending_state back into VendingPhonePage.receive, which shows the balance.
            VendingJobsTest.wallet(h);
            assertInstanceOf(VendingNetwork.State.class, steve.connection.sent.getLast());
            assertTrue(shows("20 游戏币"), shown()::toString);
        }
    }

    @Test
    void m4_clientRegistrations() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            KeyMapping open = ModLoader.KEY_MAPPINGS.stream().filter(k -> k.getName().equals("key.em_electronics_mod.open_phone")).findFirst().orElseThrow();
            assertEquals(GLFW.GLFW_KEY_G, open.getKey().getValue());
            assertTrue(ModLoader.renderers.blockEntityRenderers.keySet().containsAll(List.of(GeneratedMod.VENDING_ENTITY.get(), GeneratedMod.ELEVATOR_LANDING_DATA.get(),
                    GeneratedMod.ELEVATOR_CONTROLS.get(), GeneratedMod.ESCALATOR_DATA.get(), GeneratedMod.SHUTTER_DATA.get())));
            assertTrue(ModLoader.renderers.entityRenderers.containsKey(GeneratedMod.ELEVATOR_CABIN.get()));
            give(h, player(h, "Alice", "", "reducedMotion=true\n"), 0);
            PhoneClientHooks.open();
            assertEquals(PhoneScreen.Page.LOCK, page());
        }
    }

    @Test
    void m5_clientTickDrainsInboxes() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            // Both payloads reach the client's inboxes; one tick drains them and the phone saves
            // to the shared file.
            ServerPlayer p = home(h, "");
            PacketDistributor.sendToPlayer(p, new PhoneChatStatePayload("Alex", "hi"));
            PacketDistributor.sendToPlayer(p, new PhoneWorkshopStatePayload("Lamp~A desk lamp~Alex"));
            h.tick(1);
            Properties saved = props(shared());
            assertEquals("Lamp~A desk lamp~Alex", saved.getProperty("workshopApps"));
            // The chat history is saved as URL-safe Base64 of UTF-8 text, each line as sender,
            // full-width colon, message.
            assertTrue(new String(Base64.getUrlDecoder().decode(saved.getProperty("wechatHistory")), StandardCharsets.UTF_8).contains("Alex：hi"));
        }
    }

    @Test
    void ph1_keyGOpensTheLockPageAndSyncs() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer p = player(h, "Alice", "", "reducedMotion=true\n");
            key(GLFW.GLFW_KEY_G);
            // Without a phone in the inventory, G opens nothing.
            assertNull(MC.screen, "no phone, nothing opens");
            // The phone is found in slot 5 as well as in slot 0.
            give(h, p, 5);
            // Clears earlier packets so only those sent while opening are listed.
            p.connection.received.clear();
            key(GLFW.GLFW_KEY_G);
            h.tick(1);
            assertEquals(PhoneScreen.Page.LOCK, page());
            assertTrue(shows("上滑或点击解锁"));
            // Opening the phone sends these five requests in exactly this order.
            assertEquals(List.of("phone_game_action sync", "phone_workshop_action", "phone_airdrop_action", "phone_game_action flash", "phone_profile_action"),
                    p.connection.received.stream().map(x -> x.type().id().getPath() + (x instanceof PhoneGameActionPayload a ? " " + a.action() : "")).toList());
        }
    }

    @Test
    void ph2_usingThePhoneOpensIt() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            host = h;
            ServerPlayer p = VendingJobsTest.player(h, "Steve");
            TestHost.newPhoneRun();
            h.tick(1);
            MC.gameMode.useItem(InteractionHand.MAIN_HAND);
            assertEquals(PhoneScreen.Page.LOCK, page());
            key(GLFW.GLFW_KEY_ESCAPE);
            assertNull(MC.screen);
            VendingJobsTest.place(h, p);
            int messages = p.messages.size();
            BlockHitResult front = new BlockHitResult(new Vec3(0.5, 66.5, 1), Direction.SOUTH, new BlockPos(0, 66, 0), false);
            // The use key as the host runs it: the block first, then the item when nothing took the use.
            if (!MC.gameMode.useItemOn(InteractionHand.MAIN_HAND, front).consumesAction()) MC.gameMode.useItem(InteractionHand.MAIN_HAND);
            assertEquals(PhoneScreen.Page.LOCK, page());
            // The machine sent no chat message, and the phone opened on its lock page.
            assertEquals(messages, p.messages.size(), "no scan hint from the machine");
        }
    }

    @Test
    void ph3_firstRunSetup() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            // With no player file the phone treats the player as new and opens itself for setup
            // once it is given.
            ServerPlayer p = player(h, "Newcomer", "", null);
            give(h, p, 0);
            assertTrue(shows("你好"), "the phone opens itself for setup");
            tap("开始设置");
            tap("深色");
            tap("继续");
            // Picks a wallpaper, saved below as wallpaper 2.
            tap(157, 240);
            tap("继续");
            key(GLFW.GLFW_KEY_ENTER);
            assertTrue(shows("请输入四位数字"));
            digits("1234");
            key(GLFW.GLFW_KEY_ENTER);
            // A second code that differs is refused and the setup asks again.
            digits("1243");
            key(GLFW.GLFW_KEY_ENTER);
            assertTrue(shows("两次密码不同，请再试一次"));
            digits("1234");
            key(GLFW.GLFW_KEY_ENTER);
            tap("进入桌面");
            assertEquals(PhoneScreen.Page.HOME, page());
            Properties own = props(ownFile(h, p));
            // Setup writes dark mode, wallpaper and passcode into the player's own file.
            assertEquals(List.of("true", "2", "1234"), List.of(own.getProperty("dark"), own.getProperty("wallpaper"), own.getProperty("passcode")));
        }
    }

    @Test
    void ph4_lockScreenSwipeTapAndCamera() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            give(h, player(h, "Alice", "", "reducedMotion=true\n"), 0);
            key(GLFW.GLFW_KEY_G);
            // 20 units up is under the unlock threshold; rules_swipeThresholds puts it between 42
            // and 43.
            drag(135, 300, 135, 280);
            assertEquals(PhoneScreen.Page.LOCK, page(), "20 px is not a swipe");
            drag(135, 300, 135, 240);
            assertEquals(PhoneScreen.Page.HOME, page());
            key(GLFW.GLFW_KEY_ESCAPE);
            key(GLFW.GLFW_KEY_G);
            // The camera shortcut on the lock page opens LOCK_CAMERA; Esc returns to the lock
            // page.
            tap(225, 393);
            assertEquals(PhoneScreen.Page.LOCK_CAMERA, page());
            key(GLFW.GLFW_KEY_ESCAPE);
            tap("上滑或点击解锁");
            assertEquals(PhoneScreen.Page.HOME, page());
        }
    }

    @Test
    void ph5_passcode() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            give(h, player(h, "Alice", "", "reducedMotion=true\npasscode=4321\n"), 0);
            key(GLFW.GLFW_KEY_G);
            key(GLFW.GLFW_KEY_ENTER);
            assertEquals(PhoneScreen.Page.PASSCODE, page());
            // Keypad indices 3, 2, 1, 0 enter 4, 3, 2, 1, the saved code.
            for (int index : new int[]{3, 2, 1, 0}) keypad(index);
            assertEquals(PhoneScreen.Page.HOME, page());
            key(GLFW.GLFW_KEY_ESCAPE);
            key(GLFW.GLFW_KEY_G);
            key(GLFW.GLFW_KEY_ENTER);
            digits("1111");
            assertEquals(PhoneScreen.Page.PASSCODE, page());
            GuiGraphics.Text dots = MC.renderFrame().texts.stream().filter(t -> t.text().startsWith("○")).findFirst().orElseThrow();
            // A wrong code clears all four dots.
            assertEquals("○  ○  ○  ○  ", dots.text());
            assertEquals(0xFFFF7887, dots.color(), "the phone shakes");
            digits("4321");
            assertEquals(PhoneScreen.Page.HOME, page());
        }
    }

    @Test
    void ph6_phoneFitsTheWindow() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            home(h, "homePages=16,1,6,11,17;14\n");
            // 640×360 gives 0.75: (360 − 28) / 440 = 0.755, floored to a 1/16 step.
            assertEquals(0.75, scale());
            // At 854×480, (480 − 28) / 440 is above 0.98, so the scale is 1.
            MC.resizeWindow(854, 480, 1);
            assertEquals(1.0, scale());
            // At 1:1 the phone sits at (556, 20): the calculator icon centre (105, 174) maps there.
            MC.mouseClick(556 + 105, 20 + 174, 0);
            assertEquals(PhoneScreen.Page.CALCULATOR, page());
            key(GLFW.GLFW_KEY_ESCAPE);
            // A swipe left of the phone turns no home page.
            MC.mouseDrag(540, 200, 380, 200, 0);
            h.tick(1);
            assertTrue(shows("计算器"));
        }
    }

    @Test
    void ph7_homeScreen() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            home(h, "homePages=16,1,6,11,17;14\n");
            tap("计算器");
            assertEquals(PhoneScreen.Page.CALCULATOR, page());
            // The top-left back area returns to HOME.
            tap(30, 50);
            assertEquals(PhoneScreen.Page.HOME, page());
            drag(200, 250, 170, 250);
            assertTrue(shows("计算器"), "30 px snaps back");
            // 60 units turns to page 2; the swipe back and the tap that follows open Weather from
            // page 1.
            drag(200, 250, 140, 250);
            assertTrue(shows("闹钟") && !shows("计算器"), "page 2");
            drag(140, 250, 200, 250);
            tap(60, 110);
            assertEquals(PhoneScreen.Page.WEATHER, page());
            tap(30, 50);
            // A dock icon, on every page.
            tap(47, 387);
            assertEquals(PhoneScreen.Page.CAMERA, page());
        }
    }

    @Test
    void ph8_rearrangeHome() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            home(h, "");
            // Three icon drags reorder the first page and are saved to homePages at once.
            drag(105, 174, 165, 174);
            drag(45, 174, 105, 174);
            drag(45, 219, 250, 219);
            assertEquals("6,16,1,11,17;14", props(shared()).getProperty("homePages"));
            drag(140, 250, 200, 250);
            // Dragging an icon past the left edge of the first page only shows a notice.
            drag(45, 219, 20, 219);
            assertEquals("已经是第一个标签页了", PhoneScreen.gameNotice);
            key(GLFW.GLFW_KEY_ESCAPE);
            // A new phone run reads the saved order back, so the order survived.
            TestHost.newPhoneRun();
            key(GLFW.GLFW_KEY_G);
            key(GLFW.GLFW_KEY_ENTER);
            assertEquals("6,16,1,11,17;14", props(shared()).getProperty("homePages"));
            List<String> t = shown();
            assertEquals(List.of("AppStore", "相册", "计算器", "浏览器", "快递"), t.subList(t.indexOf("AppStore"), t.indexOf("AppStore") + 5));
        }
    }

    @Test
    void ph9_longPressMenu() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            home(h, "goInstalled=true\nhomePages=16,1,6,11,14,17,5,12\n");
            // A long press on an app icon offers deletion.
            hold(225, 219);
            tap("删除软件");
            tap("AppStore");
            List<String> store = shown();
            // The deleted game is back to 下载 in the store, two texts after its name.
            assertEquals("下载", store.get(store.indexOf("围棋") + 2));
            tap(30, 50);
            hold(165, 219);
            // A system app's menu offers only this notice, and tapping it leaves settings
            // installed.
            tap("系统软件，不可删除");
            assertTrue(shows("设置"));
            hold(135, 300);
            tap("添加新的标签页");
            // The last app id drops out, and the long press on an empty area appends an empty page
            // after ';'.
            assertEquals("16,1,6,11,14,17,5;", props(shared()).getProperty("homePages"));
        }
    }

    @Test
    void ph10_appSearch() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            home(h, "");
            tap("搜索");
            assertEquals(List.of("计算器"), query("cal"));
            // Enter opens the first result.
            key(GLFW.GLFW_KEY_ENTER);
            assertEquals(PhoneScreen.Page.CALCULATOR, page());
            tap(30, 50);
            tap("搜索");
            assertEquals(List.of("壁纸设置"), query("wall"));
            tap("壁纸设置");
            assertEquals(PhoneScreen.Page.WALLPAPER, page());
            // Esc from the opened app returns to search, where the next query shows its empty
            // state.
            key(GLFW.GLFW_KEY_ESCAPE);
            assertEquals(List.of(), query("xyz"));
            assertTrue(shows("没有找到匹配的结果"));
        }
    }

    @Test
    void ph11_openAndCloseApps() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            // An empty player file leaves reduced motion off, so apps animate open and closed.
            give(h, player(h, "Alice", "", ""), 0);
            key(GLFW.GLFW_KEY_G);
            key(GLFW.GLFW_KEY_ENTER);
            MC.renderFrame();
            MC.mouseClick(gx(60), gy(110), 0);
            assertTrue(screen().appTransitionActive, "Weather zooms open");
            // The sleep is real time: the zoom runs on the clock, not on ticks.
            Thread.sleep(240);
            h.tick(1);
            assertFalse(screen().appTransitionActive);
            assertEquals(PhoneScreen.Page.WEATHER, page());
            // The gesture bar starts the close; the back area tapped meanwhile does nothing.
            MC.mouseDrag(gx(135), gy(432), gx(135), gy(422), 0);
            // A tap during the closing animation is ignored.
            MC.mouseClick(gx(30), gy(50), 0);
            assertEquals(PhoneScreen.Page.WEATHER, page(), "a tap during the close is swallowed");
            // Three waits of 130 ms let the close finish.
            for (int i = 0; i < 3; i++) {
                Thread.sleep(130);
                h.tick(1);
            }
            assertEquals(PhoneScreen.Page.HOME, page());
            tap(222, 387);
            Thread.sleep(240);
            h.tick(1);
            tap("辅助功能");
            // Turning reduced motion on here makes the next app open without a transition.
            tap("减弱动态效果");
            flick();
            assertEquals(PhoneScreen.Page.HOME, page());
            tap(60, 110);
            assertFalse(screen().appTransitionActive, "reduced motion opens at once");
            assertEquals(PhoneScreen.Page.WEATHER, page());
        }
    }

    @Test
    void ph12_backAndEscape() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            home(h, "");
            tap(222, 387);
            tap("通用");
            tap(30, 50);
            assertEquals(PhoneScreen.Page.SETTINGS, page());
            tap("通用");
            tap("壁纸");
            tap(104, 300);
            assertTrue(shows("壁纸预览"));
            key(GLFW.GLFW_KEY_ESCAPE);
            assertEquals(PhoneScreen.Page.WALLPAPER, page(), "Esc only cancels the preview");
            assertFalse(shows("壁纸预览"));
            key(GLFW.GLFW_KEY_ESCAPE);
            assertEquals(PhoneScreen.Page.GENERAL, page());
            key(GLFW.GLFW_KEY_ESCAPE);
            key(GLFW.GLFW_KEY_ESCAPE);
            assertEquals(PhoneScreen.Page.HOME, page());
            tap("AppStore");
            tap("创意工坊");
            assertEquals(PhoneScreen.Page.WORKSHOP, page());
            key(GLFW.GLFW_KEY_ESCAPE);
            assertEquals(PhoneScreen.Page.STORE, page());
            key(GLFW.GLFW_KEY_ESCAPE);
            // The shared file is deleted before the last Esc, so its return shows that closing the
            // phone saves it.
            Files.delete(shared());
            key(GLFW.GLFW_KEY_ESCAPE);
            assertNull(MC.screen);
            assertTrue(Files.exists(shared()), "closing saves");
        }
    }

    @Test
    void ph13_recents() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            home(h, "");
            tap("计算器");
            flick();
            tap(60, 110);
            flick();
            // 60 units up from the gesture bar opens recents.
            drag(135, 432, 135, 372);
            assertTrue(shows(RECENTS_HINT));
            tap(135, 60);
            assertFalse(shows(RECENTS_HINT), "a tap beside the cards closes recents");
            drag(135, 432, 135, 372);
            // The centre card is the most recent app.
            tap(135, 227);
            assertEquals(PhoneScreen.Page.WEATHER, page(), "the last app comes first");
            drag(135, 432, 135, 372);
            // Lifting the open app's card 90 units removes it and shows HOME; the centre card is
            // then the calculator.
            drag(135, 227, 135, 137);
            assertEquals(PhoneScreen.Page.HOME, page(), "lifting the open app's card closes it");
            tap(135, 227);
            assertEquals(PhoneScreen.Page.CALCULATOR, page());
            flick();
            tap(60, 110);
            flick();
            drag(135, 432, 135, 372);
            // Clears every card; reopening recents shows the empty state.
            tap("清除全部");
            drag(135, 432, 135, 372);
            assertTrue(shows("没有最近使用的软件"));
        }
    }

    @Test
    void ph14_settingsFile() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            home(h, "");
            tap(222, 387);
            tap("辅助功能");
            tap("大号文字");
            key(GLFW.GLFW_KEY_ESCAPE);
            key(GLFW.GLFW_KEY_ESCAPE);
            drag(105, 174, 165, 174);
            key(GLFW.GLFW_KEY_ESCAPE);
            // Restarts the host; the shared file from the last run is kept, since null skips
            // writing it below.
            h.restart();
            // A five-digit passcode is not loaded, so Enter leads straight to HOME.
            give(h, player(h, "Alice", null, "reducedMotion=true\npasscode=12345\n"), 0);
            key(GLFW.GLFW_KEY_G);
            key(GLFW.GLFW_KEY_ENTER);
            assertEquals(PhoneScreen.Page.HOME, page(), "a passcode of five digits loads as none");
            List<String> t = shown();
            // The icon reorder from before the restart still holds.
            assertTrue(t.indexOf("AppStore") < t.indexOf("计算器"));
            tap(222, 387);
            assertTrue(shows("大号文字"));
        }
    }

    @Test
    void ph16_phoneTooltip() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            give(h, h.play("Alice"), 0);
            ItemStack other = new ItemStack(GeneratedMod.PARCEL_LOCKER_ITEM.get());
            for (ItemStack stack : List.of(MC.player.getInventory().getItem(0), other)) {
                GuiGraphics g = new GuiGraphics(640, 360);
                g.renderTooltip(MC.font, stack, 100, 100);
                // The phone's tooltip is only its name; another item shows its hover name alone.
                assertEquals(List.of(stack == other ? other.getHoverName().getString() : "手机"), g.texts.stream().map(GuiGraphics.Text::text).toList());
            }
        }
    }

    @Test
    void rules_uiScaleSteps() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            home(h, "");
            // Window (GUI px) → scale: fits 270×440 within 32×28 px margins, 1/16 steps, ≥0.98 snaps to 1, never below 0.28.
            int[][] windows = {{600, 400}, {640, 455}, {640, 460}, {300, 150}};
            // 400 high: 372 / 440 = 0.845 → 0.8125. 455: 0.970 → 0.9375. 460: 0.982 → 1. 150:
            // 0.277 → 0.28.
            double[] scales = {0.8125, 0.9375, 1, 0.28};
            for (int i = 0; i < windows.length; i++) {
                MC.resizeWindow(windows[i][0], windows[i][1], 1);
                assertEquals(scales[i], scale(), 0.01, windows[i][0] + "x" + windows[i][1]);
            }
        }
    }

    @Test
    void rules_swipeThresholds() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            home(h, "homePages=16,1,6,11,17;14\n");
            tap("计算器");
            flick();
            drag(200, 250, 155, 250);
            assertTrue(shows("计算器"), "45 px snaps back");
            drag(200, 250, 153, 250);
            assertFalse(shows("计算器"), "47 px turns the page");
            // Recents need more than 47 units; the 49-unit drag opens them.
            drag(135, 432, 135, 385);
            assertFalse(shows(RECENTS_HINT), "47 px up is no recents");
            drag(135, 432, 135, 383);
            assertTrue(shows(RECENTS_HINT));
            // Removing a card needs more than 83 units; 85 removes it.
            drag(135, 227, 135, 144);
            assertTrue(shows("计算器"), "a card lifted 83 px drops back");
            drag(135, 227, 135, 142);
            assertFalse(shows("计算器"), "85 px removes it");
            key(GLFW.GLFW_KEY_ESCAPE);
            key(GLFW.GLFW_KEY_ESCAPE);
            key(GLFW.GLFW_KEY_G);
            // Unlocking by swipe needs more than 42 units.
            drag(135, 300, 135, 258);
            assertEquals(PhoneScreen.Page.LOCK, page(), "42 px keeps the lock");
            drag(135, 300, 135, 257);
            assertEquals(PhoneScreen.Page.HOME, page());
        }
    }

    @Test
    void rules_searchRanking() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            home(h, "goInstalled=true\ngomokuInstalled=true\n");
            tap("搜索");
            // Matches rank exact, then prefix, then substring.
            assertEquals(List.of("天气", "锁屏天气"), query("天气"), "exact before substring");
            assertEquals(List.of("天气", "锁屏天气"), query("wea"), "prefix before substring");
            assertEquals(List.of("围棋", "五子棋"), query("go"), "exact before prefix");
            // Results of equal rank keep a fixed order, and at most seven rows are shown.
            assertEquals(List.of("壁纸设置", "照片", "锁屏天气", "相机", "天气", "设置", "AppStore"), query("e"), "equal ranks in order, at most 7");
        }
    }

    @Test
    void rules_passcodeChecks() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer p = home(h, "");
            tap(222, 387);
            tap("通用");
            tap("屏幕密码");
            // Taps the passcode field so typing goes there.
            tap(135, 173);
            // The letter is dropped, leaving two digits, too few to save.
            MC.typeText("12a");
            tap("保存密码");
            assertEquals(PhoneScreen.Page.PASSWORD, page(), "two digits are not saved");
            // Appended to the "12" already typed, making the four-digit code saved below.
            MC.typeText("34");
            tap("保存密码");
            assertEquals("1234", props(ownFile(h, p)).getProperty("passcode"));
            key(GLFW.GLFW_KEY_ESCAPE);
            key(GLFW.GLFW_KEY_ESCAPE);
            key(GLFW.GLFW_KEY_G);
            key(GLFW.GLFW_KEY_ENTER);
            keypad(0);
            // One digit and index 11 are refused as too short.
            keypad(11);
            assertEquals(PhoneScreen.Page.PASSCODE, page(), "a short code is refused");
            for (int index : new int[]{0, 1, 9, 1, 2, 3}) keypad(index);
            assertEquals(PhoneScreen.Page.HOME, page(), "删除 took back the 2");
        }
    }
}
