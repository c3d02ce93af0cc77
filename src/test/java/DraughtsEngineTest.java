/*
 * Checks the move rules of DraughtsEngine on an engine built with a null argument. Each test lays
 * out a position with position and feeds squares one by one to makeMove, which answers with a
 * result code. It then reads the board array, jumpMode and the pieces drained by drainMarked. The
 * last test runs the computer's search through startSearch and findBestMove.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the play rests on, on DraughtsEngine alone. Colour 2 moves up the board, 4 down. */
public class DraughtsEngineTest {

	/**
	 * Empties the board, puts 2 on the twos and 4 on the fours, then sets bit 1 on the kings'
	 * squares, so a king of colour 2 reads 3. Kings must name squares that are already filled.
	 * Colour 2 is always left to move.
	 */
	private static DraughtsEngine position(int[] twos, int[] fours, int... kings) {
		DraughtsEngine engine = new DraughtsEngine(null);
		engine.clearBoard();
		for (int square : twos) engine.board[square] = 2;
		for (int square : fours) engine.board[square] = 4;
		for (int square : kings) engine.board[square] |= 1;
		engine.colour = 2;
		return engine;
	}

	private static int[] squares(int... squares) {
		return squares;
	}

	@Test
	public void makeMoveAnswersEachKindOfInputWithItsCode() {
		// Squares count 0 to 63 in rows of 8, so diagonal steps are ±7 and ±9. The man on 19 can
		// jump 28 and land on 37, so every other move of colour 2 is refused.
		DraughtsEngine e = position(squares(19, 8), squares(28));
		assertEquals("no own piece", 9, e.makeMove(35));
		assertEquals("the opponent's piece", 9, e.makeMove(28));
		assertEquals("a capture is due with another piece", 2, e.makeMove(8));
		assertEquals(0, e.makeMove(19));
		assertEquals("the same square again", -1, e.makeMove(19));
		assertEquals("not a diagonal", 5, e.makeMove(20));
		assertEquals("taken", 6, e.makeMove(28));
		// 26 is a plain step from 19; the same code 11 answers other refused steps in the tests
		// below.
		assertEquals("a simple move while a capture is due", 11, e.makeMove(26));
		assertTrue(e.jumpMode);
		assertEquals(1, e.makeMove(37));
		assertEquals(2, e.board[37]);
		assertEquals(0, e.board[28]);
		int[] captured = new int[12];
		assertEquals(1, e.drainMarked(captured));
		// Each drained entry packs the colour in the low four bits and the square above them: 4 |
		// 28 << 4 is 452.
		assertEquals(4 | 28 << 4, captured[0]);

		// The man on 1 has its own men on both forward diagonals, 8 and 10.
		assertEquals("a blocked piece", 10, position(squares(1, 8, 10), squares(62)).makeMove(1));

		e = position(squares(1, 10), squares(62), 1);
		e.makeMove(1);
		assertEquals("own piece in the way", 7, e.makeMove(19));
		// From the king on 1, the squares 19 and 28 lie along the +9 diagonal through 10.
		e = position(squares(1), squares(10, 19), 1);
		e.makeMove(1);
		assertEquals("two pieces in a row cannot be jumped", 4, e.makeMove(28));
		e = position(squares(1), squares(10, 28), 1);
		e.makeMove(1);
		assertEquals(0, e.makeMove(19));
		// Going back to 1 would cross 10 a second time in the same capture.
		assertEquals("a piece jumped twice", 3, e.makeMove(1));
	}

	@Test
	public void menStepForwardOnlyButCaptureBackward() {
		DraughtsEngine e = position(squares(28), squares(62));
		e.makeMove(28);
		// 19 is a backward step for a man of colour 2.
		assertEquals(11, e.makeMove(19));
		assertEquals(1, e.makeMove(37));

		e = position(squares(28), squares(19));
		e.makeMove(28);
		// Men capture backward as well: 28 jumps 19 and lands on 10.
		assertEquals(1, e.makeMove(10));
		assertEquals(0, e.board[19]);
		assertEquals(2, e.board[10]);

		e = position(squares(42), squares(62));
		e.makeMove(42);
		// 42 to 60 keeps to the diagonal but crosses the empty 51, so nothing is captured.
		assertEquals("two rows at once", 11, e.makeMove(60));
		assertEquals(1, e.makeMove(51));
		assertEquals("the refused square on the last row crowns nothing", 2, e.board[51]);
	}

	@Test
	public void aMultiCaptureGoesOnToTheLastPiece() {
		DraughtsEngine e = position(squares(1), squares(10, 28));
		e.makeMove(1);
		assertEquals("the capture must go on", 0, e.makeMove(19));
		assertEquals(1, e.makeMove(37));
		assertEquals(2, e.drainMarked(new int[12]));
		assertEquals(0, e.board[10] | e.board[28]);
		assertEquals(2, e.board[37]);
	}

	@Test
	public void aKingMovesAndCapturesAcrossTheBoard() {
		DraughtsEngine e = position(squares(1), squares(62), 1);
		e.makeMove(1);
		// 55 lies five steps along the +9 diagonal through 10, 19, 28, 37 and 46; the king keeps
		// bit 1, hence 3.
		assertEquals(1, e.makeMove(55));
		assertEquals(3, e.board[55]);

		// With a man on 37 on that line, the king jumps it from afar and still lands on 55.
		e = position(squares(1), squares(37), 1);
		e.makeMove(1);
		assertEquals(1, e.makeMove(55));
		assertEquals(0, e.board[37]);
		assertEquals(3, e.board[55]);
	}

	@Test
	public void aManCrownedInACaptureCapturesOnAsAKing() {
		DraughtsEngine e = position(squares(42), squares(51, 46));
		e.makeMove(42);
		// Landing on 60, in the last row, crowns the man. It then jumps 46 from two squares away,
		// through 53, to 39.
		assertEquals(0, e.makeMove(60));
		assertEquals("the king takes from afar", 1, e.makeMove(39));
		assertEquals(3, e.board[39]);
		assertEquals(0, e.board[51] | e.board[46]);
	}

	@Test
	public void theComputerTakesADueCaptureOrHasNoMove() {
		DraughtsEngine e = position(squares(28), squares(37, 62));
		// With the fourth argument false, the search answers for colour 4, whose man on 37 must
		// take 28 and land on 19. bestMove holds the squares followed by a 0.
		e.startSearch(e.board.clone(), 3, true, false);
		assertEquals(1, e.findBestMove());
		assertArrayEquals(squares(37, 19, 0), java.util.Arrays.copyOf(e.bestMove, 3));

		// The man on 8 stands in column 0: its only downward square, 1, is taken, and a jump from
		// there would leave the board.
		e = position(squares(1), squares(8));
		e.startSearch(e.board.clone(), 3, true, false);
		assertEquals("a blocked man", 5, e.findBestMove());
	}
}
