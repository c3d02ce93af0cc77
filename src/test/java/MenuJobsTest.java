/*
 * Drives the real MIDlet with MidletHarness keys to check the title, the main menu's six items and
 * the screens they open, waiting on screen and field states after each key. The options test also
 * reads the stored record "opt" to see which soft key saves changes and which one drops them.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 1, 9, 10, 11 and 12: start, options, rules, about and exit through the real Main. */
public class MenuJobsTest extends MidletHarness {

	@Test
	public void startShowsTitleThenKey5OpensMainMenu() throws Exception {
		start();
		assertEquals(140, StringTable.strings.length);
		assertEquals("нажмите 5", StringTable.strings[0]);
		// screen() stays null while the splash frames run; skipTitle then sends key 5 until the
		// menu appears.
		assertNull("the splash runs before any screen", screen());
		GameMenu menu = skipTitle();
		assertSame(view.mainMenu, menu);
		assertNotNull("sounds are created after the splash", SoundManager.instance);
		assertEquals(6, menu.itemCount);
	}

	@Test
	public void optionsAreSavedAndAppliedToTheNextGameOrDropped() throws Exception {
		GameMenu menu = startToMenu();
		// Item 2 opens options. Key 8 moves the cursor two rows at a time, here to 3, 5 and 7, and
		// each change is awaited before the next key.
		choose(menu, 2);
		OptionsScreen options = menu.optionsScreen;
		waitFor("options open", () -> screen() == options);
		press(Canvas.KEY_NUM6, "colour 1", () -> !options.isPlayerFirst());
		press(Canvas.KEY_NUM8, "music row", () -> options.cursorY == 3);
		press(Canvas.KEY_NUM4, "music 1", () -> options.getMusicSetting() == 1);
		press(Canvas.KEY_NUM8, "game type row", () -> options.cursorY == 5);
		press(Canvas.KEY_NUM6, "give-away", () -> !options.isNormalGame());
		press(Canvas.KEY_NUM8, "difficulty row", () -> options.cursorY == 7);
		press(Canvas.KEY_NUM4, "difficulty 1", () -> options.getDifficulty() == 1);
		// Below difficulty 1, key 4 reaches 0, which the game then plays as two players.
		press(Canvas.KEY_NUM4, "two players", () -> options.getDifficulty() == 0);
		key(LEFT_SOFT);
		waitFor("left soft key returns to the menu", () -> screen() == menu);
		// The left soft key writes all five option bytes at once; music 1 also sets the sound
		// volume to 1.
		assertArrayEquals(new byte[] { 1, 1, 1, 0, 0 }, LevelMenu.readRecord("opt"));
		assertEquals(1, SoundManager.getVolume());

		choose(menu, 0);
		// Options were saved already, so item 0 starts the game without opening options first.
		waitFor("the game starts at once", () -> screen() == menu.gameScreen);
		PuzzleCanvas game = menu.gameScreen;
		waitFor("the player's turn", () -> game.stateCode == 2);
		// Difficulty 0 gives a moveLimit of 2; give-away and colour 1 show up as normalGame and
		// playerMovesFirst both false.
		assertEquals(2, game.moveLimit);
		assertFalse(game.normalGame);
		assertFalse(game.playerMovesFirst);
		assertFalse("two players: no computer", game.canUndo);

		key(LEFT_SOFT);
		waitFor("the in-game menu", () -> game.stateCode == 8);
		key(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		waitFor("back in the main menu", () -> screen() == menu);
		choose(menu, 2);
		waitFor("options open", () -> screen() == options);
		// A single key 6 from the stored 0 gives difficulty 1. The right soft key then discards
		// it, reloading 0 and leaving the record untouched.
		press(Canvas.KEY_NUM6, "difficulty changed", () -> options.getDifficulty() == 1);
		key(RIGHT_SOFT);
		waitFor("right soft key returns", () -> screen() == menu);
		assertEquals("changes are dropped", 0, options.getDifficulty());
		assertArrayEquals(new byte[] { 1, 1, 1, 0, 0 }, LevelMenu.readRecord("opt"));
	}

	@Test
	public void storedOptionsOfAnotherLengthFallBackToDefaults() throws Exception {
		GameMenu menu = startToMenu();
		// A three-byte record does not match the five bytes written by options. loadOptions
		// therefore takes the defaults: player first, music 2, normal game and difficulty 2.
		assertTrue(LevelMenu.writeRecord("opt", new byte[] { 1, 3, 1 }));
		menu.optionsScreen.loadOptions();
		assertTrue(menu.optionsScreen.isPlayerFirst());
		assertEquals(2, menu.optionsScreen.getMusicSetting());
		assertTrue(menu.optionsScreen.isNormalGame());
		assertEquals(2, menu.optionsScreen.getDifficulty());
	}

	/** Opens the rules (3) or about (4) page from the main menu and waits for its first page. */
	private HelpScreen openHelp(GameMenu menu, int item) throws Exception {
		choose(menu, item);
		HelpScreen help = menu.helpScreen;
		// Pages are built on demand, so the wait needs page 0 to exist as well as the screen.
		waitFor("the page opens", () -> screen() == help && help.pages != null && help.pages[0] != null);
		return help;
	}

	@Test
	public void rulesPageThroughAndBackReturns() throws Exception {
		GameMenu menu = startToMenu();
		HelpScreen help = openHelp(menu, 3);
		assertEquals(10, help.pages.length);
		// Key 4 on the first page must keep the cursor at 0, since the next key 6 is expected to
		// land on index 1.
		key(Canvas.KEY_NUM4);
		press(Canvas.KEY_NUM6, "page 2 is built", () -> help.cursorY == 1 && help.pages[1] != null);
		press(Canvas.KEY_NUM8, "page 3", () -> help.cursorY == 2);
		press(Canvas.KEY_NUM2, "page 2", () -> help.cursorY == 1);
		press(Canvas.KEY_NUM4, "page 1", () -> help.cursorY == 0);
		for (int i = 1; i < 10; i++) {
			int page = i;
			press(Canvas.KEY_NUM6, "page " + (i + 1), () -> help.cursorY == page);
		}
		// A further 6 on the last page leaves the cursor at 9.
		key(Canvas.KEY_NUM6);
		waitFor("the last page is built", () -> help.pages[9] != null);
		assertEquals(9, help.cursorY);
		// Each built page is an Object array whose first element is its heading.
		assertEquals(" меню и задачи", ((Object[]) help.pages[9])[0].toString());
		key(LEFT_SOFT);
		waitFor("back returns to the menu", () -> screen() == menu);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		HelpScreen help = openHelp(startToMenu(), 4);
		assertEquals(1, help.pages.length);
		Object[] page = (Object[]) help.pages[0];
		assertEquals(" об игре", page[0].toString());
		boolean version = false;
		// The version line may stand anywhere on the page, so every line is scanned.
		for (Object line : page) version |= line.toString().equals("версия 1.0.0");
		assertTrue(version);
	}

	@Test
	public void exitAsksThenCancelsOrEnds() throws Exception {
		GameMenu menu = startToMenu();
		// Item 5 does not leave at once: it sets confirmingExit and shows string 1 as the header.
		choose(menu, 5);
		assertTrue(menu.confirmingExit);
		assertEquals(StringTable.strings[1], menu.header.toString());
		key(RIGHT_SOFT);
		assertFalse("right soft key cancels", menu.confirmingExit);
		assertSame(menu, screen());
		// The cursor stays on item 5 after cancelling, so key 5 asks again.
		key(Canvas.KEY_NUM5);
		assertTrue(menu.confirmingExit);
		key(LEFT_SOFT);
		// The left soft key confirms the exit, and running drops to false.
		assertFalse("the MIDlet ends", view.running);
	}
}
