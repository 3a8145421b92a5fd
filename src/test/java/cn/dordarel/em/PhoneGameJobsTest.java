/*
 * Drives the phone's board and card games end to end through a TestHost: a client player opens the
 * phone, taps drawn labels or board points, and the test reads game state from the static fields
 * of PhoneChessGame, PhoneDizhuGame and PhoneScreen. Online play is simulated by queuing
 * PhoneGameActionPayload as other server players would send it, then reading the newest
 * PhoneGameStatePayload the server sent them. Every helper that ticks goes through the host field,
 * which alice() sets, so alice() must run first in each test. After each input the host ticks so
 * the screen and the network round trip settle before an assertion.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class PhoneGameJobsTest {
    /**
     * The one client instance: every helper clicks, types and renders through it, so MC.screen
     * carries over from one step to the next.
     */
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * JUnit gives each test a fresh directory, which TestHost uses as its game folder, so the
     * config files written here never reach another test.
     */
    @TempDir Path dir;
    /**
     * Set by alice(); tap, openPhone and as tick through it, so it is null until alice() has run.
     */
    TestHost host;

    /** Alice plays on the client, her phone set up (reduced motion), the phone open on HOME. */
    ServerPlayer alice(TestHost h) throws Exception {
        host = h;
        ServerPlayer alice = h.play("Alice");
        // The per-player settings file is keyed by UUID; writing reducedMotion before the phone
        // opens means apps open at once, so one tick after a tap is enough to see the new page.
        Path file = h.dir.resolve("game/config/generated_mod_phone_players/" + alice.getUUID() + ".properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "reducedMotion=true\n");
        // The tick lets the item in slot 0 reach the client before the G key checks that the
        // player carries a phone.
        alice.getInventory().setItem(0, new ItemStack(GeneratedMod.PHONE.get()));
        h.tick(1);
        openPhone();
        return alice;
    }

    void openPhone() {
        // G opens the lock page and needs two ticks; Enter then unlocks it, since no passcode is
        // set, leaving the phone on HOME.
        MC.keyPress(GLFW.GLFW_KEY_G, 0);
        host.tick(2);
        MC.keyPress(GLFW.GLFW_KEY_ENTER, 0);
        host.tick(1);
    }

    static PhoneScreen screen() {
        return (PhoneScreen) MC.screen;
    }

    static boolean shows(String text) {
        return TestHost.screenText().stream().anyMatch(t -> t.contains(text));
    }

    /** Clicks the first text drawn exactly so. */
    void tap(String label) {
        // Renders a fresh frame and takes the first text that equals the label exactly, in draw
        // order; on failure the message lists every text on screen.
        GuiGraphics.Text at = MC.renderFrame().texts.stream().filter(t -> t.text().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError(label + " not in " + TestHost.screenText()));
        // The 2-pixel offset clicks inside the text rather than on its top-left corner.
        MC.mouseClick(at.x() + 2, at.y() + 2, 0);
        host.tick(1);
    }

    /** A point of the portrait phone (270×440 at 3/4 in the 640×360 window). */
    static void tapPhone(double x, double y) {
        // The phone's origin sits at (409, 15) in the window and each phone unit is 0.75 px: phone
        // point (135, 220) becomes window (510.25, 180).
        MC.mouseClick(409 + x * 0.75, 15 + y * 0.75, 0);
    }

    /** A point of a landscape table (960×540 at 2/3). */
    static void tapTable(double x, double y) {
        // The table fills the whole window, 960×540 scaled by 2/3 to 640×360: table point (145,
        // 70) becomes (96.67, 46.67).
        MC.mouseClick(x * 2 / 3, y * 2 / 3, 0);
    }

    /** Installs the game from the App Store when needed, then opens it there. */
    void openGame(String name) {
        tap("AppStore");
        tap(name);
        // If the game is not installed, the first tap on its name installs it and the page stays
        // STORE, so a second tap opens it; an installed game opens on the first tap.
        if (screen().page == PhoneScreen.Page.STORE) tap(name);
    }

    /** What that player's client would send. */
    void as(ServerPlayer player, String action, String game, String target, int... abcd) {
        // copyOf pads to four ints with zeros, so as(..., 7, 7) sends 7, 7, 0, 0; values past the
        // fourth are dropped.
        int[] v = Arrays.copyOf(abcd, 4);
        NetworkRegistry.queueToServer(player, new PhoneGameActionPayload(action, game, target, v[0], v[1], v[2], v[3]));
        // Two ticks: one for the server to handle the action, one for its replies to reach the
        // clients.
        host.tick(2);
    }

    static PhoneGameStatePayload last(ServerPlayer player) {
        // Scans newest first, so the result is the latest state; null means that player was never
        // sent one, which g5 checks for Carol.
        for (int i = player.connection.sent.size() - 1; i >= 0; i--)
            if (player.connection.sent.get(i) instanceof PhoneGameStatePayload state) return state;
        return null;
    }

    static int[] chess() { return PhoneChessGame.chessBoard; }

    /**
     * Xiangqi points lie 45 table units apart from (145, 70): point(4, 7) taps table (325, 385).
     */
    static void point(int col, int row) { tapTable(145 + col * 45, 70 + row * 45); }

    /**
     * Gomoku points lie 14 phone units apart from (37, 124) on the 15×15 board: stone(7, 7) taps
     * phone (135, 222).
     */
    static void stone(int col, int row) { tapPhone(37 + col * 14, 124 + row * 14); }

    /**
     * Go points lie 24 table units apart from (70, 72) on the 19×19 board.
     */
    static void goStone(int col, int row) { tapTable(70 + col * 24, 72 + row * 24); }

    @Test
    void g1_localXiangqi() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            alice(h);
            openGame("象棋");
            // Xiangqi opens in landscape, which is why point() taps table coordinates.
            assertTrue(screen().chessLandscape);
            // Restarting resets the static board, which may hold a game from an earlier test.
            tap("重新开局");
            point(1, 7);
            point(4, 7);
            // The piece moved from (1, 7) now sits on (4, 7), and the turn has passed to black.
            assertEquals(6, PhoneGameRules.get(chess(), 4, 7));
            assertTrue(shows("当前回合  ·  黑方"));
            point(1, 0);
            point(2, 2);
            // Black's pieces carry negative codes, matching side -1.
            assertEquals(-2, PhoneGameRules.get(chess(), 2, 2));
            // The red chariot cannot pass its own soldier: refused, the chariot stays selected.
            point(0, 9);
            point(0, 5);
            assertTrue(shows("这一步不符合象棋规则"));
            // A refused move leaves the selection in place, so the player can pick another target
            // without tapping the piece again.
            assertEquals(0, PhoneChessGame.selectedChessX);
            assertEquals(9, PhoneChessGame.selectedChessY);
            assertEquals(1, PhoneGameRules.get(chess(), 0, 9));
            tap("重新开局");
            assertArrayEquals(PhoneGameRules.newChessBoard(), chess());
        }
    }

    @Test
    void g2_localGomoku() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            alice(h);
            openGame("五子棋");
            tap("重新开局");
            // The label reads "关" while the computer opponent is off; tapping turns it on.
            if (!PhoneChessGame.gomokuVsAi) tap("电脑对手：关");
            stone(7, 7);
            int[] board = PhoneChessGame.gomokuBoard;
            // Cells are row-major: index = row * 15 + col.
            assertEquals(1, board[7 * 15 + 7]);
            assertEquals(1, Arrays.stream(board).filter(v -> v == 2).count(), "white answers");
            assertTrue(shows("电脑已落子，轮到你了"));
            // After the computer answers it is black's turn again; tapping the occupied centre is
            // refused with a notice.
            stone(7, 7);
            assertTrue(shows("这里已经有棋子"));
            // Turns the computer off so the next loop places both colours by hand.
            tap("电脑对手：开");
            tap("重新开局");
            // Even i places black at (i/2, 0), odd i white at (i/2, 1): black fills (0,0)…(4,0)
            // while white reaches only (3,1), so the ninth stone wins for black.
            for (int i = 0; i < 9; i++) stone(i / 2, i % 2);
            assertEquals(1, PhoneGameRules.gomokuWinner(PhoneChessGame.gomokuBoard, 4, 0));
            assertTrue(shows("黑方获胜"));
            assertTrue(shows("本局已结束"));
        }
    }

    @Test
    void g3_localGo() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            alice(h);
            openGame("围棋");
            assertTrue(screen().goLandscape);
            tap("重新开局");
            // Moves alternate black, white: black surrounds (3,3) on three sides while white's
            // other stones go far away.
            int[][] moves = {{3, 2}, {3, 3}, {2, 3}, {10, 10}, {4, 3}, {11, 11}};
            for (int[] m : moves) goStone(m[0], m[1]);
            assertTrue(shows("白子  3"));
            // Black's fourth side captures the white stone on (3,3): black count 4, white count
            // drops from 3 to 2.
            goStone(3, 4);
            assertTrue(shows("黑子  4"));
            assertTrue(shows("白子  2"));
            assertEquals(0, PhoneChessGame.goBoard[3 * 19 + 3]);
            // White now plays into the point it lost; all four neighbours are black and nothing is
            // captured, so the move is refused.
            goStone(3, 3);
            assertTrue(shows("这里不能落子"));
            assertEquals(0, PhoneChessGame.goBoard[3 * 19 + 3]);
        }
    }

    @Test
    void g4_records() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            alice(h);
            openGame("五子棋");
            // Turns the computer off, if on, so both colours are placed by hand.
            if (PhoneChessGame.gomokuVsAi) tap("电脑对手：开");
            tap("战绩");
            tap("清空五子棋战绩");
            // Clearing takes two taps; the second label confirms.
            tap("再点一次确认清空");
            assertTrue(shows("还没有本地对弈记录"));
            tap("关闭");
            tap("重新开局");
            // The same nine-stone black win as in g2, giving one recorded game.
            for (int i = 0; i < 9; i++) stone(i / 2, i % 2);
            tap("战绩");
            assertTrue(shows("共 1 局 · 胜率 100%"));
            tap("关闭");
            tap("重新开局");
            // Columns in pairs, alternating by row: 113 black and 112 white, never five in a row.
            List<Integer> black = new ArrayList<>(), white = new ArrayList<>();
            // A cell is black when col / 2 + row is even: even rows hold 8 black cells, odd rows
            // 7, so 8 × 8 + 7 × 7 = 113.
            for (int i = 0; i < 225; i++) ((i % 15 / 2 + i / 15) % 2 == 0 ? black : white).add(i);
            for (int i = 0; i < 225; i++) {
                // Even i takes the next black cell, odd i the next white one; the last move, i =
                // 224, is black's 113th.
                int cell = (i % 2 == 0 ? black : white).get(i / 2);
                stone(cell % 15, cell / 15);
            }
            assertTrue(shows("棋盘已满，本局和棋"));
            tap("战绩");
            // One win and one draw: the draw is not a win, so 1 of 2 gives 50%.
            assertTrue(shows("共 2 局 · 胜率 50%"));
            String saved = Files.readString(h.dir.resolve("game/config/generated_mod_phone.properties"));
            // Properties writes ':' in a value as '\:', hence the escaped colons.
            assertTrue(saved.contains("gameStats=gomoku\\:1\\:0\\:1"), saved);
            tap("清空五子棋战绩");
            // A single tap only arms the confirmation, so the records are still there.
            assertTrue(shows("再点一次确认清空"));
            assertTrue(shows("共 2 局"));
            tap("关闭");
        }
    }

    @Test
    void g5_invite() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            alice(h);
            openGame("五子棋");
            tap("选玩家");
            assertTrue(shows("当前没有其他在线玩家"));
            tap("取消");
            ServerPlayer bob = h.join("Bob"), carol = h.join("Carol");
            // The tick lets the new players reach the client's player list.
            h.tick(1);
            tap("选玩家");
            assertTrue(shows("Bob") && shows("Carol"));
            tap("Bob");
            assertTrue(shows("已向 Bob 发送邀请"));
            h.tick(1);
            PhoneGameStatePayload invite = last(bob);
            assertEquals("invite", invite.event());
            assertEquals("gomoku", invite.game());
            assertEquals("Alice", invite.player());
            // Only the chosen player gets the invite; Carol was sent no state at all.
            assertNull(last(carol));
        }
    }

    /** Pulls the control centre down, taps the silent-mode tile, and puts the phone away. */
    static void silentModeAndClose() {
        // A tap near the top right pulls the control centre down; the render lays out its tiles
        // before the tile tap.
        tapPhone(220, 20);
        MC.renderFrame();
        tapPhone(210, 100);
        // The first Esc closes the control centre, the second the phone; the tile toggles, so g6
        // calls this twice, on then off.
        MC.keyPress(GLFW.GLFW_KEY_ESCAPE, 0);
        MC.renderFrame();
        MC.keyPress(GLFW.GLFW_KEY_ESCAPE, 0);
    }

    @Test
    void g6_answerInvite() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            alice(h);
            ServerPlayer bob = h.join("Bob");
            silentModeAndClose();
            assertTrue(PhoneScreen.silentMode);
            assertNull(MC.screen);
            as(bob, "invite", "chess", "Alice");
            assertNull(MC.screen, "silent mode: the phone stays closed");
            // The invite waits while the phone is closed and shows once it is opened.
            openPhone();
            assertTrue(shows("邀请你游玩中国象棋"));
            tap("拒绝");
            h.tick(1);
            assertEquals("Alice 拒绝了你的邀请", last(bob).message());
            silentModeAndClose();
            assertFalse(PhoneScreen.silentMode);
            as(bob, "invite", "gomoku", "Alice");
            // With silent mode off, the invite opens the phone itself, on the lock page, which
            // Enter unlocks.
            assertTrue(MC.screen instanceof PhoneScreen, "the invite opens the phone");
            MC.keyPress(GLFW.GLFW_KEY_ENTER, 0);
            tap("接受");
            h.tick(1);
            assertEquals(PhoneScreen.Page.GOMOKU, screen().page);
            assertTrue(shows("联机对手：Bob"));
            // The invited player gets side 2 (white) and the inviter side 1 (black), who moves
            // first.
            assertEquals(2, PhoneScreen.gameMySide);
            PhoneGameStatePayload bobs = last(bob);
            assertEquals("state", bobs.event());
            assertEquals("Alice", bobs.player());
            assertEquals(1, bobs.side());
            // Bob (black) moves; Alice's board shows it and she answers in turn.
            as(bob, "move", "gomoku", "", 7, 7);
            assertEquals(1, PhoneChessGame.gomokuBoard[7 * 15 + 7]);
            stone(8, 8);
            // Two ticks carry Alice's move to the server and its state on to Bob.
            h.tick(2);
            assertEquals(2, PhoneChessGame.gomokuBoard[8 * 15 + 8]);
            // After white moves, the turn sent to Bob is 1 again.
            assertEquals(1, last(bob).turn());
        }
    }

    @Test
    void g7_onlinePlay() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            ServerPlayer alice = alice(h), bob = h.join("Bob");
            h.tick(1);
            openGame("象棋");
            tap("邀请好友");
            tap("Bob");
            as(bob, "accept", "chess", "Alice");
            assertTrue(screen().isRemoteGame("chess"));
            // Here the inviter plays red, side 1, and Bob black, -1.
            assertEquals(1, PhoneScreen.gameMySide);
            assertEquals(-1, last(bob).side());
            point(1, 7);
            point(4, 7);
            h.tick(2);
            assertEquals(6, PhoneGameRules.get(chess(), 4, 7));
            assertTrue(shows("当前回合  ·  黑方"));
            assertEquals(-1, last(bob).turn());
            // Counts what the server has sent Alice so far; a refused out-of-turn tap must not
            // change it.
            int received = alice.connection.sent.size();
            point(0, 9);
            assertTrue(shows("请等待对手走棋"));
            h.tick(2);
            assertEquals(received, alice.connection.sent.size(), "nothing sent out of turn");
            // From (1, 0) to (1, 2) is no horse move: the server replies to Bob alone with a
            // notice and the board keeps its state.
            as(bob, "move", "chess", "", 1, 0, 1, 2);
            assertEquals("notice", last(bob).event());
            assertEquals("这一步不符合规则", last(bob).message());
            as(bob, "move", "chess", "", 1, 0, 2, 2);
            assertEquals(-2, PhoneGameRules.get(chess(), 2, 2));
            assertTrue(shows("当前回合  ·  红方"));
        }
    }

    @Test
    void g8_endOnlineGames() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            alice(h);
            ServerPlayer bob = h.join("Bob");
            // The invite opens on the HOME page already shown, so 接受 is on screen without opening
            // the game.
            as(bob, "invite", "chess", "Alice");
            tap("接受");
            h.tick(1);
            assertTrue(screen().chessLandscape);
            MC.keyPress(GLFW.GLFW_KEY_ESCAPE, 0);
            // The first Esc only warns and keeps the landscape board; the second leaves the game.
            assertTrue(shows("再次按 Esc 返回手机界面"));
            assertTrue(screen().chessLandscape);
            MC.keyPress(GLFW.GLFW_KEY_ESCAPE, 0);
            h.tick(2);
            assertEquals(PhoneScreen.Page.HOME, screen().page);
            // Leaving ends the online game for the opponent too.
            assertEquals("ended", last(bob).event());
            // A go game, ended by Bob logging out: Alice's phone goes home and her go board is cleared.
            as(bob, "invite", "go", "Alice");
            tap("接受");
            h.tick(1);
            as(bob, "move", "go", "", 3, 3);
            goStone(4, 4);
            h.tick(2);
            // Alice, on side 2, has exactly one stone on the board.
            assertEquals(1, PhoneGameRules.countGoStones(PhoneChessGame.goBoard, 2));
            // Logging Bob out must end the game on Alice's side without any action from her.
            h.server.getPlayerList().leave(bob);
            h.tick(1);
            assertEquals(PhoneScreen.Page.HOME, screen().page);
            assertEquals("Bob 退出了联机对局", PhoneScreen.gameNotice);
            assertEquals(0, PhoneGameRules.countGoStones(PhoneChessGame.goBoard, 1) + PhoneGameRules.countGoStones(PhoneChessGame.goBoard, 2));
        }
    }

    @Test
    void g9_douDizhu() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            alice(h);
            ServerPlayer bob = h.join("Bob"), carol = h.join("Carol");
            h.tick(1);
            openGame("斗地主");
            h.tick(1);
            tap("邀请好友");
            tap("Bob");
            as(bob, "accept", "dou_dizhu", "Alice");
            tap("邀请好友");
            tap("Carol");
            as(carol, "accept", "dou_dizhu", "Alice");
            // Three of the four seats are filled.
            assertTrue(shows("房间 3/4"));
            // A fixed shuffle: Alice is the landlord and holds 3♥ (card 0).
            var random = PhoneGameNetwork.class.getDeclaredField("RANDOM");
            // RANDOM is a private static field; seeding it before 开始游戏 makes the deal the same on
            // every run.
            random.setAccessible(true);
            ((Random) random.get(null)).setSeed(1);
            tap("开始游戏");
            h.tick(1);
            // The landlord holds 17 dealt cards plus 3 more.
            assertEquals(20, PhoneDizhuGame.dizhuHand.size());
            // Bob's view of the table: the ninth ';' field of the first '|' section lists his 17
            // cards.
            assertEquals(17, last(bob).board().split("\\|")[0].split(";")[8].split(",").length);
            tap("出牌");
            assertTrue(shows("请先选择要出的牌"));
            // This point of the table selects card 0 from Alice's hand.
            tapTable(50, 470);
            tap("出牌");
            h.tick(1);
            assertEquals(List.of(0), PhoneDizhuGame.dizhuLastCards);
            assertEquals(19, PhoneDizhuGame.dizhuHand.size());
            as(bob, "pass", "dou_dizhu", "");
            assertTrue(shows("Bob 不要"));
            // Bob's pass moves the turn on to seat 2, and Carol's state agrees.
            assertEquals(2, PhoneDizhuGame.dizhuTurn);
            assertEquals(2, last(carol).turn());
        }
    }
}
