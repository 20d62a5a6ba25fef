/*
 * Runs the game twice over one temporary record store. The first run passes through engine state
 * 2, then sets level 0 to 80, saves, and ends by setting state -1. The second run must skip state
 * 2 and restore the saved results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The first start writes the default record (engine state 2); a later start restores what was saved. */
public class SaveDataTest {
	@Test
	public void progressIsWrittenAndRestoredAcrossARestart() throws Exception {
		// The same directory is passed to both starts, so the second run reads what the first one
		// wrote.
		File home = Files.createTempDirectory("djsave").toFile();
		GameHarness.startWithFileStore(home);
		GameHarness.stateReached(2, 3000);
		GameHarness.stateReached(1, 5000);
		int[] percent = (int[]) GameHarness.read("Game", "levelPercent");
		percent[0] = 80;
		GameHarness.call("GameFlow", "writeSaveData");
		// State -1 ends the game loop; the wait confirms the MIDlet was destroyed before the
		// restart.
		GameHarness.write("GameScreen", "state", -1);
		assertTrue(GameHarness.waitUntil(GameHarness::destroyed, 3000));

		GameHarness.startWithFileStore(home);
		GameHarness.waitFrames(3);
		assertEquals("a saved record skips the first-start state", 0, GameHarness.read("GameScreen", "state"));
		assertEquals(80, ((int[]) GameHarness.read("Game", "levelPercent"))[0]);
		// One level of 40 gives 100 / 40 = 2.5, truncated to 2.
		assertEquals("1 of 40 career levels passed", 2, GameHarness.read("Game", "careerPercent"));
	}
}
