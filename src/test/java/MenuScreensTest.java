/*
 * Drives the game's menus with key presses through GameHarness and checks Game's fields after each
 * press. One game is brought to the main menu once for the whole class, so results written by one
 * test (levelPercent, awardsUnlocked) stay for the next. Each test therefore begins with toMain,
 * which backs out to screen 0. passLevels writes level results straight into the game's array
 * before a menu is opened, so the menu computes from them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every menu screen opens from the main menu with real keys, answers its keys and goes back. */
public class MenuScreensTest {
	/**
	 * BACK is the right soft key; every other name mirrors the harness key of the same name.
	 */
	static final int DOWN = GameHarness.DOWN, UP = GameHarness.UP, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

	/**
	 * Returns the raw field value, so callers cast it; int fields arrive boxed as Integer.
	 */
	static Object game(String field) {
		return GameHarness.read("Game", field);
	}

	static int screen() {
		return (Integer) game("screen");
	}

	@BeforeClass
	public static void start() throws Exception {
		// Runs once per class, not per test, so all tests act on the same running game.
		GameHarness.toMainMenu();
	}

	/** Each test starts on the main menu: back until it is there. */
	static void toMain() {
		// Capped at six presses so a screen whose back never reaches home fails the assertion
		// below instead of looping forever.
		for (int i = 0; i < 6 && screen() != 0; i++) {
			GameHarness.press(BACK);
		}
		assertEquals(0, screen());
	}

	/** Career levels 0..last passed; careerStage 5 keeps the stage cut-scene out of the way. */
	static void passLevels(int last) {
		// The game's own array is changed in place, so nothing has to be written back;
		// passLevels(7) sets entries 0 to 7 to 60.
		int[] percent = (int[]) game("levelPercent");
		for (int i = 0; i <= last; i++) {
			percent[i] = 60;
		}
		// Cast to byte to match the byte type of careerStage.
		GameHarness.write("Game", "careerStage", (byte) 5);
	}

	@Test
	public void careerLevelMenuOpensUpToTwoLevelsPastAnUnbrokenRun() throws Exception {
		toMain();
		passLevels(7);
		GameHarness.press(FIRE, FIRE);
		// Last passed is 7, and maxLevel is 9, two levels past it.
		assertEquals("last passed 7 ends a page: 8 and 9 open", 9, game("maxLevel"));
		assertEquals(8, game("currentLevel"));
		// From 8, two DOWN presses stop at 9, so the cursor is clamped at maxLevel.
		GameHarness.press(DOWN, DOWN);
		assertEquals("not past level 9", 9, game("currentLevel"));
		GameHarness.press(RIGHT);
		assertEquals("page 3 stays closed", 2, game("pageCursor"));
		// a level without a result ends the run: 0 and 1 passed open level 2 only
		((int[]) game("levelPercent"))[2] = 0;
		// Leaving and entering the level menu again makes it recompute from the changed results: 0
		// and 1 passed, 2 empty, so maxLevel is 2.
		GameHarness.press(BACK, BACK, FIRE, FIRE);
		assertEquals(2, game("maxLevel"));
		assertEquals(2, game("currentLevel"));
	}

	@Test
	public void awardGridMovesItsCursorAndOnlyGoesBack() throws Exception {
		toMain();
		GameHarness.write("Game", "awardsUnlocked", 1);
		// The third main menu item opens the awards grid, screen 5.
		GameHarness.press(DOWN, DOWN, FIRE);
		assertEquals(5, screen());
		// From 0, DOWN then RIGHT lands on 6, which fits rows five wide (0 + 5 + 1); UP, LEFT,
		// LEFT then go 6 to 1 to 0 and stay at 0.
		GameHarness.press(DOWN, RIGHT);
		assertEquals(6, game("cursor"));
		assertEquals(6, game("awardCursor"));
		GameHarness.press(UP, LEFT, LEFT);
		assertEquals("stops at the first award", 0, game("cursor"));
		GameHarness.press(FIRE);
		assertEquals("select does nothing", 5, screen());
		GameHarness.press(BACK);
		assertEquals(0, screen());
	}

	@Test
	public void optionsTurnTheMusicOffAndOnAndEraseTheSaveAfterYes() throws Exception {
		toMain();
		((int[]) game("levelPercent"))[0] = 80;
		// The fourth main menu item opens options, screen 10; levelPercent[0] was set to 80 so the
		// erase has something to clear.
		GameHarness.press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(10, screen());
		GameHarness.press(FIRE);
		assertEquals(false, game("musicOn"));
		GameHarness.press(FIRE);
		assertEquals(true, game("musicOn"));
		GameHarness.press(DOWN, FIRE);
		assertEquals("dialog 306", 2, game("dialogState"));
		// DOWN moves the dialog from No to Yes before FIRE.
		GameHarness.press(DOWN, FIRE);
		assertEquals("Yes erased the progress", 0, ((int[]) game("levelPercent"))[0]);
		assertEquals("prompt 308 is up", true, game("confirmPending"));
		// While confirmPending is set, back is swallowed and the screen stays 10.
		GameHarness.press(BACK);
		assertEquals("and holds the screen", 10, screen());
		GameHarness.press(FIRE);
		assertEquals("5 closes it", false, game("confirmPending"));
		GameHarness.press(BACK);
		assertEquals(0, screen());
	}

	@Test
	public void creditsPageElevenLinesThenTheSongEntries() throws Exception {
		toMain();
		// Two UP presses from the first item wrap round the main menu to credits.
		GameHarness.press(UP, UP, FIRE);
		assertEquals(11, screen());
		GameHarness.press(RIGHT);
		assertEquals(11, game("cursor"));
		GameHarness.press(LEFT);
		assertEquals(0, game("cursor"));
		// The first 14 presses reach 154 = 14 × 11, the last page; the remaining presses step
		// creditEntry instead of the cursor.
		for (int i = 0; i < 16; i++) {
			GameHarness.press(RIGHT);
		}
		assertEquals("the last page", 154, game("cursor"));
		assertEquals("then the song entries", 2, game("creditEntry"));
		GameHarness.press(LEFT);
		assertEquals(1, game("creditEntry"));
		GameHarness.press(BACK);
		assertEquals(0, screen());
	}

	@Test
	public void helpPagesWrapBothWays() throws Exception {
		toMain();
		// The fifth main menu item opens help, screen 12.
		GameHarness.press(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(12, screen());
		GameHarness.press(RIGHT);
		assertEquals(1, game("helpPage"));
		// LEFT twice from page 1 goes to 0, then wraps to 4, so there are five pages.
		GameHarness.press(LEFT, LEFT);
		assertEquals("from the first page to the last", 4, game("helpPage"));
		GameHarness.press(BACK);
		assertEquals(0, screen());
	}

	@Test
	public void backLeadsWhereTheScreenTableSaysAndTheDjSelectToTheDifficulty() throws Exception {
		toMain();
		GameHarness.press(BACK);
		assertEquals("the main menu has no back", 0, screen());
		// Quick play goes through difficulty (8), DJ select (1) and song list (7) to play mode
		// (9); the backs below walk that chain in reverse.
		GameHarness.press(DOWN, FIRE, FIRE, FIRE, FIRE);
		assertEquals(9, screen());
		GameHarness.press(BACK);
		assertEquals(7, screen());
		GameHarness.press(BACK);
		assertEquals(1, screen());
		GameHarness.press(BACK);
		assertEquals("quick play's DJ select goes back to the difficulty", 8, screen());
		GameHarness.press(BACK);
		assertEquals(0, screen());
	}

	@Test
	public void aNewScreenFadesInAndAPreviewWaitsForItsDelay() throws Exception {
		toMain();
		GameHarness.press(DOWN, FIRE, FIRE, FIRE);
		assertEquals(7, screen());
		// Holding DOWN over a frame and releasing it moves the list once, which starts the
		// preview's countdown.
		GameHarness.hold(DOWN);
		GameHarness.waitFrames(1);
		GameHarness.release(DOWN);
		GameHarness.waitFrames(1);
		assertTrue("the preview waits", (Integer) game("musicDelay") > 0);
		GameHarness.press(FIRE);
		assertTrue("the play-mode screen comes up from black", (Integer) game("fadeLevel") > 0);
		assertEquals("leaving the list drops the waiting preview", 0, game("musicDelay"));
		// Waits for the fade to finish so the next test starts on a settled screen.
		assertTrue(GameHarness.waitUntil(() -> (Integer) game("fadeLevel") == 0, 2000));
	}
}
