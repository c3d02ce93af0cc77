/*
 * Options menu with four labelled choice groups, whose selected indices live in Menu's itemLayout
 * array and are stored as a five-byte record named "opt". loadOptions copies the record into the
 * layout, or the defaults when the record is missing or not five bytes long. The left key saves,
 * pushes the settings to the game screen and the sound volume, then opens the game or nextScreen.
 * The right key discards edits by reloading and returns to the parent menu.
 */
import javax.microedition.lcdui.Image;

final class OptionsScreen extends Menu
{
	GameMenu parentScreen;
	BaseScreen nextScreen;
	byte[] options = new byte[] { 0, 2, 0, 2, 0 };

	static Image blueImage = GameView.loadImage( "blue_b" );
	static Image redImage = GameView.loadImage( "red_b" );
	static Object labels[] = new Object[]
		{ StringTable.strings[ 40 ], StringTable.strings[ 41 ], StringTable.strings[ 42 ], StringTable.strings[ 43 ] };

	OptionsScreen( GameView canvas, GameMenu parentScreen )
	{
		super( canvas );
		addTextItem( StringTable.strings[ 45 ], 1 );
		addItems( new Object[] { blueImage, redImage }, 0 );
		addTextItem( StringTable.strings[ 46 ], 1 );
		addItems( new Object[] { StringTable.strings[ 47 ], StringTable.strings[ 48 ], StringTable.strings[ 49 ],
			StringTable.strings[ 50 ] }, 0 );
		addTextItem( StringTable.strings[ 51 ], 1 );
		addItems( new Object[] { StringTable.strings[ 52 ], StringTable.strings[ 53 ] }, 0 );
		addTextItem( StringTable.strings[ 39 ], 1 );
		addItems( labels, 2 );
		this.parentScreen = parentScreen;
		setHeaderFooter( StringTable.strings[ 12 ], StringTable.strings[ 13 ] );
		loadOptions();
	}

	protected final void onRightKey()
	{
		loadOptions();
		canvas.setScreen( parentScreen );
	}

	protected final void onLeftKey()
	{
		saveOptions();
		parentScreen.gameScreen.refreshSettings();
		// The music choice, 0 to 3, maps to a volume; a nonzero volume plays sound 0 and zero
		// pauses playback.
		SoundManager.setVolume( getMusicSetting() );
		if ( SoundManager.instance != null ) {
			SoundManager.instance.updateVolume();
			if ( SoundManager.getVolume() > 0 )
				SoundManager.play( 0 );
			else
				SoundManager.pause();
		}
		if ( nextScreen == null )
			parentScreen.openGame();
		else
			canvas.setScreen( nextScreen );
	}

	public final void loadOptions()
	{
		byte[] opts = LevelMenu.readRecord( "opt" );
		if ( opts == null || opts.length != 5 )
			opts = options;
		else
			options = opts;
		// Each option's current choice sits 12 entries apart in itemLayout, at 10, 22, 34 and 46.
		// The fifth, at 58, is set only when more than eight items exist, and is reduced modulo
		// the choice count of item 9.
		itemLayout[ 10 ] = opts[ 0 ];
		itemLayout[ 22 ] = opts[ 1 ];
		itemLayout[ 34 ] = opts[ 2 ];
		itemLayout[ 46 ] = opts[ 3 ];
		if ( itemCount > 8 )
			itemLayout[ 58 ] = opts[ 4 ] % ( ( Object [] ) items[ 9 ] ).length;
	}

	public final void saveOptions()
	{
		options[ 0 ] = ( byte ) itemLayout[ 10 ];
		options[ 1 ] = ( byte ) itemLayout[ 22 ];
		options[ 2 ] = ( byte ) itemLayout[ 34 ];
		options[ 3 ] = ( byte ) itemLayout[ 46 ];
		options[ 4 ] = itemCount > 8 ? ( byte ) itemLayout[ 58 ] : 0;
		LevelMenu.writeRecord( "opt", options );
	}

	public final int getMusicSetting()
	{
		return itemLayout[ 22 ];
	}

	public final boolean isMusicOn()
	{
		return itemLayout[ 22 ] > 0;
	}

	public final boolean isPlayerFirst()
	{
		return itemLayout[ 10 ] == 0;
	}

	public final boolean isNormalGame()
	{
		return itemLayout[ 34 ] == 0;
	}

	public final int getDifficulty()
	{
		return itemLayout[ 46 ];
	}
}
