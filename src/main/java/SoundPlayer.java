/*
 * Plays one at a time of eleven preloaded sound resources through MMAPI Player objects. The
 * constructor builds every player from /sound/N.mid or /sound/N.wav. play stops the current sound,
 * then realizes, prefetches, rewinds, sets the loop count and volume, and starts the chosen
 * player. pause stops the sound but keeps the queued index. startAsync replays a looping track and
 * starts a thread whose run method checks the queued player and plays it again if it is not in the
 * started state.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable
{
	private Player[] players;
	
	/**
	 * Stays -1 until the first play; stopPlayback does nothing while it is negative.
	 */
	public int currentIndex;
	
	/**
	 * The track to resume: a full stop sets it to -1, while pause keeps it.
	 */
	public int queuedIndex;
	
	boolean loop;
	
	/**
	 * Passed to VolumeControl.setLevel, which uses a 0 to 100 scale.
	 */
	public int volume;
	
	/**
	 * The order matches the mimeTypeIndex values chosen in createPlayer.
	 */
	public String[] mimeTypes = { "audio/x-wav", "audio/midi", "audio/x-tone-seq", "audio/mpeg" };
	
	public int mimeTypeIndex;
	
    public boolean playing;
	
	
	public SoundPlayer()
	{
		currentIndex = -1;
		loop = false;
		volume = 60;
		
		createPlayers();
		
		playing = false;
	}
	
	
	public final void run()
	{
		// Sleeps in 100 ms steps while the queued player is null, and returns after one check once
		// that player exists.
		while (playing)
		{
			if (players[queuedIndex] != null)
			{
				if (players[queuedIndex].getState() == Player.STARTED)
					playing = false;
				else
					play(queuedIndex, true);
				
				return;
			}
			
			try
			{
				Thread.sleep(100L);
			}
			catch (Exception exception) {}
		}
	}
	
	
	private void createPlayers()
	{
		// Indexes 0 to 7 become MIDI players and 8 to 10 WAV players.
		players = new Player[11];
		
		for (int i = 0; i < 11; i++)
			players[i] = createPlayer(i);
	}
	
	
	public final void play(int index, boolean loop)
	{
		if (index < 0)
			return;
		
		stopPlayback(false);
		
		this.loop = loop;
		currentIndex = index;
		queuedIndex = index;
		
		try
		{
			// Each state step has its own try block, so a failure in one still lets the later
			// steps run; a player in the CLOSED state makes play return before it starts.
			if (players[currentIndex].getState() == Player.UNREALIZED)
				players[currentIndex].realize();
		}
		catch (Exception exception) {}
		try
		{
			if (players[currentIndex].getState() == Player.REALIZED)
				players[currentIndex].prefetch();
			else
				if (players[currentIndex].getState() == Player.CLOSED)
					return;
		}
		catch (Exception exception) {}
		try
		{
			// Rewinds to one microsecond in, so a replay starts from the top instead of where the
			// last stop left it.
			players[currentIndex].setMediaTime(1L);
		}
		catch (Exception exception) {}
		try
		{
			if (this.loop)
			{
				try
				{
					// A loop count of -1 repeats the sound until it is stopped.
					players[currentIndex].setLoopCount(-1);
				}
				catch (IllegalArgumentException illegalArgumentException)
				{
					players[currentIndex].setLoopCount(0);
				}
			}
			else
			{
				players[currentIndex].setLoopCount(1);
			}
			
		}
		catch (Exception exception) {}
		try
		{
			((VolumeControl)players[currentIndex].getControl("VolumeControl")).setLevel(volume);
			
			players[currentIndex].start();
		}
		catch (Exception exception) {}
	}
	
	
	/**
	 * keepQueued true keeps queuedIndex for startAsync; false sets it to -1.
	 */
	public final void stopPlayback(boolean keepQueued)
	{
		try
		{
			if (currentIndex < 0)
				return;
			
			if (players[currentIndex] != null)
				players[currentIndex].stop();
			
			if (!keepQueued)
				queuedIndex = -1;
		}
		catch (Exception exception) {}
	}
	
	
	private Player createPlayer(int soundIndex) {
		Player player = null;
		String resourcePath = null;

		// For example, index 3 loads /sound/3.mid and index 9 loads /sound/9.wav.
		if (soundIndex < 8)
			resourcePath = new StringBuffer().append("/sound/").append(soundIndex).append(".mid").toString();
		else
			resourcePath = new StringBuffer().append("/sound/").append(soundIndex).append(".wav").toString();
		
		// mimeTypeIndex is a field overwritten for each player created, so afterwards it holds the
		// type of the last one.
		if (resourcePath.endsWith("wav"))
		    mimeTypeIndex = 0;
		else if (resourcePath.endsWith("mid"))
		    mimeTypeIndex = 1;
		else if (resourcePath.endsWith("jts"))
		    mimeTypeIndex = 2;
		else if (resourcePath.endsWith("mp3"))
		    mimeTypeIndex = 3;
		
		try
		{
			ByteArrayInputStream inputStream = new ByteArrayInputStream(ResourceLoader.loadResource(resourcePath, 1024));
			player = Manager.createPlayer(inputStream, mimeTypes[mimeTypeIndex]);
		}
		catch (Exception exception) {}
		
		return player;
	}
	
	
	public final void pause()
	{
		stopPlayback(true);
	}
	
	
	/**
	 * Only looping tracks whose player exists are resumed; one-shot sounds are not replayed.
	 */
	public final void startAsync()
	{
		if (loop && queuedIndex > -1 && players[queuedIndex] != null)
		{
			play(queuedIndex, true);
			playing = true;
			new Thread(this).start();
		}
	}
	
	
	/**
	 * Closing and nulling the slot makes startAsync skip this index.
	 */
	public final void releasePlayer(int index)
	{
		try
		{
			if (players[index] != null) {
				players[index].close();
				players[index] = null;
			}
		}
		catch (Exception exception) {}
	}
}
