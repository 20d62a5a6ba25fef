/*
 * Starts a fresh game and stops on the start prompt (engine state 1), before any sound is loaded.
 * It then calls each MusicPlayer static against the empty slot 0 and checks the neutral results:
 * no player, loadedId -1, false and -1 from the queries. It also checks that none of the commands
 * creates a player. Last, it pauses and resumes the MIDlet through MicroEmulator's MIDletBridge
 * and checks the prompt survives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The music statics before any sound was loaded (on the start prompt). */
public class MusicBeforeLoadTest {
	@Test
	public void musicStaticsWorkWithNoPlayerYet() throws Exception {
		GameHarness.start();
		GameHarness.stateReached(1, 10000);
		assertNull(((Player[]) GameHarness.read("MusicPlayer", "mediaPlayers"))[0]);
		assertEquals(-1, GameHarness.read("MusicPlayer", "loadedId"));
		assertEquals(false, GameHarness.call("MusicPlayer", "isPlaying", 0));
		assertEquals(-1L, GameHarness.call("MusicPlayer", "getPlaybackTime", 0));
		assertEquals(-1L, GameHarness.call("MusicPlayer", "setPlaybackTime", 0, 0L));
		GameHarness.call("MusicPlayer", "stopIfPlaying", 0);
		// Even a start request leaves slot 0 null, as checked below.
		GameHarness.call("MusicPlayer", "startPlayback", 0, 1, 100);
		GameHarness.call("MusicPlayer", "setVolume", 100);
		GameHarness.call("MusicPlayer", "stopAll");
		assertNull("nothing was started", ((Player[]) GameHarness.read("MusicPlayer", "mediaPlayers"))[0]);
		// the game's own pause on the prompt
		MIDletBridge.getMIDletAccess(GameHarness.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(GameHarness.midlet).startApp();
		GameHarness.waitFrames(3);
		assertEquals("the prompt goes on", 1, GameHarness.read("GameScreen", "state"));
	}
}
