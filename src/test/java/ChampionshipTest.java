/*
 * Runs one championship season once, in raceASeason, by pressing keys through GameHarness and
 * reading game fields by name, and keeps what it sees in static fields; each @Test then only
 * checks those snapshots, so none of them drives the game. The order is qualifying, race 1, a
 * MOTO1 snapshot, a restart, races 2 to 9, the credits, and the start of the next season.
 * raceAndResults fills tracks, places and the two unlock tables at the index of the race it is
 * given.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The championship (mode 0; states 32, 64, 65, 60, 11, 23, 24, 56, 54, 63, 18). One whole season is run
 * once for the class through the game's own races (about 7 minutes): easy, bike 12, race 1 after qualifying, races
 * 2 to 9 from the back of the grid, no steering; the game is restarted after race 1.
 */
public class ChampionshipTest extends GameHarness {
	/**
	 * Raw key codes as GameBase.keyIndex gets them: -1 to -4 map to arrow indices 1 to 4, -5 to
	 * fire (5), and -7 to the right soft key (19).
	 */
	private static final int DOWN = -2, UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

	private static int myPointsAfterRace1, qualifyingRiders, qualifyingLevel, gridSlotAfterQualifying, gridSlotFromTheBack;
	private static int[] pointsAfterRace1, pointsAfterRestart, pointsAtSeasonEnd, tracks = new int[9], places = new int[9];
	private static int[][] trackUnlockedBefore = new int[9][], trackUnlockedAfter = new int[9][];
	private static boolean firstSeasonAskedDifficulty, hubSkippedDifficultyAfterRestart, creditsShown, nextSeasonAskedDifficulty;
	private static byte[] moto1AfterRace1, moto1AtSeasonEnd;

	/**
	 * ByteBuffer reads big-endian by default, so offset 92 gives bytes 92 to 95 as one int; the
	 * tests read offsets 12 + 4 * track, 92 and 96.
	 */
	private static int moto1Int(byte[] moto1, int offset) {
		return ByteBuffer.wrap(moto1, offset, 4).getInt();
	}

	/** Main menu item 1; true if the difficulty question came up before the hub. */
	private static boolean toHub() {
		// This loop has no press limit: it steps toward item 1 until the cursor reaches it.
		while (cursor() != 1) {
			GameHarness.press(cursor() < 1 ? DOWN : UP);
		}
		GameHarness.press(FIRE);
		// State 60 first means the season was already running; state 64 with "initialized" means
		// the difficulty question came first.
		GameHarness.waitUntil(() -> state() == 60 || (state() == 64 && (Boolean) get("initialized")), 5000);
		if (state() == 60) {
			return false;
		}
		for (int i = 0; i < 3 && cursor() != 0; i++) {
			GameHarness.press(UP);
		}
		GameHarness.press(FIRE);
		awaitState(65, 5000);
		// Aims for item 12 of state 65, the bike the class names; after 14 presses it confirms
		// whatever is selected.
		for (int i = 0; i < 14 && cursor() != 12; i++) {
			GameHarness.press(LEFT);
		}
		GameHarness.press(FIRE);
		awaitState(60, 5000);
		return true;
	}

	private static void toPage(int page) {
		for (int i = 0; i < 3 && cursor() != page; i++) {
			GameHarness.press(RIGHT);
		}
	}

	/** From the race start (state 56 or 54) to the next hub or credits; the player's place is kept. */
	private static void raceAndResults(int race) {
		if (state() == 56) {
			GameHarness.press(FIRE);
		}
		awaitState(54, 5000);
		// "resultPlaces" must be set as well, so the place read below is final.
		GameHarness.waitUntil(() -> (Boolean) get("isOver") && (Integer) player("speed") == 0 && get("resultPlaces") != null, 90000);
		GameHarness.sleep(4 * GameHarness.FRAME);
		tracks[race] = (Integer) get("activeSlot");
		// raceIndex is 0-based, so raceIndex 0 is place 1.
		places[race] = (Integer) player("raceIndex") + 1;
		trackUnlockedBefore[race] = ((int[]) get("trackUnlocked")).clone();
		// Each FIRE waits for a new state; unlocks are captured when the flow reaches state 63.
		while (state() == 54 || state() == 63) {
			int s = state();
			GameHarness.press(FIRE);
			GameHarness.waitUntil(() -> state() != s, 5000);
			if (state() == 63) {
				trackUnlockedAfter[race] = ((int[]) get("trackUnlocked")).clone();
			}
		}
		// If state 63 never appeared, the unlock table is taken after the results.
		if (trackUnlockedAfter[race] == null) {
			trackUnlockedAfter[race] = ((int[]) get("trackUnlocked")).clone();
		}
		// Ends on the hub (60), or on the credits (18) after the last race.
		GameHarness.waitUntil(() -> state() == 60 || state() == 18, 30000);
		GameHarness.sleep(4 * GameHarness.FRAME);
	}

	@BeforeClass
	public static void raceASeason() throws Exception {
		GameHarness.start();
		toMenu(false);
		firstSeasonAskedDifficulty = toHub();
		toPage(1);
		GameHarness.press(FIRE);
		awaitState(54, 20000);
		qualifyingRiders = ((Object[]) get("actors")).length;
		GameHarness.waitUntil(() -> (Boolean) get("isOver") && (Integer) player("speed") == 0, 60000);
		qualifyingLevel = (Integer) get("currentLevel");
		GameHarness.press(FIRE);
		// Confirming the qualifying result switches to mode 0, where raceIndex holds the grid
		// slot.
		GameHarness.waitUntil(() -> (Integer) get("mode") == 0, 5000);
		gridSlotAfterQualifying = (Integer) player("raceIndex");
		raceAndResults(0);
		pointsAfterRace1 = ((int[]) get("standingsPoints")).clone();
		// The player's points sit at the player's name's index in playerNames.
		myPointsAfterRace1 = pointsAfterRace1[Arrays.asList((String[]) get("playerNames")).indexOf((String) player("name"))];
		moto1AfterRace1 = GameHarness.record("MOTO1", 1);

		GameHarness.restart();
		toMenu(false);
		hubSkippedDifficultyAfterRestart = !toHub();
		pointsAfterRestart = ((int[]) get("standingsPoints")).clone();
		for (int race = 1; race < 9; race++) {
			toPage(2);
			GameHarness.press(FIRE);
			// A race may open on state 56 first, which raceAndResults confirms with FIRE.
			GameHarness.waitUntil(() -> state() == 56 || state() == 54, 20000);
			if (race == 1) {
				gridSlotFromTheBack = (Integer) player("raceIndex");
			}
			raceAndResults(race);
		}
		creditsShown = state() == 18;
		pointsAtSeasonEnd = (int[]) get("standingsPoints");
		moto1AtSeasonEnd = GameHarness.record("MOTO1", 1);
		GameHarness.press(RIGHT_SOFT);
		awaitState(14, 10000);
		nextSeasonAskedDifficulty = toHub();
	}

	@Test
	public void aSeasonsRaceAddsPointsAndMovesTheHubToTheNextTrack() {
		assertTrue("a new season asks for difficulty and bike", firstSeasonAskedDifficulty);
		int total = 0;
		for (int p : pointsAfterRace1) {
			total += p;
		}
		// 20 + 16 + 13 = 49, plus 11 + 10 + ... + 1 = 66 for places 4 to 14, gives 115.
		assertEquals("20+16+13, then 15 - place for places 4 to 14", 115, total);
		int[] byPlace = {20, 16, 13, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
		assertEquals(byPlace[places[0] - 1], myPointsAfterRace1);
		assertEquals("season running", 0, moto1Int(moto1AfterRace1, 92));
		assertTrue("after a restart the season goes on", hubSkippedDifficultyAfterRestart);
		assertArrayEquals("standings kept in MOTO2", pointsAfterRace1, pointsAfterRestart);
		assertEquals(0, tracks[0]);
		assertEquals("the next track", 1, tracks[1]);
	}

	@Test
	public void qualifyingGivesAGridSlot() {
		assertEquals("a solo lap", 1, qualifyingRiders);
		assertEquals("beating the par time: first", 1, qualifyingLevel);
		assertEquals(qualifyingLevel - 1, gridSlotAfterQualifying);
		assertEquals("without qualifying: the back of the grid", 13, gridSlotFromTheBack);
	}

	@Test
	public void aPodiumUnlocksATrack() {
		int unlocked = 0;
		for (int race = 0; race < 9; race++) {
			int t = tracks[race];
			// Only tracks from 3 up that were locked before the race can change.
			if (t >= 3 && trackUnlockedBefore[race][t] == 0) {
				assertEquals("track " + t + ", place " + places[race], places[race] <= 3 ? 1 : 0, trackUnlockedAfter[race][t]);
				if (places[race] <= 3) {
					unlocked++;
					assertEquals("saved", 1, moto1Int(moto1AtSeasonEnd, 12 + 4 * t));
				}
			}
			// Copying the checked entry across leaves the array comparison to cover only the other
			// tracks.
			trackUnlockedBefore[race][t] = trackUnlockedAfter[race][t];
			assertArrayEquals("other tracks stay as they were", trackUnlockedBefore[race], trackUnlockedAfter[race]);
		}
		assertTrue("a podium on a locked track", unlocked > 0);
	}

	@Test
	public void theNinthRaceEndsTheSeason() {
		assertEquals(8, tracks[8]);
		assertTrue("the credits", creditsShown);
		assertEquals("no season running", 1, moto1Int(moto1AtSeasonEnd, 92));
		assertEquals("back to the first track", 0, moto1Int(moto1AtSeasonEnd, 96));
		// Fourteen zeros, one per rider.
		assertArrayEquals("standings reset", new int[14], pointsAtSeasonEnd);
		assertTrue("the next championship asks for difficulty and bike again", nextSeasonAskedDifficulty);
	}
}
