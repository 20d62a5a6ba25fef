/*
 * Drives start-up by real key presses alone, choosing the start prompt's second option, then
 * checks that the main menu's cursor starts at item 0, moves down and wraps upward.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start-up to the main menu with real keys: the start prompt's second choice, the title, the menu's cursor. */
public class MainMenuTest {
	@Test
	public void startLeadsToTheMainMenuWhoseCursorMovesAndWraps() throws Exception {
		GameHarness.start();
		GameHarness.stateReached(1, 10000);
		// stateReached has already waited two frames, so the state's first frame cannot clear this
		// press.
		GameHarness.press(GameHarness.DOWN);
		assertEquals("down moves the prompt's cursor", 1, GameHarness.read("Game", "cursor"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.stateReached(12, 3000);
		assertEquals("the second choice keeps the dancers still", false, GameHarness.read("Game", "animating"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.stateReached(7, 10000);
		assertEquals(0, GameHarness.read("Game", "screen"));
		assertEquals(0, GameHarness.read("Game", "cursor"));
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, GameHarness.read("Game", "cursor"));
		// From item 1, the first up returns to 0 and the second wraps to 6, the last item.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		assertEquals("up from the first item wraps to the last", 6, GameHarness.read("Game", "cursor"));
	}
}
