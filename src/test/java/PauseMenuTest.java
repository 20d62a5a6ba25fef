/*
 * Checks the pause menu item by item on one game, with methods run in name order so each builds on
 * the last. a and b share pausedAt, and c leaves the cursor on item 2, which d and e move on from.
 * e restarts and f quits the career level started in @BeforeClass. g and h each start a new
 * quick-play level with startLevel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a level, item by item; the methods run in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
	/**
	 * The level clock at the pause, set by a and read by b.
	 */
	static long pausedAt;
	/**
	 * The meter just after each startLevel; e expects a restart to bring it back to this.
	 */
	static int meterAtStart;

	@BeforeClass
	public static void startCareerLevel() throws Exception {
		GameHarness.toMainMenu();
		startLevel(true);
	}

	/**
	 * Career uses level 0 and quick play uses level 3, both with DJ 0; the final wait lets level
	 * time run before any pause.
	 */
	static void startLevel(boolean career) {
		GameHarness.write("Game", "careerMode", career);
		GameHarness.write("Game", "currentLevel", career ? 0 : 3);
		GameHarness.write("Game", "character", 0);
		GameHarness.startLevel(career ? 2 : 9);
		meterAtStart = (Integer) get("meter");
		assertTrue(GameHarness.waitElapsed(1000));
	}

	static Object get(String field) {
		return GameHarness.read("Game", field);
	}

	/** Left soft key in play, then up/down (wrapping) to the item. */
	static void pauseAt(int item) {
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals("the pause menu", 3, get("mode"));
		assertEquals(0, get("pauseCursor"));
		for (int i = 0; i < Math.min(item, 7 - item); i++) {
			GameHarness.press(item < 4 ? GameHarness.DOWN : GameHarness.UP);
		}
		assertEquals(item, get("pauseCursor"));
	}

	/** Fire on the item opens its dialog; No goes back to the menu, then Yes is chosen. */
	static void confirm(int subState) {
		GameHarness.press(GameHarness.FIRE);
		assertEquals(subState, get("subState"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals("No: the menu again", 0, get("subState"));
		assertEquals(3, get("mode"));
		GameHarness.press(GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE);
	}

	@Test
	public void a_clockStandsStillWhilePaused() throws Exception {
		pauseAt(0);
		pausedAt = GameHarness.elapsed();
		Thread.sleep(1000);
		// The clock does not move during a full second of pause.
		assertEquals(pausedAt, GameHarness.elapsed());
	}

	@Test
	public void b_resumeGoesOnWhereThePauseBegan() {
		// The cursor is still on item 0, resume.
		GameHarness.press(GameHarness.FIRE);
		assertEquals("play", 2, get("mode"));
		long sinceResume = GameHarness.elapsed() - pausedAt;
		assertTrue("the pause is not counted: " + sinceResume, sinceResume > 0 && sinceResume < 600);
	}

	@Test
	public void c_helpPagesAndBack() {
		// Item 2 is help; LEFT twice from page 1 wraps from 0 to 3, so there are four pages.
		pauseAt(2);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("help", 1, get("subState"));
		assertEquals(0, get("helpPage"));
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, get("helpPage"));
		GameHarness.press(GameHarness.LEFT, GameHarness.LEFT);
		assertEquals("the last page, text 74", 3, get("helpPage"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals("the menu again", 0, get("subState"));
		assertEquals(3, get("mode"));
	}

	@Test
	public void d_musicOffAndOn() {
		// c left the cursor on 2, so one DOWN reaches the music item; FIRE toggles it at once with
		// no dialog.
		GameHarness.press(GameHarness.DOWN);
		assertEquals(3, get("pauseCursor"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(false, get("musicOn"));
		assertEquals(0, get("subState"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(true, get("musicOn"));
		assertEquals(3, get("mode"));
	}

	@Test
	public void e_restartPlaysTheLevelFromItsStart() {
		// Two UP presses from 3 reach item 1, restart.
		GameHarness.press(GameHarness.UP, GameHarness.UP);
		assertEquals(1, get("pauseCursor"));
		confirm(5);
		assertEquals("the lead-in again", 1, get("mode"));
		assertEquals(-1L, GameHarness.elapsed());
		assertEquals(0, get("score"));
		assertEquals("the meter as at the start", meterAtStart, get("meter"));
		assertEquals(100, GameHarness.read("MusicPlayer", "volume"));
		assertTrue(GameHarness.waitUntil(() -> (Integer) get("mode") == 2, 3000));
	}

	@Test
	public void f_quitToTheLevelMenu() {
		// Lets the restarted level run before pausing it again.
		assertTrue(GameHarness.waitElapsed(500));
		pauseAt(4);
		confirm(3);
		GameHarness.stateReached(7, 10000);
		assertEquals("career level menu", 2, get("screen"));
	}

	@Test
	public void g_mainMenu() {
		// A quick-play level, so quitting to the main menu is tested outside career mode.
		startLevel(false);
		pauseAt(5);
		confirm(2);
		GameHarness.stateReached(7, 10000);
		assertEquals("main menu", 0, get("screen"));
	}

	@Test
	public void h_backToTheLevelSelect() {
		startLevel(false);
		pauseAt(6);
		confirm(4);
		GameHarness.stateReached(7, 10000);
		assertEquals("song list", 7, get("screen"));
	}
}
