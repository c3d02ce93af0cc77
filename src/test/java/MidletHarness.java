import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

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
		waitFor("key 5 leads to the main menu", () -> {
			if (screen() instanceof GameMenu) return true;
			view.keyPressed(Canvas.KEY_NUM5);
			return false;
		});
		return (GameMenu) screen();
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
	protected final void choose(Menu menu, int item) throws Exception {
		while (menu.cursorY != item) key(menu.cursorY < item ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM5);
	}

	protected final void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
