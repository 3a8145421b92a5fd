/*
 * Client-side Dou Dizhu card table for the phone screen, drawn either as a 960×540 landscape
 * canvas scaled into the viewport or as a compact portrait panel. All state lives in static fields
 * that applyDizhuState overwrites from each server payload; the render methods only read them,
 * while the click handlers toggle card selection, update the notice text and send start, play or
 * pass actions through PhoneScreen.sendAction. Landscape clicks must first be mapped into canvas
 * units with toDizhuX and toDizhuY, because dizhuLandscapeClick tests fixed canvas coordinates.
 * The card drawer and the hand hit test compute the same column spacing, so a change to one needs
 * the same change in the other.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;

final class PhoneDizhuGame {
    /**
     * Seats are indexed 0 to 3; the per-seat arrays, the seat loops and the clamp on room size all
     * use this bound.
     */
    static final int DIZHU_MAX_PLAYERS = 4;
    /**
     * Card ids run from 0 to 53: 0–51 hold rank card / 4 (3 up to 2) and suit card % 4, while 52
     * and 53 are the two jokers. Parsed ids outside this range are dropped, and player counts are
     * clamped to it.
     */
    static final int DIZHU_CARD_COUNT = 54;
    /**
     * The landscape layout is drawn in this fixed 960×540 unit space, and dizhuLandscapeScale maps
     * it onto the real viewport.
     */
    static final int DIZHU_LANDSCAPE_W = 960;
    static final int DIZHU_LANDSCAPE_H = 540;

    private PhoneDizhuGame() {
    }

    /**
     * Own hand in server order, without duplicates. dizhuSelected holds card ids (not indexes)
     * from it, and applyDizhuState drops selections the new hand no longer contains.
     */
    static final List<Integer> dizhuHand = new ArrayList<>();
    static final List<Integer> dizhuSelected = new ArrayList<>();
    /**
     * Number of occupied seats, clamped to 1..4; seats with an index below it are drawn as
     * present.
     */
    static int dizhuRoomSize = 1;
    /**
     * Seat indexes, -1 when unknown. dizhuTurn is forced to -1 once the server marks the game
     * finished, and comparing dizhuTurn with dizhuMySeat gates play, pass and hint.
     */
    static int dizhuLandlord = -1;
    static int dizhuTurn = -1;
    static int dizhuMySeat = -1;
    static int dizhuLastPlayer = -1;
    static int dizhuLastPlayedCount;
    static int dizhuLastRank = -1;
    /**
     * Remaining card count per seat, filled from the payload's second section.
     */
    static final int[] dizhuPlayerCounts = new int[DIZHU_MAX_PLAYERS];
    /**
     * Name per seat; an empty entry is shown as "玩家" plus the seat number.
     */
    static final String[] dizhuSeatNames = new String[DIZHU_MAX_PLAYERS];
    /**
     * Cards of the play to beat; when it is empty the player on turn leads freely. drawDizhuCards
     * recognises this list by reference (cards == dizhuLastCards) to pick the landscape row end,
     * so it must stay the same list object.
     */
    static final List<Integer> dizhuLastCards = new ArrayList<>();
    static final List<Integer> dizhuBottomCards = new ArrayList<>();
    static boolean dizhuStarted;
    /**
     * Status line shown under the hand; the click handlers overwrite it, and so does
     * applyDizhuState with the server message.
     */
    static String dizhuNotice = "点击牌面选牌，出牌或不要";

    /**
     * Uniform scale that fits the whole canvas inside the viewport: a 480×360 viewport gives
     * min(0.5, 0.667) = 0.5, so the table becomes 480×270.
     */
    static float dizhuLandscapeScale(PhoneScreen host) {
        return Math.min((float) host.vw() / DIZHU_LANDSCAPE_W, (float) host.vh() / DIZHU_LANDSCAPE_H);
    }

    /**
     * Offset that centres the scaled canvas; for that 480×360 viewport left = 0 and top =
     * round((360 − 270) / 2) = 45, leaving bars above and below.
     */
    static int dizhuLandscapeLeft(PhoneScreen host) {
        return Math.round((host.vw() - DIZHU_LANDSCAPE_W * dizhuLandscapeScale(host)) / 2f);
    }

    static int dizhuLandscapeTop(PhoneScreen host) {
        return Math.round((host.vh() - DIZHU_LANDSCAPE_H * dizhuLandscapeScale(host)) / 2f);
    }

    /**
     * Inverse of the render transform: with left 0, top 45 and scale 0.5, mouse (240, 100) maps to
     * canvas (480, 110). dizhuLandscapeClick expects coordinates converted this way.
     */
    static double toDizhuX(PhoneScreen host, double mouseX) {
        return (mouseX - dizhuLandscapeLeft(host)) / dizhuLandscapeScale(host);
    }

    static double toDizhuY(PhoneScreen host, double mouseY) {
        return (mouseY - dizhuLandscapeTop(host)) / dizhuLandscapeScale(host);
    }

    /**
     * Fills the whole viewport first so the letterbox bars are covered, then draws everything in
     * canvas units under one translate-and-scale pose. The push and pop must stay paired, or later
     * GUI drawing inherits the transform. The seat row is always shown, the table only after the
     * game starts.
     */
    static void renderDizhuLandscape(PhoneScreen host, GuiGraphics graphics) {
        float scale = dizhuLandscapeScale(host);
        int left = dizhuLandscapeLeft(host);
        int top = dizhuLandscapeTop(host);
        graphics.fill(0, 0, host.vw(), host.vh(), 0xFF07110D);
        graphics.pose().pushPose();
        graphics.pose().translate(left, top, 0);
        graphics.pose().scale(scale, scale, 1f);

        host.roundedRect(graphics, 0, 0, DIZHU_LANDSCAPE_W, DIZHU_LANDSCAPE_H, 0, 0xFF0C3828);
        host.roundedRect(graphics, 22, 22, 938, 518, 18, 0xFF176B4A);
        host.drawScaled(graphics, "斗地主 · 16:9 横屏牌桌", 46, 43, 1.45f, 0xFFE7F6D5);
        host.drawScaled(graphics, "连续按两次 Esc 返回手机", 710, 45, 0.92f, 0xFFBDE6C8);
        drawDizhuLandscapeRoom(host, graphics);
        if (dizhuStarted) {
            drawDizhuLandscapeTable(host, graphics);
        }

        graphics.pose().popPose();
    }

    /**
     * Four seat panels run across the top, 198 units wide at x 42, 270, 498 and 726. A seat counts
     * as present when its index is below dizhuRoomSize, and the own seat gets a lighter panel plus
     * the WeChat self name when that is non-empty. While waiting, the invite and start buttons are
     * drawn here; their click regions are in dizhuLandscapeClick.
     */
    static void drawDizhuLandscapeRoom(PhoneScreen host, GuiGraphics g) {
        host.drawScaled(g, "房间 " + dizhuRoomSize + "/" + DIZHU_MAX_PLAYERS, 46, 66, 0.92f, 0xFFD9F3E4);
        host.drawScaled(g, dizhuStarted ? "牌局进行中" : "等待好友加入", 185, 66, 0.82f, 0xFFA8D9BF);
        int[] seatX = {42, 270, 498, 726};
        int[] seatY = {86, 86, 86, 86};
        for (int seat = 0; seat < DIZHU_MAX_PLAYERS; seat++) {
            int count = dizhuPlayerCounts[seat];
            boolean present = seat < dizhuRoomSize;
            String seatName = dizhuSeatNames[seat] == null || dizhuSeatNames[seat].isEmpty()
                    ? "玩家" + (seat + 1)
                    : dizhuSeatNames[seat];
            if (seat == dizhuMySeat && !PhoneWechatApp.wechatSelfName().isEmpty()) {
                seatName = PhoneWechatApp.wechatSelfName();
            }
            host.softPanel(g, seatX[seat], seatY[seat], seatX[seat] + 198, seatY[seat] + 82,
                    seat == dizhuMySeat ? 0xD13A8668 : 0x9A0D4B37);
            if (present) {
                PhoneWechatApp.drawChatAvatar(host, g, seatX[seat] + 12, seatY[seat] + 14, 42,
                        seatName, seat == dizhuMySeat ? 0xFF22B983 : 0xFF4D83B7,
                        seat == dizhuMySeat ? "你" : "玩");
            } else {
                host.roundedRect(g, seatX[seat] + 12, seatY[seat] + 14,
                        seatX[seat] + 54, seatY[seat] + 56, 21, 0xFF416052);
                host.drawCenteredScaled(g, "·", seatX[seat] + 33, seatY[seat] + 23, 0.92f, 0xFFFFFFFF);
            }
            String seatLabel = (seat == dizhuMySeat ? "我 · " : "") + (present
                    ? PhoneWechatApp.wechatDisplayName(seatName) : "等待玩家");
            host.drawScaled(g, present ? host.fitText(seatLabel, 0.78f, 76) : seatLabel,
                    seatX[seat] + 68, seatY[seat] + 16, 0.78f, 0xFFFFFFFF);
            host.drawScaled(g, present && dizhuStarted ? count + " 张牌"
                            : present ? "已加入" : "空位",
                    seatX[seat] + 68, seatY[seat] + 40, 0.7f, 0xFFC5E9D1);
            if (seat == dizhuLandlord && dizhuStarted) {
                host.drawScaled(g, "地主", seatX[seat] + 148, seatY[seat] + 16, 0.7f, 0xFFFFD166);
            }
        }
        if (!dizhuStarted) {
            host.drawScaled(g, host.trim(dizhuNotice, 58), 48, 192, 0.86f, 0xFFE7F6D5);
            host.roundedRect(g, 650, 175, 778, 218, 8, 0xFF356EA8);
            host.drawCenteredScaled(g, "邀请好友", 714, 187, 0.88f, 0xFFFFFFFF);
            host.roundedRect(g, 790, 175, 910, 218, 8, 0xFFD8A63A);
            host.drawCenteredScaled(g, "开始游戏", 850, 187, 0.88f, 0xFF241A0B);
        }
    }

    /**
     * The middle area shows the play to beat (48×64 cards from x 350) and the bottom cards (38×52
     * from x 610). The lower panel shows the hand at (46, 438) with 34×60 cards, the same geometry
     * dizhuLandscapeClick passes to dizhuCardAt. The three button x ranges match the click
     * handler's play, hint and pass tests.
     */
    static void drawDizhuLandscapeTable(PhoneScreen host, GuiGraphics g) {
        host.softPanel(g, 222, 170, 738, 350, 0x5A0A2E22);
        host.drawCenteredScaled(g, dizhuLastCards.isEmpty() ? "轮到谁，谁先出牌"
                : "中央出牌区", 480, 184, 0.92f, 0xFFE2F5E7);
        if (!dizhuLastCards.isEmpty()) {
            drawDizhuCards(host, g, 350, 218, dizhuLastCards, List.of(), 48, 64);
            host.drawScaled(g, "上家出牌  " + dizhuLastPlayedCount + " 张", 250, 316, 0.74f, 0xFFBDE6C8);
        }
        host.drawScaled(g, "底牌", 610, 218, 0.74f, 0xFFFFD166);
        drawDizhuCards(host, g, 610, 238, dizhuBottomCards, List.of(), 38, 52);
        host.drawScaled(g, dizhuTurn == dizhuMySeat ? "轮到你出牌" : "等待其他玩家",
                250, 327, 0.82f, dizhuTurn == dizhuMySeat ? 0xFFFFE3A5 : 0xFFBDE6C8);

        host.softPanel(g, 32, 365, 928, 518, 0x94104432);
        host.roundedRect(g, 48, 378, 178, 410, 8, 0xA52C6C52);
        host.drawScaled(g, "我的手牌  " + dizhuHand.size() + " 张", 62, 388, 0.78f, 0xFFFFFFFF);
        drawDizhuCards(host, g, 46, 438, dizhuHand, dizhuSelected, 34, 60);
        host.drawScaled(g, host.trim(dizhuNotice, 39), 238, 390, 0.76f, 0xFFD6EBDD);
        drawDizhuActionButton(host, g, 748, 420, 812, 468, "出牌", 0xFFD8A63A, 0xFF241A0B);
        drawDizhuActionButton(host, g, 820, 420, 884, 468, "提示", 0xFF4D83B7, 0xFFFFFFFF);
        drawDizhuActionButton(host, g, 892, 420, 944, 468, "不出", 0xFF315D78, 0xFFFFFFFF);
        host.drawScaled(g, "头像   聊天   表情   设置", 750, 486, 0.66f, 0xFFBDE6C8);
    }

    static void drawDizhuActionButton(PhoneScreen host, GuiGraphics g, int left, int top,
                               int right, int bottom, String label, int background, int foreground) {
        host.roundedRect(g, left, top, right, bottom, 8, background);
        host.drawCenteredScaled(g, label, (left + right) / 2, top + 15, 0.8f, foreground);
    }

    /**
     * Picks cards into dizhuSelected without sending anything. When leading, it selects the hand's
     * first card. Otherwise it tries, in order, a combination of the same size as the last play,
     * then any four-card combination, each checked by PhoneGameRules.isLegalDizhuPlay, then the
     * pair 52 and 53, which is added without that check. The first match replaces the current
     * selection, and an empty hint clears it.
     */
    static void showDizhuHint(PhoneScreen host) {
        if (!dizhuStarted) {
            dizhuNotice = "牌局开始后才能提示";
            return;
        }
        if (dizhuTurn != dizhuMySeat) {
            dizhuNotice = "请等待轮到你";
            return;
        }
        List<Integer> hint = new ArrayList<>();
        if (dizhuLastCards.isEmpty()) {
            if (!dizhuHand.isEmpty()) {
                hint.add(dizhuHand.get(0));
            }
        } else {
            // The single-element array is a step counter shared across the recursion; each of the
            // two searches gets a fresh 100 000.
            findDizhuHint(host, dizhuLastCards.size(), 0, new ArrayList<>(), hint, new int[] {100_000});
            if (hint.isEmpty()) {
                findDizhuHint(host, 4, 0, new ArrayList<>(), hint, new int[] {100_000});
            }
            if (hint.isEmpty() && dizhuHand.contains(52) && dizhuHand.contains(53)) {
                hint.add(52);
                hint.add(53);
            }
        }
        dizhuSelected.clear();
        dizhuSelected.addAll(hint);
        dizhuNotice = hint.isEmpty() ? "没有找到可以压过上家的牌" : "已为你选中提示牌";
    }

    /**
     * Depth-first search over combinations of dizhuHand, taking indexes in increasing order from
     * start so each set is tried once. A full candidate is accepted only if
     * PhoneGameRules.isLegalDizhuPlay allows it against dizhuLastCards; the first accepted one is
     * copied into result, and true unwinds the whole search. For a 17-card hand and a 2-card last
     * play there are at most C(17, 2) = 136 pairs.
     */
    static boolean findDizhuHint(PhoneScreen host, int size, int start,
                          List<Integer> candidate, List<Integer> result, int[] budget) {
        if (candidate.size() == size) {
            if (PhoneGameRules.isLegalDizhuPlay(candidate, dizhuLastCards)) {
                result.addAll(candidate);
                return true;
            }
            return false;
        }
        // Post-decrement means every inner call spends one unit of the shared budget; after 100
        // 000 calls the search gives up and returns false, which the caller treats as no hint.
        if (budget[0]-- <= 0) {
            return false;
        }
        int remaining = size - candidate.size();
        // Prunes branches that cannot fill the remaining slots: with 3 cards left after start and
        // 4 still needed, there is nothing to try.
        if (dizhuHand.size() - start < remaining) {
            return false;
        }
        for (int i = start; i < dizhuHand.size(); i++) {
            candidate.add(dizhuHand.get(i));
            if (findDizhuHint(host, size, i + 1, candidate, result, budget)) {
                return true;
            }
            // Backtracks by removing the card just added, so the next iteration tries a different
            // card in that slot.
            candidate.remove(candidate.size() - 1);
        }
        return false;
    }

    /**
     * Takes canvas coordinates from toDizhuX and toDizhuY. Before the game starts, only the invite
     * and start strip reacts. After it starts, a click in the hand area toggles a card, and a
     * click in the button row plays, hints or passes. Play and pass are only sent on your turn,
     * and play also needs a non-empty selection. The selection is sent as comma-joined card ids
     * after "cards:" and cleared locally right after sending.
     */
    static void dizhuLandscapeClick(PhoneScreen host, double mx, double my) {
        if (mx < 0 || mx > DIZHU_LANDSCAPE_W || my < 0 || my > DIZHU_LANDSCAPE_H) {
            return;
        }
        if (!dizhuStarted && my >= 170 && my <= 225) {
            // The invite region runs from 630 to 790 and the start region from 790 to 910; a click
            // exactly at 790 opens the invite picker because that test comes first.
            if (mx >= 630 && mx <= 790) {
                host.openInvitePicker("dou_dizhu");
            } else if (mx >= 790 && mx <= 910) {
                PhoneScreen.sendAction("start", "dou_dizhu", "", 0, 0, 0, 0);
            }
            return;
        }
        if (!dizhuStarted) {
            return;
        }
        if (my >= 425 && my <= 510 && mx >= 34 && mx <= 730 && !dizhuHand.isEmpty()) {
            int index = dizhuCardAt(host, mx, my, 46, 438, 34, 60);
            if (index >= 0) {
                int card = dizhuHand.get(index);
                // remove(Integer) removes by value, whereas remove(int) would treat the card id as
                // a list index. If the card was not selected, remove returns false and the card is
                // added instead, so each click toggles it.
                if (!dizhuSelected.remove(Integer.valueOf(card))) {
                    dizhuSelected.add(card);
                }
                dizhuNotice = "已选 " + dizhuSelected.size() + " 张牌";
            }
            return;
        }
        // Clicks outside the 414–476 band, or between the button x ranges below, do nothing.
        if (my < 414 || my > 476) {
            return;
        }
        if (mx >= 748 && mx <= 812) {
            if (dizhuTurn != dizhuMySeat) {
                dizhuNotice = "请等待轮到你";
            } else if (dizhuSelected.isEmpty()) {
                dizhuNotice = "请先选择要出的牌";
            } else {
                String cards = dizhuSelected.stream().map(String::valueOf).collect(Collectors.joining(","));
                PhoneScreen.sendAction("play", "dou_dizhu", "cards:" + cards, 0, 0, 0, 0);
                dizhuSelected.clear();
                dizhuNotice = "已出牌，等待其他玩家";
            }
        } else if (mx >= 820 && mx <= 884) {
            showDizhuHint(host);
        } else if (mx >= 892 && mx <= 944) {
            if (dizhuTurn != dizhuMySeat) {
                dizhuNotice = "请等待轮到你";
            } else {
                dizhuSelected.clear();
                PhoneScreen.sendAction("pass", "dou_dizhu", "", 0, 0, 0, 0);
                dizhuNotice = "你选择不要，等待其他玩家";
            }
        }
    }

    /**
     * Portrait panel at origin (x, y) with a 2×2 seat grid, the last play, the hand and two
     * buttons. Seats go to px = x + 25 + (seat % 2) × 116 and py = y + 108 + (seat / 2) × 42, so
     * seat 3 sits at (x + 141, y + 150). The seat on turn gets a gold tint here, and this layout
     * has no hint button.
     */
    static void renderDouDizhu(PhoneScreen host, GuiGraphics g, int x, int y) {
        host.renderHeader(g, x, y, "斗地主 · 16:9");
        host.roundedRect(g, x + 12, y + 76, x + 270 - 12, y + 352, 8, 0xFF176B4A);
        host.drawCenteredScaled(g, "房间 " + dizhuRoomSize + "/" + DIZHU_MAX_PLAYERS
                        + (dizhuStarted ? " · 牌局进行中" : " · 等待开始"),
                x + 135, y + 91, 0.88f, 0xFFE7F6D5);
        for (int seat = 0; seat < DIZHU_MAX_PLAYERS; seat++) {
            int count = dizhuPlayerCounts[seat];
            int px = x + 25 + (seat % 2) * 116;
            int py = y + 108 + (seat / 2) * 42;
            host.roundedRect(g, px, py, px + 101, py + 30, 5,
                    seat == dizhuTurn && dizhuStarted ? 0xD5D79D32 : 0x9A0D4B37);
            boolean present = seat < dizhuRoomSize;
            String seatName = dizhuSeatNames[seat] == null || dizhuSeatNames[seat].isEmpty()
                    ? "玩家" + (seat + 1) : dizhuSeatNames[seat];
            // The own seat's label always reads "你"; the self name only feeds the avatar.
            if (seat == dizhuMySeat) {
                seatName = PhoneWechatApp.wechatSelfName().isEmpty()
                        ? "你" : PhoneWechatApp.wechatSelfName();
            }
            if (present) {
                PhoneWechatApp.drawChatAvatar(host, g, px + 4, py + 4, 22,
                        seatName, seat == dizhuMySeat ? 0xFF22B983 : 0xFF4D83B7,
                        PhoneWechatApp.avatarFallbackLetter(seatName));
            }
            String display = seat == dizhuMySeat ? "你" : PhoneWechatApp.wechatDisplayName(seatName);
            host.drawScaled(g, host.fitText(display, 0.68f, 52)
                            + (seat == dizhuLandlord ? " 地主" : ""),
                    px + 30, py + 5, 0.68f, 0xFFFFFFFF);
            host.drawScaled(g, dizhuStarted ? count + " 张" : (present ? "已加入" : "空位"),
                    px + 66, py + 17, 0.6f, 0xFFD9EFD8);
        }
        if (!dizhuLastCards.isEmpty()) {
            host.drawCenteredScaled(g, "上家出牌", x + 135, y + 192, 0.7f, 0xFFBDE6C8);
            drawDizhuCards(host, g, x + 25, y + 200, dizhuLastCards, List.of(), 26, 32);
        } else {
            host.drawCenteredScaled(g, dizhuStarted ? "轮到谁，谁先出牌"
                    : "房主可邀请最多三位好友", x + 135, y + 210, 0.84f, 0xFFBDE6C8);
        }
        // The hand origin (x + 18, y + 244) with 24×31 cards matches the values dizhuClick passes
        // to dizhuCardAt.
        drawDizhuCards(host, g, x + 18, y + 244, dizhuHand, dizhuSelected, 24, 31);
        host.drawScaled(g, host.trim(dizhuNotice, 31), x + 18, y + 347, 0.78f, 0xFFFFFFFF);
        if (!dizhuStarted) {
            host.roundedRect(g, x + 18, y + 365, x + 118, y + 402, 7, 0xFF356EA8);
            host.drawCenteredScaled(g, "邀请好友", x + 68, y + 377, 0.82f, 0xFFFFFFFF);
            host.roundedRect(g, x + 126, y + 365, x + 252, y + 402, 7, 0xFFD8A63A);
            host.drawCenteredScaled(g, "开始游戏", x + 189, y + 377, 0.88f, 0xFF241A0B);
        } else {
            host.roundedRect(g, x + 18, y + 365, x + 118, y + 402, 7, 0xFFD8A63A);
            host.drawCenteredScaled(g, "出牌", x + 68, y + 377, 0.95f, 0xFF241A0B);
            host.roundedRect(g, x + 126, y + 365, x + 252, y + 402, 7, 0xFF315D78);
            host.drawCenteredScaled(g, "不要", x + 189, y + 377, 0.95f, 0xFFFFFFFF);
        }
    }

    /**
     * Draws face-up cards, lifting those whose id is in selected by 8 units; rows stack cardHeight
     * + 3 apart. The rank goes in the top left and the suit symbol near the bottom. Both are red
     * for suits 0 and 2 and dark otherwise, jokers included.
     */
    static void drawDizhuCards(PhoneScreen host, GuiGraphics g, int left, int top,
                        List<Integer> cards, List<Integer> selected, int cardWidth, int cardHeight) {
        if (cards.isEmpty()) {
            return;
        }
        // Landscape always uses one row, while portrait wraps after nine, so 17 cards give rows of
        // 9 and 8.
        int columns = host.dizhuLandscape ? cards.size() : Math.min(9, cards.size());
        // In landscape all cards sit on one row whose step shrinks to end before x = 720, or, for
        // the last play, so the row ends by x = 610 where the bottom cards begin. The step
        // never exceeds cardWidth + 1 and never drops below 1. For ten last-play cards at left 350
        // and width 48, 212 / 9 = 23, so neighbouring cards overlap by 25 pixels. In portrait there
        // are up to nine cards per row, stepping 25, or 22 once there are more than nine.
        int lastLeft = cards == dizhuLastCards ? 610 - cardWidth : 720;
        int gap = host.dizhuLandscape
                ? (cards.size() <= 1 ? cardWidth : Math.max(1,
                Math.min(cardWidth + 1, (lastLeft - left) / (cards.size() - 1))))
                : (cards.size() > 9 ? 22 : 25);
        for (int i = 0; i < cards.size(); i++) {
            int row = i / columns;
            int col = i % columns;
            int card = cards.get(i);
            boolean raised = selected.contains(card);
            int cx = left + col * gap;
            int cy = top + row * (cardHeight + 3) - (raised ? 8 : 0);
            host.roundedRect(g, cx, cy, cx + cardWidth, cy + cardHeight, 3, 0xFFF8F4E9);
            host.roundedOutline(g, cx, cy, cx + cardWidth, cy + cardHeight, 3, 0xFFB9A98D);
            host.drawScaled(g, dizhuCardRank(host, card), cx + 4, cy + 4, 0.72f,
                    dizhuCardSuit(host, card) == 0 || dizhuCardSuit(host, card) == 2 ? 0xFFE03333 : 0xFF252B35);
            host.drawCenteredScaled(g, dizhuCardSuit(host, card) == 4 ? "王"
                            : (dizhuCardSuit(host, card) == 0 ? "♥"
                            : (dizhuCardSuit(host, card) == 1 ? "♠"
                            : (dizhuCardSuit(host, card) == 2 ? "♦" : "♣"))),
                    cx + cardWidth / 2, cy + cardHeight - 13, 0.72f,
                    dizhuCardSuit(host, card) == 0 || dizhuCardSuit(host, card) == 2 ? 0xFFE03333 : 0xFF252B35);
        }
    }

    /**
     * Finds the hand card under (mx, my) using the same columns, gap and 8-unit lift as
     * drawDizhuCards. It scans from the last row and last card backwards because later cards are
     * drawn over earlier ones. For every card except the last in a row, only the strip up to the
     * next card's left edge counts. For example, in portrait with 17 cards and gap 22, index 12 is
     * row 1, column 3, at left 84 and top 278, with a clickable width of 22.
     */
    static int dizhuCardAt(PhoneScreen host, double mx, double my, int left, int top, int cardWidth, int cardHeight) {
        if (dizhuHand.isEmpty()) {
            return -1;
        }
        int columns = host.dizhuLandscape ? dizhuHand.size() : Math.min(9, dizhuHand.size());
        // In landscape, 21 cards from left 46 give (720 − 46) / 20 = 33, one unit narrower than
        // the 34-wide card, so neighbouring cards overlap by one.
        int gap = host.dizhuLandscape
                ? (dizhuHand.size() <= 1 ? cardWidth : Math.max(1,
                Math.min(cardWidth + 1, (720 - left) / (dizhuHand.size() - 1))))
                : (dizhuHand.size() > 9 ? 22 : 25);
        // Ceiling division: 17 cards in 9 columns give 2 rows.
        int rows = (dizhuHand.size() + columns - 1) / columns;
        for (int row = rows - 1; row >= 0; row--) {
            int first = row * columns;
            int last = Math.min(dizhuHand.size(), first + columns) - 1;
            for (int index = last; index >= first; index--) {
                int col = index - first;
                int cardLeft = left + col * gap;
                int cardTop = top + row * (cardHeight + 3) - (dizhuSelected.contains(dizhuHand.get(index)) ? 8 : 0);
                int visibleRight = index == last ? cardLeft + cardWidth : left + (col + 1) * gap;
                if (mx >= cardLeft && mx <= visibleRight && my >= cardTop
                        && my <= cardTop + cardHeight) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Maps card / 4 to the rank order 3, 4 … K, A, 2, with 52 and 53 getting the small and big
     * joker labels. Valid input is 0..53; larger ids would index past the 13-entry array.
     */
    static String dizhuCardRank(PhoneScreen host, int card) {
        if (card == 52) {
            return "小";
        }
        if (card == 53) {
            return "大";
        }
        return new String[]{"3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2"}[card / 4];
    }

    /**
     * Suit 4 marks a joker; suits 0–3 come from card % 4 and are drawn as ♥, ♠, ♦ and ♣ in
     * drawDizhuCards.
     */
    static int dizhuCardSuit(PhoneScreen host, int card) {
        return card >= 52 ? 4 : card % 4;
    }

    /**
     * Handles portrait clicks in coordinates relative to renderDouDizhu's (x, y) origin. The
     * bottom band 360–410 is split at x 122: before the start it invites or starts, and afterwards
     * it plays or passes. The hand band 238–350 toggles a card. Play and pass use the same turn
     * and selection checks as the landscape handler.
     */
    static void dizhuClick(PhoneScreen host, double mx, double my) {
        if (!dizhuStarted && my >= 360 && my <= 410) {
            if (mx < 122) {
                host.openInvitePicker("dou_dizhu");
            } else {
                PhoneScreen.sendAction("start", "dou_dizhu", "", 0, 0, 0, 0);
            }
        } else if (dizhuStarted && my >= 238 && my <= 350 && !dizhuHand.isEmpty()) {
            int index = dizhuCardAt(host, mx, my, 18, 244, 24, 31);
            if (index >= 0) {
                int card = dizhuHand.get(index);
                if (!dizhuSelected.remove(Integer.valueOf(card))) {
                    dizhuSelected.add(card);
                }
                dizhuNotice = "已选 " + dizhuSelected.size() + " 张牌";
            }
        } else if (dizhuStarted && my >= 360 && my <= 410 && mx < 122) {
            if (dizhuTurn != dizhuMySeat) {
                dizhuNotice = "请等待轮到你";
                return;
            }
            if (dizhuSelected.isEmpty()) {
                dizhuNotice = "请先选择要出的牌";
                return;
            }
            String cards = dizhuSelected.stream().map(String::valueOf).collect(Collectors.joining(","));
            PhoneScreen.sendAction("play", "dou_dizhu", "cards:" + cards, 0, 0, 0, 0);
            dizhuSelected.clear();
            dizhuNotice = "已出牌，等待其他玩家";
        } else if (dizhuStarted && my >= 360 && my <= 410) {
            if (dizhuTurn != dizhuMySeat) {
                dizhuNotice = "请等待轮到你";
                return;
            }
            dizhuSelected.clear();
            PhoneScreen.sendAction("pass", "dou_dizhu", "", 0, 0, 0, 0);
            dizhuNotice = "你选择不要，等待其他玩家";
        }
    }

    /**
     * Rebuilds the table from a board string "DDZ1;" + sections joined by "|". The header holds
     * started, finished, room size, landlord, last player, last count, last rank and own hand,
     * split by ";". The next sections hold seat counts, last cards, and optionally bottom cards
     * and names, all comma-separated. For example, "DDZ1;1;0;3;0;2;2;5;0,4,8|17,15,17|9,10" gives
     * a started three-seat game with hand 0, 4, 8. A non-number stops parsing, leaves already
     * assigned fields as they are, and sets the failure notice.
     */
    static void applyDizhuState(PhoneGameStatePayload payload) {
        String encoded = payload.board();
        if (encoded == null || !encoded.startsWith("DDZ1;")) {
            return;
        }
        try {
            // Splitting with limit -1 keeps trailing empty sections, so an empty last play or
            // bottom still counts toward the length checks.
            String[] sections = encoded.substring(5).split("\\|", -1);
            String[] header = sections[0].split(";", -1);
            if (header.length < 8 || sections.length < 3) {
                return;
            }
            dizhuStarted = "1".equals(header[0]);
            boolean dizhuFinished = "1".equals(header[1]);
            dizhuRoomSize = Math.max(1, Math.min(DIZHU_MAX_PLAYERS, Integer.parseInt(header[2])));
            dizhuLandlord = Integer.parseInt(header[3]);
            dizhuLastPlayer = Integer.parseInt(header[4]);
            dizhuLastPlayedCount = Integer.parseInt(header[5]);
            dizhuLastRank = Integer.parseInt(header[6]);
            // The turn comes from the payload rather than the header, and becomes -1 once the game
            // is finished.
            dizhuTurn = dizhuFinished ? -1 : payload.turn();
            dizhuMySeat = payload.side();
            dizhuHand.clear();
            if (!sections[0].isEmpty()) {
                String handPart = header.length > 7 ? header[7] : "";
                if (!handPart.isBlank()) {
                    for (String value : handPart.split(",")) {
                        int card = Integer.parseInt(value);
                        // Hand ids outside 0..53 and repeated ids are skipped; the last and bottom
                        // lists below filter the range but keep repeats.
                        if (card >= 0 && card < DIZHU_CARD_COUNT && !dizhuHand.contains(card)) {
                            dizhuHand.add(card);
                        }
                    }
                }
            }
            Arrays.fill(dizhuPlayerCounts, 0);
            String[] counts = sections[1].split(",", -1);
            for (int i = 0; i < Math.min(counts.length, DIZHU_MAX_PLAYERS); i++) {
                dizhuPlayerCounts[i] = Math.max(0, Math.min(DIZHU_CARD_COUNT,
                        Integer.parseInt(counts[i])));
            }
            // Names reset to empty on each update, so a missing fifth section makes the drawers
            // fall back to seat numbers.
            java.util.Arrays.fill(dizhuSeatNames, "");
            if (sections.length >= 5) {
                String[] names = sections[4].split(",", -1);
                for (int i = 0; i < Math.min(names.length, DIZHU_MAX_PLAYERS); i++) {
                    dizhuSeatNames[i] = names[i].strip();
                }
            }
            dizhuLastCards.clear();
            if (!sections[2].isBlank()) {
                for (String value : sections[2].split(",")) {
                    int card = Integer.parseInt(value);
                    if (card >= 0 && card < DIZHU_CARD_COUNT) {
                        dizhuLastCards.add(card);
                    }
                }
            }
            dizhuBottomCards.clear();
            if (sections.length >= 4 && !sections[3].isBlank()) {
                for (String value : sections[3].split(",")) {
                    int card = Integer.parseInt(value);
                    if (card >= 0 && card < DIZHU_CARD_COUNT) {
                        dizhuBottomCards.add(card);
                    }
                }
            }
            // Keeps only selections for cards still in hand, so a played card cannot stay
            // selected.
            dizhuSelected.removeIf(card -> !dizhuHand.contains(card));
            dizhuNotice = payload.message();
        } catch (NumberFormatException ignored) {
            dizhuNotice = "斗地主状态同步失败，请重新打开手机";
        }
    }
}
