/*
 * Runs on its own thread and serves sound requests that the game posts as static flags on
 * GameScreen, with requestedSound and requestedLoopCount as arguments. Each tick handles only the
 * first raised flag in a fixed priority order and then clears it, so flags raised together are
 * served over successive ticks. Clip bytes live in GameScreen.audioClips, indexed by sound id. One
 * shared Player in GameScreen.currentPlayer plays the clip named by currentClip, where -1 means
 * none.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {
	// Polls the request flags set by the game and serves one request per tick.
	public final void run() {
		do {
			lastTick = System.currentTimeMillis();
			try {
				// If a handler throws, the flag-clearing line after it is skipped, so the same
				// request is tried again on the next tick.
				if (GameScreen.clearSoundsRequested) {
					{
						clearSoundCache();
						GameScreen.clearSoundsRequested = false;
					}
				} else if (GameScreen.freeSoundRequested) {
					{
						clearSoundData(GameScreen.requestedSound);
						GameScreen.freeSoundRequested = false;
					}
				} else if (GameScreen.closePlayerRequested) {
					{
						stopPlayer();
						GameScreen.closePlayerRequested = false;
					}
				} else if (GameScreen.loadSoundRequested) {
					{
						loadSoundData(GameScreen.requestedSound);
						GameScreen.loadSoundRequested = false;
					}
				} else if (GameScreen.reloadSoundsRequested) {
					{
						reloadSoundData();
						GameScreen.reloadSoundsRequested = false;
					}
				} else if (GameScreen.playSoundRequested) {
					{
						playSound(GameScreen.requestedSound, GameScreen.requestedLoopCount);
						GameScreen.playSoundRequested = false;
					}
				} else if (GameScreen.stopSoundRequested) {
					{
						stopSound();
						GameScreen.stopSoundRequested = false;
					}
				}
			} catch (Exception e) {
			}
			Thread.yield();
			// Each tick, a failed request's too, lasts at least 10 ms from lastTick, sleeping in 2 ms
			// steps.
			try {
				do {
					Thread.sleep(2L);
				} while (System.currentTimeMillis() - lastTick < 10L);
			} catch (InterruptedException e) {
			}
		} while (true);
	}

	/**
	 * Closes and drops the player before discarding the bytes of every clip.
	 */
	private static void clearSoundCache() {
		stopPlayer();
		for (int i = 0; i < GameScreen.audioClips.length; i++) {
			GameScreen.audioClips[i] = null;
		}

	}

	/**
	 * Has no bounds check, so an out-of-range id throws, and run retries it.
	 */
	private static void clearSoundData(int soundId) {
		GameScreen.audioClips[soundId] = null;
	}

	/**
	 * Steps the player down through its states: stop if started, deallocate if prefetched, then
	 * close unless already closed. It leaves currentClip untouched, and if any call throws,
	 * currentPlayer stays set.
	 */
	private static void stopPlayer() {
		if (GameScreen.currentPlayer != null) {
			try {
				if (GameScreen.currentPlayer.getState() == Player.STARTED) {
					GameScreen.currentPlayer.stop();
				}
				if (GameScreen.currentPlayer.getState() == Player.PREFETCHED) {
					GameScreen.currentPlayer.deallocate();
				}
				if (GameScreen.currentPlayer.getState() != Player.CLOSED) {
					GameScreen.currentPlayer.close();
				}
				GameScreen.currentPlayer = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads only an empty slot, so repeated requests for a loaded clip do nothing.
	 */
	private static void loadSoundData(int soundId) {
		if (GameScreen.audioClips[soundId] == null) {
			GameScreen.audioClips[soundId] = GameBase.loadEntry(soundId);
		}
	}

	/**
	 * Opens pack "/5" and loads entry i into slot i. A failing entry leaves its slot null while
	 * the remaining slots still load.
	 */
	private static void reloadSoundData() {
		clearSoundCache();
		GameBase.openPack("/5");
		for (int i = 0; i < GameScreen.audioClips.length; i++) {
			try {
				GameScreen.audioClips[i] = GameBase.loadEntry(i);
			} catch (Exception e) {
			}
		}

		GameBase.closePack();
	}

	/**
	 * Plays nothing if sound is off, if the id is outside 0..24, or if the clip is not loaded. Ids
	 * 0-8 are played as WAV and ids 9-24 as MIDI. Example: a request for 13 while 13 is already
	 * started returns early without restarting it.
	 */
	private static void playSound(int soundId, int loopCount) {
		if (!GameScreen.soundEnabled) {
			return;
		}
		if (soundId >= 0 && soundId < 25) {
			if (GameScreen.audioClips != null && GameScreen.audioClips[soundId] != null) {
				if (GameScreen.currentClip == soundId && GameScreen.currentClip != -1 &&
						GameScreen.currentPlayer != null &&
						GameScreen.currentPlayer.getState() == Player.STARTED) {
					return;
				}
				// Sound 5 must not cut off sound 13 during its first 26 seconds.
				if (GameScreen.currentClip == 13 && soundId == 5 && GameScreen.soundStartTime > 0L &&
						System.currentTimeMillis() - GameScreen.soundStartTime < 26000L) {
					return;
				}
				try {
					boolean needsNewPlayer = true;
					// Replaying the current id reuses its player, if it is still there, which stopSound
					// only stopped and deallocated.
					if (GameScreen.currentClip == soundId && GameScreen.currentClip != -1 &&
							GameScreen.currentPlayer != null) {
						needsNewPlayer = false;
					}
					// Must run before currentClip is set, because stopSound resets it to -1.
					stopSound();
					GameScreen.currentClip = soundId;
					if (needsNewPlayer) {
						stopPlayer();
					}
					if (needsNewPlayer) {
						ByteArrayInputStream bais = new ByteArrayInputStream(
								GameScreen.audioClips[soundId]);
						if (soundId < 9) {
							GameScreen.currentPlayer =
									Manager.createPlayer(bais, "audio/x-wav");
							GameScreen.currentPlayer.realize();
						} else {
							GameScreen.currentPlayer =
									Manager.createPlayer(bais, "audio/midi");
							GameScreen.currentPlayer.realize();
						}
					}
					GameScreen.currentPlayer.getControl("VolumeControl");
					{
						GameScreen.currentPlayer.setLoopCount(loopCount);
						GameScreen.currentPlayer.start();
						// The start time feeds the 26 second guard above. stopSound resets it to
						// 0, which disables that guard.
						Thread.sleep(5L);
						GameScreen.soundStartTime = System.currentTimeMillis();
						return;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Stops and deallocates but does not close, so playSound can restart the same player.
	 * currentClip becomes -1 only if no call throws.
	 */
	private static void stopSound() {
		if (GameScreen.currentClip != -1 && GameScreen.currentPlayer != null) {
			try {
				if (GameScreen.currentPlayer.getState() == Player.STARTED) {
					GameScreen.currentPlayer.stop();
				}
				if (GameScreen.currentPlayer.getState() == Player.PREFETCHED) {
					GameScreen.currentPlayer.deallocate();
				}
				GameScreen.currentClip = -1;
				GameScreen.soundStartTime = 0L;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Start time of the current tick, used to pace each tick to at least 10 ms.
	 */
	private static long lastTick;
}
