/*
 * Entry point that creates the game screen and a background sound thread on first start, resumes
 * the screen on later starts, and shuts the game down on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMORA extends MIDlet {
	public GloftMORA() {
		// Stored statically so other classes can reach the running MIDlet.
		instance = this;
	}

	public final void startApp() {
		if (gameCanvas == null) {
			try {
				gameCanvas = new GameScreen(this, Display.getDisplay(this));
				gameCanvas.init();
				soundManager = new SoundManager();
				new Thread(soundManager).start();
			} catch (Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
				return;
			}

		} else {
			gameCanvas.resume();
		}

	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		if (gameCanvas != null) {
			GameBase.shutdown();
		}
	}

	public static GloftMORA instance;
	public static SoundManager soundManager = null;
	public static GameScreen gameCanvas = null;
}
