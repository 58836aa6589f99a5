import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit with a save, and progress kept across restarts (states 15, 0, -1; saveGame, loadRmsData). */
public class ExitSaveTest extends GameHarness {
	private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

	@BeforeClass
	public static void startGame() {
		GameHarness.start();
	}

	/** A fresh start (same record stores) up to the main menu: sound question "no", title, menu. */
	private static void freshMenu() throws Exception {
		GameHarness.restart();
		toMenu(false);
	}

	/** Menu item 0 (single race) opens the difficulty rows; DOWN moves the remembered cursor one row, back returns. */
	private static void stepDifficulty() {
		GameHarness.press(FIRE);
		awaitState(67, 5000);
		GameHarness.press(DOWN);
		GameHarness.press(RIGHT_SOFT);
		awaitState(14, 5000);
	}

	/** The last menu item (UP wraps to it) asks "exit?". */
	private static void openExitQuestion() {
		GameHarness.press(UP);
		GameHarness.press(FIRE);
		awaitState(15, 5000);
	}

	@Test
	public void noOnTheExitQuestionKeepsTheGameRunning() throws Exception {
		freshMenu();
		openExitQuestion();
		GameHarness.press(FIRE);
		awaitState(14, 5000);
		openExitQuestion();
		GameHarness.hold(RIGHT_SOFT, 400);
		awaitState(14, 5000);
		int time = (Integer) GameHarness.get("GameBase.currentTimeMs");
		GameHarness.sleep(500);
		assertTrue((Integer) GameHarness.get("GameBase.currentTimeMs") > time);
	}

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		freshMenu();
		int difficulty = (Integer) GameHarness.get("GameScreen.difficultyLevel");
		stepDifficulty();
		int changed = (Integer) GameHarness.get("GameScreen.difficultyLevel");
		assertEquals((difficulty + 1) % 3, changed);
		assertEquals("backing out of the menu saves nothing", difficulty, GameHarness.record("MOTO1", 1)[176]);
		openExitQuestion();
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		awaitState(-1, 5000);
		assertEquals(changed, GameHarness.record("MOTO1", 1)[176]);
		GameHarness.sleep(4 * GameHarness.FRAME);
		int time = (Integer) GameHarness.get("GameBase.currentTimeMs");
		GameHarness.sleep(500);
		assertEquals("the game loop has stopped", time, GameHarness.get("GameBase.currentTimeMs"));
		assertNull("notifyDestroyed ended the MIDlet", MIDletBridge.getMIDletContext(GameHarness.midlet()));
	}

	@Test
	public void whatOneStartSavedTheNextStartReadsBack() throws Exception {
		freshMenu();
		stepDifficulty();
		int difficulty = (Integer) GameHarness.get("GameScreen.difficultyLevel");
		// cheat mode (NUM1 NUM3 NUM1 NUM7), then holding NUM3 / NUM1 unlocks every track / bike
		for (int key : new int[] {'1', '3', '1', '7'}) {
			GameHarness.press(key);
		}
		GameHarness.hold('3', 400);
		GameHarness.hold('1', 400);
		// championship (item 1): difficulty, bike 1 (odd bikes start locked), hub, qualifying; the race load saves
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		awaitState(64, 5000);
		GameHarness.press(FIRE);
		awaitState(65, 5000);
		GameHarness.press(RIGHT);
		GameHarness.press(FIRE);
		awaitState(60, 5000);
		GameHarness.press(FIRE);
		GameHarness.waitUntil(() -> state() == 24 && (Integer) GameHarness.get("GameScreen.loadStep") > 2, 10000);
		int[] tracks = ((int[]) GameHarness.get("GameScreen.trackUnlocked")).clone();
		int[] bikes = ((int[]) GameHarness.get("GameScreen.bikeUnlocked")).clone();
		int[] bestLaps = ((int[]) GameHarness.get("GameScreen.bestLapTimes")).clone();
		int slot = (Integer) GameHarness.get("GameScreen.activeSlot");

		freshMenu();
		assertArrayEquals(tracks, (int[]) GameHarness.get("GameScreen.trackUnlocked"));
		assertArrayEquals(bikes, (int[]) GameHarness.get("GameScreen.bikeUnlocked"));
		assertArrayEquals(bestLaps, (int[]) GameHarness.get("GameScreen.bestLapTimes"));
		assertEquals(1, ((int[]) GameHarness.get("GameScreen.trackUnlocked"))[8]);
		assertEquals(1, ((int[]) GameHarness.get("GameScreen.bikeUnlocked"))[1]);
		assertEquals(difficulty, GameHarness.get("GameScreen.difficultyLevel"));
		assertEquals(1, GameHarness.get("GameScreen.championshipBike"));
		assertEquals(slot, GameHarness.get("GameScreen.activeSlot"));
		assertEquals(difficulty, GameHarness.get("GameScreen.difficultyChoice"));
		// the running championship skips its difficulty and bike screens
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		awaitState(60, 5000);
	}
}
