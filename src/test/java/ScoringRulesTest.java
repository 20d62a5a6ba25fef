import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules a level rests on, in one short career level (song 0 on easy: 9 notes, bonus sections
 * ending on the 3rd and 7th note): the hit window, a press without a note, long notes, bonus
 * sections and the power bar, combo levels.
 */
public class ScoringRulesTest {
	static int score() {
		return (Integer) GameHarness.read("Game", "score");
	}

	static int meter() {
		return (Integer) GameHarness.read("Game", "meter");
	}

	/** The animation the lane sprite plays (Game.laneSprites[slot].sequenceIndex). */
	static int laneAnim(int slot) throws Exception {
		Object sprite = ((Object[]) GameHarness.read("Game", "laneSprites"))[slot];
		java.lang.reflect.Field f = sprite.getClass().getSuperclass().getDeclaredField("sequenceIndex");
		f.setAccessible(true);
		return f.getInt(sprite);
	}

	@Test
	public void hitsScorePointsTimesComboLevelTimesPowerAndMissesDrain() throws Exception {
		GameHarness.toMainMenu();
		((int[]) GameHarness.read("Game", "levelTable"))[1] = 10500;
		GameHarness.write("Game", "careerMode", true);
		GameHarness.write("Game", "currentLevel", 0);
		GameHarness.write("Game", "character", 0);
		GameHarness.startLevel(2);
		int[] notes = (int[]) GameHarness.read("Game", "notes");
		int[] params = (int[]) GameHarness.read("Game", "levelParams");
		int points = (Integer) GameHarness.read("Game", "pointsLong");
		assertEquals(12000 / 9 / 5, points);
		assertEquals("entries 2 and 6 are the bonus sections", 6, notes[3 * 2 + 1]);
		assertEquals(6, notes[3 * 6 + 1]);
		// the score is drawn right-aligned in font 0, 1 px between glyphs: its width counts each gap
		Object font = ((Object[]) GameHarness.read("Game", "fonts"))[0];
		java.lang.reflect.Field spacing = font.getClass().getSuperclass().getDeclaredField("letterSpacing");
		spacing.setAccessible(true);
		int spaced = (Integer) GameHarness.call("Game", "textWidth", "888", font);
		spacing.setInt(font, 0);
		assertEquals(spaced - 2, GameHarness.call("Game", "textWidth", "888", font));
		spacing.setInt(font, 1);

		// a press outside the hit window (levelParams[0] wide around the note) is a miss: the
		// meter drains by levelParams[5] %, the lane recoils
		GameHarness.waitElapsed(notes[0] - params[0] - 100);
		int meter = meter();
		GameHarness.press('4');
		assertEquals(meter - 256 * params[5] / 100, meter());
		assertEquals(0, GameHarness.read("Game", "correctHits"));
		assertEquals("the left lane's miss animation", 5, laneAnim(0));
		// the note struck in its window scores its points at combo level 1
		GameHarness.strike(notes, 0);
		assertEquals(points, score());
		assertEquals(1, GameHarness.read("Game", "combo"));

		// notes 1 and 2 make a bonus section; its last note hit fills the power bar by levelParams[13] %
		GameHarness.strike(notes, 1);
		GameHarness.strike(notes, 3);
		assertEquals(256 * params[13] / 100, GameHarness.read("Game", "powerMeter"));

		// a long note held to its end: no miss while its trail passes the line
		int before = score();
		GameHarness.strike(notes, 4);
		assertEquals(4, GameHarness.read("Game", "combo"));
		assertEquals(before + points, score());
		assertEquals(256, meter());

		// the second bonus section fills the power bar; key 0 spends it on double points
		GameHarness.strike(notes, 5);
		GameHarness.strike(notes, 7);
		GameHarness.strike(notes, 8);
		assertEquals(256, GameHarness.read("Game", "powerMeter"));
		GameHarness.press('0');
		assertEquals(0, GameHarness.read("Game", "powerMeter"));
		assertEquals(2, GameHarness.read("Game", "multiplier"));
		before = score();
		GameHarness.strike(notes, 9);
		assertEquals("8th note: combo level 1, doubled", before + 2 * points, score());
		assertEquals(8, GameHarness.read("Game", "combo"));
		assertTrue(GameHarness.waitUntil(() -> (Integer) GameHarness.read("Game", "comboLevel") == 2, 1000));
		before = score();
		GameHarness.strike(notes, 10);
		assertEquals("9th note: combo level 2 (combo / 8 + 1), doubled", before + 4 * points, score());
	}
}
