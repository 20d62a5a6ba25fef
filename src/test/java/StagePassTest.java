import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leaving the results of a stage's last level starts the next stage's cut-scene; 5 cuts it short. */
public class StagePassTest {
	@Test
	public void lastLevelOfAStageLeadsToTheNextStagesSceneWhich5Ends() throws Exception {
		GameHarness.toMainMenu();
		// the end of a pass of level 3, the last of stage 0: its results screen (3) after the menu load
		int[] percent = (int[]) GameHarness.read("Game", "levelPercent");
		for (int i = 0; i < 4; i++) percent[i] = 90;
		GameHarness.toCareerResults(3);
		assertEquals(3, GameHarness.read("Game", "screen"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.stateReached(17, 5000);
		assertEquals("the next stage", (byte) 1, GameHarness.read("Game", "careerStage"));
		assertTrue(GameHarness.waitUntil(() -> GameHarness.read("Game", "cutScene") != null, 5000));
		Object dj = ((Object[]) GameHarness.read("Game", "objects"))[0];
		assertTrue("the scene plays", GameHarness.waitUntil(() -> GameHarness.posX(dj) > -20, 3000));
		GameHarness.press(GameHarness.FIRE);
		assertTrue("5 ends the scene early", GameHarness.waitUntil(() -> (Integer) GameHarness.read("GameScreen", "state") != 17, 500));
		assertTrue(GameHarness.waitUntil(() -> (Integer) GameHarness.read("Game", "screen") == 2, 5000));
		assertEquals(null, GameHarness.read("Game", "cutScene"));
	}
}
