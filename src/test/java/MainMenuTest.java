import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start-up to the main menu with real keys, and moving its cursor. */
public class MainMenuTest {
	@Test
	public void startLeadsToTheMainMenuWhoseCursorMovesAndWraps() throws Exception {
		GameHarness.toMainMenu();
		assertEquals(0, GameHarness.read("Game", "screen"));
		assertEquals(0, GameHarness.read("Game", "cursor"));
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, GameHarness.read("Game", "cursor"));
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		assertEquals("up from the first item wraps to the last", 6, GameHarness.read("Game", "cursor"));
	}
}
