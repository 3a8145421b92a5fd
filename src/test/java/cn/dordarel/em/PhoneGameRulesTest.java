/*
 * Tests PhoneGameRules' pure functions on plain int arrays with no host: xiangqi move legality and
 * winner, gomoku lines of five, go capture and suicide, dou dizhu play comparison, and board
 * encoding. Boards are flat arrays: 90 cells for xiangqi, reached through set and get with column
 * then row, and row-major 15×15 and 19×19 arrays for gomoku and go. Move checks take the moving
 * side first, then the from and to points.
 */
package cn.dordarel.em;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PhoneGameRulesTest {
    /**
     * Takes triples of column, row, piece onto an empty board: chess(4, 0, -5) places one black
     * piece at (4, 0); the length must be a multiple of three.
     */
    private static int[] chess(int... pieces) {
        int[] board = new int[90];
        for (int i = 0; i < pieces.length; i += 3) PhoneGameRules.set(board, pieces[i], pieces[i + 1], pieces[i + 2]);
        return board;
    }

    @Test
    void xiangqiPieceMoves() {
        int[] start = PhoneGameRules.newChessBoard();
        // Black's horse at (1, 0) moving to (2, 3) is one column and three rows away, not a horse
        // move.
        assertFalse(PhoneGameRules.isLegalChessMove(start, -1, 1, 0, 2, 2 + 1), "horse shape");
        // Red may not move the black piece on (1, 0).
        assertFalse(PhoneGameRules.isLegalChessMove(start, 1, 1, 0, 2, 2), "other side's piece");
        // Horse leg: red horse (1,9) to (2,7) is blocked by a piece on (1,8).
        int[] leg = start.clone();
        PhoneGameRules.set(leg, 1, 8, 7);
        assertFalse(PhoneGameRules.isLegalChessMove(leg, 1, 1, 9, 2, 7));
        // Cannon: captures over exactly one screen, moves only over none.
        assertTrue(PhoneGameRules.isLegalChessMove(start, 1, 1, 7, 1, 0));
        assertTrue(PhoneGameRules.isLegalChessMove(start, 1, 1, 7, 1, 3));
        assertFalse(PhoneGameRules.isLegalChessMove(start, 1, 1, 7, 1, 2), "cannon capture without screen");
        // Red's chariot on (0, 9) cannot take red's own soldier on (0, 6).
        assertFalse(PhoneGameRules.isLegalChessMove(start, 1, 0, 9, 0, 6), "own capture");
        // Elephant: blocked eye, and never across the river.
        int[] eye = start.clone();
        PhoneGameRules.set(eye, 3, 8, 7);
        assertTrue(PhoneGameRules.isLegalChessMove(start, 1, 2, 9, 4, 7));
        assertFalse(PhoneGameRules.isLegalChessMove(eye, 1, 2, 9, 4, 7));
        // Only the generals and a red elephant on (2, 5): the move to (4, 3) would cross to
        // black's half.
        int[] river = chess(4, 9, 5, 3, 0, -5, 2, 5, 3);
        assertFalse(PhoneGameRules.isLegalChessMove(river, 1, 2, 5, 4, 3));
        // Palace: advisor and general stay inside.
        assertTrue(PhoneGameRules.isLegalChessMove(start, 1, 3, 9, 4, 8));
        // Two red pieces at the palace edge: stepping out to column 2 is refused for both.
        int[] palace = chess(3, 7, 4, 3, 9, 5, 4, 0, -5);
        assertFalse(PhoneGameRules.isLegalChessMove(palace, 1, 3, 7, 2, 6));
        assertFalse(PhoneGameRules.isLegalChessMove(palace, 1, 3, 9, 2, 9));
        // Soldier: forward only before the river, sideways after; never back.
        assertTrue(PhoneGameRules.isLegalChessMove(start, 1, 0, 6, 0, 5));
        // Before the river, a soldier may not step sideways.
        assertFalse(PhoneGameRules.isLegalChessMove(start, 1, 2, 6, 1, 6));
        // A red soldier already on row 4 has crossed: sideways is allowed, back to row 5 is not.
        int[] crossed = chess(0, 4, 7, 3, 9, 5, 5, 0, -5);
        assertTrue(PhoneGameRules.isLegalChessMove(crossed, 1, 0, 4, 1, 4));
        assertFalse(PhoneGameRules.isLegalChessMove(crossed, 1, 0, 4, 0, 5));
        // Generals may not face each other on an open file.
        int[] facing = chess(4, 9, 5, 4, 0, -5, 4, 5, 1);
        assertFalse(PhoneGameRules.isLegalChessMove(facing, 1, 4, 5, 0, 5));
        assertTrue(PhoneGameRules.isLegalChessMove(facing, 1, 4, 5, 4, 1));
    }

    @Test
    void xiangqiMateAndWinner() {
        // The argument is the side to move; with every piece in place nobody has won.
        assertEquals(0, PhoneGameRules.chessWinner(PhoneGameRules.newChessBoard(), 1));
        // Two chariots mate the black general on the back rank.
        int[] mate = chess(4, 0, -5, 0, 0, 1, 8, 1, 1, 3, 9, 5);
        assertEquals(1, PhoneGameRules.chessWinner(mate, -1));
        int[] escape = mate.clone();
        // Removing the chariot on row 1 gives the general an escape, so no winner.
        PhoneGameRules.set(escape, 8, 1, 0);
        assertEquals(0, PhoneGameRules.chessWinner(escape, -1));
        // With no red general on the board, black, -1, is the winner.
        assertEquals(-1, PhoneGameRules.chessWinner(chess(4, 0, -5), 1), "no red general");
    }

    @Test
    void gomokuLineOfFive() {
        int[] board = PhoneGameRules.newGomokuBoard();
        for (int i = 0; i < 4; i++) assertTrue(PhoneGameRules.placeGomoku(board, 2, 3 + i, 3 + i));
        // Four white stones in a diagonal are not yet a win.
        assertEquals(0, PhoneGameRules.gomokuWinner(board, 6, 6));
        assertTrue(PhoneGameRules.placeGomoku(board, 2, 7, 7));
        // Any stone of the five reports the winner, here the middle one at (5, 5); an empty point
        // reports 0.
        assertEquals(2, PhoneGameRules.gomokuWinner(board, 5, 5));
        assertEquals(0, PhoneGameRules.gomokuWinner(board, 0, 0));
    }

    @Test
    void goCaptureAndSuicide() {
        int[] board = PhoneGameRules.newGoBoard();
        assertTrue(PhoneGameRules.placeGo(board, 1, 2, 3));
        // Occupied points are refused.
        assertFalse(PhoneGameRules.placeGo(board, 2, 2, 3));
        // A corner stone that captures is not suicide.
        int[] corner = PhoneGameRules.newGoBoard();
        PhoneGameRules.placeGo(corner, 1, 1, 0);
        PhoneGameRules.placeGo(corner, 2, 2, 0);
        PhoneGameRules.placeGo(corner, 2, 1, 1);
        PhoneGameRules.placeGo(corner, 1, 0, 1);
        // White's corner stone has no liberty of its own, but it removes black's last liberty on
        // (1, 0); captures are taken first, so the move stands.
        assertTrue(PhoneGameRules.placeGo(corner, 2, 0, 0));
        // Index 1 is (1, 0) in row-major order: the captured black stone is gone.
        assertEquals(0, corner[1]);
        // Black into white's corner, capturing nothing, is suicide: refused, the point stays empty.
        int[] suicide = PhoneGameRules.newGoBoard();
        PhoneGameRules.placeGo(suicide, 2, 1, 0);
        PhoneGameRules.placeGo(suicide, 2, 0, 1);
        assertFalse(PhoneGameRules.placeGo(suicide, 1, 0, 0));
        assertEquals(0, suicide[0]);
    }

    /**
     * The first list is the play, the second the play it must beat, and an empty one is a free
     * lead; card index / 4 gives the rank, so 0–3 share one rank and 52, 53 form the rocket.
     */
    @Test
    void douDizhuCombinationsAndBombs() {
        List<Integer> none = List.of();
        assertTrue(PhoneGameRules.isLegalDizhuPlay(List.of(4), List.of(0)));
        assertFalse(PhoneGameRules.isLegalDizhuPlay(List.of(1), List.of(0)), "same rank");
        assertFalse(PhoneGameRules.isLegalDizhuPlay(List.of(0, 4), none), "not a pair");
        assertTrue(PhoneGameRules.isLegalDizhuPlay(List.of(48, 49), List.of(44, 45)));
        assertFalse(PhoneGameRules.isLegalDizhuPlay(List.of(48, 49), List.of(44)), "kind must match");
        assertTrue(PhoneGameRules.isLegalDizhuPlay(List.of(0, 1, 2, 4), none));
        assertTrue(PhoneGameRules.isLegalDizhuPlay(List.of(0, 1, 2, 4, 5), none));
        assertTrue(PhoneGameRules.isLegalDizhuPlay(List.of(0, 4, 8, 12, 16), none));
        assertFalse(PhoneGameRules.isLegalDizhuPlay(List.of(32, 36, 40, 44, 48), none), "no 2 in a straight");
        // A straight must match the length of the straight it beats, five against six fails.
        assertFalse(PhoneGameRules.isLegalDizhuPlay(List.of(4, 8, 12, 16, 20), List.of(0, 4, 8, 12, 16, 20)));
        assertTrue(PhoneGameRules.isLegalDizhuPlay(List.of(4, 8, 12, 16, 20), List.of(0, 4, 8, 12, 16)));
        // Three consecutive pairs, two consecutive triples with two singles, and four of a kind
        // with two singles are each legal leads.
        assertTrue(PhoneGameRules.isLegalDizhuPlay(List.of(0, 1, 4, 5, 8, 9), none));
        assertTrue(PhoneGameRules.isLegalDizhuPlay(List.of(0, 1, 2, 4, 5, 6, 20, 24), none));
        assertTrue(PhoneGameRules.isLegalDizhuPlay(List.of(0, 1, 2, 3, 20, 24), none));
        // Bombs beat any other kind and higher bombs; the rocket beats everything.
        List<Integer> bomb = List.of(0, 1, 2, 3);
        assertTrue(PhoneGameRules.isLegalDizhuPlay(bomb, List.of(48, 49)));
        assertTrue(PhoneGameRules.isLegalDizhuPlay(List.of(4, 5, 6, 7), bomb));
        assertFalse(PhoneGameRules.isLegalDizhuPlay(List.of(48, 49), bomb));
        assertTrue(PhoneGameRules.isLegalDizhuPlay(List.of(52, 53), List.of(48, 49, 50, 51)));
        assertFalse(PhoneGameRules.isLegalDizhuPlay(List.of(48, 49, 50, 51), List.of(52, 53)));
        // One joker does not beat the other as a single.
        assertFalse(PhoneGameRules.isLegalDizhuPlay(List.of(52), List.of(53)));
        assertFalse(PhoneGameRules.isLegalDizhuPlay(List.of(7, 7), none), "duplicate card");
    }

    @Test
    void boardEncodingRoundTrip() {
        int[] chess = PhoneGameRules.newChessBoard();
        int[] go = PhoneGameRules.newGoBoard();
        go[0] = 1;
        go[360] = 2;
        String encoded = PhoneGameRules.encodeBoard(go);
        // The encoded go board with two stones stays within 512 characters.
        assertTrue(encoded.length() <= 512);
        assertArrayEquals(go, PhoneGameRules.decodeBoard(encoded, 361));
        assertArrayEquals(chess, PhoneGameRules.decodeBoard(PhoneGameRules.encodeBoard(chess), 90), "signed pieces");
        // Turn 2 is not a valid xiangqi turn, and a 90-cell board is not a gomoku board.
        assertFalse(PhoneGameRules.isValidSynchronizedState("chess", chess, 2, 1));
        assertFalse(PhoneGameRules.isValidSynchronizedState("gomoku", chess, 1, 1));
        assertNull(PhoneGameRules.decodeBoard(null, 90));
        // decodeBoard refuses a string whose length does not fit the expected size, a null string,
        // and text that is not an encoding.
        assertNull(PhoneGameRules.decodeBoard(encoded, 90));
        assertNull(PhoneGameRules.decodeBoard("\n".repeat(90), 90));
        assertFalse(PhoneGameRules.isValidSynchronizedState("chess", null, 1, 1));
    }
}
