/*
 * Runs the game's screen layer: it draws scaled, clipped and flipped sprites and
 * perspective-textured strips into one shared pixel buffer, plays sound clips through a single
 * reused MMAPI player, and runs a three-row settings menu. Drawing methods fill pixelBuffer row by
 * row and then hand it to drawRgbBlock, so they must not overlap. initGame must run first because
 * it allocates the buffers and arrays that the other methods index. Sound playback relies on
 * loadSounds having filled audioClips, and currentClip and currentPlayer track the one clip that
 * may be playing.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameBase
{
	public static boolean debugMode = false;
	public static final int[] mainMenuItems = {0, 1, 2, 97, 3, 4, 5, 6};
	public static final int[] pauseMenuItems = {3, 7, 5, 89, 4, 8, 9};
	public static final int[] gearFrames = {77, 132, 81};
	public static final int[] offsetTable;
	public static int[] babeFlags;
	public static int[] carIds;
	public static final int[] presetValues;
	public static boolean screenChanged;
	public static boolean needsReset;
	public static boolean inputLocked;
	public static boolean menuVisible;
	public static int frameCount;
	public static int tickCount;
	public static int elapsedTime;
	public static Image titleImage;
	public static Image menuImage;
	public static Image cursorImage;
	public static Image buttonImage;
	public static Image iconImage;
	public static Image badgeImage;
	public static int[] bonusFlags;
	public static boolean hasSaveData;
	public static boolean[] dirtyFlags;
	public static int[] keyPressTimes;
	public static byte[] keyStates;
	public static StringBuffer messageBuffer;
	public static int itemCount;
	public static int[][] layoutTable;
	public static boolean isOver;
	public static int countD;
	public static boolean effectsEnabled;
	public static boolean audioOn;
	public static int[] bestScores;
	public static int[] babeIds;
	public static int bonusCount;
	public static int bonusCount2;
	public static int rowIdx;
	public static int rowMax;
	public static int stageIndex;
	public static int levelIndex;
	public static TileLayer[] sprites;
	public static TileLayer[] bullets;
	/**
	 * Shared scratch image of 200*200 ints; the 40000-pixel area checks in the drawing methods
	 * keep every write inside it, and Clock uses the same array.
	 */
	public static int[] pixelBuffer;
	public static byte[][] boundsData;
	public static int[][] rasterCache;
	public static int[] attackValues;
	public static int[] defenseValues;
	public static int bonusPoints;
	public static int bufferHeight;
	public static TileLayer[] panels;
	public static int houseFP;
	public static boolean keyHeld;
	public static boolean contPrevMoveKey;
	public static boolean boostActive;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int scrollOffset;
	public static int scrollTarget;
	public static int scrollSpeed;
	public static int mapCols;
	public static int[][] coordTable;
	public static int panelIndexA;
	public static int hitRadius;
	public static int hitLimit;
	public static Entity player;
	public static Player currentPlayer;
	/**
	 * Raw clip bytes by index; a null slot makes playSoundLoop return silently for that clip.
	 */
	public static byte[][] audioClips;
	/**
	 * Index of the clip loaded in currentPlayer, or -1 once stopSound has stopped it.
	 */
	public static int currentClip;
	public static boolean gameRunning;
	public static boolean initialized;

	/**
	 * The scale factor is fixed-point and y is the sprite's bottom edge. A column offset drawn
	 * from boundsData[imageIndex][2] shifts the sprite sideways. Whatever falls outside the 176 by
	 * 220 area is cut off before pixels are copied.
	 */
	public static void drawFlippedSprite(int imageIndex, int scale, int x, int y, int flipType) {
		Object animationImage = null;
		int[] imageData = rasterCache[imageIndex];

		int w = boundsData[imageIndex][0] & 0xFF, h = boundsData[imageIndex][1] & 0xFF, add_h = boundsData[imageIndex][2];
		int leftCut = 0, topCut = 0, rightCut = 0, bottomCut = 0, dw = 0, dh = 0, dadd_h = 0;
		// A scale of zero, or a sprite that shrinks below one pixel, returns here before any
		// division by dw.
		dw = GameBase.fixedToInt(w * scale); // 감소후 가로길이
		dh = GameBase.fixedToInt(h * scale); // 감소후 세로길이
		if (dw == 0)
			return;
		if (dh == 0)
			return;
		dadd_h = GameBase.fixedToInt(add_h * scale);
		int dxBegin = 0, dxInc = 0;

		if ((flipType & 1) == 0) {
			// 좌우반전 안하면
			if ((x + dw + dadd_h) > 176) { // 왼쪽좌표+감소된 가로길이+감소된 오목한길이>176화소
				rightCut = (x + dw + dadd_h) - 176; // 좌측좌표+감소된
															// 가로길이+감소된 오목한길이-176//오른쪽잘라낼길이
			}

			if ((x + dadd_h) < 0) {
				leftCut = -(x + dadd_h);
				x = -dadd_h;
			}
			dxBegin = 0;
			dxInc = 1;
			x += dadd_h;

		} else {
			// 좌우반전
			if ((x - dadd_h) > 176) { // 왼쪽좌표-감소된 오목한길이>176화소
				leftCut = (x - dadd_h) - 176;
			}
			if ((x - dw - dadd_h) < 0) {
				rightCut = -(x - dw - dadd_h); // 좌측좌표-감소된
											// 가로길이-감소된 오목한길이
				x += rightCut;
			}

			// When flipped, writing starts at the last visible column and steps backwards, so
			// source pixels land mirrored.
			dxBegin = dw - 1 - leftCut - rightCut;
			dxInc = -1;
			x -= (dadd_h + dw);
		}
		int dyBegin = 0, dyInc = 0;
		if ((flipType & 2) == 0) {
			// Example: bottom y=230 gives bottomCut 10, so the last 10 scaled rows are skipped.
			if (y > 220) // 아래좌표>220
				bottomCut = y - 220; // 아래좌표-220 // 아래쪽잘라낼길이
			if ((y - dh) < 0) { // 위좌표-감소된 세로길이<0
				topCut = -(y - dh); // 위좌표-감소된 세로길이 // 위쪽잘라낼길이
				y = dh;
			}
			dyBegin = 0;
			dyInc = 1;
			y -= dh;
		} else {
			dyBegin = dh - 1;
			dyInc = -1;
			y -= dh;
		}

		// An area of 40000 or more would overrun pixelBuffer, so nothing is drawn.
		if ((dw - leftCut - rightCut) * (dh - topCut - bottomCut) >= 40000)
			return;
		if ((dw - leftCut - rightCut <= 0) || (dh - topCut - bottomCut <= 0))
			return;

		int iy = dyBegin, jx = dxBegin;
		// Source step per destination pixel; the same step is used vertically, so scaling keeps
		// the sprite's aspect ratio.
		int dx = GameBase.intToFixed(w) / dw;
		int dy = dx;
		int imgx = leftCut * dx, imgy = topCut * dy;
		int iii = jx + iy * (dw - leftCut - rightCut);
		int iii2 = iii;
		// Row stride in the buffer, negated for a vertical flip so rows fill from the bottom up.
		int iii3 = (dyInc) * (dw - leftCut - rightCut);
		int invalidnums = 0;
		for (int count = topCut; count < (dh - bottomCut); count++) {
			int ny = 0, movex = imgx, imgyy = w * GameBase.fixedToInt(imgy);
			ny = GameBase.fixedToInt(imgy);
			iii2 = iii;
			if (ny >= 0 && ny < h) {
				for (int count2 = leftCut; count2 < (dw - rightCut); count2++, iii2 += dxInc, movex += dx) {

					int d = GameBase.fixedToInt(movex);
					// Clamping keeps rounding of the fixed-point position from reading outside the
					// source row.
					if (d < 0)
						d = 0;
					if (d >= w)
						d = w - 1;
					pixelBuffer[iii2] = imageData[d + imgyy];
				}
			} else if (ny >= 0) {
				// Source rows past the image height are counted so the height passed to
				// drawRgbBlock shrinks by that many rows.
				invalidnums++;
			}
			imgy += dy;
			iii += iii3;
		}

		drawRgbBlock(pixelBuffer, 0, dw - leftCut - rightCut, x, y,
				dw - leftCut - rightCut, dh - topCut - bottomCut - invalidnums, true);
	}

	private static void unloadAllSounds() {
		stopAndReleasePlayer();
		for (int i = 0; i < audioClips.length; i++) {
			audioClips[i] = null;
		}
	}

	/**
	 * Stops and closes the player and drops the reference. If stop or close throws, the exception
	 * is swallowed and currentPlayer keeps its old value.
	 */
	private static void stopAndReleasePlayer() {

		if (currentPlayer != null) {
			try {
				if (currentPlayer.getState() == Player.STARTED)
					currentPlayer.stop();
				currentPlayer.close();
				currentPlayer = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Clips are read by index from resource "/5" between openResource and releaseResource. A clip
	 * that fails to read stays null instead of aborting the rest.
	 */
	private static void loadSounds() {
		// unload previous sound
		unloadAllSounds();
		GameBase.openResource("/5");
		for (int i = 0; i < audioClips.length; i++) {
			try {
				audioClips[i] = GameBase.readClip(i);
			} catch (Exception ex) {
			}
		}
		GameBase.releaseResource();
		return;
	}

	public static void playSound(int clipIndex) {
		playSoundLoop(clipIndex, 1);
		return;
	}

	/**
	 * Returns without sound when audio is off, the index is outside 0..22, or the clip was never
	 * loaded.
	 */
	private static void playSoundLoop(int clipIndex, int loopCount) {
		if (!audioOn || clipIndex < 0 || clipIndex >= 23 || audioClips == null || audioClips[clipIndex] == null) {
			return;
		}

		// don't play same sound if it is already playing
		if (currentClip != 7 && currentClip == clipIndex && currentClip != -1 && currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
			return;
		}
		// Then earthquake sound can't be overlapped
		if (currentClip == 11 && currentPlayer.getState() == Player.STARTED) {
			return;
		}

		try {
			// Do not load the same WAV files repeatedly
			boolean testf = true;
			// testf is worked out before stopSound resets currentClip to -1. Replaying the same
			// clip therefore reuses the realized player instead of rebuilding it from bytes.
			if (currentClip == clipIndex && currentClip != -1) {
				testf = false;
			}
			stopSound();
			currentClip = clipIndex;
			if (testf) {
				stopAndReleasePlayer();
			}
			if (testf) {
				ByteArrayInputStream is = new ByteArrayInputStream(audioClips[clipIndex]);
				// Indices below 7 are decoded as WAV and the rest as MIDI.
				if (clipIndex < 7) {
					currentPlayer = Manager.createPlayer(is, "audio/x-wav");
					currentPlayer.realize();
				} else {// midi
					currentPlayer = Manager.createPlayer(is, "audio/midi");
					currentPlayer.realize();
				}
			}

			VolumeControl control = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
			// VolumeControl limits levels to the range 0 to 100, so 200 plays at full volume.
			control.setLevel((int) (100 * 2));
			currentPlayer.setLoopCount(loopCount);
			currentPlayer.start();
			Thread.sleep(5);

		} catch (Exception ex) {
		}
	}

	/**
	 * Stopping moves a STARTED player back to PREFETCHED, and deallocate then drops it to
	 * REALIZED. The player is not closed, so start can prefetch it again later.
	 */
	public static void stopSound() {
		if ((currentClip != -1) && (currentPlayer != null)) {
			try {
				if (currentPlayer.getState() == Player.STARTED) {
					currentPlayer.stop();
				}
				if (currentPlayer.getState() == Player.PREFETCHED) {
					currentPlayer.deallocate();
				}
				currentClip = -1;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Must run before any drawing or sound call, since it allocates the layer arrays, the pixel
	 * buffer and the key and flag arrays. It then loads text, images and the stored RMS data.
	 */
	private static void initGame() throws Exception {
		initialized = true;
		gameRunning = true;
		contPrevMoveKey = false;
		houseFP = 0;
		keyHeld = false;
		isOver = true;

		sprites = new TileLayer[28];
		bullets = new TileLayer[33];
		panels = new TileLayer[2];

		pixelBuffer = new int[200 * 200];
		Clock.buffer = pixelBuffer;

		effectsEnabled = true;

		keyStates = new byte[3];
		bonusFlags = new int[10];
		dirtyFlags = new boolean[10];
		keyPressTimes = new int[10];
		hasSaveData = true;

		GameBase.loadText("/TEXT", 1);

		// Sound starts switched off; the settings menu's first row turns it on.
		audioOn = false;

		loadBaseImages();

		bestScores = new int[9];
		babeIds = new int[9];
		bestScores = new int[9];
		babeFlags = new int[14];
		carIds = new int[9];

		bonusCount = 0;
		bonusCount2 = 0;
		rowIdx = 0;
		rowMax = 0;

		// semi-transparent black strip for the top bar
		for (int i = 0; i < 2464; i++) {
			pixelBuffer[i] = 0x99000000;
		}

		badgeImage = Image.createRGBImage(pixelBuffer, 176, 14, true);

		loadRmsData();
	}

	/**
	 * Fills the columns from x1 to x2 with a texture whose top edge runs from y1_1 to y1_2 and
	 * whose bottom edge runs from y2 to x1_2. For example, x1=0, x2=100, y1_1=20 and y1_2=40 move
	 * the top edge down by 0.2 pixel per column.
	 */
	private static void drawLayer(int imageIndex, int x1, int y1_1, int x2, int y1_2, int x1_2, int y2, int flipType) {
		int[] imageData = rasterCache[imageIndex];

		int srcw = boundsData[imageIndex][0] & 0xFF;
		int srch = boundsData[imageIndex][1] & 0xFF;

		if ((x2 - x1) == 0)
			return;
		int leftCut = 0;
		if (x1 < 0) {
			leftCut = -x1;
		}

		// Columns at or beyond 176 are counted into the cut as well, so the area test below uses
		// only the visible width.
		if (x2 >= 176) {
			leftCut += (x2 - 176) + 1;
		}

		int l_bmpy = 0;

		int w = x2 - x1;
		// The block written to the screen starts at the lower of the two top endpoints, clamped to
		// 0, and ends at the higher bottom endpoint, clamped to 220.
		l_bmpy = GameBase.maxOf(y1_1, y1_2) < 0 ? 0 : GameBase.maxOf(y1_1, y1_2);
		int l_y = GameBase.minOf(x1_2, y2) > 220 ? 220 : GameBase.minOf(x1_2, y2);
		int h = l_y - l_bmpy;
		if ((h * (w - leftCut)) >= 40000)
			return;
		if (h <= 0)
			return;

		// The block is cleared to transparent because the slanted edges leave gaps that no column
		// writes.
		for (int i = 0; i < (h * (w - leftCut)); i++) {
			pixelBuffer[i] = 0;
		}
		int l_y1 = GameBase.intToFixed(y1_1);
		int l_y2 = GameBase.intToFixed(y2);
		int l_dy1 = GameBase.intToFixed(y1_2 - y1_1) / w;
		int l_dy2 = GameBase.intToFixed(x1_2 - y2) / w;
		int dx = 0;
		int dy = 0;
		int imgx = 0, imgy;
		int dstx = GameBase.intToFixed(srcw) / w;
		int dsty;
		imgx = 0;
		imgy = 0; // x-왼쪽여백fixed point-상좌표
		dx = dstx;

		if ((flipType & 1) != 0) {
			// 좌우반전
			imgx = srcw - 1;
			imgy = GameBase.intToFixed(srcw - 1);
			dx = -dx;
		}

		// For a strip starting left of the screen, both edges and the texture column are advanced
		// by the hidden column count, so the first drawn column matches where it would have been.
		if (x1 < 0) {
			l_y1 -= (l_dy1) * x1; // 영역을 벗어난 정수화 부분 보상
			l_y2 -= (l_dy2) * x1; // 영역을 벗어난 정수화 부분 보상
			imgx = GameBase.fixedToInt(imgy -= (dx) * x1);
			w += x1;
			x1 = 0; // 시작좌표를 0 으로 이동
		}

		if (x2 >= 176) {
			w -= (x2 - 176) + 1; // 오른쪽 넘는부분 -(x2-176)
			x2 = 175; // 끝좌표 조절
		}

		for (int x = x1; x < x2; x++) {
			if (GameBase.fixedToInt(l_y2 - l_y1) == 0)
				break;
			// Each column gets its own vertical texture step: texture height divided by that
			// column's height.
			dsty = GameBase.intToFixed(srch) / GameBase.fixedToInt(l_y2 - l_y1);

			if (imgx >= srcw)
				imgx = srcw - 1;
			if (imgx < 0)
				imgx = 0;
			int ny = 0, firstcut = 0, fromY = 0;
			if (GameBase.fixedToInt(l_y1) > 0) {
				if (l_bmpy > 0) {
					firstcut = 0;
					dy = 0;
					ny = GameBase.fixedToInt(l_y1);
					dy = ny - l_bmpy;
					dy *= w;
					dy += (x - x1);
				} else {
					dy = 0;
					ny = GameBase.fixedToInt(l_y1);
					ny *= w;
					dy = ny + (x - x1);
				}
				fromY = l_y1;
			} else {
				// column starts above the screen: skip the hidden texels
				dy = (x - x1);
				firstcut = GameBase.mulFixed(dsty, -l_y1);
			}

			for (int y = GameBase.fixedToInt(fromY); y < GameBase.fixedToInt(l_y2); y++) {
				if (GameBase.fixedToInt(firstcut) >= srch) {
					firstcut = GameBase.intToFixed(srch - 1);
				}
				if (y >= 220)
					break;
				if (y > 0 && y < 220) { // 화면이미지범위내인경우에만 그림
					pixelBuffer[dy] = imageData[imgx + GameBase.fixedToInt(firstcut) * srcw];
					dy += w;
				}

				firstcut += dsty;
			}
			l_y1 += l_dy1; // 양쪽변Y좌표값 갱신
			l_y2 += l_dy2;
			imgx = GameBase.fixedToInt(imgy += dx);
		}
		if ((x2 - x1) <= 0) {
			return;
		}
		drawRgbBlock(pixelBuffer, 0, x2 - x1, x1, l_bmpy, x2 - x1, h, true);

		return;
	}

	/**
	 * Resource "/6" must stay open while the three sprites load. The loaded layers are then shared
	 * with Entity through its static sprite fields, which releaseButtons clears again.
	 */
	private static void loadButtons() throws Exception {
		GameBase.openResource("/6");

		loadSprite(panelIndexA, false);
		sprites[panelIndexA].setFrame(hitLimit);

		loadSprite(hitRadius, false);
		sprites[hitRadius].setFrame(hitLimit);
		loadSprite(7, true);

		sprites[panelIndexA].setFrame(hitLimit);
		sprites[panelIndexA].setBounds(hitLimit, 0, -1, -1);
		sprites[hitRadius].setFrame(hitLimit);
		sprites[hitRadius].setBounds(hitLimit, 0, -1, -1);
		sprites[7].setBounds(0, 0, -1, -1);
		sprites[7].update();

		Entity.carSprite = sprites[panelIndexA];
		Entity.shadowSprite = sprites[hitRadius];
		Entity.indicatorSprite = sprites[7];
		GameBase.releaseResource();
	}

	private static void releaseButtons() {
		clearSprite(panelIndexA);
		clearSprite(hitRadius);
		clearSprite(7);
		Entity.indicatorSprite = null;
		Entity.carSprite = null;
		Entity.shadowSprite = null;
	}

	/**
	 * Rotates the attackValues image by angle around a centre of bonusPoints/2 on both axes and
	 * writes into defenseValues. The >>12 shifts undo the fixed-point scale of the sine and
	 * cosine. Destination pixels whose source lies outside the image keep their old value. Nothing
	 * happens unless a boost is active and the player has not crashed.
	 */
	private static void rotateBuffer(int angle) {
		if (!boostActive || player.crashed)
			return;

		int centerX = bonusPoints >> 1, centerY = centerX;
		int sinVal = GameBase.sinFixed(angle), cosVal = GameBase.cosFixed(angle);

		for (int i = 0; i < bonusPoints; i++) {
			for (int j = 0; j < bufferHeight; j++) {
				int nX = (i - centerX) * sinVal, nY = (j - centerY) * sinVal;
				nX += (j - centerY) * cosVal;
				nX >>= 12;
				nX += centerX;
				nY -= (i - centerX) * cosVal;
				nY >>= 12;
				nY += centerY;
				if (nX >= 0 && nY >= 0 && nX < bonusPoints && nY < bufferHeight)
					defenseValues[(j * bonusPoints) + i] = attackValues[(nY * bonusPoints) + nX];
			}
		}
		return;
	}

	/**
	 * The caller must pick indices whose normalized column difference is not zero, since it is
	 * used as an integer divisor.
	 */
	private static int cursorDistance(int x1, int x2) {
		int y1 = coordTable[x1][1], xx1 = coordTable[x1][0];
		int y2 = coordTable[x2][1], xx2 = coordTable[x2][0];

		int smallY = y2 - y1;
		int smallX = angleDifference(xx2, xx1);

		int d = shiftByDelta(smallY, 0, 10) / smallX;

		return d;
	}

	private static int angleScale(int x1, int x2) {
		int xx1 = coordTable[x1][0];
		int xx2 = coordTable[x2][0];

		int ang = GameBase.intToFixed(255) / angleDifference(xx2, xx1);

		return ang;
	}

	/**
	 * The option only fires on key 5 or 18; the result is otherwise false.
	 */
	private static boolean handleSelection(int ind) {
		if (!GameBase.isKeyPressed(5) && !GameBase.isKeyPressed(18))
			return false;
		return applyMenuOption(ind);
	}

	private static int angleDifference(int a1, int a2) {
		return normalizeAngle(a1) - normalizeAngle(a2);
	}

	/**
	 * Values at or above half of mapCols map to negatives. Example: with mapCols 64, 40 becomes
	 * -(32 - 8) = -24, so angleDifference takes the shorter signed way around.
	 */
	private static int normalizeAngle(int degree) {
		int flipPoint = mapCols >> 1;
		int r;

		if (degree >= flipPoint) {
			r = -(flipPoint - (degree % flipPoint));
		} else {
			r = degree;
		}

		return r;
	}

	/**
	 * Draws the settings menu, whose rows sit 25 pixels apart from y=80; bonusFlags[0] holds the
	 * selected row. needsReset returns the selection to the first row on the next draw.
	 */
	private static void drawMainMenu() {
		if (needsReset) {
			bonusFlags[0] = 0;
			needsReset = false;
		}

		if (messageBuffer == null) {
			messageBuffer = new StringBuffer();
		}

		GameBase.fontId.setColor(0);
		fillClipped(0, 0, 176, 220);

		drawTopBar();
		drawBackground(42);

		drawTitle(3);
		drawButtonAt(88, 80 + (bonusFlags[0] * 25) - 12);
		drawStatusLine(3);

		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append(GameBase.getString(gearFrames[0]));
		messageBuffer.append(GameBase.getString(audioOn ? 86 : 87));
		// Frame 1 of the panel marks the selected row; it is set before each drawText so only that
		// row is highlighted.
		panels[1].setFrame(bonusFlags[0] == 0 ? 1 : 0);
		drawText(messageBuffer.toString(), 1, 88, 80, 17);

		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append(GameBase.getString(gearFrames[1]));
		messageBuffer.append(" ");
		messageBuffer.append(GameBase.getString(effectsEnabled ? 86 : 87));
		panels[1].setFrame(bonusFlags[0] == 1 ? 1 : 0);
		drawText(messageBuffer.toString(), 1, 88, 80 + 25, 17);

		panels[1].setFrame(bonusFlags[0] == 2 ? 1 : 0);
		drawText(GameBase.getString(81), 1, 88, 80 + 50, 17);

		setTarget(countD, 38 + bonusFlags[0] * 20);
		moveTowardTarget();

		// Keys 3 and 4 both toggle the selected setting straight away, without a separate confirm
		// key.
		if (bonusFlags[0] != 3) {
			if (GameBase.isKeyPressed(3)) {

				applyMenuOption(bonusFlags[0]);

			} else if (GameBase.isKeyPressed(4)) {

				applyMenuOption(bonusFlags[0]);
			}
		}
		// Key 19 leaves the menu for state 14. Otherwise up and down moves across the three rows,
		// and a confirm key applies the selected option.
		if (GameBase.isKeyPressed(19)) {
			changeState(14);
		} else if (handleMenuKeys(0, gearFrames.length, true, true)) {

			handleSelection(bonusFlags[0]);

		}

	}

	/**
	 * Rows 0 and 1 toggle sound and effects. Turning sound on plays clip 3 to confirm, and turning
	 * effects on vibrates once. Row 2 requests state 61. The result is always true.
	 */
	private static boolean applyMenuOption(int opt) {
		switch (opt) {
			case 0:
				audioOn = !audioOn;
				if (audioOn)
					playSound(3);
				else
					stopSound();
				break;

			case 1:
				effectsEnabled = !effectsEnabled;
				if (effectsEnabled) {
					GameBase.vibrate(1638);
				}
				break;
			case 2:
				requestState(61, 16);
				break;
		}
		return true;
	}

}
