import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Playback runs on one worker thread that drains a command queue. All slot arrays have length 1,
 * so every slotIndex in TRACKS must stay 0. Each command is an int[3]: {opcode, trackIndex,
 * loopCount}.
 */
public final class SoundManager implements GameConstants, Runnable, PlayerListener
{
	private static SoundManager s_SoundManager;
	private static Vector[] m_PlaybackQueues = new Vector[1];  // Pending playback commands, one queue per slot.
	private static Vector[] m_TrackQueues = new Vector[1]; // Deferred play commands, started once the player is free.

	/**
	 * Volume level per track index.
	 */
	private static final int[] VOLUME_LEVELS = {40, 40, 40, 40, 40, 40, 40, 35, 40, 40, 40, 28, 40, 40, 40, 40};

	private static Player[] m_PlayerSlots = new Player[1]; // Current players

	private static boolean b_IsSuspended;
	private static int[] m_SlotTrackIds = new int[1]; // Track index playing in each slot
	private static int[] m_SlotPriorities = new int[1]; // Priority of the playing track
	private static int[] m_SlotPlayCounts = new int[1]; // Loop count the player was started with

	private static boolean b_VibrationEnabled;
	private static int m_CurrentModeIndex; // index into modes 0, 1, 2
	private static int m_PreviousModeIndex;

	private static final String[] MIME_TYPES = {"audio/midi", "audio/amr", "audio/x-wav"};

	/**
	 * Track property table. Each entry is 6 ints.
	 * FORMAT: [trackId, mimeTypeIndex, playPriority, preload, loadGroup, slotIndex]
	 * Fields:
	 *   [0] trackId: resource ID of the track data
	 *   [1] mimeTypeIndex: index into MIME_TYPES (0=midi, 1=amr, 2=wav)
	 *   [2] playPriority: Priority (a track replaces one of equal or lower priority)
	 *   [3] preload: 1 = data stays loaded after playback starts
	 *   [4] loadGroup: 0 = loaded by startLoops(), 1 = loaded by resetLoops()
	 *   [5] slotIndex: Which queue/slot to use
	 */
	private static final int[][] TRACKS = {
		{0xd8, 1, 4, 1, 0, 0},
		{0xd9, 1, 4, 1, 0, 0},
		{0xda, 1, 4, 1, 0, 0},
		{0xdb, 1, 4, 1, 0, 0},
		{0xdc, 1, 4, 1, 0, 0},
		{0xdd, 1, 4, 1, 0, 0},
		{0xde, 1, 4, 1, 0, 0},
		{0xe1, 1, 0, 1, 0, 0},
		{0xe2, 1, 0, 1, 1, 0},
		{0xe3, 1, 0, 1, 1, 0},
		{0xe4, 1, 0, 1, 1, 0},
		{0xdf, 1, 0, 1, 0, 0},
		{0xe0, 1, 0, 1, 0, 0},
		{-1, 2, 0, 0, 0, 0},
		{-1, 2, 0, 0, 0, 0},
		{-1, 2, 0, 0, 0, 0}
	};

	public static int getStatus()
	{
		// Mode 0, and any value other than 1 or 2, falls through to 0x12f. That is the same code
		// getVibrationStatus returns when vibration is off.
		if (m_CurrentModeIndex == 1)
		{
			return 0x130;
		}
		if (m_CurrentModeIndex == 2)
		{
			return 0x131;
		}
		return 0x12f;
	}

	public static int getVibrationStatus()
	{
		if (b_VibrationEnabled)
		{
			return 0x12e;
		}
		return 0x12f;
	}

	public static void toggleSound()
	{
		// Advancing from 1 or 2 wraps to 0 and stops sound. Mode 2 is reached only through
		// enableSound with a previous mode of 2.
		m_CurrentModeIndex++;
		if (m_CurrentModeIndex > 1)
		{
			m_CurrentModeIndex = 0;
			stopAll(); // Stop all currently playing tracks and clear queues
		}
	}

	public static void enableSound()
	{
		// A restore only takes effect while sound is off. A previous mode of 0 maps to 1, so
		// restoring always turns sound on.
		if (m_CurrentModeIndex == 0)
		{
			m_CurrentModeIndex = (m_PreviousModeIndex == 0 ? 1 : m_PreviousModeIndex);
		}
	}

	public static void disableSound()
	{
		// Save before clearing, or enableSound has nothing to return to.
		m_PreviousModeIndex = m_CurrentModeIndex;
		m_CurrentModeIndex = 0;
		stopAll();
	}

	public static void toggleVibration()
	{
		// The flag is set before vibrate runs, so the confirming buzz happens only when vibration
		// has just been turned on.
		if (b_VibrationEnabled = !b_VibrationEnabled)
		{
			vibrate(500);
		}
	}

	public static void resetSettings()
	{
		b_VibrationEnabled = true;
		m_PreviousModeIndex = 1;
	}

	public static void load(DataInputStream stream)
	{
		try
		{
			// Must read in the same order save writes: boolean, then int. The saved mode
			// goes into the previous mode, so enableSound applies it later and sound stays off
			// until then.
			b_VibrationEnabled = stream.readBoolean();
			m_PreviousModeIndex = stream.readInt();
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public static void save(DataOutputStream stream)
	{
		try
		{
			// Field order must match load.
			stream.writeBoolean(b_VibrationEnabled);
			stream.writeInt(m_CurrentModeIndex);
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public static void vibrate(int duration)
	{
		if (b_VibrationEnabled)
		{
			Display.getDisplay(App.midlet).vibrate(duration);
		}
	}

	public static void init()
	{
		s_SoundManager = new SoundManager();

		int i = 1;

		while (i-- > 0)
		{
			// Queues must exist before the thread starts, because run reads m_PlaybackQueues[0] on
			// its first pass.
			m_SlotTrackIds[0] = -1;
			m_PlaybackQueues[0] = new Vector();
			m_TrackQueues[0] = new Vector();
		}

		b_IsSuspended = false;
		m_CurrentModeIndex = 0;

		// Start the background playback thread
		new Thread(s_SoundManager).start();
	}

	/**
	 * Loads the data of all tracks from the track table that have loadGroup=0 (index 4)
	 * and are allowed for the current mode.
	 */
	public static void startLoops()
	{
		// Nothing is loaded while sound is off. Load failures are swallowed, and run tries to load
		// missing data again when the track is played.
		if (m_CurrentModeIndex == 0)
		{
			return;
		}

		Resources.unload(786648, 3);

		// Request every allowed track of this group (loadGroup=0)
		int i = TRACKS.length;
		while (--i >= 0)
		{
			if (TRACKS[i][4] == 0 && isTrackAllowed(i))
			{
				Resources.requestFile(TRACKS[i][0], 1); // Request the track
			}
		}

		// Load the requested data
		try
		{
			Resources.loadRequested();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loads the data of all tracks from the track table that have loadGroup=1 (index 4)
	 * and are allowed for the current mode.
	 */
	public static void resetLoops()
	{
		// Same rules as startLoops, for loadGroup 1.
		if (m_CurrentModeIndex == 0)
		{
			return;
		}

		Resources.unload(786648, 3);

		// Request every allowed track of this group (loadGroup=1)
		int i = TRACKS.length;
		while (--i >= 0)
		{
			if (TRACKS[i][4] == 1 && isTrackAllowed(i))
			{
				Resources.requestFile(TRACKS[i][0], 1); // Request the track
			}
		}

		// Load the requested data
		try
		{
			Resources.loadRequested();
		}
		catch (Exception e)
		{
		}
	}

	public static void release()
	{
		stopAll(); // Stop all playing sounds

		// Clean up player references
		int i = -1;
		while (++i < 1)
		{
			try
			{
				m_PlayerSlots[0].stop();
				m_PlayerSlots[0].close();
				m_PlayerSlots[0] = null;
				m_SlotPlayCounts[0] = 0;
				m_SlotTrackIds[0] = -1;
				m_SlotPriorities[0] = -1;
			}
			catch (Exception e)
			{
			}
		}

		// Clearing the instance ends the run loop at its next check. It also turns pause
		// and resume into no-ops.
		s_SoundManager = null;
	}

	public static void stopLoops()
	{
		int i = TRACKS.length;
		while (--i >= 0)
		{
			if (TRACKS[i][3] == 1) // preload=1
			{
				Resources.unload(TRACKS[i][0], 3);
			}
		}
	}

	private static boolean isTrackAllowed(int cmd)
	{
		if (m_CurrentModeIndex == 0)
		{
			return false;
		}
		if (m_CurrentModeIndex == 1)
		{
			// Mode 1 blocks indices 13 to 15, the wav entries whose trackId is -1. Mode 2 blocks
			// 1, 2 and 7 to 12.
			if (cmd != 0xe && cmd != 0xd && cmd != 0xf)
			{
				return true;
			}
			return false;
		}
		switch (cmd)
		{
			case 1:
			case 2:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				return false;
		}
		return true;
	}

	/**
	 * Play a track by index into the track table (SoundManager.TRACKS).
	 * The track index selects an entry of the table; see TRACKS for its layout.
	 * A looping track is started with loop count -1, otherwise it plays once.
	 */
	public static void play(int trackIndex, boolean loop)
	{
		if (!isTrackAllowed(trackIndex))
		{
			return;
		}
		synchronized (m_PlaybackQueues)
		{
			// A loop count of -1 makes the player repeat until stopped.
			m_PlaybackQueues[TRACKS[trackIndex][5]]
				.addElement(new int[] {0, trackIndex, loop ? -1 : 1});
			m_PlaybackQueues.notify();
		}
	}

	public static void playMusic(int trackIndex, boolean immediateRelease)
	{
		if (!isTrackAllowed(trackIndex))
		{
			return;
		}
		synchronized (m_PlaybackQueues)
		{
			// Opcode 3 is parked in m_TrackQueues. Run later rewrites it to a play command (opcode
			// 0) with loop count -1 once the slot is free.
			m_PlaybackQueues[TRACKS[trackIndex][5]]
				.addElement(new int[] {0x3, trackIndex, -1});
			m_PlaybackQueues.notify();
		}
	}

	public static void stopAll()
	{
		synchronized (m_PlaybackQueues)
		{
			int i = 1;
			while (i-- > 0)
			{
				// Reset skips isTrackAllowed, so it still gets queued while sound is off.
				m_PlaybackQueues[0].addElement(new int[] {0x1, -1, -1});
			}
			m_PlaybackQueues.notify();
		}
	}

	public static void stop(int trackIndex)
	{
		synchronized (m_PlaybackQueues)
		{
			// Only acts if this track is the one in the slot when the command is processed.
			m_PlaybackQueues[TRACKS[trackIndex][5]]
				.addElement(new int[] {0x2, trackIndex, -1});
			m_PlaybackQueues.notify();
		}
	}

	public static void pause()
	{
		if (s_SoundManager == null)
		{
			return;
		}
		synchronized (m_PlaybackQueues)
		{
			int i = 1;
			while (i-- > 0)
			{
				// Opcode 4 ends the current drain pass, so commands queued after it wait for the
				// next pass.
				m_PlaybackQueues[0].addElement(new int[] {0x4, -1, -1});
			}
			m_PlaybackQueues.notify();
		}
	}

	public static void resume()
	{
		if (s_SoundManager == null)
		{
			return;
		}
		synchronized (m_PlaybackQueues)
		{
			int i = 1;
			while (i-- > 0)
			{
				m_PlaybackQueues[0].addElement(new int[] {0x5, -1, -1});
			}
			m_PlaybackQueues.notify();
		}
	}

	private static void stopPlayer()
	{
		if (m_PlayerSlots[0] != null)
		{
			try
			{
				m_PlayerSlots[0].stop();
				m_PlayerSlots[0].close();
				m_PlayerSlots[0] = null;
				m_SlotPlayCounts[0] = 0;
				m_SlotTrackIds[0] = -1;
				m_SlotPriorities[0] = -1;
			}
			catch (Exception e)
			{
			}
		}
	}

	public final void run()
	{
		while (s_SoundManager != null)
		{
			int i = 1; // Number of player slots

			while (i-- > 0)
			{
				int controlAction = -1;
				// These locals start from the slot state. Each command in a pass updates them, and
				// the last play or stop wins.
				int trackToPlay = m_SlotTrackIds[0];
				int currentPriority = m_SlotPriorities[0];

				int loopCount = 1; // Number of times to loop

				synchronized (m_PlaybackQueues)
				{
					try
					{
						// Waits at most 200 ms. The notify calls in the enqueue methods wake it
						// sooner.
						if (m_PlaybackQueues[0].size() == 0)
						{
							// No commands in the queue, wait on queue for new commands
							m_PlaybackQueues.wait(200L);
						}
					}
					catch (InterruptedException e)
					{
					}

					boolean stopProcessing = false; // Flag to exit command processing loop

					// Process commands from the playback queue
					while (m_PlaybackQueues[0].size() > 0 && !stopProcessing)
					{
						// Pull the first command (instruction) from the playback queue
						int[] currentInstruction = (int[]) m_PlaybackQueues[0].firstElement();
						m_PlaybackQueues[0].removeElementAt(0);

						switch (currentInstruction[0])
						{
							case 0:
							// Play new track command: Start new sound in player instance
							if (TRACKS[currentInstruction[1]][2] >= currentPriority)
							{
								// New sound has sufficient priority to interrupt current one
								m_TrackQueues[0].removeAllElements();
								trackToPlay = currentInstruction[1];
								currentPriority = TRACKS[trackToPlay][2];
								loopCount = currentInstruction[2];
								int backgroundType;
								switch (trackToPlay)
								{
									case 7:
									case 8:
									case 9:
									case 10:
									backgroundType = 1;
									break;

									case 0:
									case 1:
									case 2:
									case 3:
									case 4:
									case 5:
									case 6:
									case 11:
									case 12:
									case 13:
									case 14:
									default:
									backgroundType = 0;
									break;
								}
								// Tracks 7 to 10 restart when requested again; any other track
								// already in the slot is left running.
								if (backgroundType == 0 && trackToPlay == m_SlotTrackIds[0])
								{
									// Same track is already playing, ignore
									controlAction = -1;
									break;
								}
								controlAction = 0; // Play new track
							}
							break;

							case 1:
							// Reset all playback slots: stop all currently playing sounds
							m_TrackQueues[0].removeAllElements();
							trackToPlay = -1;
							currentPriority = -1;
							loopCount = currentInstruction[2];
							controlAction = 1;
							break;

							case 2:
							// Stop specific track if currently playing 
							if (trackToPlay == currentInstruction[1])
							{
								currentPriority = -1;
								trackToPlay = -1;
								loopCount = currentInstruction[2];
								controlAction = 1;
							}
							break;

							case 3:
							// Defer the play command until the player is free
							m_TrackQueues[0].addElement(currentInstruction);
							break;

							case 4:
								b_IsSuspended = true;
								controlAction = 4;
								stopProcessing = true;
								break;

							case 5:
								b_IsSuspended = false;
								controlAction = 5;
								stopProcessing = true;
								break;
						}
					}
				}

				// Execute control action (play/stop/suspend)
				if (!b_IsSuspended && (controlAction == 0 || controlAction == 1))
				{
					stopPlayer();
					if (controlAction == 0)
					{
						Player player = null;
						try
						{
							byte[] audioData = null;

							try
							{
								// If the data is not cached, pending requests are flushed first.
								// Then this file is requested and loaded.
								if (Resources.getBytes(TRACKS[trackToPlay][0]) == null)
								{
									Resources.loadRequested();
									Resources.requestFile(TRACKS[trackToPlay][0], 1);
									Resources.loadRequested();
								}
								audioData = Resources.getBytes(TRACKS[trackToPlay][0]);
								// Entries with preload 0 (indices 13 to 15) change their file
								// state once their bytes are fetched.
								if (TRACKS[trackToPlay][3] == 0)
								{
									Resources.unload(TRACKS[trackToPlay][0], 1);
								}
							}
							catch (Exception e)
							{
							}

							(player = Manager.createPlayer(new ByteArrayInputStream(audioData),
								MIME_TYPES[TRACKS[trackToPlay][1]])).realize();
							((VolumeControl) player
								.getControl("VolumeControl")).setLevel(VOLUME_LEVELS[trackToPlay]);
							// Loop count and volume are set before start. The slot is recorded
							// only after start succeeds.
							player.setLoopCount(loopCount);
							player.prefetch();
							player.start();
							player.addPlayerListener(s_SoundManager);
							m_SlotPlayCounts[0] = loopCount;
							m_PlayerSlots[0] = player;
							m_SlotTrackIds[0] = trackToPlay;
							m_SlotPriorities[0] = TRACKS[trackToPlay][2];
						}
						catch (Exception e)
						{
							// A player that fails to realize, prefetch or start is released here.
							if (player != null)
							{
								player.close();
							}
						}
					}
					continue;
				}

				if (controlAction == 4)
				{
					stopPlayer();
					continue;
				}

				// Resume does not restart the track that suspend stopped.
				if (controlAction == 5)
				{
				}
				else if (controlAction == -1)
				{
					// Deals with finished and deferred tracks
					if (m_PlayerSlots[0] != null && m_SlotPlayCounts[0] == 1
						&& m_PlayerSlots[0].getState() == Player.PREFETCHED)
					{
						// Sound is finished playing for single-play sound effect
						stopPlayer();
					}

					// Check if we can play any deferred tracks
					if (m_PlayerSlots[0] == null && m_TrackQueues[0].size() > 0 && !b_IsSuspended)
					{
						// Player slot is free, and sound is queued for playback
						int[] instruction;
						(instruction = (int[]) m_TrackQueues[0].firstElement())[0] = 0;
						// One deferred command is promoted per idle pass and runs on the next
						// pass. The stored array is rewritten in place.
						m_PlaybackQueues[0].addElement(instruction);
						m_TrackQueues[0].removeElementAt(0);
					}
				}
			}

			try
			{
				// Keeps the loop from spinning when the queue has commands but the wait was
				// skipped.
				Thread.sleep(10L);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Resets playback when the audio device becomes available again.
	 */
	public final void playerUpdate(Player playerRef, String statusCode, Object eventData)
	{
		if (statusCode == PlayerListener.DEVICE_AVAILABLE)
		{
			stopAll(); // Stop all currently playing tracks and clear queues
			GameCanvasScreen.needsRepaint = true;
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is erased at runtime, so checked exceptions pass through unchanged. Callers
		// write "throw rethrow(t)" so the compiler treats the call as not returning.
		throw (T) thrown;
	}
}
