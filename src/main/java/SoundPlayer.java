/*
 * Plays one of a set of preloaded sounds on a low-priority worker thread. loadSounds creates and
 * prefetches one Player per path, and playSound records a pending request under the class lock.
 * The worker polls every 10 ms and starts that request once no player is still running.
 * startWorker must run before setThreadPriority or shutdown; shutdown releases all players and
 * then stops the worker.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable
{

	private static Thread worker;
	private static boolean playPending = false;
	private static Player[] players;
	private static Player currentPlayer;
	private static Player pendingPlayer;
	private static int loopCount = 1;
	/**
	 * Volatile so the worker sees shutdown clearing it.
	 */
	private static volatile boolean running;
	/**
	 * Starts false, so nothing plays until setEnabled(true).
	 */
	private static boolean enabled = false;

	public final void startWorker()
	{
		SoundPlayer.running = true;
		SoundPlayer.worker = new Thread(this);
		SoundPlayer.worker.setPriority(Thread.MIN_PRIORITY);
		SoundPlayer.worker.start();
	}

	/**
	 * Names other than the three Thread priority constants leave the priority unchanged.
	 */
	public static void setThreadPriority(String priorityName)
	{
		int priority;
		if (priorityName.equals("NORM_PRIORITY"))
		{
			priority = Thread.NORM_PRIORITY;
		}
		else if (priorityName.equals("MIN_PRIORITY"))
		{
			priority = Thread.MIN_PRIORITY;
		}
		else if (priorityName.equals("MAX_PRIORITY"))
		{
			priority = Thread.MAX_PRIORITY;
		}
		else
			return;
		SoundPlayer.worker.setPriority(priority);
	}

	public final void run()
	{
		while (SoundPlayer.running)
		{
			// The block shares the class lock with playSound and releaseSounds, so a request is
			// never read half-written.
			synchronized (SoundPlayer.class)
			{
				if (SoundPlayer.playPending)
				{
					// A refused start leaves the request pending to be retried on the next pass,
					// and a newer playSound call replaces it.
					if (startPlayer(SoundPlayer.pendingPlayer))
					{
						SoundPlayer.playPending = false;
						SoundPlayer.pendingPlayer = null;
					}
				}
			}
			Thread.yield();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	/**
	 * Closes any earlier set first; each path gets a leading '/', and an entry stays null when no
	 * format loads.
	 */
	public static void loadSounds(String[] paths)
	{
		releaseSounds();
		SoundPlayer.players = new Player[paths.length];
		for (int i = 0; i < paths.length; i++)
		{
			SoundPlayer.players[i] = createPlayer("/".concat(String.valueOf(String.valueOf(paths[i]))));
		}
	}

	private static Player createPlayer(String path)
	{
		Player result = null;
		// Formats are tried in array order, MIDI, AMR, WAV and then MMF, each with its extension
		// appended to path.
		String[] mimeTypes =
		{
			"audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"
		};
		String[] extensions =
		{
			".mid", ".amr", ".wav", ".mmf"
		};
		// try each supported format until one loads
		for (int attempt = 0; result == null && attempt < mimeTypes.length; attempt++)
		{
			InputStream stream = null;
			try
			{
				stream = GameMidlet.openResource(String.valueOf(String.valueOf(path)).concat(String.valueOf(String.valueOf(extensions[attempt]))));
				result = Manager.createPlayer(stream, mimeTypes[attempt]);
				result.realize();
				result.prefetch();
				System.gc();
			}
			catch (Exception ex)
			{
				// a player that does not prepare is no use: close it and try the next format
				if (result != null)
				{
					result.close();
					result = null;
				}
				try
				{
					stream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return result;
	}

	/**
	 * Ignored when disabled, before loadSounds, or for an out-of-range or null entry.
	 */
	public static synchronized void playSound(int index, int loops)
	{
		if (SoundPlayer.enabled && SoundPlayer.players != null)
		{
			if (index < SoundPlayer.players.length && SoundPlayer.players[index] != null)
			{
				SoundPlayer.loopCount = loops;
				SoundPlayer.pendingPlayer = SoundPlayer.players[index];
				SoundPlayer.playPending = true;
			}
		}
	}

	/**
	 * Returns false without starting while the current player is still STARTED. On MediaException
	 * the player becomes current only so that stopSound can stop and clear it.
	 */
	private static boolean startPlayer(Player player)
	{
		if (SoundPlayer.currentPlayer != null && SoundPlayer.currentPlayer.getState() == Player.STARTED)
		{
			return false;
		}
		try
		{
			player.setLoopCount(SoundPlayer.loopCount);
			player.start();
			SoundPlayer.currentPlayer = player;
			return true;
		}
		catch (MediaException ex)
		{
			SoundPlayer.currentPlayer = player;
			stopSound();
			return false;
		}
	}

	/**
	 * Stops the current player if it is started and forgets it in either case; this method takes
	 * no lock.
	 */
	public static void stopSound()
	{
		if (SoundPlayer.currentPlayer != null)
		{
			if (SoundPlayer.currentPlayer.getState() == Player.STARTED)
			{
				try
				{
					SoundPlayer.currentPlayer.stop();
				}
				catch (MediaException ex)
				{
				}
			}
			SoundPlayer.currentPlayer = null;
		}
	}

	public static synchronized void releaseSounds()
	{
		stopSound();
		SoundPlayer.playPending = false;
		SoundPlayer.pendingPlayer = null;
		SoundPlayer.currentPlayer = null;
		if (SoundPlayer.players != null)
		{
			for (int i = 0; i < SoundPlayer.players.length; i++)
			{
				if (SoundPlayer.players[i] != null)
				{
					SoundPlayer.players[i].close();
				}
				SoundPlayer.players[i] = null;
			}
		}
		SoundPlayer.players = null;
		System.gc();
	}

	/**
	 * Players are released before running is cleared, and join then waits for the worker's loop to
	 * exit.
	 */
	public static void shutdown()
	{
		releaseSounds();
		SoundPlayer.running = false;
		try
		{
			SoundPlayer.worker.join();
		}
		catch (Exception ex)
		{
		}
		SoundPlayer.worker = null;
		System.gc();
	}

	/**
	 * Disabling also stops the current sound, but a request already pending is not cleared.
	 */
	public static void setEnabled(boolean flag)
	{
		SoundPlayer.enabled = flag;
		if (!SoundPlayer.enabled)
		{
			stopSound();
		}
	}

	public static boolean isEnabled()
	{
		return SoundPlayer.enabled;
	}
}
