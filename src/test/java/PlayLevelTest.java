import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A career level played by striking its notes on time: scored, saved, and the next level opened for good. */
public class PlayLevelTest {
	@Test
	public void levelPassedWithHitsIsSavedAndOpensTheNextLevelAfterARestart() throws Exception {
		File home = Files.createTempDirectory("play-home").toFile();
		GameHarness.startWithFileStore(home);
		GameHarness.stateReached(1, 10000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.stateReached(12, 3000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.stateReached(7, 10000);
		// career level 0, its song cut after its first eight notes
		((int[]) GameHarness.read("Game", "levelTable"))[1] = 9000;
		GameHarness.write("Game", "careerMode", true);
		GameHarness.write("Game", "currentLevel", 0);
		GameHarness.write("Game", "character", 0);
		GameHarness.startLevel(2);

		int[] notes = (int[]) GameHarness.read("Game", "notes");
		int hits = 0;
		int score = 0;
		for (int n = 0; n < notes.length / 3; n++) {
			if (notes[3 * n + 1] > 2) {
				continue; // a bonus section, not a note
			}
			GameHarness.strike(notes, n);
			hits++;
			assertEquals(hits, GameHarness.read("Game", "correctHits"));
			assertEquals(hits, GameHarness.read("Game", "combo"));
			assertTrue("a hit scores", (Integer) GameHarness.read("Game", "score") > score);
			score = (Integer) GameHarness.read("Game", "score");
		}
		assertEquals(hits, GameHarness.read("Game", "totalNotes"));
		// the end of the level: fire skips its waits, then the results load
		assertTrue(GameHarness.waitUntil(() -> (Integer) GameHarness.read("Game", "mode") == 4, 5000));
		assertEquals(hits, GameHarness.read("Game", "combo"));
		assertTrue(GameHarness.waitUntil(() -> {
			GameHarness.press(GameHarness.FIRE);
			return (Integer) GameHarness.read("GameScreen", "state") == 7;
		}, 30000));
		GameHarness.waitFrames(3);
		assertEquals("results", 3, GameHarness.read("Game", "screen"));
		assertEquals(-1L, GameHarness.read("Game", "failPosition"));
		assertEquals(100, ((int[]) GameHarness.read("Game", "levelPercent"))[0]);
		assertEquals(score, ((int[]) GameHarness.read("Game", "levelScore"))[0]);
		assertEquals("level 1 is open", 1, GameHarness.read("Game", "maxLevel"));
		assertEquals("8 of 8 notes: the best rating", 4, GameHarness.read("Game", "rating"));
		// fire ends the count of the score into the (first) total at once, fire again goes on to the level menu
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, GameHarness.read("Game", "resultPhase"));
		assertEquals(score, GameHarness.read("Game", "totalScore"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFrames(3);
		assertEquals("level menu", 2, GameHarness.read("Game", "screen"));

		// quit as the game's stop() does; started again, the game reads the saved result: level 1 is still open
		GameHarness.write("GameScreen", "state", -1);
		assertTrue(GameHarness.waitUntil(GameHarness::destroyed, 3000));
		GameHarness.startWithFileStore(home);
		GameHarness.stateReached(1, 10000);
		assertEquals(100, ((int[]) GameHarness.read("Game", "levelPercent"))[0]);
		assertEquals(score, ((int[]) GameHarness.read("Game", "levelScore"))[0]);
		GameHarness.call("GameRenderer", "computeMaxLevel");
		assertEquals(1, GameHarness.read("Game", "maxLevel"));
	}
}
