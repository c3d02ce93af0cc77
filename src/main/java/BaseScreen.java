/*
 * Base for screens painted on a GameView canvas, with a wait and notify handshake between the
 * thread that calls update() and the key or control events. update() repaints synchronously and
 * then blocks in waitWhilePending() until wakeUp() is called by a handled key, resume() or
 * stopScreen(). After stopScreen(), every later wait and repaint returns at once. onKey turns
 * keypad digits and game actions into cursor moves, or into a fire flag that subclasses read. The
 * pending flag is set by setPending() and cleared by resume(); while it is set, waits keep going
 * and key input is dropped.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
	protected GameView canvas;
	public static final Random random = new Random();

	protected FontText header;
	protected FontText footer;
	protected boolean fireKeyPressed = false;
	protected int cursorShown = 0;
	protected int cursorX;
	protected int cursorY;
	public boolean pending = false;
	protected int stateCode = 0;
	protected boolean stopped;

	protected BaseScreen( GameView canvas )
	{
		this.canvas = canvas;
	}

	public void setCanvas( GameView canvas )
	{
		this.canvas = canvas;
	}

	final void paintClipped( Graphics g )
	{
		// The clip is reset and then intersected with the 128x160 area, so paint() cannot draw
		// outside it whatever clip the caller left.
		g.setClip( 0, 0, 128, 160 );
		g.clipRect( 0, 0, 128, 160 );
		paint( g );
	}

	public void reset()
	{
		stopped = false;
		fireKeyPressed = false;
		stateCode = 0;
	}

	public void resume()
	{
		pending = false;
		wakeUp();
	}

	public void stopScreen()
	{
		stopped = true;
		wakeUp();
	}

	public void collectGarbage()
	{
		System.gc();
	}

	public abstract void paint( Graphics g );

	protected final void paintHeaderFooter( Graphics g )
	{
		// Both share the bottom edge at y 159, with the header anchored bottom-left and the footer
		// bottom-right.
		if ( header != null ) header.draw( g, 1, 159, Graphics.BOTTOM | Graphics.LEFT );
		if ( footer != null ) footer.draw( g, 127, 159, Graphics.BOTTOM | Graphics.RIGHT );
	}

	final void update()
	{
		if ( stopped ) {
			collectGarbage();
			return;
		}

		// A stateCode of -1 repaints without blocking; any other value repaints and then waits for
		// a key or a wakeUp().
		if ( stateCode == -1 )
			repaintNow();
		else
			refreshAndWait();
	}

	protected void refreshAndWait()
	{
		repaintNow();
		waitWhilePending();
	}

	protected final void repaintNow()
	{
		if ( stopped ) return;
		canvas.repaint();
		// serviceRepaints makes the paint finish before this returns, so the caller's next state
		// change does not race the paint.
		canvas.serviceRepaints();
		Thread.yield();
	}

	public void setPending()
	{
		pending = true;
	}

	protected void onLeftKey() {}

	protected void onRightKey() {}

	public final synchronized void waitFor( int ms )
	{
		if ( stopped ) return;
		try {
			wait( ms );
			// If the screen became pending during the timed wait, it keeps waiting until resume()
			// clears the flag.
			if ( pending ) waitWhilePending();
		}
		catch ( Exception e ) {}
	}

	public final synchronized void waitWhilePending()
	{
		if ( stopped ) return;
		try {
			// Waits at least once even when nothing is pending; an interrupt or a stop ends the
			// wait quietly.
			do
				wait();
			while ( pending && !stopped );
		}
		catch ( Exception e ) {}
	}

	public final synchronized void wakeUp()
	{
		notifyAll();
	}

	public final void setHeaderFooter( String header, String footer )
	{
		this.header = header != null ? new FontText( header, 1 ) : null;
		this.footer = footer != null ? new FontText( footer, 1 ) : null;
	}

	public void onKey( int keyCode, int gameAction )
	{
		// Handled keys only change the cursor fields or fireKeyPressed and then wake the waiting
		// thread; cursor values are not bounded here.
		if ( pending || stateCode == -1 ) return;

		switch ( keyCode )
		{
			case Canvas.KEY_NUM2:
				--cursorY;
				break;
			case Canvas.KEY_NUM8:
				++cursorY;
				break;
			case Canvas.KEY_NUM4:
				--cursorX;
				break;
			case Canvas.KEY_NUM6:
				++cursorX;
				break;
			case Canvas.KEY_NUM7:
				--cursorX;
				++cursorY;
				break;
			case Canvas.KEY_NUM9:
				++cursorX;
				++cursorY;
				break;
			case Canvas.KEY_NUM1:
				--cursorX;
				--cursorY;
				break;
			case Canvas.KEY_NUM3:
				++cursorX;
				--cursorY;
				break;
			case Canvas.KEY_NUM5:
				fireKeyPressed = true;
				break;

			// Digit keys take priority; any other key falls back to its game action, and an
			// unknown action returns without waking anyone.
			default:
				switch ( gameAction )
				{
					case Canvas.UP:
						--cursorY;
						break;
					case Canvas.DOWN:
						++cursorY;
						break;
					case Canvas.LEFT:
						--cursorX;
						break;
					case Canvas.RIGHT:
						++cursorX;
						break;
					case Canvas.FIRE:
						fireKeyPressed = true;
						break;
					default:
						return;
				}
		}

		wakeUp();
	}
}
