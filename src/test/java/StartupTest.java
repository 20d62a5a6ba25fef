import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet builds Game, starts its loop and runs the state-0 code: the splash, then the start prompt. */
public class StartupTest {
	@Test
	public void firstFramesRunTheSplash() throws Exception {
		GameHarness.start();
		assertTrue("frames run", GameHarness.waitFrames(3));
		assertNotNull("splash image loaded by the state-0 code", GameHarness.read("Game", "logoImage"));
		assertTrue("the splash leads to the start prompt", GameHarness.waitUntil(() -> (Integer) GameHarness.read("GameScreen", "state") == 1, 5000));
	}
}
