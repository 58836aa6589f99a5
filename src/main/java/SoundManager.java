import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

/**
 * Runs on its own thread. The game raises request flags in GameCanvas and this thread clears each
 * one after serving it.
 */
public final class SoundManager implements Runnable {
	// Polls the request flags set by the game and serves one request per tick.
	public final void run() {
		do {
			lastTick = System.currentTimeMillis();
			try {
				// Only the first raised flag in this order is served per tick, so clearing beats
				// loading and playing.
				if (GameCanvas.clearSoundsRequested) {
					{
						clearSoundCache();
						// The flag drops after the work, so the game sees the request pending
						// until it is done.
						GameCanvas.clearSoundsRequested = false;
					}
				} else if (GameCanvas.freeSoundRequested) {
					{
						int soundId = GameCanvas.requestedSound;
						clearSoundData(soundId);
						GameCanvas.freeSoundRequested = false;
					}
				} else if (GameCanvas.closePlayerRequested) {
					{
						stopPlayer();
						GameCanvas.closePlayerRequested = false;
					}
				} else if (GameCanvas.loadSoundRequested) {
					{
						int soundId = GameCanvas.requestedSound;
						loadSoundData(soundId);
						GameCanvas.loadSoundRequested = false;
					}
				} else if (GameCanvas.reloadSoundsRequested) {
					{
						reloadSoundData();
						GameCanvas.reloadSoundsRequested = false;
					}
				} else if (GameCanvas.playSoundRequested) {
					{
						int soundId = GameCanvas.requestedSound;
						int
								loopCount      =
								GameCanvas.requestedLoopCount;
						playSound(soundId, loopCount);
						GameCanvas.playSoundRequested = false;
					}
				} else if (GameCanvas.stopSoundRequested) {
					{
						stopSound();
						GameCanvas.stopSoundRequested = false;
					}
				}
				Thread.yield();
				// Each tick lasts at least 10 ms from lastTick, sleeping in 2 ms steps.
				do {
					Thread.sleep(2L);
				} while (System.currentTimeMillis() - lastTick < 10L);
			} catch (Exception e) {
			}
		} while (true);
	}

	private static void clearSoundCache() {
		stopPlayer();
		for (int i = 0; i < GameCanvas.soundData.length; i++) {
			GameCanvas.soundData[i] = null;
		}

	}

	private static void clearSoundData(int soundId) {
		GameCanvas.soundData[soundId] = null;
	}

	/**
	 * Player states: 400 started, 300 prefetched, 0 closed. Steps down before closing, then drops
	 * the reference; an exception leaves the reference set.
	 */
	private static void stopPlayer() {
		if (GameCanvas.player != null) {
			try {
				if (GameCanvas.player.getState() == 400) {
					GameCanvas.player.stop();
				}
				if (GameCanvas.player.getState() == 300) {
					GameCanvas.player.deallocate();
				}
				if (GameCanvas.player.getState() != 0) {
					GameCanvas.player.close();
				}
				GameCanvas.player = null;
			} catch (Exception e) {
			}
		}
	}

	private static void loadSoundData(int soundId) {
		// Already cached data is kept, so repeated loads are cheap.
		if (GameCanvas.soundData[soundId] == null) {
			GameCanvas.soundData[soundId] = GameBase.loadSound(soundId);
		}
	}

	private static void reloadSoundData() {
		clearSoundCache();
		GameBase.openPack("/5");
		// A slot that fails to load stays null without stopping the rest.
		for (int i = 0; i < GameCanvas.soundData.length; i++) {
			try {
				GameCanvas.soundData[i] = GameBase.loadSound(i);
			} catch (Exception e) {
			}
		}

		GameBase.closePack();
	}

	private static void playSound(int soundId, int loopCount) {
		if (!GameCanvas.soundEnabled) {
			return;
		}
		// Only ids 0 to 24 play; ids below 9 are WAV, the rest MIDI.
		if (soundId >= 0 && soundId < 25) {
			if (GameCanvas.soundData != null && GameCanvas.soundData[soundId] != null) {
				// The same sound already running is left alone rather than restarted.
				if (GameCanvas.currentSound == soundId && GameCanvas.currentSound != -1 &&
						GameCanvas.player != null &&
						GameCanvas.player.getState() == 400) {
					return;
				}
				// Sound 5 must not cut off sound 13 during its first 26 seconds.
				if (GameCanvas.currentSound == 13 && soundId == 5 && GameCanvas.soundStartTime > 0L &&
						System.currentTimeMillis() - GameCanvas.soundStartTime < 26000L) {
					return;
				}
				try {
					boolean needsNewPlayer = true;
					// Replaying the current id reuses its player, which stopSound only stopped and
					// deallocated.
					if (GameCanvas.currentSound == soundId && GameCanvas.currentSound != -1) {
						needsNewPlayer = false;
					}
					// Must run before currentSound is set, because stopSound resets it to -1.
					stopSound();
					GameCanvas.currentSound = soundId;
					if (needsNewPlayer) {
						stopPlayer();
					}
					if (needsNewPlayer) {
						ByteArrayInputStream bais = new ByteArrayInputStream(
								GameCanvas.soundData[soundId]);
						if (soundId < 9) {
							GameCanvas.player =
									Manager.createPlayer(bais, "audio/x-wav");
							GameCanvas.player.realize();
						} else {
							GameCanvas.player =
									Manager.createPlayer(bais, "audio/midi");
							GameCanvas.player.realize();
						}
					}
					GameCanvas.player.getControl("VolumeControl");
					{
						GameCanvas.player.setLoopCount(loopCount);
						GameCanvas.player.start();
						Thread.sleep(5L);
						// Stamped after start; the 26 second guard measures from here.
						GameCanvas.soundStartTime = System.currentTimeMillis();
						return;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Leaves the player open so the same sound can restart without a new player.
	 */
	private static void stopSound() {
		if (GameCanvas.currentSound != -1 && GameCanvas.player != null) {
			try {
				if (GameCanvas.player.getState() == 400) {
					GameCanvas.player.stop();
				}
				if (GameCanvas.player.getState() == 300) {
					GameCanvas.player.deallocate();
				}
				GameCanvas.currentSound = -1;
				GameCanvas.soundStartTime = 0L;
			} catch (Exception e) {
			}
		}
	}

	private static long lastTick;
}
