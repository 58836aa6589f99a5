/*
 * Holds the game's shared static state and loads or frees the menu and race resources in small
 * pieces. runLoadStep (menu) and runGameStep (race) are step machines driven by the shared
 * loadStep counter. Each call runs one case, calls collectGarbage, increments loadStep and returns
 * true only at its final case. Multi-call loops use lastIndex and decrement loadStep so the same
 * case runs again. The release methods null out static references so collectGarbage can reclaim
 * them before the next resource set is loaded. queueTone, updateTone and stopTone share the
 * record* fields as the state of one screen shake.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
	public static final int[] cellTable = { 3, 7, 5, 89, 4, 8, 9 };
	public static int[] cellIds;
	public static int[] cachedBuffer;
	public static int[] flagTable;
	public static int[] babeFlags;
	public static int[] carIds;
	public static int[][] babeStats;
	public static int[] drawOrder;
	public static Image backgroundImage;
	public static Image imgLogo;
	public static Image buttonImage;
	public static Image buttonOn;
	public static Image backgroundImage2;
	public static Image coinImage;
	public static Image tileImage;
	public static Image bannerImage;
	public static Image headerImage;
	public static Image babePhoto8;
	public static Image babePhoto7;
	public static Image babePhoto3;
	public static Image babePhoto5;
	public static Image babePhoto0;
	public static Image babePhoto4;
	public static Image babePhoto1;
	public static Image arrowImage;
	public static Image arrowImage2;
	public static Image panelImage;
	public static Image buttonImage2;
	public static Image iconImage;
	public static byte[] keyStates;
	public static int mode;
	public static int[] scores;
	public static StringBuffer messageBuffer;
	public static int[][] drawQueue;
	public static int cursorX;
	public static int curTrack;
	public static int countE;
	public static int countF;
	public static int countG;
	public static int countH;
	public static int bonusTotal;
	public static int[] laneSpeeds;
	public static boolean effectsEnabled;
	public static int counterJ;
	public static int counterK;
	public static int counterL;
	public static int babeSlotA;
	public static int babeSlotB;
	public static boolean allCleared;
	public static TileLayer[] sprites;
	public static Image imgButtonA;
	public static Image imgButtonB;
	public static byte[][] boundsData;
	public static Image[][] spriteFrames;
	public static int[][] rasterCache;
	public static int[] attackValues;
	public static int[] defenseValues;
	public static TileLayer[] panels;
	public static TileLayer activeUnit;
	public static boolean flashOn;
	/**
	 * Cursor shared by both step machines; numbers with no matching case fall to default and only
	 * advance it.
	 */
	public static int loadStep;
	/**
	 * Inner counter for cases that repeat over several calls; each loop resets it before the next
	 * loop uses it.
	 */
	public static int lastIndex;
	public static String aboutText;
	public static int bonusCount2;
	public static int baseHeight;
	public static int bonusE;
	public static int inputMode;
	public static int counterA;
	public static int[] stageOffsets;
	public static int[] lineBuffer;
	public static Image[] imageSetA;
	public static Image[][] carSprites;
	public static int baseColorIndex;
	public static int shadeColorIndex;
	public static int colorSeed;
	public static byte fontSize;
	public static short[] pathX;
	public static int[] coinX;
	public static int[] coinY;
	public static byte[] mapData;
	public static byte[] mapMeta;
	public static byte[] animData;
	public static short[][][] animSeq;
	public static int[] seqStart;
	public static int[][] seqTable;
	public static byte[] seqBytes;
	public static int[][] anchorPoints;
	public static short[][] seqCells;
	public static int seqCount;
	public static short[][] seqRects;
	public static int[] boxX;
	public static int[] boxY;
	public static byte[] boxData;
	public static byte[] boxFlags;
	public static short[] boxW;
	public static short[] boxH;
	public static byte[] bankAngles;
	public static byte[] cellFlags;
	public static int[] effectIds;
	public static int[] laneBase;
	public static int[] rowX;
	public static int[] baseOffset;
	public static int[] rowY;
	public static int[] segmentCurveTerm;
	public static int[] rowHeight;
	public static int[] segmentHeightDelta;
	public static int[] rowScale;
	public static int[] clipTop;
	public static int[] clipLeft;
	public static int[] clipWidth;
	public static short[] bucketCount;
	public static Entity[][] bucketSprites;
	public static short[] itemRects;
	public static Entity[][] levelItems;
	public static int[] bonusD;
	public static int[] bonusB;
	public static int[] bonusC;
	public static int[] angleHistory;
	public static int[] bonusF;
	public static int[] bonusG;
	public static int[] rowDepth;
	public static short[] hitBoxes;
	public static short[] hurtBoxes;
	public static int baseIndex;
	public static Image imgShop;
	public static int minSpeed;
	public static int driftWrap;
	public static int backgroundColor;
	public static int panelIndexA;
	public static int hitRadius;
	public static int hitLimit;
	public static Entity player;
	public static Entity[] players;
	public static Entity[] actors;
	public static int debugDraw;
	public static boolean loading;
	public static boolean[] slotLocked;
	public static boolean[] doneFlags;
	/**
	 * recordStep through recordBest are the shake state: recordStep is the starting duration,
	 * recordLimit the time left, recordGap and recordBase the x and y amplitudes, recordBest the
	 * strength and recordTop the alternating sign.
	 */
	public static int recordStep;
	public static int recordLimit;
	public static int recordGap;
	public static int recordBase;
	public static int recordTop;
	public static int recordBest;

	// Loads the menu resources one step per call; returns true once all steps are done.
	private static boolean runLoadStep() throws Exception {
		// Runs before every step so memory dropped by the previous step is reclaimed before this
		// step allocates.
		collectGarbage();
		switch (loadStep) {
		case 1:
			stopAndReleasePlayer();
			unloadAllSounds();
			loadTextScreen();
			break;
		case 2:
			saveGame();
			break;
		case 3:
			openPack("/2");
			laneSpeeds = new int[14];
			babeStats = new int[14][3];
			lastIndex = 0;
			break;
		case 4:
			// Loads one engine per call for indexes 0 to 13; the decrement cancels the increment
			// below, so case 4 repeats. For example, with lastIndex 0, loadStep goes 4 to 3 and
			// back to 4. At 14 the pack opened in case 3 is closed and loading moves on.
			if (lastIndex < 14) {
				loadCarEngine(lastIndex);
				loadStep--;
				lastIndex++;
			} else {
				closePack();
			}
			break;
		case 5:
			openPack("/7");
			{
				Image image;
				backgroundImage = loadImage(21);
				imgLogo = loadImage(22);
				tileImage = loadImage(23);
				bannerImage = loadImage(24);
				headerImage = loadImage(25);
				// One image is stored in nine fields, so they share a single instance and all nine
				// must be nulled before it can be collected.
				image = loadImage(26);
				babePhoto5 = image;
				arrowImage2 = image;
				arrowImage = image;
				babePhoto1 = image;
				babePhoto4 = image;
				babePhoto0 = image;
				babePhoto3 = image;
				babePhoto7 = image;
				babePhoto8 = image;
			}
			iconImage = loadImage(40);
			panelImage = loadImage(36);
			buttonImage2 = loadImage(37);
			buttonImage = loadImage(18);
			buttonOn = loadImage(38);
			backgroundImage2 = loadImage(42);
			coinImage = loadImage(39);
			loadImage(41);
			break;
		case 6:
			buttonImage = loadImage(18);
			break;
		case 7:
			for (int i = 0; i < 9; i++) {
				loadTrackData(i);
			}
			break;
		case 8:
			// Pack "/6" stays open through the sprite loads in cases 9 to 12 and is closed in case
			// 13.
			openPack("/6");
			break;
		case 9:
			loadSprite(24, false);
			loadSprite(25, false);
			break;
		case 10:
			loadSprite(26, false);
			break;
		case 11:
			loadSprite(27, false);
			break;
		case 12:
			loadSprite(12, true);
			break;
		case 13:
			closePack();
			break;
		case 16:
			// Pack "/4" stays open across the two tutorial setups and is closed in case 20.
			openPack("/4");
			break;
		case 17:
			setupTutorialA();
			break;
		case 18:
			setupTutorialB();
			break;
		case 20:
			closePack();
			break;
		case 21:
			break;
		case 24:
			closePack();
			break;
		case 25:
			StartloadSounds();
			break;
		case 29:
			// Returns without incrementing loadStep, so later calls keep returning true until the
			// caller resets the counter.
			return true;
		default:
			break;
		}
		loadStep++;
		return false;
	}

	private static void loadTextScreen() throws Exception {
		loadText("/TEXT", 0);
		closePack();
	}

	private static void setupTutorialA() throws Exception {
		// The old panel is dropped and collected before loadFont builds the new one; the lines
		// below dereference panels[0], so loadFont is relied on to fill it.
		panels[0] = null;
		collectGarbage();
		loadFont(3, 0);
		// Frame 0 gets bounds at x 0 and frame 1 at x 1.
		panels[0].setFrame(0);
		panels[0].setBounds(0, 0, -1, -1);
		panels[0].setFrame(1);
		panels[0].setBounds(0 + 1, 0, -1, -1);
	}

	private static void setupTutorialB() throws Exception {
		panels[1] = null;
		collectGarbage();
		loadFont(4, 1);

		// The frame offset is reset to 0 before the frames are set up, so frame indexes start from
		// the beginning of the map.
		panels[1].map.frameOffset = 0;

		panels[1].setFrame(0);
		panels[1].setBounds(0, 0, -1, -1);
		panels[1].setFrame(0);
		panels[1].setBounds(0, 0, -1, -1);
		panels[1].setFrame(1);
		panels[1].setBounds(0 + 1, 0, -1, -1);
	}

	private static void releaseImages() throws Exception {
		// Clears every field that case 5 of runLoadStep filled, including all nine aliases of the
		// shared image, plus sprite 23 and panel 1. Memory is reclaimed by the collectGarbage call
		// at the start of the next step.
		backgroundImage = null;
		imgLogo = null;
		headerImage = null;
		babePhoto8 = null;
		babePhoto7 = null;
		babePhoto3 = null;
		babePhoto5 = null;
		babePhoto0 = null;
		babePhoto4 = null;
		babePhoto1 = null;
		arrowImage = null;
		arrowImage2 = null;
		buttonImage2 = null;
		panelImage = null;
		iconImage = null;
		buttonOn = null;
		coinImage = null;
		buttonOn = null;
		backgroundImage2 = null;
		tileImage = null;
		bannerImage = null;
		clearSprite(23);
		panels[1] = null;
	}

	private static void releaseLevelData() throws Exception {
		for (int i = 0; i < 28; i++) {
			// Sprites 23, 27 and 12 are kept; every other slot from 0 to 27 is cleared.
			if (i != 23 && i != 27 && i != 12) {

				clearSprite(i);

			}
		}

		laneSpeeds = null;
		releaseResources();
		aboutText = null;
		babeStats = null;
		collectGarbage();
	}

	// Loads the race resources one step per call; returns true once all steps are done.
	private static boolean runGameStep() throws Exception {
		int carIndex = 0, i1;

		// Picks the car by mode: mode 2 reads keyStates[0], mode 1 uses babeSlotB, and any other
		// mode uses babeSlotA. Only case 13 uses carIndex.
		if (mode == 2) {
			carIndex = keyStates[0];
		} else if (mode == 1) {
			carIndex = babeSlotB;
		} else {
			carIndex = babeSlotA;
		}

		// 画像解放
		{

			// This block runs on every call, not once, so these menu images stay null for the
			// whole race load.
			headerImage = null;
			panelImage = null;
			iconImage = null;

			babePhoto1 = null;
			babePhoto0 = null;
			babePhoto3 = null;
			babePhoto4 = null;
			babePhoto5 = null;
			babePhoto7 = null;
			babePhoto8 = null;
			arrowImage = null;
			arrowImage2 = null;
			buttonImage2 = null;
			iconImage = null;
		}

		loading = false;
		collectGarbage();
		switch (loadStep) {
		case 1:
			stopSound();

			// Drops frames 33 to 55 of sprite 23's first frame table and the whole of sprite 27.
			for (i1 = 33; i1 < 56; i1++) {
				sprites[23].map.frames[0][i1] = null;
			}
			sprites[27] = null;
			break;

		case 2:
			saveGame();

			// slotLocked has one flag per sprite slot (28) and is scanned in case 14; doneFlags
			// has 33 entries and is scanned in cases 27 and 28.
			slotLocked = new boolean[28];
			doneFlags = new boolean[28 + 5];
			loadText("/TEXT", 1);
			closePack();

			laneBase = new int[10];
			rowX = new int[10 + 1];
			baseOffset = new int[10 + 1];
			rowY = new int[10 + 1];
			segmentCurveTerm = new int[10];
			effectIds = new int[10];
			rowHeight = new int[10];
			segmentHeightDelta = new int[10];
			rowScale = new int[10 + 1];
			clipTop = new int[10];
			clipLeft = new int[10 + 1];
			clipWidth = new int[10 + 1];
			bucketCount = new short[10];
			bucketSprites = new Entity[10][10];
			itemRects = new short[10];
			levelItems = new Entity[10][10];
			angleHistory = new int[10 + 1];
			bonusF = new int[10 + 1];
			bonusG = new int[10 + 1];
			bonusB = new int[10 + 1];
			bonusC = new int[10 + 1];
			bonusD = new int[10 + 1];
			scores = new int[4];
			messageBuffer = new StringBuffer();
			drawQueue = new int[25][3];

			markHidden(12);

			break;
		case 3: {
			if (mode != 1 && mode != 2) {
				StartloadCarEngine(keyStates[1]);
			} else {
				StartloadCarEngine(keyStates[1]);
			}
			int roll;
			// Rolls a number and sets debugDraw to 1 when it is below stageOffsets[8]. For
			// example, with a threshold of 30 a roll of 12 gives 1 and a roll of 45 gives 0. Cases
			// 5 and later use debugDraw to choose between the two sets of stage entries.
			debugDraw = (roll = randomInt(0, 100)) < stageOffsets[8] ? 1 : 0;
			if (debugDraw == 1) {
				initBonusStage(roll);
			}
			break;
		}
		case 4:
			openPack("/4");
			panels[1] = null;
			collectGarbage();
			loadFont(4, 1);

			panels[1].map.frameOffset = 0;

			panels[1].setFrame(0);
			panels[1].setBounds(0, 0, -1, -1);
			panels[1].setFrame(1);
			panels[1].setBounds(0 + 1, 0, -1, -1);
			closePack();
			break;
		case 5:
			openPack("/7");
			// debugDraw 0 reads stage entries 0, 9, 11 and 13; debugDraw 1 reads entries 1, 10, 12
			// and 14. The base sprite's frame and bounds follow the same value.
			if (debugDraw == 0) {
				imgShop = loadImage(stageOffsets[0]);
				backgroundColor = stageOffsets[9];
				baseColorIndex = stageOffsets[11];
				shadeColorIndex = stageOffsets[13];
			} else {
				imgShop = loadImage(stageOffsets[1]);
				backgroundColor = stageOffsets[10];
				baseColorIndex = stageOffsets[12];
				shadeColorIndex = stageOffsets[14];
			}
			sprites[baseIndex].setFrame(debugDraw);

			sprites[baseIndex].setBounds(debugDraw, 0, -1, -1);

			// minSpeed and driftWrap take the loaded image's height and width.
			minSpeed = imgShop.getHeight();
			driftWrap = imgShop.getWidth();
			// Scratch buffer for the following steps; case 8 drops it again.
			lineBuffer = new int[1024];
			imageSetA = new Image[2];
			carSprites = new Image[2][124];
			lastIndex = 0;
			break;
		case 6:
			// Loads stageOffsets[2] and then stageOffsets[3] over two calls, then resets lastIndex
			// so case 7 starts at slot 0.
			imageSetA[lastIndex] = loadImage(stageOffsets[2 + lastIndex]);
			lastIndex++;
			if (lastIndex < 2) {
				loadStep--;
			} else {
				lastIndex = 0;
			}
			break;
		case 7:
			// Runs redrawSlot(0), then redrawSlot(1); lastIndex stays at 2 afterwards, and case 13
			// resets it.
			redrawSlot(lastIndex++);
			if (lastIndex < 2) {
				loadStep--;
			}
			break;
		case 8:
			int i;
			pathX = new short[124];
			// Each width is divided by fontSize with integer division, so fontSize must be
			// non-zero. For example, width 50 with fontSize 4 stores 12. Null sprite entries leave
			// 0.
			for (i = 0; i < 124; i++) {
				if (carSprites[0][i] != null) {
					pathX[i] = (short) (carSprites[0][i].getWidth() / fontSize);
				}
			}
			lineBuffer = null;
			collectGarbage();
			break;
		case 9:
			// These come from pack "/7", opened in case 5 and closed here. They are kept until
			// case 17 builds sprites 2 and 3 from them.
			imgButtonA = loadImage(15);
			imgButtonB = loadImage(16);
			closePack();
			break;
		case 10:
			activateSprites(false);
			break;
		case 11:
			markHidden(0);
			markHidden(1);
			markHidden(6);
			markHidden(7);
			markHidden(4);
			markHidden(5);
			break;
		case 12:
			markHidden(22);
			markHidden(10);
			break;
		case 13:
			player = new Entity(0);

			openPack("/2");
			// CAR_TABLE holds 18 ints per car, read as carIndex*18 + column. For example, car 3
			// starts at 54, so column 1 is entry 55. panelIndexA uses column 2 and hitLimit uses
			// column 4.
			drawPlayerPanel(GameTables.CAR_TABLE[carIndex * 18 + 1], player);

			player.entityId = carIndex;

			panelIndexA = GameTables.CAR_TABLE[player.entityId * 18 + 2];
			hitRadius = 5;
			hitLimit = GameTables.CAR_TABLE[player.entityId * 18 + 4];

			// Unit blocks are built before the actor slots. Pack "/6" is opened at the end for the
			// sprite loop in case 14.
			initUnitBlocks();
			initPlayerSlots();
			collectGarbage();
			lastIndex = 0;
			closePack();
			openPack("/6");
			break;
		case 14:
			// Skips unlocked slots and loads one locked sprite per call. For example, if only
			// slots 3 and 9 are locked, the first call loads 3, the second loads 9, and the third
			// creates sprite 11 and closes the pack.
			while (lastIndex < 28 && !slotLocked[lastIndex]) {
				lastIndex++;
			}
			if (lastIndex < 28) {
				loadSprite(lastIndex, false);
				lastIndex++;
				loadStep--;

			} else {
				sprites[11] = createSprite(11, true, 0, 1);

				lastIndex = 0;
				closePack();
			}
			break;
		case 15:
			int[] aiFrame = (int[]) sprites[1].map.getPixels(0);
			for (i1 = 0; i1 < aiFrame.length; i1++) {
				// Only pixels with a non-zero top byte are changed; they get the constant's high
				// byte with the low 24 bits of colorSeed. Pixels whose top byte is zero stay as
				// they are.
				if ((aiFrame[i1] & 0xff000000) != 0) {
					aiFrame[i1] = -570425344 | (colorSeed & 0xffffff);
				}
			}
			// The bounds and map are refreshed so the changed pixels take effect.
			sprites[1].setBounds(0, 0, -1, -1);
			sprites[1].map.refresh();
			break;
		case 16:
			sprites[10].setBounds(0, 0, -1, -1);
			sprites[10].update();

			sprites[22].setBounds(0, 0, -1, -1);
			sprites[22].update();
			break;
		case 17:
			sprites[2] = createSprite(2, false, 0, -1);
			sprites[2].buildImages(imgButtonA);
			sprites[3] = createSprite(3, false, 0, -1);
			sprites[3].buildImages(imgButtonB);
			imgButtonA = null;
			imgButtonB = null;
			collectGarbage();
			// These static references give Entity code access to the shared sprites;
			// releaseAllData clears them again.
			activeUnit = sprites[10];
			Entity.trailSprite = sprites[0];
			Entity.markerSprite = sprites[1];
			break;
		case 18:
			// Both caches get 106 fixed slots plus one per sequence counted in seqCount.
			rasterCache = new int[106 + seqCount + 0][];
			boundsData = new byte[106 + seqCount + 0][];
			break;
		case 20:
			drawFrame(64, 2, 0);
			drawFrame(65, 2, 1);
			drawFrame(66, 2, 3);
			drawFrame(67, 2, 4);
			drawFrame(68, 2, 7);
			drawFrame(69, 2, 8);
			break;
		case 22:
			loadButtons();
			break;
		case 23:
			for (int i3 = 0; i3 < 14; i3++) {
				// Per car, column 2 picks the sprite, column 4 its frame, columns 5 and 6 the
				// target indexes, and columns 9 and 10 the row passed to drawFrame.
				int setFrameIndex = GameTables.CAR_TABLE[i3 * 18 + 2];
				int rowIndex = GameTables.CAR_TABLE[i3 * 18 + 9];
				int columnIndex = GameTables.CAR_TABLE[i3 * 18 + 4];
				sprites[setFrameIndex].setFrame(columnIndex);

				int indexA = GameTables.CAR_TABLE[i3 * 18 + 5];
				drawFrame(indexA, setFrameIndex, rowIndex);

				indexA = GameTables.CAR_TABLE[i3 * 18 + 6];
				rowIndex = GameTables.CAR_TABLE[i3 * 18 + 10];
				drawFrame(indexA, setFrameIndex, rowIndex);
			}

			drawFrame(56, 7, 21);
			drawFrame(57, 7, 11);
			drawFrame(58, 1, 10);
			drawFrame(59, 1, 5);
			drawFrame(60, 6, 5);
			drawFrame(61, 6, 0);

			// Sprites 4 and 5 are freed once their frames have been drawn above.
			clearSprite(4);
			clearSprite(5);

			collectGarbage();
			lastIndex = 0;
			break;
		case 24:
			activateSprites(true);
			break;
		case 25:
			sprites[0].setBounds(0, 0, -1, -1);
			sprites[0].update();
			collectGarbage();
			break;
		case 26:
			lastIndex = 0;
			openPack("/8");
			break;
		case 27:
			// Repeats case 14's skip-and-load pattern over the 33 doneFlags, reading from pack
			// "/8", one sprite per call.
			while (lastIndex < 33 && !doneFlags[lastIndex]) {
				lastIndex++;
			}
			if (lastIndex < 33) {
				loadSecondarySprite(lastIndex, false);
				lastIndex++;
				loadStep--;

			} else {
				lastIndex = 0;
				closePack();
			}

			break;

		case 28:
			for (i1 = 0; i1 < 33; i1++)
				if (doneFlags[i1])
					decodeFrame(73 + i1, i1, 0, true);
			break;
		case 29:
			for (i1 = 0; i1 < 33; i1++)
				clearSecondarySprite(i1);
			doneFlags = null;
			collectGarbage();
			break;
		case 31:
			slotLocked = null;
			break;
		case 32:
			clearSpecialSprites();
			// Returns without incrementing, so later calls keep returning true.
			return true;
		default:
			break;
		}
		loadStep++;
		return false;
	}

	public static void initPlayerSlots() {
		int i;
		// Creates 14 empty actors, the same count as the car loops above use.
		actors = new Entity[14];
		for (i = 0; i < 14; i++) {
			actors[i] = new Entity();
		}
	}

	private static void initUnitBlocks() {
		int i;
		// ITEM_TABLE holds 8 values per entry, so a 40-entry table gives 5 players. Each slot is
		// filled before Entity.spawn(i) is called for it.
		players = new Entity[GameTables.ITEM_TABLE.length / 8];
		for (i = 0; i < players.length; i++) {
			(players[i]) = new Entity();
			Entity.spawn(i);
		}
	}

	/**
	 * Frees everything the race load created and nulls nested arrays element by element before
	 * dropping the outer array. Unlike releaseLevelData, it also clears sprites 12 and 27 and
	 * keeps only 23. It ends by collecting garbage.
	 */
	private static void releaseAllData() throws Exception {
		stopSound();
		stageOffsets = null;
		laneBase = null;
		rowX = null;
		baseOffset = null;
		rowY = null;
		segmentCurveTerm = null;
		effectIds = null;
		rowHeight = null;
		segmentHeightDelta = null;
		rowScale = null;
		clipTop = null;
		clipLeft = null;
		clipWidth = null;
		bucketCount = null;
		itemRects = null;
		bonusB = null;
		bonusC = null;
		bonusD = null;
		if (bucketSprites != null) {
			for (int i = 0; i < bucketSprites.length; i++) {
				bucketSprites[i] = null;
			}
			bucketSprites = null;
		}
		if (levelItems != null) {
			for (int i = 0; i < levelItems.length; i++) {
				levelItems[i] = null;
			}
			levelItems = null;
		}
		angleHistory = null;
		bonusF = null;
		bonusG = null;
		attackValues = null;
		defenseValues = null;
		scores = null;
		messageBuffer = null;
		drawQueue = null;
		imgShop = null;
		coinX = null;
		coinY = null;
		mapData = null;
		mapMeta = null;
		rowDepth = null;
		hitBoxes = null;
		hurtBoxes = null;
		clearSprite(baseIndex);
		boxX = null;
		boxY = null;
		boxData = null;
		pathX = null;
		if (seqCells != null) {
			for (int i = 0; i < seqCells.length; i++) {
				seqCells[i] = null;
			}
			seqCells = null;
		}
		if (seqRects != null) {
			for (int i = 0; i < seqRects.length; i++) {
				seqRects[i] = null;
			}
			seqRects = null;
		}
		boxFlags = null;
		boxW = null;
		boxH = null;
		bankAngles = null;
		cellFlags = null;
		if (carSprites != null) {
			for (int i = 0; i < carSprites.length; i++) {
				if (carSprites[i] != null) {
					for (int j = 0; j < carSprites[i].length; j++) {
						carSprites[i][j] = null;
					}
				}
				carSprites[i] = null;
			}
			carSprites = null;
		}
		animData = null;
		if (animSeq != null) {
			for (int i = 0; i < animSeq.length; i++) {
				if (animSeq[i] != null) {
					for (int j = 0; j < animSeq[i].length; j++) {
						animSeq[i][j] = null;
					}
					animSeq[i] = null;
				}
			}
			animSeq = null;
		}
		anchorPoints = null;

		setOrigin2();
		Entity.trailSprite = null;
		Entity.markerSprite = null;
		activeUnit = null;

		// The actors are released only when allCleared is false; Entity.release() is called once
		// for each non-null actor.
		if (!allCleared) {
			for (int i1 = 0; i1 < actors.length; i1++) {
				if (actors[i1] != null) {
					Entity.release();

					actors[i1] = null;
				}
			}
		}
		if (boundsData != null) {
			for (int i = 0; i < boundsData.length; i++) {
				if (boundsData[i] != null)
					boundsData[i] = null;
			}
			boundsData = null;
		}
		if (spriteFrames != null) {
			for (int i = 0; i < spriteFrames.length; i++) {

				if (spriteFrames[i] != null) {
					for (int j = 0; j < spriteFrames[i].length; j++) {
						spriteFrames[i][j] = null;

					}
					spriteFrames[i] = null;
				}
			}
			spriteFrames = null;
		}
		if (rasterCache != null) {
			for (int i = 0; i < rasterCache.length; i++) {
				rasterCache[i] = null;
			}
			rasterCache = null;
		}
		releaseResources();
		for (int i1 = 0; i1 < 28; i1++) {

			if (i1 != 23) {

				clearSprite(i1);

			}
		}
		seqStart = null;
		seqBytes = null;
		seqTable = null;
		Entity.animData = null;
		collectGarbage();

	}

	// Starts a screen shake unless a stronger one is still running.
	public static void queueTone(int val, int val2, int val3, int val4) {
		// Does nothing while effects are disabled.
		if (!effectsEnabled)
			return;
		// A new shake replaces the current one when none is running or when its strength val4 is
		// at least the current one. Otherwise the running shake continues and its duration is
		// passed to vibrate.
		if ((recordLimit <= 0) || (recordBest <= val4)) {
			recordStep = val;
			recordGap = val2;
			recordBase = val3;
			recordBest = val4;
			recordTop = 1;
			recordLimit = val;
		}
		if (effectsEnabled)
			vibrate(recordStep);
	}

	private static void stopTone() {
		if (!effectsEnabled)
			return;
		// Setting recordLimit to 0 makes updateTone skip its work; the origin is reset at once.
		recordLimit = 0;
		setOrigin(0, 0);
	}

	// Advances the screen shake, flipping the offset direction on every step.
	private static void updateTone(int val) throws Exception {
		int tmp;
		if (!effectsEnabled)
			return;

		// The shake is paused while flashOn is set; the time left is not reduced during that
		// pause.
		if (flashOn)
			return;

		if (recordLimit > 0) {
			// tmp scales with the time left. With recordStep 10 and strength 4, a remaining 10
			// gives toFixed(40)/10 and a remaining 5 gives toFixed(20)/10, so the offset shrinks
			// as the shake runs down.
			tmp = (toFixed(recordLimit * recordBest) / recordStep);
			setOrigin((fromFixed(tmp * recordGap) * recordTop), (fromFixed(tmp * recordBase) * recordTop));
			// Flipping the sign makes each update move the origin to the opposite side.
			recordTop = -recordTop;
			// val is the time spent this update; once the time left reaches 0 or less, the origin
			// is reset to 0,0.
			recordLimit -= val;
			if (recordLimit <= 0) {
				setOrigin(0, 0);
				return;
			}
		}

	}
}
