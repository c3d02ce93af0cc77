/*
 * Draws text with bitmap fonts of three types, each with a strip image of lower-case Cyrillic plus
 * four Latin letters, a strip of digits and symbols, and tables of where each glyph starts in its
 * strip. The static block reads the six start tables from one resource, and setText loads the six
 * images on first use. setText maps every character to a glyph index and sums the text width. draw
 * then shows each glyph by clipping its strip. measureChar and heightFor give the same metrics
 * without an instance.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontText
{
	private static Image cyrImage2;
	private static Image cyrImage0;
	private static Image cyrImage1;
	private static Image digitImage2;
	private static Image digitImage0;
	private static Image digitImage1;

	private static int[] letterStarts2;
	private static int[] letterStarts0;
	private static int[] letterStarts1;

	private static int[] symbolStarts0;
	private static int[] symbolStarts2;
	private static int[] symbolStarts1;

	private String text;

	private int[] glyphs;
	private int width;

	public int fontType;

	static
	{
		try {
			FontText wrap = new FontText();
			InputStream stream = wrap.getClass().getResourceAsStream( "/ruslens" );
			letterStarts1 = readTable( stream );
			letterStarts2 = readTable( stream );
			letterStarts0 = readTable( stream );

			symbolStarts1 = readTable( stream );
			symbolStarts2 = readTable( stream );
			symbolStarts0 = readTable( stream );
			stream.close();
		}
		catch ( Exception e ) {}
	}

	/**
	 * Reads a length byte, then a first value and successive deltas, each taken as a signed byte,
	 * and accumulates them into absolute positions. For example, bytes 3, 0, 5, 4 give {0, 5, 9}.
	 * Entry i+1 minus entry i is the width of glyph i, so a table for n glyphs holds n+1 entries.
	 */
	private static final int[] readTable( InputStream is )
	throws Exception
	{
		int size = is.read();
		int[] t = new int[ size ];

		t[ 0 ] = (byte) is.read();

		for ( int i = 1; i < size; ++i ) {
			int v = is.read();
			t[ i ] = t[ i - 1 ] + (byte) v;
		}

		return t;
	}

	public FontText() {}

	public FontText( String text )
	{
		setText( text, 0 );
	}

	public FontText( String text, int fontType )
	{
		setText( text, fontType );
	}

	/**
	 * Font 0 is 8 pixels high, font 1 is 9, and font 2 or any other value is 7.
	 */
	public static final int heightFor( int fontType )
	{
		switch ( fontType )
		{
			case 0:
				return 8;
			case 1:
				return 9;
			case 2:
			default:
				return 7;
		}
	}

	/**
	 * Same mapping as heightFor, applied to this instance's fontType; draw keeps its own copy of
	 * these heights.
	 */
	public final int getHeight()
	{
		switch ( fontType )
		{
			case 0:
				return 8;
			case 1:
				return 9;
			case 2:
			default:
				return 7;
		}
	}

	public final int getWidth()
	{
		return width;
	}

	public final String toString()
	{
		return text;
	}

	public final void setText( String text )
	{
		setText( text, fontType );
	}

	public final void setText( String text, int fontType )
	{
		// Clearing first means a null text leaves the instance empty, so draw does nothing.
		clear();
		if ( text == null ) return;

		if ( cyrImage1 == null ) {
			cyrImage1 = GameView.loadImage( "rus" );
			cyrImage0 = GameView.loadImage( "rust" );
			cyrImage2 = GameView.loadImage( "russ" );
			digitImage1 = GameView.loadImage( "num" );
			digitImage0 = GameView.loadImage( "numt" );
			digitImage2 = GameView.loadImage( "nums" );
		}

		this.fontType = fontType;

		// Lower-casing lets upper-case input match the lower-case glyph strings.
		this.text = text.toLowerCase();
		glyphs = new int[ this.text.length() ];

		// Width starts at 1. In font 1 each glyph overlaps the previous one by a pixel, matching
		// the x1 -= 1 step in draw. For example, two font-1 glyphs 5 and 4 wide give 1 - 1 + 5 - 1
		// + 4 = 8.
		width = 1;

		int[] symbolStarts = null;
		int[] letterStarts = null;

		switch ( fontType )
		{
			case 0:
				symbolStarts = symbolStarts0;
				letterStarts = letterStarts0;
				break;
			case 1:
				symbolStarts = symbolStarts1;
				letterStarts = letterStarts1;
				break;
			case 2:
				symbolStarts = symbolStarts2;
				letterStarts = letterStarts2;
				break;
			default:
				break;
		}

		int sizeAdjustment = fontType == 1 ? 1 : 0;

		for ( int j = 0; j < glyphs.length; ++j ) {
			width -= sizeAdjustment;
			char ch = this.text.charAt( j );
			glyphs[ j ] = "абвгдежзийклмнопрстуфхцчшщъыьэюяfgsl".indexOf( ch );
			if ( glyphs[ j ] < 0 ) {
				glyphs[ j ] = "0123456789!\"#$%&'()*+,-./:;<=>?[\\]{|}~@©_ ".indexOf( ch );
				// A character found in neither string falls back to the last symbol entry, the
				// space.
				if ( glyphs[ j ] < 0 )
					glyphs[ j ] = "0123456789!\"#$%&'()*+,-./:;<=>?[\\]{|}~@©_ ".length() - 1;
				width += symbolStarts[ glyphs[ j ] + 1 ] - symbolStarts[ glyphs[ j ] ];
				// high bit marks a glyph from the digits and symbols table
				glyphs[ j ] |= 0x80000000;
			} else {
				width += letterStarts[ glyphs[ j ] + 1 ] - letterStarts[ glyphs[ j ] ];
			}
		}
	}

	public final void clear()
	{
		text = null;
		glyphs = null;
	}

	/**
	 * BOTTOM moves the text up by the font height, HCENTER moves it left by half the width and
	 * RIGHT by the full width; other anchor bits are treated as top-left.
	 */
	public final void draw( Graphics g, int x, int y, int anchor )
	{
		if ( text == null ) return;
		g.clipRect( 0, 0, 128, 160 );
		// This clip is restored before each glyph and again at the end, so each glyph's cell clip
		// never narrows the next one.
		int oldXClip = g.getClipX();
		int oldYClip = g.getClipY();
		int oldWidthClip = g.getClipWidth();
		int oldHeightClip = g.getClipHeight();

		int x1 = x;
		int y1 = y;

		int height = 0;
		switch ( fontType )
		{
			case 0:
				height = 8;
				break;
			case 1:
				height = 9;
				break;
			case 2:
				height = 7;
				break;
			default:
				break;
		}

		if ( ( anchor & Graphics.BOTTOM ) != 0 ) y1 -= height;

		if ( ( anchor & Graphics.HCENTER ) != 0 )
			x1 -= width >> 1;
		else if ( ( anchor & Graphics.RIGHT ) != 0 )
			x1 -= width;

		int[] symbolStarts = null;
		int[] letterStarts = null;

		switch ( fontType )
		{
			case 0:
				symbolStarts = symbolStarts0;
				letterStarts = letterStarts0;
				break;
			case 1:
				symbolStarts = symbolStarts1;
				letterStarts = letterStarts1;
				break;
			case 2:
				symbolStarts = symbolStarts2;
				letterStarts = letterStarts2;
				break;
			default:
				break;
		}

		Image src = null;
		int glyphX = 0;
		int glyphWidth = 0;

		for ( int i = 0; i < glyphs.length; ++i ) {
			if ( ( glyphs[ i ] & 0x80000000 ) != 0 ) {
				switch ( fontType )
				{
					case 0:
						src = digitImage0;
						break;
					case 1:
						src = digitImage1;
						break;
					case 2:
						src = digitImage2;
						break;
					default:
						break;
				}
				glyphX = symbolStarts[ glyphs[ i ] & 0x7FFFFFFF ];
				glyphWidth = symbolStarts[ ( glyphs[ i ] & 0x7FFFFFFF ) + 1 ] - glyphX;
			} else {
				switch ( fontType )
				{
					case 0:
						src = cyrImage0;
						break;
					case 1:
						src = cyrImage1;
						break;
					case 2:
						src = cyrImage2;
						break;
					default:
						break;
				}
				glyphX = letterStarts[ glyphs[ i ] ];
				glyphWidth = letterStarts[ glyphs[ i ] + 1 ] - glyphX;
			}

			// The whole strip is drawn shifted left by the glyph's start, clipped to one cell. A
			// glyph at strip x 12 and 5 wide, drawn at x1 30, puts the strip at 18 and shows only
			// 30 to 35.
			g.setClip( oldXClip, oldYClip, oldWidthClip, oldHeightClip );
			g.clipRect( x1, y1, glyphWidth, height );
			// Intersecting with the screen again keeps a cell that sticks out past an edge from
			// drawing there.
			g.clipRect( 0, 0, 128, 160 );
			g.drawImage( src, x1 - glyphX, y1, Graphics.TOP | Graphics.LEFT );
			x1 += glyphWidth;
			if ( fontType == 1 ) {
				x1 -= 1;
			}
		}

		g.setClip( oldXClip, oldYClip, oldWidthClip, oldHeightClip );
	}

	/**
	 * Width of one character without building a FontText, using the same lookup and fallback as
	 * setText but without lower-casing or the font-1 overlap. wrapText in HelpScreen adds these
	 * widths up.
	 */
	public static final int measureChar( char ch, int fontType )
	{
		int[] symbolStarts = null;
		int[] letterStarts = null;

		switch ( fontType )
		{
			case 0:
				symbolStarts = symbolStarts0;
				letterStarts = letterStarts0;
				break;
			case 1:
				symbolStarts = symbolStarts1;
				letterStarts = letterStarts1;
				break;
			case 2:
				symbolStarts = symbolStarts2;
				letterStarts = letterStarts2;
				break;
			default:
				break;
		}

		int glyph;

		if ( ( glyph = "абвгдежзийклмнопрстуфхцчшщъыьэюяfgsl".indexOf( ch ) ) < 0 ) {
			if ( ( glyph = "0123456789!\"#$%&'()*+,-./:;<=>?[\\]{|}~@©_ ".indexOf( ch ) ) < 0 )
				glyph = "0123456789!\"#$%&'()*+,-./:;<=>?[\\]{|}~@©_ ".length() - 1;

			return symbolStarts[ glyph + 1 ] - symbolStarts[ glyph ];
		}

		return letterStarts[ glyph + 1 ] - letterStarts[ glyph ];
	}
}
