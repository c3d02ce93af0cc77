/*
 * Plays whole games through the real MIDlet. The player's moves are entered as board squares by
 * play, the computer's answers are awaited through recordPos and stateCode, and loadPosition
 * plants chosen positions. The in-game menu, undo, give-away scoring, error messages, the recorded
 * player calls in sounds and pausing are all checked from the same fields after each step.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 2, 3, 4, 5, 13 and 14: play, two players, give-away, the in-game menu, sound, pause. */
public class PlayJobsTest extends MidletHarness {

	/** Sets an option row to a value with keys 6 and 4. */
	private void option(OptionsScreen options, int row, int value) throws Exception {
		choose(options, row);
		// Each option row keeps its current value at index row * 6 + 4 of itemLayout. The loop
		// steps with key 6 or 4 until that value equals the wanted one, waiting for each change.
		while (options.itemLayout[row * 6 + 4] != value) {
			int before = options.itemLayout[row * 6 + 4];
			press(before < value ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, "option " + row + " changes",
					() -> options.itemLayout[row * 6 + 4] != before);
		}
	}

	/**
	 * Rows 3, 5 and 7 hold music, game type and difficulty; the left soft key stores them.
	 */
	private void options(GameMenu menu, int music, int type, int difficulty) throws Exception {
		choose(menu, 2);
		option(menu.optionsScreen, 3, music);
		option(menu.optionsScreen, 5, type);
		option(menu.optionsScreen, 7, difficulty);
		press(LEFT_SOFT, "options saved", () -> screen() == menu);
	}

	@Test
	public void playAgainstTheComputerToTheEnd() throws Exception {
		GameMenu menu = startToMenu();
		choose(menu, 0);
		// With no stored options yet, the first new game opens the options screen, and the left
		// soft key accepts the defaults.
		waitFor("the first new game opens options", () -> screen() == menu.optionsScreen);
		key(LEFT_SOFT);
		PuzzleCanvas game = playerTurn(menu.gameScreen);
		int[] before = game.board.clone();
		playAndWait(game, 21, 30);
		// Each simple move adds six record bytes: a 2, the count 2, two squares, the count again
		// and a 0. The player's move and one answer therefore make 12.
		assertEquals("the player's move and the computer's answer", 12, game.recordPos);
		int moved = 0;
		// A step by one of the computer's men from row 5 into row 4 changes exactly one square in
		// 40..63, the one it leaves.
		for (int i = 40; i < 64; i++) if (before[i] != game.board[i]) moved++;
		assertEquals("one of the computer's men moved", 1, moved);

		inGameMenu(game, -1);
		// Level 3, normal play, the player first. The man on 42 can jump 51 and land on 60 in the
		// last row, which leaves the computer with no pieces.
		loadPosition(menu, 3, false, true, new int[] { 42, 10 }, new int[] { 51 });
		playerTurn(game);
		play(game, 42, 60);
		waitFor("the game ends", () -> game.stateCode == 7);
		// strings[15] is shown on this win, and the captured man of colour 4 is listed at the
		// side.
		assertEquals(StringTable.strings[15], game.messageItem.toString());
		assertEquals("a crowned man", 3, game.board[60]);
		assertEquals("the captured man at the side", 1, game.whiteCaptured);
		assertEquals(4, game.whiteCapturedPieces[0]);
		waitFor("the win sound", () -> sounds.contains("start 2"));
		assertTrue(sounds.toString(), sounds.containsAll(java.util.Arrays.asList("start 6", "start 5")));

		inGameMenu(game, -1);
		// After 26 to 35 the computer must take that man from 42 or 44. That leaves the player
		// nothing, and strings[16] follows.
		loadPosition(menu, 3, false, true, new int[] { 26 }, new int[] { 42, 44 });
		play(playerTurn(game), 26, 35);
		waitFor("the game ends", () -> game.stateCode == 7);
		assertEquals(StringTable.strings[16], game.messageItem.toString());
		waitFor("the loss sound", () -> sounds.contains("start 3"));
	}

	@Test
	public void twoPlayersAlternateAndUndoTakesOneMove() throws Exception {
		GameMenu menu = startToMenu();
		// Music 2, normal game, difficulty 0: two players share the board.
		options(menu, 2, 0, 0);
		PuzzleCanvas game = newGame(menu);
		assertFalse(game.canUndo);
		playAndWait(game, 21, 30);
		// Only the player's six bytes are recorded, and colour 4 is now to move.
		assertEquals("no computer answered", 6, game.recordPos);
		assertEquals(4, game.engine.colour);
		playAndWait(game, 42, 33);
		assertEquals(2, game.engine.colour);
		inGameMenu(game, 0);
		// With two players, undo removes only the second move, so recordPos falls from 12 to 6 and
		// colour 4 is to move again.
		waitFor("one move undone", () -> game.stateCode == 2 && game.recordPos == 6);
		assertEquals(4, game.board[42]);
		assertEquals(0, game.board[33]);
		assertEquals(4, game.engine.colour);
	}

	@Test
	public void giveAwayPlaysToLoseAndSwapsTheResult() throws Exception {
		GameMenu menu = startToMenu();
		// Give-away at difficulty 1. The first game only confirms the mode before a planted
		// position replaces it.
		options(menu, 2, 1, 1);
		assertFalse(newGame(menu).normalGame);
		inGameMenu(menu.gameScreen, -1);
		// The computer's man may step to 39 safely or to 37, where it must be taken.
		PuzzleCanvas game = loadPosition(menu, 3, true, false, new int[] { 28, 1 }, new int[] { 46 });
		playerTurn(game);
		// Moving first, the computer chose 37, so the man on 28 must capture it and land on 46.
		assertEquals("the computer gave its man away", 4, game.board[37]);
		play(game, 28, 46);
		waitFor("the game ends", () -> game.stateCode == 7);
		// After the capture colour 4 has no piece and no move. In give-away that side wins, so the
		// player gets string 16, as on a loss in normal play.
		assertEquals("the computer has no move left and wins", StringTable.strings[16], game.messageItem.toString());
	}

	@Test
	public void inGameMenuUndoesRestartsAndLeavesAndIllegalMovesAreExplained() throws Exception {
		GameMenu menu = startToMenu();
		PuzzleCanvas game = newGame(menu);
		int[] start = game.board.clone();
		playAndWait(game, 21, 30);
		press(LEFT_SOFT, "the in-game menu", () -> game.stateCode == 8);
		// Four items: undo, new game, save and exit, as the indexes used across these tests show.
		assertEquals(4, game.menuCount);
		press(RIGHT_SOFT, "the right soft key returns to play", () -> game.stateCode == 2);
		inGameMenu(game, 0);
		// Against the computer, undo also takes back the answer, down to recordPos 0.
		waitFor("both moves undone", () -> game.stateCode == 2 && game.recordPos == 0);
		assertArrayEquals(start, game.board);

		// 21 to 39 spans two rows with nothing on 30 to jump, so it is refused with a message in
		// state 5.
		play(game, 21, 39);
		waitFor("the message", () -> game.stateCode == 5);
		assertEquals(StringTable.strings[28], game.messageItem.toString());
		assertEquals(StringTable.strings[27], game.message);
		press(Canvas.KEY_NUM4, "a number key returns to play", () -> game.stateCode == 2);
		// The man on 1 is refused when chosen, with strings[25] as the message.
		play(game, 1);
		waitFor("the message", () -> game.stateCode == 5);
		assertEquals(StringTable.strings[25], game.message);
		press(LEFT_SOFT, "the left soft key returns to play", () -> game.stateCode == 2);

		playAndWait(game, 21, 30);
		inGameMenu(game, 1);
		waitFor("a new game", () -> game.stateCode == 2 && game.recordPos == 0);
		assertArrayEquals(start, game.board);
		inGameMenu(game, -1);
		waitFor("the main menu", () -> screen() == menu);
	}

	@Test
	public void soundFollowsTheMenusTheVolumeAndThePlay() throws Exception {
		GameMenu menu = startToMenu();
		// The default music setting, 2, plays track 0 at level 60.
		assertEquals(java.util.Arrays.asList("level 0 60", "start 0"), sounds);
		options(menu, 0, 0, 2);
		// Music 0 sets level 0 on track 0 twice around stopping it.
		assertEquals("volume 0 stops track 0", java.util.Arrays.asList("level 0 0", "stop 0", "level 0 0"),
				sounds.subList(sounds.size() - 3, sounds.size()));
		sounds.clear();
		PuzzleCanvas game = newGame(menu);
		playAndWait(game, 21, 30);
		assertFalse("volume 0 starts nothing", sounds.toString().contains("start"));

		inGameMenu(game, -1);
		options(menu, 3, 0, 2);
		// Music 3 gives level 80 and starts track 0 again.
		assertEquals(java.util.Arrays.asList("level 0 80", "start 0"), sounds.subList(sounds.size() - 2, sounds.size()));
		sounds.clear();
		newGame(menu);
		// Starting a game stops the menu track.
		assertEquals("track 0 pauses for play", java.util.Arrays.asList("stop 0"), sounds);
		playAndWait(game, 21, 30);
		// Play uses track 1 at the same level, and a refused move starts track 4.
		assertTrue(sounds.toString(), sounds.containsAll(java.util.Arrays.asList("level 1 80", "start 1")));
		play(game, 1);
		waitFor("the error sound", () -> game.stateCode == 5 && sounds.contains("start 4"));
		midlet.destroyApp(true);
		// destroyApp closes each of the seven players.
		for (int i = 0; i < 7; i++) assertTrue(sounds.toString(), sounds.contains("close " + i));
	}

	@Test
	public void pauseHoldsTheScreenAndResumeGoesOn() throws Exception {
		GameMenu menu = startToMenu();
		midlet.pauseApp();
		// key still waits for the game thread to block on the menu, so the press is delivered
		// while paused and ignored.
		key(Canvas.KEY_NUM8);
		assertEquals("a paused menu takes no keys", 0, menu.cursorY);
		midlet.startApp();
		press(Canvas.KEY_NUM8, "the menu takes keys again", () -> menu.cursorY == 1);

		PuzzleCanvas game = newGame(menu);
		play(game, 21, 30);
		// hideNotify holds the game right after the player's move, so the computer's answer is not
		// played during the half second.
		view.hideNotify();
		int state = game.stateCode, records = game.recordPos;
		Thread.sleep(500);
		assertEquals("the paused game stays where it was", state, game.stateCode);
		assertEquals(records, game.recordPos);
		view.showNotify();
		waitFor("the computer answers", () -> game.stateCode == 2 && game.recordPos == 12);

		inGameMenu(game, -1);
		waitFor("the main menu", () -> screen() == menu);
		// Setting stateCode to 1 by hand makes setPending raise the engine's abort flag, and
		// resume clears it.
		game.stateCode = 1;
		game.setPending();
		assertTrue("a search in progress is told to stop", game.engine.abort);
		game.resume();
		assertFalse("and to go on", game.engine.abort);

		midlet.pauseApp();
		// destroyApp runs on its own thread, so a hang fails at the join's five-second limit
		// instead of blocking the test.
		Thread exit = new Thread(() -> midlet.destroyApp(true));
		exit.start();
		exit.join(5000);
		assertFalse("a paused game still ends", exit.isAlive());
	}
}
