import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music off in the options and the pause menu, kept off until turned on, and saved. */
public class MusicSwitchTest {
	static boolean playing() {
		Player p = ((Player[]) GameHarness.read("MusicPlayer", "mediaPlayers"))[0];
		return p != null && p.getState() == Player.STARTED;
	}

	@Test
	public void musicOffStaysOffIsSavedAndThePauseMenuTurnsItBackOn() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		assertEquals("options", 10, GameHarness.read("Game", "screen"));
		GameHarness.press(GameHarness.FIRE);
		assertFalse(GameHarness.read("Game", "musicOn") == Boolean.TRUE);
		assertFalse(playing());
		// the screen's music delay runs out: it would start the menu music
		GameHarness.write("Game", "musicDelay", 1);
		GameHarness.waitFrames(5);
		assertFalse("kept off", playing());

		// saved with the progress, restored with it
		GameHarness.call("GameFlow", "writeSaveData");
		assertEquals(1, ((byte[]) GameHarness.call("GameScreen", "readRecord", "DJ_LEGENDS"))[3]);
		GameHarness.write("Game", "musicOn", true);
		GameHarness.call("GameFlow", "loadSaveData");
		assertFalse(GameHarness.read("Game", "musicOn") == Boolean.TRUE);
		// nor does the loading music start
		GameHarness.call("Game", "playMusic", "/9", 0, -1);
		assertFalse(playing());

		// a level starts silent; the pause menu's item 3 turns the music on, resume (item 0) plays it
		GameHarness.write("Game", "careerMode", false);
		GameHarness.write("Game", "currentLevel", 3);
		GameHarness.write("Game", "character", 0);
		GameHarness.startLevel(9);
		assertTrue(GameHarness.waitUntil(() -> (Integer) GameHarness.read("Game", "mode") == 2, 3000));
		GameHarness.waitFrames(3);
		assertFalse(playing());
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		assertTrue(GameHarness.read("Game", "musicOn") == Boolean.TRUE);
		GameHarness.press(GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.FIRE);
		assertTrue(GameHarness.waitUntil(() -> playing(), 2000));
		assertEquals("song 1", 1, GameHarness.read("MusicPlayer", "loadedId"));
		// and off again: stopped, and resume keeps it off
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		GameHarness.press(GameHarness.UP, GameHarness.UP, GameHarness.UP, GameHarness.FIRE);
		assertEquals("playing again", 2, GameHarness.read("Game", "mode"));
		assertFalse(playing());
	}
}
