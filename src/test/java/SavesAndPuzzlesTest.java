/*
 * Checks saving, loading and the puzzle pack through the real MIDlet, and LevelMenu's record-store
 * helpers on their own. Saves are read back from the "sav" store as a UTF label followed by the
 * packed board. Puzzles are checked by writing move records into recordBytes by hand and calling
 * countMatches, or the right soft key's check, directly. That way the solution tree's matching and
 * the check's messages can be traced without playing each move.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 6, 7 and 8: save, load and the puzzle pack, through the real Main. */
public class SavesAndPuzzlesTest extends MidletHarness {

	/** Plays one move against the computer and saves from the in-game menu. */
	private PuzzleCanvas playAndSave(GameMenu menu) throws Exception {
		// Save is item 2 of the in-game menu; its confirmation is shown in state 5.
		PuzzleCanvas game = newGame(menu);
		playAndWait(game, 21, 30);
		inGameMenu(game, 2);
		waitFor("the saved message", () -> game.stateCode == 5);
		return game;
	}

	@Test
	public void saveAppendsTheBoardWithATimeAndDateLabel() throws Exception {
		GameMenu menu = startToMenu();
		PuzzleCanvas game = playAndSave(menu);
		assertEquals(StringTable.strings[62], game.messageItem.toString());
		// The message doubles as the save's label: a time, a number and a lowercase Cyrillic word.
		assertTrue(game.message, game.message.matches("\\d+:\\d\\d:\\d\\d \\d+ [а-я]+"));
		byte[][] saves = LevelMenu.readAllRecords("sav");
		assertEquals(1, saves.length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(saves[0]));
		assertEquals(game.message, in.readUTF());
		byte[] board = new byte[in.available()];
		in.readFully(board);
		// What follows the label is exactly packBoard's output for the current position.
		assertArrayEquals(game.engine.packBoard(), board);
		// Byte 12 of the packed board holds the level shifted left by 3, with the colour to move
		// below it: 4 << 3 | 2 is 34.
		assertEquals("medium level, colour 2 to move", 4 << 3 | 2, board[12]);
		press(Canvas.KEY_NUM5, "back to play", () -> game.stateCode == 2);
	}

	@Test
	public void loadContinuesTheSavedGameAndDeleteRemovesIt() throws Exception {
		GameMenu menu = startToMenu();
		LevelMenu levels = menu.levelMenu;
		choose(menu, 1);
		waitFor("the load menu", () -> screen() == levels);
		choose(levels, 0);
		// Before any save, the list holds one item, string 8, and listEmpty is set.
		waitFor("the empty list", () -> levels.listEmpty);
		assertEquals(StringTable.strings[8], levels.items[0].toString());
		press(LEFT_SOFT, "back to the main menu", () -> screen() == menu);

		PuzzleCanvas game = playAndSave(menu);
		int[] saved = game.board.clone();
		press(Canvas.KEY_NUM5, "back to play", () -> game.stateCode == 2);
		// Item 1 starts a new game, so the board no longer matches the saved one.
		inGameMenu(game, 1);
		playerTurn(game);
		assertFalse("a new game", java.util.Arrays.equals(saved, game.board));
		inGameMenu(game, -1);
		choose(menu, 1);
		waitFor("the load menu", () -> screen() == levels);
		choose(levels, 0);
		waitFor("the list of saves", () -> !levels.listEmpty && levels.itemCount == 1);
		assertEquals(game.message, levels.items[0].toString());
		// The left soft key on a save turns the list into three actions; action 0 loads the save.
		press(LEFT_SOFT, "select / delete / back", () -> levels.itemCount == 3);
		choose(levels, 0);
		playerTurn(game);
		assertArrayEquals(saved, game.board);
		// The loaded game keeps the saved settings: level 4, the player first, normal play.
		assertEquals(4, game.moveLimit);
		assertTrue(game.playerMovesFirst);
		assertTrue(game.normalGame);

		inGameMenu(game, -1);
		choose(menu, 1);
		choose(levels, 0);
		waitFor("the list of saves", () -> levels.itemCount == 1 && !levels.listEmpty);
		press(LEFT_SOFT, "select / delete / back", () -> levels.itemCount == 3);
		// Action 1 deletes the save, emptying both the list and the store.
		choose(levels, 1);
		waitFor("the emptied list", () -> levels.listEmpty);
		assertEquals(0, LevelMenu.readAllRecords("sav").length);
	}

	@Test
	public void puzzleSolvedThroughTheCheck() throws Exception {
		GameMenu menu = startToMenu();
		PuzzleCanvas game = packOpened(menu);
		LevelMenu levels = menu.levelMenu;
		assertEquals("легкая 1", levels.items[0].toString());
		assertEquals("сложная 1", levels.items[3].toString());
		choose(levels, 0);
		playerTurn(game);
		// footer stays null until a move has been made, then shows string 57.
		assertNull("nothing to check before a move", game.footer);
		playAndWait(game, 28, 37);
		assertEquals(StringTable.strings[57], game.footer.toString());
		// 19 to 37 to 51 is a double capture, over 28 and then over 44.
		playAndWait(game, 19, 37, 51);
		// The right soft key runs the check, which gives strings 33 and 38, the same as for the
		// full solution below.
		press(RIGHT_SOFT, "the check's message", () -> game.stateCode == 5);
		assertEquals(StringTable.strings[33], game.messageItem.toString());
		assertEquals(StringTable.strings[38], game.message);
	}

	/** Opens the puzzle list so that LevelMenu holds the pack's level bytes. */
	private PuzzleCanvas packOpened(GameMenu menu) throws Exception {
		// Item 1 of the load menu lists the pack; its level bytes stay in levelData afterwards.
		choose(menu, 1);
		choose(menu.levelMenu, 1);
		waitFor("the pack's labels", () -> menu.levelMenu.itemCount == 4);
		return menu.gameScreen;
	}

	/** Replaces the recorded moves, each as the squares it visits. */
	private static void record(PuzzleCanvas game, int[]... moves) {
		// Each move takes its length plus four bytes: a 2, the square count, the squares, the
		// count again and a 0.
		game.recordPos = 0;
		for (int[] move : moves) {
			game.recordBytes[game.recordPos++] = 2;
			game.recordBytes[game.recordPos++] = (byte) move.length;
			for (int square : move) game.recordBytes[game.recordPos++] = (byte) square;
			game.recordBytes[game.recordPos++] = (byte) move.length;
			game.recordBytes[game.recordPos++] = 0;
		}
	}

	/**
	 * Moves against the tree of pack level 2: P1 and P2 are the player's, and REPLY and
	 * OTHER_REPLY are two different replies to P1. P2_WRONG differs from P2, and ANY is a further
	 * move.
	 */
	private static final int[] P1 = { 28, 37 }, REPLY = { 46, 28 }, OTHER_REPLY = { 44, 35 },
			P2 = { 19, 37, 51 }, P2_WRONG = { 21, 35 }, ANY = { 9, 18 };

	private static int matches(PuzzleCanvas game, int[]... moves) {
		record(game, moves);
		// Returns how many leading moves of recordBytes, up to recordPos, follow the tree from
		// offset 0. Moves after the first miss are not counted.
		return game.countMatches(game.solutionTree, game.recordBytes, 0, game.recordPos);
	}

	@Test
	public void treeMatchFollowsWildcardRepliesAndChildren() throws Exception {
		PuzzleCanvas game = packOpened(startToMenu());
		game.loadGame(menu().levelMenu.levelData[2]);
		// All three solution moves match, and the trailing ANY adds nothing.
		assertEquals(3, matches(game, P1, REPLY, P2, ANY));
		assertEquals("any reply matches the wildcard", 2, matches(game, P1, OTHER_REPLY));
		assertEquals("the child's move differs", 2, matches(game, P1, REPLY, P2_WRONG, ANY));
		assertEquals(0, matches(game, P2_WRONG, ANY));

		byte[] level = menu().levelMenu.levelData[2];
		// Keeps bytes 0 to 23, leaves a zero gap, and puts the rest of the level from byte 315 on,
		// 291 bytes further along.
		byte[] far = java.util.Arrays.copyOf(level, 315 + level.length - 24);
		System.arraycopy(level, 24, far, 315, level.length - 24);
		far[22] = 44; // the root's child moved 300 bytes on, low byte first
		far[23] = 1;
		game.loadGame(far);
		// The two-byte offset is read as 44 + 1 * 256 = 300, so the child is still found and the
		// count stays 3.
		assertEquals("a child beyond byte 255", 3, matches(game, P1, REPLY, P2, ANY));
	}

	private String check(PuzzleCanvas game, int[]... moves) {
		record(game, moves);
		// The check runs from state 2 and ends in state 5 with a heading and a message.
		game.setState(2);
		game.onRightKey();
		assertEquals(5, game.stateCode);
		return game.messageItem + "|" + game.message;
	}

	@Test
	public void checkChoosesTheBandAndTheWordsForMovesBeyondTheSolution() throws Exception {
		PuzzleCanvas game = packOpened(startToMenu());
		String[] t = StringTable.strings;
		byte[] level = menu().levelMenu.levelData[2].clone();
		game.loadGame(level);
		assertEquals(t[29] + "|" + t[30], check(game, P2_WRONG, ANY));
		assertEquals(t[33] + "|" + t[38], check(game, P1, REPLY, P2, ANY));
		// With two of three solution moves matched, the message shows the count, string 37, byte
		// 14 of the level (here 3) and string 66.
		assertEquals(t[33] + "|" + t[36] + "\n2 " + t[37] + " 3" + t[66], check(game, P1, REPLY, P2_WRONG));

		// Raising byte 14 to 6 changes the heading. One match gives string 31 and two give string
		// 32, where two matches gave string 33 with byte 14 at 3.
		level[14] = 6;
		game.loadGame(level);
		assertEquals(t[31] + "|" + t[34] + "\n1 " + t[37] + " 6", check(game, P1));
		String band1 = t[32] + "|" + t[35] + "\n2 " + t[37] + " 6";
		// Moves past the matched ones are counted after string 67. Five moves with two matched
		// leave 3, written as string 71, followed by string 68.
		assertEquals(band1 + t[67] + " " + t[71] + " " + t[68], check(game, P1, REPLY, P2_WRONG, ANY, ANY));
		int[][] moves = new int[24][];
		moves[0] = P1;
		moves[1] = REPLY;
		java.util.Arrays.fill(moves, 2, moves.length, ANY);
		// Seven moves leave 5 and fourteen leave 12, both followed by string 69. Twenty-four leave
		// 22, followed by string 68 as for 3.
		assertEquals(band1 + t[67] + " 5 " + t[69], check(game, java.util.Arrays.copyOf(moves, 7)));
		assertEquals(band1 + t[67] + " 12 " + t[69], check(game, java.util.Arrays.copyOf(moves, 14)));
		assertEquals(band1 + t[67] + " 22 " + t[68], check(game, moves));
	}

	private GameMenu menu() throws Exception {
		return (GameMenu) view.mainMenu;
	}

	@Test
	public void recordStoreHelpersKeepTheEnumerationOrder() throws Exception {
		startToMenu();
		assertEquals(0, LevelMenu.readAllRecords("sav").length);
		// Deleting by index from an empty store returns false.
		assertFalse("nothing to delete", LevelMenu.deleteRecord("sav", 0));
		for (byte b = 1; b <= 3; b++) assertTrue(LevelMenu.appendRecord("sav", new byte[] { b }));
		byte[][] before = LevelMenu.readAllRecords("sav");
		assertEquals(3, before.length);
		// Index 1 is the second record in enumeration order, and the other records keep their
		// order.
		assertTrue(LevelMenu.deleteRecord("sav", 1));
		byte[][] after = LevelMenu.readAllRecords("sav");
		assertArrayEquals(new byte[][] { before[0], before[2] }, after);
	}

	@Test
	public void aPackedPositionLoadsBackWithKingsSideToMoveLevelAndMode() throws Exception {
		PuzzleCanvas game = startToMenu().gameScreen;
		DraughtsEngine engine = new DraughtsEngine(null);
		engine.clearBoard();
		// 3 and 5 are kings of colours 2 and 4.
		engine.board[1] = 3;
		engine.board[19] = 2;
		engine.board[62] = 5;
		engine.board[44] = 4;
		// Level 5, give-away, the computer's colour to move; loadGame must restore all of these
		// from the packed bytes alone.
		engine.startSearch(engine.board.clone(), 5, false, false);
		game.loadGame(engine.packBoard());
		assertArrayEquals(engine.board, game.board);
		assertEquals(5, game.moveLimit);
		assertFalse("the computer's colour moves", game.playerMovesFirst);
		assertFalse("give-away", game.normalGame);
		assertNull("no solution tree", game.solutionTree);
	}
}
