import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * During a race (practice, mode 2, no countdown): pause menu 27 (26, 28), interruptions, restart, quit;
 * a crash into a fence (track 2) and the respawn; a scrape along the left fence.
 */
public class PauseTest extends GameHarness {
	private static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;


	/** Lap time of the current lap. */
	private static int lapTime() {
		return ((int[]) get("lapTimes"))[(Integer) player("lapCount")];
	}

	@BeforeClass
	public static void startGame() {
		GameHarness.start();
		toMenu(false);
	}

	/** Main menu item 2, the first bike, the given track; a running race is quit first. */
	private static void practice(int track) {
		if (state() != 14) {
			quit();
		}
		while (((int[]) get("selectedIndex"))[0] != 2) {
			GameHarness.press(DOWN);
		}
		GameHarness.press(FIRE);
		awaitState(46, 5000);
		GameHarness.press(FIRE);
		awaitState(49, 5000);
		while (((int[]) get("selectedIndex"))[0] != track) {
			GameHarness.press(RIGHT);
		}
		GameHarness.press(FIRE);
		awaitState(54, 20000);
	}

	/** Pause row 5, then "yes". */
	private static void quit() {
		GameHarness.press(LEFT_SOFT);
		awaitState(27, 2000);
		for (int i = 0; i < 5; i++) {
			GameHarness.press(DOWN);
		}
		GameHarness.press(FIRE);
		awaitState(28, 2000);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		awaitState(10, 2000);
		awaitState(14, 20000);
	}

	@Test
	public void pauseAndResumeKeepPositionAndTime() {
		practice(0);
		GameHarness.waitUntil(() -> (Integer) player("lapCount") == 1, 10000);
		GameHarness.press(LEFT_SOFT);
		awaitState(27, 2000);
		int segment = (Integer) player("segment"), progress = (Integer) player("segmentProgress"), time = lapTime();
		GameHarness.sleep(1000);
		assertEquals("paused", 27, state());
		assertEquals(segment, player("segment"));
		assertEquals(progress, player("segmentProgress"));
		assertEquals("the timer stands still", time, lapTime());
		GameHarness.press(FIRE);
		awaitState(54, 2000);
		assertEquals(1, player("lapCount"));
		assertTrue("where it was", (Integer) player("segment") - segment <= 2);
		assertTrue(lapTime() >= time && lapTime() - time < 600);
		GameHarness.press(LEFT_SOFT);
		awaitState(27, 2000);
		GameHarness.press(RIGHT_SOFT);
		awaitState(54, 2000);
	}

	@Test
	public void anInterruptionPausesTheRace() throws Exception {
		practice(0);
		GameHarness.sleep(1000);
		GameHarness.interrupt(false);
		int time = lapTime();
		GameHarness.sleep(1000);
		assertEquals("nothing runs while hidden", time, lapTime());
		GameHarness.resume(false);
		assertEquals("showNotify", 27, state());
		assertEquals(time, lapTime());
		GameHarness.press(RIGHT_SOFT);
		awaitState(54, 2000);
		GameHarness.interrupt(true);
		GameHarness.resume(true);
		assertEquals("pauseApp, startApp", 27, state());
	}

	@Test
	public void restartResetsLapAndTimers() {
		practice(0);
		int startLap = (Integer) player("lapCount"), startSegment = (Integer) player("segment");
		GameHarness.waitUntil(() -> (Integer) player("lapCount") == 1 && lapTime() > 1000, 10000);
		GameHarness.press(LEFT_SOFT);
		awaitState(27, 2000);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		awaitState(28, 2000);
		GameHarness.press(FIRE);
		awaitState(27, 2000);
		assertEquals("\"no\" keeps the race", 1, player("lapCount"));
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		awaitState(28, 2000);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		awaitState(54, 2000);
		assertEquals(startLap, player("lapCount"));
		assertTrue((Integer) player("segment") - startSegment <= 2);
		int[] lapTimes = (int[]) get("lapTimes");
		assertEquals(0, lapTimes[1]);
		assertTrue(lapTimes[0] < 600);
	}

	@Test
	public void quitReturnsToTheMainMenu() {
		practice(0);
		quit();
		assertNull("the race is released", get("segmentWallBits"));
	}

	@Test
	public void aCrashRespawnsInTheSameLap() {
		practice(2);
		// no steering: the bike drifts out in the first bend and hits the fence at speed, then falls (Entity.state 5)
		GameHarness.waitUntil(() -> ((Byte) GameHarness.get("Entity.state")) == 5, 15000);
		int lap = (Integer) player("lapCount"), segment = (Integer) player("segment"), time = lapTime();
		GameHarness.waitUntil(() -> ((Byte) GameHarness.get("Entity.state")) != 5, 10000);
		assertEquals(54, state());
		assertEquals(lap, player("lapCount"));
		assertEquals(segment, player("segment"));
		assertTrue("back in the middle of the road", Math.abs((Integer) player("position")) < 200);
		assertTrue("the lap timer ran on", lapTime() > time + 1000);
		GameHarness.waitUntil(() -> (Integer) player("speed") > 0, 2000);
	}

	/** Steering into the left fence at a speed below the fall's: the bike scrapes along it, as on the right. */
	@Test
	public void hittingTheLeftFenceBelowFallSpeedKeepsMostOfTheSpeed() {
		practice(2);
		DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
		keys.keyPressed(LEFT);
		// braking (DOWN) above 110 km/h (GameScreen.kmhToSpeed: km/h * 4096 * 10 / 36) keeps the bike well below the
		// fall speed of 150 km/h until it reaches the fence
		boolean braking = false;
		int before = 0;
		long end = System.currentTimeMillis() + 10000;
		while (!(Boolean) player("hasCollided")) {
			assertTrue("reaches the fence", System.currentTimeMillis() < end);
			before = (Integer) player("speed");
			if (before > 110 * 40960 / 36 != braking) {
				braking = !braking;
				if (braking) {
					keys.keyPressed(DOWN);
				} else {
					keys.keyReleased(DOWN);
				}
			}
			GameHarness.sleep(5);
		}
		int after = (Integer) player("speed");
		keys.keyReleased(DOWN);
		keys.keyReleased(LEFT);
		assertTrue("scraping the fence slows the bike a little: " + before + " -> " + after, after > before / 2);
	}
}
