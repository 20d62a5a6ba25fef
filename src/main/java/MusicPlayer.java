/*
 * Loads sound chunks from a resource file into MIDP media players and starts them. Sound ids 0..20
 * map to slots: ids up to 10 share slot 0 and are created as MIDI, ids 11..20 use slot id minus 10
 * and are created as WAV. prepareSound must run before startPlayback, which only starts a slot
 * that already holds a player. Only slot 0 gets a VolumeControl and media-time access.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer extends SoundQueue {
	public static int loadedId = -1;
	private static byte[] soundBytes;

	public static int slot = 0;

	public static Player[] mediaPlayers = new Player[12];

	private static ByteArrayInputStream mediaResourceStream = null;

	public static VolumeControl volumeControl = null;

	// music volume 0..100 last set with setVolume
	static int volume = 100;

	MusicPlayer() {
	}

	MusicPlayer(AnimationSequence anim, int posX, int posY) {
		super(anim, posX, posY);
	}

	/**
	 * Rebuilds the twelve-slot table only when it is null.
	 */
	static void ensurePlayers() throws Exception {
		if (mediaPlayers == null) {
			mediaPlayers = new Player[12];
		}
	}

	/**
	 * Only a STARTED player is stopped; a failing stop is swallowed.
	 */
	static void stopIfPlaying(int slot) {
		if (mediaPlayers[slot] != null
				&& mediaPlayers[slot].getState() == Player.STARTED) {
			try {
				mediaPlayers[slot].stop();
			} catch (Exception e) {
				return;
			}
		}
	}

	static void prepareSound(String resourcePath, int soundId) throws Exception
	{
		loadSound(resourcePath, soundId);
	}

	private static void loadSound(String resourcePath, int soundId) throws Exception
	{
		if (soundId < 0 || soundId >= 21) {
			return;
		}

		ensurePlayers();

		// ids above 10 use their own slot, the rest share slot 0
		if (soundId > 10) {
			// Example: id 13 gives slot 3, while id 7 gives slot 0, so loading it replaces any
			// other low id.
			slot = (soundId - 10);
		} else {
			slot = 0;
		}

		// loadedId is one value for all slots, so the reload is skipped only when this id was the
		// most recent load.
		if (mediaPlayers[slot] != null && loadedId == soundId) {
			return;
		}

		releasePlayer(slot);

		soundBytes = null;

		// retry until the resource could be read
		while (soundBytes == null) {
			try {
				GameScreen.openResourceFile(resourcePath);

				soundBytes = GameScreen.readChunk(soundId);
			} catch (Exception e) {
				// On failure the stream is closed, memory is collected and the loop waits 10 ms
				// before opening the file again.
				GameScreen.closeStream();

				soundBytes = null;

				System.gc();

				try {
					Thread.sleep(10);
				} catch (Exception ignored) {
				}
			}

			// Runs after every attempt, whether or not it succeeded.
			GameScreen.closeStream();
		}

		mediaResourceStream = null;

		GameScreen.collectGarbage();

		mediaResourceStream = new ByteArrayInputStream(soundBytes);

		// A creation error is printed and leaves the slot null with loadedId unchanged.
		try {
			if (slot == 0) {
				mediaPlayers[slot] = Manager.createPlayer(mediaResourceStream,
						"audio/midi");
			} else {
				mediaPlayers[slot] = Manager.createPlayer(mediaResourceStream,
						"audio/x-wav");
			}

			loadedId = soundId;
		} catch (Exception e) {
			e.printStackTrace();
		}

		soundBytes = null;
		mediaResourceStream = null;
	}

	static void releasePlayer(int slot)
	{
		if (mediaPlayers[slot] == null) {
			return;
		}

		try {
			mediaPlayers[slot].stop();
		} catch (Exception e) {
		}

		try {
			mediaPlayers[slot].deallocate();
		} catch (Exception e) {
		}

		try {
			mediaPlayers[slot].close();
		} catch (Exception e) {
		}

		mediaPlayers[slot] = null;
	}

	/**
	 * Resetting loadedId makes the next prepareSound load again even for the same id.
	 */
	static void stopAll() {
		if (mediaPlayers == null) {
			return;
		}

		for (int m = 0; m < mediaPlayers.length; m++) {
			releasePlayer(m);
		}

		mediaResourceStream = null;

		volumeControl = null;

		loadedId = -1;

		GameScreen.collectGarbage();
	}

	static void startPlayback(int soundId, int loopCount, int volume) {
		// A volume of 0 or an out-of-range id skips playback.
		if (soundId < 0 || volume == 0 || soundId >= 21) {
			return;
		}

		if (soundId > 10) {
			slot = (soundId - 10);
		} else {
			slot = 0;
		}

		// Playback needs the sound loaded first with prepareSound.
		if (mediaPlayers[slot] == null)
		{
			return;
		}

		if (isPlaying(slot)) {
			return;
		}

		try {
			// A zero or negative loop count becomes a single play.
			if (loopCount <= 0) {
				loopCount = 1;
			}

			mediaPlayers[slot].setLoopCount(loopCount);
		} catch (Exception e) {
		}

		{
			try {
				// The player is realized before slot 0's VolumeControl is fetched; any failure
				// here is ignored.
				mediaPlayers[slot].realize();
				mediaPlayers[slot].prefetch();

				if (slot == 0) {
					if (volumeControl != null) {
						volumeControl = null;
					}

					volumeControl = (VolumeControl) (mediaPlayers[0]
							.getControl("VolumeControl"));
				}

				applyVolume(volume);

				mediaPlayers[slot].start();
			} catch (Exception e) {
			}

			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Out-of-range slots, empty slots and players not in the STARTED state all count as not
	 * playing.
	 */
	protected static boolean isPlaying(int slot) {
		if (slot > mediaPlayers.length - 1) {
			return false;
		}

		if (mediaPlayers[slot] == null) {
			return false;
		}

		if (mediaPlayers[slot].getState() != Player.STARTED) {
			return false;
		}

		return true;
	}

	static long getPlaybackTime(int slot) {
		// Only slot 0 is queried; other slots and failures give -1.
		if (slot != 0) {
			return -1;
		}

		try {
			return mediaPlayers[slot].getMediaTime();
		} catch (Exception e) {
			return -1;
		}
	}

	static long setPlaybackTime(int slot, long mediaTime) {
		if (slot != 0) {
			return -1;
		}

		try {
			return mediaPlayers[slot].setMediaTime(mediaTime);
		} catch (Exception e) {
			return -1;
		}
	}

	private static void applyVolume(int volume) {
		try {
			if (mediaPlayers[0] == null) {
				return;
			}

			if (volumeControl == null) {
				return;
			}

			// Levels outside 1..100 become 100.
			if (volume <= 0 || volume > 100) {
				volume = 100;
			}

			volumeControl.setLevel(volume);
		} catch (Exception e) {
		}
	}

	// stores the volume and applies it to the playing slot 0 player; 0 silences it
	static void setVolume(int level) {
		volume = level;

		try {
			volumeControl.setLevel(level);
		} catch (Exception e) {
		}
	}

	static void shutdown() throws Exception {
		// Releases every slot through stopAll.
		stopAll();
	}

	static void initSounds() {
	}
}
