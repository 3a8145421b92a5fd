/*
 * Draws and handles clicks for four phone board games: Chinese chess, Go, gomoku and a two-side
 * ludo, plus a greedy computer opponent for gomoku. Each game keeps its board array and local turn
 * in static fields. The render methods read these fields every frame and the click handlers change
 * them. In a remote game the handlers only check the move and pass it to PhoneScreen.sendAction,
 * so the local board stays as it is. Chess and Go also have a landscape table laid out in a fixed
 * 960×540 design space, which is scaled and centred on the screen. Chess move and capture effects
 * are timed by comparing stored timestamps with Util.getMillis() on each frame.
 */
package cn.dordarel.em;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Holds only static members, so every caller shares one set of boards, turns, selection and
 * animation state.
 */
final class PhoneChessGame {
    private PhoneChessGame() {}

    /**
     * Go landscape layout in design units: intersection (col,row) sits at (70 + col*24, 72 +
     * row*24), and 432 equals 18 cells, the span between the first and last of the 19 lines.
     */
    static final int GO_BOARD_LEFT = 70;
    static final int GO_BOARD_TOP = 72;
    static final int GO_BOARD_CELL = 24;
    static final int GO_BOARD_EDGE = 432;
    /**
     * Chess landscape design space is 960×540 (16:9). The board's top-left intersection is at
     * (145,70) with 45 units per cell, so 8 columns span 360 and 9 rows span 405.
     */
    static final int CHESS_LANDSCAPE_W = 960;
    static final int CHESS_LANDSCAPE_H = 540;
    static final int CHESS_LANDSCAPE_LEFT = 145;
    static final int CHESS_LANDSCAPE_TOP = 70;
    static final int CHESS_LANDSCAPE_CELL = 45;
    /**
     * Built once when the class loads: the 52 outer-ring grid points that the ludo progress values
     * 0..51 map onto.
     */
    static final int[][] LUDO_TRACK = buildLudoTrack();
    /**
     * Read through PhoneGameRules.get(board, col, row). markRemoteChessAnimation treats it as
     * row-major, 9 wide (index = row*9 + col), with positive values for red and negative values
     * for black.
     */
    static int[] chessBoard = PhoneGameRules.newChessBoard();
    /**
     * The gomoku board is indexed as row*15 + col and the Go board as row*19 + col. In both, 1 is
     * black, 2 is white and 0 is empty.
     */
    static int[] gomokuBoard = PhoneGameRules.newGomokuBoard();
    static int[] goBoard = PhoneGameRules.newGoBoard();
    /**
     * Slots 0..7 hold each piece's progress: pieces 0–3 belong to side 1 and pieces 4–7 to side 2.
     * A negative value means the piece is in its yard, 0..51 means it is on the track and 52 or
     * more means it is in its home lane. Slot 8 holds the rolled die that still waits for a move,
     * and 0 there means no roll is pending.
     */
    static int[] ludoBoard = PhoneGameRules.newLudoBoard();
    /**
     * Chess turns use the sign: 1 is red, which moves first, and each local move negates the
     * value. It becomes 0 after a checkmate.
     */
    static int localChessTurn = 1;
    /**
     * Gomoku and ludo alternate between 1 and 2 and are set to 0 when a game ends. Go alternates 1
     * (black) and 2 (white).
     */
    static int localGomokuTurn = 1;
    static int localGoTurn = 1;
    static int localLudoTurn = 1;
    /**
     * Column and row of the selected chess piece. Both are -1 when nothing is selected, and they
     * are always set or cleared together.
     */
    static int selectedChessX = -1;
    static int selectedChessY = -1;
    /**
     * 0 means no move animation has started. Otherwise this is the start time in milliseconds, and
     * each board renderer slides the piece for 420 ms from then.
     */
    static long chessMoveAnimationStartedAt;
    static int chessAnimationFromX = -1;
    static int chessAnimationFromY = -1;
    static int chessAnimationToX = -1;
    static int chessAnimationToY = -1;
    /**
     * The piece value drawn while it slides, because the board already holds it on the destination
     * square.
     */
    static int chessAnimationPiece;
    /**
     * Destination of the latest move, outlined with a pulsing ring until the next move replaces
     * it.
     */
    static int chessLastMoveX = -1;
    static int chessLastMoveY = -1;
    /**
     * Start time of the expanding, fading ring on a captured square. It is shown only within 520
     * ms of this value.
     */
    static long chessCaptureEffectStartedAt;
    static int chessCaptureEffectX = -1;
    static int chessCaptureEffectY = -1;
    /**
     * When true in a local gomoku game, side 2 (white) is played by gomokuAiMove right after each
     * human move.
     */
    static boolean gomokuVsAi;
    /**
     * Picks the smaller axis ratio so the whole 960×540 table fits the screen. For example, a
     * 480×360 screen gives min(0.5, 0.667) = 0.5.
     */
    static float chessLandscapeScale(PhoneScreen host) {
        return Math.min(host.vw() / (float) CHESS_LANDSCAPE_W, host.vh() / (float) CHESS_LANDSCAPE_H);
    }
    /**
     * Centres the scaled table horizontally. With the 480×360 example: (480 − 960*0.5)/2 = 0, and
     * chessLandscapeTop gives (360 − 270)/2 = 45.
     */
    static int chessLandscapeLeft(PhoneScreen host) {
        return Math.round((host.vw() - CHESS_LANDSCAPE_W * chessLandscapeScale(host)) / 2F);
    }
    static int chessLandscapeTop(PhoneScreen host) {
        return Math.round((host.vh() - CHESS_LANDSCAPE_H * chessLandscapeScale(host)) / 2F);
    }
    /**
     * These invert the translate-then-scale used when drawing. With the example above, screen x
     * 100 maps to (100 − 0)/0.5 = 200 design units. Landscape click handlers expect coordinates
     * converted this way.
     */
    static double toChessX(PhoneScreen host, double mouseX) { return (mouseX - chessLandscapeLeft(host)) / chessLandscapeScale(host); }
    static double toChessY(PhoneScreen host, double mouseY) { return (mouseY - chessLandscapeTop(host)) / chessLandscapeScale(host); }
    /**
     * Fills the whole screen first, then pushes a pose that translates and then scales. After
     * that, every call up to popPose can use the fixed design coordinates. The stats overlay is
     * drawn last so it sits above the board and the panel.
     */
    static void renderChessLandscape(PhoneScreen host, GuiGraphics graphics) {
        float scale = chessLandscapeScale(host);
        graphics.fill(0, 0, host.vw(), host.vh(), 0xFF17100C);
        graphics.pose().pushPose();
        graphics.pose().translate(chessLandscapeLeft(host), chessLandscapeTop(host), 0);
        graphics.pose().scale(scale, scale, 1);
        host.roundedRect(graphics, 0, 0, CHESS_LANDSCAPE_W, CHESS_LANDSCAPE_H, 0, 0xFF3A2114);
        host.roundedRect(graphics, 18, 18, 942, 522, 18, 0xFF70431F);
        // `*` and `%` bind left to right, so woodX = 24 + ((i*91) % 912). For i = 11 that is 24 +
        // (1001 % 912) = 113, which scatters 18 faint grain strips across the table.
        for (int i = 0; i < 18; i++) {
            int woodX = 24 + i * 91 % 912;
            graphics.fill(woodX, 22, woodX + 2, 518, 0x18301008);
        }
        host.roundedRect(graphics, 34, 34, 926, 506, 14, 0xFF865126);
        host.roundedOutline(graphics, 34, 34, 926, 506, 14, 0xA8D29A5B);
        host.drawScaled(graphics, "中国象棋", 58, 47, 1.18F, 0xFFF5D7A1);
        host.drawScaled(graphics, "16:9 横屏牌桌", 188, 49, 0.78F, 0xFFD8B37C);
        host.drawScaled(graphics, "连续按两次 Esc 返回手机", 687, 49, 0.78F, 0xFFE2C394);
        drawChessLandscapeBoard(host, graphics);
        drawChessLandscapePanel(host, graphics);
        if ("chess".equals(PhoneGameStats.openGame)) PhoneGameStats.renderOverlayLandscape(host, graphics);
        graphics.pose().popPose();
    }
    static void drawChessLandscapeBoard(PhoneScreen host, GuiGraphics g) {
        int left = CHESS_LANDSCAPE_LEFT, top = CHESS_LANDSCAPE_TOP, cell = CHESS_LANDSCAPE_CELL;
        // With the constants, right = 145 + 360 = 505 and bottom = 70 + 405 = 475.
        int right = left + cell * 8, bottom = top + cell * 9;
        host.roundedRect(g, left - 18, top - 18, right + 18, bottom + 18, 12, 0xFF2B170C);
        host.roundedRect(g, left - 13, top - 13, right + 13, bottom + 13, 9, 0xFFE0A05A);
        host.roundedRect(g, left - 7, top - 7, right + 7, bottom + 7, 4, 0xFFD7A05A);
        // Ten horizontal lines (rows 0..9) and nine vertical lines (columns 0..8), each 2 units
        // thick.
        for (int row = 0; row <= 9; row++) {
            g.fill(left, top + row * cell, right + 1, top + row * cell + 2, 0xFF4D2E19);
        }
        for (int col = 0; col <= 8; col++) {
            g.fill(left + col * cell, top, left + col * cell + 2, bottom + 1, 0xFF4D2E19);
        }
        // Painted after the grid, so it covers the vertical lines between rows 4 and 5 and leaves
        // the 2-unit row lines visible on both sides of the river.
        g.fill(left, top + cell * 4 + 2, right + 1, top + cell * 5 - 1, 0xFFDCA765);
        // Offset 0 draws the palace over rows 0–2 and offset 7 draws it over rows 7–9, both
        // spanning columns 3–5.
        drawChessPalace(host, g, left, top, cell, 0);
        drawChessPalace(host, g, left, top, cell, 7);
        host.drawCenteredScaled(g, "楚  河", left + cell * 2, top + cell * 4 + 14, 1.02F, 0xFF613218);
        host.drawCenteredScaled(g, "汉  界", left + cell * 6, top + cell * 4 + 14, 1.02F, 0xFF613218);
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 9; col++) {
                int piece = PhoneGameRules.get(chessBoard, col, row);
                // While a move animation is still under 420 ms, the resting piece on the
                // destination is skipped. Only the sliding copy drawn below is then visible, so
                // the piece is not shown twice.
                boolean destination = chessMoveAnimationStartedAt > 0
                    && chessAnimationToX == col
                    && chessAnimationToY == row
                    && net.minecraft.Util.getMillis() - chessMoveAnimationStartedAt < 420L;
                if (piece != 0 && !destination) {
                    drawChessLandscapePiece(host, g, left + col * cell, top + row * cell, piece,
                        col == selectedChessX && row == selectedChessY);
                }
            }
        }
        if (chessLastMoveX >= 0 && chessLastMoveY >= 0) {
            // Alternates between 0 and 1 every 180 ms, which grows the ring by one unit on each
            // side to make it pulse.
            int pulse = (int) (net.minecraft.Util.getMillis() / 180L) % 2;
            host.roundedOutline(
                g,
                left + chessLastMoveX * cell - 19 - pulse,
                top + chessLastMoveY * cell - 19 - pulse,
                left + chessLastMoveX * cell + 20 + pulse,
                top + chessLastMoveY * cell + 20 + pulse,
                18,
                0xF0E32E3E
            );
        }
        if (chessCaptureEffectStartedAt > 0L && chessCaptureEffectX >= 0) {
            long elapsed = net.minecraft.Util.getMillis() - chessCaptureEffectStartedAt;
            if (elapsed < 520L) {
                // Progress runs from 0 to 1 over 520 ms. At 260 ms, progress is 0.5, alpha is
                // round(190*0.5) = 95 and radius is 16 + 5 = 21. The ring therefore widens while
                // it fades.
                float progress = elapsed / 520F;
                int alpha = Math.max(0, Math.round(190F * (1F - progress)));
                int radius = 16 + Math.round(progress * 10F);
                host.roundedOutline(
                    g,
                    left + chessCaptureEffectX * cell - radius,
                    top + chessCaptureEffectY * cell - radius,
                    left + chessCaptureEffectX * cell + radius,
                    top + chessCaptureEffectY * cell + radius,
                    radius,
                    alpha << 24 | 0x00D8A63A
                );
            }
        }
        if (chessMoveAnimationStartedAt > 0L && chessAnimationToX >= 0) {
            long elapsed = net.minecraft.Util.getMillis() - chessMoveAnimationStartedAt;
            if (elapsed < 420L) {
                // Drawn after every other board layer so the moving piece passes over resting
                // pieces and highlight rings.
                float progress = Math.min(1F, elapsed / 420F);
                // Smoothstep easing 3p² − 2p³: p = 0.25 gives 0.156 and p = 0.5 gives 0.5, so the
                // piece starts and stops gently.
                progress = progress * progress * (3F - 2F * progress);
                int animatedX = Math.round(host.lerp(
                    left + chessAnimationFromX * cell,
                    left + chessAnimationToX * cell,
                    progress
                ));
                int animatedY = Math.round(host.lerp(
                    top + chessAnimationFromY * cell,
                    top + chessAnimationToY * cell,
                    progress
                ));
                drawChessLandscapePiece(host, g, animatedX, animatedY, chessAnimationPiece, false);
            }
        }
    }
    /**
     * Draws both diagonals of a 2×2-cell square by stamping a 2×2 block at each of the cell*2 + 1
     * steps. This gives thick pixel lines without a line primitive.
     */
    static void drawChessPalace(PhoneScreen host, GuiGraphics g, int left, int top, int cell, int offset) {
        int palaceLeft = left + cell * 3;
        int palaceTop = top + offset * cell;
        int color = 0xFF4D2E19;
        for (int i = 0; i <= cell * 2; i++) {
            g.fill(palaceLeft + i, palaceTop + i, palaceLeft + i + 2, palaceTop + i + 2, color);
            g.fill(palaceLeft + i, palaceTop + cell * 2 - i, palaceLeft + i + 2, palaceTop + cell * 2 - i + 2, color);
        }
    }
    /**
     * Layers are a shadow offset down-right, a dark rim, a face (bright when selected) and a thin
     * inner ring. The character is red for positive pieces and dark for negative ones.
     */
    static void drawChessLandscapePiece(PhoneScreen host, GuiGraphics g, int cx, int cy, int piece, boolean selected) {
        int side = Integer.signum(piece);
        int base = side > 0 ? 0xFFF5D7A1 : 0xFFE5C486;
        host.roundedRect(g, cx - 20, cy - 17, cx + 22, cy + 24, 19, 0x55000000);
        host.roundedRect(g, cx - 21, cy - 21, cx + 21, cy + 21, 20, 0xFF6B4027);
        host.roundedRect(g, cx - 18, cy - 18, cx + 18, cy + 18, 17, selected ? 0xFFFFE79A : base);
        host.roundedOutline(g, cx - 15, cy - 15, cx + 15, cy + 15, 14, 0x9A9B632E);
        host.drawCenteredScaled(g, chessPieceName(host, piece), cx, cy - 8, 1.55F, side > 0 ? 0xFFB51F36 : 0xFF222B34);
    }
    /**
     * Draws the side panel in design units. The bottom button row, at y 406..451, lines up with
     * the hit boxes checked in chessLandscapeClick.
     */
    static void drawChessLandscapePanel(PhoneScreen host, GuiGraphics g) {
        int x = 650, y = 88;
        host.softPanel(g, x, y, 922, 450, 0xC53D2415);
        host.drawScaled(g, "对局信息", x + 24, y + 22, 1.02F, 0xFFFFE5B6);
        boolean chessRemote = host.isRemoteGame("chess");
        // Only remote games get an avatar, and their name text starts 24 units further right to
        // leave room for it.
        if (chessRemote) PhoneWechatApp.drawChatAvatar(host, g, x + 24, y + 52, 18, PhoneScreen.gameOpponent, PhoneWechatApp.avatarFallbackColor(PhoneScreen.gameOpponent), PhoneWechatApp.avatarFallbackLetter(PhoneScreen.gameOpponent));
        host.drawScaled(g, chessRemote
            ? "联机对手  " + host.trim(PhoneWechatApp.wechatDisplayName(PhoneScreen.gameOpponent), 16)
            : "本地双人对弈", x + (chessRemote ? 48 : 24), y + 54, 0.82F, 0xFFF0D2A0);
        int turn = host.currentTurn("chess");
        // The bar colour follows the turn sign: one colour for red (>0), one for black (<0) and a
        // third for a finished game (0).
        host.roundedRect(g, x + 20, y + 86, 902, y + 124, 8,
            turn > 0 ? 0xC6A72B37 : turn < 0 ? 0xC33D4852 : 0xC27A5A2D);
        host.drawScaled(g, turn == 0 ? "本局已结束" : "当前回合  ·  " + host.chessSideName(turn),
            x + 34, y + 98, 0.90F, 0xFFFFFFFF);
        host.drawScaled(g, "红方先行，点击棋子再点击目标位置", x + 24, y + 142, 0.72F, 0xFFD8B98E);
        host.drawScaled(g, host.trim(PhoneScreen.gameNotice, 25), x + 24, y + 170, 0.76F, 0xFFFFE4B0);
        host.softPanel(g, x + 20, y + 216, 902, y + 261, 0xA65D3820);
        host.drawScaled(g, "房间", x + 34, y + 229, 0.78F, 0xFFFFDCA8);
        host.drawScaled(g, host.isRemoteGame("chess") ? "已连接" : "本机牌桌", x + 134, y + 229, 0.78F, 0xFFEAD4B0);
        host.drawScaled(g, "操作", x + 34, y + 274, 0.78F, 0xFFFFDCA8);
        host.drawScaled(g, "可邀请在线玩家加入象棋对局", x + 134, y + 274, 0.72F, 0xFFEAD4B0);
        host.roundedRect(g, x + 20, y + 318, x + 92, y + 363, 8, 0xFFB8792D);
        host.drawCenteredScaled(g, "重新开局", x + 56, y + 331, 0.72F, 0xFF2C170B);
        host.roundedRect(g, x + 96, y + 318, x + 152, y + 363, 8, 0xFF2E7D4F);
        host.drawCenteredScaled(g, "战绩", x + 124, y + 331, 0.78F, 0xFFD8F3E2);
        host.roundedRect(g, x + 156, y + 318, x + 232, y + 363, 8, 0xFF356EA8);
        host.drawCenteredScaled(g, "邀请好友", x + 194, y + 331, 0.72F, 0xFFFFFFFF);
        host.roundedRect(g, x + 236, y + 318, x + 268, y + 363, 8, 0xFF6B3E32);
        host.drawCenteredScaled(g, host.isRemoteGame("chess") ? "退出" : "返回", x + 252, y + 331, 0.66F, 0xFFFFE9D1);
    }
    /**
     * Portrait version drawn inside the phone frame at origin (x,y), with 23-pixel cells starting
     * at (x+43, y+124). chessBoardClick uses the same numbers relative to the origin. Animation
     * timing and hiding match the landscape board, with smaller rings.
     */
    static void renderChess(PhoneScreen host, GuiGraphics g, int x, int y) {
        host.renderHeader(g, x, y, "象棋");
        host.renderOpponentBar(g, x, y, "chess");
        int left = x + 43, top = y + 124, cell = 23;
        host.roundedRect(g, left - 10, top - 9, left + cell * 8 + 10, top + cell * 9 + 9, 6, 0xFFD89B55);
        // Here the river band is filled before the grid lines, so the vertical lines stay drawn
        // through it.
        g.fill(left - 5, top + cell * 4 + 3, left + cell * 8 + 5, top + cell * 5 - 2, 0xFFE6B46C);
        for (int col = 0; col < 9; col++) g.fill(left + col * cell, top, left + col * cell + 1, top + cell * 9 + 1, 0xFF6A3D24);
        for (int row = 0; row < 10; row++) g.fill(left, top + row * cell, left + cell * 8 + 1, top + row * cell + 1, 0xFF6A3D24);
        host.drawCenteredScaled(g, "楚河        汉界", left + cell * 4, top + cell * 4 + 7, 0.72F, 0xFF704127);
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 9; col++) {
                int piece = PhoneGameRules.get(chessBoard, col, row);
                // Same 420 ms rule as the landscape board: the destination piece is hidden while
                // its sliding copy is drawn.
                boolean animatingDestination = chessMoveAnimationStartedAt > 0
                    && chessAnimationToX == col
                    && chessAnimationToY == row
                    && net.minecraft.Util.getMillis() - chessMoveAnimationStartedAt < 420L;
                if (piece != 0 && !animatingDestination) drawChessPiece(host, g, left + col * cell, top + row * cell, piece, col == selectedChessX && row == selectedChessY);
            }
        }
        if (chessLastMoveX >= 0 && chessLastMoveY >= 0) {
            int pulse = (int) (net.minecraft.Util.getMillis() / 180L) % 2;
            host.roundedOutline(
                g,
                left + chessLastMoveX * cell - 10 - pulse,
                top + chessLastMoveY * cell - 10 - pulse,
                left + chessLastMoveX * cell + 11 + pulse,
                top + chessLastMoveY * cell + 11 + pulse,
                10,
                0xF0E32E3E
            );
        }
        if (chessMoveAnimationStartedAt > 0L && chessAnimationToX >= 0) {
            long elapsed = net.minecraft.Util.getMillis() - chessMoveAnimationStartedAt;
            if (elapsed < 420L) {
                float progress = Math.min(1F, elapsed / 420F);
                progress = progress * progress * (3F - 2F * progress);
                int animatedX = Math.round(host.lerp(
                    left + chessAnimationFromX * cell,
                    left + chessAnimationToX * cell,
                    progress
                ));
                int animatedY = Math.round(host.lerp(
                    top + chessAnimationFromY * cell,
                    top + chessAnimationToY * cell,
                    progress
                ));
                drawChessPiece(host, g, animatedX, animatedY, chessAnimationPiece, false);
            }
        }
        int turn = host.currentTurn("chess");
        host.drawScaled(g, turn == 0 ? "本局已结束" : "轮到" + host.chessSideName(turn), x + 18, y + 344, 0.95F, 0xFFFFFFFF);
        host.drawScaled(g, host.trim(PhoneScreen.gameNotice, 31), x + 18, y + 364, 0.72F, 0xFFC4D6EB);
        host.renderGameControls(g, x, y, "chess");
    }
    static void drawChessPiece(PhoneScreen host, GuiGraphics g, int cx, int cy, int piece, boolean selected) {
        int side = Integer.signum(piece);
        int base = side > 0 ? 0xFFF5D7A1 : 0xFFE8C68C;
        host.roundedRect(g, cx - 9, cy - 9, cx + 10, cy + 10, 8, selected ? 0xFFFFF0A6 : 0xFF6B4027);
        host.roundedRect(g, cx - 7, cy - 7, cx + 8, cy + 8, 7, base);
        // The text is lifted 4 pixels so its glyphs sit centred on the piece.
        host.drawCenteredScaled(g, chessPieceName(host, piece), cx, cy - 4, 0.88F, side > 0 ? 0xFFB51F36 : 0xFF222B34);
    }
    /**
     * The magnitude 1..7 picks a character by index abs(piece) − 1, and the sign picks the red or
     * black set. For example, 5 gives 帅 and −5 gives 将. The draw loops call this only for nonzero
     * pieces.
     */
    static String chessPieceName(PhoneScreen host, int piece) {
        String red = "车马相仕帅炮兵", black = "车马象士将炮卒";
        int index = Math.abs(piece) - 1;
        return String.valueOf((piece > 0 ? red : black).charAt(index));
    }
    /**
     * The portrait Go page is only a preview card with a plain board rectangle and no stones. The
     * playable 19×19 board exists only in renderGoLandscape.
     */
    static void renderGo(PhoneScreen host, GuiGraphics g, int x, int y) { host.renderHeader(g, x, y, "围棋"); host.drawScaled(g, "独立 16:9 横屏牌桌", x + 18, y + 71, 0.82F, 0xFFD6E6FC); host.drawScaled(g, "打开后自动进入横屏棋桌", x + 18, y + 94, 0.70F, 0xFFB8CDE3); host.roundedRect(g, x + 45, y + 132, x + 225, y + 312, 8, 0xFFD8A05B); host.drawScaled(g, "19×19 棋盘", x + 18, y + 337, 0.88F, 0xFFFFFFFF); host.drawScaled(g, "点按开始进入牌桌", x + 18, y + 360, 0.70F, 0xFFC4D6EB); host.renderGameControls(g, x, y, "go"); }
    static void renderGoLandscape(PhoneScreen host, GuiGraphics graphics) {
        // Repeats the chess landscape scale and centring inline, so Go shares the same 960×540
        // design space. goLandscapeClick must therefore receive coordinates converted the same
        // way.
        float scale = Math.min(host.vw() / (float) CHESS_LANDSCAPE_W, host.vh() / (float) CHESS_LANDSCAPE_H);
        int left = Math.round((host.vw() - CHESS_LANDSCAPE_W * scale) / 2F), top = Math.round((host.vh() - CHESS_LANDSCAPE_H * scale) / 2F);
        graphics.fill(0, 0, host.vw(), host.vh(), 0xFF11100D);
        graphics.pose().pushPose(); graphics.pose().translate(left, top, 0); graphics.pose().scale(scale, scale, 1);
        host.roundedRect(graphics, 0, 0, CHESS_LANDSCAPE_W, CHESS_LANDSCAPE_H, 0, 0xFF17130F);
        host.roundedRect(graphics, 22, 22, 938, 518, 18, 0xFF31513F);
        host.drawScaled(graphics, "围棋 · 19×19 16:9 横屏牌桌", 46, 42, 1.30F, 0xFFF5E4B5);
        host.drawScaled(graphics, "连续按两次 Esc 返回手机", 710, 44, 0.82F, 0xFFC7DDC2);
        drawGoLandscapeBoard(host, graphics);
        host.softPanel(graphics, 650, 88, 922, 480, 0xC61B2920);
        boolean goRemote = host.isRemoteGame("go");
        if (goRemote) PhoneWechatApp.drawChatAvatar(host, graphics, 674, 110, 18, PhoneScreen.gameOpponent, PhoneWechatApp.avatarFallbackColor(PhoneScreen.gameOpponent), PhoneWechatApp.avatarFallbackLetter(PhoneScreen.gameOpponent));
        host.drawScaled(graphics, goRemote ? "联机对手  " + host.trim(PhoneWechatApp.wechatDisplayName(PhoneScreen.gameOpponent), 14) : "本地双人对弈", goRemote ? 698 : 674, 112, 0.90F, 0xFFF4E4B5);
        int turn = host.currentTurn("go");
        // Turn 1 is shown as black and any other value as white.
        host.roundedRect(graphics, 670, 148, 902, 190, 8, turn == 1 ? 0xC53A3024 : 0xC5545B61);
        host.drawScaled(graphics, "当前回合 · " + (turn == 1 ? "黑方" : "白方"), 686, 161, 0.88F, 0xFFFFFFFF);
        host.drawScaled(graphics, host.trim(PhoneScreen.gameNotice, 24), 674, 213, 0.76F, 0xFFD7E6D5);
        host.drawScaled(graphics, "黑方先行 · 提子与禁自杀已启用", 674, 248, 0.70F, 0xFFBFD2C2);
        host.drawScaled(graphics, "黑子  " + PhoneGameRules.countGoStones(goBoard, 1), 674, 292, 0.78F, 0xFFFFFFFF);
        host.drawScaled(graphics, "白子  " + PhoneGameRules.countGoStones(goBoard, 2), 790, 292, 0.78F, 0xFFFFFFFF);
        // These three buttons match the hit boxes in goLandscapeClick, which extend slightly
        // further right and down than the drawn shapes.
        host.roundedRect(graphics, 670, 340, 780, 385, 8, 0xFFB8792D);
        host.drawCenteredScaled(graphics, "重新开局", 725, 352, 0.78F, 0xFF26170B);
        host.roundedRect(graphics, 788, 340, 902, 385, 8, 0xFF356EA8);
        host.drawCenteredScaled(graphics, "邀请好友", 845, 352, 0.78F, 0xFFFFFFFF);
        host.roundedRect(graphics, 670, 405, 902, 450, 8, 0xFF6B3E32);
        host.drawCenteredScaled(graphics, host.isRemoteGame("go") ? "退出联机" : "返回手机", 786, 418, 0.78F, 0xFFFFE9D1);
        graphics.pose().popPose();
    }
    static void drawGoLandscapeBoard(PhoneScreen host, GuiGraphics g) {
        int left = GO_BOARD_LEFT, top = GO_BOARD_TOP, cell = GO_BOARD_CELL;
        // right = 70 + 432 = 502 and bottom = 72 + 432 = 504.
        int right = left + cell * 18, bottom = top + cell * 18;
        host.roundedRect(g, left - 17, top - 17, right + 17, bottom + 17, 12, 0xFF21170E);
        host.roundedRect(g, left - 10, top - 10, right + 10, bottom + 10, 8, 0xFFD9A15C);
        for (int i = 0; i < 19; i++) {
            g.fill(left + i * cell, top, left + i * cell + 2, bottom + 2, 0xFF51351E);
            g.fill(left, top + i * cell, right + 2, top + i * cell + 2, 0xFF51351E);
        }
        // Marks the nine star points where rows and columns 3, 9 and 15 cross.
        int[] stars = {3, 9, 15};
        for (int sx : stars) for (int sy : stars) {
            host.roundedRect(g, left + sx * cell - 3, top + sy * cell - 3,
                left + sx * cell + 4, top + sy * cell + 4, 3, 0xFF4E321D);
        }
        for (int row = 0; row < 19; row++) for (int col = 0; col < 19; col++) {
            int stone = goBoard[row * 19 + col];
            if (stone != 0) drawGoStone(host, g, left + col * cell, top + row * cell, stone);
        }
    }
    static void drawGoStone(PhoneScreen host, GuiGraphics g, int cx, int cy, int stone) {
        host.roundedRect(g, cx - 10, cy - 8, cx + 11, cy + 13, 10, 0x55000000);
        // Value 1 draws a dark stone and any other nonzero value a light one. A small highlight
        // bar sits near the top-left.
        host.roundedRect(g, cx - 10, cy - 11, cx + 11, cy + 10, 10, stone == 1 ? 0xFF16191D : 0xFFF3EEE1);
        g.fill(cx - 5, cy - 8, cx - 1, cy - 7, stone == 1 ? 0xFF5D6570 : 0xFFFFFFFF);
    }
    static void renderGomoku(PhoneScreen host, GuiGraphics g, int x, int y) {
        host.renderHeader(g, x, y, "五子棋");
        host.renderOpponentBar(g, x, y, "gomoku");
        // A 15-line grid with 14-pixel cells, so the board is 196 pixels wide. gomokuBoardClick
        // uses the same 37/124/14 layout relative to the origin.
        int left = x + 37, top = y + 124, cell = 14;
        host.roundedRect(g, left - 9, top - 9, left + cell * 14 + 9, top + cell * 14 + 9, 6, 0xFFD9A15D);
        for (int i = 0; i < 15; i++) {
            g.fill(left + i * cell, top, left + i * cell + 1, top + cell * 14 + 1, 0xFF583C27);
            g.fill(left, top + i * cell, left + cell * 14 + 1, top + i * cell + 1, 0xFF583C27);
        }
        int[] stars = {3, 7, 11}; for (int sx : stars) for (int sy : stars) host.roundedRect(g, left + sx * cell - 2, top + sy * cell - 2, left + sx * cell + 3, top + sy * cell + 3, 2, 0xFF50331F);
        for (int row = 0; row < 15; row++) for (int col = 0; col < 15; col++) { int stone = gomokuBoard[row * 15 + col]; if (stone != 0) drawStone(host, g, left + col * cell, top + row * cell, stone); }
        int turn = host.currentTurn("gomoku"); host.drawScaled(g, turn == 0 ? "本局已结束" : "轮到" + host.gomokuSideName(turn), x + 18, y + 340, 0.95F, 0xFFFFFFFF);
        // The computer-opponent pill is drawn only for local games and takes its colour and label
        // from gomokuVsAi.
        if (!host.isRemoteGame("gomoku")) {
            host.roundedRect(g, x + 150, y + 331, x + 252, y + 353, 11, gomokuVsAi ? 0xFF22B983 : 0x6639414F);
            host.drawCenteredScaled(g, gomokuVsAi ? "电脑对手：开" : "电脑对手：关", x + 201, y + 336, 0.66F, gomokuVsAi ? 0xFFFFFFFF : PhoneTheme.text2());
        }
        host.drawScaled(g, host.trim(PhoneScreen.gameNotice, 31), x + 18, y + 360, 0.72F, 0xFFC4D6EB);
        host.renderGameControls(g, x, y, "gomoku");
    }
    /**
     * Same layering as drawGoStone, scaled down to the 14-pixel gomoku grid.
     */
    static void drawStone(PhoneScreen host, GuiGraphics g, int cx, int cy, int stone) { int shadow=0x44000000; host.roundedRect(g, cx-6, cy-5, cx+7, cy+8, 6, shadow); host.roundedRect(g, cx-6, cy-7, cx+7, cy+6, 6, stone==1?0xFF171A21:0xFFF4F1E8); g.fill(cx-3,cy-5,cx+2,cy-4,stone==1?0xFF59606C:0xFFFFFFFF); }
    static void renderLudo(PhoneScreen host, GuiGraphics g, int x, int y) {
        host.renderHeader(g, x, y, "飞行棋");
        host.renderOpponentBar(g, x, y, "ludo");
        // Ludo uses a 14×14 grid (0..13) with 14-pixel cells starting at (x+37, y+116).
        // ludoPiecePosition repeats these numbers without the origin.
        int left = x + 37, top = y + 116, cell = 14;
        host.roundedRect(g, left - 7, top - 7, left + cell * 13 + 8, top + cell * 13 + 8, 8, 0xFFF0E6D1);
        host.roundedRect(g, left + cell * 2, top + cell * 2, left + cell * 6, top + cell * 6, 12, 0x55EF545E);
        host.roundedRect(g, left + cell * 8, top + cell * 8, left + cell * 12, top + cell * 12, 12, 0x555C91E5);
        // 外圈航线，逐格绘制
        for (int index = 0; index < LUDO_TRACK.length; index++) {
            int[] point = LUDO_TRACK[index];
            // Index 0 is (0,0) and index 26 is (13,13), because the top row fills indices 0–13 and
            // the right column fills 14–26. These two corners get the side colours, and every
            // sixth square gets a highlight colour.
            int color = index == 0 ? 0xFFEF5C66 : index == 26 ? 0xFF5A91E8 : index % 6 == 0 ? 0xFFFFD667 : 0xFFF9F6EE;
            host.roundedRect(g,
                left + point[0] * cell - 5, top + point[1] * cell - 5,
                left + point[0] * cell + 6, top + point[1] * cell + 6, 3, color);
            host.roundedOutline(g,
                left + point[0] * cell - 5, top + point[1] * cell - 5,
                left + point[0] * cell + 6, top + point[1] * cell + 6, 3, 0x665B5060);
        }
        // Home lanes: side 1 at column 6, rows 1..6 going down, and side 2 at column 7, rows 12..7
        // going up. ludoPiecePosition places home-lane pieces at these cells.
        for (int lane = 0; lane < 6; lane++) {
            host.roundedRect(g, left + 6 * cell - 5, top + (1 + lane) * cell - 5, left + 6 * cell + 6, top + (1 + lane) * cell + 6, 3, 0xFFEF7A80);
            host.roundedRect(g, left + 7 * cell - 5, top + (12 - lane) * cell - 5, left + 7 * cell + 6, top + (12 - lane) * cell + 6, 3, 0xFF78A7ED);
        }
        host.roundedRect(g, left + 6 * cell - 4, top + 6 * cell - 4, left + 7 * cell + 5, top + 7 * cell + 5, 4, 0xFFFFD266);
        int turn = host.currentTurn("ludo");
        // Slot 8 is the pending die. A nonzero value means a roll is waiting for a piece to move.
        int die = ludoBoard[8];
        for (int piece = 0; piece < 8; piece++) {
            int[] position = ludoPiecePosition(host, piece);
            int side = piece < 4 ? 1 : 2;
            // A piece glows only when a roll is pending, it belongs to the side to move and the
            // rules allow it to move that many steps.
            boolean movable = die > 0 && side == turn && PhoneGameRules.isLegalLudoMove(ludoBoard, side, piece, die);
            drawLudoPiece(host, g, x + position[0], y + position[1], piece, movable);
        }
        host.drawScaled(g, turn == 0 ? "本局已结束" : "轮到" + host.ludoSideName(turn),
            x + 18, y + 315, 0.96F, 0xFFFFFFFF);
        // The die panel changes colour and label depending on whether a roll is pending. Its area
        // lies inside the dice hit box checked in ludoBoardClick.
        host.softPanel(g, x + 18, y + 337, x + 112, y + 372, die > 0 ? 0xE4B76548 : 0xE446709D);
        host.drawCenteredScaled(g, die > 0 ? "骰子  " + die : "掷骰子", x + 65, y + 348, 1.0F, 0xFFFFFFFF);
        host.drawScaled(g, host.trim(PhoneScreen.gameNotice, 24), x + 121, y + 347, 0.76F, 0xFFC9D9EB);
        host.renderGameControls(g, x, y, "ludo");
    }
    static void drawLudoPiece(PhoneScreen host, GuiGraphics g, int cx, int cy, int piece, boolean movable) {
        int color = piece < 4 ? 0xFFEA4E5A : 0xFF4D86DD;
        if (movable) host.roundedRect(g, cx - 8, cy - 8, cx + 9, cy + 9, 8, 0xFFFFD968);
        host.roundedRect(g, cx - 6, cy - 6, cx + 7, cy + 7, 6, 0x55000000);
        host.roundedRect(g, cx - 6, cy - 7, cx + 7, cy + 6, 6, color);
        // Labels each piece 1..4 within its side, since piece % 4 is the same for both sides.
        host.drawCenteredScaled(g, Integer.toString((piece % 4) + 1), cx, cy - 4, 0.76F, 0xFFFFFFFF);
    }
    /**
     * Returns a pixel position relative to the phone origin, which is why renderLudo adds x and y
     * and ludoBoardClick compares raw mouse values. A negative progress places the piece in its
     * yard. Side 1 uses cells (3,3), (5,3), (3,5) and (5,5), and side 2 uses (8,8) to (10,10).
     */
    static int[] ludoPiecePosition(PhoneScreen host, int piece) {
        int left = 37, top = 116, cell = 14;
        int progress = ludoBoard[piece];
        int side = piece < 4 ? 1 : 2;
        int gx, gy;
        if (progress < 0) {
            int local = piece % 4;
            if (side == 1) {
                gx = 3 + (local % 2) * 2;
                gy = 3 + (local / 2) * 2;
            } else {
                gx = 8 + (local % 2) * 2;
                gy = 8 + (local / 2) * 2;
            }
        } else if (progress < 52) {
            int[] point = LUDO_TRACK[PhoneGameRules.ludoTrackIndex(side, progress)];
            gx = point[0]; gy = point[1];
        } else if (side == 1) {
            // Home lane for side 1: progress 52 maps to row 1, and anything past 57 is capped at
            // row 6, the centre edge. For side 2, 52 maps to row 12 and the row is held at 7 or
            // above.
            gx = 6; gy = Math.min(6, 1 + progress - 52);
        } else {
            gx = 7; gy = Math.max(7, 12 - (progress - 52));
        }
        // Gives a ±1-pixel nudge from bits of the piece number: piece 0 goes to (−1,−1), 1 to
        // (1,−1), 2 to (−1,1) and 3 to (1,1). Pieces sharing a square therefore do not overlap
        // exactly.
        int offsetX = (piece % 2) * 2 - 1;
        int offsetY = ((piece / 2) % 2) * 2 - 1;
        return new int[] {left + gx * cell + offsetX, top + gy * cell + offsetY};
    }
    /**
     * Walks the border clockwise: 14 points along the top, 13 down the right side, 13 back along
     * the bottom and 12 up the left side, for 52 points. Index 0 is (0,0).
     */
    static int[][] buildLudoTrack() {
        java.util.List<int[]> points = new java.util.ArrayList<>(52);
        for (int x = 0; x <= 13; x++) points.add(new int[] {x, 0});
        for (int y = 1; y <= 13; y++) points.add(new int[] {13, y});
        for (int x = 12; x >= 0; x--) points.add(new int[] {x, 13});
        for (int y = 12; y >= 1; y--) points.add(new int[] {0, y});
        return points.toArray(int[][]::new);
    }
    /**
     * Expects mouse coordinates relative to the phone origin. It checks the dice button first,
     * then picks one of the current side's pieces and moves it. A local move changes ludoBoard
     * directly, while a remote move only sends the piece number.
     */
    static void ludoBoardClick(PhoneScreen host, double mx, double my) {
        int turn = host.currentTurn("ludo");
        if (turn == 0) {
            PhoneScreen.gameNotice = "本局已结束，请重新开局";
            return;
        }
        // The dice hit box (x 12..118, y 330..380) is a little larger than the drawn panel.
        // Rolling is refused in a remote game when it is not this client's side.
        if (my >= 330 && my <= 380 && mx >= 12 && mx <= 118) {
            if (host.isRemoteGame("ludo")) {
                if (turn != PhoneScreen.gameMySide) {
                    PhoneScreen.gameNotice = "请等待对手掷骰子";
                } else {
                    PhoneScreen.sendAction("roll", "ludo", "", 0, 0, 0, 0);
                }
            } else {
                rollLocalLudo(host);
            }
            return;
        }
        int die = ludoBoard[8];
        // With no pending roll, clicks on pieces are ignored.
        if (die == 0) return;
        int side = turn;
        if (host.isRemoteGame("ludo") && side != PhoneScreen.gameMySide) {
            PhoneScreen.gameNotice = "请等待对手移动飞机";
            return;
        }
        int start = side == 1 ? 0 : 4;
        int selected = -1;
        // 225 is 15 squared, so the nearest piece of the moving side is chosen only if the click
        // is within 15 pixels of it. If two pieces are at the same distance, the one checked first
        // is kept.
        double best = 225;
        for (int piece = start; piece < start + 4; piece++) {
            int[] position = ludoPiecePosition(host, piece);
            double dx = mx - position[0], dy = my - position[1];
            double distance = dx * dx + dy * dy;
            if (distance < best) { best = distance; selected = piece; }
        }
        if (selected < 0 || !PhoneGameRules.isLegalLudoMove(ludoBoard, side, selected, die)) {
            PhoneScreen.gameNotice = "请选择发光且可以移动的飞机";
            return;
        }
        if (host.isRemoteGame("ludo")) {
            PhoneScreen.sendAction("move", "ludo", "", selected, 0, 0, 0);
        } else {
            // The roll is used up after one move. A 6 keeps the same side to move, and any other
            // value passes the turn. A win sets the turn to 0 and records the result.
            PhoneGameRules.moveLudo(ludoBoard, side, selected, die);
            ludoBoard[8] = 0;
            int winner = PhoneGameRules.ludoWinner(ludoBoard);
            if (winner != 0) {
                localLudoTurn = 0;
                PhoneScreen.gameNotice = host.ludoSideName(winner) + "全部抵达终点，获得胜利";
                PhoneGameStats.record("ludo", winner);
            } else {
                if (die != 6) localLudoTurn = side == 1 ? 2 : 1;
                PhoneScreen.gameNotice = die == 6 ? "掷出六点，可继续行动" : "飞机移动完成";
            }
        }
    }
    static void rollLocalLudo(PhoneScreen host) {
        // Only one roll may wait at a time, so the player must move before rolling again.
        if (ludoBoard[8] != 0) {
            PhoneScreen.gameNotice = "请先移动一架飞机";
            return;
        }
        // nextInt(6) + 1 gives 1..6. Without a player entity the roll is always 1.
        int die = host.game().player == null ? 1 : host.game().player.getRandom().nextInt(6) + 1;
        ludoBoard[8] = die;
        // If no piece can use the roll, the die is cleared and the turn passes at once, because
        // otherwise the game could not continue.
        if (!PhoneGameRules.hasLegalLudoMove(ludoBoard, localLudoTurn, die)) {
            ludoBoard[8] = 0;
            localLudoTurn = localLudoTurn == 1 ? 2 : 1;
            PhoneScreen.gameNotice = "掷出 " + die + "，没有可移动的飞机，自动换方";
        } else {
            PhoneScreen.gameNotice = "掷出 " + die + "，请选择发光的飞机";
        }
    }
    /**
     * Expects coordinates in the 960×540 design space. The four buttons are tested before the
     * board, and each has a hit box a little larger than its drawn rectangle.
     */
    static void chessLandscapeClick(PhoneScreen host, double mx, double my) {
        int left = CHESS_LANDSCAPE_LEFT, top = CHESS_LANDSCAPE_TOP, cell = CHESS_LANDSCAPE_CELL;
        if (mx >= 670 && mx <= 744 && my >= 400 && my <= 470) { host.resetGame("chess"); return; }
        if (mx >= 746 && mx <= 804 && my >= 400 && my <= 470) { PhoneGameStats.toggle("chess"); return; }
        if (mx >= 806 && mx <= 882 && my >= 400 && my <= 470) {
            if (!host.isRemoteGame("chess")) host.openInvitePicker("chess");
            return;
        }
        if (mx >= 884 && mx <= 922 && my >= 400 && my <= 470) {
            if (host.isRemoteGame("chess")) PhoneScreen.sendAction("leave", "chess", "", 0, 0, 0, 0);
            // Leaving clears the landscape flag and returns to the home page. A remote game first
            // sends a leave action.
            host.chessLandscape = false; host.page = PhoneScreen.Page.HOME; host.rebuildInputs(); return;
        }
        // Snaps to the nearest intersection. For example, mx = 200 gives round(55/45) = 1, which
        // is column x 190. The 22-unit check then accepts points within about half a cell, and the
        // range check rejects clicks that round off the board.
        int col = (int) Math.round((mx - left) / cell), row = (int) Math.round((my - top) / cell);
        if (col < 0 || col >= 9 || row < 0 || row >= 10) return;
        if (Math.abs(mx - (left + col * cell)) > 22.0 || Math.abs(my - (top + row * cell)) > 22.0) return;
        chessBoardClickAt(host, col, row);
    }
    /**
     * The portrait equivalent, with coordinates relative to the phone origin and an 11-pixel
     * tolerance for the 23-pixel cells.
     */
    static void chessBoardClick(PhoneScreen host, double mx, double my) {
        int left = 43, top = 124, cell = 23;
        int col = (int) Math.round((mx - left) / cell), row = (int) Math.round((my - top) / cell);
        if (col < 0 || col >= 9 || row < 0 || row >= 10) return;
        if (Math.abs(mx - (left + col * cell)) > 11.0 || Math.abs(my - (top + row * cell)) > 11.0) return;
        chessBoardClickAt(host, col, row);
    }
    /**
     * Two-click selection. The first click must land on a piece of the side to move. A later click
     * on another piece of the same side moves the selection to it. Any other target is checked for
     * legality and then either sent (remote) or applied (local).
     */
    static void chessBoardClickAt(PhoneScreen host, int col, int row) {
        int turn = host.currentTurn("chess");
        if (turn == 0) {
            PhoneScreen.gameNotice = "本局已结束，请重新开局";
            return;
        }
        if (host.isRemoteGame("chess") && turn != PhoneScreen.gameMySide) {
            PhoneScreen.gameNotice = "请等待对手走棋";
            return;
        }
        int piece = PhoneGameRules.get(chessBoard, col, row);
        if (selectedChessX < 0) {
            if (Integer.signum(piece) == turn) {
                selectedChessX = col;
                selectedChessY = row;
                PhoneScreen.gameNotice = "已选中棋子，请点击目标位置";
            }
            return;
        }
        // Clicking another piece of the same side moves the selection to it without showing a
        // message.
        if (Integer.signum(piece) == turn) {
            selectedChessX = col;
            selectedChessY = row;
            return;
        }
        if (!PhoneGameRules.isLegalChessMove(chessBoard, turn, selectedChessX, selectedChessY, col, row)) {
            PhoneScreen.gameNotice = "这一步不符合象棋规则";
            return;
        }
        if (host.isRemoteGame("chess")) {
            // The capture effect is started from the current board before the move is sent, so it
            // plays even though this method leaves the remote board unchanged.
            if (PhoneGameRules.get(chessBoard, col, row) != 0) playChessCaptureEffect(host, col, row);
            PhoneScreen.sendAction("move", "chess", "", selectedChessX, selectedChessY, col, row);
        } else {
            // The moving piece and any captured piece are read before the board changes. Checking
            // after the set would always find the mover on the destination.
            int moving = PhoneGameRules.get(chessBoard, selectedChessX, selectedChessY);
            if (PhoneGameRules.get(chessBoard, col, row) != 0) playChessCaptureEffect(host, col, row);
            chessAnimationFromX = selectedChessX;
            chessAnimationFromY = selectedChessY;
            chessAnimationToX = col;
            chessAnimationToY = row;
            chessAnimationPiece = moving;
            chessMoveAnimationStartedAt = net.minecraft.Util.getMillis();
            chessLastMoveX = col;
            chessLastMoveY = row;
            // Writes the destination before clearing the source, so the piece is copied first and
            // then its old square is emptied.
            PhoneGameRules.set(chessBoard, col, row, moving);
            PhoneGameRules.set(chessBoard, selectedChessX, selectedChessY, 0);
            // The winner check is given the side that moves next. A nonzero result ends the game
            // with turn 0 and records the winner's sign.
            int nextSide = -localChessTurn;
            int winner = PhoneGameRules.chessWinner(chessBoard, nextSide);
            if (winner != 0) {
                localChessTurn = 0;
                PhoneScreen.gameNotice = host.chessSideName(winner) + "将死对手，获得胜利";
                PhoneGameStats.record("chess", winner);
            } else {
                localChessTurn = nextSide;
                PhoneScreen.gameNotice = "本地对弈进行中";
            }
        }
        // The selection is cleared after every legal move, whether it was local or sent to a
        // remote game.
        selectedChessX = -1;
        selectedChessY = -1;
    }
    /**
     * Stores the square and start time read by the landscape capture ring. The sound plays only
     * when a player entity exists.
     */
    static void playChessCaptureEffect(PhoneScreen host, int col, int row) {
        chessCaptureEffectX = col;
        chessCaptureEffectY = row;
        chessCaptureEffectStartedAt = net.minecraft.Util.getMillis();
        if (host.game().player != null) {
            host.game().player.playSound(net.minecraft.sounds.SoundEvents.ANVIL_LAND, 0.18F, 1.8F);
        }
    }
    /**
     * The half-cell tolerance means every click inside the grid snaps to some intersection. In a
     * local game the stone goes to localGoTurn, and the turn passes only if placeGo accepts the
     * move.
     */
    static void goBoardClick(PhoneScreen host, double mx, double my) {
        int left = GO_BOARD_LEFT, top = GO_BOARD_TOP, cell = GO_BOARD_CELL;
        int col = (int) Math.round((mx - left) / cell), row = (int) Math.round((my - top) / cell);
        if (col < 0 || col >= 19 || row < 0 || row >= 19) return;
        if (Math.abs(mx - (left + col * cell)) > cell * 0.5 || Math.abs(my - (top + row * cell)) > cell * 0.5) return;
        int turn = host.currentTurn("go");
        if (host.isRemoteGame("go")) {
            if (turn != PhoneScreen.gameMySide) {
                PhoneScreen.gameNotice = "请等待对手落子";
                return;
            }
            PhoneScreen.sendAction("move", "go", "", col, row, 0, 0);
        } else if (PhoneGameRules.placeGo(goBoard, localGoTurn, col, row)) {
            localGoTurn = localGoTurn == 1 ? 2 : 1;
            PhoneScreen.gameNotice = "落子完成，已处理提子规则";
        } else {
            PhoneScreen.gameNotice = "这里不能落子（已有棋子或形成禁自杀）";
        }
    }
    /**
     * Reset, invite and leave buttons are checked first. Any other click goes to goBoardClick in
     * the same design coordinates.
     */
    static void goLandscapeClick(PhoneScreen host, double mx, double my) {
        if (mx >= 670 && mx <= 780 && my >= 340 && my <= 395) { host.resetGame("go"); return; }
        if (mx >= 788 && mx <= 910 && my >= 340 && my <= 395) { if (!host.isRemoteGame("go")) host.openInvitePicker("go"); return; }
        if (mx >= 670 && mx <= 902 && my >= 405 && my <= 460) {
            if (host.isRemoteGame("go")) PhoneScreen.sendAction("leave", "go", "", 0, 0, 0, 0);
            host.goLandscape = false; host.page = PhoneScreen.Page.HOME; host.rebuildInputs(); return;
        }
        goBoardClick(host, mx, my);
    }

    // ============================================================
    // 五子棋「电脑对手」—— 贪心局面评分 AI
    // 思路：枚举候选点 -> 能成五直接落子 / 对手能成五则堵 -> 否则按进攻/防守双子力评分取最高；
    // 连五 1e6 > 活四 1e5 > 冲四 8e3 > 活三 6e3 > 眠三 400 > 活二 200。
    // ============================================================
    private static final int[][] AI_DIRS = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

    /** 切换「电脑对手」开关；开启时若轮到电脑（执白、localGomokuTurn==2）立刻走一步。 */
    static void toggleGomokuAi(PhoneScreen host) {
        // Turning the opponent on during white's turn makes the computer move at once, so the game
        // does not stall waiting for a human white move.
        gomokuVsAi = !gomokuVsAi;
        PhoneScreen.uiSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 0.95F, 0.80F);
        if (gomokuVsAi) {
            PhoneScreen.gameNotice = "电脑对手已开启：你执黑，电脑执白";
            if (localGomokuTurn == 2) gomokuAiMove(host);
        } else {
            PhoneScreen.gameNotice = "已换回双人本地对弈";
        }
        PhoneScreen.saveLocalState();
    }

    /** 电脑落子（执白 2）。空盘走天元，否则取「能成五 > 必须堵(对手下即成五) > 局面分最高」。 */
    static void gomokuAiMove(PhoneScreen host) {
        // b refers to gomokuBoard itself. Each trial stone below is written and then set back to 0
        // before the next check, so the board is unchanged unless aiPlace is reached.
        int[] b = gomokuBoard;
        boolean any = false;
        for (int v : b) { if (v != 0) { any = true; break; } }
        // An empty board has no cell with a neighbour, so the centre point is played directly.
        if (!any) { aiPlace(host, 7, 7); return; }

        int blockCol = -1, blockRow = -1;   // 必堵位（人下了即成五）
        int bestCol = -1, bestRow = -1; long best = Long.MIN_VALUE;
        for (int row = 0; row < 15; row++) for (int col = 0; col < 15; col++) {
            // Only empty cells within two points of a stone are considered, which keeps the search
            // near the action.
            if (b[row * 15 + col] != 0 || !aiHasNeighbor(b, col, row)) continue;
            b[row * 15 + col] = 2;
            boolean meWin = PhoneGameRules.gomokuWinner(b, col, row) == 2;
            b[row * 15 + col] = 0;
            // A winning point is played at once. This is checked for every candidate before the
            // remembered block is used, so a win found later in the scan still wins over blocking.
            if (meWin) { aiPlace(host, col, row); return; }
            b[row * 15 + col] = 1;
            boolean humanWin = PhoneGameRules.gomokuWinner(b, col, row) == 1;
            b[row * 15 + col] = 0;
            // Keeps only the first point, in row-major order, where black would complete five.
            if (humanWin && blockCol < 0) { blockCol = col; blockRow = row; }
            // Attack is weighted by 10 and defence by 9. If white and black would both make an
            // open three here, the score is 60,000 + 54,000. Equal shapes therefore favour attack,
            // and the defence term alone still ranks strong black shapes highly.
            long score = aiPointScore(b, col, row, 2) * 10L + aiPointScore(b, col, row, 1) * 9L;
            if (score > best) { best = score; bestCol = col; bestRow = row; }
        }
        if (blockCol >= 0) { aiPlace(host, blockCol, blockRow); return; }
        // bestCol stays −1 only when no empty cell has a neighbour, in which case no move is made.
        if (bestCol >= 0) aiPlace(host, bestCol, bestRow);
    }

    /**
     * If placeGomoku rejects the point, nothing changes, including the turn. After a placement the
     * order is: five in a row (computer win), then a full board (draw), otherwise the human's
     * turn.
     */
    private static void aiPlace(PhoneScreen host, int col, int row) {
        if (!PhoneGameRules.placeGomoku(gomokuBoard, 2, col, row)) return;
        PhoneScreen.uiSound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HAT.value(), 1.15F, 0.60F);
        int winner = PhoneGameRules.gomokuWinner(gomokuBoard, col, row);
        if (winner != 0) {
            localGomokuTurn = 0;
            PhoneScreen.gameNotice = "电脑五连获胜，点「重新开局」再来";
            PhoneGameStats.record("gomoku", 2);
        } else if (PhoneGameRules.isGomokuFull(gomokuBoard)) {
            localGomokuTurn = 0;
            PhoneScreen.gameNotice = "棋盘已满，本局和棋";
            PhoneGameStats.recordDraw("gomoku");
        } else {
            localGomokuTurn = 1;
            PhoneScreen.gameNotice = "电脑已落子，轮到你了";
        }
    }

    /** 候选点须在已有棋子 ±2 范围内。 */
    private static boolean aiHasNeighbor(int[] b, int col, int row) {
        // Scans the 5×5 square around the point and skips cells off the 15×15 board.
        for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
            int x = col + dx, y = row + dy;
            if (x < 0 || x > 14 || y < 0 || y > 14) continue;
            if (b[y * 15 + x] != 0) return true;
        }
        return false;
    }

    /** 给 (col,row) 落下 side 后四方向的形态总评分（不改动 b）。 */
    private static int aiPointScore(int[] b, int col, int row, int side) {
        // Treats the point as holding side's stone (run starts at 1). In each direction it counts
        // same-side stones outward both ways, and open counts the ends where the next cell is on
        // the board and empty. For example, _ X X p _ gives run 3 and open 2, which scores 6,000.
        int total = 0;
        for (int[] d : AI_DIRS) {
            int run = 1, open = 0, i;
            for (i = 1; aiIn(col + d[0] * i, row + d[1] * i) && b[(row + d[1] * i) * 15 + col + d[0] * i] == side; i++) run++;
            if (aiIn(col + d[0] * i, row + d[1] * i) && b[(row + d[1] * i) * 15 + col + d[0] * i] == 0) open++;
            for (i = 1; aiIn(col - d[0] * i, row - d[1] * i) && b[(row - d[1] * i) * 15 + col - d[0] * i] == side; i++) run++;
            if (aiIn(col - d[0] * i, row - d[1] * i) && b[(row - d[1] * i) * 15 + col - d[0] * i] == 0) open++;
            total += aiLineScore(run, open);
        }
        return total;
    }

    /**
     * Five or more always scores 1,000,000, even if both ends are closed. Otherwise a shape with
     * no open end is worth 0. Examples: run 4 with open 1 gives 8,000, run 2 with open 2 gives
     * 200, and a single stone with an open end gives 6.
     */
    private static int aiLineScore(int run, int open) {
        if (run >= 5) return 1_000_000;
        if (open == 0) return 0;
        if (run == 4) return open >= 2 ? 100_000 : 8_000;
        if (run == 3) return open >= 2 ? 6_000 : 400;
        if (run == 2) return open >= 2 ? 200 : 30;
        return 6;
    }

    private static boolean aiIn(int col, int row) { return col >= 0 && col < 15 && row >= 0 && row < 15; }

    /**
     * Expects coordinates relative to the phone origin. A click more than half a cell from an
     * intersection is ignored. The game-over, remote-turn and occupied-point checks come before
     * any placement or send.
     */
    static void gomokuBoardClick(PhoneScreen host, double mx, double my) {
        int left = 37, top = 124, cell = 14;
        int col = (int) Math.round((mx - left) / cell), row = (int) Math.round((my - top) / cell);
        if (col < 0 || col >= 15 || row < 0 || row >= 15) return;
        if (Math.abs(mx - (left + col * cell)) > cell * 0.5 || Math.abs(my - (top + row * cell)) > cell * 0.5) return;
        int turn = host.currentTurn("gomoku");
        if (turn == 0) {
            PhoneScreen.gameNotice = "本局已结束，请重新开局";
            return;
        }
        if (host.isRemoteGame("gomoku")) {
            if (turn != PhoneScreen.gameMySide) {
                PhoneScreen.gameNotice = "请等待对手落子";
                return;
            }
        }
        if (gomokuBoard[row * 15 + col] != 0) {
            PhoneScreen.gameNotice = "这里已经有棋子";
            return;
        }
        if (host.isRemoteGame("gomoku")) PhoneScreen.sendAction("move", "gomoku", "", col, row, 0, 0);
        else if (PhoneGameRules.placeGomoku(gomokuBoard, localGomokuTurn, col, row)) {
            int winner = PhoneGameRules.gomokuWinner(gomokuBoard, col, row);
            if (winner != 0) {
                localGomokuTurn = 0;
                // The message for a human win over the computer is used only when the opponent is
                // enabled and black won. Other wins name the winning side.
                PhoneScreen.gameNotice = gomokuVsAi && winner == 1
                    ? "你战胜了电脑！点「重新开局」再战"
                    : host.gomokuSideName(winner) + "获胜";
                PhoneGameStats.record("gomoku", winner);
            } else if (PhoneGameRules.isGomokuFull(gomokuBoard)) {
                localGomokuTurn = 0;
                PhoneScreen.gameNotice = "棋盘已满，本局和棋";
                PhoneGameStats.recordDraw("gomoku");
            } else {
                localGomokuTurn = localGomokuTurn == 1 ? 2 : 1;
                PhoneScreen.gameNotice = gomokuVsAi ? "你已落子，等待电脑应战" : "本地对弈进行中";
                // The computer answers within the same click, so its move and the next turn value
                // are in place before the next frame.
                if (gomokuVsAi && localGomokuTurn == 2) gomokuAiMove(host);
            }
        }
    }
    /**
     * Must run before chessBoard is replaced, since it compares the current board with nextBoard
     * and does not assign either. A square that became empty is the source, and one that became
     * nonzero is the destination, which includes a capture where an enemy piece is replaced. For
     * example, a change at index 0 and index 9 animates (0,0) to (0,1). If no square was emptied
     * or none was filled, the animation is left unchanged.
     */
    static void markRemoteChessAnimation(int[] nextBoard) {
        if (chessBoard == null || nextBoard == null || chessBoard.length != nextBoard.length) return;
        int from = -1;
        int to = -1;
        for (int index = 0; index < nextBoard.length; index++) {
            if (chessBoard[index] == nextBoard[index]) continue;
            if (nextBoard[index] != 0) to = index;
            else from = index;
        }
        if (from >= 0 && to >= 0) {
            chessAnimationFromX = from % 9;
            chessAnimationFromY = from / 9;
            chessAnimationToX = to % 9;
            chessAnimationToY = to / 9;
            chessAnimationPiece = nextBoard[to];
            chessMoveAnimationStartedAt = net.minecraft.Util.getMillis();
            chessLastMoveX = chessAnimationToX;
            chessLastMoveY = chessAnimationToY;
        }
    }
}
