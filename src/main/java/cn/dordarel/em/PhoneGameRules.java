package cn.dordarel.em;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Board rules shared by the phone client and the server. Xiangqi boards are 9x10 with index
 * row * 9 + col; pieces are 1 chariot, 2 horse, 3 elephant, 4 advisor, 5 general, 6 cannon,
 * 7 soldier, positive for red (rows 5-9, moves first) and negative for black (rows 0-4).
 * Gomoku (15x15) and go (19x19) hold 0 empty, 1 black, 2 white.
 */
final class PhoneGameRules {
    /** Ludo progress: -1 in the hangar, 0-51 on the track, 52-57 in the home lane, 57 home. */
    static final int LUDO_HOME = 57;

    private PhoneGameRules() {
    }

    static int[] newChessBoard() {
        int[] board = new int[90];
        int[] back = {1, 2, 3, 4, 5, 4, 3, 2, 1};
        for (int col = 0; col < 9; col++) {
            set(board, col, 0, -back[col]);
            set(board, col, 9, back[col]);
            if (col % 2 == 0) {
                set(board, col, 3, -7);
                set(board, col, 6, 7);
            }
        }
        for (int col : new int[] {1, 7}) {
            set(board, col, 2, -6);
            set(board, col, 7, 6);
        }
        return board;
    }

    static int[] newGomokuBoard() {
        return new int[225];
    }

    static int[] newGoBoard() {
        return new int[361];
    }

    static int[] newLudoBoard() {
        int[] board = new int[10];
        java.util.Arrays.fill(board, 0, 8, -1);
        return board;
    }

    /** Xiangqi board access (9 columns). */
    static int get(int[] board, int col, int row) {
        return board[row * 9 + col];
    }

    static void set(int[] board, int col, int row, int value) {
        board[row * 9 + col] = value;
    }

    // ===== 象棋 =====
    /** A move that follows the piece's rule and does not leave the own general attacked or facing. */
    static boolean isLegalChessMove(int[] board, int side, int fx, int fy, int tx, int ty) {
        if (!reaches(board, side, fx, fy, tx, ty)) return false;
        int[] next = board.clone();
        set(next, tx, ty, get(next, fx, fy));
        set(next, fx, fy, 0);
        return !exposed(next, side);
    }

    static int chessWinner(int[] board, int sideToMove) {
        boolean general = false;
        for (int cell : board) general |= cell == 5 * sideToMove;
        if (!general) return -sideToMove;
        for (int from = 0; from < 90; from++) {
            if (Integer.signum(board[from]) != sideToMove) continue;
            for (int to = 0; to < 90; to++) {
                if (isLegalChessMove(board, sideToMove, from % 9, from / 9, to % 9, to / 9)) return 0;
            }
        }
        return -sideToMove;
    }

    /** The piece's own movement rule, ignoring what it does to its general. */
    private static boolean reaches(int[] b, int side, int fx, int fy, int tx, int ty) {
        if (!onChessBoard(fx, fy) || !onChessBoard(tx, ty) || (fx == tx && fy == ty)) return false;
        int piece = get(b, fx, fy), target = get(b, tx, ty);
        if (piece == 0 || Integer.signum(piece) != side || Integer.signum(target) == side) return false;
        int dx = tx - fx, dy = ty - fy, ax = Math.abs(dx), ay = Math.abs(dy);
        boolean red = side > 0;
        return switch (Math.abs(piece)) {
            case 1 -> (dx == 0 || dy == 0) && between(b, fx, fy, tx, ty) == 0;
            // The horse leg is the square next to it in the direction of its two-square step.
            case 2 -> ax == 1 && ay == 2 && get(b, fx, fy + dy / 2) == 0
                    || ax == 2 && ay == 1 && get(b, fx + dx / 2, fy) == 0;
            case 3 -> ax == 2 && ay == 2 && get(b, fx + dx / 2, fy + dy / 2) == 0 && (red ? ty >= 5 : ty <= 4);
            case 4 -> ax == 1 && ay == 1 && inPalace(side, tx, ty);
            case 5 -> ax + ay == 1 && inPalace(side, tx, ty);
            case 6 -> (dx == 0 || dy == 0) && between(b, fx, fy, tx, ty) == (target == 0 ? 0 : 1);
            case 7 -> dx == 0 && dy == (red ? -1 : 1) || dy == 0 && ax == 1 && (red ? fy <= 4 : fy >= 5);
            default -> false;
        };
    }

    /** True when the side's general faces the other one or any enemy piece could take it. */
    private static boolean exposed(int[] b, int side) {
        int own = -1, enemy = -1;
        for (int i = 0; i < 90; i++) {
            if (b[i] == 5 * side) own = i;
            if (b[i] == -5 * side) enemy = i;
        }
        if (own < 0) return false;
        int gx = own % 9, gy = own / 9;
        if (enemy >= 0 && enemy % 9 == gx && between(b, gx, gy, gx, enemy / 9) == 0) return true;
        for (int i = 0; i < 90; i++) {
            if (Integer.signum(b[i]) == -side && reaches(b, -side, i % 9, i / 9, gx, gy)) return true;
        }
        return false;
    }

    /** Pieces strictly between two squares on one file or rank. */
    private static int between(int[] b, int fx, int fy, int tx, int ty) {
        int sx = Integer.signum(tx - fx), sy = Integer.signum(ty - fy), count = 0;
        for (int x = fx + sx, y = fy + sy; x != tx || y != ty; x += sx, y += sy) {
            if (get(b, x, y) != 0) count++;
        }
        return count;
    }

    private static boolean inPalace(int side, int x, int y) {
        return x >= 3 && x <= 5 && (side > 0 ? y >= 7 : y <= 2);
    }

    private static boolean onChessBoard(int x, int y) {
        return x >= 0 && x < 9 && y >= 0 && y < 10;
    }

    // ===== 五子棋 =====
    static boolean placeGomoku(int[] board, int side, int col, int row) {
        if (col < 0 || col >= 15 || row < 0 || row >= 15 || (side != 1 && side != 2) || board[row * 15 + col] != 0) return false;
        board[row * 15 + col] = side;
        return true;
    }

    static int gomokuWinner(int[] board, int col, int row) {
        int stone = board[row * 15 + col];
        if (stone == 0) return 0;
        for (int[] d : new int[][] {{1, 0}, {0, 1}, {1, 1}, {1, -1}}) {
            int run = 1;
            for (int dir = -1; dir <= 1; dir += 2) {
                int x = col + d[0] * dir, y = row + d[1] * dir;
                while (x >= 0 && x < 15 && y >= 0 && y < 15 && board[y * 15 + x] == stone) {
                    run++;
                    x += d[0] * dir;
                    y += d[1] * dir;
                }
            }
            if (run >= 5) return stone;
        }
        return 0;
    }

    static boolean isGomokuFull(int[] board) {
        for (int cell : board) if (cell == 0) return false;
        return true;
    }

    // ===== 围棋 =====
    /** Places a stone, removes enemy groups left without liberties, refuses occupied and suicide points. */
    static boolean placeGo(int[] board, int side, int col, int row) {
        if (col < 0 || col >= 19 || row < 0 || row >= 19 || (side != 1 && side != 2) || board[row * 19 + col] != 0) return false;
        int at = row * 19 + col;
        board[at] = side;
        for (int next : goNeighbours(at)) {
            if (board[next] == 3 - side) {
                List<Integer> group = goGroup(board, next);
                if (group != null) for (int stone : group) board[stone] = 0;
            }
        }
        if (goGroup(board, at) != null) {
            board[at] = 0;
            return false;
        }
        return true;
    }

    /** The stones of the group at start when it has no liberty, else null. */
    private static List<Integer> goGroup(int[] board, int start) {
        List<Integer> group = new ArrayList<>(List.of(start));
        HashSet<Integer> seen = new HashSet<>(group);
        for (int i = 0; i < group.size(); i++) {
            for (int next : goNeighbours(group.get(i))) {
                if (board[next] == 0) return null;
                if (board[next] == board[start] && seen.add(next)) group.add(next);
            }
        }
        return group;
    }

    private static List<Integer> goNeighbours(int at) {
        int x = at % 19, y = at / 19;
        List<Integer> out = new ArrayList<>(4);
        if (x > 0) out.add(at - 1);
        if (x < 18) out.add(at + 1);
        if (y > 0) out.add(at - 19);
        if (y < 18) out.add(at + 19);
        return out;
    }

    static int countGoStones(int[] board, int side) {
        int count = 0;
        for (int cell : board) if (cell == side) count++;
        return count;
    }

    // ===== 飞行棋 =====
    /** Side 1 starts at track square 0 and side 2 halfway round, at 26. */
    static int ludoTrackIndex(int side, int progress) {
        return ((side == 1 ? 0 : 26) + progress) % 52;
    }

    static boolean isLegalLudoMove(int[] board, int side, int piece, int die) {
        if (piece < (side == 1 ? 0 : 4) || piece > (side == 1 ? 3 : 7) || die < 1 || die > 6) return false;
        int progress = board[piece];
        // A plane leaves the hangar only on a six and must land exactly home.
        return progress < 0 ? die == 6 : progress + die <= LUDO_HOME;
    }

    static boolean hasLegalLudoMove(int[] board, int side, int die) {
        for (int piece = 0; piece < 8; piece++) if (isLegalLudoMove(board, side, piece, die)) return true;
        return false;
    }

    /** Moves the plane; landing on an enemy plane on the shared track sends it back to its hangar. */
    static void moveLudo(int[] board, int side, int piece, int die) {
        if (!isLegalLudoMove(board, side, piece, die)) return;
        int progress = board[piece] < 0 ? 0 : board[piece] + die;
        board[piece] = progress;
        if (progress >= 52) return;
        int square = ludoTrackIndex(side, progress);
        for (int other = side == 1 ? 4 : 0, end = other + 4; other < end; other++) {
            if (board[other] >= 0 && board[other] < 52 && ludoTrackIndex(3 - side, board[other]) == square) board[other] = -1;
        }
    }

    static int ludoWinner(int[] board) {
        for (int side = 1; side <= 2; side++) {
            boolean home = true;
            for (int piece = (side - 1) * 4; piece < side * 4; piece++) home &= board[piece] >= LUDO_HOME;
            if (home) return side;
        }
        return 0;
    }

    // ===== 斗地主 =====
    // Cards 0-51 have rank card / 4 (0 is "3", 11 is "A", 12 is "2"); 52 and 53 are the jokers,
    // ranks 13 and 14. A play is classified as {kind, main rank}; plays of one kind compare only
    // at the same card count.
    private static final int SINGLE = 1, PAIR = 2, TRIPLE = 3, TRIPLE_ONE = 4, TRIPLE_PAIR = 5, STRAIGHT = 6,
            PAIRS = 7, PLANE = 8, PLANE_SINGLES = 9, PLANE_PAIRS = 10, FOUR_TWO = 11, FOUR_PAIRS = 12,
            BOMB = 13, ROCKET = 14;

    static boolean isLegalDizhuPlay(List<Integer> cards, List<Integer> last) {
        int[] play = dizhuKind(cards);
        if (play == null) return false;
        if (last == null || last.isEmpty()) return true;
        int[] before = dizhuKind(last);
        if (before == null || before[0] == ROCKET) return false;
        if (play[0] == ROCKET) return true;
        if (play[0] == BOMB && before[0] != BOMB) return true;
        return play[0] == before[0] && cards.size() == last.size() && play[1] > before[1];
    }

    /** Main rank of a valid play (the one compared), or -1. */
    static int dizhuRank(List<Integer> cards) {
        int[] kind = dizhuKind(cards);
        return kind == null ? -1 : kind[1];
    }

    private static int[] dizhuKind(List<Integer> cards) {
        if (cards == null || cards.isEmpty() || new HashSet<>(cards).size() != cards.size()) return null;
        int[] counts = new int[15];
        for (int card : cards) {
            if (card < 0 || card > 53) return null;
            counts[card < 52 ? card / 4 : card - 39]++;
        }
        int n = cards.size(), top = -1, most = 0;
        for (int rank = 0; rank < 15; rank++) {
            if (counts[rank] >= most && counts[rank] > 0) { most = counts[rank]; top = rank; }
        }
        if (n == 2 && counts[13] == 1 && counts[14] == 1) return new int[] {ROCKET, 14};
        if (most == n && n <= 4) return new int[] {n == 4 ? BOMB : n, top};
        if (most == 3 && n == 4) return new int[] {TRIPLE_ONE, top};
        if (most == 3 && n == 5 && distinctCounts(counts, 2) == 1) return new int[] {TRIPLE_PAIR, top};
        if (most == 4 && n == 6) return new int[] {FOUR_TWO, top};
        if (most == 4 && n == 8 && distinctCounts(counts, 2) == 2) return new int[] {FOUR_PAIRS, top};
        int run = chain(counts, most, n / most);
        if (most == 1 && n >= 5 && run >= 0) return new int[] {STRAIGHT, run};
        if (most == 2 && n >= 6 && run >= 0) return new int[] {PAIRS, run};
        // Planes: k consecutive triples (not 2s), bare or with k singles or k pairs as wings.
        for (int k = n / 3; k >= 2; k--) {
            for (int high = k - 1; high <= 11; high++) {
                boolean triples = true;
                for (int rank = high - k + 1; rank <= high; rank++) triples &= counts[rank] >= 3;
                if (!triples) continue;
                if (n == 3 * k) return new int[] {PLANE, high};
                if (n == 4 * k) return new int[] {PLANE_SINGLES, high};
                if (n == 5 * k) {
                    boolean pairs = true;
                    for (int rank = 0; rank < 15; rank++) {
                        int left = counts[rank] - (rank > high - k && rank <= high ? 3 : 0);
                        pairs &= left % 2 == 0;
                    }
                    if (pairs) return new int[] {PLANE_PAIRS, high};
                }
            }
        }
        return null;
    }

    private static int distinctCounts(int[] counts, int count) {
        int found = 0;
        for (int c : counts) if (c == count) found++;
        return found;
    }

    /** Highest rank of exactly length consecutive ranks (below the 2) each held size times, else -1. */
    private static int chain(int[] counts, int size, int length) {
        int start = -1;
        for (int rank = 0; rank < 15; rank++) {
            if (counts[rank] == 0) continue;
            if (counts[rank] != size) return -1;
            if (start < 0) start = rank;
        }
        int high = start + length - 1;
        if (start < 0 || high > 11) return -1;
        for (int rank = start; rank <= high; rank++) if (counts[rank] != size) return -1;
        return high;
    }

    // ===== 联机棋盘编码 =====
    // One character per cell: '@' + value, so '@' is empty, 'A'-'G' red pieces or black/white
    // stones, '9'-'3' black pieces. Values -31..62 fit printable ASCII; go's 361 cells stay well
    // under the 512-character limit of PhoneGameStatePayload.board.
    static String encodeBoard(int[] board) {
        StringBuilder out = new StringBuilder(board.length);
        for (int cell : board) out.append((char) ('@' + cell));
        return out.toString();
    }

    static int[] decodeBoard(String encoded, int expectedCells) {
        if (encoded == null || encoded.length() != expectedCells) return null;
        int[] board = new int[expectedCells];
        for (int i = 0; i < expectedCells; i++) {
            char c = encoded.charAt(i);
            if (c < '!' || c > '~') return null;
            board[i] = c - '@';
        }
        return board;
    }

    /** Checks a decoded board and the turn and side codes sent with it. */
    static boolean isValidSynchronizedState(String game, int[] board, int turn, int side) {
        if (board == null) return false;
        boolean chess = "chess".equals(game);
        if (!chess && !"gomoku".equals(game) && !"go".equals(game)) return false;
        if (board.length != (chess ? 90 : "go".equals(game) ? 361 : 225)) return false;
        for (int cell : board) if (chess ? Math.abs(cell) > 7 : cell < 0 || cell > 2) return false;
        return chess ? Math.abs(turn) <= 1 && Math.abs(side) == 1 : turn >= 0 && turn <= 2 && (side == 1 || side == 2);
    }
}
