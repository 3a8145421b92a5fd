/*
 * Plays the phone's chat app across several players on the one client `MC`. Other players are
 * server-side ServerPlayers, and their client packets are injected with `as()`. Each test opens a
 * TestHost assigned to `h`, drives the client with taps, key presses and renders, and then checks
 * drawn text, notification snapshots, files under the game folder, and payloads captured on player
 * connections. All tests share one JVM, so `newClient()` resets the static phone and WeChat state
 * before each one. This includes private static fields and maps reached by reflection. Helpers
 * such as `at`, `say` and `wechat` use `h` and only work inside a test's try block.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Jobs W1–W18: the phone's chat app between players, each client part played on the one stand-in client. */
class ChatJobsTest {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Key codes passed to `MC.keyPress`, named once because nearly every test uses them.
     */
    static final int ENTER = GLFW.GLFW_KEY_ENTER, ESC = GLFW.GLFW_KEY_ESCAPE;
    @TempDir Path dir;
    /**
     * Assigned in each test's try-with-resources header (t = h = ...), so both names refer to the
     * same host and closing t closes it.
     */
    TestHost h;

    /** Tests share the JVM: each starts with the chat memory of a newly started client (and server). */
    @BeforeEach
    void newClient() throws Exception {
        TestHost.newPhoneRun();
        for (String name : List.of("airplaneMode", "wifiEnabled", "cellularEnabled")) {
            Field field = PhoneScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            // Leaves airplaneMode false and sets wifiEnabled and cellularEnabled true, so every
            // test starts online. The names must match PhoneScreen's declared static fields, or
            // getDeclaredField throws.
            field.set(null, !name.equals("airplaneMode"));
        }
        PhonePhotoStudio.releaseCropSource();
        // Chained assignment sets each listed flag to false in one statement.
        PhoneWechatApp.wechatLocalImported = PhoneWechatApp.wechatDataInitialized = PhoneWechatApp.ownProfileLoaded = false;
        PhoneWechatApp.momentsComposing = PhoneStickers.loaded = PhoneStickers.panelOpen = false;
        // Empties every static conversation, channel, offset, nickname and avatar map, so one
        // test's chats do not show up in the next.
        PhoneWechatApp.WECHAT_CONVERSATIONS.clear();
        PhoneWechatApp.WECHAT_CHANNELS.clear();
        PhoneWechatApp.WECHAT_BOTTOM_OFFSET.clear();
        PhoneWechatApp.REMOTE_NICKNAMES.clear();
        PhoneWechatApp.REMOTE_AVATAR_LOCATIONS.clear();
        PhoneWechatApp.loadWechatFriends("");
        PhoneWechatApp.loadGroupAvatars("");
        PhoneWechatApp.wechatLastOpenConv = PhoneWechatApp.lastScreenshot = PhoneWechatApp.wechatNick = "";
        PhoneWechatApp.ownAvatarPng = null;
        PhoneWechatApp.clearMomentsFeed();
        // Private static maps on the two network classes, cleared through reflection so that
        // profiles and posts from an earlier test are gone.
        for (Field field : new Field[] {PhoneProfileNetwork.class.getDeclaredField("PROFILES"), PhoneMomentsNetwork.class.getDeclaredField("POSTS")}) {
            field.setAccessible(true);
            ((java.util.Map<?, ?>) field.get(null)).clear();
        }
    }

    /** Plays as this player, phone open, and opens WeChat from the App Store (installing it first). */
    ServerPlayer wechat(String name) throws Exception {
        ServerPlayer player = h.playWithPhone(name);
        openWechat();
        return player;
    }

    void openWechat() {
        h.tap("AppStore");
        h.tap("微信");
        // If the first tap leaves the App Store on its WeChat page, a second tap on the same label
        // opens or installs it.
        if (screen().page == PhoneScreen.Page.STORE) h.tap("微信");
    }

    /** Puts the phone away (Esc twice) and opens it again on WeChat. */
    void reopen() {
        // Renders once so the key presses act on what is currently drawn.
        MC.renderFrame();
        MC.keyPress(ESC, 0);
        MC.keyPress(ESC, 0);
        MC.keyPress(GLFW.GLFW_KEY_G, 0);
        h.tick(2);
        // Enter on the lock screen, then a tick, before the store is tapped.
        MC.keyPress(ENTER, 0);
        h.tick(1);
        openWechat();
    }

    /** Waits out the list and tab animations (real time). */
    static void settle() throws InterruptedException {
        // Real time: 450 ms, longer than the animations the tests wait out.
        Thread.sleep(450);
    }

    /** Taps a point of the phone (270×440 at 3/4 in the 640×360 window). */
    void at(double x, double y) {
        MC.renderFrame();
        // Phone-to-window mapping: the phone's left edge is at x = 409 and its top at y = 15,
        // scaled by 0.75; at(27, 52) clicks window point (429.25, 54).
        MC.mouseClick(409 + x * 0.75, 15 + y * 0.75, 0);
        h.tick(1);
    }

    /** Opens the chat with an online player from the contacts tab. */
    void chatWith(String name) {
        h.tap("通讯录");
        h.tap(name);
    }

    /** Types into the chat box and presses Enter. */
    void say(String text) {
        // (80, 342) falls in the chat input box near the bottom of the phone.
        at(80, 342);
        MC.typeText(text);
        MC.keyPress(ENTER, 0);
        h.tick(1);
    }

    /** Pulls the control centre, taps 飞行模式 (airplane mode) and closes it. */
    void airplane() {
        at(220, 20);
        // reduce keeps the last matching text, the one drawn latest, in case the label is drawn
        // more than once.
        GuiGraphics.Text tile = MC.renderFrame().texts.stream().filter(t -> t.text().equals("飞行模式")).reduce((a, b) -> b).orElseThrow();
        MC.mouseClick(tile.x() + 2, tile.y() + 2, 0);
        // Esc closes the control centre, and the render afterwards draws the page again.
        MC.keyPress(ESC, 0);
        MC.renderFrame();
    }

    /** Picks the n-th photo of the picker and applies the crop. */
    void pickPhoto(int n) {
        // Thumbnails are 77 phone pixels apart, starting at x = 58, so n = 0 taps 58 and n = 1
        // taps 135.
        at(58 + 77 * n, 140);
        h.tap("应用");
    }

    /** What that player's client would send. */
    void as(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.queueToServer(player, payload);
        // Two ticks: one for the server to handle the payload, one for the resulting state to
        // reach the client.
        h.tick(2);
    }

    /** The payloads of that type sent to the player's client. */
    static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        // connection.sent holds what the server sent to that player.
        return sent(player.connection.sent, type);
    }

    static <T> List<T> sent(List<CustomPacketPayload> payloads, Class<T> type) {
        // Keeps only instances of the type, in send order, already cast.
        return payloads.stream().filter(type::isInstance).map(type::cast).toList();
    }

    static PhoneScreen screen() {
        // Throws ClassCastException if the open screen is some other kind of screen.
        return (PhoneScreen) MC.screen;
    }

    static boolean shows(String text) {
        // Substring match against every drawn text, so part of a longer line also counts.
        return TestHost.screenText().stream().anyMatch(t -> t.contains(text));
    }

    /** The open conversation: its title and the send button are drawn. */
    static boolean inChat(String title) {
        List<String> texts = TestHost.screenText();
        // Exact matches: the title and the send button label must each be a whole drawn text.
        return texts.contains("发 送") && texts.contains(title);
    }

    static List<String> notes() {
        // Each notification becomes "title|body", for example "Alice|hi".
        return PhoneNotificationCenter.snapshot().stream().map(n -> n.title() + "|" + n.body()).toList();
    }

    Path game(String path) {
        return h.dir.resolve("game").resolve(path);
    }

    /** A plain-coloured picture in the player's photo album. */
    void photo(String name, int size, Color color) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // XORs each pixel with x*y & 0xF, which changes only the low four bits of blue, so the
        // picture is not perfectly flat but stays near the colour; at x=3, y=5 the mask is 15.
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) image.setRGB(x, y, color.getRGB() ^ (x * y & 0xF));
        Files.createDirectories(game("phone_photos"));
        // The format comes from the last three characters of the name: cat.jpg gives jpg and
        // me.png gives png.
        ImageIO.write(image, name.substring(name.length() - 3), game("phone_photos/" + name).toFile());
    }

    static List<Path> files(Path folder) throws Exception {
        // A missing folder counts as empty instead of throwing.
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> list = Files.list(folder)) {
            // Sorted by path so indexes are stable between runs; the try block closes the
            // directory stream.
            return list.filter(Files::isRegularFile).sorted().toList();
        }
    }

    @Test
    void w1_resumeLastChat() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            h.join("Bob");
            wechat("Alice");
            chatWith("Bob");
            // Reopening returns straight to the last open chat.
            reopen();
            assertTrue(inChat("Bob"));
            // Deleted (two taps on its delete row): WeChat opens on the list.
            at(235, 52);
            at(135, 126);
            at(135, 126);
            reopen();
            // Deleting the friend clears the remembered chat, so WeChat opens on the list showing
            // that there are no conversations yet.
            assertTrue(shows("还没有会话"));
        }
    }

    @Test
    void w2_chatList() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob"), carol = h.join("Carol"), dave = h.join("Dave");
            wechat("Alice");
            assertTrue(shows("还没有会话"));
            // Three arrive while the phone is in the pocket (Esc twice), ticks pass, then it opens.
            MC.keyPress(ESC, 0);
            MC.keyPress(ESC, 0);
            as(bob, new PhoneChatActionPayload("Alice", "早"));
            as(carol, new PhoneChatActionPayload("Alice", "晚上好"));
            as(dave, new PhoneChatActionPayload("Alice", "午安"));
            reopen();
            settle();
            List<String> texts = TestHost.screenText();
            // The newest message comes first: Dave sent last, so Dave is above Carol, who is above
            // Bob.
            assertTrue(texts.indexOf("Dave") >= 0 && texts.indexOf("Dave") < texts.indexOf("Carol") && texts.indexOf("Carol") < texts.indexOf("Bob"), texts.toString());
            assertTrue(texts.containsAll(List.of("午安", "晚上好", "早")));
            // One unread message from each of the three senders.
            assertEquals(3, PhoneWechatApp.wechatTotalUnread());
            h.tap("Carol");
            assertTrue(inChat("Carol"));
            // (27, 52) is the back button at the top left; opening Carol's chat cleared her one
            // unread message, leaving 2.
            at(27, 52);
            assertEquals(2, PhoneWechatApp.wechatTotalUnread());
        }
    }

    @Test
    void w3_contacts() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            wechat("Alice");
            h.tap("通讯录");
            // No other player is online yet, so the contacts tab says so.
            assertTrue(shows("当前没有其他在线玩家"));
            h.join("Bob");
            h.tick(1);
            h.tap("Bob");
            assertTrue(inChat("Bob"));
            // Tapping an online player adds them as a friend and opens the chat.
            assertTrue(shows("已添加 Bob 为好友"));
            h.tap("通讯录");
            assertTrue(shows("我的好友  1"));
            assertTrue(shows("已添加 · 点按聊天"));
            h.tap("Bob");
            assertTrue(inChat("Bob"));
            // Tapping an existing friend opens the chat with a different notice.
            assertTrue(shows("正在打开好友 Bob"));
        }
    }

    @Test
    void w4_privateMessage() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob");
            wechat("Alice");
            chatWith("Bob");
            // Three sending paths: say (Enter), typing then the send button, and Enter again.
            say("hi");
            MC.typeText("在吗");
            h.tap("发 送");
            say("带上镐");
            // Bob receives one state payload per message, with Alice as the sender, in send order.
            assertEquals(List.of(new PhoneChatStatePayload("Alice", "hi"), new PhoneChatStatePayload("Alice", "在吗"), new PhoneChatStatePayload("Alice", "带上镐")),
                    sent(bob, PhoneChatStatePayload.class));
            assertTrue(shows("已发送给 Bob"));
            at(27, 52);
            h.tick(4);
            // Bob's phone: all three in his chat list with Alice, unread, and notified, in the order sent.
            wechat("Bob");
            settle();
            // The notification list is newest first, the reverse of the send order.
            assertEquals(List.of("Alice|带上镐", "Alice|在吗", "Alice|hi"), notes());
            assertTrue(shows("带上镐"));
            assertEquals(3, PhoneWechatApp.wechatTotalUnread());
            h.tap("Alice");
            List<String> chat = TestHost.screenText();
            // Inside the chat, messages read top to bottom in send order.
            assertTrue(inChat("Alice") && chat.indexOf("hi") >= 0 && chat.indexOf("hi") < chat.indexOf("在吗") && chat.indexOf("在吗") < chat.indexOf("带上镐"), chat.toString());
            assertEquals(0, PhoneWechatApp.wechatTotalUnread());
        }
    }

    @Test
    void w4_refusedMessages() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob"), alice = wechat("Alice");
            chatWith("Bob");
            // A blank message is not sent and stays in the box; the three backspaces clear the
            // spaces before the real test.
            say("   ");
            h.tap("发 送");
            for (int i = 0; i < 3; i++) MC.keyPress(GLFW.GLFW_KEY_BACKSPACE, 0);
            // No network: refused, the text stays in the box.
            airplane();
            say("在吗");
            assertTrue(shows("无网络：请打开 Wi-Fi 或蜂窝数据"));
            // The refused text stays in wechatBox so that it can be sent again.
            assertEquals("在吗", screen().wechatBox.getValue());
            airplane();
            // Bob offline: kept on the phone, not delivered.
            h.server.getPlayerList().leave(bob);
            h.tick(1);
            // The send button retries "在吗", which is still in the box.
            h.tap("发 送");
            assertTrue(shows("Bob 不在线，消息未送达"));
            assertTrue(shows("在吗"));
            // Nothing is recorded in alice.connection.received as a chat action, so the message
            // never reached the server.
            assertTrue(sent(alice.connection.received, PhoneChatActionPayload.class).isEmpty());
        }
    }

    @Test
    void w5_scroll() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            h.join("Bob");
            wechat("Alice");
            chatWith("Bob");
            for (int i = 0; i < 30; i++) say("m" + i);
            MC.renderFrame();
            int bottom = PhoneWechatApp.wechatMessageScroll;
            // 30 messages of 34 px each, minus the 229 px view: 1020 − 229 = 791, the offset at
            // the bottom.
            assertEquals(30 * 34 - 229, bottom);
            for (int i = 0; i < 3; i++) MC.mouseScroll(510, 165, 1);
            // Each wheel notch scrolls 28 px toward the top: 3 × 28 = 84.
            assertEquals(bottom - 84, PhoneWechatApp.wechatMessageScroll);
            reopen();
            MC.renderFrame();
            assertTrue(inChat("Bob"));
            // The scroll position survives putting the phone away and opening it again.
            assertEquals(bottom - 84, PhoneWechatApp.wechatMessageScroll);
            for (int i = 0; i < 40; i++) MC.mouseScroll(510, 165, 1);
            // 40 notches would pass the top; the offset stops at 0.
            assertEquals(0, PhoneWechatApp.wechatMessageScroll);
        }
    }

    @Test
    void w6_createChannel() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer alice = h.join("Alice");
            wechat("Bob");
            // Created by Alice: Bob's phone lists it.
            as(alice, new PhoneChannelCreateActionPayload("矿工_01"));
            h.tap("通讯录");
            assertTrue(shows("矿工_01") && shows("公共频道"));
            // Bob creates one: one character is refused, "Builders" opens and is announced to Alice.
            at(237, 265);
            at(60, 277);
            MC.typeText("B");
            at(165, 314);
            assertEquals("频道名至少 2 个字", PhoneWechatApp.wechatNotice);
            assertTrue(sent(alice, PhoneChannelCreatedStatePayload.class).isEmpty());
            at(60, 277);
            // "B" is still in the field, so typing "uilders" makes "Builders".
            MC.typeText("uilders");
            at(165, 314);
            assertTrue(inChat("Builders"));
            // Only Alice is told; the creator gets no announcement of his own channel.
            assertEquals(List.of(new PhoneChannelCreatedStatePayload("Builders", "Bob")), sent(alice, PhoneChannelCreatedStatePayload.class));
        }
    }

    @Test
    void w7_groupMessages() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob");
            ServerPlayer alice = wechat("Alice");
            chatWith("公共频道");
            say("大家好");
            // The sender gets no copy of her own channel message back.
            assertEquals(List.of(new PhoneChannelStatePayload("公共频道", "Alice", "大家好")), sent(bob, PhoneChannelStatePayload.class));
            assertTrue(sent(alice, PhoneChannelStatePayload.class).isEmpty());
            at(27, 52);
            // Bob's phone: notified; a message in a channel his phone never knew joins it and shows there.
            wechat("Bob");
            // Channel notifications read "channel|sender：text".
            assertEquals(List.of("公共频道|Alice：大家好"), notes());
            as(alice, new PhoneChannelActionPayload("矿工_01", "开工"));
            // An unknown channel is joined on first message, and its chat takes over the view.
            assertTrue(inChat("矿工_01") && shows("开工"));
            h.tap("通讯录");
            assertTrue(shows("矿工_01"));
        }
    }

    @Test
    void w8_deleteChats() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob");
            h.join("Carol");
            wechat("Alice");
            chatWith("Bob");
            at(235, 52);
            at(135, 126);
            // The first tap on the delete row only arms it and asks for a second tap.
            assertTrue(shows("确认删除好友？再点一次"));
            // Tapping a different row disarms the delete, and the chat stays open.
            at(135, 158);
            assertTrue(inChat("Bob"));
            at(235, 52);
            at(135, 126);
            at(135, 126);
            assertFalse(inChat("Bob"));
            h.tap("通讯录");
            // The friend count drops to 0 after the two-tap delete.
            assertTrue(shows("我的好友  0"));
            as(bob, new PhoneChannelActionPayload("矿工_01", "hi"));
            h.tap("矿工_01");
            at(235, 52);
            // In a channel the delete row is lower, at y = 158.
            at(135, 158);
            at(135, 158);
            assertTrue(shows("已删除群聊「矿工_01」"));
            h.tap("通讯录");
            assertFalse(shows("矿工_01"));
            // A message from Bob takes over the view and closes the delete armed in Carol's chat.
            chatWith("Carol");
            at(235, 52);
            at(135, 126);
            as(bob, new PhoneChatActionPayload("Alice", "在吗"));
            // An incoming message opens Bob's chat and drops the delete that was armed in Carol's
            // chat.
            assertTrue(inChat("Bob") && !shows("再点一次"));
        }
    }

    /** In an open chat: 表情 (stickers) › 上传 (upload) › the first photo, cropped. */
    void uploadSticker() {
        h.tap("表情");
        h.tap("上传");
        pickPhoto(0);
    }

    @Test
    void w9_stickerAlbum() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            h.join("Bob");
            wechat("Alice");
            photo("cat.jpg", 512, Color.ORANGE);
            chatWith("Bob");
            uploadSticker();
            List<Path> album = files(game("phone_stickers"));
            assertEquals(1, album.size());
            // The file name is 16 lowercase hex characters followed by .png.
            assertTrue(album.get(0).getFileName().toString().matches("[0-9a-f]{16}\\.png"));
            // The 512 px photo is stored as a 128 px wide sticker.
            assertEquals(128, ImageIO.read(album.get(0).toFile()).getWidth());
            assertTrue(shows("表情已存入专辑") && !shows("表情专辑还空着"));
            h.tap("管理");
            // In manage mode, tapping the sticker deletes both the entry and its file.
            at(76, 205);
            assertTrue(shows("已从表情专辑删除") && shows("表情专辑还空着"));
            assertTrue(files(game("phone_stickers")).isEmpty());
        }
    }

    @Test
    void w10_sendSticker() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob");
            wechat("Alice");
            photo("cat.jpg", 512, Color.ORANGE);
            chatWith("Bob");
            uploadSticker();
            // (54, 224) is the first sticker in the open panel.
            at(54, 224);
            chatWith("公共频道");
            h.tap("表情");
            at(54, 224);
            Path file = files(game("phone_stickers")).get(0);
            byte[] png = Files.readAllBytes(file);
            List<PhoneStickerStatePayload> got = sent(bob, PhoneStickerStatePayload.class);
            assertEquals(2, got.size());
            // The first send was private (group false), the second went to the channel (group
            // true).
            assertEquals(List.of(false, true), got.stream().map(PhoneStickerStatePayload::group).toList());
            for (PhoneStickerStatePayload s : got) assertArrayEquals(png, s.png());
            // The sticker id is the album file name without .png.
            assertEquals(file.getFileName().toString(), got.get(0).stickerId() + ".png");
            // The file gone: not sent.
            Files.delete(file);
            at(54, 224);
            assertTrue(shows("这个表情文件读不出来，试试重新上传"));
            // The unreadable file is not sent, so Bob still has exactly 2 payloads.
            assertEquals(2, sent(bob, PhoneStickerStatePayload.class).size());
            at(27, 52);
            // Bob's phone puts both into his album, as the same file, and into his chats.
            wechat("Bob");
            // Alice deleted this path, but it exists again because Bob's client stored the
            // received sticker under the same id in the same game folder.
            assertArrayEquals(png, Files.readAllBytes(file));
            // Newest first: the channel sticker came second, so it is listed first.
            assertEquals(List.of("公共频道|Alice：[表情]", "Alice|[表情]"), notes());
        }
    }

    @Test
    void w11_quickEmoji() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob");
            wechat("Alice");
            chatWith("公共频道");
            h.tap("表情");
            h.tap("666");
            chatWith("Bob");
            h.tap("表情");
            h.tap("♥");
            at(258, 160);
            // The quick emoji goes out as an ordinary text message, in each kind of chat.
            assertEquals(List.of(new PhoneChannelStatePayload("公共频道", "Alice", "666")), sent(bob, PhoneChannelStatePayload.class));
            assertEquals(List.of(new PhoneChatStatePayload("Alice", "♥")), sent(bob, PhoneChatStatePayload.class));
        }
    }

    @Test
    void w12_fileTransfer() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer alice = h.playWithPhone("Alice");
            openWechat();
            // Esc leaves WeChat for the home screen, where (47, 387) opens the camera.
            MC.keyPress(ESC, 0);
            at(47, 387);
            assertEquals(PhoneScreen.Page.CAMERA, screen().page);
            // Before any photo is taken, the forward option is not drawn.
            assertFalse(shows("转发"));
            at(135, 371);
            // While the shot is being taken no screen is open; this waits up to 200 rounds of 5 ms
            // plus a tick for the phone screen to come back.
            for (int i = 0; i < 200 && MC.screen == null; i++) {
                Thread.sleep(5);
                h.tick(1);
            }
            Path shot = files(game("phone_photos")).get(0);
            h.tap("转发");
            assertTrue(inChat("文件传输助手"));
            // The texts are joined because the image line may be drawn in several pieces.
            assertTrue(String.join("", TestHost.screenText()).contains("[图片] " + shot.getFileName()));
            // Offline, a memo still goes in: it never leaves the phone.
            airplane();
            say("memo");
            // With no network, a memo to the file helper is still stored locally and shown.
            assertTrue(shows("memo") && shows("已存入文件传输助手"));
            assertTrue(sent(alice.connection.received, PhoneChatActionPayload.class).isEmpty());
            airplane();
        }
    }

    @Test
    void w13_profile() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob");
            ServerPlayer alice = wechat("Alice");
            photo("me.png", 64, Color.BLUE);
            h.tap("我");
            at(73, 236);
            at(60, 231);
            MC.typeText("小明");
            at(228, 231);
            at(197, 236);
            pickPhoto(0);
            at(197, 274);
            assertTrue(shows("资料已推送，同服玩家会立刻看到"));
            List<PhoneProfileStatePayload> got = sent(bob, PhoneProfileStatePayload.class);
            PhoneProfileStatePayload last = got.get(got.size() - 1);
            assertEquals("Alice", last.name());
            assertEquals("小明", last.nickname());
            // The avatar sent to Bob is byte for byte the file saved as phone_avatars/Alice.png.
            assertArrayEquals(Files.readAllBytes(game("phone_avatars/Alice.png")), last.avatarPng());
            // Bob's phone shows her nickname and avatar; a blank nickname shows her game name again.
            wechat("Bob");
            h.tap("通讯录");
            assertTrue(shows("小明"));
            assertNotNull(PhoneWechatApp.customAvatarFor("Alice"));
            // A blank nickname and a null avatar clear both on Bob's phone.
            as(alice, new PhoneProfileActionPayload("", null));
            assertTrue(!shows("小明") && shows("Alice"));
            assertNull(PhoneWechatApp.customAvatarFor("Alice"));
        }
    }

    @Test
    void w14_moments() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob");
            as(bob, new PhoneMomentsActionPayload(0, 0, "旧动态", null));
            Thread.sleep(5);
            wechat("Alice");
            photo("sea.png", 256, Color.CYAN);
            // A red left edge: the square picture keeps it, a portrait crop would cut it off.
            BufferedImage sea = ImageIO.read(game("phone_photos/sea.png").toFile());
            // Paints the left 32 columns red on the 256 px square.
            for (int x = 0; x < 32; x++) for (int y = 0; y < 256; y++) sea.setRGB(x, y, Color.RED.getRGB());
            ImageIO.write(sea, "png", game("phone_photos/sea.png").toFile());
            // Opening the feed replays the old post without a notification (slip E1); a new post raises one.
            h.tap("发现");
            assertTrue(shows("旧动态"));
            assertTrue(notes().isEmpty());
            as(bob, new PhoneMomentsActionPayload(0, 0, "新动态", null));
            assertEquals(List.of("朋友圈|Bob：新动态"), notes());
            at(220, 54);
            at(206, 126);
            // Publishing with no text and no picture is refused with a prompt.
            assertTrue(shows("写点什么或配一张图再发表"));
            at(44, 126);
            pickPhoto(0);
            at(60, 87);
            MC.typeText("海边");
            at(206, 126);
            at(220, 54);
            at(60, 87);
            MC.typeText("只有字");
            MC.keyPress(ENTER, 0);
            h.tick(1);
            List<PhoneMomentsStatePayload> got = sent(bob, PhoneMomentsStatePayload.class);
            // Bob received all four posts, his own two included, in post order.
            assertEquals(List.of("旧动态", "新动态", "海边", "只有字"), got.stream().map(PhoneMomentsStatePayload::text).toList());
            BufferedImage posted = ImageIO.read(new ByteArrayInputStream(got.get(2).png()));
            // Pixel (0, 64) is still red, so the posted picture kept the left edge.
            assertEquals(Color.RED.getRGB(), posted.getRGB(0, 64));
            assertNull(got.get(3).png());
            // Bob's feed: with and without a thumbnail.
            wechat("Bob");
            h.tap("发现");
            assertTrue(shows("海边") && shows("只有字"));
            // MOMENTS is newest first: index 0 is the text-only post with no location, index 1 the
            // photo post.
            assertNotNull(PhoneWechatApp.MOMENTS.get(1).location);
            assertNull(PhoneWechatApp.MOMENTS.get(0).location);
        }
    }

    @Test
    void w15_like() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob");
            ServerPlayer alice = wechat("Alice");
            h.tap("发现");
            as(alice, new PhoneMomentsActionPayload(0, 0, "我的动态", null));
            // Bob acts on Alice's newest post by its id; the notification shows it as a like.
            as(bob, new PhoneMomentsActionPayload(2, PhoneWechatApp.MOMENTS.get(0).id, "", null));
            assertTrue(notes().contains("朋友圈点赞|Bob 赞了你的动态"));
            assertTrue(shows("Bob"));
            as(bob, new PhoneMomentsActionPayload(0, 0, "Bob的动态", null));
            // (228, 139) is the like button of the newest post, Bob's own, which Alice is liking.
            at(228, 139);
            assertTrue(shows("已赞"));
            List<PhoneMomentsStatePayload> got = sent(bob, PhoneMomentsStatePayload.class);
            // likers is the names as a string: "Alice" after the like, and empty after the like is
            // taken back.
            assertEquals("Alice", got.get(got.size() - 1).likers());
            at(228, 139);
            assertFalse(shows("已赞"));
            got = sent(bob, PhoneMomentsStatePayload.class);
            assertEquals("", got.get(got.size() - 1).likers());
        }
    }

    @Test
    void w16_walletAndScanCards() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            wechat("Alice");
            h.tap("我");
            at(135, 320);
            // This entry goes to the login page instead of opening a feature.
            assertEquals(PhoneScreen.Page.WECHAT_LOGIN, screen().page);
            at(73, 320);
            h.tick(1);
            assertEquals(PhoneScreen.Page.VENDING, screen().page);
            assertTrue(shows("暂无账单"));
            at(27, 52);
            at(197, 320);
            h.tick(1);
            assertEquals(PhoneScreen.Page.VENDING, screen().page);
            // The scan card opens the vending page, where nothing is yet lined up with the
            // crosshair.
            assertTrue(shows("准星还没对准二维码"));
        }
    }

    @Test
    void w17_chatsKept() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob"), carol = h.join("Carol");
            wechat("Alice");
            MC.keyPress(ESC, 0);
            as(bob, new PhoneChatActionPayload("Alice", "早"));
            as(carol, new PhoneChatActionPayload("Alice", "晚上好"));
            MC.keyPress(ESC, 0);
            Path file = game("config/generated_mod_phone.properties");
            // Blanks the saved wechatChannels line, so after the restart the public channel must
            // still be listed anyway.
            Files.writeString(file, Files.readString(file).replaceAll("(?m)^wechatChannels=.*$", "wechatChannels="));
            h.restart();
            // Restarting the server alone leaves client statics in place, so they are reset as for
            // a new client.
            newClient();
            wechat("Alice");
            settle();
            List<String> texts = TestHost.screenText();
            // Chat order and unread counts are restored from storage after the restart, with the
            // newest first.
            assertTrue(texts.indexOf("Carol") >= 0 && texts.indexOf("Carol") < texts.indexOf("Bob"), texts.toString());
            assertEquals(2, PhoneWechatApp.wechatTotalUnread());
            h.tap("通讯录");
            assertTrue(shows("公共频道"));
        }
    }

    @Test
    void w18_groupAvatars() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob");
            wechat("Alice");
            photo("a.png", 64, Color.RED);
            photo("b.png", 64, Color.GREEN);
            // Saved so the test can check that choosing group avatars leaves the wallpaper
            // untouched.
            int wallpaper = PhoneScreen.wallpaperIndex;
            chatWith("公共频道");
            at(235, 52);
            h.tap("设置群头像");
            pickPhoto(0);
            assertTrue(inChat("公共频道"));
            // A message in 矿工_01 brings its chat up; it gets the other picture.
            as(bob, new PhoneChannelActionPayload("矿工_01", "hi"));
            at(235, 52);
            h.tap("设置群头像");
            pickPhoto(1);
            assertTrue(inChat("矿工_01"));
            List<Path> avatars = files(game("phone_avatars/groups"));
            assertEquals(2, avatars.size());
            // Group avatar files are named ga_<hex>_ followed by 4 or 5, then .png.
            assertTrue(avatars.stream().allMatch(p -> p.getFileName().toString().matches("ga_[0-9a-f]+_[45]\\.png")));
            // The two channels got different pictures, so the files differ.
            assertFalse(java.util.Arrays.equals(Files.readAllBytes(avatars.get(0)), Files.readAllBytes(avatars.get(1))));
            assertEquals(wallpaper, PhoneScreen.wallpaperIndex);
            assertTrue(files(game("phone_wallpapers")).isEmpty());
            // Cancelling the picker keeps the letter tile.
            as(bob, new PhoneChannelActionPayload("挖矿", "hi"));
            at(235, 52);
            h.tap("设置群头像");
            at(27, 52);
            h.tap("通讯录");
            List<String> texts = TestHost.screenText();
            // A channel with no picture shows its first character as a letter tile, while the two
            // with pictures show no letter.
            assertTrue(texts.contains("挖") && !texts.contains("公") && !texts.contains("矿"), texts.toString());
            assertEquals(2, files(game("phone_avatars/groups")).size());
        }
    }

    @Test
    void w9_w13_w14_sizeLimits() throws Exception {
        try (TestHost t = h = new TestHost(dir)) {
            ServerPlayer bob = h.join("Bob"), carol = h.join("Carol");
            // 96 × 1024 + 1 = 98305 bytes, one byte over the 96 KiB cap used for stickers and
            // avatars.
            byte[] big = new byte[96 * 1024 + 1], small = new byte[64];
            as(carol, new PhoneStickerActionPayload(false, "Bob", "0123456789abcdef", big));
            // The oversize sticker is dropped entirely, and the 64-byte one goes through.
            assertTrue(sent(bob, PhoneStickerStatePayload.class).isEmpty());
            as(carol, new PhoneStickerActionPayload(false, "Bob", "0123456789abcdef", small));
            assertEquals(1, sent(bob, PhoneStickerStatePayload.class).size());
            // An avatar over 96 KiB is dropped, the nickname kept.
            as(carol, new PhoneProfileActionPayload("小红", big));
            PhoneProfileStatePayload profile = sent(bob, PhoneProfileStatePayload.class).get(0);
            assertEquals("小红", profile.nickname());
            assertNull(profile.avatarPng());
            // Moments: nothing to post, a picture over 200 KiB dropped, text cut to 140 code points.
            as(carol, new PhoneMomentsActionPayload(0, 0, "  ", null));
            as(carol, new PhoneMomentsActionPayload(0, 0, "", new byte[200 * 1024 + 1]));
            assertTrue(sent(bob, PhoneMomentsStatePayload.class).isEmpty());
            // 150 characters are cut to 140 code points, and the oversize picture is dropped while
            // the post itself is kept.
            as(carol, new PhoneMomentsActionPayload(0, 0, "字".repeat(150), new byte[200 * 1024 + 1]));
            PhoneMomentsStatePayload post = sent(bob, PhoneMomentsStatePayload.class).get(0);
            assertEquals("字".repeat(140), post.text());
            assertNull(post.png());
        }
    }
}
