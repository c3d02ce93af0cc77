/*
 * Pages through a slice of text lines, splitting it at lines that are empty or start with a space,
 * and lays out each page the first time it is shown. setContent counts the pages and sizes the
 * page arrays. paint builds the page at cursorY through buildPage, which continues from nextLine,
 * then draws images, wrapped text and blank gaps downward from y 44. Pages are built in order,
 * because buildPage starts where the previous page stopped and onKey moves cursorY by only one.
 * The left key returns to the screen passed to setContent.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen extends BaseScreen
{
	public static final int lineHeight = FontText.heightFor( 0 );
	static String emptyLine = "";
	String[] lines;
	int nextLine = 0;
	int[] pageHeights;
	Object[] pages;
	int firstLine;
	int lastLine;
	BaseScreen returnScreen;
	boolean updating = false;

	public HelpScreen( GameView canvas )
	{
		super( canvas );
		super.header = new FontText( StringTable.strings[ 13 ], 1 );
	}

	public final void setContent( String[] lines, int start, int count, BaseScreen returnScreen )
	{
		this.lines = lines;
		firstLine = start;
		lastLine = start + count;
		this.returnScreen = returnScreen;

		// Counts the lines that are empty or start with a space; each such line opens one page.
		int l = 0;
		for ( int i = firstLine; i < lastLine; ++i )
			if ( lines[ i ].length() == 0 || lines[ i ].charAt( 0 ) == ' ' ) ++l;

		pages = new Object[ l ];
		pageHeights = new int[ l ];

		nextLine = firstLine;
	}

	public final void reset()
	{
		super.reset();
		cursorY = 0;
	}

	protected final void buildPage( int index )
	{
		Object[] buf = new Object[ 64 ];
		int itemCount = 0;
		int height = 0;
		int i = nextLine;
		// Reads from nextLine until the next separator or the end of the array; the separator at
		// nextLine itself belongs to this page. Lines starting with "help/" are loaded as images,
		// and other text is wrapped to 96 pixels.
		for ( ; i < lines.length; ++i ) {
			// an empty line or one starting with a space begins the next page
			if ( ( lines[ i ].length() == 0 || lines[ i ].charAt( 0 ) == ' ' ) && i != nextLine ) break;

			if ( lines[ i ].startsWith( "help/" ) ) {
				Image img = GameView.loadImage( lines[ i ] );
				buf[ itemCount++ ] = img;
				height += 4 + img.getHeight();
				continue;
			}

			if ( lines[ i ].length() == 0 || lines[ i ].charAt( 0 ) == ' ' ) {
				// A non-empty separator becomes a heading in font 0, and an empty one becomes the
				// shared emptyLine marker, which paintItem recognises by identity.
				buf[ itemCount++ ] = lines[ i ].length() > 0 ? new FontText( lines[ i ] ) : emptyLine;
				height = lines[ i ].length() > 0 ? FontText.heightFor( 0 ) + 2 : 0;
				continue;
			}

			FontText[] items = wrapText( lines[ i ], 96 );
			height += lineHeight * items.length;

			for ( int j = 0; j < items.length; ++j )
				buf[ itemCount++ ] = items[ j ];
		}

		// The next page resumes at the separator that stopped this one.
		nextLine = i;
		Object[] t = new Object[ itemCount ];
		System.arraycopy( buf, 0, t, 0, itemCount );
		pages[ index ] = t;
		pageHeights[ index ] = height;
	}

	public final void collectGarbage()
	{
		pages = null;
		super.collectGarbage();
	}

	public final void paint( Graphics g )
	{
		if ( stopped || pages == null ) return;

		int index = cursorY;
		if ( pages[ index ] == null ) buildPage( index );

		int oldYClip = g.getClipY();
		int oldHeightClip = g.getClipHeight();

		Menu.drawBoard( g );
		Menu.drawMenuBackground( g );

		int y = 44;
		Object[] objs = ( Object[] ) pages[ index ];

		for ( int i = 0; i < objs.length; ++i )
			y = paintItem( g, objs[ i ], y );

		Menu.drawArrows( g, index > 0, index < pages.length - 1, 72 );

		// Header and footer are drawn only when the clip reaches below y 140.
		if ( 140 < oldYClip + oldHeightClip )
			paintHeaderFooter( g );
	}

	/**
	 * Draws one page item centred at x 64 and returns the y for the next item. The empty marker
	 * adds 2, an image adds its height plus 4, and text adds its height plus 1; for example, a
	 * 20-pixel image at y 44 returns 68. Anything else returns -1.
	 */
	public final static int paintItem( Graphics g, Object item, int y )
	{
		if ( item == emptyLine )
			return y + 2;

		if ( item instanceof Image ) {
			Image img = ( Image ) item;
			g.drawImage( img, 64, y + 2, Graphics.HCENTER | Graphics.TOP );
			return y + 2 + 2 + img.getHeight();
		}

		if ( item instanceof FontText ) {
			FontText text = ( FontText ) item;
			text.draw( g, 64, y, Graphics.HCENTER | Graphics.TOP );
			return y + text.getHeight() + 1;
		}

		return -1;
	}

	public final void refreshAndWait()
	{
		// While updating is set during the synchronous repaint, onKey ignores keys, so page
		// building and drawing are not disturbed.
		updating = true;
		repaintNow();
		updating = false;
		waitWhilePending();
	}

	protected final void onLeftKey()
	{
		canvas.setScreen( returnScreen );
	}

	public final void onKey( int keyCode, int gameAction )
	{
		if ( updating || stopped || pending || stateCode == -1 ) return;

		int index = cursorY;

		switch ( keyCode )
		{
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM4:
				--index;
				break;
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM8:
				++index;
				break;
			default:
				switch ( gameAction )
				{
					case Canvas.UP:
					case Canvas.LEFT:
						--index;
						break;
					case Canvas.RIGHT:
					case Canvas.DOWN:
						++index;
						break;
					default:
						return;
				}
		}

		// Out-of-range moves are dropped without waking, so paint only sees indices inside pages.
		if ( index >= 0 && index < pages.length ) {
			cursorY = index;
			wakeUp();
		}
	}

	public final static FontText[] wrapText( String text, int maxWidth )
	{
		if ( text == null || text.length() == 0 )
			return new FontText[ 0 ];

		FontText[] wrapped = new FontText[ 64 ];
		int linesCount = 0;

		int lineWidth = 0;
		int lineStart = 0;
		int lastSpace = 0;

		int i = 0;

		FontText font = new FontText();
		// Widths are summed in font 2. At 96 pixels the line breaks at the last space if there is
		// one, otherwise just before the current character; the carried part's width is then
		// measured anew. Newlines always break.
		while ( i < text.length() ) {
			char newChar;
			if ( ( newChar = text.charAt( i ) ) == '\n' ) {
				wrapped[ linesCount++ ] = new FontText( text.substring( lineStart, i ), 2 );
				++i;
				lastSpace = i;
				lineStart = i;
				lineWidth = 0;
				continue;
			}
			if ( newChar == ' ' ) lastSpace = i;
			lineWidth += FontText.measureChar( newChar, 2 );
			if ( lineWidth >= maxWidth ) {
				if ( lastSpace != lineStart ) {
					wrapped[ linesCount++ ] = new FontText( text.substring( lineStart, lastSpace ), 2 );
					lineStart = lastSpace + 1;
				} else {
					wrapped[ linesCount++ ] = new FontText( text.substring( lineStart, i ), 2 );
					lineStart = i;
				}
				lastSpace = lineStart;

				// width of the part already moved to the next line
				font.setText( text.substring( lineStart, i + 1 ) );
				lineWidth = font.getWidth();
			}
			++i;
		}

		if ( lineStart < text.length() )
			wrapped[ linesCount++ ] = new FontText( text.substring( lineStart, text.length() ), 2 );

		FontText[] t = new FontText[ linesCount ];
		System.arraycopy( wrapped, 0, t, 0, linesCount );
		return t;
	}
}
