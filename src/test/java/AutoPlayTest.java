import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick play with the play mode "Auto play": the song plays itself; a new award is shown, then the song list. */
public class AutoPlayTest {
	@Test
	public void autoPlayedSongHitsEveryNoteAndItsAwardLeadsToTheSongList() throws Exception {
		GameHarness.toMainMenu();
		// songs 1 to 9 already at 100 % on easy: song 0 at 100 % wins award 17
		int[] stats = (int[]) GameHarness.read("Game", "songStats");
		for (int song = 1; song < 10; song++) {
			stats[3 * song] = 100;
		}
		// song 0 on easy, cut after its first eight notes
		((int[]) GameHarness.read("Game", "freeLevelTable"))[1] = 9000;
		GameHarness.write("Game", "careerMode", false);
		GameHarness.write("Game", "songIndex", 0);
		GameHarness.write("Game", "freeDifficulty", 0);
		GameHarness.write("Game", "currentLevel", 0);
		// DJ 1: the awards screen draws that DJ's picture whatever its cursor
		GameHarness.write("Game", "character", 1);
		GameHarness.write("Game", "playMode", 1);
		GameHarness.startLevel(9);
		assertTrue(GameHarness.waitUntil(() -> (Integer) GameHarness.read("Game", "mode") == 2, 5000));
		assertEquals(true, GameHarness.read("Game", "autoMode"));
		// no key is pressed
		assertTrue(GameHarness.waitUntil(() -> (Integer) GameHarness.read("Game", "mode") == 4, 15000));
		int notes = (Integer) GameHarness.read("Game", "totalNotes");
		assertEquals(notes, GameHarness.read("Game", "correctHits"));
		assertEquals(notes, GameHarness.read("Game", "combo"));
		int score = (Integer) GameHarness.read("Game", "score");
		assertTrue(GameHarness.waitUntil(() -> {
			GameHarness.press(GameHarness.FIRE);
			return (Integer) GameHarness.read("GameScreen", "state") == 7;
		}, 30000));
		GameHarness.waitFrames(3);
		assertEquals("results", 3, GameHarness.read("Game", "screen"));
		assertEquals(100, stats[0]);
		assertEquals(score, ((int[]) GameHarness.read("Game", "stageScore"))[0]);
		assertEquals("award 17 won", 1 << 17, (Integer) GameHarness.read("Game", "awardsUnlocked") & 1 << 17);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFrames(3);
		assertEquals("awards earned", 6, GameHarness.read("Game", "screen"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFrames(3);
		assertEquals("song list", 7, GameHarness.read("Game", "screen"));
	}
}
