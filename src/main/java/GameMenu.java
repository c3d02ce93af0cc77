/*
 * Runs the main menu. It adds six centred text items, and their selection indexes map through
 * setNextScreens onto the puzzle, level, options and help screens, with the last item reserved for
 * exit. setCanvas must run before any selection, because it builds those screens and the table.
 * Choosing exit enters a confirming state that changes painting and both soft keys until the right
 * soft key or reset clears it.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu extends Menu {
	/**
	 * Static, so it outlives one menu, yet the constructor sets it back to true; while true, the
	 * first play is sent to options.
	 */
	private static boolean firstRun = true;

	HelpScreen helpScreen;
	OptionsScreen optionsScreen;
	PuzzleCanvas gameScreen;
	LevelMenu levelMenu;

	boolean confirmingExit = false;

	public GameMenu() {
		super(null);
		firstRun = true;
		addTextItem(StringTable.strings[4], 0);
		addTextItem(StringTable.strings[44], 0);
		addTextItem(StringTable.strings[5], 0);
		addTextItem(StringTable.strings[6], 0);
		addTextItem(StringTable.strings[73], 0);
		addTextItem(StringTable.strings[7], 0);
	}

	public final void setCanvas(GameView canvas) {
		super.setCanvas(canvas);
		optionsScreen = new OptionsScreen(canvas, this);
		helpScreen = new HelpScreen(canvas);
		gameScreen = new PuzzleCanvas(canvas, this);
		levelMenu = new LevelMenu(canvas, this, gameScreen);
		// Indexes follow the order of the items added in the constructor. Rules and about share
		// helpScreen, whose content onSelect sets first. The exit slot is null because onSelect
		// handles exit itself.
		setNextScreens(new BaseScreen[] {
			gameScreen,
			levelMenu,
			optionsScreen,
			helpScreen,
			helpScreen,
			null,
		});
	}

	public final void paint(Graphics g) {
		if (confirmingExit) {
			drawBoard(g);
			drawMenuBackground(g);
			// Three lines centred at x 64 with bottom edges at 53, 53 + heightFor(0) + 2, and so
			// on down.
			int y = 53;
			(new FontText(StringTable.strings[59])).draw(
				g,
				64,
				y,
				Graphics.HCENTER | Graphics.BOTTOM
			);
			y += FontText.heightFor(0) + 2;
			(new FontText(StringTable.strings[60])).draw(
				g,
				64,
				y,
				Graphics.HCENTER | Graphics.BOTTOM
			);
			y += FontText.heightFor(0) + 2;
			(new FontText(StringTable.strings[61])).draw(
				g,
				64,
				y,
				Graphics.HCENTER | Graphics.BOTTOM
			);
			paintHeaderFooter(g);
		} else {
			super.paint(g);
		}
	}

	public final void onSelect(int n) {
		// While confirming, fire on an item does nothing; only the soft keys act.
		if (confirmingExit) {
			return;
		}
		// Exit does not leave at once. It switches to a confirmation view, where the left soft key
		// destroys the MIDlet and the right soft key cancels.
		if (n == itemCount - 1) {
			confirmingExit = true;
			setHeaderFooter(StringTable.strings[1], StringTable.strings[2]);
			wakeUp();
			return;
		}
		// The first play on a fresh menu goes to options (n = 2) before the game. Later plays go
		// straight to openGame.
		if (n == 0) {
			gameScreen.startsNewGame = true;
			if (!firstRun) {
				openGame();
				return;
			}
			firstRun = false;
			// n becomes 2, so super.onSelect opens optionsScreen. Unlike a direct options choice,
			// optionsScreen.nextScreen is not set to this menu here.
			n = 2;
		} else if (n == 1) {
			gameScreen.startsNewGame = false;
		} else if (n == 2) {
			firstRun = false;
			optionsScreen.nextScreen = this;
		} else if (n == 3) {
			// The content is set here, before super.onSelect switches to helpScreen at index 3 or
			// 4.
			showRules();
		} else if (n == 4) {
			showAbout();
		}
		super.onSelect(n);
	}

	final void openGame() {
		if (gameScreen.startsNewGame) {
			// Only a new game pauses sound; going to the level menu does not call pause.
			SoundManager.pause();
		}
		// startsNewGame chooses between the puzzle screen directly and the level menu.
		canvas.setScreen(gameScreen.startsNewGame ? gameScreen : levelMenu);
	}

	public final void reset() {
		super.reset();
		setHeaderFooter(StringTable.strings[3], null);
		confirmingExit = false;
		// reset and resume both apply the options music setting before starting sound 0.
		SoundManager.setVolume(optionsScreen.getMusicSetting());
		SoundManager.play(0);
	}

	public final void resume() {
		super.resume();
		SoundManager.setVolume(optionsScreen.getMusicSetting());
		SoundManager.play(0);
	}

	protected final void onLeftKey() {
		if (confirmingExit) {
			((Main) canvas.midlet).destroyApp(true);
		} else {
			super.onLeftKey();
		}
	}

	protected final void onRightKey() {
		// Outside the confirming state the right soft key does nothing, since no super call is
		// made.
		if (confirmingExit) {
			confirmingExit = false;
			setHeaderFooter(StringTable.strings[3], null);
			canvas.repaint();
		}
	}

	final void showRules() {
		helpScreen.setContent(StringTable.strings, 89, 50, this);
	}

	final void showAbout() {
		// Builds a four-line array, the third line ending with Main.version, and passes 0 and 4
		// with it, as showRules passes the shared table with 89 and 50.
		helpScreen.setContent(
			new String[] {
				" " + StringTable.strings[73],
				StringTable.strings[75],
				StringTable.strings[76] + Main.version,
				StringTable.strings[74],
			},
			0,
			4,
			this
		);
	}
}
