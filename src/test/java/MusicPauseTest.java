/*
 * Checks that pausing stops the music in two ways: the MIDlet's pauseApp, and the canvas's
 * hideNotify. On the main menu, pauseApp stops the menu song, and startApp lets the game loop go
 * on. In a quick-play level, hideNotify stops the song. showNotify then brings up the level's
 * pause menu (mode 3), and choosing its first item restarts song 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pausing the game (pauseApp, hideNotify) stops the music; the level's pause menu resumes it. */
public class MusicPauseTest {
	/**
	 * A null slot counts as not playing; otherwise the player must be in the STARTED state.
	 */
	static boolean playing() {
		Player p = ((Player[]) GameHarness.read("MusicPlayer", "mediaPlayers"))[0];
		return p != null && p.getState() == Player.STARTED;
	}

	/**
	 * getMethod finds only public methods, so this works only if the current canvas class declares
	 * the named method public.
	 */
	static void notify(String method) throws Exception {
		Displayable canvas = GameHarness.display.getCurrent();
		canvas.getClass().getMethod(method).invoke(canvas);
	}

	@Test
	public void pauseAppAndHideNotifyStopTheMusic() throws Exception {
		GameHarness.toMainMenu();
		assertTrue(playing());
		MIDletBridge.getMIDletAccess(GameHarness.midlet).pauseApp();
		assertFalse(playing());
		MIDletBridge.getMIDletAccess(GameHarness.midlet).startApp();
		assertTrue("the game goes on", GameHarness.waitFrames(3));

		GameHarness.write("Game", "careerMode", false);
		GameHarness.write("Game", "currentLevel", 3);
		GameHarness.write("Game", "character", 0);
		GameHarness.startLevel(9);
		assertTrue(GameHarness.waitUntil(() -> playing(), 3000));
		notify("hideNotify");
		assertFalse(playing());
		Thread.sleep(200); // the frame under way ends; paused, no other runs
		notify("showNotify");
		GameHarness.waitFrames(2);
		// Showing the canvas again does not resume play; it opens the pause menu.
		assertEquals("the pause menu", 3, GameHarness.read("Game", "mode"));
		GameHarness.press(GameHarness.FIRE);
		assertTrue("resumed: song 1 again", GameHarness.waitUntil(() -> playing(), 2000));
		assertEquals(1, GameHarness.read("MusicPlayer", "loadedId"));
	}
}
