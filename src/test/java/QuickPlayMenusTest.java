/*
 * Walks quick play from the main menu to a level load. It chooses difficulty 1, the second DJ, and
 * song 1, then play mode 1. Song 1's Normal result is set to 100 first, so the song list draws its
 * stars, and one pixel of them is sampled. Each step reads the screen number or the chosen field
 * right after its key press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick play from the main menu through difficulty, DJ, song and play mode to the level load. */
public class QuickPlayMenusTest {
	static final int DOWN = GameHarness.DOWN, UP = GameHarness.UP, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

	static Object game(String field) {
		return GameHarness.read("Game", field);
	}

	static int screen() {
		return (Integer) game("screen");
	}

	@Test
	public void quickPlayLeadsThroughDifficultyDjSongAndModeToTheLevelLoad() throws Exception {
		GameHarness.toMainMenu();
		((int[]) game("songStats"))[3 * 1 + 1] = 100;
		// The second main menu item opens difficulty select, screen 8.
		GameHarness.press(DOWN, FIRE);
		assertEquals("difficulty select", 8, screen());
		GameHarness.press(DOWN, FIRE);
		assertEquals(1, game("freeDifficulty"));
		assertEquals("DJ select", 1, screen());
		GameHarness.press(RIGHT);
		// The DJ slide loads over several frames, so the test polls instead of reading at once.
		assertTrue("the second DJ's slide is read from /2", GameHarness.waitUntil(() -> (Integer) game("loadedSlide") == 1, 3000));
		GameHarness.press(FIRE);
		assertEquals("select keeps the DJ", 1, game("character"));
		assertEquals("song list", 7, screen());
		GameHarness.waitUntil(() -> (Integer) game("fadeLevel") == 0, 2000);
		GameHarness.waitFrames(2);
		// The pixel read is at x = 4 + 4 × 7 + 2 = 34, y = 69, with the alpha byte masked off.
		assertEquals("song 1 shows its 5 stars (Normal 100%)", 0xffff00, GameHarness.screen().getRGB(4 + 4 * 7 + 2, 66 + 3) & 0xffffff);
		GameHarness.press(DOWN);
		// The preview starts only after the list's delay, so the test polls loadedId.
		assertTrue("its preview follows the delay", GameHarness.waitUntil(() -> (Integer) GameHarness.read("MusicPlayer", "loadedId") == 1, 3000));
		GameHarness.press(FIRE);
		assertEquals("play mode", 9, screen());
		assertEquals("song 1 on Normal", 4, game("currentLevel"));
		GameHarness.press(RIGHT);
		assertEquals(1, game("cursor"));
		GameHarness.press(FIRE);
		// Engine state 7 is the menu state, so leaving it marks the start of the load.
		assertTrue("the level load begins", GameHarness.waitUntil(() -> (Integer) GameHarness.read("GameScreen", "state") != 7, 3000));
		assertEquals(1, game("playMode"));
	}
}
