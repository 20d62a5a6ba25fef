/*
 * Two tests run in name order on one game. a opens the quit dialog from the main menu and answers
 * No, which leaves the menu on item 0. b relies on that and answers Yes, then waits for the MIDlet
 * to be destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's quit item opens dialog 307: No returns to the menu, Yes ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitTest {
	@Test
	public void aNoReturnsToTheMenu() throws Exception {
		GameHarness.toMainMenu();
		// UP from the first item wraps to the last, the quit item.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		// Ten frames let the dialog open before its state is read.
		GameHarness.waitFrames(10);
		assertEquals("the yes/no dialog is open", 2, GameHarness.read("Game", "dialogState"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFrames(10);
		assertEquals("No closed it", 4, GameHarness.read("Game", "dialogState"));
		assertEquals("back on the first item", 0, GameHarness.read("Game", "cursor"));
		assertEquals(7, GameHarness.read("GameScreen", "state"));
		assertFalse(GameHarness.destroyed());
	}

	@Test
	public void bYesEndsTheMidlet() throws Exception {
		// No game is started here; this relies on a leaving the main menu open on item 0.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFrames(10);
		// DOWN moves the dialog from No to Yes.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitUntil(GameHarness::destroyed, 5000));
	}
}
