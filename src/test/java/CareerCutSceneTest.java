import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starting the career plays the first stage's cut-scene to its end, then opens the level menu. */
public class CareerCutSceneTest {
	@Test
	public void careerStartPlaysTheStageSceneUntilItsEndThenTheLevelMenu() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		assertEquals("career leads to the DJ select", 1, GameHarness.read("Game", "screen"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.stateReached(17, 5000);
		assertTrue("the scene is loaded", GameHarness.waitUntil(() -> GameHarness.read("Game", "cutScene") != null, 5000));
		Object dj = ((Object[]) GameHarness.read("Game", "objects"))[0];
		assertTrue("the DJ starts off screen", GameHarness.posX(dj) < 88);
		assertTrue("and walks in to x 88", GameHarness.waitUntil(() -> GameHarness.posX(dj) == 88, 5000));
		assertEquals("the scene still runs", 17, GameHarness.read("GameScreen", "state"));
		// a move whose x and y speeds cancel out (down and left alike) still moves
		GameHarness.waitFrames(3);
		java.lang.reflect.Method setTarget = dj.getClass().getDeclaredMethod("setTarget", int.class, int.class, int.class);
		setTarget.setAccessible(true);
		setTarget.invoke(dj, 78, 150, 500);
		assertTrue("a diagonal move", GameHarness.waitUntil(() -> GameHarness.posX(dj) < 88, 500));
		// with no key pressed the scene ends with its sequence (3 s) and the menus load
		assertTrue(GameHarness.waitUntil(() -> (Integer) GameHarness.read("Game", "screen") == 2, 8000));
		assertEquals(null, GameHarness.read("Game", "cutScene"));
		assertEquals(0, GameHarness.read("Game", "entityCount"));
		assertEquals((byte) 0, GameHarness.read("Game", "careerStage"));
	}
}
