/*
 * Runs a single race once in raceOnce and copies every value the tests need (rider count, laps at
 * the finish, the player's place, best laps before and after, unlocked bikes, the MOTO1 record)
 * into static fields, so most tests only assert on those snapshots and do not depend on their
 * order. aLockedBikeOrTrackRefuses instead drives the menu again, starting from the main menu
 * where raceOnce leaves the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A single race (mode 1; states 59, 67, 45, 49, 11, 23, 24, 56, 54, 63, 10). One race is run once for
 * the class: easy difficulty, bike 12 (the fastest base bike), track 1, countdown skipped with FIRE, no steering.
 */
public class SingleRaceTest extends GameHarness {
	private static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
	private static final int BIKE = 12, TRACK = 1, PAR_TIME = 58320;

	private static int riders, lapsAtFinish, place, resultRows, stateAfterResults;
	private static int[] bestLapsBefore, bestLapsAfter, bikesAfter;
	private static byte[] moto1After;


	/**
	 * Reads a big-endian int at a byte offset of the MOTO1 snapshot taken after the menu reload.
	 */
	private static int moto1Int(int offset) {
		return ByteBuffer.wrap(moto1After, offset, 4).getInt();
	}

	/** Menu item 0, difficulty row 0 (UP from the remembered row 1), then the bike select. */
	private static void toBikeSelect() {
		GameHarness.press(FIRE);
		awaitState(67, 5000);
		GameHarness.press(UP);
		GameHarness.press(FIRE);
		awaitState(45, 5000);
	}

	@BeforeClass
	public static void raceOnce() {
		GameHarness.start();
		toMenu(false);
		bestLapsBefore = ((int[]) get("bestLapTimes")).clone();
		toBikeSelect();
		// Two LEFTs from bike 0 wrap through the 14 bikes to bike 12: 0, 13, 12.
		GameHarness.press(LEFT);
		GameHarness.press(LEFT);
		GameHarness.press(FIRE);
		awaitState(49, 5000);
		// One RIGHT from track 0 selects track 1.
		GameHarness.press(RIGHT);
		GameHarness.press(FIRE);
		awaitState(56, 20000);
		// FIRE during the countdown (state 56) starts the race at once.
		GameHarness.press(FIRE);
		awaitState(54, 2000);
		riders = ((Object[]) get("actors")).length;
		// the results table: the player has stopped after the finish
		GameHarness.waitUntil(() -> (Boolean) get("isOver") && (Integer) player("speed") == 0 && get("resultPlaces") != null, 90000);
		GameHarness.sleep(4 * GameHarness.FRAME);
		lapsAtFinish = (Integer) player("lapCount");
		String[] names = (String[]) get("resultNames");
		resultRows = names.length;
		place = -1;
		// place stays -1 when no row carries the player's name, which then fails the place
		// assertion.
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(player("name"))) {
				place = ((int[]) get("resultPlaces"))[i];
			}
		}
		bestLapsAfter = ((int[]) get("bestLapTimes")).clone();
		// The state reached after the results is kept to prove the reward screen (63); a second
		// FIRE then goes on to the menu.
		GameHarness.press(FIRE);
		GameHarness.waitUntil(() -> state() != 54, 5000);
		stateAfterResults = state();
		GameHarness.press(FIRE);
		awaitState(14, 20000);
		bikesAfter = ((int[]) get("bikeUnlocked")).clone();
		moto1After = GameHarness.record("MOTO1", 1);
	}

	@Test
	public void theRaceEndsAfterThreeLapsWithTheResultsTable() {
		assertEquals(14, riders);
		assertEquals("the finish comes when lap 3 is done", 4, lapsAtFinish);
		assertEquals(14, resultRows);
		assertEquals("easy, the fastest base bike, a clean run: first", 1, place);
	}

	@Test
	public void aWinOnABaseBikeUnlocksTheNextBike() {
		assertEquals("the reward screen", 63, stateAfterResults);
		assertEquals(1, bikesAfter[BIKE + 1]);
		assertEquals("saved at the menu load", 1, moto1Int(116 + 4 * (BIKE + 1)));
		assertEquals("the other locked bikes stay locked", 0, bikesAfter[1]);
	}

	@Test
	public void aFasterLapBecomesTheTracksBestLap() {
		assertEquals("par time", PAR_TIME, bestLapsBefore[TRACK]);
		assertTrue(bestLapsAfter[TRACK] > 0 && bestLapsAfter[TRACK] < PAR_TIME);
		assertEquals(bestLapsAfter[TRACK], moto1Int(48 + 4 * TRACK));
		// Copying the one changed entry into the old array lets a single comparison check that
		// every other track is unchanged.
		bestLapsBefore[TRACK] = bestLapsAfter[TRACK];
		assertArrayEquals("other tracks keep theirs", bestLapsBefore, bestLapsAfter);
	}

	@Test
	public void aLockedBikeOrTrackRefuses() {
		toBikeSelect();
		// At most 14 presses, one round of the bike list, so the loop ends even if the cursor
		// never reads 1.
		for (int i = 0; i < 14 && cursor() != 1; i++) {
			GameHarness.press(RIGHT);
		}
		GameHarness.press(FIRE);
		// A refusal changes no state to await, so a fixed four-frame wait comes before the check.
		GameHarness.sleep(4 * GameHarness.FRAME);
		assertEquals("bike 1 is locked", 45, state());
		GameHarness.press(LEFT);
		GameHarness.press(FIRE);
		awaitState(49, 5000);
		// At most 9 presses, one round of the tracks.
		for (int i = 0; i < 9 && cursor() != 3; i++) {
			GameHarness.press(RIGHT);
		}
		GameHarness.press(FIRE);
		GameHarness.sleep(4 * GameHarness.FRAME);
		assertEquals("track 3 is locked", 49, state());
		// One LEFT goes back to track 2, which is open, so the race starts loading (state 24).
		GameHarness.press(LEFT);
		GameHarness.press(FIRE);
		awaitState(24, 5000);
	}
}
