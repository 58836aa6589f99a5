import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs GloftMORA in MicroEmulator (headless, in-memory RMS) inside the test JVM.
 * start() once per JVM (surefire reuseForks=false); the game then lives in the test's class loader,
 * so its statics can be read directly until restart(), after which only get() sees the new instance.
 */
/** Test classes extend it to call its helpers unqualified. */
public class GameHarness {
	/** One game frame, a little more than the loop's period. */
	public static final int FRAME = 80;

	private static ClassLoader loader;

	public static Canvas start() {
		if (loader != null) {
			throw new IllegalStateException("start() once per JVM; use restart()");
		}
		System.setProperty("java.awt.headless", "true");
		loader = GameHarness.class.getClassLoader();
		Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "GloftMORA.jad", "--appclassloader", "system", "GloftMORA"});
		return awaitCanvas();
	}

	/**
	 * Ends the MIDlet the way the phone does (destroyApp(true), unless it already quit) and starts a new one
	 * from freshly loaded game classes (new statics) with the same record stores.
	 */
	public static Canvas restart() throws Exception {
		URL classes = loader.loadClass("GloftMORA").getProtectionDomain().getCodeSource().getLocation();
		loader = new URLClassLoader(new URL[] {classes}, GameHarness.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c != null) {
						return c;
					}
					try {
						return findClass(name);
					} catch (ClassNotFoundException e) {
						return super.loadClass(name, resolve);
					}
				}
			}
		};
		Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		startMidlet.setAccessible(true);
		startMidlet.invoke(MIDletBridge.getMicroEmulator(), loader.loadClass("GloftMORA"), MIDletBridge.getMIDletAccess());
		return awaitCanvas();
	}

	public static int state() {
		return (Integer) get("currentState");
	}

	public static void awaitState(int s, long ms) {
		waitUntil(() -> state() == s, ms);
	}

	/** From the sound question (state 12): answers it (yes is row 1) and passes the title screen to the main menu. */
	public static void toMenu(boolean soundYes) {
		awaitState(12, 20000);
		if (soundYes) {
			press(-2);
		}
		press(-5);
		awaitState(13, 5000);
		press(-5);
		awaitState(14, 5000);
	}

	/** A field of the player (Entity is not public: after restart() it lives in another class loader). */
	public static Object player(String field) {
		try {
			Object p = get("player");
			Field f = p.getClass().getField(field);
			f.setAccessible(true);
			return f.get(p);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The cursor of the screen shown (selectedIndex[0]). */
	public static int cursor() {
		return ((int[]) get("selectedIndex"))[0];
	}

	/** A public static of the running game, e.g. get("GameScreen.currentState"); a bare name is GameScreen's. */
	public static Object get(String classDotField) {
		int dot = classDotField.lastIndexOf('.');
		try {
			String owner = dot < 0 ? "GameScreen" : classDotField.substring(0, dot);
			return loader.loadClass(owner).getField(classDotField.substring(dot + 1)).get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static MIDlet midlet() {
		return (MIDlet) get("GloftMORA.instance");
	}

	public static Canvas canvas() {
		return (Canvas) get("GloftMORA.gameCanvas");
	}

	private static Canvas awaitCanvas() {
		waitUntil(() -> canvas() != null && canvas().isShown(), 10000);
		sleep(2 * FRAME);
		return canvas();
	}

	/** Key press as the device sends it (through the display's event queue). */
	public static void press(int keyCode) {
		hold(keyCode, 2 * FRAME);
	}

	public static void hold(int keyCode, long ms) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
		display.keyPressed(keyCode);
		sleep(ms);
		display.keyReleased(keyCode);
		sleep(2 * FRAME);
	}

	public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + timeoutMs + " ms");
			}
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Record id of the store, null if the store or record is missing. Closes the store afterwards: the emulator
	 * hands everyone the same RecordStore object, so don't call this while the game keeps that store open.
	 */
	public static byte[] record(String store, int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try {
				return rs.getRecord(id);
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return null;
		}
	}

	/** Interruption (call, SMS): another screen takes the display, the canvas gets hideNotify; then pauseApp if asked. */
	public static void interrupt(boolean pauseApp) {
		Display.getDisplay(midlet()).setCurrent(new Form("Incoming call"));
		if (pauseApp) {
			MIDletBridge.getMIDletAccess(midlet()).pauseApp();
		}
		sleep(2 * FRAME);
	}

	/** End of the interruption: startApp if asked, then the canvas is shown again (showNotify) unless the game did it. */
	public static void resume(boolean startApp) throws Exception {
		if (startApp) {
			MIDletBridge.getMIDletAccess(midlet()).startApp();
			sleep(2 * FRAME);
		}
		Display display = Display.getDisplay(midlet());
		if (display.getCurrent() != canvas()) {
			display.setCurrent(canvas());
		}
		sleep(2 * FRAME);
	}

	/** Saves what the emulated screen shows now as a PNG. */
	public static void shot(String pngFile) throws IOException {
		J2SEMutableImage screen = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
		ImageIO.write((BufferedImage) screen.getImage(), "png", new File(pngFile));
	}
}
