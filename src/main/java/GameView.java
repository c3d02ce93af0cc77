/*
 * Runs a full-screen 128x128 game canvas that shows a splash logo, then a title image with
 * blinking text, and then hands control to a menu screen. The thread started by start runs the
 * loop in run. While no screen is set, run loads the title resources, repaints about every 80 ms
 * and installs the menu once splashFrames reaches 2000; paint is what advances splashFrames. After
 * that, each iteration calls update on the current screen, and a screen replaced through setScreen
 * has collectGarbage called on it from the game thread. Key events, pause and resume, and
 * visibility changes are passed on to the current screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameView
extends GameCanvas
implements Runnable {
    /**
     * Owning MIDlet; menus cast it to reach destroyApp.
     */
    public MIDlet midlet;
    private BaseScreen currentScreen;
    /**
     * Screen replaced by the last setScreen call, held until the game thread calls collectGarbage
     * on it.
     */
    private BaseScreen previousScreen;
    private Thread gameThread;
    public boolean running;
    private Image logo;
    /**
     * Counter advanced by paint: -9 to 0 is the logo phase, 1 to 1999 is the title phase, and 2000
     * or more hands over to the menu.
     */
    private int splashFrames;
    private FontText titleText;
    BaseScreen mainMenu = null;

    public GameView(MIDlet midlet) {
        super(false);
        super.setFullScreenMode(true);
        this.midlet = midlet;
        this.logo = GameView.loadImage("logo");
        // Starting at -10 gives ten logo frames (-9 through 0) before the title phase.
        this.splashFrames = -10;
    }

    public static final Image loadImage(String string) {
        try {
            return Image.createImage("/" + string + ".png");
        }
        catch (Exception exception) {
            System.out.println("ERR loadImage:" + string);
            return null;
        }
    }

    /**
     * The new screen is reset before the old one is stopped. The old screen is parked in
     * previousScreen rather than released here, so that run frees it on the game thread.
     */
    public final void setScreen(BaseScreen screen) {
        BaseScreen screen2 = this.currentScreen;
        if (screen != null) {
            screen.reset();
        }
        if (screen2 != null) {
            screen2.stopScreen();
        }
        this.currentScreen = screen;
        this.previousScreen = screen2;
    }

    public final void paint(Graphics graphics) {
        if (graphics == null) return;

        if (this.currentScreen != null) {
            this.currentScreen.paintClipped(graphics);
            return;
        }
        // All splash drawing is confined to a fixed 128x128 area.
        graphics.setClip(0, 0, 128, 128);
        // The counter moves only here, once per paint while no screen is set, so repaints from
        // keyPressed also speed up the splash.
        if (++this.splashFrames <= 0) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 128, 128);
            if (this.logo != null) {
                graphics.drawImage(this.logo, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            }
            // At frame 0 the logo is dropped, and on its next pass run sees the null logo and
            // loads the title image in its place.
            if (this.splashFrames == 0) {
                this.logo = null;
                return;
            }
        } else {
            if (this.logo != null) {
                graphics.drawImage(this.logo, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // After 20 title frames, a black band fills the bottom 10 rows. The text shows when
            // splashFrames % 10 is 3 to 9, which is 7 frames out of every 10.
            if (this.splashFrames > 20) {
                graphics.setColor(0);
                graphics.fillRect(0, 118, 128, 10);
                if (this.splashFrames % 10 > 2) {
                    graphics.setColor(0xFFFFFF);
                    this.titleText.draw(graphics, 64, 128, 33);
                }
            }
        }
    }
    public final void start() {
        this.running = true;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Each iteration is wrapped in try, so an exception is printed and the loop carries on until
     * running is cleared.
     */
    public final void run() {
        while (this.running) {
            try {
                if (this.currentScreen != null) {
                    this.currentScreen.update();
                } else {
                    // Busy-yields until 80 ms have passed since the iteration began, so the
                    // counter rises about 12 times a second and reaches 2000 unaided after roughly
                    // 160 seconds.
                    long l = System.currentTimeMillis();
                    if (this.logo == null) {
                        this.logo = GameView.loadImage("title");
                        this.titleText = new FontText(StringTable.strings[0], 1);
                        SoundManager.ensureInstance();
                    }
                    super.repaint();
                    super.serviceRepaints();
                    Thread.yield();
                    while (System.currentTimeMillis() - l < 80L) {
                        Thread.yield();
                    }
                    // The menu is built once during the splash, so it is ready when the counter
                    // reaches 2000.
                    if (this.mainMenu == null) {
                        this.mainMenu = new GameMenu();
                        this.mainMenu.setCanvas(this);
                        this.mainMenu.reset();
                    }
                    // Reached either by counting up or by key 5 in keyPressed; the splash images
                    // and text are released once the menu takes over.
                    if (this.splashFrames >= 2000) {
                        this.setScreen(this.mainMenu);
                        this.logo = null;
                        this.titleText.clear();
                        this.titleText = null;
                    }
                }
                // Also reached after a screen update, so a screen replaced during update is
                // collected on the same iteration.
                if (this.previousScreen == null) continue;
                this.previousScreen.collectGarbage();
                this.previousScreen = null;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public final void pause() {
        if (this.currentScreen != null) {
            this.currentScreen.setPending();
        }
    }

    public final void resume() {
        if (this.currentScreen != null) {
            this.currentScreen.resume();
        }
    }

    /**
     * running is cleared before join so the loop can end. If start was never called, gameThread is
     * null, and the resulting NullPointerException is caught and printed.
     */
    public final void stop() {
        this.running = false;
        SoundManager.release();
        if (this.currentScreen != null) {
            this.currentScreen.stopScreen();
        }
        try {
            this.gameThread.join();
            this.gameThread = null;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The two codes that keyPressed routes to onLeftKey and onRightKey are not repeated, so
     * holding them acts only once.
     */
    public final void keyRepeated(int n) {
        if (this.currentScreen != null &&
            n != -6 &&
            n != -7) {

            keyPressed(n);
        }
    }

    public final void keyPressed(int n) {
        System.out.println("keyCode:" + n);
        // Only during the title phase (frames 21 to 1999), key 5 jumps the counter to 2000 so the
        // next run iteration installs the menu.
        if (this.splashFrames < 2000 && this.splashFrames > 20 && n == Canvas.KEY_NUM5) {
            this.splashFrames = 2000;
            return;
        }
        if (this.currentScreen != null) {
            if (n == -6) {
                this.currentScreen.onLeftKey();
                return;
            }
            if (n == -7) {
                this.currentScreen.onRightKey();
                return;
            }
            this.currentScreen.onKey(n, super.getGameAction(n));
        } else {
            // During the splash, any other key only forces a repaint, which also advances the
            // counter.
            super.repaint();
        }
    }

    protected final void hideNotify() {
        if (this.currentScreen != null) {
            this.currentScreen.setPending();
        }
        super.hideNotify();
    }

    protected final void showNotify() {
        // Volume is reapplied whenever the canvas becomes visible again, and a GameMenu screen
        // restarts sound 0.
        SoundManager.setVolume(SoundManager.getVolume());
        if (this.currentScreen != null) {
            this.currentScreen.resume();
            if (this.currentScreen instanceof GameMenu) {
                SoundManager.play(0);
            }
        }
        super.showNotify();
    }
}
