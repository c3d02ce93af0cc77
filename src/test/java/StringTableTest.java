/*
 * Checks that StringTable.loadStrings throws IOException for a missing resource and for a file
 * with a wrong text count, and leaves the loaded strings unchanged.
 */
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.*;

public class StringTableTest {

	@Test
	public void missingFileOrWrongCountThrowsAndKeepsTheTexts() throws Exception {
		StringTable.loadStrings("/Ru.lng");
		// A copy is kept because a comparison against the same array would still pass if the
		// failed loads overwrote it in place.
		String[] before = StringTable.strings.clone();
		try {
			StringTable.loadStrings("/missing.lng");
			fail();
		} catch (IOException e) {
			assertEquals("/missing.lng: File not found", e.getMessage());
		}
		try {
			StringTable.loadStrings("/two-texts.lng");
			fail();
		} catch (IOException e) {
			assertEquals("Wrong string count: 2", e.getMessage());
		}
		assertArrayEquals(before, StringTable.strings);
	}
}
