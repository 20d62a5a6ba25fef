import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Passing the last uncleared level shows the game-completed screen (13); 5 there plays the ending. */
public class GameCompletedTest {
	@Test
	public void completedScreenLeadsToTheEndingSceneThenTheLevelMenu() throws Exception {
		GameHarness.toMainMenu();
		// the end of a pass of level 39 that cleared every level: its results screen (3)
		int[] percent = (int[]) GameHarness.read("Game", "levelPercent");
		for (int i = 0; i < 40; i++) percent[i] = 90;
		GameHarness.write("Game", "careerStage", (byte) 9);
		GameHarness.write("Game", "allCleared", true);
		GameHarness.toCareerResults(39);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("game completed", 13, GameHarness.read("Game", "screen"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.stateReached(17, 5000);
		assertEquals("the ending is the last stage's scene", (byte) 10, GameHarness.read("Game", "careerStage"));
		assertEquals(false, GameHarness.read("Game", "allCleared"));
		assertTrue(GameHarness.waitUntil(() -> GameHarness.read("Game", "cutScene") != null, 5000));
		Object dj = ((Object[]) GameHarness.read("Game", "objects"))[0];
		assertTrue("the DJ comes in from the right", GameHarness.posX(dj) > 88);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.posX(dj) == 88, 5000));
		assertTrue(GameHarness.waitUntil(() -> (Integer) GameHarness.read("Game", "screen") == 2, 8000));
	}
}
