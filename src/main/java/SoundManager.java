/*
 * Plays one sound resource at a time through Mobile Media API Players, one Player per name in
 * soundNames, all created when ensureInstance first builds the single instance. The static methods
 * forward to that instance and do nothing when there is none. The volume is kept as 0, 40, 60 or
 * 80 and is set by setVolume from a choice index of 0 to 3. startPlayer stops the current player
 * before starting another. release closes all players and drops the instance, so a later
 * ensureInstance builds them again.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
	public static SoundManager instance = null;

	private static int volume = 60;

	private static final int AUDIO_MIDI		= 0;

	/**
	 * soundTypes picks both the extension and the MIME type; every entry is MIDI, so every path
	 * ends in .mid.
	 */
	private static final String[] soundExtensions = { ".mid", ".wav" };
	private static final String[] soundNames = { "intro", "move", "win", "lost", "err", "crown", "cap" };
	private static final int[] soundTypes = { AUDIO_MIDI, AUDIO_MIDI, AUDIO_MIDI, AUDIO_MIDI, AUDIO_MIDI, AUDIO_MIDI, AUDIO_MIDI };

	private int currentIndex = -1;

	private Player[] players;

	private static long mediaTime = -1;

	static final void ensureInstance()
	{
		if ( instance == null )
			instance = new SoundManager();
	}

	/**
	 * Choice 1 becomes 40, 2 becomes 60 and 3 becomes 80; 0 and any other value mute. getVolume
	 * inverts this mapping.
	 */
	public static final void setVolume( int index )
	{
		switch ( index ) {
			case 0:
				volume = 0;
				break;
			case 1:
				volume = 40;
				break;
			case 2:
				volume = 60;
				break;
			case 3:
				volume = 80;
				break;
			default:
				volume = 0;
				break;
		}
	}

	public static final int getVolume()
	{
		switch ( volume ) {
			case 0:
				return 0;
			case 40:
				return 1;
			case 60:
				return 2;
			case 80:
				return 3;
			default:
				return 0;
		}
	}

	public static final void pause()
	{
		if ( instance != null )
			instance.stopCurrent();
	}

	public static final void play( int index )
	{
		if ( instance != null )
			instance.startPlayer( index );
	}

	public static final void release()
	{
		if ( instance != null ) {
			instance.closePlayers();
			instance = null;
		}
	}

	private SoundManager()
	{
		players = new Player[ soundNames.length ];
		for ( int i = 0; i < players.length; ++i )
			players[ i ] = createPlayer( "/sounds/" + soundNames[ i ] + soundExtensions[ soundTypes[ i ] ], soundTypes[ i ], i == 0 ? -1 : 1 );
	}

	private final Player createPlayer( String soundName, int soundType, int repeat )
	{
		Player player = null;
		InputStream is;
		if ( ( is = getClass().getResourceAsStream( soundName ) ) != null ) {
			try {
				if ( ( player = Manager.createPlayer( is, soundType == AUDIO_MIDI ? "audio/midi" : "audio/x-wav" ) ) != null )
					player.realize();
				player.setLoopCount( repeat );
			}
			catch ( Exception e ) {
				System.out.println( "wrong sound:" + soundName );
				e.printStackTrace();
				// Any failure while creating, realizing or setting the loop count closes the player
				// and its stream and leaves the slot empty.
				try {
					if ( player != null )
						player.close();
					is.close();
				}
				catch ( Exception e2 ) {}
				player = null;
			}
		}

		return player;
	}

	private void closePlayers()
	{
		if ( players != null ) {
			for ( int i = 0; i < players.length; ++i ) {
				if ( players[ i ] != null ) {
					try {
						if ( players[ i ].getState() != Player.CLOSED ) {
							players[ i ].stop();
							players[ i ].deallocate();
							players[ i ].close();
						}
					}
					catch ( Exception e ) {}
					players[ i ] = null;
				}
			}
			players = null;
		}
	}

	public final void updateVolume()
	{
		// A current player that is not running is restarted through play; a running one only has
		// its level changed. An exception forgets the current index.
		if ( players != null && currentIndex >= 0 && currentIndex < players.length && players[ currentIndex ] != null ) {
			try {
				if ( players[ currentIndex ].getState() != Player.STARTED )
					play( currentIndex );
				else {
					VolumeControl vc = ( VolumeControl ) players[ currentIndex ].getControl( "VolumeControl" );
					if ( vc != null )
						vc.setLevel( volume );
				}
			}
			catch ( Exception e ) {
				currentIndex = -1;
				e.printStackTrace();
			}
		}
	}

	private void startPlayer( int index )
	{
		if ( players == null || index < 0 || index >= players.length || players[ index ] == null )
			return;
		try {
			// Asking again for a sound that is already playing does nothing, and a different index
			// stops the old one first. With volume 0 the index still becomes current but nothing
			// starts, so updateVolume can start it later.
			if ( currentIndex == index ) {
				if ( players[ index ].getState() == Player.STARTED )
					return;
			} else
				stopCurrent();

			currentIndex = index;
			VolumeControl vc = ( VolumeControl ) players[ index ].getControl( "VolumeControl" );
			if ( vc != null )
				vc.setLevel( volume );

			if ( volume > 0 ) {
				players[ index ].prefetch();
				players[ index ].start();
			}
		}
		catch ( Exception e ) {
			currentIndex = -1;
			e.printStackTrace();
		}
	}

	private void stopCurrent()
	{
		if ( players == null || currentIndex < 0 || players[ currentIndex ] == null )
			return;
		try {
			if ( players[ currentIndex ].getState() == Player.STARTED ) {
				// The stop position is kept in mediaTime, with an unknown time stored as 0.
				mediaTime = players[ currentIndex ].getMediaTime();
				if ( mediaTime == Player.TIME_UNKNOWN )
					mediaTime = 0;
			}
			if ( players[ currentIndex ].getState() != Player.CLOSED ) {
				players[ currentIndex ].stop();
				// deallocate frees the player's resources but leaves it open, so a later prefetch
				// and start can reuse it.
				players[ currentIndex ].deallocate();

				System.gc();
				Thread.yield();
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
