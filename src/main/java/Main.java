/*
 * Serves as the MIDlet entry point. The constructor loads the string table and version, and the
 * lifecycle methods create, start, resume, pause or stop one shared GameView.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	GameView canvas = null;
	static String version = null;

	public Main() {
		try {
			StringTable.loadStrings("/Ru.lng");
		} catch (IOException e) {
			// A failed load is only logged, so startup goes on with the table entries left null.
			e.printStackTrace();
		}
		version = getAppProperty("MIDlet-Version");
		if (version == null) {
			version = "1.0.0";
		}
	}

	public final void startApp() {
		// startApp runs again after a pause, so the view is built once and then resumed instead of
		// restarted.
		if (canvas == null) {
			canvas = new GameView(this);
		}
		if (canvas.running) {
			canvas.resume();
		} else {
			Display display = Display.getDisplay(this);
			display.setCurrent(canvas);
			canvas.start();
		}
	}

	public final void destroyApp(boolean unconditional) {
		canvas.stop();
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public final void pauseApp() {
		canvas.pause();
		notifyPaused();
	}
}
