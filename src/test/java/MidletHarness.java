import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real Main in MicroEmulator's headless mode and drives it with keys. */
public abstract class MidletHarness {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	protected Main midlet;
	protected GameView view;

	protected interface Condition {
		boolean holds() throws Exception;
	}

	protected final void start() throws Exception {
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
		waitFor("the MIDlet shows its canvas", () -> MIDletBridge.getCurrentMIDlet() != before
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameView);
		midlet = (Main) MIDletBridge.getCurrentMIDlet();
		view = (GameView) Display.getDisplay(midlet).getCurrent();
	}

	/** Starts the MIDlet and skips the title with key 5. */
	protected final GameMenu startToMenu() throws Exception {
		start();
		return skipTitle();
	}

	protected final GameMenu skipTitle() throws Exception {
		recordSounds();
		Field frames = GameView.class.getDeclaredField("splashFrames");
		frames.setAccessible(true);
		waitFor("key 5 leads to the main menu", () -> {
			if (screen() instanceof GameMenu) return true;
			// Once a 5 has been taken (frame 2000), another would reach the menu itself.
			if (screen() == null && frames.getInt(view) < 2000) view.keyPressed(Canvas.KEY_NUM5);
			return false;
		});
		return (GameMenu) screen();
	}

	/** What SoundManager asked of its players: "start N", "stop N", "close N", "level N L". */
	protected final List<String> sounds = new Vector<>();

	/**
	 * This machine has no audio line, so MicroEmulator cannot create the players; each slot gets one
	 * that records its calls instead.
	 */
	private void recordSounds() throws Exception {
		waitFor("the sounds are created after the splash", () -> SoundManager.instance != null);
		Field f = SoundManager.class.getDeclaredField("players");
		f.setAccessible(true);
		Player[] players = (Player[]) f.get(SoundManager.instance);
		for (int i = 0; i < players.length; i++) {
			int track = i;
			int[] state = { Player.PREFETCHED };
			players[i] = (Player) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { Player.class, VolumeControl.class }, (proxy, method, args) -> {
						switch (method.getName()) {
							case "getState": return state[0];
							case "getMediaTime": return 0L;
							case "getControl": return proxy;
							case "start": state[0] = Player.STARTED; break;
							case "stop": state[0] = Player.PREFETCHED; break;
							case "close": break;
							case "setLevel": sounds.add("level " + track + " " + args[0]); return args[0];
							default: return null;
						}
						sounds.add(method.getName() + " " + track);
						return null;
					});
		}
	}

	@After
	public void stop() {
		if (view != null && view.running) midlet.destroyApp(true);
	}

	protected final BaseScreen screen() throws Exception {
		Field f = GameView.class.getDeclaredField("currentScreen");
		f.setAccessible(true);
		return (BaseScreen) f.get(view);
	}

	/** Presses each key once the game thread waits for input, as a person would. */
	protected final void key(int... codes) throws Exception {
		Field f = GameView.class.getDeclaredField("gameThread");
		f.setAccessible(true);
		Thread thread = (Thread) f.get(view);
		for (int code : codes) {
			waitFor("the screen waits for a key", () -> {
				ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
				return info != null && info.getLockInfo() != null
						&& info.getLockInfo().getIdentityHashCode() == System.identityHashCode(screen());
			});
			view.keyPressed(code);
		}
	}

	/** Presses a key and waits for what it should bring. */
	protected final void press(int code, String what, Condition condition) throws Exception {
		key(code);
		waitFor(what, condition);
	}

	/** Moves a menu's cursor to the item and fires. */
	protected final void choose(BaseScreen menu, int item) throws Exception {
		waitFor("the menu is shown", () -> screen() == menu);
		for (int tries = 0; menu.cursorY != item; tries++) {
			assertTrue("cursor " + menu.cursorY + " never reaches item " + item + " of " + menu, tries < 16);
			int from = menu.cursorY;
			press(from < item ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2, "the cursor moves", () -> menu.cursorY != from);
		}
		key(Canvas.KEY_NUM5);
	}

	/** Opens the in-game menu with the left soft key and fires on the item; -1 is the last, exit. */
	protected final void inGameMenu(PuzzleCanvas game, int item) throws Exception {
		press(LEFT_SOFT, "the in-game menu", () -> game.stateCode == 8);
		choose(game, item < 0 ? game.menuCount + item : item);
	}

	/** Starts a game from main menu item 0, through Options the first time, and waits for the player's turn. */
	protected final PuzzleCanvas newGame(GameMenu menu) throws Exception {
		choose(menu, 0);
		waitFor("the game or options", () -> screen() == menu.gameScreen || screen() == menu.optionsScreen);
		if (screen() == menu.optionsScreen) key(LEFT_SOFT);
		return playerTurn(menu.gameScreen);
	}

	protected final PuzzleCanvas playerTurn(PuzzleCanvas game) throws Exception {
		waitFor("the player's turn", () -> screen() == game && game.stateCode == 2);
		return game;
	}

	/**
	 * Saves a position as the program packs it and continues it from the load menu. The computer
	 * moves first when computerFirst, the game is give-away unless normal.
	 */
	protected final PuzzleCanvas loadPosition(GameMenu menu, int level, boolean computerFirst, boolean normal,
			int[] player, int[] computer, int... kings) throws Exception {
		DraughtsEngine engine = new DraughtsEngine(null);
		engine.clearBoard();
		for (int square : player) engine.board[square] = 2;
		for (int square : computer) engine.board[square] = 4;
		for (int square : kings) engine.board[square] |= 1;
		engine.startSearch(engine.board.clone(), level, normal, !computerFirst);
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(record);
		String label = "position " + LevelMenu.readAllRecords("sav").length;
		out.writeUTF(label);
		out.write(engine.packBoard());
		assertTrue(LevelMenu.appendRecord("sav", record.toByteArray()));
		LevelMenu levels = menu.levelMenu;
		choose(menu, 1);
		choose(levels, 0);
		waitFor("the list of saves", () -> !levels.listEmpty);
		int row = 0;
		while (!levels.items[row].toString().equals(label)) row++;
		choose(levels, row);
		waitFor("the position is shown", () -> screen() == menu.gameScreen);
		return menu.gameScreen;
	}

	/** Moves the board cursor to each square with the number keys and fires on it. */
	protected final void play(PuzzleCanvas game, int... squares) throws Exception {
		for (int i = 0; i < squares.length; i++) {
			int x = 7 - (squares[i] & 7), y = 7 - (squares[i] >> 3);
			while (game.cursorX != x || game.cursorY != y) {
				key(game.cursorX < x ? Canvas.KEY_NUM6 : game.cursorX > x ? Canvas.KEY_NUM4
						: game.cursorY < y ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
			}
			int selected = i + 1;
			press(Canvas.KEY_NUM5, "square " + squares[i] + " taken",
					() -> game.selectedCount == selected || game.stateCode != 2);
		}
	}

	/** Plays the player's move and waits until it is the player's turn again. */
	protected final void playAndWait(PuzzleCanvas game, int... squares) throws Exception {
		int before = game.recordPos;
		play(game, squares);
		waitFor("the player's turn again", () -> game.stateCode == 2 && game.recordPos > before);
	}

	protected final void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
