/*
 * Handles phone game actions on the server: each incoming action is queued onto the server thread
 * and process() dispatches it by name to handlers that change the shared INVITES, MATCHES and
 * ROOMS maps. Every change to a match or room ends in updateMatch or updateRoom, which send each
 * member the full state from that member's side, while problems are reported with short notices.
 * The expected order is invite, then accept by the invited player; dou dizhu also needs a room
 * created first and a start from seat 0 before play or pass count.
 */
package cn.dordarel.em;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server side of the phone games: invites, two-player chess, gomoku and go matches, and dou dizhu
 * rooms of up to four seats. The maps are in memory only and touched on the server thread alone
 * (inside enqueueWork tasks and the logout event).
 */
public final class PhoneGameNetwork {
    private static final String DOU_DIZHU = "dou_dizhu";
    private static final Random RANDOM = new Random();
    /** The latest invite per invited player; a newer invite replaces it. */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();
    /** Both players of a match map to the same match. */
    private static final Map<UUID, Match> MATCHES = new HashMap<>();
    /** Every seated player maps to its room. */
    private static final Map<UUID, Room> ROOMS = new HashMap<>();

    private PhoneGameNetwork() {
    }

    /**
     * Version 3 of the channel; actions flow client to server, states server to client.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("3")
                .playToServer(PhoneGameActionPayload.TYPE, PhoneGameActionPayload.STREAM_CODEC, PhoneGameNetwork::handleAction)
                .playToClient(PhoneGameStatePayload.TYPE, PhoneGameStatePayload.STREAM_CODEC, PhoneGameNetwork::handleState);
    }

    private static void handleState(PhoneGameStatePayload payload, IPayloadContext context) {
        // On the client, each state is handed to PhoneGameClientInbox on the main thread.
        context.enqueueWork(() -> PhoneGameClientInbox.offer(payload));
    }

    private static void handleAction(PhoneGameActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Actions without a server player are ignored.
            if (context.player() instanceof ServerPlayer player) process(player, payload);
        });
    }

    /** Ends the player's match and seat and drops its invites; the others are told. */
    public static void disconnect(ServerPlayer player) {
        UUID id = player.getUUID();
        INVITES.remove(id);
        // Invites sent by the leaving player are dropped too, so nobody can accept them later.
        INVITES.values().removeIf(invite -> invite.from().getUUID().equals(id));
        // The leaving player is not notified, only the others.
        leaveAll(player, false);
    }

    private static void process(ServerPlayer player, PhoneGameActionPayload payload) {
        UUID id = player.getUUID();
        String game = payload.game();
        Match match = MATCHES.get(id);
        Room room = ROOMS.get(id);
        switch (payload.action()) {
            case "sync" -> {
                // Sync resends the current state: match first, then room, then a pending invite,
                // else idle.
                if (match != null) sendMatch(match, match.index(player));
                else if (room != null) sendRoom(room, room.seat(player));
                // The client clears a shown invite on "idle", so a pending one is sent again instead.
                else if (INVITES.containsKey(id)) send(player, inviteState(INVITES.get(id)));
                else send(player, new PhoneGameStatePayload("idle", "", "", "", 0, 0, ""));
            }
            case "invite" -> invite(player, game, payload.target());
            case "accept" -> accept(player, game, payload.target());
            case "decline" -> {
                // Any pending invite is declined, whatever game the payload names.
                Invite invite = INVITES.remove(id);
                if (invite != null) notice(invite.from(), invite.game(), name(player) + " 拒绝了你的邀请");
            }
            case "leave" -> {
                // Leaving dou dizhu works whether or not a round is on; a match ends only when the
                // payload names its game.
                if (DOU_DIZHU.equals(game)) leaveRoom(player, true);
                else if (match != null && match.game.equals(game)) endMatch(match, player, true);
            }
            case "reset" -> {
                // Either player may restart; the board is rebuilt and the first mover is on turn
                // again.
                if (match == null || !match.game.equals(game)) return;
                match.board = newBoard(game);
                match.turn = 1;
                updateMatch(match, name(player) + " 重新开局，" + turnText(match));
            }
            case "move" -> {
                if (match != null && match.game.equals(game)) move(player, match, payload);
            }
            case "create" -> {
                // A player in a match cannot open a room; an existing room is just resent.
                if (match != null) { notice(player, DOU_DIZHU, "请先退出当前联机对局"); return; }
                if (room == null) {
                    room = new Room();
                    room.seats.add(player);
                    ROOMS.put(id, room);
                    updateRoom(room, "房间已创建，可邀请好友加入");
                } else sendRoom(room, room.seat(player));
            }
            case "start" -> {
                // A started room ignores start; only the host at seat 0 can deal, and only with
                // two or more seats.
                if (room == null || room.started) return;
                if (room.seat(player) != 0) notice(player, DOU_DIZHU, "只有房主可以开始游戏");
                else if (room.seats.size() < 2) notice(player, DOU_DIZHU, "至少需要两位玩家才能开始");
                else deal(room);
            }
            case "play", "pass" -> {
                // Play and pass only count during a dealt round.
                if (room != null && room.started) dizhuTurn(player, room, payload);
            }
            // "flash" needs no server state: nothing reads another player's flashlight.
            default -> {
            }
        }
    }

    private static void invite(ServerPlayer player, String game, String targetName) {
        // Only chess, gomoku, go and dou dizhu can be played online.
        if (!"chess".equals(game) && !"gomoku".equals(game) && !"go".equals(game) && !DOU_DIZHU.equals(game)) {
            notice(player, "", "该游戏暂不支持联机");
            return;
        }
        ServerPlayer target = player.server.getPlayerList().getPlayerByName(targetName);
        Room room = ROOMS.get(player.getUUID());
        // Refusals are checked in order: target offline or self, either side busy; chess, gomoku
        // and go stop there, while dou dizhu also needs the inviter's room, a free seat and a
        // target not already seated in it.
        String refusal = target == null || target.getUUID().equals(player.getUUID()) ? "对方不在线"
                : busy(player) ? "已在联机对局中"
                : busy(target) ? "对方正在对局中"
                : !DOU_DIZHU.equals(game) ? null
                : room == null ? "请先打开斗地主房间"
                : room.seats.size() >= PhoneDizhuGame.DIZHU_MAX_PLAYERS ? "房间已满"
                : ROOMS.get(target.getUUID()) == room ? "对方已在房间中" : null;
        if (refusal != null) {
            notice(player, game, refusal);
            return;
        }
        Invite invite = new Invite(player, game);
        // A new invite to the same target replaces any earlier one.
        INVITES.put(target.getUUID(), invite);
        send(target, inviteState(invite));
    }

    private static PhoneGameStatePayload inviteState(Invite invite) {
        String from = name(invite.from());
        return new PhoneGameStatePayload("invite", invite.game(), from, "", 0, 0, from + " 邀请你一起玩" + title(invite.game()));
    }

    private static void accept(ServerPlayer player, String game, String inviterName) {
        // The invite is removed before any check, so it can be used once; the host must still be
        // online and match both the game and the name sent back.
        Invite invite = INVITES.remove(player.getUUID());
        ServerPlayer host = invite == null ? null : player.server.getPlayerList().getPlayer(invite.from().getUUID());
        Room room = host == null ? null : ROOMS.get(host.getUUID());
        if (host == null || !invite.game().equals(game) || !name(host).equals(inviterName)) {
            notice(player, game, "邀请已失效");
        } else if (busy(host) || DOU_DIZHU.equals(game)
                && (room == null || room.seats.size() >= PhoneDizhuGame.DIZHU_MAX_PLAYERS)) {
            // The host took on another game meanwhile, or the dou dizhu room is gone or full.
            notice(player, game, "对方已不能接受对局");
        } else if (DOU_DIZHU.equals(game)) {
            // The joiner leaves any previous match or room first; reset clears a finished round's
            // hands.
            leaveAll(player, true);
            room.seats.add(player);
            ROOMS.put(player.getUUID(), room);
            room.reset();
            updateRoom(room, name(player) + " 加入了房间");
        } else {
            // Both players leave whatever they were in before the new match is registered under
            // both ids.
            leaveAll(player, true);
            leaveAll(host, true);
            Match match = new Match(game, host, player);
            MATCHES.put(host.getUUID(), match);
            MATCHES.put(player.getUUID(), match);
            updateMatch(match, title(game) + "对局开始，" + turnText(match));
        }
    }

    private static void move(ServerPlayer player, Match match, PhoneGameActionPayload payload) {
        int side = match.side(match.index(player));
        // A turn of 0 means the match is over, so every move is refused.
        if (match.turn != side) {
            notice(player, match.game, match.turn == 0 ? "本局已结束" : "请等待对手走棋");
            return;
        }
        int[] board = match.board;
        int a = payload.a(), b = payload.b();
        // For chess the piece is moved below once the move is legal; gomoku and go are passed
        // straight to their place calls.
        boolean legal = switch (match.game) {
            case "chess" -> PhoneGameRules.isLegalChessMove(board, side, a, b, payload.c(), payload.d());
            case "gomoku" -> PhoneGameRules.placeGomoku(board, side, a, b);
            default -> PhoneGameRules.placeGo(board, side, a, b);
        };
        if (!legal) {
            notice(player, match.game, "这一步不符合规则");
            return;
        }
        int winner = 0;
        if ("chess".equals(match.game)) {
            PhoneGameRules.set(board, payload.c(), payload.d(), PhoneGameRules.get(board, a, b));
            PhoneGameRules.set(board, a, b, 0);
            // chessWinner is asked with the opponent's side once the piece has moved.
            winner = PhoneGameRules.chessWinner(board, -side);
        } else if ("gomoku".equals(match.game)) {
            winner = PhoneGameRules.gomokuWinner(board, a, b);
        }
        boolean draw = "gomoku".equals(match.game) && winner == 0 && PhoneGameRules.isGomokuFull(board);
        // Turn 0 ends the match; chess flips between 1 and -1, gomoku and go swap 1 and 2 by 3 -
        // side. Go never sets a winner here.
        match.turn = winner != 0 || draw ? 0 : "chess".equals(match.game) ? -side : 3 - side;
        updateMatch(match, winner != 0 ? sideName(match.game, winner) + "获胜"
                : draw ? "棋盘已满，本局和棋" : turnText(match));
    }

    private static void deal(Room room) {
        List<Integer> deck = new ArrayList<>();
        // Cards are ids 0 to DIZHU_CARD_COUNT - 1, shuffled with the shared Random.
        for (int card = 0; card < PhoneDizhuGame.DIZHU_CARD_COUNT; card++) deck.add(card);
        Collections.shuffle(deck, RANDOM);
        room.reset();
        // Everyone gets 51 / n cards (17 with three seats); the rest are the landlord's bottom cards.
        int seats = room.seats.size(), each = 51 / seats;
        for (int seat = 0; seat < seats; seat++) room.hands.add(new ArrayList<>(deck.subList(seat * each, seat * each + each)));
        // Example with two seats: each gets 25, and cards from index 50 onward become the bottom.
        room.bottom = new ArrayList<>(deck.subList(seats * each, deck.size()));
        // A random seat is landlord, takes the bottom cards as well and leads.
        room.landlord = RANDOM.nextInt(seats);
        room.hands.get(room.landlord).addAll(room.bottom);
        room.hands.forEach(Collections::sort);
        room.turn = room.landlord;
        room.started = true;
        updateRoom(room, name(room.seats.get(room.landlord)) + " 是地主，请先出牌");
    }

    private static void dizhuTurn(ServerPlayer player, Room room, PhoneGameActionPayload payload) {
        int seat = room.seat(player);
        if (seat != room.turn) {
            notice(player, DOU_DIZHU, "请等待轮到你");
            return;
        }
        // The next seat wraps around to 0 after the last.
        int next = (seat + 1) % room.seats.size();
        if ("pass".equals(payload.action())) {
            // The player who leads a round cannot pass.
            if (room.last.isEmpty()) {
                notice(player, DOU_DIZHU, "本轮由你先出牌，不能不要");
                return;
            }
            // Passing hands the turn on without changing the cards to beat.
            room.turn = next;
            // Everyone else passed: the last player leads a new round.
            if (next == room.lastPlayer) room.last = List.of();
            updateRoom(room, name(player) + " 不要");
            return;
        }
        List<Integer> cards = parseCards(payload.target());
        List<Integer> hand = room.hands.get(seat);
        // Rejects malformed lists, repeated ids, cards not in the hand and plays that do not beat
        // the last one.
        if (cards == null || cards.stream().distinct().count() != cards.size() || !hand.containsAll(cards)
                || !PhoneGameRules.isLegalDizhuPlay(cards, room.last)) {
            notice(player, DOU_DIZHU, "出牌不符合规则或压不过上家");
            return;
        }
        // Hand ids are distinct, so removeAll takes out exactly the cards played.
        hand.removeAll(cards);
        room.last = cards;
        room.lastPlayer = seat;
        room.turn = next;
        // An empty hand ends the round; finished stays set and the hands remain for the final
        // state until the room is reset.
        if (hand.isEmpty()) {
            room.started = false;
            room.finished = true;
            // A turn of -1 matches no seat, so further play or pass is refused.
            room.turn = -1;
            updateRoom(room, name(player) + " 出完了牌，" + (seat == room.landlord ? "地主" : "农民") + "获胜");
        } else {
            updateRoom(room, name(player) + " 出了 " + cards.size() + " 张牌");
        }
    }

    /** "cards:3,7,52" to its card ids, or null when malformed. */
    private static List<Integer> parseCards(String target) {
        // A length of 6 is exactly cards: with no ids. Example: cards:3,7 gives [3, 7], while
        // cards:3,,7 fails to parse and gives null.
        if (target == null || !target.startsWith("cards:") || target.length() == 6) return null;
        List<Integer> cards = new ArrayList<>();
        try {
            for (String value : target.substring(6).split(",")) cards.add(Integer.parseInt(value.strip()));
        } catch (NumberFormatException e) {
            return null;
        }
        return cards;
    }

    private static boolean busy(ServerPlayer player) {
        Room room = ROOMS.get(player.getUUID());
        // Sitting in a room that has not been dealt does not count as busy, so such players can
        // still be invited.
        return MATCHES.containsKey(player.getUUID()) || room != null && room.started;
    }

    private static void leaveAll(ServerPlayer player, boolean notifySelf) {
        Match match = MATCHES.get(player.getUUID());
        if (match != null) endMatch(match, player, notifySelf);
        leaveRoom(player, notifySelf);
    }

    private static void endMatch(Match match, ServerPlayer quitter, boolean notifyQuitter) {
        // Both members are removed; the quitter is told only when notifyQuitter is set.
        for (ServerPlayer member : match.players) {
            MATCHES.remove(member.getUUID());
            if (notifyQuitter || !member.getUUID().equals(quitter.getUUID())) {
                send(member, new PhoneGameStatePayload("ended", match.game, "", "", 0, 0, name(quitter) + " 退出了联机对局"));
            }
        }
    }

    /** Leaving is repeatable; a round in progress is called off for the others. */
    private static void leaveRoom(ServerPlayer player, boolean notifySelf) {
        // Removing first makes a repeated call return here.
        Room room = ROOMS.remove(player.getUUID());
        if (room == null) return;
        boolean started = room.started;
        // Later seats move down one, so seat 1 becomes host if seat 0 leaves; any round is reset.
        room.seats.remove(room.seat(player));
        room.reset();
        if (notifySelf) send(player, new PhoneGameStatePayload("ended", DOU_DIZHU, "", "", 0, 0, "已离开斗地主房间"));
        if (!room.seats.isEmpty()) updateRoom(room, name(player) + " 离开了房间" + (started ? "，本局结束" : ""));
    }

    private static void updateMatch(Match match, String message) {
        match.message = message;
        // Each player gets the state from their own index.
        sendMatch(match, 0);
        sendMatch(match, 1);
    }

    private static void sendMatch(Match match, int index) {
        // The opponent is the other index and the side is the receiver's own.
        send(match.players[index], new PhoneGameStatePayload("state", match.game, name(match.players[1 - index]),
                PhoneGameRules.encodeBoard(match.board), match.turn, match.side(index), match.message));
    }

    private static void updateRoom(Room room, String message) {
        room.message = message;
        // Every seat gets its own view, with its own hand.
        for (int seat = 0; seat < room.seats.size(); seat++) sendRoom(room, seat);
    }

    /**
     * "DDZ1;started;finished;seats;landlord;lastPlayer;lastCount;lastRank;hand|counts|last|bottom|names",
     * as PhoneDizhuGame.applyDizhuState reads it. The opponent stays empty until a round starts, so
     * the room can keep inviting.
     */
    private static void sendRoom(Room room, int seat) {
        int seats = room.seats.size();
        List<Integer> counts = new ArrayList<>();
        // Seats without a dealt hand report 0 cards.
        for (int i = 0; i < seats; i++) counts.add(i < room.hands.size() ? room.hands.get(i).size() : 0);
        String board = "DDZ1;" + (room.started ? 1 : 0) + ";" + (room.finished ? 1 : 0) + ";" + seats + ";"
                + room.landlord + ";" + room.lastPlayer + ";" + room.last.size() + ";" + PhoneGameRules.dizhuRank(room.last)
                + ";" + join(seat < room.hands.size() ? room.hands.get(seat) : List.of()) + "|" + join(counts)
                + "|" + join(room.last) + "|" + (room.started ? join(room.bottom) : "") + "|"
                + room.seats.stream().map(PhoneGameNetwork::name).collect(Collectors.joining(","));
        // After a deal the next seat is shown as the opponent.
        String opponent = room.started ? name(room.seats.get((seat + 1) % seats)) : "";
        send(room.seats.get(seat), new PhoneGameStatePayload("state", DOU_DIZHU, opponent, board, room.turn, seat, room.message));
    }

    private static String join(List<Integer> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    private static void notice(ServerPlayer player, String game, String message) {
        send(player, new PhoneGameStatePayload("notice", game, "", "", 0, 0, message));
    }

    /** Sends to the player's current object, so a respawned player still gets it; offline players get nothing. */
    private static void send(ServerPlayer player, PhoneGameStatePayload payload) {
        ServerPlayer online = player.server.getPlayerList().getPlayer(player.getUUID());
        if (online != null) PacketDistributor.sendToPlayer(online, payload);
    }

    private static String name(ServerPlayer player) {
        return player.getGameProfile().getName();
    }

    /**
     * Any game other than chess and gomoku gets a go board.
     */
    private static int[] newBoard(String game) {
        return "chess".equals(game) ? PhoneGameRules.newChessBoard()
                : "gomoku".equals(game) ? PhoneGameRules.newGomokuBoard() : PhoneGameRules.newGoBoard();
    }

    private static String title(String game) {
        return switch (game) {
            case "chess" -> "象棋";
            case "gomoku" -> "五子棋";
            case "go" -> "围棋";
            // Every other game, dou dizhu included, takes the dou dizhu title.
            default -> "斗地主";
        };
    }

    private static String sideName(String game, int side) {
        return "chess".equals(game) ? (side > 0 ? "红方" : "黑方") : (side == 1 ? "黑方" : "白方");
    }

    private static String turnText(Match match) {
        return "轮到" + sideName(match.game, match.turn);
    }

    private record Invite(ServerPlayer from, String game) {
    }

    /** The inviter is players[0] and moves first (red in chess, black in gomoku and go). */
    private static final class Match {
        final String game;
        final ServerPlayer[] players;
        int[] board;
        /**
         * side(0) is 1 in every game, so turn 1 is players[0]'s move.
         */
        int turn = 1;
        String message = "";

        Match(String game, ServerPlayer first, ServerPlayer second) {
            this.game = game;
            this.players = new ServerPlayer[] {first, second};
            this.board = newBoard(game);
        }

        int index(ServerPlayer player) {
            // Any player other than players[0] is taken as index 1.
            return players[0].getUUID().equals(player.getUUID()) ? 0 : 1;
        }

        /** Chess sides are 1 red and -1 black; gomoku and go use 1 black and 2 white. */
        int side(int index) {
            // Example: index 1 gets -1 in chess and 2 in gomoku or go.
            return "chess".equals(game) ? 1 - 2 * index : index + 1;
        }
    }

    /** Seat 0 hosts; the hands follow the seats while a round is dealt. */
    private static final class Room {
        final List<ServerPlayer> seats = new ArrayList<>();
        final List<List<Integer>> hands = new ArrayList<>();
        List<Integer> bottom = List.of();
        /**
         * The cards currently to beat; empty when a round is led fresh.
         */
        List<Integer> last = List.of();
        boolean started;
        boolean finished;
        int landlord = -1;
        int turn = -1;
        int lastPlayer = -1;
        String message = "";

        int seat(ServerPlayer player) {
            // Returns -1 when the player is not seated.
            for (int i = 0; i < seats.size(); i++) if (seats.get(i).getUUID().equals(player.getUUID())) return i;
            return -1;
        }

        void reset() {
            hands.clear();
            bottom = List.of();
            last = List.of();
            started = false;
            finished = false;
            // Everything about the round is cleared; the seats and message stay.
            landlord = turn = lastPlayer = -1;
        }
    }
}
