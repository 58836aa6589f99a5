/*
 * Drives the running game through its start-up, sound question, main menu, Help and About screens
 * with simulated key presses, then checks state numbers, cursor positions, sound clips and the
 * saved record. The game starts once for the class. Every test restarts it and waits for the state
 * it needs, so each one begins at the sound question with whatever record stores earlier tests
 * left behind. Game fields are read by name through get, and keys are sent as the device codes
 * declared below.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start to the main menu, the sound question, Help and About (states 2, 10, 12, 13, 14, 17, 18). */
public class StartMenuTest extends GameHarness {
	/**
	 * The direction, fire and right soft keys use negative device key codes, while POUND is the
	 * character code of '#'.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7, POUND = '#';

	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	/** A fresh start (same record stores) up to the sound question. */
	private static void freshStart() throws Exception {
		GameHarness.restart();
		awaitState(12, 20000);
	}


	@Test
	public void firstStartShowsLogoAndLoadingCreatesMoto1AndReachesTheMenu() throws Exception {
		// Deleting all three stores forces the first-start path; deleting a store that does not
		// exist throws, and that exception is ignored.
		for (String store : new String[] {"MOTO1", "MOTO2", "MOTO3"}) {
			try {
				RecordStore.deleteRecordStore(store);
			} catch (RecordStoreException e) {
				// not there yet
			}
		}
		GameHarness.restart();
		List<Integer> states = new ArrayList<Integer>();
		int logo = -1;
		int bar = -1;
		boolean logoMoves = false;
		boolean barFills = false;
		// Polls every 10 ms until the sound question appears, adding a state only when it differs
		// from the last one added, so a normal run yields [2, 10].
		while (state() != 12) {
			int s = state();
			if (states.isEmpty() || states.get(states.size() - 1) != s) {
				states.add(s);
			}
			if (s == 2) {
				int t = (Integer) get("animTimer2");
				// Since logo starts at -1, the first sample only sets a baseline; the flag turns
				// true once animTimer2 rises between two polls.
				logoMoves |= logo >= 0 && t > logo;
				logo = t;
			} else if (s == 10) {
				int step = (Integer) get("loadStep");
				barFills |= bar >= 0 && step > bar;
				bar = step;
			}
			GameHarness.sleep(10);
		}
		assertTrue("states " + states, states.indexOf(2) >= 0 && states.indexOf(10) > states.indexOf(2));
		assertTrue(logoMoves);
		assertTrue(barFills);
		assertEquals(29, get("loadStep"));
		byte[] moto1 = GameHarness.record("MOTO1", 1);
		assertNotNull(moto1);
		assertEquals(220, moto1.length);
		// Each track has four bytes after a 12-byte offset, and the fourth byte is its unlock
		// flag; for track 2 that is index 12 + 8 + 3 = 23.
		assertEquals("track 2 unlocked", 1, moto1[12 + 2 * 4 + 3]);
		assertEquals("track 3 locked", 0, moto1[12 + 3 * 4 + 3]);

		toMenu(false);
		assertEquals(0, cursor());
		// UP from item 0 wraps to item 7, which shows the menu has eight items.
		GameHarness.press(UP);
		assertEquals("eight items, UP wraps to the last", 7, cursor());
		GameHarness.press(DOWN);
		assertEquals(0, cursor());
		GameHarness.press(DOWN);
		assertEquals(1, cursor());
	}

	@Test
	public void soundYesPlaysTitleMusicThenMenuClips() throws Exception {
		freshStart();
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		awaitState(13, 5000);
		GameHarness.waitUntil(() -> get("currentPlayer") != null, 5000);
		assertEquals("title music", 11, get("currentClip"));
		Player music = (Player) get("currentPlayer");
		assertEquals(Player.STARTED, music.getState());
		GameHarness.press(FIRE);
		awaitState(14, 5000);
		// While clip 11 plays the game plays nothing else. The headless JVM has no MIDI device, so the
		// music never reaches its end; end it the way the emulator's player does at the end of the track.
		music.close();
		GameHarness.press(DOWN);
		assertEquals("menu move", 4, get("currentClip"));
		// Four more DOWN presses after the first move the cursor from item 1 to item 5, which FIRE
		// opens as Help, state 17.
		for (int i = 0; i < 4; i++) {
			GameHarness.press(DOWN);
		}
		GameHarness.press(FIRE);
		awaitState(17, 5000);
		assertEquals("menu confirm", 3, get("currentClip"));
	}

	@Test
	public void soundNoPlaysNothing() throws Exception {
		freshStart();
		toMenu(false);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		awaitState(64, 5000);
		assertFalse((Boolean) get("soundEnabled"));
		assertNull("no player was ever created", get("currentPlayer"));
	}

	@Test
	public void helpCyclesItsFourTopicsAndReturns() throws Exception {
		freshStart();
		toMenu(false);
		// Five DOWN presses from item 0 land on item 5, Help.
		for (int i = 0; i < 5; i++) {
			GameHarness.press(DOWN);
		}
		GameHarness.press(FIRE);
		awaitState(17, 5000);
		assertEquals(0, cursor());
		GameHarness.press(RIGHT);
		assertEquals(1, cursor());
		GameHarness.press(LEFT);
		GameHarness.press(LEFT);
		assertEquals("LEFT wraps to the last topic", 3, cursor());
		GameHarness.press(RIGHT);
		assertEquals(0, cursor());
		GameHarness.press(RIGHT_SOFT);
		awaitState(14, 5000);
	}

	@Test
	public void aboutScrollsShowsTheVersionAndReturns() throws Exception {
		freshStart();
		toMenu(false);
		// Two UP presses wrap from item 0 to 7 and then to 6, which opens About, state 18.
		GameHarness.press(UP);
		GameHarness.press(UP);
		GameHarness.press(FIRE);
		awaitState(18, 5000);
		GameHarness.sleep(500);
		String text = (String) get("aboutText");
		assertTrue(text, text.contains("1.0.0") && !text.contains("x.x.x"));
		int y = (Integer) get("aboutTextY");
		GameHarness.sleep(800);
		// aboutTextY falls as the text scrolls upward, so slow is the distance the text moves by
		// itself in 800 ms.
		int slow = y - (Integer) get("aboutTextY");
		assertTrue("scrolls by itself: " + slow, slow > 0);
		y = (Integer) get("aboutTextY");
		GameHarness.hold(DOWN, 800);
		// Holding DOWN for the same 800 ms must move the text more than twice that distance.
		assertTrue("DOWN scrolls faster", y - (Integer) get("aboutTextY") > 2 * slow);
		y = (Integer) get("aboutTextY");
		GameHarness.hold(UP, 800);
		assertTrue("UP scrolls back", (Integer) get("aboutTextY") > y);
		GameHarness.press(RIGHT_SOFT);
		awaitState(14, 5000);
	}

	@Test
	public void keysThatMeanNothingChangeNothing() throws Exception {
		freshStart();
		// LEFT at the sound question must leave both the state and the cursor unchanged.
		GameHarness.press(LEFT);
		assertEquals(12, state());
		assertEquals(0, cursor());
		GameHarness.press(FIRE);
		awaitState(13, 5000);
		GameHarness.press(FIRE);
		awaitState(14, 5000);
		GameHarness.press(DOWN);
		// After DOWN sets the cursor to 1, '#' changes neither the menu state nor the cursor.
		GameHarness.press(POUND);
		GameHarness.sleep(300);
		assertEquals(14, state());
		assertEquals(1, cursor());
	}
}
