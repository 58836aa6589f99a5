/*
 * Drives the main menu with key presses to check two things: the page opened from menu item 3,
 * whose visit is written to record 1 of MOTO1 and whose confirm key ends the MIDlet, and the
 * four-key cheat sequence, which toggles GameScreen.cheatModeOn and lets held number keys fill the
 * unlock arrays. Both tests begin with freshMenu, so each reads the statics of a newly loaded game
 * instance through get().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The "more games" page (states 4, 6) through its stand-in, and the cheat sequence on the main menu. */
public class MoreGamesCheatTest extends GameHarness {
	private static final int DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	/**
	 * restart() keeps the record stores, so what an earlier test saved is still there; only the
	 * game's statics start anew.
	 */
	private static void freshMenu() throws Exception {
		GameHarness.restart();
		toMenu(false);
	}

	/** Menu item 3 (shown while BrowserLauncher.available) opens the page. */
	private static void openPage() {
		// Three DOWNs from item 0, where a fresh menu's cursor rests, reach item 3.
		for (int i = 0; i < 3; i++) {
			GameHarness.press(DOWN);
		}
		GameHarness.press(FIRE);
		awaitState(6, 5000);
	}

	private static boolean cheatOn() {
		return (Boolean) GameHarness.get("GameScreen.cheatModeOn");
	}

	private static void typeCheat() {
		// Character literals widen to their char codes, so these are the digit keys' codes, e.g.
		// '1' is 49.
		for (int key : new int[] {'1', '3', '1', '7'}) {
			GameHarness.press(key);
		}
	}

	@Test
	public void pageOpensBackLeadsToMenuAndItsEntryEndsTheApp() throws Exception {
		freshMenu();
		openPage();
		assertFalse((Boolean) GameHarness.get("GameScreen.blinkOn"));
		assertEquals("the visit is saved: the item stops blinking", 0, GameHarness.record("MOTO1", 1)[8]);
		GameHarness.press(RIGHT_SOFT);
		awaitState(14, 10000);
		openPage();
		GameHarness.press(FIRE);
		// The app ends instead of changing state, so a fixed four-frame wait replaces awaitState.
		GameHarness.sleep(4 * GameHarness.FRAME);
		assertNull("tickFrame quit the app", MIDletBridge.getMIDletContext(GameHarness.midlet()));
	}

	@Test
	public void sequenceTogglesCheatModeAndItsHeldKeysUnlock() throws Exception {
		freshMenu();
		assertFalse(cheatOn());
		GameHarness.hold('3', 400);
		// Checked before the sequence: holding '3' alone leaves the last track, index 8, locked.
		assertEquals("no unlock without cheat mode", 0, ((int[]) GameHarness.get("GameScreen.trackUnlocked"))[8]);
		typeCheat();
		assertTrue(cheatOn());
		GameHarness.hold('1', 400);
		assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, (int[]) GameHarness.get("GameScreen.bikeUnlocked"));
		// Holding '1' fills only the 14-entry bike array; track 8 stays locked until '3' is held.
		assertEquals(0, ((int[]) GameHarness.get("GameScreen.trackUnlocked"))[8]);
		GameHarness.hold('3', 400);
		assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1}, (int[]) GameHarness.get("GameScreen.trackUnlocked"));
		GameHarness.press('0'); // a key off the sequence starts it over
		// Typing the sequence again turns cheat mode back off, so it toggles rather than sets.
		typeCheat();
		assertFalse(cheatOn());
	}
}
