/*
 * Runs one full practice race from the main menu with its default bike and track, checking that
 * the player races alone from a flying start, that the finish comes after three laps, and that a
 * lap faster than the stored best is neither kept in bestLapTimes nor written to MOTO1 once the
 * menu has reloaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Practice (mode 2; states 46, 49, 11, 23, 24, 54, 10): the player alone, flying start, no best lap kept. */
public class PracticeTest extends GameHarness {
	private static final int DOWN = -2, FIRE = -5;

	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	@Test
	public void thePlayerRacesAloneForThreeLapsThenBackToTheMenuWithoutABestLap() {
		toMenu(false);
		// A copy, so later changes the game makes to its array cannot alter this baseline.
		int[] bestLaps = ((int[]) get("bestLapTimes")).clone();
		GameHarness.press(DOWN);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		awaitState(46, 5000);
		GameHarness.press(FIRE);
		awaitState(49, 5000);
		GameHarness.press(FIRE);
		awaitState(24, 5000);
		GameHarness.waitUntil(() -> state() != 24, 20000);
		assertEquals("no countdown", 54, state());
		assertEquals(2, get("mode"));
		assertEquals("only the player", 1, ((Object[]) get("actors")).length);

		GameHarness.waitUntil(() -> (Boolean) get("isOver"), 90000);
		assertEquals("the finish comes when lap 3 is done", 4, player("lapCount"));
		// raceSelection[1] is the chosen track, and lapTimes[2] the third lap's time.
		int track = ((byte[]) get("raceSelection"))[1];
		assertTrue("a lap beat the track's stored time", ((int[]) get("lapTimes"))[2] < bestLaps[track]);
		assertArrayEquals("no best lap is recorded", bestLaps, (int[]) get("bestLapTimes"));

		// Ten frames without a key show that the finished race waits for FIRE before loading the
		// menu (state 10).
		GameHarness.sleep(10 * GameHarness.FRAME);
		assertEquals(54, state());
		GameHarness.press(FIRE);
		awaitState(10, 5000);
		awaitState(14, 20000);
		byte[] moto1 = GameHarness.record("MOTO1", 1);
		// Best laps sit at MOTO1 offset 48, four big-endian bytes per track, the order ByteBuffer
		// reads by default.
		assertEquals("nor saved", bestLaps[track], ByteBuffer.wrap(moto1, 48 + 4 * track, 4).getInt());
	}
}
