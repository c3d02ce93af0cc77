/*
 * Runs the game's top-level menu: six centred, selectable labels, the last of which asks for
 * confirmation before exiting. init creates the settings, popup, play and setup screens and maps
 * item numbers to them; select adjusts state for the chosen item and then lets ItemMenu.select
 * switch screens. While exiting is set, three lines of confirmation text replace the list, the
 * left soft key destroys the MIDlet and the right soft key returns to the list. show and resume
 * reapply the settings screen's sound state and play sound 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenu
extends ItemMenu {
    /**
     * Static, and set back to true by each construction.
     */
    private static boolean firstRun = true;

    PopupMenu popupMenu;
    SettingsScreen settingsScreen;
    PlayScreen playScreen;
    SetupScreen setupScreen;
    boolean exiting = false;

    public MainMenu() {
        super(null);
        firstRun = true;
        this.addItem(Strings.texts[4], 0);
        this.addItem(Strings.texts[44], 0);
        this.addItem(Strings.texts[5], 0);
        this.addItem(Strings.texts[6], 0);
        this.addItem(Strings.texts[73], 0);
        this.addItem(Strings.texts[7], 0);
    }

    /**
     * Must run before show, resume or select, all of which use the screens created here.
     */
    public final void init(GameView gameView) {
        super.init(gameView);
        this.settingsScreen = new SettingsScreen(gameView, this);
        this.popupMenu = new PopupMenu(gameView);
        this.playScreen = new PlayScreen(gameView, this);
        this.setupScreen = new SetupScreen(gameView, this, this.playScreen);
        // Indexed by item number. Items 3 and 4 share the popup, which showRules or showAbout
        // fills before it is shown. The last entry is null because select handles exit itself.
        this.setTargets(new Screen[]{this.playScreen, this.setupScreen, this.settingsScreen, this.popupMenu, this.popupMenu, null});
    }

    public final void paintMenu(Graphics graphics) {
        if (this.exiting) {
            int n;
            ItemMenu.drawBoard(graphics);
            ItemMenu.drawFrame(graphics);
            Text text = new Text(Strings.texts[59]);
            // Three lines centred at x 64; with a line height of 12 their bottoms fall at 42, 56
            // and 70.
            text.draw(graphics, 64, n = 42, 33);
            text = new Text(Strings.texts[60]);
            text.draw(graphics, 64, n += Text.lineHeight((int)0) + 2, 33);
            text = new Text(Strings.texts[61]);
            text.draw(graphics, 64, n += Text.lineHeight((int)0) + 2, 33);
            this.drawSoftKeys(graphics);
            return;
        }
        super.paintMenu(graphics);
    }

    public final void select(int n) {
        if (this.exiting) return;

        // The last item never reaches ItemMenu.select; it only switches into the confirmation
        // state.
        if (n == this.itemCount - 1) {
            this.exiting = true;
            this.setTitle(Strings.texts[1], Strings.texts[2]);
            super.repaint();
            return;
        }
        // Items 0 and 1 differ only in `startsNewGame`, which later decides whether startGame opens
        // the play screen or the setup screen.
        if (n == 0) {
            this.playScreen.startsNewGame = true;
            // The first choice of item 0 after construction opens the settings screen instead (n
            // becomes 2), and later choices start the game directly.
            if (!MainMenu.firstRun) {
                this.startGame();
                return;
            }
            MainMenu.firstRun = false;
            n = 2;
        } else if (n == 1) {
            this.playScreen.startsNewGame = false;
        } else if (n == 2) {
            // Visiting settings also clears firstRun, so item 0 afterwards starts the game
            // straight away.
            firstRun = false;
            this.settingsScreen.owner = this;
        } else if (n == 3) {
            this.showRules();
        } else if (n == 4) {
            this.showAbout();
        }
        super.select(n);
    }

    /**
     * Sound is paused only when a new game starts.
     */
    final void startGame() {
        if (this.playScreen.startsNewGame) {
            Sound.pause();
        }
        super.view.setScreen(this.playScreen.startsNewGame ? this.playScreen : this.setupScreen);
    }

    public final void show() {
        super.show();
        this.setTitle(Strings.texts[3], null);
        this.exiting = false;
        Sound.setState(this.settingsScreen.soundState());
        Sound.play((int)0);
    }

    public final void resume() {
        super.resume();
        Sound.setState(this.settingsScreen.soundState());
        Sound.play((int)0);
    }

    protected final void onLeftKey() {
        if (this.exiting) {
            ((Main)super.view.midlet).destroyApp(true);
            return;
        }
        super.onLeftKey();
    }

    protected final void onRightKey() {
        if (this.exiting) {
            this.exiting = false;
            this.setTitle(Strings.texts[3], null);
            ((Canvas)super.view).repaint();
        }
    }

    final void showRules() {
        this.popupMenu.open(Strings.texts, 89, 50, this);
    }

    final void showAbout() {
        // The About popup has four lines: texts[73] with a leading space, texts[75], texts[76]
        // followed by Main.version, and texts[74].
        this.popupMenu.open(new String[]{new StringBuffer().append(' ').append(Strings.texts[73]).toString(), Strings.texts[75], new StringBuffer().append(Strings.texts[76]).append(Main.version).toString(), Strings.texts[74]}, 0, 4, this);
    }
}
