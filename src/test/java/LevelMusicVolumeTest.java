import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** A level's music from the end of its lead-in, its volume, the end fade and restart. */
public class LevelMusicVolumeTest {
	static boolean playing(int id) {
		Player p = ((Player[]) GameHarness.read("MusicPlayer", "mediaPlayers"))[0];
		return (Integer) GameHarness.read("MusicPlayer", "loadedId") == id && p != null && p.getState() == Player.STARTED;
	}

	static int volume() {
		return (Integer) GameHarness.read("MusicPlayer", "volume");
	}

	@Test
	public void theFadeStepsTheVolumeDownAndRestartPutsItBack() throws Exception {
		GameHarness.toMainMenu();
		// free play song 1, easy; its song cut to 4 s
		((int[]) GameHarness.read("Game", "freeLevelTable"))[10] = 4000;
		GameHarness.write("Game", "careerMode", false);
		GameHarness.write("Game", "songIndex", 1);
		GameHarness.write("Game", "currentLevel", 3);
		GameHarness.write("Game", "character", 0);
		GameHarness.startLevel(9);
		assertEquals("the lead-in", 1, GameHarness.read("Game", "mode"));
		assertTrue("song 1 starts as the lead-in ends", GameHarness.waitUntil(() -> playing(1), 3000));
		assertEquals(100, volume());

		// turned down, then the pause menu's restart (item 1, confirmed with yes)
		GameHarness.call("MusicPlayer", "setVolume", 30);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.press(GameHarness.DOWN, GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE);
		assertEquals("restarted: the lead-in again", 1, GameHarness.read("Game", "mode"));
		assertEquals(100, volume());
		assertTrue(GameHarness.waitUntil(() -> playing(1), 3000));

		// the song's end: one step down a frame to silence; the level's end gives the volume back
		assertTrue(GameHarness.waitUntil(() -> volume() < 90 && playing(1), 10000));
		assertTrue(GameHarness.waitUntil(() -> volume() == 0, 5000));
		GameHarness.stateReached(7, 10000);
		assertTrue("the results screen plays the level's song again, at full volume", GameHarness.waitUntil(() -> playing(1), 3000));
		assertEquals(100, volume());
	}
}
