import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The career item, the DJ select and the level menu up to the level load. */
public class CareerLevelMenuTest {
	static final int DOWN = GameHarness.DOWN, UP = GameHarness.UP, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

	static Object game(String field) {
		return GameHarness.read("Game", field);
	}

	static int screen() {
		return (Integer) game("screen");
	}

	/** Career levels 0..last passed; careerStage 5 keeps the stage cut-scene out of the way. */
	static void passLevels(int last) {
		int[] percent = (int[]) game("levelPercent");
		for (int i = 0; i <= last; i++) {
			percent[i] = 60;
		}
		GameHarness.write("Game", "careerStage", (byte) 5);
	}

	@Test
	public void careerLevelMenuPagesLevelsPreviewAndTheStageUnlockedDialog() throws Exception {
		GameHarness.toMainMenu();
		passLevels(3);
		GameHarness.press(FIRE, FIRE);
		assertEquals("career: DJ select, then the level menu", 2, screen());
		assertEquals("at the newest level", 4, game("currentLevel"));
		GameHarness.press(DOWN);
		assertEquals(5, game("currentLevel"));
		assertTrue("level 5 plays song 5", GameHarness.waitUntil(() -> (Integer) GameHarness.read("MusicPlayer", "loadedId") == 5, 3000));
		GameHarness.press(LEFT);
		assertEquals(0, game("pageCursor"));
		assertEquals(0, game("currentLevel"));
		// a stage whose levels are all done, after a passed level: dialog 412, then the next page
		GameHarness.write("Game", "stage", 0);
		GameHarness.write("Game", "focusIndex", 3);
		GameHarness.write("Game", "pendingCount", 0);
		GameHarness.write("Game", "selectState", 2);
		GameHarness.waitFrames(3);
		assertEquals("the passed level's stars count up first", 2, game("selectState"));
		assertTrue((Integer) game("pendingCount") < 60);
		assertTrue(GameHarness.waitUntil(() -> (Integer) game("dialogState") == 1, 4000));
		GameHarness.press(FIRE);
		GameHarness.waitFrames(2);
		assertEquals(1, game("pageCursor"));
		assertEquals(4, game("currentLevel"));
		GameHarness.press(FIRE);
		assertTrue("select starts the level", GameHarness.waitUntil(() -> (Integer) GameHarness.read("GameScreen", "state") != 7, 3000));
	}
}
