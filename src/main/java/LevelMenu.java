/*
 * A menu with three modes. Sources mode chooses between saved games in the "sav" record store and
 * the bundled "/pos" resource. List mode shows one row per level read from that source, and
 * actions mode offers select, delete (saves only) and back for the chosen row. Each setMode call
 * rebuilds the rows, and entering actions mode stores the list cursor in savedIndex so startLevel
 * and deleteSave act on that row. Every level blob begins with a UTF label; the bytes after it go
 * to PuzzleCanvas.loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class LevelMenu extends Menu
{
	/**
	 * Mode values compared against mode; setMode fills the rows differently for each.
	 */
	private static int actionsMode = 4;
	private static int sourcesMode = 5;
	private static int listMode = 6;
	int mode;
	int savedIndex = 0;
	static final String cmdBack =	StringTable.strings[7];
	static final String cmdDelete =	StringTable.strings[55];
	static final String cmdSelect =	StringTable.strings[3];
	static final String backLabel = StringTable.strings[13];
	static final String cmdMenu = StringTable.strings[54];
	boolean listEmpty = false;
	String[] labels;
	byte[][] levelData;
	PuzzleCanvas gameScreen;
	GameMenu previousScreen;
	boolean useSaveStore = false; // were the items selected from the normal (level pack) or save (rms) store?
	/**
	 * Filled by the first successful readPositions, so later calls skip reading the resource.
	 */
	private byte[][] cachedPositions;
	
	LevelMenu(GameView canvas, GameMenu previousScreen, PuzzleCanvas gameScreen)
	{
		super(canvas);
		this.gameScreen = gameScreen;
		this.previousScreen = previousScreen;
		itemAnchor = 1;
	}

	public final void setUseSaveStore( boolean b )
	{
		this.useSaveStore = b;
	}
	public final void reset()
	{
		setMode( sourcesMode );
		super.reset();
	}

	/**
	 * In list mode the left key opens actions for the highlighted row, or goes back when only the
	 * empty placeholder is shown.
	 */
	protected final void onLeftKey()
	{
		if( mode == actionsMode ){
			handleSelection( cursorY );
		}
		else if( mode == sourcesMode ){
			onSelect( cursorY );
		}
		else if( listEmpty ){
			returnToPrevious();
		}
		else{
			setMode(actionsMode);
		}
	}
	
	/**
	 * The right key steps back one level: from actions to the list, from the list or the sources
	 * to the previous screen.
	 */
	protected final void onRightKey()
	{
		if( mode == actionsMode ){
			setMode( listMode );
		}
		else if( mode == sourcesMode ){
			canvas.setScreen( previousScreen );
		}
		else if( !listEmpty ){
			returnToPrevious();
		}
	}

	public final void onSelect( int commandIndex ) 
	{
		fireKeyPressed = false;
		if( mode == actionsMode ){
			handleSelection( commandIndex );
		}
		else if( mode == sourcesMode ){
			// Row 0 is the saves entry and row 1 the level pack, matching the order setMode adds
			// them; any other index keeps the current useSaveStore.
			if( commandIndex == 0 )
				setUseSaveStore( true );
			else if( commandIndex == 1 )
				setUseSaveStore( false );
			setMode( listMode );
		}
		// list mode
		else{
			startLevel(commandIndex);
		}
	}
	
	private void returnToPrevious()
	{
		canvas.setScreen( previousScreen );
	}
	
	/**
	 * Lowercases both strings before comparing, so item text matches the table strings regardless
	 * of case.
	 */
	private static boolean equalsIgnoreCase( String str1, String str2 ){
		str1 = str1.toLowerCase();
		str2 = str2.toLowerCase();
		return str1.equals( str2 );
	}
	
	private void handleSelection( int commandIndex )
	{
		// Actions are matched by label rather than index, because the delete row exists only for
		// saves and shifts back from row 2 to row 1 otherwise.
		String s = items[commandIndex].toString();
		
		if( equalsIgnoreCase(s, cmdBack) )
		{
			returnToPrevious();
		}
		else if( equalsIgnoreCase( s, cmdSelect ) ){
			startLevel(savedIndex);
		}
		else if( equalsIgnoreCase( s, cmdDelete ) ){
			// savedIndex is a position in enumeration order, so this relies on readAllRecords and
			// deleteRecord walking the records in the same order; setMode then reloads the list.
			deleteSave(savedIndex);
			setMode(listMode);
		}
		
	}
	
	private void deleteSave( int index ){
		if( listEmpty ){
			return;
		}
		deleteRecord("sav", index);
		loadItems();
	}
	
	private void setMode( int newMode )
	{
		// The rows, count and height are cleared first so each mode starts from an empty menu.
		mode = newMode;
		items = new Object[0];
		itemCount = 0;
		totalHeight = 0;
		
		// actions mode: select, delete (saves only) and back
		if( newMode == actionsMode )
		{
			// Must run before cursorY is reset: the list row under the cursor, say 3, becomes
			// savedIndex while the cursor moves to Select at 0.
			savedIndex = cursorY;
			cursorY = 0;
			setHeaderFooter(cmdSelect, backLabel);
			addTextItem(cmdSelect, 0);
			if( useSaveStore ){
				addTextItem(cmdDelete, 0);
			}
			addTextItem(cmdBack, 0);
		}
		// sources mode: saved games or the level pack
		else if( newMode == sourcesMode )
		{
			addTextItem(StringTable.strings[10], 0);
			addTextItem(StringTable.strings[14], 0);
			setHeaderFooter(StringTable.strings[3], StringTable.strings[13]);
		}
		else
		{
			loadItems();
			if( listEmpty )
			{
				setHeaderFooter(cmdBack, null);
			}
			else
			{
				setHeaderFooter( cmdMenu, cmdBack);
			}
		}
		wakeUp();
	}

	private void startLevel( int index )
	{
		// Keeps the "empty" placeholder row from being loaded as a level.
		if( !listEmpty )
		{
			// When listEmpty is false, labels and levelData have the same length.
			if( index < labels.length )
			{
				gameScreen.loadGame(levelData[index]);
				SoundManager.pause();
				canvas.setScreen( gameScreen );
			}
		}
	}
	

	private void loadItems() 
	{
		byte[][] data;
		
		// The saves store returns null or no records when nothing is saved, which leads to the
		// placeholder branch.
		data = useSaveStore ? LevelMenu.readAllRecords("sav") : readPositions();
		
		if (data != null && data.length != 0) {
			labels = new String[data.length];
			levelData = new byte[data.length][];
			
			for (int i = 0; i < data.length; i++) {
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(data[i]);
					DataInputStream dis = new DataInputStream(bais);
					// The label is lowercased and a leading difficulty word is swapped for a table
					// string, so "medium 2" becomes strings[64] + " 2"; substring lengths 4, 6 and
					// 4 match those words.
					String str = dis.readUTF().toLowerCase();
					if (str.startsWith("easy"))
						str = StringTable.strings[63] + str.substring(4);
					else if (str.startsWith("medium"))
						str = StringTable.strings[64] + str.substring(6);
					else if (str.startsWith("hard"))
						str = StringTable.strings[65] + str.substring(4);

					labels[i] = str;
					// available() on the byte-array stream is the count left after the label, so
					// the rest of the record becomes level data.
					levelData[i] = new byte[dis.available()];
					dis.readFully(levelData[i]);
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			listEmpty = false;
		} else {
			listEmpty = true;
			// With no data the list shows only this placeholder row, and listEmpty stops startLevel
			// and deleteSave from acting on it.
			labels = new String[] { StringTable.strings[8] };
		}
		items = new Object[0];
		itemCount = 0;
		totalHeight = 0;

		for (int i = 0; i < labels.length; i++)
			addTextItem(labels[i], 0);
		// Clamps the cursor after the list shrinks: with the cursor on row 4 and only four rows
		// left after a delete, it moves to row 3.
		cursorY = Math.min(cursorY, itemCount - 1);
	}

	private byte[][] readPositions()
	{
		if( cachedPositions != null )
			return cachedPositions;
		try {
			InputStream is = getClass().getResourceAsStream(
					"/pos");
			DataInputStream dis = new DataInputStream(is);
			// The resource holds an int count, then one int length per level, then the level
			// payloads back to back in the same order.
			int n = dis.readInt();
			byte[][] data = new byte[n][];
			for (int i = 0; i < n; i++) {
				data[i] = new byte[dis.readInt()];
			}
			for (int i = 0; i < n; i++) {
				int offset = 0, length;
				byte[] b = data[i];
				length = b.length;

				// read may return fewer bytes than asked, so it repeats until the buffer is full.
				do {
					offset += is.read(b, offset, length - offset);
				} while (offset < length);
			}
			is.close();
			cachedPositions = data;
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// static methods for record store support

	public final static byte[] readRecord(String filename) {
		// Treats the store as holding one record with id 1; returns null when the store is empty
		// or any call fails.
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore(filename, true);
			if (store.getNumRecords() > 0) {
				data = store.getRecord(1);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			return null;
		}
		return data;
	}
	
	public final static boolean writeRecord(String filename, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(filename, true);
			// Adds the first record, or overwrites record 1 afterwards, so readRecord gets the
			// latest data.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	
	/**
	 * Each call adds a new record, which readAllRecords then returns as one more row.
	 */
	public final static boolean appendRecord(String recordStoreName, byte[] data){
		try{
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true );
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}catch( Exception e ){
			return false;
		}
		return true;
	}
	
	public final static byte[][] readAllRecords( String recordStoreName )
	{
		try {
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			// The array is sized from the record count and filled in enumeration order; any
			// exception yields null.
			byte[][] data = new byte[ store.getNumRecords() ][];
			RecordEnumeration recordEnumeration =
				store.enumerateRecords(null, null, false);
			for(int i = 0; i < data.length; ++i){
				data[i] = store.getRecord( recordEnumeration.nextRecordId() );
			}
			recordEnumeration.destroy();
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
	
	public final static boolean deleteRecord( String recordStoreName, int index )
	{
		try {
			RecordStore store = RecordStore.openRecordStore( recordStoreName, true );
			// index is a position in the enumeration, not a record id, since ids are not
			// renumbered after deletes; index 2 skips two ids and deletes the third.
			RecordEnumeration recordEnumeration =
				store.enumerateRecords( null, null, false );
			// skip indices until we reach the desired one
			for( ; index > 0; --index)
				recordEnumeration.nextRecordId();
			
			store.deleteRecord( recordEnumeration.nextRecordId() );
			
			recordEnumeration.destroy();
			store.closeRecordStore();
		}
		catch( Exception e ){
			return false;
		}
		return true;
	}

}
