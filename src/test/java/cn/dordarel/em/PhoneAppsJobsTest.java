/*
 * Drives a phone mod end to end through a running game client. Each test starts a host with a
 * fresh game folder, writes the phone's settings file and opens the phone for a player. It then
 * taps, drags, types and presses keys at phone coordinates, and checks what is drawn, what the
 * properties files hold and which payloads each player's connection sent or received. Helpers
 * convert phone points (a 270×440 screen drawn at 3/4 scale, its corner at window point 409,15) to
 * window points and back. Most helpers tick the host after input; click, mouseClick and keyPress
 * alone do not, for steps that must land before the next tick.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import standin.sound.SilentMixerProvider.SilentClip;

class PhoneAppsJobsTest {
    /**
     * The one client instance; every helper sends input to it and renders frames from it.
     */
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Keypad characters in row-major order on a 4×4 grid, read by calc to turn a character into a
     * tap. The minus is the Unicode minus sign, not the ASCII hyphen, so key strings must use it
     * and these × and ÷ characters.
     */
    static final String CALC_KEYS = "789÷456×123−C0=+";
    /**
     * Hours and minutes with leading zeros, matching how alarm times are drawn, e.g. 07:30.
     */
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * JUnit gives each test a new empty folder, passed to the host as its root.
     */
    @TempDir Path dir;
    /**
     * Set by steve, or earlier by tests that must write files before the player joins, since
     * game() resolves against it.
     */
    TestHost host;
    /**
     * The player holding the phone; personal() needs its UUID, so this must be set before any read
     * of per-player settings.
     */
    ServerPlayer steve;

    /** Steve plays on a freshly started client (these phone settings, reduced motion), the phone open on HOME. */
    void steve(TestHost h, String settings) throws Exception {
        host = h;
        // The settings are written before the phone run restarts so that the new run reads them;
        // an empty string gives an empty file, so defaults apply.
        write("config/generated_mod_phone.properties", settings);
        TestHost.newPhoneRun();
        // The returned player is kept for personal(), for position changes and for payload checks.
        steve = h.playWithPhone("Steve");
    }

    void open() {
        // G opens the phone; two ticks let the screen appear before Enter, which the tests expect
        // to lead to HOME, or to the PASSCODE page once a passcode is saved.
        MC.keyPress(GLFW.GLFW_KEY_G, 0);
        host.tick(2);
        key(GLFW.GLFW_KEY_ENTER);
    }

    /**
     * Resolves under the host's own folder, e.g. "phone_photos/a.png" becomes
     * game/phone_photos/a.png inside it.
     */
    Path game(String path) { return host.dir.resolve("game/" + path); }

    void write(String path, String text) throws Exception {
        // Parent folders are made first, so a nested path can be written into an empty game
        // folder.
        Files.createDirectories(game(path).getParent());
        Files.writeString(game(path), text);
    }

    Properties props(String path) throws Exception {
        Properties values = new Properties();
        // Read as a string first because Files.readString decodes UTF-8, while Properties.load on
        // a byte stream reads ISO-8859-1 and would garble Chinese values.
        values.load(new StringReader(Files.readString(game(path))));
        return values;
    }

    /**
     * The shared settings file that steve writes, reread on each call so checks see what the phone
     * last saved.
     */
    Properties settings() throws Exception { return props("config/generated_mod_phone.properties"); }

    /**
     * Per-player values such as passcode, wallpaper, dark and lockWeather live in a file named by
     * the player's UUID.
     */
    Properties personal() throws Exception { return props("config/generated_mod_phone_players/" + steve.getUUID() + ".properties"); }

    /**
     * A cast of null yields null, so this throws only when some other kind of screen is open.
     */
    static PhoneScreen screen() { return (PhoneScreen) MC.screen; }

    /** A frame once the overlays have settled (a closing control centre hides the page for one frame). */
    static List<GuiGraphics.Text> frame() {
        MC.renderFrame();
        // Each query renders afresh, so it reflects state changed by input even before the next
        // tick.
        return MC.renderFrame().texts;
    }

    /**
     * Matches by substring, so shows("2 张照片") also passes on a longer line containing it.
     */
    static boolean shows(String text) { return frame().stream().anyMatch(t -> t.text().contains(text)); }

    /** The first text drawn exactly so, or (label null) the first drawn near a point of the phone. */
    static GuiGraphics.Text find(String label, double x, double y) {
        // Window points map back by (x−409)/0.75 and (y−15)/0.75, e.g. window x 510.25 is phone x
        // 135. The match box reaches 12 phone units either side and 8 up or down, and the first
        // text in draw order wins. With a label, x and y are ignored and the text must be equal,
        // not merely contain it.
        return frame().stream().filter(t -> label == null ? Math.abs((t.x() - 409) / 0.75 - x) <= 12
                && Math.abs((t.y() - 15) / 0.75 - y) <= 8 : t.text().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError(label + " at " + x + "," + y + " not in " + TestHost.screenText()));
    }

    /**
     * Fails with an AssertionError when nothing is drawn in the box, so it also proves that
     * something is there.
     */
    static String textAt(double x, double y) { return find(null, x, y).text(); }

    /**
     * Phone-space y of a label, used for relative moves such as the 20-unit drag in the store test
     * and the dismiss tap 16 units below a notification.
     */
    static double phoneY(String label) { return (find(label, 0, 0).y() - 15) / 0.75; }

    void tap(String label) {
        GuiGraphics.Text at = find(label, 0, 0);
        // Clicks 2 window pixels right of and below the text's drawn origin, so the point falls
        // inside its row or button; button 0 is the left button.
        MC.mouseClick(at.x() + 2, at.y() + 2, 0);
        // One tick lets the tap take effect before the next check.
        host.tick(1);
    }

    /** Taps a point of the phone (270×440 at 3/4 in the 640×360 window). */
    void at(double x, double y) {
        click(x, y);
        host.tick(1);
    }

    /** Taps a point, as the player would after seeing the screen (a frame first). */
    static void click(double x, double y) {
        // The page is laid out by a frame before the click lands.
        MC.renderFrame();
        // E.g. phone (135,371) lands at window (510.25, 293.25).
        MC.mouseClick(409 + x * 0.75, 15 + y * 0.75, 0);
    }

    /** Types into the box at that point, in place of what it holds. */
    void type(double x, double y, String text) {
        at(x, y);
        // Ctrl+A selects what the box holds, so the typed text replaces it, e.g. "1234" after "12"
        // in the PIN box; no tick follows, and the next tap or key supplies one.
        MC.keyPress(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        MC.typeText(text);
    }

    void key(int... keys) {
        // All keys go in before a single tick, so a four-digit code or two Escapes are handled as
        // one burst.
        for (int key : keys) MC.keyPress(key, 0);
        host.tick(1);
    }

    /**
     * Centres of four equal slots across 234 units from x 18, in integer arithmetic: slot 0 gives
     * 18+234/8 = 47, slot 3 gives 18+1638/8 = 222, all at y 387.
     */
    void dock(int slot) { at(18 + (slot * 2 + 1) * 234 / 8, 387); }

    void pullControlCentre() {
        // A straight drag down from phone (220,20) to (220,250), near the top right; the
        // notification test drags at x 100 instead.
        MC.mouseDrag(409 + 220 * 0.75, 15 + 20 * 0.75, 409 + 220 * 0.75, 15 + 250 * 0.75, 0);
        host.tick(1);
    }

    void until(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a tick, about five seconds, for work that
        // finishes off the tick thread such as saving a photo or an AirDrop round trip.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.tick(1);
        }
        // Checked once more after the loop, so a condition never met fails here.
        assertTrue(done.getAsBoolean());
    }

    /** What that player's client would send. */
    void as(ServerPlayer player, CustomPacketPayload payload) {
        // The payload reaches the server as if that player's client sent it; two ticks let the
        // server handle it and send any replies.
        NetworkRegistry.queueToServer(player, payload);
        host.tick(2);
    }

    static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        // Keeps the player's outgoing packets of the given class in send order, so getLast is the
        // newest.
        return player.connection.sent.stream().filter(type::isInstance).map(type::cast).toList();
    }

    List<Path> files(String folder, String pattern) throws Exception {
        // Files.list throws if the folder is missing; try-with-resources closes the directory
        // stream.
        try (var list = Files.list(game(folder))) {
            // String.matches needs the whole name to match; sorting gives a stable order for
            // getFirst and get(1).
            return list.filter(p -> p.getFileName().toString().matches(pattern)).sorted().toList();
        }
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black RGB image encoded as PNG in memory, later compared byte for byte with a saved
        // file.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    void image(String path, int width, int height) throws Exception {
        Files.createDirectories(game(path).getParent());
        // The format name is the lower-cased extension, so "Sunset_Beach.PNG" is written as png
        // and "b.jpg" as jpg.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), path.substring(path.lastIndexOf('.') + 1).toLowerCase(), game(path).toFile());
    }

    static int[] size(Path file) throws Exception {
        // ImageIO.read returns null for an unreadable file, which would fail here on getWidth.
        BufferedImage image = ImageIO.read(file.toFile());
        return new int[]{image.getWidth(), image.getHeight()};
    }

    /** Alarms are set on the system clock: keep clear of a minute's end. */
    static void awayFromMinuteEnd() throws InterruptedException {
        while (LocalTime.now().getSecond() >= 50) Thread.sleep(200);
    }

    void calc(String keys) {
        for (char c : keys.toCharArray()) {
            // For '=' at index 14, column 2 and row 3 give phone point (164, 342). A character not
            // in CALC_KEYS gives −1 and a tap at (−16, 174), off the keypad.
            int i = CALC_KEYS.indexOf(c);
            at(44 + i % 4 * 60, 174 + i / 4 * 56);
        }
    }

    static String display() {
        // The display is the first text drawn between phone y 70 and 140, above the keypad's first
        // row at 174.
        return frame().stream().filter(t -> (t.y() - 15) / 0.75 > 70 && (t.y() - 15) / 0.75 < 140)
                .findFirst().orElseThrow().text();
    }

    @Test
    void s1_calculator() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            tap("计算器");
            // 7+8×2 giving 23 shows that × binds before +; 1÷4 then shows a decimal result.
            calc("7+8×2=");
            assertEquals("23", display());
            calc("C1÷4=");
            assertEquals("0.25", display());
            // Equal precedence runs left to right; an operator right after another is not added.
            calc("C8−2−+1=");
            assertEquals("5", display());
            // Dividing by zero shows the error text, and 3= without C keeps it, so only C leaves
            // that state.
            calc("C9÷0=");
            assertEquals("错误", display());
            calc("3=");
            assertEquals("错误", display());
            // A negative result carries on into the next sum.
            calc("C2−5=+1=");
            // 2−5 gives −3, drawn with an ASCII hyphen, and +1 then gives −2.
            assertEquals("-2", display());
            calc("C");
            assertEquals("0", display());
        }
    }

    @Test
    void s2_camera() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            // Dock slot 0 leads to the camera page checked below.
            dock(0);
            for (int shot = 0; shot < 2; shot++) {
                // The shutter is at (135,371); the loop proves a second shot works after the
                // first.
                at(135, 371);
                assertNull(MC.screen, "the phone is put away for the shot");
                until(() -> MC.screen != null);
                assertEquals(PhoneScreen.Page.CAMERA, screen().page);
                assertTrue(shows("照片已存入相册"));
            }
            // Names carry the date, the time with dots and eight hex digits.
            String shot = "phone_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d_[0-9a-f]{8}\\.png";
            assertEquals(2, files("phone_photos", shot).size());
            // A shutter tap while a shot is pending (phone reopened on the lock camera) is ignored; the shot is dropped.
            click(135, 371);
            MC.keyPress(GLFW.GLFW_KEY_G, 0);
            h.tick(1);
            click(225, 393);
            click(135, 371);
            assertEquals(PhoneScreen.Page.LOCK_CAMERA, screen().page);
            // Ticks and a short wall-clock wait give any pending save time to finish before the
            // files are counted again.
            h.tick(5);
            Thread.sleep(200);
            h.tick(1);
            assertEquals(2, files("phone_photos", shot).size());
        }
    }

    @Test
    void s3_photos() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            host = h;
            // Two real images, plus a .webp name holding only a short string; the photo count of 2
            // leaves it out and reports it separately.
            image("phone_photos/a.png", 40, 30);
            image("phone_photos/b.jpg", 40, 30);
            LocalDate yesterday = LocalDate.now().minusDays(1);
            // b.jpg's modified time is moved back exactly one day (86,400,000 ms), so it is
            // grouped under yesterday's date while a.png stays under today.
            Files.setLastModifiedTime(game("phone_photos/b.jpg"), FileTime.fromMillis(System.currentTimeMillis() - 86_400_000L));
            write("phone_photos/c.webp", "RIFF0000WEBP");
            steve(h, "");
            tap("相册");
            assertTrue(shows("今天") && shows("2 张照片") && shows(yesterday.format(DateTimeFormatter.ofPattern("yyyy年M月d日"))));
            assertTrue(shows("有1张是webp"));
            // (55,160) opens the viewer at 1 / 2; (237,371) moves it to 2 / 2.
            at(55, 160);
            assertTrue(shows("1 / 2"));
            at(237, 371);
            assertTrue(shows("2 / 2"));
            key(GLFW.GLFW_KEY_ESCAPE);
            tap("打开文件夹");
            // The folder request is recorded in Util.OS.OPENED, so the photo folder's path is
            // checked there.
            assertTrue(Util.OS.OPENED.contains(game("phone_photos").toFile().getPath()));
        }
    }

    @Test
    void s4_wallpaper() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            host = h;
            // A user file with an upper-case extension, which must still be listed.
            image("phone_wallpapers/Sunset_Beach.PNG", 90, 160);
            steve(h, "");
            dock(3);
            tap("通用");
            tap("壁纸");
            assertTrue(shows("1 / 4"));
            at(179, 370);
            assertTrue(shows("2 / 4"));
            // (104,305) on page 2 opens a preview. Cancel leaves the saved index at its default 0,
            // Apply saves index 5, and home then shows the wallpaper's name at (135,245).
            at(104, 305);
            assertTrue(shows("蓝纱") && shows("应用壁纸"));
            tap("取消");
            assertEquals("0", personal().getProperty("wallpaper", "0"));
            at(104, 305);
            tap("应用壁纸");
            assertEquals("5", personal().getProperty("wallpaper"));
            assertEquals("蓝纱", textAt(135, 245));
            // Two taps at (91,370) reach the last page, which holds the user's file shown by name.
            at(91, 370);
            at(91, 370);
            assertTrue(shows("4 / 4") && shows("Sunset_B"));
        }
    }

    @Test
    void s5_cropWallpaper() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            host = h;
            // A 1920×1080 photo, wider than the phone's shape, so it must be cropped.
            image("phone_photos/big.png", 1920, 1080);
            steve(h, "");
            dock(3);
            tap("通用");
            tap("壁纸");
            tap("自定义壁纸");
            // (57,140) picks the first listed photo and opens the cropper at 100%.
            at(57, 140);
            assertTrue(shows("裁切壁纸") && shows("缩放 100%"));
            tap("应用");
            // At 100% the crop keeps the full 1080 height and a width of 1080×0.6 = 648, a 3:5
            // shape.
            assertArrayEquals(new int[]{648, 1080}, size(files("phone_wallpapers", "photo_.*\\.png").getFirst()));
            // Each applied crop takes the next wallpaper index: 12, then 13.
            assertEquals("12", personal().getProperty("wallpaper"));
            tap("自定义壁纸");
            at(57, 140);
            // Two scroll steps up at phone (135,220) raise zoom to 125%, giving a smaller crop of
            // 517×861, still close to 3:5.
            MC.mouseScroll(409 + 135 * 0.75, 15 + 220 * 0.75, 1);
            MC.mouseScroll(409 + 135 * 0.75, 15 + 220 * 0.75, 1);
            assertTrue(shows("缩放 125%"));
            tap("应用");
            // get(1) relies on the second crop's file name sorting after the first.
            assertArrayEquals(new int[]{517, 861}, size(files("phone_wallpapers", "photo_.*\\.png").get(1)));
            assertEquals("13", personal().getProperty("wallpaper"));
            // The photo, listed, can no longer be read when it is picked.
            tap("自定义壁纸");
            // A frame is drawn so the picker has listed the photo before its content is replaced
            // with text; picking it then shows the error and stays on the picker.
            MC.renderFrame();
            write("phone_photos/big.png", "not a picture");
            at(57, 140);
            assertTrue(shows("这张图片打不开"));
            assertEquals(PhoneScreen.Page.PHOTO_PICKER, screen().page);
        }
    }

    @Test
    void s6_radios() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            ServerPlayer alex = h.join("Alex");
            dock(3);
            // (162,225) is the cellular status in Settings, on by default.
            assertEquals("打开", textAt(162, 225));
            at(135, 148);
            assertEquals("关闭", textAt(162, 225), "airplane mode: cellular off");
            assertEquals("true", settings().getProperty("airplaneMode"));
            // Airplane mode off again, then (135,175) and (135,229) switch Wi-Fi and cellular off,
            // leaving no network.
            at(135, 148);
            at(135, 175);
            at(135, 229);
            assertEquals("false", settings().getProperty("wifiEnabled"));
            assertEquals("false", settings().getProperty("cellularEnabled"));
            // Properties.toString lists every saved pair, so equal strings mean the taps changed
            // no setting.
            String saved = settings().toString();
            for (int[] tap : new int[][] {{135, 276}, {220, 55}, {135, 130}}) {
                at(tap[0], tap[1]);
                assertEquals(saved, settings().toString(), "a tap between the rows, in the title bar or above the airplane row does nothing");
            }
            key(GLFW.GLFW_KEY_ESCAPE);
            // With no network, a sent "hi" shows the no-network notice and Alex gets no chat
            // payload even after two more ticks.
            dock(2);
            tap("Alex");
            type(135, 380, "hi");
            key(GLFW.GLFW_KEY_ENTER);
            assertTrue(shows("无网络"));
            h.tick(2);
            assertTrue(sent(alex, PhoneChatStatePayload.class).isEmpty());
        }
    }

    @Test
    void s7_settingsSearch() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            dock(3);
            // The search box is at (100,410), each search replaces the last, and the first result
            // is tapped at (135,150).
            type(100, 410, "xyz");
            assertTrue(shows("没有找到相关设置"));
            type(100, 410, "电池");
            at(135, 150);
            assertEquals(PhoneScreen.Page.BATTERY, screen().page);
            key(GLFW.GLFW_KEY_ESCAPE);
            type(100, 410, "蓝牙");
            at(135, 150);
            assertEquals("false", settings().getProperty("bluetoothEnabled"));
            type(100, 410, "语言");
            at(135, 150);
            assertTrue(shows("General"));
            assertEquals("true", settings().getProperty("englishLanguage"));
        }
    }

    @Test
    void s8_phoneId() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            dock(3);
            // (135,100) opens the account area at the top of Settings.
            at(135, 100);
            tap("Phone ID 虚拟账号");
            // Name box at (135,185), PIN box at (135,221); "12" breaks the 4–12 digit rule, so no
            // account is made.
            type(135, 185, "Steve2");
            type(135, 221, "12");
            tap("创建并登录");
            assertTrue(shows("错误：PIN 需要 4–12 位数字"));
            type(135, 221, "1234");
            tap("创建并登录");
            assertTrue(shows("Steve2") && shows("Phone ID · 本机虚拟账号"));
            Properties saved = settings();
            assertEquals("Steve2", saved.getProperty("virtualAccountName"));
            // The PIN is saved as 64 lowercase hex characters, not as typed.
            assertTrue(saved.getProperty("virtualAccountPinHash").matches("[0-9a-f]{64}"));
            tap("退出登录");
            assertTrue(shows("登录 Phone ID") && shows("已退出虚拟账号"));
            assertEquals("false", settings().getProperty("virtualAccountSignedIn"));
            // Signing back in after sign-out needs only the PIN to be typed.
            type(135, 221, "1234");
            tap("登录");
            assertTrue(shows("Phone ID · 本机虚拟账号"));
            assertEquals("true", settings().getProperty("virtualAccountSignedIn"));
        }
    }

    @Test
    void s8_accountChecks() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            dock(3);
            at(135, 100);
            tap("Phone ID 虚拟账号");
            // A one-character name breaks the 2–20 rule.
            type(135, 185, "A");
            type(135, 221, "1234");
            tap("创建并登录");
            assertTrue(shows("错误：账号名称需要 2–20 个字符"));
            type(135, 185, "Steve2");
            tap("创建并登录");
            tap("退出登录");
            // A wrong PIN, and below a wrong name, give one shared error and leave the account
            // signed out.
            type(135, 221, "4321");
            tap("登录");
            assertTrue(shows("错误：账号名称或 PIN 不正确"));
            type(135, 185, "Alex");
            type(135, 221, "1234");
            tap("登录");
            assertTrue(shows("错误：账号名称或 PIN 不正确"));
            assertEquals("false", settings().getProperty("virtualAccountSignedIn"));
            // Deleting takes two taps.
            type(135, 185, "Steve2");
            type(135, 221, "1234");
            tap("登录");
            // The first delete tap only changes the button; the name stays saved until the second.
            tap("删除本地账号");
            assertEquals("Steve2", settings().getProperty("virtualAccountName"));
            tap("再次点按，永久删除");
            assertTrue(shows("创建你的 Phone ID"));
            assertEquals("", settings().getProperty("virtualAccountName"));
        }
    }

    @Test
    void s9_preferences() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            dock(3);
            tap("通用");
            String saved = settings().toString();
            // (135,98) is the About row; tapping it changes neither page nor settings.
            at(135, 98);
            assertEquals(PhoneScreen.Page.GENERAL, screen().page);
            assertEquals(saved, settings().toString(), "the About row does nothing");
            // After the language switch at (135,230) labels are English, and Escape returns to
            // General still in English.
            at(135, 230);
            assertTrue(shows("About") && shows("Language"));
            key(GLFW.GLFW_KEY_ESCAPE);
            assertTrue(shows("General"));
            tap("Accessibility");
            at(135, 110);
            at(135, 145);
            // Four taps at (135,300) step the font choice to the one shown and saved below.
            for (int i = 0; i < 4; i++) at(135, 300);
            assertTrue(shows("霞鹜文楷"));
            key(GLFW.GLFW_KEY_ESCAPE);
            tap("Standby Display");
            at(135, 242);
            at(135, 320);
            key(GLFW.GLFW_KEY_ESCAPE);
            tap("Battery");
            at(135, 224);
            // Language, text, font, widget and power options are shared settings; lockWeather is
            // per player.
            Properties values = settings();
            assertEquals("true", values.getProperty("englishLanguage"));
            assertEquals("true", values.getProperty("largeText"));
            assertEquals("false", values.getProperty("highContrastText"));
            assertEquals("em_electronics_mod:lxgw_wenkai", values.getProperty("selectedFont3"));
            assertEquals("true", values.getProperty("homeClockWidget"));
            assertEquals("true", values.getProperty("lowPowerMode"));
            assertEquals("false", personal().getProperty("lockWeather"));
        }
    }

    @Test
    void s10_passcode() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            dock(3);
            tap("通用");
            tap("屏幕密码");
            // The passcode box is at (135,173); a three-digit code is refused, the page stays and
            // nothing is saved.
            type(135, 173, "123");
            tap("保存密码");
            assertEquals(PhoneScreen.Page.PASSWORD, screen().page);
            assertEquals("", personal().getProperty("passcode", ""));
            type(135, 173, "4321");
            tap("保存密码");
            assertEquals("4321", personal().getProperty("passcode"));
            key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_ESCAPE);
            assertNull(MC.screen);
            open();
            assertEquals(PhoneScreen.Page.PASSCODE, screen().page);
            // The digit keys enter the saved code and unlock to HOME.
            key(GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_1);
            assertEquals(PhoneScreen.Page.HOME, screen().page);
            dock(3);
            tap("通用");
            tap("屏幕密码");
            // With the passcode removed, reopening goes straight to HOME.
            tap("移除密码");
            key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_ESCAPE);
            open();
            assertEquals(PhoneScreen.Page.HOME, screen().page);
        }
    }

    @Test
    void s11_weather() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            // Day time 6000 is noon in game ticks.
            h.level().setDayTime(6000);
            h.tick(1);
            tap("天气");
            assertTrue(shows("体感温度 28.0°C") && shows("晴天") && shows("今日最高 28° / 最低 16°"));
            // 18000 is midnight; rain with thunder makes the condition a thunderstorm and the felt
            // temperature drops to 11.0.
            h.level().setDayTime(18000);
            h.level().setWeather(true, true);
            h.tick(1);
            assertTrue(shows("体感温度 11.0°C") && shows("雷暴"));
        }
    }

    @Test
    void s12_sms() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            ServerPlayer alex = h.join("Alex");
            // One tick so Alex's join is handled before the contact list is read.
            h.tick(1);
            dock(2);
            tap("Alex");
            assertTrue(shows("收件人  Alex"));
            type(135, 380, "hi");
            key(GLFW.GLFW_KEY_ENTER);
            h.tick(2);
            assertEquals(List.of(new PhoneChatStatePayload("Steve", "hi")), sent(alex, PhoneChatStatePayload.class));
        }
    }

    @Test
    void s13_appStore() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            tap("AppStore");
            // A label's y is taken before a drag up from phone y 180 to 160; it moves exactly 20
            // up, within half a unit, and nothing opens.
            double top = phoneY("创意工坊");
            MC.mouseDrag(409 + 135 * 0.75, 15 + 180 * 0.75, 409 + 135 * 0.75, 15 + 160 * 0.75, 0);
            h.tick(1);
            assertEquals(top - 20, phoneY("创意工坊"), 0.5);
            assertFalse(shows("打开"), "a drag only scrolls");
            // The first tap installs the app and saves goInstalled; later, from the store, a tap
            // opens it.
            tap("围棋");
            assertTrue(shows("打开"));
            assertEquals("true", settings().getProperty("goInstalled"));
            key(GLFW.GLFW_KEY_ESCAPE);
            assertTrue(shows("围棋"), "on the home screen");
            tap("AppStore");
            tap("围棋");
            assertEquals(PhoneScreen.Page.GO, screen().page);
        }
    }

    @Test
    void s14_workshop() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            ServerPlayer alex = h.join("Alex");
            h.tick(1);
            tap("AppStore");
            tap("创建");
            // Name box at (135,140), summary box at (135,190); a one-character name fails the
            // two-character minimum.
            type(135, 140, "A");
            type(135, 190, "简单计时");
            tap("发布软件");
            assertTrue(shows("错误：名称和简介至少需要 2 个字"));
            type(135, 140, "计时器");
            tap("发布软件");
            h.tick(2);
            // Other players get published apps as name~summary~author, joined by tildes.
            assertEquals("计时器~简单计时~Steve", sent(alex, PhoneWorkshopStatePayload.class).getLast().encodedApps());
            key(GLFW.GLFW_KEY_ESCAPE);
            // A scroll of −5 at (135,300) brings the new entry into view.
            MC.mouseScroll(409 + 135 * 0.75, 15 + 300 * 0.75, -5);
            assertTrue(shows("计时器") && shows("简单计时 · Steve"));
        }
    }

    static void wav(Path file) throws Exception {
        // 8000 Hz, 8-bit signed mono, little-endian; 800 zero bytes are 800 frames, a tenth of a
        // second of silence.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        Files.createDirectories(file.getParent());
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800), AudioFileFormat.Type.WAVE, file.toFile());
    }

    @Test
    void s15_music() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            host = h;
            // Files are made before steve so the first scan sees them.
            for (String name : List.of("a", "b", "c")) wav(game("phone_music/" + name + ".wav"));
            steve(h, "");
            dock(1);
            assertTrue(shows("♫  a.wav") && shows("♫  b.wav") && shows("♫  c.wav") && shows("3 首本地音乐"));
            // The test-only silent mixer (standin.sound) gives the Clip; it records what it is asked.
            at(100, 169);
            assertTrue(shows("正在循环播放：b.wav"));
            SilentClip b = SilentClip.of(PhoneMusicPlayer.activeClip);
            assertTrue(b.running && b.loops == Clip.LOOP_CONTINUOUSLY && b.clip.getFrameLength() == 800);
            // C3: the star on b.wav is saved and survives a reload of the phone's settings.
            at(230, 169);
            // Favourites are saved by file name.
            assertEquals("b.wav", settings().getProperty("musicFavorites"));
            key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_ESCAPE);
            // Restarting the run and clearing the in-memory favourites makes the stars come from
            // the saved file.
            TestHost.newPhoneRun();
            PhoneScreen.favorites.clear();
            h.tick(1);
            open();
            dock(1);
            assertEquals("★", textAt(227, 163));
            assertEquals("☆", textAt(227, 128));
            // E2: next and previous from the control centre play the neighbouring tracks of the one playing.
            pullControlCentre();
            // (106,241) in the control centre plays c.wav and closes b's clip.
            at(106, 241);
            key(GLFW.GLFW_KEY_ESCAPE);
            assertTrue(shows("正在循环播放：c.wav") && !b.open);
            at(100, 169);
            pullControlCentre();
            // After b is played again, (42,241) plays the previous track, a.wav.
            at(42, 241);
            // This click sets media volume to 50, seen as a master gain of −6.02 dB, which is
            // 20·log10(0.5).
            MC.mouseClick(409 + 91.5 * 0.75, 15 + 138 * 0.75, 0);
            key(GLFW.GLFW_KEY_ESCAPE);
            assertTrue(shows("正在循环播放：a.wav"));
            assertEquals("50", settings().getProperty("mediaVolume"));
            assertEquals(-6.02F, ((FloatControl) PhoneMusicPlayer.activeClip.getControl(FloatControl.Type.MASTER_GAIN)).getValue(), 0.05F);
            for (String name : List.of("a", "b", "c")) Files.delete(game("phone_music/" + name + ".wav"));
            // With every file deleted, a rescan leaves the library empty.
            tap("重新扫描");
            assertTrue(shows("曲库为空"));
        }
    }

    @Test
    void s16_alarms() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            // Skipping a minute's last ten seconds keeps "now" in the same minute when the alarm
            // is checked.
            awayFromMinuteEnd();
            String now = LocalTime.now().format(HM);
            steve(h, "");
            tap("闹钟");
            assertTrue(shows("还没有闹钟"));
            // Four taps reach the limit; the button then reads as full, and tapping it shows the
            // limit of 4.
            for (int i = 0; i < 4; i++) tap("+ 新建闹钟");
            tap("闹钟数量已满");
            assertTrue(shows("最多同时保留 4 个闹钟"));
            // The first alarm set back an hour to now; the phone put away before the next tick.
            for (int i = 0; i < 6; i++) click(43, 160);
            assertEquals(now, textAt(30, 124));
            MC.keyPress(GLFW.GLFW_KEY_ESCAPE, 0);
            MC.keyPress(GLFW.GLFW_KEY_ESCAPE, 0);
            assertNull(MC.screen);
            h.tick(1);
            assertTrue(shows("闹钟响了") && shows(now), "the phone opens ringing");
            assertEquals("⏰ 闹钟 " + now + " 响了", MC.player.chat.getLast().getString());
            tap("贪睡 5 分");
            assertFalse(shows("闹钟响了"));
            key(GLFW.GLFW_KEY_ENTER);
            tap("闹钟");
            assertTrue(shows("贪睡中 · 5分后再响"));
            // The number after the first saved alarm's last colon is the milliseconds left: at
            // most 300,000 for 5 minutes, and over 290,000 after the few ticks since.
            long left = Long.parseLong(settings().getProperty("alarms").split(";")[0].replaceAll(".*:", ""));
            assertTrue(left > 290_000 && left <= 300_000, "snoozed for 5 minutes: " + left);
        }
    }

    @Test
    void s16_alarmRules() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            awayFromMinuteEnd();
            LocalDateTime now = LocalDateTime.now();
            // No zero padding, e.g. 7:05 is saved as "7:5".
            String hm = now.getHour() + ":" + now.getMinute();
            // Saved: one paused at this minute, one that already rang this minute, one whose snooze is over.
            steve(h, "alarms=" + hm + ":0::0;" + hm + ":1:" + now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm")) + ":0;7:30:1::1\n");
            assertTrue(shows("闹钟响了") && shows("07:30"), "a snooze that is over rings at any time");
            // After the over snooze is closed, two ticks pass and neither alarm at this minute
            // rings.
            tap("关闭");
            h.tick(2);
            assertFalse(shows("闹钟响了"), "paused, or already rung this minute: silent");
            tap("闹钟");
            // (228,131) is the first alarm's switch; on again, it rings on the next tick.
            at(228, 131);
            h.tick(1);
            assertTrue(shows("闹钟响了") && shows(now.format(HM)), "switched on again, it rings this minute");
        }
    }

    @Test
    void s17_notifications() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "alarms=7:30:1::1\n");
            tap("关闭");
            ServerPlayer alex = h.join("Alex");
            h.tick(1);
            as(alex, new PhoneChatActionPayload("Steve", "hi"));
            as(alex, new PhoneChatActionPayload("Steve", "在吗"));
            // A drag down at x 100 opens notifications, unlike the control centre pulled at x 220;
            // the two messages are grouped with a count.
            MC.mouseDrag(409 + 100 * 0.75, 15 + 20 * 0.75, 409 + 100 * 0.75, 15 + 200 * 0.75, 0);
            h.tick(1);
            assertTrue(shows("微信 · 2") && shows("闹钟 07:30"));
            tap("全部清除");
            assertTrue(shows("暂无通知") && shows("已清除通知"));
            tap("撤销");
            assertTrue(shows("微信 · 2"));
            // A tap at the right edge, 16 units below the alarm's title, dismisses that
            // notification only.
            at(237, phoneY("闹钟 07:30") + 16);
            assertFalse(shows("闹钟 07:30"));
            tap("展开");
            tap("在吗");
            tap("打开应用");
            assertEquals(PhoneScreen.Page.WECHAT_LOGIN, screen().page);
            assertTrue(shows("在吗"));
        }
    }

    @Test
    void s18_controlCentre() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            dock(3);
            pullControlCentre();
            // In the control centre (164,292) turns Wi-Fi off, which Settings shows at (162,171).
            at(164, 292);
            key(GLFW.GLFW_KEY_ESCAPE);
            assertEquals("关闭", textAt(162, 171), "Wi-Fi off in Settings");
            pullControlCentre();
            at(47, 292);
            String saved = settings().toString();
            // (100,163) hits no control.
            at(100, 163);
            assertEquals(saved, settings().toString(), "a tap on no control toggles nothing");
            at(87, 338);
            at(134, 338);
            key(GLFW.GLFW_KEY_ESCAPE);
            // Together the taps at (47,292), (87,338) and (134,338) leave every radio off, a flash
            // action with value 1 sent to the server and dark saved per player.
            Properties values = settings();
            for (String radio : List.of("wifiEnabled", "cellularEnabled", "bluetoothEnabled", "hotspotEnabled"))
                assertEquals("false", values.getProperty(radio), radio);
            assertEquals("true", values.getProperty("airplaneMode"));
            assertEquals("关闭", textAt(162, 198));
            assertEquals("关闭", textAt(162, 225));
            assertTrue(steve.connection.received.contains(new PhoneGameActionPayload("flash", "", "", 1, 0, 0, 0)));
            assertEquals("true", personal().getProperty("dark"));
        }
    }

    @Test
    void s19_airDrop() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            steve(h, "");
            ServerPlayer bob = h.join("Bob");
            // Bob stands 10 blocks away, within range.
            bob.setPos(steve.getX() + 10, steve.getY(), steve.getZ());
            as(bob, new PhoneAirDropActionPayload(0, "", "", null));
            h.tick(5);
            pullControlCentre();
            // (190,185) in the control centre turns on Steve's receiving before Bob sends.
            at(190, 185);
            key(GLFW.GLFW_KEY_ESCAPE);
            byte[] photo = png(32, 32);
            // A send (−1) named sky.png lands in Steve's photo folder, byte for byte the same.
            as(bob, new PhoneAirDropActionPayload(-1, "Steve", "sky.png", photo));
            List<Path> got = files("phone_photos", "airdrop_Bob_\\d{8}_\\d{6}_[0-9a-f]{8}\\.png");
            assertEquals(1, got.size());
            assertArrayEquals(photo, Files.readAllBytes(got.getFirst()));
            // Steve shares it back from Photos: Bob's AirDrop is off, then on.
            tap("相册");
            at(55, 160);
            tap("投送照片");
            tap("Bob");
            // The refusal comes back later, so until polls for it.
            until(() -> shows("对方未开启 AirDrop 接收"));
            as(bob, new PhoneAirDropActionPayload(1, "", "", null));
            tap("投送照片");
            tap("Bob");
            until(() -> sent(bob, PhoneAirDropStatePayload.class).stream().anyMatch(PhoneAirDropStatePayload::offer));
            PhoneAirDropStatePayload offer = sent(bob, PhoneAirDropStatePayload.class).getLast();
            assertEquals("Steve", offer.sender());
            assertTrue(ImageIO.read(new ByteArrayInputStream(offer.png())).getWidth() == 32);
            until(() -> shows("已投送给 Bob"));
            // At 60 blocks Bob is no longer offered.
            bob.setPos(steve.getX() + 60, steve.getY(), steve.getZ());
            h.tick(5);
            tap("投送照片");
            assertTrue(shows("附近没有其他玩家"), "60 blocks away: not offered");
        }
    }

    @Test
    void s19_airDropRefusals() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            // airDropMode=1 has Steve receiving from the start.
            steve(h, "airDropMode=1\n");
            ServerPlayer bob = h.join("Bob");
            h.tick(1);
            // Each send is refused with its own reason, in order: 97 KB is over 96 KB; an unknown
            // name and Bob himself both count as offline; 49 blocks is beyond 48.
            as(bob, new PhoneAirDropActionPayload(-1, "Steve", "big.png", new byte[97 * 1024]));
            as(bob, new PhoneAirDropActionPayload(-1, "Nobody", "a.png", png(8, 8)));
            as(bob, new PhoneAirDropActionPayload(-1, "Bob", "a.png", png(8, 8)));
            bob.setPos(steve.getX() + 49, steve.getY(), steve.getZ());
            as(bob, new PhoneAirDropActionPayload(-1, "Steve", "a.png", png(8, 8)));
            assertEquals(List.of("照片无效或超过 96KB", "对方不在线", "对方不在线", "对方不在附近（48 格内）"),
                    sent(bob, PhoneAirDropStatePayload.class).stream().map(PhoneAirDropStatePayload::reason).toList());
            // The first operand guards files(), which would throw on a missing folder; the check
            // passes if the folder is absent or has no airdrop file.
            assertFalse(Files.exists(game("phone_photos")) && !files("phone_photos", "airdrop_.*").isEmpty());
        }
    }
}
