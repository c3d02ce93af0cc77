import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the 140 shared strings from a resource holding two UTF strings: all texts joined, then one
 * char per entry giving its length. The single instance exists only to reach getResourceAsStream.
 */
public final class StringTable {
	public static String[] strings = new String[140];

	private static final StringTable instance = new StringTable();

	public static final void loadStrings(String what) throws IOException {
		InputStream instream;

		if ((instream = instance.getClass().getResourceAsStream(what)) == null) {
			throw new IOException(what + ": File not found");
		}
		DataInputStream is = new DataInputStream(instream);

		String text, lengths;
		try {
			text = is.readUTF();
			lengths = is.readUTF();
		} finally {
			// The stream is closed even when a read throws.
			is.close();
		}
		int length;
		if ((length = lengths.length()) != strings.length) {
			// A count mismatch throws before any entry is replaced.
			throw new IOException("Wrong string count: " + length);
		}

		for (int i = 0, n = 0; i < strings.length; i++) {
			length = lengths.charAt(i) & 65535;
			// Each length char cuts the next slice; lengths 3 and 5 give text[0..3) and
			// text[3..8).
			strings[i] = text.substring(n, n + length);
			n += length;
		}
	}
}
