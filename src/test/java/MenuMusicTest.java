import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The menu music on the title and the menus, and the previews after the delay. */
public class MenuMusicTest {
	static boolean playing(int id) {
		Player p = ((Player[]) GameHarness.read("MusicPlayer", "mediaPlayers"))[0];
		return (Integer) GameHarness.read("MusicPlayer", "loadedId") == id && p != null && p.getState() == Player.STARTED;
	}

	@Test
	public void menuMusicThenTheSelectedSongsPreviewOnceTheDelayRanOut() throws Exception {
		GameHarness.start();
		GameHarness.stateReached(1, 10000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.stateReached(12, 3000);
		assertTrue("the title plays music 0", playing(0));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.stateReached(7, 10000);
		assertTrue("and the main menu goes on with it", playing(0));

		// Quick Play, a difficulty, a DJ: the song list; the cursor to song 2
		GameHarness.press(GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE);
		assertEquals(7, GameHarness.read("Game", "screen"));
		GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
		assertTrue("no preview before the delay ran out", (Integer) GameHarness.read("MusicPlayer", "loadedId") != 2);
		assertTrue("song 2's preview", GameHarness.waitUntil(() -> playing(2), 3000));

		// the level menu of a career whose level 0 is passed opens at level 1 (song 1)
		((int[]) GameHarness.read("Game", "levelPercent"))[0] = 80;
		GameHarness.write("Game", "careerMode", true);
		GameHarness.write("Game", "nextState", 2);
		GameHarness.call("GameFlow", "enterState", 5, 0);
		GameHarness.stateReached(7, 10000);
		assertEquals(2, GameHarness.read("Game", "screen"));
		assertEquals(1, GameHarness.read("Game", "currentLevel"));
		assertTrue("level 1's preview", GameHarness.waitUntil(() -> playing(1), 3000));
	}
}
