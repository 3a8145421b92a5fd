/*
 * Drives the phone's browser apps end to end through a TestHost and the single client `MC`. A
 * local HTTP server answers every path with a small titled page that links to /next. The JVM's
 * HTTP and HTTPS proxy settings point at a port that was opened and closed again, so outside
 * addresses are expected to fail. Each test sets up a phone with `phone()` and taps an app on the
 * home screen. It then checks the text the rendered frame draws, or the shared-browser payloads
 * that reached another player's connection. `until()` waits on asynchronous page loads by ticking
 * the host and sleeping.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.sun.net.httpserver.HttpServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** B1–B4 (phone browsers and shared browsing) and PH15 (phone font atlases). */
class BrowserJobsTest {
    /**
     * Created and started in `serve()` and stopped in `stop()`; `url()` reads its bound port, so
     * it is only usable between the two.
     */
    static HttpServer web;
    static final Minecraft MC = Minecraft.getInstance();
    @TempDir Path dir;

    // Each page is titled after its path and links to /next; outside addresses go to a closed proxy.
    @BeforeAll
    static void serve() throws Exception {
        // Port 0 lets the system choose a free port, and the socket closes when the try block
        // ends, so the proxy properties name a port this socket no longer listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            for (String scheme : List.of("http", "https")) {
                // Set once for the whole test class; the JDK's default nonProxyHosts exempts
                // localhost and 127.*, so for clients that use these properties the local server
                // is still reached directly.
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(closed.getLocalPort()));
            }
        }
        // Bound to loopback on a system-chosen port; a backlog of 0 means the system default.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The title "Page <path>" and the paragraph "Text of <path>" are what the tests look
            // for in drawn text; for example, /start gives the title "Page /start".
            byte[] body = ("<html><head><title>Page " + path + "</title></head><body><p>Text of " + path
                    + "</p><a href=\"/next\">Next</a></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Headers must be sent before the body is written, and the length given is the byte
            // count of the UTF-8 encoding.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response, so the client does not wait for further
            // bytes.
            exchange.close();
        });
        web.start();
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        web.stop(0);
    }

    static String url(String path) {
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    static void until(TestHost host, BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of one tick plus a 20 ms sleep, so roughly 5 s of real time at most;
        // it stops early once `done` holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            host.tick(1);
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that never came true fails here instead
        // of at a later, less clear assertion.
        assertTrue(done.getAsBoolean());
    }

    static GuiGraphics.Text drawn(String prefix) {
        // Renders a fresh frame and returns the first drawn text that starts with the prefix, or
        // null; callers that read x() and y() from the result expect it to be drawn.
        return MC.renderFrame().texts.stream().filter(t -> t.text().startsWith(prefix)).findFirst().orElse(null);
    }

    static boolean shows(String prefix) {
        return drawn(prefix) != null;
    }

    // Plays as the player with a phone that went through setup (and has the shared browser installed),
    // opens it with G and unlocks it.
    ServerPlayer phone(TestHost host, String name) throws Exception {
        ServerPlayer player = host.join(name);
        Path config = dir.resolve("game/config");
        Files.createDirectories(config.resolve("generated_mod_phone_players"));
        // The per-player file is keyed by the player's UUID, so the player must join before it is
        // written; both files are written before the client joins.
        Files.writeString(config.resolve("generated_mod_phone_players/" + player.getUUID() + ".properties"), "wallpaper=0\n");
        Files.writeString(config.resolve("generated_mod_phone.properties"),
                "sharedBrowserInstalled=true\nhomePages=16,1,6,11,14,17,15\n");
        player.getInventory().setItem(0, new ItemStack(GeneratedMod.PHONE.get()));
        MC.join(player);
        host.tick(1);
        // G opens the phone, and the two ticks let the lock screen draw before its unlock label is
        // looked up.
        MC.keyPress(GLFW.GLFW_KEY_G, 0);
        host.tick(2);
        GuiGraphics.Text unlock = drawn("上滑或点击解锁");
        // Clicks a few pixels inside the unlock label.
        MC.mouseClick(unlock.x() + 4, unlock.y() + 2, 0);
        // The calculator label being drawn is taken as the sign that the home screen is showing.
        until(host, () -> shows("计算器"));
        return player;
    }

    // Taps the home screen icon above its label.
    static void tapApp(TestHost host, String label, Class<?> screen) throws InterruptedException {
        GuiGraphics.Text text = drawn(label);
        // The icon sits above its label: 8 px right of the label's left edge and 12 px above its
        // top.
        MC.mouseClick(text.x() + 8, text.y() - 12, 0);
        until(host, () -> screen.isInstance(MC.screen));
    }

    // Clicks into the address box (x = panelLeft + 44 lite, + 116 Chromium; panelLeft is 14 at 640×360),
    // replaces its text and presses Enter.
    static void enter(int boxX, String address) {
        // The address box row is at y = 30. Clicking 6 px into it focuses the box, and Ctrl+A
        // selects the old text so that the typed address replaces it.
        MC.mouseClick(boxX + 6, 30, 0);
        MC.keyPress(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        MC.typeText(address);
        MC.keyPress(GLFW.GLFW_KEY_ENTER, 0);
    }

    static List<String> states(ServerPlayer player) {
        // The URL of every shared-browser state payload the server sent to this player, in send
        // order.
        return player.connection.sent.stream().filter(p -> p instanceof PhoneSharedBrowserStatePayload)
                .map(p -> ((PhoneSharedBrowserStatePayload) p).url()).toList();
    }

    @Test
    void b1_chromiumBrowserNormalizesAddressesAndNeedsDoubleEsc() throws Exception {
        // Registers mcef as loaded so that the browser icon opens the Chromium screen. The finally
        // block removes it again, so later tests in the same JVM, such as b2, get the lite
        // browser.
        ModLoader.addLoadedMod("mcef");
        try (TestHost host = new TestHost(dir)) {
            phone(host, "Alice");
            tapApp(host, "浏览器", PhoneChromiumBrowserScreen.class);
            until(host, () -> !MCEF.browsers.isEmpty() && !MCEF.browsers.getLast().closed);
            MCEFBrowser browser = MCEF.browsers.getLast();
            assertEquals("https://www.bing.com/", browser.getURL());
            // x = 140 falls inside the Chromium address box, which starts at panelLeft 14 + 116 =
            // 130.
            MC.mouseClick(140, 30, 0);
            MC.keyPress(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
            MC.typeText("example.com");
            GuiGraphics.Text go = drawn("转到");
            MC.mouseClick(go.x() + 2, go.y() + 2, 0);
            assertEquals("https://example.com", browser.getURL());
            // Text containing a space is not treated as an address, so it becomes a search, with
            // the space encoded as +.
            enter(130, "hello world");
            assertEquals("https://www.bing.com/search?q=hello+world", browser.getURL());
            GuiGraphics.Text back = drawn("‹");
            MC.mouseClick(back.x() + 1, back.y() + 2, 0);
            // Back goes from the search page to the previous page, example.com.
            assertEquals("https://example.com", browser.getURL());
            MC.keyPress(GLFW.GLFW_KEY_ESCAPE, 0);
            // The first Esc only arms closing: the screen stays open and, after a tick, a prompt
            // to press Esc again is drawn.
            host.tick(1);
            assertInstanceOf(PhoneChromiumBrowserScreen.class, MC.screen);
            assertTrue(shows("再按一次 Esc"));
            MC.keyPress(GLFW.GLFW_KEY_ESCAPE, 0);
            assertInstanceOf(PhoneScreen.class, MC.screen);
            // The second Esc returns to the phone screen and closes the MCEF browser.
            assertTrue(browser.closed);
        } finally {
            ModLoader.removeLoadedMod("mcef");
        }
    }

    @Test
    void b2_liteBrowserShowsPagesAndFollowsLinks() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            phone(host, "Alice");
            tapApp(host, "浏览器", PhoneEdgeBrowserScreen.class);
            assertTrue(shows("https://www.bing.com/"));
            assertTrue(shows("轻量模式"));
            // The default Bing address goes through the closed proxy, so the lite browser ends on
            // its error page.
            until(host, () -> shows("无法打开此页面"));
            // 58 is panelLeft 14 + 44, the lite browser's address box.
            enter(58, url("/start"));
            until(host, () -> shows("Page /start"));
            assertTrue(shows("Text of /start"));
            // Links are drawn as "› " followed by the link text.
            GuiGraphics.Text link = drawn("› Next");
            MC.mouseClick(link.x() + 2, link.y() + 2, 0);
            until(host, () -> shows("Page /next"));
            MC.keyPress(GLFW.GLFW_KEY_ESCAPE, 0);
            assertTrue(shows("再按一次 Esc"));
            MC.keyPress(GLFW.GLFW_KEY_ESCAPE, 0);
            assertInstanceOf(PhoneScreen.class, MC.screen);
        }
    }

    @Test
    void b3_leadNavigationsReachTheDimensionAndFollowsAreNotEchoed() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer bob = host.join("Bob");
            phone(host, "Alice");
            tapApp(host, "共享浏览", PhoneSharedBrowserScreen.class);
            enter(58, url("/b3-first"));
            until(host, () -> shows("Page /b3-first"));
            enter(58, url("/b3-second"));
            until(host, () -> shows("Page /b3-second"));
            // Queued as if Bob's client had sent it; Alice's open shared browser then loads the
            // same page.
            NetworkRegistry.queueToServer(bob, new PhoneSharedBrowserActionPayload(0, url("/b3-bob")));
            until(host, () -> shows("Page /b3-bob"));
            // The extra ticks let any late payloads arrive before the list is compared.
            host.tick(3);
            // Bob receives each address once and in order; Alice's screen following Bob's address
            // does not send it back, so /b3-bob is not repeated.
            assertEquals(List.of(url("/b3-first"), url("/b3-second"), url("/b3-bob")), states(bob));
        }
    }

    @Test
    void b4_openSharedBrowserFollowsAndLaterPlayersGetTheAddress() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            ServerPlayer alice = host.join("Alice");
            phone(host, "Bob");
            // Sent before Bob opens the shared browser, so the screen must pick up the current
            // address when it opens.
            NetworkRegistry.queueToServer(alice, new PhoneSharedBrowserActionPayload(0, url("/b4-first")));
            host.tick(2);
            tapApp(host, "共享浏览", PhoneSharedBrowserScreen.class);
            until(host, () -> shows("Page /b4-first"));
            NetworkRegistry.queueToServer(alice, new PhoneSharedBrowserActionPayload(0, url("/b4-second")));
            until(host, () -> shows("Page /b4-second"));
            // Carol joins after both navigations and receives only the latest address.
            assertEquals(List.of(url("/b4-second")), states(host.join("Carol")));
            // A blank address leaves the screen on the last page, and no in-game loading message
            // appears.
            NetworkRegistry.queueToServer(alice, new PhoneSharedBrowserActionPayload(0, " "));
            host.tick(3);
            assertTrue(shows(url("/b4-second")));
            assertFalse(shows("正在游戏内加载网页"));
        }
    }

    @Test
    void ph15_onlyPhoneFontAtlasesAreSmoothed() {
        ResourceLocation font = PhoneTtfVariants.pick(false, 1.0f);
        assertEquals("em_electronics_mod:lxgw_wenkai_os2", font.toString());
        // The atlas id is the font id plus "/0"; the phone font's atlas is smoothed and the
        // vanilla default atlas is not.
        assertTrue(PhoneFontSmoothing.isSmoothAtlas(ResourceLocation.parse(font + "/0")));
        assertFalse(PhoneFontSmoothing.isSmoothAtlas(ResourceLocation.parse("minecraft:default/0")));
    }
}
