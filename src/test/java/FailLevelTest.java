import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level left unplayed: every passing note is a miss until the meter is empty; Retry plays it again. */
public class FailLevelTest {
	@Test
	public void levelFailedByMissingShowsTheFailureAndRetryStartsItAgain() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.write("Game", "careerMode", true);
		GameHarness.write("Game", "currentLevel", 0);
		GameHarness.write("Game", "character", 0);
		GameHarness.startLevel(2);
		failUnplayed();
		assertEquals("the score of a failed run is not shown", 0, GameHarness.read("Game", "score"));
		assertEquals(0, ((int[]) GameHarness.read("Game", "levelPercent"))[0]);
		// the Retry box: up and down choose, Yes loads the level again
		assertEquals(0, GameHarness.read("Game", "cursor"));
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, GameHarness.read("Game", "cursor"));
		GameHarness.press(GameHarness.UP);
		assertEquals(0, GameHarness.read("Game", "cursor"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.levelLoaded();
		assertEquals(-1L, GameHarness.read("Game", "failPosition"));
		assertEquals(false, GameHarness.read("Game", "failed"));
		// failed again, No goes to the main menu
		failUnplayed();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFrames(3);
		assertEquals("main menu", 0, GameHarness.read("Game", "screen"));
	}

	/** Plays the started level without a key until it fails, then waits for its results. */
	private static void failUnplayed() {
		int[] params = (int[]) GameHarness.read("Game", "levelParams");
		int[] notes = (int[]) GameHarness.read("Game", "notes");
		// the first note passes the line untouched: a miss drains the meter by levelParams[5] % of it
		int miss = 256 * params[5] / 100;
		GameHarness.waitElapsed(notes[0] - 200);
		int meter = (Integer) GameHarness.read("Game", "meter");
		GameHarness.waitElapsed(notes[0] + params[0] / 2 + 100);
		assertEquals(meter - miss, GameHarness.read("Game", "meter"));
		assertEquals(0, GameHarness.read("Game", "correctHits"));
		// an unstruck long note (the 5th entry) drains again on every frame its trail passes the line
		assertEquals(600, notes[14]);
		GameHarness.waitElapsed(notes[12] - 200);
		meter = (Integer) GameHarness.read("Game", "meter");
		GameHarness.waitElapsed(notes[12] + notes[14] + 200);
		assertTrue(meter - (Integer) GameHarness.read("Game", "meter") > 2 * miss);
		assertTrue(GameHarness.waitUntil(() -> (Boolean) GameHarness.read("Game", "failed"), 30000));
		assertNotEquals(-1L, GameHarness.read("Game", "failPosition"));
		assertEquals("Failed!", 21, GameHarness.read("Game", "pendingEvent"));
		assertEquals("the failure is shown in play first", 2, GameHarness.read("Game", "mode"));
		// the level ends; fire (also the middle lane's key) skips the waits of its end
		assertTrue(GameHarness.waitUntil(() -> (Integer) GameHarness.read("Game", "mode") == 4, 5000));
		assertEquals(0, GameHarness.read("Game", "correctHits"));
		assertTrue(GameHarness.waitUntil(() -> {
			GameHarness.press(GameHarness.FIRE);
			return (Integer) GameHarness.read("GameScreen", "state") == 7;
		}, 30000));
		GameHarness.waitFrames(3);
		assertEquals("results", 3, GameHarness.read("Game", "screen"));
		assertNotEquals(-1L, GameHarness.read("Game", "failPosition"));
		assertEquals("the Retry box is up at once", 2, GameHarness.read("Game", "resultPhase"));
	}
}
