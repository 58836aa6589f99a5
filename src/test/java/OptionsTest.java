/*
 * Checks the Options screen's sound and vibration toggles and the reset-progress question, reading
 * game statics through get() and the raw MOTO1, MOTO2 and MOTO3 records. startGame swaps
 * MicroEmulator's static device for a proxy that forwards every call and logs each vibrate
 * duration. The reset tests first write MOTO1 and MOTO2 with saveProgress and only then call
 * toOptions, whose restart() makes the new game load that data. Byte offsets used for writing and
 * for the assertions are the same: track flags at 12, best laps at 48, bike flags at 116.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Options (state 16) sound and vibration toggles, and "reset all progress?" (state 61). */
public class OptionsTest extends GameHarness {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
	/** initLapTimes' par times of tracks 0..8. */
	private static final int[] PAR_TIMES = {70000, 58320, 60260, 67250, 65060, 67140, 62000, 72000, 71080};

	/** Durations (ms) that reached the emulated device's vibrator; MicroEmulator's own device keeps none. */
	private static final List<Integer> vibrations = new CopyOnWriteArrayList<Integer>();

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		// The private static DeviceFactory.device is replaced by reflection; the original is kept
		// in device so each call can be forwarded to it.
		Field field = DeviceFactory.class.getDeclaredField("device");
		field.setAccessible(true);
		Device device = (Device) field.get(null);
		field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) -> {
			// Only vibrate is logged, by its first argument, the duration in ms; the call still
			// reaches the real device.
			if (method.getName().equals("vibrate")) {
				vibrations.add((Integer) args[0]);
			}
			try {
				return method.invoke(device, args);
			} catch (InvocationTargetException e) {
				// Unwrapping rethrows the device's own exception rather than the reflection
				// wrapper.
				throw e.getCause();
			}
		}));
	}

	/** A fresh start with the sound question answered (row 1 yes), then menu item 4, Options. */
	private static void toOptions(boolean sound) throws Exception {
		GameHarness.restart();
		toMenu(sound);
		// Four DOWNs from item 0 reach item 4.
		for (int i = 0; i < 4; i++) {
			GameHarness.press(DOWN);
		}
		GameHarness.press(FIRE);
		awaitState(16, 5000);
	}

	private static int readInt(byte[] b, int at) {
		// Big-endian: the first byte is the most significant, and & 0xFF stops negative bytes from
		// sign-extending, e.g. bytes 00 00 C3 50 give 50000.
		return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
	}

	private static int[] ints(byte[] record, int at, int n) {
		int[] v = new int[n];
		for (int i = 0; i < n; i++) {
			// Ints lie four bytes apart from offset at.
			v[i] = readInt(record, at + 4 * i);
		}
		return v;
	}

	private static void writeInt(byte[] b, int at, int v) {
		// Each cast keeps the low eight bits of the shifted value, the inverse of readInt.
		b[at] = (byte) (v >> 24);
		b[at + 1] = (byte) (v >> 16);
		b[at + 2] = (byte) (v >> 8);
		b[at + 3] = (byte) v;
	}

	private static void putRecord(String store, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			// An empty store gets its first record, which RMS numbers 1; otherwise record 1 is
			// overwritten, so both cases leave the data at id 1.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	/** A saved game with every track and bike unlocked, best laps of 0:50.00, and championship points. */
	private static void saveProgress() throws Exception {
		// Bytes not written stay 0, so only the fields the tests check carry progress.
		byte[] moto1 = new byte[220];
		for (int i = 0; i < 9; i++) {
			writeInt(moto1, 12 + 4 * i, 1);
			writeInt(moto1, 48 + 4 * i, 50000);
		}
		for (int i = 0; i < 14; i++) {
			writeInt(moto1, 116 + 4 * i, 1);
		}
		writeInt(moto1, 92, 1);
		putRecord("MOTO1", moto1);
		byte[] moto2 = new byte[433];
		// The tests later expect byte 368 and the int at 377 either cleared to 0 or kept.
		moto2[368] = 1;
		writeInt(moto2, 377, 20);
		putRecord("MOTO2", moto2);
	}

	@Test
	public void soundToggleStopsAndPlays() throws Exception {
		toOptions(true);
		Player music = (Player) get("currentPlayer");
		assertEquals("title music still playing", Player.STARTED, music.getState());
		// FIRE on row 0 turns sound off; the Player fetched before must leave STARTED and
		// currentClip becomes -1.
		GameHarness.press(FIRE);
		assertFalse((Boolean) get("soundEnabled"));
		assertNotEquals("off stops what plays", Player.STARTED, music.getState());
		assertEquals(-1, get("currentClip"));
		GameHarness.press(UP);
		assertEquals("nothing plays while off", -1, get("currentClip"));
		GameHarness.press(DOWN);
		// RIGHT toggles the row as FIRE does, turning sound back on and starting clip 3.
		GameHarness.press(RIGHT);
		assertTrue((Boolean) get("soundEnabled"));
		assertEquals("on plays clip 3", 3, get("currentClip"));
		GameHarness.press(DOWN);
		// With sound on, a cursor move plays a clip, here 4; the earlier UP, made with sound off,
		// left -1.
		assertEquals(4, get("currentClip"));
		GameHarness.press(RIGHT_SOFT);
		awaitState(14, 5000);
	}

	@Test
	public void vibrationToggleVibratesWhenTurnedOn() throws Exception {
		toOptions(false);
		GameHarness.press(DOWN);
		// Cleared after the DOWN so only vibrations caused by the toggles are counted.
		vibrations.clear();
		GameHarness.press(LEFT);
		assertFalse((Boolean) get("effectsEnabled"));
		assertEquals("off does not vibrate", 0, vibrations.size());
		GameHarness.press(FIRE);
		assertTrue((Boolean) get("effectsEnabled"));
		// 1638 * 1000 >> 12 is 1638000 / 4096 = 399.9, truncated to 399 ms; turning effects off
		// logged nothing.
		assertEquals(Arrays.asList(1638 * 1000 >> 12), vibrations);
	}

	@Test
	public void resetYesClearsProgressAndSaves() throws Exception {
		saveProgress();
		toOptions(false);
		// UP from row 0 reaches the reset row.
		GameHarness.press(UP);
		GameHarness.press(FIRE);
		awaitState(61, 5000);
		// DOWN picks "yes" and FIRE confirms; the game returns to Options (state 16) after saving.
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		awaitState(16, 5000);
		byte[] moto1 = GameHarness.record("MOTO1", 1);
		assertArrayEquals("tracks 0-2 unlocked", new int[] {1, 1, 1, 0, 0, 0, 0, 0, 0}, ints(moto1, 12, 9));
		assertArrayEquals("best laps back to par", PAR_TIMES, ints(moto1, 48, 9));
		assertArrayEquals("even bikes unlocked", new int[] {1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0}, ints(moto1, 116, 14));
		byte[] moto2 = GameHarness.record("MOTO2", 1);
		assertEquals("track flags cleared", 0, moto2[368]);
		assertEquals("points cleared", 0, readInt(moto2, 377));
		assertEquals(4, GameHarness.record("MOTO3", 1).length);
	}

	@Test
	public void resetNoKeepsProgress() throws Exception {
		saveProgress();
		toOptions(false);
		GameHarness.press(UP);
		// Here RIGHT opens the question, and FIRE on its first row answers "no".
		GameHarness.press(RIGHT);
		awaitState(61, 5000);
		GameHarness.press(FIRE);
		awaitState(16, 5000);
		// Checked both in memory and in the record, so neither the loaded state nor the save was
		// reset.
		assertEquals(1, ((int[]) get("trackUnlocked"))[8]);
		byte[] moto1 = GameHarness.record("MOTO1", 1);
		assertEquals("track 8 still unlocked", 1, readInt(moto1, 12 + 4 * 8));
		assertEquals("best lap kept", 50000, readInt(moto1, 48));
		assertEquals("bike 13 still unlocked", 1, readInt(moto1, 116 + 4 * 13));
		assertEquals("points kept", 20, readInt(GameHarness.record("MOTO2", 1), 377));
	}
}
