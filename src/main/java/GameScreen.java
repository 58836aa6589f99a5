/*
 * Holds the game's shared state as static fields: lookup tables, loaded images, fonts, counters,
 * audio clips and save data. A few helpers use that state. The text helpers pass work on to the
 * SpriteFont objects in fonts. drawNumber first measures a number and then draws its digit tiles
 * from right to left. saveGame packs selected fields into fixed byte offsets and writes up to
 * three records, MOTO1, MOTO2 and MOTO3, through GameBase.writeRecord. Because the fields are
 * static, fonts, trackUnlocked, bestLapTimes, bikeUnlocked and player must already be filled before the drawing
 * or saving code reads them.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Every field except unlockReward is static, so all callers and all instances read and change one
 * shared copy of the game state.
 */
public final class GameScreen extends GameBase {
    public static boolean enabled = false;

    public static final int[] pickerTextIds = {115, 0, 1, 2};

    /**
     * Item list for the state 14 menu when BrowserLauncher.available is false; its length bounds
     * handleMenuKeys, so selectedIndex[0] stays within 0..6.
     */
    public static final int[] mainMenuTextIds = {0, 1, 2, 3, 4, 5, 6};

    /**
     * Text ids of the three rows drawn in states 64, 66 and 67; the row count there and the
     * handleMenuKeys bound both come from this length.
     */
    public static final int[] difficultyTextIds = {83, 84, 85};

    /**
     * Holds the id 97 at index 3, the one value that drawIconRow marks with the highlighted frame
     * and the blinking tile.
     */
    public static final int[] launcherMenuTextIds = {0, 1, 2, 97, 3, 4, 5, 6};

    /**
     * Text ids of the three pages of updateOptionsScreen, indexed by selectedIndex[0]; its length
     * of 3 is the item count passed to handleMenuKeys there.
     */
    public static final int[] optionsPageTextIds = {60, 61, 62};

    /* player's car layout table */
    /**
     * Seven pause-menu rows for state 27. Rows 2 and 3 get an on/off text suffix, and the row
     * index picks the action, so reordering this array changes what each row does.
     */
    public static final int[] pauseMenuItems = {3, 7, 5, 89, 4, 8, 9};

    public static final int[] settingsMenuTextIds = {77, 132, 81};

    public static final int[] rowCounts = {6, 6};

    public static final int[] onOffTextIds = {86, 87};

    public static final int[] soundPromptTextIds = {68, 69};

    /**
     * Built by state 4 as a twenty-entry table from key-event index to the action code handed to
     * BrowserLauncher.handleKey in state 6.
     */
    public static int[] launcherKeyActions = null;

    // Menu table: column 0 is the state id, columns 3 and up link to other rows
    /**
     * Rows differ in length, and one row holds a single entry, so code that reads past the first
     * entries of a row has to check that row's own length.
     */
    public static final int[][] menuTable = {{14, 0, 1, 22, 7, 21, 3, 16, 17, 5}, {45, 2, 1, 20}, {0}, {16, 2, 1}, {19, 2, 1, 8}, {15, 0, 1, -1, 2}, {31, 2, 1, 4, 4, 4, 4}, {32, 2, 1, 25}, {33, 2, 1, 1, 1}, {34, 2, 1, 1}, {35, 0, 1, 9, 11}, {36, 0, 1, 0}, {37, 0, 1}, {38, 2, 1, 14}, {39, 2, 1, 18, 18}, {43, 2, 1}, {17, 2, 0}, {18, 2, 0}, {44, 2, 1, 1}, {58, 2, 0, 0}, {49, 25}, {46, 2, 1, 20}, {59, 2, 1, 27}, {60, 2, 1, 19, 19, 19}, {65, 2, 1, 23}, {64, 2, 1, 24, 24, 24}, {66, 2, 1, 21, 21, 21}, {67, 2, 1, 1, 1, 1}, {14, 0, 1, 22, 7, 21, 29, 3, 16, 17, 5}, {4, 2, 1, 30}, {6, 2, 1, 28}};

    public static final int[] flagTable = {7, 9, 7, 13};

    /**
     * Indexed by the menu selection selectedIndex[0] in states 45 and 65: a zero entry means accepting
     * plays no sound. initFlags fills entries 0 to 13, so the array needs at least 14 slots.
     */
    /**
     * Per-entry flag: 0 draws the entry in the alternate frames with text 35 and blocks
     * confirmation in drawStatsScreen, while only 1 lets the choice be taken.
     */
    /**
     * Unlock flags set to 1 when the held-key shortcut in state 14 is active; indices 0..13 are
     * written, so the array needs at least 14 entries.
     */
    /**
     * saveGame writes the first 14 entries as 4-byte ints at MOTO1 offsets 116 to 171, so this
     * array must hold at least 14 entries before a save.
     */
    public static int[] bikeUnlocked;

    /**
     * Indexed by the menu selection in state 49, in the same way as bikeUnlocked; initFlags sets the
     * first three entries to 1 and entries 3 to 8 to 0.
     */
    /**
     * Indexed by the stage selection: 1 lets a confirm start the entry, 0 draws the banner, the
     * other status line and the alternate orbit color instead.
     */
    /**
     * Per-car unlock flags; a result screen sets trackUnlocked[unlockReward] to 1, and the state 14
     * shortcut sets indices 0..8.
     */
    /**
     * saveGame writes the first nine entries at MOTO1 offsets 12 to 47. With fewer than nine
     * entries the save loop throws ArrayIndexOutOfBoundsException.
     */
    public static int[] trackUnlocked;

    /**
     * Three stat values per entry, each turned into the pixel width of one bar in drawStatsScreen.
     */
    public static int[][] carRatios;

    private static int initX = 0;

    private static int initY = 0;

    public static final int[] shakeAmplitudes = {1, 1, 1};

    /**
     * Each row holds three values converted by msToSeconds, falling in a fixed 4:3:2 ratio; for
     * example the first row starts from 400, 300 and 200 ms.
     */
    public static final int[][] shakeIntervals = {{msToSeconds(400), msToSeconds(300), msToSeconds(200)}, {msToSeconds(600), msToSeconds(450), msToSeconds(300)}, {msToSeconds(600), msToSeconds(450), msToSeconds(300)}, {msToSeconds(800), msToSeconds(600), msToSeconds(400)}, {msToSeconds(200), msToSeconds(150), msToSeconds(100)},};

    /**
     * When set, entries with id 97 in drawIconRow show a tile for 10 of every 20 frames.
     */
    public static boolean blinkOn;

    public static boolean launcherStarted = false;

    /**
     * Compared with 45 and 65 to decide which slot a confirmed choice is written to.
     */
    /**
     * The value update() switches on; -1 quits the app, and states 54..57 count as race states for
     * the pause check.
     */
    public static int currentState;

    public static int lives;

    public static int returnState;

    /**
     * State saved when a race is paused, so state 26 can return to it with
     * changeState(pausedRaceState).
     */
    public static int pausedRaceState;

    /**
     * Reset to 0 on every state change.
     */
    /**
     * Per-state step counter used by states 0, 1, 2, 8, 24 and 25 to do one stage of work per
     * frame.
     */
    public static byte stateStep;

    /**
     * When set, paintScreen paints the background and floor colours; paintAbout resets its scroll
     * position and then clears the flag.
     */
    /**
     * One-shot request consumed by drawStatsScreen, which puts the cursor back on entry 0 and
     * clears the flag.
     */
    /**
     * One-shot flag: the first screen method to run after it is set zeroes its selection slot and
     * clears it, so the reset happens on one frame only.
     */
    public static boolean needsReset;

    /**
     * When set, states redraw from scratch, and the frame step is fixed at 341 instead of being
     * measured.
     */
    public static boolean forceRedraw;

    public static boolean bossActive;

    public static boolean stateChangePending;

    /**
     * Frames counted by update(); race state 54 resets it to 0 each running frame, so tests for
     * frameCount == 1 fire on the first frame after a change.
     */
    public static long frameCount;

    public static final int[][] paletteColors = { new int[]{5263440, 4210752, 66}, new int[]{3685657, 5330215, 68}, new int[]{5058074, 6438182, 66}, new int[]{5263440, 4210752, 64}, };

    /**
     * Frame of the animated status icon, cycling 0 to 3 and advancing every fourth frameCounter
     * tick.
     */
    public static int animFrame2;

    /**
     * Spinner frame beside the name, wrapping at the frame count of tile type 2 of sprites[23].
     */
    /**
     * Frame of the animated arrows beside page titles, shared by both screens; it steps every 4th
     * frame and wraps at the tile count of sprite 23, tile 2.
     */
    public static int animFrame3;

    /**
     * Multiplied by 10 and used as the lerp factor in moveTowardTarget.
     */
    /**
     * Time step for this frame, taken from GameBase.deltaMs; race code may reduce it during a
     * bonus slow-down.
     */
    public static int frameStep;

    public static int animTimer2;

    public static long messageEndTime = 0L;

    /**
     * Reward index picked on result screens; -1 means none, which selects a different result
     * branch.
     */
    /**
     * The only per-instance field; -1 is its starting value and nothing in this class changes it.
     */
    public int unlockReward = -1;

    public static int flagB;

    public static Image backgroundImage;

    public static Image imgLogo;

    public static Image buttonImage;

    public static Image imgTitle;

    public static Image buttonOn;

    public static Image backgroundImage2;

    public static Image coinImage;

    public static boolean optionFlag = false;

    public static int menuSlideOffset;

    /** 路面背景贴图 */
    public static Image tileImage;

    public static Image bannerImage;

    public static Image headerImage;

    public static Image cursorImage;

    public static Image babePhoto8;

    public static Image iconImageA;

    public static Image babePhoto7;

    public static Image babePhoto3;

    public static Image babePhoto5;

    public static Image babePhoto0;

    public static Image babePhoto4;

    public static Image babePhoto1;

    public static Image babePhoto2;

    public static Image babePhoto6;

    public static Image panelImage;

    public static Image buttonImage2;

    public static String loadedText;

    /**
     * Must hold at least two entries before tickFrame runs on a redraw frame.
     */
    public static int[] bonusFlags;

    /**
     * Set by handleMenuKeys to -1 after a "previous" key, 1 after a "next" key and 0 otherwise; if
     * both keys arrive in one call, the later check wins with 1.
     */
    public static int menuStepDirection;

    /**
     * Gates the accept key in handleMenuKeys; enterState and goBackState set it to true.
     */
    public static boolean acceptKeyEnabled;

    /**
     * Marks selection slots in selectedIndex that handleMenuKeys touched, even when the value could
     * not move; enterState clears the first ten.
     */
    public static boolean[] dirtyFlags;

    /**
     * History stack of menuTable row indices, whose depth is menuHistoryDepth; navigateState pushes
     * onto it and goBackState pops from it.
     */
    public static int[] menuHistory;

    public static int menuHistoryDepth;

    /**
     * Current row in menuTable, which navigateState and goBackState read to find links and the
     * mapped state.
     */
    public static int currentMenuRow;

    /**
     * Index 1 selects the entry shown by drawBabeDetails (0 to 8); index 0 receives the entry
     * confirmed in drawStatsScreen.
     */
    /**
     * Index 1 receives the byte from column 2 of the chosen GameTables.TRACK_TABLE row just before
     * requestState(11, 23).
     */
    /**
     * raceSelection[0] indexes bikeSpriteIds in state 36 and is overwritten from championshipBike in state 60;
     * raceSelection[2] is cleared when a race is set up.
     */
    public static byte[] raceSelection;

    /**
     * Output of measureTextRow: the total row width including the 5-pixel gaps.
     */
    public static int rowTextWidth;

    /**
     * Output of layoutTextRow: the per-item scroll step, left at 0 when the row fits.
     */
    public static int rowScrollStep;

    /**
     * Output of layoutTextRow: the x where the row starts.
     */
    public static int rowStartX;

    public static int smoothX;

    public static int smoothY;

    /**
     * Values 2 and 3 hide the race position and its labels; value 3 also derives currentLevel from
     * the time behind par.
     */
    /**
     * Game mode; the shown code treats 0, 1, 2 and 3 as different flows for result screens, stats
     * access and restarts.
     */
    public static int mode;

    /**
     * Saved as a single byte at MOTO1 offset 176, so only its low 8 bits survive a save; for
     * example 300 would be stored as 44.
     */
    public static int difficultyLevel = 1;

    public static int[] scores;

    /**
     * Reused every frame to build the "N/14" progress text, so no new buffer is allocated per
     * frame.
     */
    public static StringBuffer messageBuffer = new StringBuffer();

    /**
     * Rows of {kind, x, y}, where kind 0 ends the list, 1 is the start line, 2 is an actor of type
     * 1 and 3 is the player. At least one zero row must always follow the queued markers, because
     * the list is scanned until a zero kind.
     */
    public static int[][] drawQueue;

    /**
     * Number of trackBranches rows read in loadTrack2, taken from one unsigned byte, so 0..255.
     */
    /**
     * Number of rows of trackBranches that traceTrack checks for branches.
     */
    public static int branchCount;

    /**
     * Branch rows of {segment, target segment}; the parity of the row index decides on which side
     * of the heading each branch is drawn.
     */
    public static int[][] trackBranches;

    /**
     * Y position of the about text; it starts at 260 and shrinks as the text scrolls up.
     */
    public static int aboutTextY = 300;

    public static int aboutTextX = 5;

    /* when set, racers no longer swap places */
    /**
     * Sticky race-finished flag; state 54 only ever ORs new conditions into it, and only state 28
     * clears it.
     */
    public static boolean isOver;

    /**
     * menuCursorX and menuCursorY are the current position and menuCursorTargetX and menuCursorTargetY the target that
     * moveTowardTarget eases toward.
     */
    public static int menuCursorX;

    public static int menuCursorY;

    public static int menuCursorTargetX;

    public static int menuCursorTargetY;

    /**
     * For each entry, three parallel rows of 36 samples: angle offset, radius, and height, read by
     * the ring-drawing methods.
     */
    public static int[][][] trackOutlines;

    public static int scrollOffset;

    public static int listEaseFramesLeft;

    public static int[] bikeSpriteIds;

    public static boolean effectsEnabled;

    public static boolean useKmh;

    public static boolean audioOn = false;

    public static int[] bestScores;

    /**
     * Per-entry value shown through formatTime on the detail page.
     */
    /**
     * Indexed by the same 0..8 slot as carTable rows; each value is drawn through formatTime
     * beside the entry's name.
     */
    /**
     * saveGame writes the first nine entries at MOTO1 offsets 48 to 83, right after trackUnlocked, so it
     * needs at least nine entries.
     */
    public static int[] bestLapTimes;

    /**
     * Score per player, ranked by sortedIndices for the leaderboard; a zero in index 0 makes page
     * 0 of updateOptionsScreen skip itself.
     */
    /**
     * saveGame creates this as 14 zeros if it is null. In mode 0 a nonzero entry 0 both triggers
     * the MOTO2 write and adds the name table to it.
     */
    public static int[] standingsPoints;

    /**
     * Written as 14 ints at MOTO2 offsets 0 to 55. It is created as zeros on the first save if it
     * is still null.
     */
    public static int[] standingsOrder;

    /**
     * When null, the leaderboard page shows a fixed list of 14 texts with zero scores instead of
     * ranked players.
     */
    /**
     * Each name gets a 22-byte slot in MOTO2 starting at offset 56, so 14 slots end at 363. A name
     * whose byte form is longer than 22 bytes runs into the next slot.
     */
    public static String[] playerNames;

    public static String[] resultNames;

    public static int[] rankScores;

    public static int[] defense;

    public static int[] resultPlaces;

    /**
     * Stored one byte per flag from MOTO2 offset 368. Nine flags fill 368 to 376, which ends
     * exactly where standingsPoints starts at 377.
     */
    public static boolean[] raceDone;

    /**
     * counterJ, counterK, counterL and ammo are saved as 4-byte ints at MOTO1 offsets 204, 192,
     * 196 and 200.
     */
    public static int counterJ;

    public static int counterK;

    public static int counterL;

    public static int ammo;

    public static boolean firstVisit = true;

    public static boolean pendingChoice = true;

    /**
     * championshipBike is saved at MOTO1 offset 84; saveGame does not write singleRaceBike.
     */
    public static int championshipBike = 0;

    public static int singleRaceBike = 0;

    public static int attempts = 0;

    /**
     * Set elsewhere; the info pages read it once, call Entity.resetStandings and clear it,
     * otherwise they refresh activeSlot every frame.
     */
    public static boolean dataLoaded = false;

    /**
     * Recomputed on every mode 0 result frame from raceDone[0..8]; true only when all nine flags
     * are set.
     */
    public static boolean allCleared = false;

    public static boolean crouchHeld = false;

    public static int playerFinishPlace;

    public static int rankCursor;

    public static int activeLevel;

    public static int bestTime;

    /**
     * Row of GameTables.TRACK_TABLE (0..8) shown on pages 1 and 2 and used for raceSelection[1] on confirm.
     */
    public static int activeSlot = 0;

    public static int hudRedrawBits;

    public static int revDialValue;

    public static int messageId = 0;

    /**
     * drawPlayfield picks the layer at horizonSpriteSlot from this array and draws it with drawTileAt to
     * form the horizon strip.
     */
    /**
     * Layer pools that decodeFrame chooses between: fromBullets selects secondarySprites, otherwise sprites,
     * indexed by layerIndex.
     */
    public static TileLayer[] sprites;

    public static TileLayer[] overlaySprites;

    public static int[] shadowX;

    /**
     * Filled by getFrameBounds with the box of tile 12 as x0, y0, x1, y1, so width is [2]-[0] and height
     * [3]-[1].
     */
    public static int[] bounds = new int[4];

    public static Image imgButtonA;

    public static Image imgButtonB;

    /**
     * Per-slot results of decodeFrame: rasterCache holds width*height ARGB pixels and boundsData the
     * bytes width, height, originX, originY in that order.
     */
    public static byte[][] boundsData;

    public static Image[][] spriteFrames;

    public static int[][] rasterCache;

    public static int respawnDelay;

    public static TileLayer playerSprite;

    public static int bestTime2;

    public static int frameIndex;

    public static int[] rotateSourcePixels;

    public static int[] rotatedPixels;

    public static int rotateBufferWidth;

    public static int bufferHeight;

    public static TileLayer[] fonts;

    public static TileLayer focusSprite;

    public static int slowDownTimeLeft;

    public static boolean slowDownActive;

    /**
     * Despite the name, maps a character code to its glyph number.
     */
    public static byte[][] glyphIndexMaps;

    public static short[][] glyphMetrics;

    public static int mapOffset;

    /**
     * Inner counter for cases that repeat over several calls; each loop resets it before the next
     * loop uses it.
     */
    /**
     * Sub-step counter for state 24's pack loading, and reset by states 10 and 23 before their
     * loading runs.
     */
    public static int loadSubStep;

    public static int cursorRow;

    public static int ballX;

    public static boolean cameraLocked;

    public static String aboutText;

    public static boolean drawMenu = false;

    public static int ballY;

    /**
     * Numerator of every perspective scale: a point at depth z is scaled by toFixed(focalLength) /
     * z, as in the road-edge and rimQuad projections, and reversed by fromFixed(scale /
     * focalLength) when a row depth is recovered.
     */
    public static int focalLength;

    public static int eyeHeight;

    public static int curveOffset;

    public static int curveAngle;

    public static int currentPitch;

    public static int baseHeight;

    public static int viewSegment;

    /**
     * Distance into viewSegment. After updateRace it lies in 0..1023, since 1024 is the length of
     * one segment here.
     */
    public static int viewProgress;

    public static int viewX;

    public static int viewXOffset;

    public static int skyScrollBase;

    public static int pitchTotal;

    /**
     * Screen y that world height zero projects to; projected heights are subtracted from it, so a
     * larger world y moves a point up the screen.
     */
    /**
     * Screen row the projection measures heights from. updateRace resets it to baseHorizonY every
     * frame.
     */
    public static int horizonY;

    public static int baseX;

    /**
     * Seventeen slots filled out of index order from the track record; slots 5, 6 and 7 later feed
     * buildImages as cellCount, startCell and endCell.
     */
    public static int[] trackHeader;

    public static int[] roadTexturePixels;

    public static Image[] roadTextureImages;

    public static Image[][] roadSlices;

    public static int bgOffset;

    /**
     * Color blended into rows farther than fogStart, with a weight that rises from 0 at fogStart
     * to 256 at depth 10240.
     */
    public static int fogColor;

    public static int detailFogColor;

    public static int fogStart;

    /**
     * Half the road width in world x: plain-row edges sit at rowX plus or minus this, pillars
     * start just outside it, and wall widening is divided by it, so it must not be zero when side
     * walls are drawn.
     */
    public static int roadHalfWidth;

    public static int shoulderWidth;

    public static int speedLineColorLong;

    public static int speedLineColorMedium;

    public static int speedLineColorShort = 4949926;

    public static int floorFillColor;

    public static int markerTintColor;

    public static byte trackMode;

    public static short[] segmentData;

    public static int laneWidth;

    /**
     * Column count of the track; every per-column table (segmentCurves, segmentWallBits, segmentColorIndex,
     * segmentBarrierX and the rest) has this length.
     */
    /**
     * Number of track segments; segment numbers are wrapped modulo this value when the minimap is
     * traced.
     */
    public static int segmentCount;

    /**
     * Multiplier with segmentCount for the cellCodes, cellOffsetX, cellOffsetY and cellTriggered array lengths.
     */
    /**
     * Cells per row type; cellCodes, cellOffsetX, cellOffsetY and cellTriggered are all indexed as
     * type * cellsPerRow + cell.
     */
    public static int cellsPerRow;

    /**
     * Heading change per segment: the trace adds it when going forward and subtracts it when going
     * backward.
     */
    public static int[] segmentCurves;

    public static int[] segmentPitches;

    public static byte[] segmentWallBits;

    public static byte[] segmentRumble;

    /**
     * One {position, 0} pair per column, built by buildLaneOffsets.
     */
    public static int[][] laneOffsets;

    /**
     * Rows of {column, lane, extra byte}; buildLaneOffsets walks them in order and fills columns
     * up to each row's column, so rows are consumed by ascending column.
     */
    /* per section: start segment, lane, color index */
    public static int[][] trackSections;

    /**
     * The section the camera is in. updateRace moves it on by one when the next section's start
     * comes within ten segments.
     */
    public static int sectionIndex;

    public static int sectionShiftStep;

    /**
     * Grows by sectionShiftStep each time the camera enters a new segment and resets to 0 at a
     * section change. drawRoad scales it by the mark spacing and divides by 1024 to slide the lane
     * marks sideways.
     */
    public static int sectionShift;

    public static int sectionBlendStep;

    /**
     * Grows by sectionBlendStep like sectionShift. drawRoad converts it with fromFixed and uses it
     * to mix the current and next section colors.
     */
    public static int sectionBlend;

    public static int shapeCount;

    /**
     * shapePartCount[shape] bounds how many entries of shapeParts[shape] are read; each part is a
     * short array whose first value picks color, rectangle, triangle, line, layer setup or layer
     * quad.
     */
    public static byte[] shapePartCount;

    /**
     * Per animation, a list of steps whose element 0 is the step type; the step's length depends
     * on that type.
     */
    public static short[][][] shapeParts;

    public static int borderTypeCount;

    /**
     * Flat records of five ints; gate i occupies indices i*5 to i*5+4.
     */
    /**
     * Five ints per motion: index 0 is matched against the player's triggerId, and indexes 1 and 3
     * are added to a triggered cell's x and y offsets on every frame that draws it.
     */
    public static int[] motionParams;

    public static int[][] borderColors;

    public static byte[] borderSides;

    public static int motionCount;

    /**
     * Flat records of four ints; boost i occupies indices i*4 to i*4+3.
     */
    /**
     * Four entries per color index. drawRoad uses entry 0 on even segments and entry 1 on odd
     * ones.
     */
    public static int[] roadColors;

    public static int heightCount;

    public static int[] segmentColorIndex;

    public static int[] heightOffsets;

    public static int[][] segmentBarrierX;

    /**
     * Entry i is null unless both of its first two record bytes were other than 255.
     */
    public static short[][] seqCells;

    public static int spriteKindCount;

    public static short[][] seqRects;

    public static int[] boxX;

    /**
     * spriteYOffset and spriteType are indexed by sprite kind and spriteXOffset by sprite number,
     * so sprites of one kind share a height but not an x offset.
     */
    public static int[] spriteYOffset;

    public static byte[] boxData;

    public static int spriteCount;

    public static byte[] spriteType;

    public static short[] spriteXOffset;

    /**
     * One entry per segment and layer, indexed segment * cellsPerRow + layer; the top four bits
     * hold a marker value.
     */
    /**
     * Top four bits pick the cell kind (0x1000 sprite, 0x2000 pillar, 0x3000 part shape), 0x800
     * mirrors it, and the low bits give its index; a zero code is an empty cell.
     */
    public static short[] cellCodes;

    /**
     * cellOffsetX, cellOffsetY and cellTriggered hold one cell per map column per layer; resetGame clears segmentCount *
     * cellsPerRow entries of each.
     */
    /**
     * Movement accumulated by triggered shapes; keyed by row type and cell, not by screen row, so
     * every row of the same type shows the same offset and the offset persists between frames.
     */
    public static short[] cellOffsetX;

    public static short[] cellOffsetY;

    public static boolean[] cellTriggered;

    public static byte[] bankAngles;

    public static byte[] cellFlags;

    /**
     * When bits 0xc0 equal 64 the segment has a border and the low four bits give its type. Bit
     * 0x20 on a segment makes the border edges restart there.
     */
    public static byte[] segmentFlags;

    public static int[] rowCurve;

    public static byte[] innerSurface;

    public static byte[] innerSurfaceHalfWidth;

    public static byte[] outerSurface;

    public static byte[] segmentSliceType;

    /**
     * Entry 0 is the segment that addSprite subtracts to turn an actor's segment into a bucket
     * index counted from the camera.
     */
    public static int[] rowSegment;

    public static int[] rowX;

    public static int[] rowDepth;

    public static int[] rowY;

    public static int[] rowDirX;

    public static int[] rowDirZ;

    public static int[] rowDirY;

    /**
     * Projection scale per row; baseRowScale holds the unmodified value, and when the two differ
     * the row's x is interpolated toward the next row for triangles and lines.
     */
    public static int[] rowScale;

    public static int[] clipTop;

    public static int[] clipLeft;

    public static int[] clipWidth;

    /**
     * Counts of live entries; the actor and shadow arrays may be longer than these counts.
     */
    public static short[] rowActorCount;

    /** 按路段分组的精灵，按 segmentProgress 降序排列 */
    public static Entity[][] rowActors;

    public static short[] rowShadowCount;

    public static Entity[][] rowShadowActors;

    /**
     * Topmost screen line painted so far during drawRoad. Nearer rows move it up, and farther rows
     * never paint below it.
     */
    public static int horizonLine;

    public static int[] rowProjection;

    public static int[] rowSection;

    public static int[] rowNextSection;

    public static int[] rowScreenX;

    /**
     * drawPlayfield uses entry 10 as the lower y limit of the background bands.
     */
    public static int[] rowScreenY;

    public static int[] rowScreenWidth;

    /**
     * Extra world x gap between the road edge and a pillar's near face.
     */
    public static int pillarOffset;

    /**
     * Blend weights: the front face is darkened toward black, the outer side lightened toward
     * white and the inner side darkened.
     */
    public static int pillarFrontShade;

    public static int pillarInnerShade;

    public static int pillarOuterLight;

    public static int pillarTypeCount;

    public static int[] pillarColor;

    public static short[] pillarWidth;

    public static short[] pillarHeight;

    /**
     * Wall colors chosen by the parity of the row type, giving alternating wall bands.
     */
    public static int edgeColorEven;

    public static int faceColorEven;

    public static int edgeColorOdd;

    public static int faceColorOdd;

    public static int tunnelColor;

    /**
     * Tunnel side width as a fraction of the wall span in 1/1024 units, e.g. 512 makes each side
     * half the span.
     */
    public static int tunnelSideRatio;

    /**
     * Tunnel height is measured relative to wallHeight, which is also a divisor there and must not
     * be zero for tunnel rows.
     */
    public static int tunnelHeight;

    /**
     * Added to the road span, split equally to both sides, scaled by how wide the row appears
     * relative to roadHalfWidth.
     */
    public static int wallHeight;

    public static int wallWidening;

    public static int horizonSpriteSlot;

    public static int horizonTile;

    public static int skyYOffset;

    public static int skyScrollX;

    public static int skyY;

    public static int skyDepth;

    public static int skyWrap;

    public static int skyScale;

    public static Image cloudImage;

    public static int cloudX;

    public static int cloudY;

    /**
     * Added to skyY to give cloudY.
     */
    public static int cloudYOffset;

    public static int cloudHeight;

    public static int cloudWidth;

    public static int backgroundColor;

    public static int carSpriteSlot;

    public static int shadowSpriteSlot;

    public static int carPalette;

    /**
     * saveGame reads player.name when mode is 0 and standingsPoints[0] is nonzero, so player must be
     * set before saving in that case.
     */
    public static Entity player;

    public static Entity[] players;

    public static Entity[] rivals;

    public static int currentLevel;

    /**
     * Race time in milliseconds, shown through formatTime and compared with parTimes in mode 3.
     */
    public static int bestLapTime = 5940000;

    /**
     * Accumulates frameStep while the start sequence in state 56 runs, and is reset to 0 whenever
     * a step ends, so each step waits a set amount of time.
     */
    public static int startStepTime;

    /**
     * Step number of the state 56 start sequence, running from 0 to 14; step 14 hands over to the
     * race state.
     */
    public static int startStep;

    public static int startBannerY;

    public static int scrollBase;

    /**
     * resetGame fills this with 14 rows of 5 values each.
     */
    /**
     * At least 14 entries of {row type, x offset, z offset, size, bevel}; each one whose type
     * matches the row is drawn by rimQuad as a square bevelled quad.
     */
    public static int[][] gridShapes;

    /**
     * Lap total; the displayed lap number is clamped to it.
     */
    /**
     * Lap limit; state 23 sets it to 3, and state 54 ends the race once player.lapCount exceeds
     * it.
     */
    public static int lapLimit;

    /** 高速时从画面中心放射的速度线 */
    public static int[][] speedLines = new int[12][2];

    public static int shadowOffset = 0;

    /**
     * How many entries of cheatKeys have been pressed in order; any other key press resets it to
     * 0.
     */
    public static int cheatIndex;

    public static boolean cheatModeOn;

    public static int bonusRound;

    /**
     * resetGame clears only the first ten entries.
     */
    /**
     * Milliseconds spent per lap, indexed by player.lapCount, so it needs one more entry than the
     * highest lap reached.
     */
    public static int[] lapTimes = new int[10];

    /**
     * When this equals 1, drawPlayfield calls drawBubbles after the road.
     */
    public static int weatherActive;

    public static int distanceTotal;

    /**
     * Bottom limit of the road drawing. drawRoad starts both horizonLine and its clip line here.
     */
    public static int floorY;

    public static int baseHorizonY = 110;

    /**
     * Half of its width is subtracted from the requested x to centre the compact progress bar.
     */
    public static int[] anchorBounds = new int[4];

    /**
     * Tile index into sprites[27] for the portrait; each screen sets it equal to the selection or
     * slot, and it keeps its old value for any index outside 0..8.
     */
    public static int portraitTile = 0;

    public static String currentCarName;

    /**
     * Forms the whole 4-byte MOTO3 record, which is written only when mode is 0 or 3.
     */
    public static int difficultyChoice;

    public static boolean fromQualifying;

    public static int qualifyingGridIndex;

    /**
     * Set per index by requestSecondarySprite.
     */
    public static boolean[] secondarySpritesToLoad = null;

    /**
     * Set per index by requestSprite.
     */
    public static boolean[] spritesToLoad = null;

    /**
     * shakeDuration through shakeStrength are the shake state: shakeDuration is the starting duration,
     * shakeTimeLeft the time left, shakeAmpX and shakeAmpY the x and y amplitudes, shakeStrength the
     * strength and shakeSign the alternating sign.
     */
    public static int shakeDuration;

    public static int shakeTimeLeft;

    public static int shakeAmpX;

    public static int shakeAmpY;

    public static int shakeSign;

    public static int shakeStrength;

    public static int aboutLineCount;

    public static int aboutLineHeight;

    public static short[] trackPoints = new short[200];

    public static int soundVolume;

    /**
     * Despite its name, this is the x half of the current translation origin: clipToRect,
     * intersectClip and setOrigin subtract or update it.
     */
    public static int drawOriginX = 0;

    public static int drawOriginY = 0;

    /**
     * drawClippedLine stores at most two points here, as x,y pairs at indices 2k and 2k+1.
     */
    /**
     * clipPoints holds polygon vertices as flat x,y pairs counted by clipCount; edgePoints has one
     * x,y slot per triangle edge at index 2*side-2, filled with that edge's crossing of a clip side
     * when the crossing lies inside the clip rectangle.
     */
    public static int[] clipPoints = new int[16];

    public static int[] edgePoints = new int[6];

    public static int musicTempo;

    public static int clipCount;

    /**
     * One int[4] per clip side in the order top, left, bottom, right, holding up to two crossings as
     * x,y,x,y; they are written relative to the side and shifted back once all four sides are done.
     */
    public static int[][] clipRegions = new int[4][4];

    public static int musicKey;

    public static int musicTrack;

    public static int musicDelay;

    /**
     * clipBoxTop, clipBoxLeft, clipBoxBottom and clipBoxRight form the software clip box; regionCode treats
     * all four as inclusive bounds.
     */
    public static int clipBoxTop;

    public static int clipBoxLeft;

    public static int clipBoxBottom;

    public static int clipBoxRight;

    /**
     * crossX and crossY are scratch values for the boundary crossing that drawClippedLine is
     * testing.
     */
    public static int crossX;

    public static int crossY;

    public static Player musicPlayer;

    /**
     * Raw clip bytes by index; a null slot makes playSoundLoop return silently for that clip.
     */
    /**
     * Twenty-three slots that all start null, so each clip must be assigned before it is used.
     */
    public static byte[][] audioClips = new byte[23][];

    /**
     * Index of the clip loaded in currentPlayer, or -1 once stopSound has stopped it.
     */
    public static int currentClip;

    /**
     * Requests served by the SoundManager thread, which clears each flag once it is done; requestedSound
     * and requestedLoopCount are their arguments, soundStartTime the start of the clip it plays.
     */
    public static boolean clearSoundsRequested, freeSoundRequested, closePlayerRequested, loadSoundRequested,
            reloadSoundsRequested, playSoundRequested, stopSoundRequested;

    public static int requestedSound, requestedLoopCount;

    public static long soundStartTime;

    /**
     * Race effect counters and flags kept for Entity: spray frames on a loose surface, the gear-change
     * flash, the championship track after the current one, time spent off the road, the results flag
     * and the grip factor of applyForce.
     */
    public static int splashFrames, gearFlashFrames, nextSlot, offRoadTime, gripFactor;

    public static boolean resultsShown;

    public static int difficultyIndex;

    public static boolean inputFlag;

    public static boolean menuDirty;

    public static boolean menuShown;

    /**
     * resetGame copies this into eyeHeight.
     */
    public static int defaultEyeHeight = 341;

    public static int cameraBack = 512;

    public static int weatherSet;

    public static int weatherSlotCount;

    public static byte liveStreakCount;

    public static int maxStreaks;

    /**
     * This and the following palette and texture arrays are fixed at 200 entries, so any index
     * into them must stay below 200.
     */
    public static short[] streakX = new short[200];

    public static short[] streakY = new short[200];

    public static byte[] streakType = new byte[200];

    public static byte[] streakFlip = new byte[200];

    public static byte[] streakLife = new byte[200];

    public static int[] bubbleOffsetX = new int[200];

    public static int[] bubbleProgress = new int[200];

    public static short[] bubbleRow = new short[200];

    public static short[] bubblePhase = new short[200];

    public static int[] dropX = new int[200];

    public static int[] dropType = new int[200];

    public static int[] dropFrame = new int[200];

    public static short[][] effectSlots = new short[4][4];

    /**
     * Gets a string from GameBase.getText(depth) and hands it to drawText with the other arguments
     * unchanged.
     */
    private static void drawLocalizedText(int textId, int fontIndex, int anchorX, int anchorY, int textAnchor) {
        drawText(GameBase.getText(textId), fontIndex, anchorX, anchorY, textAnchor);
    }

    /**
     * Uses x as the index into fonts and passes y and anchor + 1 to that font's drawText. fonts
     * must be loaded and x must be within its bounds.
     */
    public static final void drawText(String s, int fontIndex, int anchorX, int anchorY, int textAnchor) {
        fonts[fontIndex].drawText(GameBase.graphics, s, anchorX, anchorY + 1, textAnchor);
    }

    /**
     * Same as drawText, but calls drawLabel on the font and passes anchor on unchanged, without
     * adding one.
     */
    private static void drawTextAlt(String s, int fontIndex, int anchorX, int anchorY, int textAnchor) {
        fonts[fontIndex].drawLabel(GameBase.graphics, s, anchorX, anchorY, textAnchor);
    }

    private static int measureText(String s, int fontIndex) {
        fonts[fontIndex].map.measureWhole(s);
        return Clock.textWidth;
    }

    // The bits above the low byte of anchor give the minimum digit count; with no
    // graphics only the width of the number is measured.
    private static int drawNumber(Graphics gfx, int fontIndex, int numberValue, int x, int y, int anchor) {
        // The value to print arrives in bitmask and must not be negative, because bitmask % 10 is
        // used directly as a tile index. For example, anchor 0x300 asks for at least three digits,
        // so the value 5 prints as "005" once bitmask reaches zero.
        int digitsToDraw = anchor >> 8;
        int totalWidth = 0;
        // Measuring pass: adds the width of each digit tile from getCellWidth(digit, 0) and returns
        // the sum. The loop always runs at least once, so the value 0 still measures one "0" tile.
        if (gfx == null) {
            while (true) {
                totalWidth += fonts[fontIndex].getCellWidth(numberValue % 10, 0);
                digitsToDraw--;
                numberValue /= 10;
                if (numberValue == 0 && digitsToDraw <= 0) {
                    break;
                }
            }
            return totalWidth;
        }
        // Digits are drawn leftward from x, so x has to start at the number's right edge. Bit 0x1
        // (Graphics.HCENTER) moves x right by half the measured width. If bit 0x8 (Graphics.RIGHT)
        // is clear, x moves right by the full width so the number starts at the given x. If 0x8 is
        // set, x is used as the right edge.
        if ((anchor & Graphics.HCENTER) != 0) {
            x += drawNumber(null, fontIndex, numberValue, 0, 0, anchor) >> 1;
        } else if ((anchor & Graphics.RIGHT) == 0) {
            x += drawNumber(null, fontIndex, numberValue, 0, 0, anchor);
        }
        // Bit 0x20 (Graphics.BOTTOM) raises y by the font height and bit 0x2 (Graphics.VCENTER)
        // raises it by half the height. Otherwise y is treated as the top.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fonts[fontIndex].map.charHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= fonts[fontIndex].map.charHeight >> 1;
        }
        // originalX keeps the right edge so that the width actually drawn can be returned. For
        // example, if three digits 8 pixels wide are drawn from a right edge of 100, x ends at 76
        // and the method returns 24.
        int originalX = x;
        int currentX = x;
        // Digits are drawn right to left, starting from the lowest one.
        do {
            x = currentX - fonts[fontIndex].getCellWidth(numberValue % 10, 0);
            fonts[fontIndex].drawTileFlipped(gfx, numberValue % 10, x, y);
            digitsToDraw--;
            numberValue /= 10;
            currentX = x - 0;
        } while (numberValue != 0 || digitsToDraw > 0);
        return originalX - x;
    }

    /**
     * Builds each record in a fresh byte array and passes it to GameBase.writeRecord. Any
     * exception from the writes, from short arrays or from a null player propagates to the caller.
     * MOTO1 is always written first, so a failure while building MOTO2 or MOTO3 happens after the
     * MOTO1 write call has already run.
     */
    private static void saveGame() throws Exception {
        GameBase.log("Saving RMS...");
        // In the 220-byte MOTO1 layout, offsets 0–7, 9–11, 88–91, 172–175, 177–187, 189–191 and
        // 208–219 are never written and stay zero.
        byte[] data = new byte[220];
        data[8] = (byte) (blinkOn ? 1 : 0);
        data[188] = (byte) (useKmh ? 1 : 0);
        data[176] = (byte) difficultyLevel;
        // intBytes is reused for every int, so each writeInt must be followed by its copyBytes
        // before the next writeInt overwrites the four bytes.
        byte[] intBytes = new byte[4];
        byte[] nameBytes = null;
        int j;
        // One loop fills both nine-entry tables: entry j of trackUnlocked goes to 12 + 4j and entry j of
        // bestLapTimes to 48 + 4j. For example, j = 8 writes to 44 and 80.
        for (j = 0; j < 9; j++) {
            writeInt(intBytes, trackUnlocked[j]);
            GameBase.copyBytes(intBytes, 0, data, 12 + j * 4, 4);
            writeInt(intBytes, bestLapTimes[j]);
            GameBase.copyBytes(intBytes, 0, data, 48 + j * 4, 4);
        }
        writeInt(intBytes, counterJ);
        GameBase.copyBytes(intBytes, 0, data, 204, 4);
        writeInt(intBytes, counterK);
        GameBase.copyBytes(intBytes, 0, data, 192, 4);
        writeInt(intBytes, counterL);
        GameBase.copyBytes(intBytes, 0, data, 196, 4);
        writeInt(intBytes, ammo);
        GameBase.copyBytes(intBytes, 0, data, 200, 4);
        writeInt(intBytes, championshipBike);
        GameBase.copyBytes(intBytes, 0, data, 84, 4);
        // bikeUnlocked entry j goes to 116 + 4j; the last one, j = 13, fills offsets 168 to 171.
        for (j = 0; j < 14; j++) {
            writeInt(intBytes, bikeUnlocked[j]);
            GameBase.copyBytes(intBytes, 0, data, 116 + j * 4, 4);
        }
        // initialized is stored as a full 4-byte int at offset 92, holding 1 or 0, rather than as a
        // single byte like blinkOn.
        if (initialized) {
            writeInt(intBytes, 1);
        } else {
            writeInt(intBytes, 0);
        }
        GameBase.copyBytes(intBytes, 0, data, 92, 4);
        writeInt(intBytes, activeSlot);
        GameBase.copyBytes(intBytes, 0, data, 96, 4);
        writeInt(intBytes, attempts);
        GameBase.copyBytes(intBytes, 0, data, 100, 4);
        writeInt(intBytes, spareCount);
        GameBase.copyBytes(intBytes, 0, data, 104, 4);
        writeInt(intBytes, activeLevel);
        GameBase.copyBytes(intBytes, 0, data, 108, 4);
        writeInt(intBytes, bestTime);
        GameBase.copyBytes(intBytes, 0, data, 112, 4);
        GameBase.writeRecord("MOTO1", data);
        // Creating the array here lets the check below read standingsPoints[0] even before any level
        // data exists; an empty table reads as 0.
        if (standingsPoints == null) {
            standingsPoints = new int[14];
        }
        // The inner test reduces to mode 0 with either standingsPoints[0] nonzero or allCleared set.
        // Separately, state 61 writes MOTO2 in any mode.
        if ((mode == 0 && (standingsPoints[0] != 0 || (standingsPoints[0] == 0 && allCleared))) || currentState == 61) {
            // MOTO2 is 433 bytes: standingsOrder at 0–55, name slots at 56–363, the player's slot
            // index at 364–367, raceDone from 368, and standingsPoints at 377–432 (377 + 14 × 4 =
            // 433).
            byte[] subData = new byte[433];
            if (standingsOrder == null) {
                standingsOrder = new int[14];
            }
            for (j = 0; j < 14; j++) {
                writeInt(intBytes, standingsOrder[j]);
                GameBase.copyBytes(intBytes, 0, subData, 0 + j * 4, 4);
            }
            for (j = 0; j < 14; j++) {
                writeInt(intBytes, standingsPoints[j]);
                GameBase.copyBytes(intBytes, 0, subData, 377 + j * 4, 4);
            }
            // Names are only saved in mode 0 with a cleared first level. When MOTO2 is written
            // only because allCleared is set or because of state 61, offsets 56 to 367 stay zero.
            if (mode == 0 && standingsPoints[0] != 0) {
                if (playerNames == null) {
                    playerNames = new String[14];
                }
                for (j = 0; j < 14; j++) {
                    // Only names for which toBytes returns non-null are copied. If several entries
                    // equal player.name, the last matching index is the one left at offset 364.
                    if ((nameBytes = toBytes(playerNames[j])) != null) {
                        GameBase.copyBytes(nameBytes, 0, subData, 56 + j * 22, nameBytes.length);
                        if (playerNames[j].equals(player.name)) {
                            writeInt(intBytes, j);
                            GameBase.copyBytes(intBytes, 0, subData, 364, 4);
                        }
                    }
                }
            }
            // If raceDone is null it is created with nine false entries, which exactly fills
            // offsets 368 to 376.
            if (raceDone == null) {
                raceDone = new boolean[9];
            }
            // The loop runs over raceDone.length, so a longer array would write past offset 376
            // into the standingsPoints area.
            for (int k = 0; k < raceDone.length; k++) {
                if (raceDone[k]) {
                    subData[368 + k] = 1;
                } else {
                    subData[368 + k] = 0;
                }
            }
            GameBase.writeRecord("MOTO2", subData);
        }
        // MOTO3 holds only difficultyChoice and is written in modes 0 and 3, whether or not MOTO2 was
        // written.
        if (mode == 0 || mode == 3) {
            byte[] data3 = new byte[4];
            writeInt(intBytes, difficultyChoice);
            GameBase.copyBytes(intBytes, 0, data3, 0, 4);
            GameBase.writeRecord("MOTO3", data3);
        }
    }

    /*
     * Loads game data from packed resources and saved records into static fields, and drives state
     * switching and per-frame timing. loadBikeData, loadCarRatios, loadFonts, loadFont and
     * loadTrackCurve each select a resource by index and read values in a fixed order. loadRmsData
     * decodes the MOTO1, MOTO2 and MOTO3 records from fixed byte offsets, using readInt for big-endian
     * ints and readString for zero-terminated text. State changes go through changeState, which keeps
     * the previous State and raises stateChangePending; latchChangeFlag later turns that into a one-shot
     * screenChanged. loadFonts must run before loadFont, because loadFont reads the glyph tables that
     * loadFonts fills.
     */
    // Загрузка параметров машины из ресурса
    public static final void loadBikeData(int index, Entity ent) {
        try {
            selectEntry(index);
            skip(3);
            // The value is discarded, but the read keeps the stream position aligned.
            nextShort();
            ent.baseForce = toFixed(nextShort());
            ent.power = fixedShift(nextShort(), 8);
            readByte();
            skip(1);
            ent.speedCap = GameScreen.kmhToSpeed(nextShort());
            int n = readByte();
            // Index 0 is fixed at 0, so gear j maps straight to gearSpeeds[j]; for example, n = 5
            // gives six entries.
            ent.gearSpeeds = new int[n + 1];
            ent.gearSpeeds[0] = 0;
            for (int j = 0; j < n; j++) {
                ent.gearSpeeds[j + 1] = GameScreen.kmhToSpeed(nextShort());
            }
            Entity.dimensions = new short[16];
            // Index 3 is never read and keeps the 0 of the new array; only indices 2 and 15 are
            // scaled, by 100 and by 10.
            Entity.dimensions[0] = (short) GameScreen.msToSeconds(readByte() * 10);
            Entity.dimensions[1] = (short) GameScreen.msToSeconds(readByte() * 10);
            Entity.dimensions[2] = (short) (readByte() * 100);
            Entity.dimensions[4] = (short) readByte();
            Entity.dimensions[5] = (short) readByte();
            Entity.dimensions[6] = (short) readByte();
            Entity.dimensions[7] = (short) readByte();
            Entity.dimensions[8] = (short) readByte();
            Entity.dimensions[9] = (short) readByte();
            Entity.dimensions[10] = (short) readByte();
            Entity.dimensions[11] = (short) readByte();
            Entity.dimensions[12] = (short) readByte();
            Entity.dimensions[13] = (short) readByte();
            Entity.dimensions[14] = (short) readByte();
            Entity.dimensions[15] = (short) (readByte() * 10);
            if (ent.type == 0) {
                // Each of the 11 entries holds n triples of bytes; n = 0 gives an empty array
                // rather than null.
                Entity.animData = new byte[11][];
                for (int i = 0; i < 11; i++) {
                    n = readByte();
                    Entity.animData[i] = new byte[n * 3];
                    if (n > 0) {
                        readBytes(Entity.animData[i], 0, n * 3);
                    }
                }
            } else {
                for (int i = 0; i < 11; i++) {
                    // Other car types still consume the animation bytes, so later reads stay
                    // aligned.
                    skip(readByte() * 3);
                }
            }
            ent.init(0, 0, 0, 0, 0);
        } catch (Exception ex) {
            log(ex + ": Load_carData(" + index + ")");
        }
    }

    // Обработка кадра
    private static void tickFrame() {
        // The launcher starts only once per run; when it leaves a pending request, the app quits.
        if (!launcherStarted) {
            BrowserLauncher.launch(appRef);
            launcherStarted = true;
        }
        if (BrowserLauncher.pending != null) {
            log("Quitting from app to launch browser for IGP...");
            quitApp();
        }
        clipToRect(0, 0, 176, 220);
        // While paused, timing and frame counting are not advanced.
        if (paused) {
            return;
        }
        // redrawPending lasts one frame: it is copied into redraw and then cleared.
        forceRedraw = redrawPending;
        redrawPending = false;
        if (forceRedraw) {
            if ((currentState == 15) || (currentState == 61) || (currentState == 62) || (currentState == 28)) {
                selectedIndex[1] = 0;
            }
            if (currentState == 27) {
                selectedIndex[0] = 0;
            }
        }
        lastTick = System.currentTimeMillis();
        // Caps the step that is added to fixedTimeTotal; for example, a delta of 2000 adds only 819.
        if (frameDelta > 819) {
            frameDelta = 819;
        }
        fixedTimeTotal += frameDelta;
        frameCounter++;
    }

    // Фиксация флага смены состояния
    private static void latchChangeFlag() {
        // While paused, stateChangePending stays set, so the change is latched after unpausing.
        if (paused) {
            return;
        }
        // Gives screenChanged true for exactly one latch after each changeState or setStateQuiet.
        screenChanged = stateChangePending;
        stateChangePending = false;
    }

    // Смена состояния с запоминанием предыдущего
    private static void changeState(int newState) {
        if (newState == 18) {
            aboutTextY = 300;
        }
        
        // Only one level of history is kept, so two changes in a row lose the earlier state.
        oldState = currentState;
        currentState = newState;
        stateStep = 0;
        needsReset = true;
        stateChangePending = true;
        frameCount = 0L;
    }

    /**
     * Unlike changeState, this leaves oldState and frameCount untouched.
     */
    private static void setStateQuiet(int newState) {        
        currentState = newState;
        stateStep = 0;
        needsReset = true;
        stateChangePending = true;
    }

    public static void requestState(int state, int targetState) {
        changeState(state);
        // Stored after the change, so restoreState can later move to targetState; returnState is not cleared
        // by that move.
        returnState = targetState;
    }

    private static void restoreState() {
        changeState(returnState);
    }

    private static void restorePreviousState() {
        changeState(oldState);
    }

    private static void loadRmsData() throws Exception {
        byte[] recordBytes = null;
        byte[] intBytes = new byte[4];
        byte[] nameBytes;
        log("Loading RMS...");
        // A missing MOTO1 only triggers initRms; MOTO2 and MOTO3 are still read. trackUnlocked, bestLapTimes
        // and bikeUnlocked must already be allocated, and MOTO1 needs at least 208 bytes.
        if ((recordBytes = readRecord("MOTO1")) == null) {
            initRms();
        } else {
            blinkOn = (recordBytes[8] == 1);
            useKmh = recordBytes[188] != 0;
            difficultyLevel = recordBytes[176];
            for (int ind = 0; ind < 9; ind++){
                // Nine ints per table: for example, ind = 2 reads trackUnlocked from offset 20 and
                // bestLapTimes from offset 56.
                copyBytes(recordBytes, 12 + ind * 4, intBytes, 0, 4);
                trackUnlocked[ind] = readInt(intBytes);
                
                copyBytes(recordBytes, 48 + ind * 4, intBytes, 0, 4);
                bestLapTimes[ind] = readInt(intBytes);
            }
            copyBytes(recordBytes, 204, intBytes, 0, 4);
            counterJ = readInt(intBytes);
            copyBytes(recordBytes, 192, intBytes, 0, 4);
            counterK = readInt(intBytes);
            copyBytes(recordBytes, 196, intBytes, 0, 4);
            counterL = readInt(intBytes);
            copyBytes(recordBytes, 200, intBytes, 0, 4);
            ammo = readInt(intBytes);
            copyBytes(recordBytes, 84, intBytes, 0, 4);
            championshipBike = readInt(intBytes);
            
            for (int ind = 0; ind < 14; ind++){
                copyBytes(recordBytes, 116 + ind * 4, intBytes, 0, 4);
                bikeUnlocked[ind] = readInt(intBytes);
            }
            copyBytes(recordBytes, 92, intBytes, 0, 4);
            // Any nonzero int at offset 92 sets initialized.
            if (readInt(intBytes) == 0) {
                initialized = false;
            } else {
                initialized = true;
            }
            copyBytes(recordBytes, 96, intBytes, 0, 4);
            activeSlot = readInt(intBytes);
            copyBytes(recordBytes, 100, intBytes, 0, 4);
            attempts = readInt(intBytes);
            copyBytes(recordBytes, 104, intBytes, 0, 4);
            spareCount = readInt(intBytes);
            copyBytes(recordBytes, 108, intBytes, 0, 4);
            activeLevel = readInt(intBytes);
            copyBytes(recordBytes, 112, intBytes, 0, 4);
            bestTime = readInt(intBytes);
        }
        /**Чтение MOTO2 данных*/
        if ((recordBytes = GameBase.readRecord("MOTO2")) != null) {
            if (standingsOrder == null) {
                standingsOrder = new int[14];
            }
            // MOTO2 layout: ranks at 0–55, 14 names of 22 bytes at 56–363, the name index at 364,
            // track bytes at 368–376 and cleared flags at 377–432, so the record needs at least
            // 433 bytes.
            for (int i = 0; i < 14; i++) {
                GameBase.copyBytes(recordBytes, 0 + i * 4, intBytes, 0, 4);
                standingsOrder[i] = GameScreen.readInt(intBytes);
            }
            if (standingsPoints == null) {
                standingsPoints = new int[14];
            }
            int j = 377;
            for (int i = 0; i < 14; i++) {
                GameBase.copyBytes(recordBytes, j, intBytes, 0, 4);
                standingsPoints[i] = GameScreen.readInt(intBytes);
                j += 4;
            }
            if (playerNames == null) {
                playerNames = new String[14];
            }
            nameBytes = new byte[22];
            for (int i = 0; i < 14; i++) {
                GameBase.copyBytes(recordBytes, 56 + i * 22, nameBytes, 0, 22);
                playerNames[i] = GameScreen.readString(nameBytes);
            }
            if (player == null) {
                player = new Entity(0);
            }
            GameBase.copyBytes(recordBytes, 364, intBytes, 0, 4);
            // The stored index must be 0–13; anything else throws out of this method.
            player.name = playerNames[GameScreen.readInt(intBytes)];
            currentCarName = player.name;
            if (raceDone == null) {
                raceDone = new boolean[9];
            }
            for (int i = 0; i < raceDone.length; i++) {
                if (recordBytes[368 + i] == 0) {
                    raceDone[i] = false;
                } else {
                    raceDone[i] = true;
                }
            }
        }
        /**Чтение MOTO3 данных*/
        if ((recordBytes = readRecord("MOTO3")) == null) {
            // Without MOTO3, difficultyChoice keeps its previous value.
            return;
        }
        copyBytes(recordBytes, 0, intBytes, 0, 4);
        difficultyChoice = readInt(intBytes);
    }

    private static int readInt(byte[] valueBytes) {
        // Big-endian; masking with 0xFF stops sign extension, so bytes 00 00 01 2C give 300.
        return (valueBytes[0] & 0xFF) << 24 | (valueBytes[1] & 0xFF) << 16 | (valueBytes[2] & 0xFF) << 8 | valueBytes[3] & 0xFF;
    }

    /**
     * Finds the first zero byte: a zero at position 0 gives null, no zero uses the whole array,
     * and otherwise the prefix before it is used, so "AB\0…" gives "AB". The platform's default
     * encoding is used.
     */
    private static String readString(byte[] rawBytes) {
        String str;
        int i = 0;
        byte[] prefixBytes = null;
        while (i < rawBytes.length) {
            if (rawBytes[i] != 0) {
                i++;
                continue;
            }
            if (i == 0) {
                return null;
            }
            prefixBytes = new byte[i];
            break;
        }
        if (prefixBytes == null) {
            str = new String(rawBytes);
        } else {
            for (int j = 0; j < prefixBytes.length; j++) {
                prefixBytes[j] = rawBytes[j];
            }
            str = new String(prefixBytes);
        }
        return str;    }

    /**
     * Returns null for a null string and also when getBytes throws, since the exception is
     * swallowed.
     */
    private static byte[] toBytes(String sourceText) {
        byte[] encoded = null;
        if (sourceText == null) {
            return null;
        }
        try {
            encoded = sourceText.getBytes();
        } catch (Exception localException) {
        }
        return encoded;    }

    /**
     * Inverse of readInt; it needs at least four bytes and ignores a null array.
     */
    private static void writeInt(byte[] valueBytes, int intValue) {
        if (valueBytes == null) {
            return;
        }
        valueBytes[0] = ((byte) (0xFF & intValue >> 24));
        valueBytes[1] = ((byte) (0xFF & intValue >> 16));
        valueBytes[2] = ((byte) (0xFF & intValue >> 8));
        valueBytes[3] = ((byte) (0xFF & intValue));    }

    private static void initRms() throws Exception {
        log("Initializing RMS...");
        
        initFlags();
        initLapTimes();
        
        // These defaults are set in memory after the unlock flags and par times.
        difficultyLevel = 1;
        blinkOn = true;
    }

    
    
    public GameScreen(Object appMidlet, Object appDisplay) {
        super(appMidlet, appDisplay);
        
        // oldState is reset afterwards, so the first state has no previous state to return to.
        changeState(1);
        oldState = -1;
        returnState = -1;
        lives = -1;
        stateStep = 0;
        setClipBounds(0, 0, 220, 176);
    }

    // Три коэффициента машины в процентах и её рейтинг
    private static void loadCarRatios(int index) throws Exception {
        // Each car spans 18 table entries, and this reads the second one; carRatios[index] must
        // already be allocated.
        selectEntry(GameTables.CAR_TABLE[index * 18 + 1]);
        // Dividing by the decoded 100 turns a percentage into a fixed-point fraction; for example,
        // 75 becomes 0.75.
        carRatios[index][0] = fixedDiv(toFixed(readByte()), toFixed(100));
        carRatios[index][1] = fixedDiv(toFixed(readByte()), toFixed(100));
        carRatios[index][2] = fixedDiv(toFixed(readByte()), toFixed(100));
        bikeSpriteIds[index] = readByte();
    }

    private static void loadFonts() {
        glyphIndexMaps = new byte[2][];
        glyphMetrics = new short[2][4];
        int i = 0;
        try {
            // For each font, reads the glyph count, the highest character code, four metrics and
            // then one character code per glyph.
            for (; i < 2; i++) {
                selectEntry(0 + i);
                int glyphCount = nextShort();
                int maxChar = nextShort();
                glyphIndexMaps[i] = new byte[maxChar + 1];
                for (int j = 0; j < 4; j++) {
                    glyphMetrics[i][j] = (short) nextShort();
                }
                for (int j = 0; j < glyphIndexMaps[i].length; j++) {
                    // Codes that no glyph claims stay 0, which is the same as glyph 0.
                    glyphIndexMaps[i][j] = 0;
                }
                // Код символа -> номер глифа
                for (int j = 0; j < glyphCount; j++) {
                    glyphIndexMaps[i][nextShort()] = (byte) j;
                }
            }
        } catch (Exception ex) {
            // A failure stops the loop, so later fonts keep null glyph tables.
            log("Error LoadFonts: " + ex);
        }
    }

    private static void loadFont(int resource, int index) throws Exception {
        fonts[index] = new TileLayer();
        fonts[index].loadData(loadEntry(resource), 0);
        fonts[index].map.setGlyphMap(glyphIndexMaps[index]);
        // The metrics are used in stored order: spacing, line height, space width, baseline.
        fonts[index].map.charSpacing = glyphMetrics[index][0];
        fonts[index].map.charHeight = glyphMetrics[index][1];
        fonts[index].map.spaceWidth = glyphMetrics[index][2];
        fonts[index].map.lineSpacing = glyphMetrics[index][3];
    }

    // Чтение 36 точек кривой трассы
    private static void loadTrackCurve(int track) {
        // The same constant ratio scales both signed-byte columns; the first column is stored
        // exactly as read.
        int scale = fixedDiv(475136, 520192);
        openPack("/3");
        selectEntry(GameTables.TRACK_TABLE[track * 4 + 2]);
        if (trackOutlines == null) {
            // Holds 9 tracks, so track must be 0–8.
            trackOutlines = new int[9][3][];
        }
        trackOutlines[track][0] = new int[36];
        trackOutlines[track][1] = new int[36];
        trackOutlines[track][2] = new int[36];
        for (int i = 0; i < 36; i++) {
            trackOutlines[track][0][i] = nextShort();
            trackOutlines[track][1][i] = fixedMul(toFixed(readSignedByte()), scale);
            trackOutlines[track][2][i] = fixedMul(toFixed(readSignedByte()), scale);
        }
        closePack();
    }
    
    // @>==========> Значение полей
    public static int[] m_fonList;
    public static int nextState;
    /** Состояние в игре*/
    public static int State;
    
    public static Image contactA;
    public static Image m_lScreenshot;
    public static Image contactB;
    public static Image contactC;
    public static Image m_bScreenshot;
    public static Image contactD;
    
    public static int m_compassX;
    public static int m_compassY;
    
    public static int oldState;
    public static boolean redraw;
    public static int spareCount;
    public static boolean m_closePending;
    public static boolean initialized;
    public static boolean screenChanged;
    /**
     * Indexed [track][column][point], with 36 points per column.
     */
    public static int horseMap[][][];
    
    public static int[] carRatings;

    /*
     * Loads one track's binary record into many shared static tables, derives per-column lane
     * positions from it, and builds gradient-shaded row images. loadTrack2 reads the stream strictly
     * in sequence, and many blocks are sized by counts read just before them, so reads cannot be
     * reordered or dropped. buildLaneOffsets needs trackSections, segmentCount, roadHalfWidth and laneCount from
     * loadTrack2. buildRoadSlices passes through buildImages and fillGradient down to blendColor to make
     * one RGB image per 8-row step. The sprite helpers fill the sprites, secondarySprites and fonts arrays
     * from whatever resource the caller has opened, and mark entries in secondarySpritesToLoad and spritesToLoad.
     */
    public static boolean paintOnly;
    public static TileLayer[] secondarySprites;
    /**
     * Scratch holding the current cell's pixels row-major with a stride of the sprite width;
     * decodeFrame copies only entries whose alpha byte is nonzero.
     */
    /**
     * Shared scratch image of 200*200 ints; the 40000-pixel area checks in the drawing methods
     * keep every write inside it, and Clock uses the same array.
     */
    public static int[] pixelBuffer;     // gradient output scratch buffer
    public static TileLayer[] panels;
    /**
     * Holds bits 4..6 of one record byte, so 0..7, and divides 2*roadHalfWidth to give the lane
     * width.
     */
    public static byte laneCount;
    public static int[] borderWidths;
    public static int roadColorCount;

    /**
     * Reads entry track of resource /3 field by field, then opens /6 to load sprite horizonSpriteSlot and
     * measure one of its cells. Any exception, including running off the end of the data, is
     * caught and logged with the track number; fields assigned before the failure keep their new
     * values and the rest keep whatever the previous load left.
     */
    private static void loadTrack2(int track) {
        try {
            openPack("/3");
            selectEntry(track);

            // A fresh array per load; indices 0..16.
            trackHeader = new int[17];
            // The first 144 bytes of the entry are not used here.
            skip(144);

            trackHeader[8] = readByte();
            trackHeader[9] = readInt();
            trackHeader[10] = readInt();
            bgOffset = readInt();
            trackHeader[11] = readInt();
            trackHeader[12] = readInt();
            trackHeader[13] = readInt();
            trackHeader[14] = readInt();
            fogStart = readShort();
            trackHeader[2] = readByte();
            trackHeader[3] = readByte();
            trackHeader[4] = readByte();
            trackHeader[5] = readShort();
            trackHeader[6] = readShort();
            trackHeader[7] = readShort();
            roadHalfWidth = readShort();
            shoulderWidth = readShort();
            speedLineColorLong = readInt();
            speedLineColorMedium = readInt();
            // bits 4..6 of the flag byte
            laneCount = (byte) (readByte() & 112);
            // Moves the field down to 0..7; for a byte of 0x35, masking with 112 gives 0x30 and
            // the shift gives 3.
            laneCount = (byte) (laneCount >> 4);
            // Width of one lane, the same value buildLaneOffsets computes as num3; roadHalfWidth 60
            // and laneCount 3 give 120 / 3 = 40.
            laneWidth = (roadHalfWidth << 1) / laneCount;
            floorFillColor = readInt();
            markerTintColor = readInt();
            edgeColorEven = readInt();
            faceColorEven = readInt();
            edgeColorOdd = readInt();
            faceColorOdd = readInt();
            tunnelColor = readInt();
            wallHeight = readShort();
            wallWidening = readShort();
            tunnelHeight = readShort();
            tunnelSideRatio = readShort();
            // Two ints read only to keep the stream aligned with the next field.
            readInt();
            readInt();
            trackHeader[15] = readInt();
            trackHeader[16] = readInt();
            branchCount = readByte();
            if (branchCount != 0) {
                trackBranches = new int[branchCount][2];
                for (int i = 0; i < branchCount; i++) {
                    trackBranches[i][0] = readShort();
                    trackBranches[i][1] = readShort();
                }
            }
            pillarOffset = readShort();
            pillarFrontShade = readByte();
            pillarInnerShade = readByte();
            pillarOuterLight = readByte();
            pillarTypeCount = readByte();
            // Unlike trackBranches, these three arrays are set to null when the count is zero, so
            // readers must check for null.
            if (pillarTypeCount != 0) {
                pillarColor = new int[pillarTypeCount];
                pillarWidth = new short[pillarTypeCount];
                pillarHeight = new short[pillarTypeCount];
                for (int i = 0; i < pillarTypeCount; i++) {
                    pillarColor[i] = readInt();
                    pillarWidth[i] = (short) readShort();
                    pillarHeight[i] = (short) readShort();
                }
            } else {
                pillarColor = null;
                pillarWidth = null;
                pillarHeight = null;
            }
            // Each record is 13 bytes: seven single bytes, two shorts, a skipped byte and a data
            // byte. boxX, spriteYOffset and boxData are filled for every record even when seqCells[i] or
            // seqRects[i] stays null.
            spriteKindCount = readShort();
            if (spriteKindCount > 0) {
                boxX = new int[spriteKindCount];
                spriteYOffset = new int[spriteKindCount];
                boxData = new byte[spriteKindCount];
                seqCells = new short[spriteKindCount][];
                seqRects = new short[spriteKindCount][];
                for (int i = 0; i < spriteKindCount; i++) {
                    // 255 marks an unused entry
                    int num = readByte();
                    int num1 = num == 255 ? -1 : num;
                    num = readByte();
                    int num2 = num == 255 ? -1 : num;
                    byte type = (byte) readSignedByte();
                    int cellX = readByte();
                    int cellY = readByte();
                    num = readByte();
                    int num3 = num == 255 ? -1 : num;
                    num = readByte();
                    int num4 = num == 255 ? -1 : num;
                    // seqCells[i] holds {sprite, cell column, type, cellX, cellY}; activateSprites
                    // uses element 0 as a sprites index and element 1 as the column passed to
                    // getAnimFrame.
                    if (num1 >= 0 && num2 >= 0) {
                        seqCells[i] = new short[5];
                        seqCells[i][0] = (short) num1;
                        seqCells[i][1] = (short) num2;
                        seqCells[i][2] = (short) type;
                        seqCells[i][3] = (short) cellX;
                        seqCells[i][4] = (short) cellY;
                    }
                    // seqRects[i] holds two indices; activateSprites uses element 0 as a sprites
                    // index.
                    if (num3 >= 0 && num4 >= 0) {
                        seqRects[i] = new short[2];
                        seqRects[i][0] = (short) num3;
                        seqRects[i][1] = (short) num4;
                    }
                    boxX[i] = readShort();
                    spriteYOffset[i] = readShort();
                    readSignedByte();
                    boxData[i] = (byte) readByte();
                }
            }
            // Each following byte is a sprite slot passed to requestSprite, setting spritesToLoad at
            // that index.
            int markCount = readByte();
            if (markCount > 0) {
                for (int i = 0; i < markCount; i++) {
                    requestSprite(readByte());
                }
            }
            // Each animation starts with a step-count byte, and each step with a type byte that
            // sets how much follows: type 0 has three bytes, types 1 and 3 four shorts, type 2 six
            // shorts, type 6 nine shorts and type 5 one short.
            shapeCount = readShort();
            if (shapeCount > 0) {
                shapePartCount = new byte[shapeCount];
                shapeParts = new short[shapeCount][][];
                for (int i = 0; i < shapeCount; i++) {
                    shapePartCount[i] = (byte) readByte();
                    shapeParts[i] = new short[shapePartCount[i]][];
                    for (int j = 0; j < shapePartCount[i]; j++) {
                        byte type = (byte) readByte();
                        if (type == (byte)0) {
                            shapeParts[i][j] = new short[4];
                            shapeParts[i][j][0] = type;
                            shapeParts[i][j][1] = (short) readByte();
                            shapeParts[i][j][2] = (short) readByte();
                            shapeParts[i][j][3] = (short) readByte();
                        } else if (type == (byte)1) {
                            shapeParts[i][j] = new short[5];
                            shapeParts[i][j][0] = type;
                            shapeParts[i][j][1] = (short) readShort();
                            shapeParts[i][j][2] = (short) readShort();
                            shapeParts[i][j][3] = (short) readShort();
                            shapeParts[i][j][4] = (short) readShort();
                        }
                        else if (type == (byte)2){
                            shapeParts[i][j] = new short[7];
                            shapeParts[i][j][0] = type;
                            shapeParts[i][j][1] = (short) readShort();
                            shapeParts[i][j][2] = (short) readShort();
                            shapeParts[i][j][3] = (short) readShort();
                            shapeParts[i][j][4] = (short) readShort();
                            shapeParts[i][j][5] = (short) readShort();
                            shapeParts[i][j][6] = (short) readShort();
                        }
                        else if (type == (byte)3){
                            shapeParts[i][j] = new short[5];
                            shapeParts[i][j][0] = type;
                            shapeParts[i][j][1] = (short) readShort();
                            shapeParts[i][j][2] = (short) readShort();
                            shapeParts[i][j][3] = (short) readShort();
                            shapeParts[i][j][4] = (short) readShort();
                        }
                        else if (type == (byte)6){
                            shapeParts[i][j] = new short[10];
                            shapeParts[i][j][0] = type;
                            shapeParts[i][j][1] = (short) readShort();
                            shapeParts[i][j][2] = (short) readShort();
                            shapeParts[i][j][3] = (short) readShort();
                            shapeParts[i][j][4] = (short) readShort();
                            shapeParts[i][j][5] = (short) readShort();
                            shapeParts[i][j][6] = (short) readShort();
                            shapeParts[i][j][7] = (short) readShort();
                            shapeParts[i][j][8] = (short) readShort();
                            shapeParts[i][j][9] = (short) readShort();
                        }
                        else if (type == (byte)5){
                            shapeParts[i][j] = new short[2];
                            shapeParts[i][j][0] = type;
                            shapeParts[i][j][1] = (short) readShort();
                        }
                    }
                }
            }
            // Each record is a short, a byte and two ints, 11 bytes in all.
            borderTypeCount = readShort();
            if (borderTypeCount > 0) {
                borderWidths = new int[borderTypeCount];
                borderSides = new byte[borderTypeCount];
                borderColors = new int[borderTypeCount][2];
                for (int i = 0; i < borderTypeCount; i++) {
                    borderWidths[i] = readShort();
                    borderSides[i] = (byte) readByte();
                    for (int j = 0; j < 2; j++) {
                        borderColors[i][j] = readInt();
                    }
                }
            }
            // Each gate is a short, three signed bytes multiplied by 10 (a byte of -3 becomes -30)
            // and one unsigned byte.
            motionCount = readByte();
            if (motionCount >= 0) {
                motionParams = new int[motionCount * 5];
                for (int i = 0; i < motionCount; i++) {
                    motionParams[i*5 + 0] = readShort();
                    motionParams[i*5 + 1] = (byte) readSignedByte() * 10;
                    motionParams[i*5+ 2] = (byte) readSignedByte() * 10;
                    motionParams[i*5 + 3] = (byte) readSignedByte() * 10;
                    motionParams[i*5 + 4] = readByte();
                }
            }
            // Each boost is two ints and two unsigned bytes.
            roadColorCount = readByte();
            if (roadColorCount > 0) {
                roadColors = new int[roadColorCount * 4];
                for (int i = 0; i < roadColorCount; i++) {
                    roadColors[i*4 + 0] = readInt();
                    roadColors[i*4 + 1] = readInt();
                    roadColors[i*4 + 2] = readByte();
                    roadColors[i*4 + 3] = readByte();
                }
            }
            // spriteType and spriteXOffset have spriteCount entries, while cellCodes and its companions below are
            // sized segmentCount*cellsPerRow instead.
            spriteCount = readShort();
            if (spriteCount > 0) {
                spriteType = new byte[spriteCount];
                spriteXOffset = new short[spriteCount];
                for (int i = 0; i < spriteCount; i++) {
                    spriteType[i] = (byte) readByte();
                    spriteXOffset[i] = (short) readShort();
                }
            }
            segmentCount = readShort();
            cellsPerRow = readByte();

            trackHeader[0] = readByte();
            trackHeader[1] = readByte();
            // cloudY starts from the loaded value so drawing begins at it.
            cloudYOffset = readShort();
            cloudY = cloudYOffset;
            segmentCurves = new int[segmentCount];
            segmentPitches = new int[segmentCount];
            segmentWallBits = new byte[segmentCount];
            segmentRumble = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                // packed 16-bit word: two signed 5-bit fields, a 5-bit value and a flag bit
                int num = readShort();
                // Bits 10..14 read as 0..31; values above 15 become negative, giving -16..15
                // before the scaling by 3. Word 0x0C43 gives 3 here, 2 from bits 5..9, 3 from bits
                // 0..4 and 0 for bit 15. Masking each field gives the same result whether or not
                // the word arrived sign-extended.
                int num2 = (num >> 10 & 31);
                if (num2 > 15) {
                    num2 -= 32;
                }
                segmentCurves[i] = toAngle(num2 * 3);
                // Same signed 5-bit decoding as above, passed to curveValue without scaling.
                int num3 = num >> 5 & 31;
                if (num3 > 15) {
                    num3 -= 32;
                }
                segmentPitches[i] = toAngle(num3);
                segmentWallBits[i] = (byte) (num & 31);
                segmentRumble[i] = (byte) (num >> 15 & 1);
            }
            segmentColorIndex = new int[segmentCount];
            for (int i2 = 0; i2 < segmentCount; i2++) {
                segmentColorIndex[i2] = readByte();
            }
            innerSurface = new byte[segmentCount];
            innerSurfaceHalfWidth = new byte[segmentCount];
            outerSurface = new byte[segmentCount];
            segmentSliceType = new byte[segmentCount];
            for (int i2 = 0; i2 < segmentCount; i2++) {
                // Four 4-bit fields from the top down: 0x1234 gives innerSurface 1, innerSurfaceHalfWidth 2,
                // outerSurface 3 and segmentSliceType 4.
                int packedEffects = readShort();
                innerSurface[i2] = (byte) (packedEffects >> 12 & 15);
                innerSurfaceHalfWidth[i2] = (byte) (packedEffects >> 8 & 15);
                outerSurface[i2] = (byte) (packedEffects >> 4 & 15);
                segmentSliceType[i2] = (byte) (packedEffects & 15);
            }

            // Only cellCodes is read from the stream; cellOffsetX, cellOffsetY and cellTriggered start as zeros and false.
            cellCodes = new short[segmentCount * cellsPerRow];
            cellOffsetX = new short[segmentCount * cellsPerRow];
            cellOffsetY = new short[segmentCount * cellsPerRow];
            cellTriggered = new boolean[segmentCount * cellsPerRow];
            for (int i = 0; i < cellCodes.length; i++) {
                cellCodes[i] = (short) readShort();
            }
            segmentBarrierX = new int[segmentCount][2];
            for (int i4 = 0; i4 < segmentCount; i4++) {
                // The first coordinate is negated as it is stored.
                segmentBarrierX[i4][0] = readShort() *-1;
                segmentBarrierX[i4][1] = readShort();
            }
            bankAngles = new byte[segmentCount];
            for (int i5 = 0; i5 < segmentCount; i5++) {
                bankAngles[i5] = (byte) readByte();
            }
            cellFlags = new byte[segmentCount];
            for (int i6 = 0; i6 < segmentCount; i6++) {
                cellFlags[i6]= (byte) readByte();
            }
            segmentFlags = new byte[segmentCount];
            for (int i7 = 0; i7 < segmentCount; i7++) {
                segmentFlags[i7]= (byte) readByte();
            }
            // The row count comes from a short; each row is one short and two unsigned bytes.
            trackSections = new int[readShort()][];
            for (int i = 0; i < trackSections.length; i++) {
                trackSections[i] = new int[3];
                trackSections[i][0] = readShort();
                trackSections[i][1] = (short) readByte();
                trackSections[i][2] = (short) readByte();
            }
            // Six shorts and one byte read only to reach the next fields.
            readShort();
            readShort();
            readShort();
            readShort();
            readShort();
            readShort();
            readByte();
            horizonSpriteSlot = readByte();
            horizonTile = readByte();
            // skyY starts equal to skyYOffset.
            skyYOffset = readShort();
            skyY = skyYOffset;
            // Track data is finished; the sprite for horizonSpriteSlot comes from resource /6 and is
            // loaded without motion setup.
            closePack();
            openPack("/6");
            loadSprite(horizonSpriteSlot, false);
            closePack();
            // getFrameBounds fills four values for cell horizonTile; the differences of entries 2 and 0 and of
            // entries 3 and 1 give skyWrap and skyDepth.
            int[] array = new int[4];
            sprites[horizonSpriteSlot].getFrameBounds(array, horizonTile, 0, 0, 0);
            skyWrap = array[2] - array[0];
            skyDepth = array[3] - array[1];
            // Integer division: an skyWrap of 720 gives 2, and anything below 360 gives 0.
            skyScale = skyWrap / 360;
        } catch (Exception e) {
            log(e + ": loadTrack(" + track + ")");
        }
    }

    /**
     * Lane L is centred at -roadHalfWidth + laneWidth/2 + laneWidth*L, so the span from -roadHalfWidth to
     * +roadHalfWidth is cut into laneCount lanes. With roadHalfWidth 60 and laneCount 3, laneWidth is 40 and
     * lanes 0, 1 and 2 sit at -40, 0 and 40. The next column to fill, j, carries across all
     * segments, so each column is written once in ascending order; consecutive points on the same
     * lane hold a constant, and a lane change is interpolated linearly.
     */
    private static void buildLaneOffsets() {
        int pointIndex = 0;
        int pointCount = trackSections.length;
        int laneWidth = (roadHalfWidth << 1) / laneCount;

        int j = 0;
        laneOffsets = new int[segmentCount][];
        while (pointIndex < pointCount) {
            // Position of the current key point's lane.
            int currentLanePos = -roadHalfWidth + (laneWidth >> 1) + laneWidth * trackSections[pointIndex][1];

            int nextPoint = pointIndex + 1;
            // While later points share this lane, columns up to each point's column get the
            // constant position.
            while (nextPoint < pointCount && trackSections[pointIndex][1] == trackSections[nextPoint][1]) {
                for (; j <= trackSections[nextPoint][0]; j++) {
                    laneOffsets[j] = new int[2];
                    laneOffsets[j][0] = currentLanePos;
                    laneOffsets[j][1] = 0;
                }
                // num moves to the matched point, then nextPoint moves past it.
                pointIndex = nextPoint++;
            }
            // A later point on a different lane exists, so the columns up to it are interpolated.
            if (nextPoint < pointCount) {
                int nextLanePos = -roadHalfWidth + (laneWidth >> 1) + laneWidth * trackSections[nextPoint][1];

                // per-cell step towards the next lane position
                int interpStep = fromFixed(toFixed(nextLanePos - currentLanePos) / (trackSections[nextPoint][0] - trackSections[pointIndex][0]));
                // Filling starts one step past currentLanePos, so the next key point's column lands on
                // nextLanePos. From -40 at column 10 to 0 at column 14 the step is 40 / 4 = 10, and
                // columns 11..14 get -30, -20, -10 and 0.
                int interpPos = currentLanePos + interpStep;
                for (; j <= trackSections[nextPoint][0]; j++) {
                    laneOffsets[j] = new int[2];
                    laneOffsets[j][0] = interpPos;
                    laneOffsets[j][1] = 0;
                    interpPos += interpStep;
                }
                pointIndex = nextPoint;
            } else {
                // wrap around towards the first entry
                int wrapStep;
                int wrapPos;
                // Only when the last point's lane differs from the first point's lane is a step
                // toward it computed; otherwise the remaining columns stay constant.
                if (trackSections[pointIndex][1] != trackSections[0][1]) {
                    int firstLanePos = -roadHalfWidth + (laneWidth >> 1) + laneWidth * trackSections[0][1];
                    wrapStep = fromFixed(toFixed(firstLanePos - currentLanePos) / (trackSections[0][0] + segmentCount - trackSections[pointIndex][0]));
                    wrapPos = currentLanePos + wrapStep;
                } else {
                    wrapPos = currentLanePos;
                    wrapStep = 0;
                }
                // Fills every column left up to segmentCount - 1.
                for (; j < segmentCount; j++) {
                    laneOffsets[j] = new int[2];
                    laneOffsets[j][0] = wrapPos;
                    laneOffsets[j][1] = 0;
                    wrapPos += wrapStep;
                }
                // nextPoint equals pointCount here, so the outer loop ends.
                pointIndex = nextPoint;
            }
        }
    }

    /**
     * When b is true, each sprite named by seqCells is drawn with its cell into frame slot 106 +
     * i, and then each seqRects sprite whose map has animTimer2 is reset and updated. When b is
     * false, both sprite indices are marked in secondarySpritesToLoad instead.
     */
    private static void activateSprites(boolean drawPass) {
        if (seqCells == null) {
            return;
        }
        for (int i = 0; i < seqCells.length; i++) {
            if (seqCells[i] != null) {
                short seqSprite = seqCells[i][0];
                short cellColumn = seqCells[i][1];
                if (drawPass) {
                    decodeSpriteFrame(106 + i, seqSprite, sprites[seqSprite].getAnimFrame(cellColumn, 0));
                } else {
                    requestSecondarySprite(seqSprite);
                }
                if (seqRects[i] != null) {
                    int rectSprite = seqRects[i][0];
                    // loadTrack2 stores only non-negative values here, so the check matters only
                    // for arrays filled elsewhere.
                    if (rectSprite >= 0 && !drawPass) {
                        requestSecondarySprite(rectSprite);
                    }
                }
            }
        }
        // Runs only after every decodeSpriteFrame call of the first loop.
        if (drawPass) {
            for (int i = 0; i < seqCells.length; i++) {
                TileLayer reader;
                // The assignment inside the condition picks sprite seqRects[i][0]; only sprites
                // whose map has a non-null animTimer2 are reset.
                if (seqRects[i] != null && (reader = sprites[seqRects[i][0]]).map.frameData != null) {
                    reader.buildPaletteImages(0, 0, -1, -1);
                    reader.freePixelData();
                }
            }
        }
        collectGarbage();
    }

    /**
     * Fills roadTexturePixels from roadTextureImages[index], releases that image, then rebuilds the row images of
     * roadSlices[index]. fillGradient reads roadTexturePixels as 16 rows of 64 pixels.
     */
    private static void buildRoadSlices(int index) throws Exception {
        readImageRegion(roadTextureImages[index], roadTexturePixels, 0, 64, 0, 0, 64, 16);
        // Clearing the reference before collectGarbage lets the source image be reclaimed before
        // the new images are created.
        roadTextureImages[index] = null;
        collectGarbage();
        // Rows 50..1040 in steps of 8 make 124 images (k = 0..123), so roadSlices[index] needs at
        // least 124 slots.
        buildImages(roadTexturePixels, roadSlices[index], 50, 1040, bgOffset, fogColor, trackHeader[6], trackHeader[7], trackHeader[5]);
    }

    /**
     * Makes one image per value i from minWidth to maxWidth in steps of 8, each i/2 pixels wide and one
     * row high, built in the shared pixelBuffer, which must hold at least maxWidth/2 + 1 ints.
     */
    private static void buildImages(int[] texturePixels, Image[] rowImages, int minWidth, int maxWidth, int topColor, int bottomColor, int startCell, int endCell, int cellCount) {
        int outIndex = 0;
        for (int i = minWidth; i <= maxWidth; i += 8) {
            int tintColor = 0;
            int tintWeight = 0;
            // Rows at or past endCell fade toward topColor, with weight 0 at endCell rising to 256
            // at maxWidth; endCell 800, maxWidth 1040 and i 920 give (120 << 8) / 240 = 128, a half blend.
            if (i >= endCell) {
                tintWeight = ((i - endCell) << 8) / (maxWidth - endCell);
                tintColor = topColor;
            } else if (i <= startCell) {
                tintWeight = ((i - startCell) << 8) / (minWidth - startCell);
                tintColor = bottomColor;
            }
            // Picks the texture row for this i: with i 120 and cellCount 50, 256000 / 120 = 2133,
            // times 15 is 31995, divided by 50 is 639, and 639 % 16 = 15.
            int num2 = 256000 / i * 15 / cellCount;
            int textureRow = num2 % 16;
            fillGradient(texturePixels, pixelBuffer, i, textureRow, 1, tintColor, tintWeight);
            rowImages[outIndex++] = Image.createRGBImage(pixelBuffer, i >> 1, 1, false);
        }
    }

    /**
     * Each output pixel advances the 24.8 source index by 32768 / y, so across y/2 pixels it moves
     * 16384, which is 64 << 8, stretching the 64 source pixels over the row. With y 128 the step
     * is 256, exactly one source pixel per output pixel.
     */
    private static void fillGradient(int[] texturePixels, int[] outPixels, int roadRowWidth, int textureRow, int height, int tintColor, int tintWeight) {
        int srcStep = 32768 / roadRowWidth;
        for (int i = 0; i < height; i++) {
            int srcRow = textureRow + i;
            // Same as textureRow + i modulo 16 for non-negative values; it selects one of the 16
            // texture rows.
            while (srcRow >= 16) {
                srcRow -= 16;
            }
            // source rows are 64 pixels wide; index is 24.8 fixed point
            int index = ((64 * srcRow) << 8);
            // Start of output row i; the only caller shown passes a height of 1, so this is 0.
            int rowStart = i * (roadRowWidth >> 1);
            for (int j = 0; j <= roadRowWidth >> 1; j++) {

                int texel = texturePixels[index >> 8];
                // Interpolates with the next source pixel, weighted by the fraction byte, except
                // at the last pixel of a 64-pixel row, so no blend crosses into the next row. A
                // fraction of 0 keeps the current pixel and 128 averages the two.
                if (((index >> 8) + 1) % 64 != 0) {
                    texel = blendColor(texturePixels[(index >> 8) + 1], texel, index & 0xff);
                }

                // The edge tint is applied last with the weight from buildImages; 0 leaves the
                // texture unchanged.
                outPixels[rowStart + j] = blendColor(tintColor,  texel, tintWeight);
                index += srcStep;
            }
        }
    }

    /** Blends fg over bg with alpha in 0..256; the result is opaque. */
    private static int blendColor(int fg, int bg, int alpha) {
        // The mask starts on the red byte and shifts down 8 bits each pass: red, then green, then
        // blue. value begins as 0xFF000000, so alpha is always full.
        int channelMask = 255 << 16;
        int value = -16777216;
        if (alpha <= 0) {
            return bg;
        }
        if (alpha >= 256) {
            return fg;
        }
        while (channelMask > 0) {
            // Per channel, (fg*a + bg*(256 - a)) >> 8. Red 0xFF over 0x00 at a = 128 gives 0x7F.
            // Red products can pass the int sign bit, but the mask after the shift keeps only the
            // channel's 8 bits, so the result is still right.
            value |= ((fg & channelMask) * alpha + (bg & channelMask) * (256 - alpha)) >> 8 & channelMask;
            channelMask >>= 8;
        }
        return value;
    }

    private static void requestSecondarySprite(int i) {
        secondarySpritesToLoad[i] = true;
    }

    /**
     * Builds a TileLayer from loadEntry(slot) of the resource the caller has open. With motion on,
     * every cell index from 0 to map.paletteCount - 1 gets buildPaletteImages(i, spriteIndex, initialFrame,
     * -1), and the map is rebuilt once afterwards.
     */
    private static TileLayer createSprite(int slot, boolean buildAllPalettes, int spriteIndex, int initialFrame) throws Exception {
        TileLayer reader;
        reader = new TileLayer();
        reader.loadData(loadEntry(slot), 0);
        if (buildAllPalettes) {
            for (int i = 0; i < reader.map.paletteCount; i++) {
                reader.buildPaletteImages(i, spriteIndex, initialFrame, -1);
            }
            reader.map.freePixelData();
        }
        return reader;
    }

    /**
     * buildAllPalettes is passed on as enableMotion; the callers shown open /6 before this call and
     * close it afterwards.
     */
    private static void loadSprite(int index, boolean buildAllPalettes) throws Exception {
        sprites[index] = createSprite(index, buildAllPalettes, 0, -1);
    }

    private static void clearSprite(int i) {
        sprites[i] = null;
    }

    /**
     * Releases slots 23 and 27; slot 23 is the one setupSprites loads.
     */
    static void clearSpecialSprites() {
        sprites[23] = null;
        sprites[27] = null;
        collectGarbage();
    }

    private static void requestSprite(int index) {
        spritesToLoad[index] = true;
    }

    /**
     * Same loading path as loadSprite, but the result goes into the secondarySprites array.
     */
    private static void loadSecondarySprite(int slot, boolean buildAllPalettes) throws Exception {
        secondarySprites[slot] = createSprite(slot, buildAllPalettes, 0, -1);
    }

    private static void clearSecondarySprite(int i) {
        secondarySprites[i] = null;
    }

    /**
     * Reloads fonts[1] from resource /4 and sprite 23 from resource /6, each between its own open
     * and close. The lines after loadFont use fonts[1], so loadFont must have assigned it again
     * by then.
     */
    private static void setupSprites() throws Exception {
        openPack("/4");
        // Releasing the old layer and collecting first lets it be reclaimed before the new one is
        // loaded.
        fonts[1] = null;
        collectGarbage();
        loadFont(4, 1);
        fonts[1].map.frameOffset = 0;
        fonts[1].setPalette(2);
        fonts[1].buildPaletteImages(2, 0, -1, -1);
        closePack();
        openPack("/6");
        loadSprite(23, false);
        // Sprite 23 is loaded without motion setup, so its bounds are set here before the update.
        sprites[23].buildPaletteImages(0, 1, -1, -1);
        sprites[23].freePixelData();
        closePack();
    }

	/*
	 * Holds the game's shared static state and loads or frees the menu and race resources in small
	 * pieces. runLoadStep (menu) and runGameStep (race) are step machines driven by the shared
	 * loadStep counter. Each call runs one case, calls collectGarbage, increments loadStep and returns
	 * true only at its final case. Multi-call loops use loadSubStep and decrement loadStep so the same
	 * case runs again. The release methods null out static references so collectGarbage can reclaim
	 * them before the next resource set is loaded. startShake, updateShake and stopShake share the
	 * record* fields as the state of one screen shake.
	 */
	public static Image iconImage;
	public static int listSlideOffset;
	public static TileLayer activeUnit;
	/**
	 * Step counter for the loading screens in states 2, 10 and 24, passed to drawProgressBar as
	 * the current step.
	 */
	/**
	 * Cursor shared by both step machines; numbers with no matching case fall to default and only
	 * advance it.
	 */
	public static int loadStep;
	public static int bonusE;
	/**
	 * Indexed by slice index and doubled in drawRoad to give the spacing between lane marks.
	 */
	public static short[] stripeWidths;
	public static int[] coinX;
	public static int[] coinY;
	public static Entity[] actors;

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
			bikeSpriteIds = new int[14];
			carRatios = new int[14][3];
			loadSubStep = 0;
			break;
		case 4:
			// Loads one engine per call for indexes 0 to 13; the decrement cancels the increment
			// below, so case 4 repeats. For example, with loadSubStep 0, loadStep goes 4 to 3 and
			// back to 4. At 14 the pack opened in case 3 is closed and loading moves on.
			if (loadSubStep < 14) {
				loadCarRatios(loadSubStep);
				loadStep--;
				loadSubStep++;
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
				babePhoto6 = image;
				babePhoto2 = image;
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
				loadTrackCurve(i);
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
			reloadFont0();
			break;
		case 18:
			reloadFont1();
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
			loadSounds();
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

	private static void reloadFont0() throws Exception {
		// The old panel is dropped and collected before loadFont builds the new one; the lines
		// below dereference fonts[0], so loadFont is relied on to fill it.
		fonts[0] = null;
		collectGarbage();
		loadFont(3, 0);
		// Frame 0 gets bounds at x 0 and frame 1 at x 1.
		fonts[0].setPalette(0);
		fonts[0].buildPaletteImages(0, 0, -1, -1);
		fonts[0].setPalette(1);
		fonts[0].buildPaletteImages(0 + 1, 0, -1, -1);
	}

	private static void reloadFont1() throws Exception {
		fonts[1] = null;
		collectGarbage();
		loadFont(4, 1);

		// The frame offset is reset to 0 before the frames are set up, so frame indexes start from
		// the beginning of the map.
		fonts[1].map.frameOffset = 0;

		fonts[1].setPalette(0);
		fonts[1].buildPaletteImages(0, 0, -1, -1);
		fonts[1].setPalette(0);
		fonts[1].buildPaletteImages(0, 0, -1, -1);
		fonts[1].setPalette(1);
		fonts[1].buildPaletteImages(0 + 1, 0, -1, -1);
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
		babePhoto2 = null;
		babePhoto6 = null;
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
		fonts[1] = null;
	}

	private static void releaseLevelData() throws Exception {
		for (int i = 0; i < 28; i++) {
			// Sprites 23, 27 and 12 are kept; every other slot from 0 to 27 is cleared.
			if (i != 23 && i != 27 && i != 12) {

				clearSprite(i);

			}
		}

		bikeSpriteIds = null;
		closePack();
		aboutText = null;
		carRatios = null;
		collectGarbage();
	}

	// Loads the race resources one step per call; returns true once all steps are done.
	private static boolean runGameStep() throws Exception {
		int carIndex = 0, i1;

		// Picks the car by mode: mode 2 reads raceSelection[0], mode 1 uses singleRaceBike, and any other
		// mode uses championshipBike. Only case 13 uses carIndex.
		if (mode == 2) {
			carIndex = raceSelection[0];
		} else if (mode == 1) {
			carIndex = singleRaceBike;
		} else {
			carIndex = championshipBike;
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
			babePhoto2 = null;
			babePhoto6 = null;
			buttonImage2 = null;
			iconImage = null;
		}

		fromQualifying = false;
		collectGarbage();
		switch (loadStep) {
		case 1:
			stopSound();

			// Drops frames 33 to 55 of sprite 23's first frame table and the whole of sprite 27.
			for (i1 = 33; i1 < 56; i1++) {
				sprites[23].map.images[0][i1] = null;
			}
			sprites[27] = null;
			break;

		case 2:
			saveGame();

			// spritesToLoad has one flag per sprite slot (28) and is scanned in case 14; secondarySpritesToLoad
			// has 33 entries and is scanned in cases 27 and 28.
			spritesToLoad = new boolean[28];
			secondarySpritesToLoad = new boolean[28 + 5];
			loadText("/TEXT", 1);
			closePack();

			rowSegment = new int[10];
			rowX = new int[10 + 1];
			rowDepth = new int[10 + 1];
			rowY = new int[10 + 1];
			rowDirX = new int[10];
			rowCurve = new int[10];
			rowDirZ = new int[10];
			rowDirY = new int[10];
			rowScale = new int[10 + 1];
			clipTop = new int[10];
			clipLeft = new int[10 + 1];
			clipWidth = new int[10 + 1];
			rowActorCount = new short[10];
			rowActors = new Entity[10][10];
			rowShadowCount = new short[10];
			rowShadowActors = new Entity[10][10];
			rowScreenY = new int[10 + 1];
			rowScreenWidth = new int[10 + 1];
			rowProjection = new int[10 + 1];
			rowSection = new int[10 + 1];
			rowNextSection = new int[10 + 1];
			rowScreenX = new int[10 + 1];
			scores = new int[4];
			messageBuffer = new StringBuffer();
			drawQueue = new int[25][3];

			requestSecondarySprite(12);

			break;
		case 3: {
			if (mode != 1 && mode != 2) {
				loadTrack2(raceSelection[1]);
			} else {
				loadTrack2(raceSelection[1]);
			}
			int roll;
			// Rolls a number and sets weatherActive to 1 when it is below trackHeader[8]. For
			// example, with a threshold of 30 a roll of 12 gives 1 and a roll of 45 gives 0. Cases
			// 5 and later use weatherActive to choose between the two sets of stage entries.
			weatherActive = (roll = random(0, 100)) < trackHeader[8] ? 1 : 0;
			if (weatherActive == 1) {
				setupBubbles(roll);
			}
			break;
		}
		case 4:
			openPack("/4");
			fonts[1] = null;
			collectGarbage();
			loadFont(4, 1);

			fonts[1].map.frameOffset = 0;

			fonts[1].setPalette(0);
			fonts[1].buildPaletteImages(0, 0, -1, -1);
			fonts[1].setPalette(1);
			fonts[1].buildPaletteImages(0 + 1, 0, -1, -1);
			closePack();
			break;
		case 5:
			openPack("/7");
			// weatherActive 0 reads stage entries 0, 9, 11 and 13; weatherActive 1 reads entries 1, 10, 12
			// and 14. The base sprite's frame and bounds follow the same value.
			if (weatherActive == 0) {
				cloudImage = loadImage(trackHeader[0]);
				backgroundColor = trackHeader[9];
				fogColor = trackHeader[11];
				detailFogColor = trackHeader[13];
			} else {
				cloudImage = loadImage(trackHeader[1]);
				backgroundColor = trackHeader[10];
				fogColor = trackHeader[12];
				detailFogColor = trackHeader[14];
			}
			sprites[horizonSpriteSlot].setPalette(weatherActive);

			sprites[horizonSpriteSlot].buildPaletteImages(weatherActive, 0, -1, -1);

			// cloudHeight and cloudWidth take the loaded image's height and width.
			cloudHeight = cloudImage.getHeight();
			cloudWidth = cloudImage.getWidth();
			// Scratch buffer for the following steps; case 8 drops it again.
			roadTexturePixels = new int[1024];
			roadTextureImages = new Image[2];
			roadSlices = new Image[2][124];
			loadSubStep = 0;
			break;
		case 6:
			// Loads trackHeader[2] and then trackHeader[3] over two calls, then resets loadSubStep
			// so case 7 starts at slot 0.
			roadTextureImages[loadSubStep] = loadImage(trackHeader[2 + loadSubStep]);
			loadSubStep++;
			if (loadSubStep < 2) {
				loadStep--;
			} else {
				loadSubStep = 0;
			}
			break;
		case 7:
			// Runs buildRoadSlices(0), then buildRoadSlices(1); loadSubStep stays at 2 afterwards, and case 13
			// resets it.
			buildRoadSlices(loadSubStep++);
			if (loadSubStep < 2) {
				loadStep--;
			}
			break;
		case 8:
			int i;
			stripeWidths = new short[124];
			// Each width is divided by laneCount with integer division, so laneCount must be
			// non-zero. For example, width 50 with laneCount 4 stores 12. Null sprite entries leave
			// 0.
			for (i = 0; i < 124; i++) {
				if (roadSlices[0][i] != null) {
					stripeWidths[i] = (short) (roadSlices[0][i].getWidth() / laneCount);
				}
			}
			roadTexturePixels = null;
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
			requestSecondarySprite(0);
			requestSecondarySprite(1);
			requestSecondarySprite(6);
			requestSecondarySprite(7);
			requestSecondarySprite(4);
			requestSecondarySprite(5);
			break;
		case 12:
			requestSecondarySprite(22);
			requestSecondarySprite(10);
			break;
		case 13:
			player = new Entity(0);

			openPack("/2");
			// CAR_TABLE holds 18 ints per car, read as carIndex*18 + column. For example, car 3
			// starts at 54, so column 1 is entry 55. carSpriteSlot uses column 2 and carPalette uses
			// column 4.
			loadBikeData(GameTables.CAR_TABLE[carIndex * 18 + 1], player);

			player.entityId = carIndex;

			carSpriteSlot = GameTables.CAR_TABLE[player.entityId * 18 + 2];
			shadowSpriteSlot = 5;
			carPalette = GameTables.CAR_TABLE[player.entityId * 18 + 4];

			// Unit blocks are built before the actor slots. Pack "/6" is opened at the end for the
			// sprite loop in case 14.
			initUnitBlocks();
			initPlayerSlots();
			collectGarbage();
			loadSubStep = 0;
			closePack();
			openPack("/6");
			break;
		case 14:
			// Skips unlocked slots and loads one locked sprite per call. For example, if only
			// slots 3 and 9 are locked, the first call loads 3, the second loads 9, and the third
			// creates sprite 11 and closes the pack.
			while (loadSubStep < 28 && !spritesToLoad[loadSubStep]) {
				loadSubStep++;
			}
			if (loadSubStep < 28) {
				loadSprite(loadSubStep, false);
				loadSubStep++;
				loadStep--;

			} else {
				sprites[11] = createSprite(11, true, 0, 1);

				loadSubStep = 0;
				closePack();
			}
			break;
		case 15:
			int[] markerPalette = sprites[1].map.getPaletteColors(0);
			for (i1 = 0; i1 < markerPalette.length; i1++) {
				// Only pixels with a non-zero top byte are changed; they get the constant's high
				// byte with the low 24 bits of markerTintColor. Pixels whose top byte is zero stay as
				// they are.
				if ((markerPalette[i1] & 0xff000000) != 0) {
					markerPalette[i1] = -570425344 | (markerTintColor & 0xffffff);
				}
			}
			// The bounds and map are refreshed so the changed pixels take effect.
			sprites[1].buildPaletteImages(0, 0, -1, -1);
			sprites[1].map.freePixelData();
			break;
		case 16:
			sprites[10].buildPaletteImages(0, 0, -1, -1);
			sprites[10].freePixelData();

			sprites[22].buildPaletteImages(0, 0, -1, -1);
			sprites[22].freePixelData();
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
			// Both caches get 106 fixed slots plus one per sequence counted in spriteKindCount.
			rasterCache = new int[106 + spriteKindCount + 0][];
			boundsData = new byte[106 + spriteKindCount + 0][];
			break;
		case 20:
			decodeSpriteFrame(64, 2, 0);
			decodeSpriteFrame(65, 2, 1);
			decodeSpriteFrame(66, 2, 3);
			decodeSpriteFrame(67, 2, 4);
			decodeSpriteFrame(68, 2, 7);
			decodeSpriteFrame(69, 2, 8);
			break;
		case 22:
			loadButtons();
			break;
		case 23:
			for (int i3 = 0; i3 < 14; i3++) {
				// Per car, column 2 picks the sprite, column 4 its frame, columns 5 and 6 the
				// target indexes, and columns 9 and 10 the row passed to decodeSpriteFrame.
				int carLayer = GameTables.CAR_TABLE[i3 * 18 + 2];
				int carFrame = GameTables.CAR_TABLE[i3 * 18 + 9];
				int carPalette = GameTables.CAR_TABLE[i3 * 18 + 4];
				sprites[carLayer].setPalette(carPalette);

				int frameSlot = GameTables.CAR_TABLE[i3 * 18 + 5];
				decodeSpriteFrame(frameSlot, carLayer, carFrame);

				frameSlot = GameTables.CAR_TABLE[i3 * 18 + 6];
				carFrame = GameTables.CAR_TABLE[i3 * 18 + 10];
				decodeSpriteFrame(frameSlot, carLayer, carFrame);
			}

			decodeSpriteFrame(56, 7, 21);
			decodeSpriteFrame(57, 7, 11);
			decodeSpriteFrame(58, 1, 10);
			decodeSpriteFrame(59, 1, 5);
			decodeSpriteFrame(60, 6, 5);
			decodeSpriteFrame(61, 6, 0);

			// Sprites 4 and 5 are freed once their frames have been drawn above.
			clearSprite(4);
			clearSprite(5);

			collectGarbage();
			loadSubStep = 0;
			break;
		case 24:
			activateSprites(true);
			break;
		case 25:
			sprites[0].buildPaletteImages(0, 0, -1, -1);
			sprites[0].freePixelData();
			collectGarbage();
			break;
		case 26:
			loadSubStep = 0;
			openPack("/8");
			break;
		case 27:
			// Repeats case 14's skip-and-load pattern over the 33 secondarySpritesToLoad, reading from pack
			// "/8", one sprite per call.
			while (loadSubStep < 33 && !secondarySpritesToLoad[loadSubStep]) {
				loadSubStep++;
			}
			if (loadSubStep < 33) {
				loadSecondarySprite(loadSubStep, false);
				loadSubStep++;
				loadStep--;

			} else {
				loadSubStep = 0;
				closePack();
			}

			break;

		case 28:
			for (i1 = 0; i1 < 33; i1++)
				if (secondarySpritesToLoad[i1])
					decodeFrame(73 + i1, i1, 0, true);
			break;
		case 29:
			for (i1 = 0; i1 < 33; i1++)
				clearSecondarySprite(i1);
			secondarySpritesToLoad = null;
			collectGarbage();
			break;
		case 31:
			spritesToLoad = null;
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
		// DRIVER_TABLE holds 8 values per entry, so a 40-entry table gives 5 players. Each slot is
		// filled before Entity.spawn(i) is called for it.
		players = new Entity[GameTables.DRIVER_TABLE.length / 8];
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
		trackHeader = null;
		rowSegment = null;
		rowX = null;
		rowDepth = null;
		rowY = null;
		rowDirX = null;
		rowCurve = null;
		rowDirZ = null;
		rowDirY = null;
		rowScale = null;
		clipTop = null;
		clipLeft = null;
		clipWidth = null;
		rowActorCount = null;
		rowShadowCount = null;
		rowSection = null;
		rowNextSection = null;
		rowScreenX = null;
		if (rowActors != null) {
			for (int i = 0; i < rowActors.length; i++) {
				rowActors[i] = null;
			}
			rowActors = null;
		}
		if (rowShadowActors != null) {
			for (int i = 0; i < rowShadowActors.length; i++) {
				rowShadowActors[i] = null;
			}
			rowShadowActors = null;
		}
		rowScreenY = null;
		rowScreenWidth = null;
		rowProjection = null;
		rotateSourcePixels = null;
		rotatedPixels = null;
		scores = null;
		messageBuffer = null;
		drawQueue = null;
		cloudImage = null;
		coinX = null;
		coinY = null;
		segmentWallBits = null;
		segmentRumble = null;
		rowDepth = null;
		pillarWidth = null;
		pillarHeight = null;
		clearSprite(horizonSpriteSlot);
		boxX = null;
		spriteYOffset = null;
		boxData = null;
		stripeWidths = null;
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
		spriteType = null;
		spriteXOffset = null;
		cellCodes = null;
		bankAngles = null;
		cellFlags = null;
		if (roadSlices != null) {
			for (int i = 0; i < roadSlices.length; i++) {
				if (roadSlices[i] != null) {
					for (int j = 0; j < roadSlices[i].length; j++) {
						roadSlices[i][j] = null;
					}
				}
				roadSlices[i] = null;
			}
			roadSlices = null;
		}
		shapePartCount = null;
		if (shapeParts != null) {
			for (int i = 0; i < shapeParts.length; i++) {
				if (shapeParts[i] != null) {
					for (int j = 0; j < shapeParts[i].length; j++) {
						shapeParts[i][j] = null;
					}
					shapeParts[i] = null;
				}
			}
			shapeParts = null;
		}
		segmentBarrierX = null;

		releaseButtons();
		Entity.trailSprite = null;
		Entity.markerSprite = null;
		activeUnit = null;

		// The actors are released only when allCleared is false; Entity.release() is called once
		// for each non-null actor.
		if (!allCleared) {
			for (int i1 = 0; i1 < actors.length; i1++) {
				if (actors[i1] != null) {
					Entity.releaseData();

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
		closePack();
		for (int i1 = 0; i1 < 28; i1++) {

			if (i1 != 23) {

				clearSprite(i1);

			}
		}
		borderWidths = null;
		borderSides = null;
		borderColors = null;
		Entity.animData = null;
		collectGarbage();

	}

	// Starts a screen shake unless a stronger one is still running.
	public static void startShake(int duration, int shakeX, int shakeY, int strength) {
		// Does nothing while effects are disabled.
		if (!effectsEnabled)
			return;
		// A new shake replaces the current one when none is running or when its strength strength is
		// at least the current one. Otherwise the running shake continues and its duration is
		// passed to vibrate.
		if ((shakeTimeLeft <= 0) || (shakeStrength <= strength)) {
			shakeDuration = duration;
			shakeAmpX = shakeX;
			shakeAmpY = shakeY;
			shakeStrength = strength;
			shakeSign = 1;
			shakeTimeLeft = duration;
		}
		if (effectsEnabled)
			vibrate(shakeDuration);
	}

	private static void stopShake() {
		if (!effectsEnabled)
			return;
		// Setting shakeTimeLeft to 0 makes updateShake skip its work; the origin is reset at once.
		shakeTimeLeft = 0;
		setOrigin(0, 0);
	}

	// Advances the screen shake, flipping the offset direction on every step.
	private static void updateShake(int frameTime) throws Exception {
		int shakeScale;
		if (!effectsEnabled)
			return;

		// The shake is paused while slowDownActive is set; the time left is not reduced during that
		// pause.
		if (slowDownActive)
			return;

		if (shakeTimeLeft > 0) {
			// tmp scales with the time left. With shakeDuration 10 and strength 4, a remaining 10
			// gives toFixed(40)/10 and a remaining 5 gives toFixed(20)/10, so the offset shrinks
			// as the shake runs down.
			shakeScale = (toFixed(shakeTimeLeft * shakeStrength) / shakeDuration);
			setOrigin((fromFixed(shakeScale * shakeAmpX) * shakeSign), (fromFixed(shakeScale * shakeAmpY) * shakeSign));
			// Flipping the sign makes each update move the origin to the opposite side.
			shakeSign = -shakeSign;
			// val is the time spent this update; once the time left reaches 0 or less, the origin
			// is reset to 0,0.
			shakeTimeLeft -= frameTime;
			if (shakeTimeLeft <= 0) {
				setOrigin(0, 0);
				return;
			}
		}

	}

   /*
    * Draws the in-race HUD and the scrolling about screen, and runs the table-driven menu navigation,
    * all through static fields shared with the rest of the game. During a race, updateSpeed turns the
    * player's speed and gear into revDialValue, and paintScreen later turns that into the dial needle.
    * paintScreen also draws the car, labels, times, lap and place numbers, and a minimap. The minimap
    * is built by traceTrack, which queues markers in drawQueue, and paintScreen then draws and clears
    * them. For menus, enterState starts at a menuTable row, navigateState follows its links and
    * pushes history into menuHistory, and goBackState pops it. handleMenuKeys moves the selection
    * kept in selectedIndex.
    */
   // Needle target and current needle position of the speed dial
   private static int needleTarget;
   /**
    * Moves at most one step per paint towards needleTarget and is clamped to 0 to 10, so the needle
    * sweeps instead of jumping.
    */
   private static int needlePosition;

   public static boolean gameOver;
   public static int     curTime;
   /**
    * Once the clock passes this value, paintScreen zeroes messageId, so the tip disappears on the
    * following paint.
    */
   public static long    pauseEndTime;

   public static Image shadeStrip;

   public static int curTrack2;

   // Reference lap times, in milliseconds
   public static int[] parTimes;

   public static int selectedColor;

   public static int turnStep;
   public static TileLayer buttons[];

   public static boolean cheatActive;
   /**
    * Line offsets filled by Clock.splitLines for the about text and then read by drawWrapped.
    */
   public static short[] aboutLineStarts;
   /**
    * Lets sound 9 play only once, when the displayed lap reaches 3.
    */
   public static boolean lapThreeSoundPending;


   //----------------------------------------------------
   private static void paintScreen()
      throws Exception
   {
      setOrigin(0, 0);
      // The car sprite and the rotated RGB block are drawn only while cameraLocked is set, the
      // player has not crashed and the state is not 56.
      if (cameraLocked && !player.crashed && currentState != 56)
      {
         // Passes the frame's frameStep to the player's tickRoadShake before any drawing.
         player.tickRoadShake(frameStep);

         // The tile column is the absolute value of turnRate / turnStep, and the last drawTile
         // argument is 1 only for a positive turn rate. For example, turnRate -9 with turnStep 3
         // gives column 3 and a last argument of 0.
         int leanAnim = Entity.turnRate / turnStep < 0 ? -(Entity.turnRate / turnStep) : Entity.turnRate / turnStep;
         int leanFlags = Entity.turnRate > 0 ? 1 : 0;

         // Small shake offsets taken from the clock
         int now;
         // Jitter offsets taken from the clock's parity; each is -1, 0 or 1, because the truncated
         // millisecond count can be negative.
         int jitterMod2 = (now = (int) System.currentTimeMillis()) % 2;
         int jitterMod2b = now % 2 % 2;
         int jitterMod3 = now % 3 % 2;
         int jitterMod4 = now % 4 % 2;

         // Get the player's current speed in the range of 0 - 100
         int speedPercent;

         // Speed as a percentage of speedCap; for example, speed 40 with cap 200 gives 20. Above 5
         // the animation frame cycles 0, 1, 2; at 5 or below the frame holds and all jitter is
         // zeroed, so a stopped car sits still.
         if ((speedPercent = player.speed * 100 / player.speedCap) > 5)
         {
            frameIndex = (frameIndex + 1) % 3;
         }
         else
         {
            jitterMod4 = 0;
            jitterMod3 = 0;
            jitterMod2b = 0;
            jitterMod2 = 0;
         }

         // A moving car with lives left also adds camShift and lateralTarget to its position;
         // otherwise only the jitter is added.
         if ((player.motionState != 0) && (speedPercent > 5))
         {
            // Draw the player's sprite
            playerSprite.drawTile(GameBase.graphics, leanAnim, frameIndex, 88 + jitterMod2b + Entity.shakeOffset, 251 + jitterMod2b + Entity.lateralTarget, leanFlags);

            playerSprite.drawTile(GameBase.graphics, leanAnim + 1, frameIndex, 88 + jitterMod3 + Entity.shakeOffset, 251 + jitterMod4 + Entity.lateralTarget, leanFlags);
         }
         else
         {
            playerSprite.drawTile(GameBase.graphics, leanAnim, frameIndex, 88 + jitterMod2, 251 + jitterMod2b, leanFlags);
            playerSprite.drawTile(GameBase.graphics, leanAnim + 1, frameIndex, 88 + jitterMod3, 251 + jitterMod4, leanFlags);
         }

         // Centres the rotateBufferWidth by bufferHeight RGB block on x 88 and y 220, with a small
         // jitter added.
         int drawX = 88 - (rotateBufferWidth >> 1);
         int drawY = 220 - (bufferHeight >> 1);
         rotateBuffer(Entity.turnRate);
         drawRgbBlock(rotatedPixels, 0, rotateBufferWidth, drawX + jitterMod2b, drawY + jitterMod2, rotateBufferWidth, bufferHeight, true);
      }

      int hudMask = 63;

      // Bit 0x20 of hudRedrawBits enables the speed digits further down, and it is cleared again
      // before this method returns.
      hudRedrawBits |= 0x20;
      hudRedrawBits |= 0x8;

      if (needsReset)
      {
         hudMask = 127;
         GameBase.graphics.setColor(backgroundColor);
         fillClipped(0, 0, 176, 0);
         GameBase.graphics.setColor(floorFillColor);
         fillClipped(0, floorY, 176, 220 - floorY);
         hudRedrawBits |= 0xffffffff;
      }

      activeUnit.drawTileFlipped(GameBase.graphics, 0, 0, 0);

      // Draw the text interface

      fonts[1].setPalette(0);

      if (mode != 2 && mode != 3)
      {
         drawLocalizedText(26, 1, 35, 10, 20);
      }

      fonts[0].setPalette(0);

      drawLocalizedText(24, 0, 1, 59, 20);
      drawLocalizedText(25, 0, 1, 69, 20);

      // raceSelection[1] values 0 to 8 select text id 29 plus that value; any other value draws no
      // label.
      switch (raceSelection[1])
      {
         case 0:
         {
            fonts[1].setPalette(0);
            drawLocalizedText(29, 1, 86, 2, 20);
            break;
         }

         case 1:
         {
            fonts[1].setPalette(0);
            drawLocalizedText(30, 1, 86, 2, 20);
            break;
         }

         case 2:
         {
            fonts[1].setPalette(0);
            drawLocalizedText(31, 1, 86, 2, 20);
            break;
         }

         case 3:
         {
            fonts[1].setPalette(0);
            drawLocalizedText(32, 1, 86, 2, 20);
            break;
         }

         case 4:
         {
            fonts[1].setPalette(0);
            drawLocalizedText(33, 1, 86, 2, 20);
            break;
         }

         case 5:
         {
            fonts[1].setPalette(0);
            drawLocalizedText(34, 1, 86, 2, 20);
            break;
         }

         case 6:
         {
            fonts[1].setPalette(0);
            drawLocalizedText(35, 1, 86, 2, 20);
            break;
         }

         case 7:
         {
            fonts[1].setPalette(0);
            drawLocalizedText(36, 1, 86, 2, 20);
            break;
         }

         case 8:
         {
            fonts[1].setPalette(0);
            drawLocalizedText(37, 1, 86, 2, 20);
            break;
         }

         default:
            break;
      }

      if (messageId != 0)
      {
         drawHeader(messageId);
      }

      if (messageEndTime - System.currentTimeMillis() < 0L)
      {
         messageId = 0;
      }

      // For example, bestLapTime 75000 against a par of 70000 gives 5 whole seconds and
      // currentLevel 6. Beating par gives 1, and 13 or more seconds behind gives 14.
      if (mode == 3)
      {
         // Seconds behind the reference time, clamped to 0 - 13
         int parTime = bestLapTimes[Entity.toIndex(raceSelection[1])];
         int secondsBehind;

         if ((secondsBehind = (bestLapTime - parTime) / 1000) < 0)
         {
            secondsBehind = 0;
         }
         else if (secondsBehind > 13)
         {
            secondsBehind = 13;
         }

         currentLevel = secondsBehind + 1;
      }

      fonts[0].setPalette(0);

      // Draw the time
      drawText(formatTime(bestLapTime), 0, 30, 70, 20);

      int shownLapTime;

      // Before the first lap there is no entry in lapTimes to show, so the lap time reads zero.
      if (player.lapCount == 0)
      {
         shownLapTime = 0;
      }
      else
      {
         shownLapTime = lapTimes[player.lapCount];
      }

      drawText(formatTime(shownLapTime), 0, 30, 60, 20);

      int shownLap;

      // Shows the lap clamped to 1 through lapLimit; for example, lapCount 4 with lapLimit 3 shows
      // 3.
      if ((shownLap = player.lapCount) == 0)
      {
         shownLap = 1;
      }
      else if (player.lapCount > lapLimit)
      {
         shownLap = lapLimit;
      }

      fonts[1].setPalette(0);
      drawLocalizedText(28, 1, 51, 34, 20);

      drawNumber(GameBase.graphics, 1, shownLap, 33, 35, 0);

      // lapThreeSoundPending is cleared here, so the sound does not repeat on later frames.
      if (shownLap == 3 && lapThreeSoundPending)
      {
         playSound(9);
         lapThreeSoundPending = false;
      }

      drawNumber(GameBase.graphics, 0, lapLimit, 38, 48, 0);

      // Draw the map in the top right corner of the UI
      clipToRect(105, 15, 91, 39);

      // Two traces start from the minimap centre at 150, 34. The first goes forward from the
      // player's segment and follows branches; the second goes backward from the segment before it
      // and does not follow branches.
      traceTrack(150, 34, 512, player.segment, 105, 15, 241, 54, true, true);

      traceTrack(150, 34, 1536, player.segment - 1, 105, 15, 241, 54, true, false);

      // Now draw the markers queued while tracing
      int queueLen;

      // Finds the end of the markers that the traces queued, so the player's marker can be
      // appended after them.
      for (queueLen = 0; drawQueue[queueLen][0] != 0; queueLen++)
      {
      }

      drawQueue[queueLen][0] = 3;
      drawQueue[queueLen][1] = 150;
      drawQueue[queueLen][2] = 34;

      queueLen++;

      // Each row is drawn and then zeroed, so the queue is empty again for the next frame.
      for (int q = 0; q < queueLen; q++)
      {
         switch (drawQueue[q][0])
         {
            case 1:
            {
               int drawnX = drawQueue[q][1];
               int drawnY = drawQueue[q][2];
               GameBase.graphics.setColor(1579184);

               drawClippedLine(drawnX - 2, drawnY, drawnX + 2, drawnY);
               drawClippedLine(drawnX - 2, drawnY + 1, drawnX + 2, drawnY + 1);
               break;
            }

            case 2:
            {
               int drawnX = drawQueue[q][1];
               int drawnY = drawQueue[q][2];
               GameBase.graphics.setColor(16759296);

               // Kinds 2 and 3 are filled 6 by 6 dots with a dark outline and differ only in fill
               // colour.
               GameBase.fillArc(drawnX - 2, drawnY - 2, 6, 6, 0, 360);

               GameBase.graphics.setColor(0);

               GameBase.drawArc(drawnX - 2, drawnY - 2, 5, 5, 0, 360);
               break;
            }

            case 3:
            {
               int drawnX = drawQueue[q][1];
               int drawnY = drawQueue[q][2];
               GameBase.graphics.setColor(39679);

               GameBase.fillArc(drawnX - 2, drawnY - 2, 6, 6, 0, 360);

               GameBase.graphics.setColor(0);

               GameBase.drawArc(drawnX - 2, drawnY - 2, 5, 5, 0, 360);
               break;
            }

            default:
               break;
         }
         drawQueue[q][0] = 0;
         drawQueue[q][1] = 0;
         drawQueue[q][2] = 0;
      }

      resetClip();

      for (int ai = 0; ai < actors.length; ai++)
      {
         // Only the actor of type 0 shows its place; places of 10 and above are drawn further left
         // to fit two digits.
         int place = actors[ai].raceIndex + 1;

         if (mode != 2 && mode != 3 && actors[ai].type == 0 && mode != 2 && mode != 3)
         {
            // Race position at the top left
            if (place < 10)
            {
               drawNumber(GameBase.graphics, 1, place, 17, 11, 0);
            }
            else
            {
               drawNumber(GameBase.graphics, 1, place, 12, 10, 0);
            }
         }
      }

      if (mode != 2 && mode != 3)
      {
         drawNumber(GameBase.graphics, 0, 14, 16, 24, 0);
      }

      if ((hudRedrawBits & 0x20) != 0 && (hudMask & 0x60) != 0)
      {
         // Draw the speed, three digits from right to left
         int speedDigits = toDisplaySpeed(player.speed);
         int speedY = 220 - (GameBase.abs(scores[1]) + GameBase.abs(scores[3])) - 10 + 1;
         int speedX = GameBase.abs(scores[0]) + GameBase.abs(scores[2]) - 12 + 150;

         speedY++;
         for (int i7 = 0; i7 < 3; i7++)
         {
            int speedDigit = speedDigits % 10;

            drawNumber(GameBase.graphics, 0, speedDigit, speedX, speedY, 0);

            speedX -= 10;
            speedDigits /= 10;
         }
      }

      // Speed dial needle
      needleTarget = GameBase.fromFixed(GameBase.fixedDiv(revDialValue, 77824000) * 12);

      // The needle angle comes from needlePosition (0 to 10) as (needlePosition - 1) * 10, so 0 gives
      // toAngle(-10). The needle is 46 pixels long, pivots at 160, 210, and is drawn once in black
      // and once in red one pixel to the left.
      int needleAngle = GameBase.toAngle((needlePosition - 1) * 10);
      int needleDx = GameBase.fromFixed(46 * GameBase.cos(needleAngle));
      int needleDy = GameBase.fromFixed(46 * GameBase.sin(needleAngle));

      GameBase.graphics.setColor(0);

      GameBase.graphics.drawLine(160 - needleDx, 210 - needleDy, 160, 210);

      GameBase.graphics.setColor(16711680);

      GameBase.graphics.drawLine(159 - needleDx, 210 - needleDy, 159, 210);

      // Move the needle one step towards its target
      if (needleTarget < needlePosition)
      {
         needlePosition--;

         if (needlePosition < 0)
         {
            needlePosition = 0;
         }
      }
      else if (needleTarget > needlePosition)
      {
         needlePosition++;
         if (needlePosition > 10)
         {
            needlePosition = 10;
         }
      }

      drawLocalizedText(83, 0, 152, 211, 0);

      // Gear 1 is drawn at x 171 and other gears at x 167.
      if (Entity.gearIndex == 1)
      {
         drawNumber(GameBase.graphics, 1, Entity.gearIndex, 171, 201, 0);
      }
      else
      {
         drawNumber(GameBase.graphics, 1, Entity.gearIndex, 167, 201, 0);
      }

      hudRedrawBits &= ~0x20;

      clipToRect(0, 0, 176, 220);

      // The status line is skipped once the race is over or while in state 56.
      if (!isOver && currentState != 56)
      {
         drawStatusLine(2);
      }

   } // end paintScreen

   //----------------------------------------------------
   private static void traceTrack(int traceX, int traceY, int angle, int startSeg, int boxLeft, int boxTop, int boxRight, int boxBottom, boolean followBranches, boolean traceForward)
   {
     // segOffset is the segment offset from startSeg; it moves by 2 per outer step, so each 4-pixel
     // stroke stands for two segments.
     int segOffset = 0;
     int queueIndex = 0;
     int pendingMarkers = 0;

     boolean continueTrace = true;

     // New markers are appended after any already queued, which lets the recursive branch traces
     // add to the same list.
     for (; drawQueue[queueIndex][0] != 0; queueIndex++)
     {
     }

     GameBase.graphics.setColor(15329769);

     while (continueTrace)
     {
        boolean rivalQueued = false;
        int strokeStep = 0;

        // Visits two segments per stroke: offsets 0 and 1 going forward, or 0 and -1 going
        // backward, since strokeStep stops once its magnitude reaches 2.
        while (GameBase.abs(strokeStep) < 2)
        {
           int segIndex;

           // Java's % keeps the sign, so negative results are shifted up; for example, segment -1
           // with segmentCount 100 becomes 99.
           if ((segIndex = (startSeg + segOffset + strokeStep) % segmentCount) < 0)
           {
              segIndex += segmentCount;
           }

           // The marker is queued with only its kind; its coordinates are filled in once this
           // stroke's end point is known.
           if (segIndex == 0)
           {
              // Starting line marker
              drawQueue[queueIndex + pendingMarkers][0] = 1;

              pendingMarkers++;
           }

           for (int l = 0; l < actors.length; l++)
           {
              // rivalQueued resets for each stroke, so at most one type-1 actor marker is queued per
              // stroke, however many actors share the segments.
              if (actors[l].segment == segIndex && actors[l].type == 1 && !rivalQueued)
              {
                 rivalQueued = true;
                 drawQueue[queueIndex + pendingMarkers][0] = 2;
                 pendingMarkers++;
              }
           }

           if (traceForward)
           {
              angle += segmentCurves[segIndex];

              strokeStep++;
           }
           else
           {
              angle -= segmentCurves[segIndex];
              strokeStep--;
           }

           // Follow the branches that leave from this segment
           for (int g = 0; g < branchCount; g++)
           {
              // Only the top-level trace (path true) follows branches, and the recursive calls
              // pass false, so branches never branch again. Each branch is traced both forward and
              // backward, offset by ±512 from the current heading.
              if (trackBranches[g][0] == segIndex && followBranches)
              {
                 int branchTurn = traceForward ? -512 : 512;

                 if ((g % 2) == 0)
                 {
                    traceTrack(traceX, traceY, angle + branchTurn, trackBranches[g][1], boxLeft, boxTop, boxRight, boxBottom, false, true);
                    traceTrack(traceX, traceY, angle - branchTurn, trackBranches[g][1] - 1, boxLeft, boxTop, boxRight, boxBottom, false, false);
                 }
                 else
                 {
                    traceTrack(traceX, traceY, angle - branchTurn, trackBranches[g][1], boxLeft, boxTop, boxRight, boxBottom, false, true);
                    traceTrack(traceX, traceY, angle + branchTurn, trackBranches[g][1] - 1, boxLeft, boxTop, boxRight, boxBottom, false, false);
                 }
              }
           }
        }

        // Steps 4 pixels along the heading; y is subtracted because screen y grows downward.
        int nextX = traceX + GameBase.fromFixed(4 * GameBase.cos(angle));
        int nextY = traceY - GameBase.fromFixed(4 * GameBase.sin(angle));

        // Draw track outline
        drawClippedLine(traceX, traceY - 1, nextX, nextY - 1);
        drawClippedLine(traceX, traceY, nextX, nextY);
        drawClippedLine(traceX, traceY + 1, nextX, nextY + 1);
        drawClippedLine(traceX + 1, traceY, nextX + 1, nextY);

        // Give the queued markers their position
        while (pendingMarkers > 0)
        {
           drawQueue[queueIndex][1] = nextX;
           drawQueue[queueIndex][2] = nextY;
           pendingMarkers--;
           queueIndex++;
        }

        // Stop once the trace leaves the clip box
        if (nextX < boxLeft || nextX > boxRight || nextY < boxTop || nextY > boxBottom)
        {
           continueTrace = false;
        }

        traceX = nextX;
        traceY = nextY;

        if (traceForward)
        {
           segOffset = segOffset + 2;
        }
        else
        {
           segOffset = segOffset - 2;
        }
     }
   }

   //----------------------------------------------------
   private static void updateSpeed()
   {
      // revDialValue is the base of 8192000 plus an amount clamped to between 0 and 77824000 - 8192000.
      revDialValue = 8192000;

      int lowerGearSpeed = player.gearSpeeds[Entity.gearIndex - 1];
      int upperGearSpeed = player.gearSpeeds[Entity.gearIndex];
      // Interpolates within the current gear. For example, gear speeds 100 and 200 at speed 150
      // give 65536000 / 100 = 655360, times 50, which is 32768000, so revDialValue becomes 40960000.
      // gearIndex must be at least 1, and the two gear speeds must differ, or the division fails.
      int dialAmount = (player.speed - lowerGearSpeed) * ((73728000 - 8192000) / (upperGearSpeed - lowerGearSpeed));

      if (slowDownActive)
      {
         // When inputFlag is set, the amount is taken against the top gear's speed over the full
         // range instead.
         int top = player.gearSpeeds[Entity.maxGear];
         dialAmount = (int) ((long) player.speed * (77824000 - 8192000) / top);
         if (Entity.shiftFlag > 0)
         {
            // boostTicks scales the amount by (20 + ticks) / 30, so 1 gives 21/30. The counter
            // advances on each call and returns to 0 once it exceeds 10.
            dialAmount = dialAmount * (20 + Entity.shiftFlag) / 30;
            if (++Entity.shiftFlag > 10)
            {
               Entity.shiftFlag = 0;
            }
         }
      }

      if (dialAmount > 77824000 - 8192000)
      {
         dialAmount = 77824000 - 8192000;
      }
      else if (dialAmount < 0)
      {
         dialAmount = 0;
      }

      revDialValue = revDialValue + dialAmount;

      if (!slowDownActive)
      {
         // Adds 0 to 3 from the frame counter, so the needle target flickers slightly when
         // inputFlag is off.
         revDialValue += bonusRound & 3;
      }
   }

   //----------------------------------------------------
   private static void initFlags()
   {
      // Alternating entries 0 to 13, with even indices 1 and odd indices 0; trackUnlocked has only the
      // first three entries set to 1.
      bikeUnlocked[1] = 0;
      bikeUnlocked[0] = 1;
      bikeUnlocked[3] = 0;
      bikeUnlocked[2] = 1;
      bikeUnlocked[4] = 1;
      bikeUnlocked[5] = 0;
      bikeUnlocked[6] = 1;
      bikeUnlocked[7] = 0;
      bikeUnlocked[9] = 0;
      bikeUnlocked[8] = 1;
      bikeUnlocked[10] = 1;
      bikeUnlocked[11] = 0;
      bikeUnlocked[13] = 0;
      bikeUnlocked[12] = 1;
      trackUnlocked[0] = 1;
      trackUnlocked[1] = 1;
      trackUnlocked[2] = 1;
      trackUnlocked[3] = 0;
      trackUnlocked[4] = 0;
      trackUnlocked[5] = 0;
      trackUnlocked[6] = 0;
      trackUnlocked[7] = 0;
      trackUnlocked[8] = 0;

      flagB = 0;
   }

   //----------------------------------------------------
   private static void initLapTimes()
   {
      // Nine par times in milliseconds, indexed through Entity.toIndex; for example, 65060 shows
      // as 01:05.06.
      bestLapTimes[4] = 65060;
      bestLapTimes[1] = 58320;
      bestLapTimes[0] = 70000;
      bestLapTimes[7] = 72000;
      bestLapTimes[6] = 62000;
      bestLapTimes[5] = 67140;
      bestLapTimes[8] = 71080;
      bestLapTimes[3] = 67250;
      bestLapTimes[2] = 60260;
   }

   //----------------------------------------------------
   // Formats milliseconds as mm:ss.hh
   private static String formatTime(int time)
   {
      StringBuffer buffer = new StringBuffer();

      // For example, 65060 gives minutes 1 as "01", seconds 5 as "05" and hundredths 6 as "06", so
      // "01:05.06". Minutes of 100 or more print as three digits.
      int minutes = time / 1000 / 60;

      if (minutes < 10)
      {
         buffer.append("0");
      }

      buffer.append(Integer.toString(minutes));
      buffer.append(":");

      int seconds = time / 1000 % 60;

      if (seconds < 10)
      {
         buffer.append("0");
      }

      buffer.append(Integer.toString(seconds));
      buffer.append(".");
      int ms = time % 1000;
      ms = ms / 10;

      if (ms < 10)
      {
         buffer.append("0");
      }

      buffer.append(Integer.toString(ms));

      return buffer.toString();
   }

   //----------------------------------------------------
   private static void paintAbout()
   {
      if (needsReset)
      {
         // Starts the text at y 260, below the 20 to 180 clip band, so it scrolls in from the
         // bottom.
         aboutTextY = 260;
         needsReset = false;
      }

      // Back button
      if (GameBase.wasKeyPressed(19))
      {
         changeState(14); // Go back to main menu
         // Dropping the text makes it rebuild the next time this screen is shown.
         aboutText = null;
      }

      clipToRect(0, 0, 176, 220);

      GameBase.graphics.setColor(0);
      fillClipped(0, 0, 176, 220);
      drawTopBar();
      drawTitle(5);

      drawBackground(0);

      // Build the scrolling text
      if (aboutText == null)
      {
         // Put the game version in place of the x.x.x marker
         String versionStr;

         // Reads the MIDlet-Version application property and shows "NULL" when it is absent.
         if ((versionStr = GloftMORA.instance.getAppProperty("MIDlet-Version")) == null)
         {
            versionStr = "NULL";
         }

         String mainStr = GameBase.getText(134);
         int pos;
         // The five-character placeholder is replaced only when it is found after position 0; a
         // match at position 0 is left in place.
         if ((pos = mainStr.indexOf("x.x.x")) <= 0)
         {
            pos = mainStr.indexOf("X.X.X");
         }

         if (pos > 0)
         {
            mainStr = mainStr.substring(0, pos) + versionStr + mainStr.substring(pos + 5, mainStr.length());
         }

         aboutText = mainStr + "\n\n" + GameBase.getText(135);

         // aboutLineStarts receives the line offsets, and the count of lines is returned.
         aboutLineStarts = new short[aboutText.length() + 2];
         aboutLineCount = Clock.splitLines(aboutText, 0, aboutText.length(), '\n', aboutLineStarts);

         // This is the height of a line of text
         aboutLineHeight = fonts[0].map.charHeight + fonts[0].map.lineSpacing;
      }

      sprites[23].drawTileAt(GameBase.graphics, 5, 0, 0, 0);

      clipToRect(0, 20, 176, 160);
      fonts[0].setPalette(1);

      // First and last visible lines
      int firstLine;
      if ((firstLine = (20 - aboutTextY) / aboutLineHeight) < 0)
      {
         firstLine = 0;
      }

      int lastLine = firstLine + 160 / aboutLineHeight + 1;

      fonts[0].map.drawWrapped(GameBase.graphics, aboutText, aboutTextX, aboutTextY + firstLine * aboutLineHeight, firstLine, lastLine, aboutLineStarts, aboutLineCount, 20);

      clipToRect(0, 0, 176, 220);

      drawStatusLine(1);
      clipToRect(0, 0, 176, 220);

      drawStatusLine(1);

      // Scroll up
      aboutTextY -= 2;

      if (GameBase.isKeyHeld(2))
      {
         aboutTextY -= 10;
      }

      if (GameBase.isKeyHeld(1) && aboutTextY < 180)
      {
         aboutTextY += 10;
      }

      // Once the text has scrolled far enough, the screen returns to state 14 on its own.
      if (aboutTextY <= -3000)
      {
         changeState(14);
         aboutText = null;
      }

   } // End paintAbout()

   //----------------------------------------------------
   private static void resetKeys()
   {
      // Clears the first three key states, the settings flag and the cheat-entry progress.
      raceSelection[1] = 0;
      raceSelection[0] = 0;
      raceSelection[2] = 0;
      useKmh = false;

      cheatIndex = 0;
      cheatModeOn = false;
   }

   //----------------------------------------------------
   private static void enterState(int menuRow)
   {
      // Clears the first ten selections and dirty marks, empties the history, moves to the given
      // menuTable row, enables accept and clears the keys. selectedIndex and dirtyFlags need at least
      // 10 slots.
      for (int i = 0; i < 10; ++i)
      {
         selectedIndex[i] = 0;
         dirtyFlags[i] = false;
      }

      menuHistoryDepth = 0;
      currentMenuRow = menuRow;
      acceptKeyEnabled = true;

      GameBase.clearKeys();
   }

   //----------------------------------------------------
   private static void navigateState(int optionIndex, boolean remember)
   {
      int targetRow;

      // The link for option optionIndex sits in column optionIndex + 3 of the current row, and a
      // link of -1 means going back.
      if ((targetRow = menuTable[currentMenuRow][optionIndex + 3]) == -1)
      {
         goBackState();
      }
      else
      {
         int targetState = menuTable[targetRow][0];

         // With remember true, the current row is pushed and the state changes through
         // changeState. With false, the row is written at the top without raising the depth, so
         // going back skips it and the next push overwrites it.
         if (remember)
         {
            // Record history entry
            menuHistory[menuHistoryDepth] = currentMenuRow;
            changeState(targetState);
            currentMenuRow = targetRow;
            ++menuHistoryDepth;
         }
         else
         {
            menuHistory[menuHistoryDepth] = currentMenuRow;

            setStateQuiet(targetState);
            currentMenuRow = targetRow;
         }
      }
   }

   //----------------------------------------------------
   private static void goBackState()
   {
      if (menuHistoryDepth > 0)
      {
         --menuHistoryDepth;

         currentMenuRow = menuHistory[menuHistoryDepth];

         // Restores the top selection from difficultyLevel when returning to the previous row.
         selectedIndex[0] = difficultyLevel;

         acceptKeyEnabled = true;

         changeState(menuTable[currentMenuRow][0]);

         GameBase.clearKeys();
      }
   }

   //----------------------------------------------------
   private static boolean handleMenuKeys(int selectionSlot, int menuItemCount, boolean useUpDown, boolean wrapAround)
   {
      // Returns true when accept (key 5 or 18) arrives while acceptKeyEnabled is set. Otherwise keys 1
      // and 2, or 3 and 4 when inverted is false, step the selection in selectedIndex[selectionSlot]
      // within 0 to menuItemCount - 1.
      menuStepDirection = 0;
      boolean accepted = false;

      // Accept...
      if (acceptKeyEnabled && (GameBase.isKeyPressed(5) || GameBase.isKeyPressed(18)))
      {
         accepted = true;

         // Sound 3 follows the state. Selection 2 is silent except in state 14, and state 16 is
         // always silent. State 49 needs a nonzero car flag, states 45 and 65 a nonzero babe flag,
         // and state 60 a nonzero selection; other states sound for any selection but 3.
         if (selectedIndex[0] != 2 && currentState != 16)
         {
            if (currentState == 49)
            {
               if (trackUnlocked == null || (trackUnlocked != null && trackUnlocked[selectedIndex[0]] == 0))
               {
                  if (trackUnlocked == null)
                  {
                     playSound(3);
                  }
               }
               else
               {
                  playSound(3);
               }
            }
            else if (currentState != 45 && currentState != 65)
            {
               if (currentState == 60)
               {
                  if (selectedIndex[0] != 0)
                  {
                     playSound(3);
                  }
               }
               else if (selectedIndex[0] != 3)
               {
                  playSound(3);
               }
            }
            else if (bikeUnlocked == null || (bikeUnlocked != null && bikeUnlocked[selectedIndex[0]] == 0))
            {
               if (bikeUnlocked == null)
               {
                  playSound(3);
               }
            }
            else
            {
               playSound(3);
            }
         }
         else if (currentState == 14 && selectedIndex[0] == 2)
         {
            playSound(3);
         }
      }
      else
      {
         // Sound 4 is played when moving between items
         if (GameBase.isKeyPressed(useUpDown ? 1 : 3))
         {
            playSound(4);
            menuStepDirection = -1;

            // When wrapAround is true, the ends wrap; for example, with menuItemCount 4, going back from 0
            // gives 3. When it is false, the value stays at 0.
            if (selectedIndex[selectionSlot] == 0)
            {
               // Loop around
               if (wrapAround)
               {
                  selectedIndex[selectionSlot] = menuItemCount - 1;
               }
            }
            else
            {
               selectedIndex[selectionSlot] = selectedIndex[selectionSlot] - 1;
            }

            dirtyFlags[selectionSlot] = true;
         }

         if (GameBase.isKeyPressed(useUpDown ? 2 : 4))
         {
            menuStepDirection = 1;

            if (currentState != 12)
            {
               playSound(4);
            }

            // With menuItemCount 4 and wrapAround true, going forward from 3 gives 0; otherwise the value
            // stays at 3.
            if (selectedIndex[selectionSlot] == menuItemCount - 1)
            {
               // Loop around
               if (wrapAround)
               {
                  selectedIndex[selectionSlot] = 0;
               }
            }
            else
            {
               selectedIndex[selectionSlot] = selectedIndex[selectionSlot] + 1;
            }

            dirtyFlags[selectionSlot] = true;
         }
      }

      return accepted;

   } // End handleMenuKeys()

   //----------------------------------------------------
   private static void drawBackgroundImage()
   {
      drawImageAt(backgroundImage, 0, 0, 0);
   }

   //----------------------------------------------------
   private static void drawLogo()
   {
      int w = imgLogo.getWidth();
      int h = imgLogo.getHeight();

      drawRegionAt(imgLogo, 0, 0, w, h, 0, 0, 0, 20);
   }

   //----------------------------------------------------
   private static void drawTopBar()
   {
      int w = headerImage.getWidth();
      int h = headerImage.getHeight();

      drawRegionAt(headerImage, 0, 0, w, h, 0, 176, 0, 24);
   }

   //----------------------------------------------------
   private static void drawBackground(int yOffset)
   {
      int w = panelImage.getWidth();
      int h = panelImage.getHeight();

      drawRegionAt(panelImage, 0, 0, w, h, 0, 0, yOffset, 20);
   }

   //----------------------------------------------------
   // Draws one cell of a 3x3 grid image
   private static void drawCarFrame(int index, int destX, int destY)
   {
      int w = iconImage.getWidth();
      int h = iconImage.getHeight();

      // Picks the cell in row index / 3 and column index % 3; for example, index 4 of a 90 by 90
      // image copies the 30 by 30 cell at 30, 30.
      drawRegionAt(iconImage, w / 3 * (index % 3), h / 3 * (index / 3), w / 3, h / 3, 0, destX, destY, 20);
   }

   //----------------------------------------------------
   private static void drawBottomBar()
   {
      int w = buttonImage2.getWidth();
      int h = buttonImage2.getHeight();

      // Centres the image horizontally on x 88 at y 206.
      drawRegionAt(buttonImage2, 0, 0, w, h, 0, 88 - w / 2, 206, 20);
   }

    /*
     * Draws and drives several menu-style screens on a fixed 176 by 220 canvas: a detail page with a
     * portrait, name, time value and a perspective-drawn ring, a selection page with three stat bars,
     * progress bars, status icons and banded backgrounds. All state is static and shared with
     * GameBase, and the selected entry travels through raceSelection[1] and selectedIndex[0], which choose
     * the table rows, images and text ids that get drawn. Drawing goes through the graphics handle
     * GameBase.graphics, and every narrowed clipToRect is followed by a reset to the full screen. Cursor
     * motion eases menuCursorX/menuCursorY toward menuCursorTargetX/menuCursorTargetY, which snapToPosition or setTarget set and
     * moveTowardTarget advances once per call.
     */
    public static int auxCounter;

    // Projects the 36-point orbit through a tilted perspective and draws it as a thick polyline.
    private static void drawOrbitForSelected(int ringCenterX, int ringCenterY, int ringColor, boolean depthShaded) {
        int ringPrevX = 0;
        int ringPrevY = 0;
        int ringRed = 0;
        int ringGreen = 0;
        int ringBlue = 0;
        // Rows are chosen by selectedIndex[0], which is why drawBabeDetails copies its entry there
        // before calling.
        int[][] orbitSamples = trackOutlines[selectedIndex[0]];
        // With flag set, k is split into 0xRRGGBB channels so each segment can be shaded by depth;
        // otherwise k is used unchanged as the color.
        if (depthShaded) {
            ringRed = (ringColor & 0xff0000) >> 16;
            ringGreen = (ringColor & 0xff00) >> 8;
            ringBlue = ringColor & 0xff;
        }
        // Runs 37 times over 36 samples: j2 = 36 wraps to sample 0, closing the loop, and the
        // first pass only records a start point.
        for (int j2 = 0; j2 <= 36; j2++) {
            int sampleIndex = j2 % 36;
            // trackAngle >> 4 adds a shared rotation to every sample, so the ring turns as
            // trackAngle changes between frames.
            int sampleAngle = (GameBase.trackAngle >> 4) + orbitSamples[0][sampleIndex];
            // Radius and height shrink to two thirds with truncation, e.g. 300 becomes 200 and 301
            // also becomes 200.
            int sampleRadius = orbitSamples[1][sampleIndex] * 2 / 3 / 1;
            int sampleHeight = orbitSamples[2][sampleIndex] * 2 / 3 / 1;
            // The sample is split into a sideways offset sideOffset and a depth sampleDepth through sin and cos of
            // its angle.
            int sideOffset = GameBase.fixedMul(sampleRadius, GameBase.sin(sampleAngle));
            int sampleDepth = GameBase.fixedMul(sampleRadius, GameBase.cos(sampleAngle));
            // Tilts the ring by the fixed angle 381 through sin and cos, and j5 is the tilted
            // height divided by the tilted depth.
            int j4 = GameBase.combine(GameBase.fixedMul(sampleHeight, GameBase.cos(381)), GameBase.fixedMul(sampleDepth, GameBase.sin(381)));
            int k4 = GameBase.fixedMul(j4, GameBase.sin(381));
            int l4 = GameBase.fixedMul(sampleDepth, GameBase.cos(381));
            int j5 = GameBase.fixedDiv(k4, l4);
            // k5 falls as depth grows, and scaling both offsets by it gives the perspective shrink
            // before conversion to pixels.
            int k5 = GameBase.fixedDiv(1359872, sampleDepth);
            if (sampleDepth == 0) {
                sampleDepth = 2048;
            }
            int l5 = GameBase.fixedDiv(GameBase.fixedMul(sideOffset, 950272), k5);
            int i6 = GameBase.fixedDiv(GameBase.fixedMul(j5, 950272), k5);
            int ringPointX = ringCenterX + GameBase.fromFixed(l5);
            // Screen y grows downward, so the projected height is subtracted from the centre j
            // while the sideways offset is added to i.
            int ringPointY = ringCenterY - GameBase.fromFixed(i6);
            if (j2 > 0) {
                if (depthShaded) {
                    // Depth picks a shade factor between 2048 and 4096 through lerp; each channel
                    // is multiplied by it and converted with toPixels, so the brightness of a
                    // segment follows its depth.
                    int l6 = GameBase.fixedDiv(sampleDepth, 950272);
                    int shadeFactor = lerp(2048, 4096, l6);
                    GameBase.setRgbColor(GameBase.fromFixed(ringRed * shadeFactor), GameBase.fromFixed(ringGreen * shadeFactor), GameBase.fromFixed(ringBlue * shadeFactor));
                } else {
                    GameBase.setColor(ringColor);
                }
                // Four copies shifted one pixel up, none, down and right thicken each segment to
                // roughly three pixels.
                drawClippedLine(ringPrevX, ringPrevY - 1, ringPointX, ringPointY - 1);
                drawClippedLine(ringPrevX, ringPrevY, ringPointX, ringPointY);
                drawClippedLine(ringPrevX, ringPrevY + 1, ringPointX, ringPointY + 1);
                drawClippedLine(ringPrevX + 1, ringPrevY, ringPointX + 1, ringPointY);
            }
            // The end point becomes the start of the next segment.
            ringPrevX = ringPointX;
            ringPrevY = ringPointY;
        }
    }

    /**
     * Same tilted, perspective ring as drawOrbitForSelected, but samples come from
     * trackOutlines[activeSlot]; the extra / 1 changes nothing, so equal inputs give equal points.
     */
    private static void drawOrbitForCurrent(int ringCenterX, int ringCenterY, int ringColor, boolean depthShaded) {
        int ringPrevX = 0;
        int ringPrevY = 0;
        int ringRed = 0;
        int ringGreen = 0;
        int ringBlue = 0;
        int[][] orbitSamples = trackOutlines[activeSlot];
        if (depthShaded) {
            ringRed = (ringColor & 0xff0000) >> 16;
            ringGreen = (ringColor & 0xff00) >> 8;
            ringBlue = ringColor & 0xff;
        }
        for (int j2 = 0; j2 <= 36; j2++) {
            int sampleIndex = j2 % 36;
            int sampleAngle = (GameBase.trackAngle >> 4) + orbitSamples[0][sampleIndex];
            int sampleRadius = orbitSamples[1][sampleIndex] / 1 * 2 / 3;
            int sampleHeight = orbitSamples[2][sampleIndex] / 1 * 2 / 3;
            int sideOffset = GameBase.fixedMul(sampleRadius, GameBase.sin(sampleAngle));
            int sampleDepth = GameBase.fixedMul(sampleRadius, GameBase.cos(sampleAngle));
            int j4 = GameBase.combine(GameBase.fixedMul(sampleHeight, GameBase.cos(381)), GameBase.fixedMul(sampleDepth, GameBase.sin(381)));
            int k4 = GameBase.fixedMul(j4, GameBase.sin(381));
            int l4 = GameBase.fixedMul(sampleDepth, GameBase.cos(381));
            int j5 = GameBase.fixedDiv(k4, l4);
            int k5 = GameBase.fixedDiv(1359872, sampleDepth);
            if (sampleDepth == 0) {
                sampleDepth = 2048;
            }
            int l5 = GameBase.fixedDiv(GameBase.fixedMul(sideOffset, 950272), k5);
            int i6 = GameBase.fixedDiv(GameBase.fixedMul(j5, 950272), k5);
            int ringPointX = ringCenterX + GameBase.fromFixed(l5);
            int ringPointY = ringCenterY - GameBase.fromFixed(i6);
            if (j2 > 0) {
                if (depthShaded) {
                    int l6 = GameBase.fixedDiv(sampleDepth, 950272);
                    int shadeFactor = lerp(2048, 4096, l6);
                    GameBase.setRgbColor(GameBase.fromFixed(ringRed * shadeFactor), GameBase.fromFixed(ringGreen * shadeFactor), GameBase.fromFixed(ringBlue * shadeFactor));
                } else {
                    GameBase.setColor(ringColor);
                }
                drawClippedLine(ringPrevX, ringPrevY - 1, ringPointX, ringPointY - 1);
                drawClippedLine(ringPrevX, ringPrevY, ringPointX, ringPointY);
                drawClippedLine(ringPrevX, ringPrevY + 1, ringPointX, ringPointY + 1);
                drawClippedLine(ringPrevX + 1, ringPrevY, ringPointX + 1, ringPointY);
            }
            ringPrevX = ringPointX;
            ringPrevY = ringPointY;
        }
    }

    /**
     * Clears the whole screen with color value 0 through setColorValue, then draws the header on
     * top.
     */
    private static void resetScreen() {
        GameBase.setColor(0);
        fillClipped(0, 0, 176, 220);
        drawBackgroundImage();
    }

    /**
     * Sets frame 1 on fonts[1] before drawing text id i at (18, 20); the last argument 20
     * matches the MIDP top-left anchor sum, as 24 matches top-right and 17 top-centre elsewhere.
     */
    private static void drawTitle(int textId) {
        fonts[1].setPalette(1);
        drawLocalizedText(textId, 1, 1, 18, 20);
    }

    /**
     * Always passes true, so the icon from bit 2 is animated.
     */
    private static void drawStatusLine(int iconBits) {
        drawStatusIcons(iconBits, true);
    }

    /**
     * Bit 2 draws tile 0 of sprites[12], animated through four frames when flag is true and static
     * otherwise; bit 1 adds tile 2. For example, i = 3 draws both and i = 1 draws only tile 2.
     */
    private static void drawStatusIcons(int iconBits, boolean animate) {
        if ((iconBits & 2) == 2) {
            if (animate) {
                if (GameBase.frameCounter % 4 == 0) {
                    animFrame2 = (animFrame2 + 1) % 4;
                }
                sprites[12].drawTile(GameBase.graphics, 0, animFrame2, 0, 0, 0);
            } else {
                sprites[12].drawTileFlipped(GameBase.graphics, 0, 0, 0);
            }
        }
        if ((iconBits & 1) == 1) {
            sprites[12].drawTileFlipped(GameBase.graphics, 2, 0, 0);
        }
    }

    /**
     * Each bit selects a band of shadeStrip strips at a 14 pixel pitch, e.g. bit 8 draws 5 strips
     * at y 159, 173, 187, 201 and 215; bit 0x200 stacks 16 strips from y 0, and bit 0x80 fills the
     * area starting at y 93 in white.
     */
    private static void drawShadeBands(int bandBits) {
        if ((bandBits & 4) != 0) {
            drawShadeStrips(37, 4);
        }
        if ((bandBits & 1) != 0) {
            drawShadeStrips(37, 11);
        }
        if ((bandBits & 2) != 0) {
            drawShadeStrips(37, 13);
        }
        if ((bandBits & 0x100) != 0) {
            drawShadeStrips(62, 7);
        }
        if ((bandBits & 8) != 0) {
            drawShadeStrips(159, 5);
        }
        if ((bandBits & 0x10) != 0) {
            drawShadeStrips(171, 3);
        }
        if ((bandBits & 0x20) != 0) {
            drawShadeStrips(187, 2);
        }
        if ((bandBits & 0x40) != 0) {
            drawShadeStrips(206, 1);
        }
        if ((bandBits & 0x200) != 0) {
            drawShadeStrips(0, 16);
        }
        if ((bandBits & 0x80) != 0) {
            GameBase.graphics.setColor(0xffffff);
            fillClipped(0, 93, 176, 140);
        }
    }

    /**
     * Stacks j copies from y = i at x 0; with j of 0 or less nothing is drawn.
     */
    private static void drawShadeStrips(int stripTopY, int stripCount) {
        for (int k = 0; k < stripCount; k++) {
            drawImageAt(shadeStrip, 0, stripTopY + k * 14, 20);
        }

    }

    /**
     * Setting position and target together makes the next moveTowardTarget return false straight
     * away.
     */
    private static void snapToPosition(int snapX, int snapY) {
        menuCursorTargetX = snapX;
        menuCursorX = snapX;
        menuCursorTargetY = snapY;
        menuCursorY = snapY;
    }

    /**
     * Only the target moves, so the visible position glides there over later moveTowardTarget
     * calls.
     */
    private static void setTarget(int goalX, int goalY) {
        menuCursorTargetX = goalX;
        menuCursorTargetY = goalY;
    }

    /**
     * Each axis is eased with lerp and then nudged one more unit toward the target, so it still
     * arrives when the lerp step rounds to zero. The nudge only runs while the values differ, so
     * an exact hit is left alone. Returns true while either axis changed this call.
     */
    private static boolean moveTowardTarget() {
        boolean positionChanged = false;
        if (menuCursorX != menuCursorTargetX) {
            menuCursorX = lerp(menuCursorX, menuCursorTargetX, frameStep * 10);
            if (menuCursorX > menuCursorTargetX) {
                menuCursorX--;
            } else if (menuCursorX < menuCursorTargetX) {
                menuCursorX++;
            }
            positionChanged = true;
        }
        if (menuCursorY != menuCursorTargetY) {
            menuCursorY = lerp(menuCursorY, menuCursorTargetY, frameStep * 10);
            if (menuCursorY > menuCursorTargetY) {
                menuCursorY--;
            } else if (menuCursorY < menuCursorTargetY) {
                menuCursorY++;
            }
            positionChanged = true;
        }
        return positionChanged;
    }

    /**
     * Keys 5 or 18 flip audioOn when i is 0, stopping sound as it turns off, or flip useKmh
     * when i is 1; any other i does nothing. Returns whether a flip happened.
     */
    private static boolean handleToggle(int toggleIndex) throws Exception {
        boolean toggled = false;
        if (toggleIndex == 0) {
            if (GameBase.isKeyHeld(5) || GameBase.isKeyHeld(18)) {
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopSound();
                }
                toggled = true;
            }
        } else if (toggleIndex == 1 && (GameBase.isKeyHeld(5) || GameBase.isKeyHeld(18))) {
            useKmh = !useKmh;
            toggled = true;
        }
        return toggled;
    }

    private static void clearBlack() {
        GameBase.graphics.setColor(0);
        fillClipped(0, 0, 176, 220);
    }

    /**
     * drawBabeDetails clears the screen again itself, so this clear is repeated.
     */
    private static void redrawBabe() {
        GameBase.graphics.setColor(0);
        fillClipped(0, 0, 176, 220);
        drawBabeDetails();
    }

    private static void drawBabeDetails() {
        GameBase.graphics.setColor(0);
        fillClipped(0, 0, 176, 220);
        drawTopBar();
        drawButtonAt(88, 56);
        drawButtonAt(88, 141);
        drawBackground(62);
        // raceSelection[1] from 0 to 8 picks the portrait loaded from resource /7; other values load
        // and draw no portrait. A failed load is logged and the draw still runs with whatever the
        // field held before.
        switch (raceSelection[1]) {
            case 0: // '\0'
                try {
                    GameBase.openPack("/7");
                    babePhoto0 = loadImage(27);
                    GameBase.closePack();
                } catch (Exception exception) {
                    GameBase.log((new StringBuffer()).append("Can't load babe picture").append(exception).toString());
                }
                // Entries 0, 5, 7 and 8 put the portrait at the left edge with anchor 20; the rest
                // put it at x 176 with anchor 24.
                drawImageAt(babePhoto0, 0, 62, 20);
                break;

            case 1: // '\001'
                try {
                    GameBase.openPack("/7");
                    babePhoto1 = loadImage(34);
                    GameBase.closePack();
                } catch (Exception exception1) {
                    GameBase.log((new StringBuffer()).append("Can't load babe picture").append(exception1).toString());
                }
                drawImageAt(babePhoto1, 176, 62, 24);
                break;

            case 2: // '\002'
                try {
                    GameBase.openPack("/7");
                    babePhoto2 = loadImage(31);
                    GameBase.closePack();
                } catch (Exception exception2) {
                    GameBase.log((new StringBuffer()).append("Can't load babe picture").append(exception2).toString());
                }
                drawImageAt(babePhoto2, 176, 62, 24);
                break;

            case 3: // '\003'
                try {
                    GameBase.openPack("/7");
                    babePhoto3 = loadImage(32);
                    GameBase.closePack();
                } catch (Exception exception3) {
                    GameBase.log((new StringBuffer()).append("Can't load babe picture").append(exception3).toString());
                }
                drawImageAt(babePhoto3, 176, 62, 24);
                break;

            case 4: // '\004'
                try {
                    GameBase.openPack("/7");
                    babePhoto4 = loadImage(30);
                    GameBase.closePack();
                } catch (Exception exception4) {
                    GameBase.log((new StringBuffer()).append("Can't load babe picture").append(exception4).toString());
                }
                drawImageAt(babePhoto4, 176, 62, 24);
                break;

            case 5: // '\005'
                try {
                    GameBase.openPack("/7");
                    babePhoto5 = loadImage(26);
                    GameBase.closePack();
                } catch (Exception exception5) {
                    GameBase.log((new StringBuffer()).append("Can't load babe picture").append(exception5).toString());
                }
                drawImageAt(babePhoto5, 0, 62, 20);
                break;

            case 6: // '\006'
                try {
                    GameBase.openPack("/7");
                    babePhoto6 = loadImage(28);
                    GameBase.closePack();
                } catch (Exception exception6) {
                    GameBase.log((new StringBuffer()).append("Can't load babe picture").append(exception6).toString());
                }
                drawImageAt(babePhoto6, 176, 62, 24);
                break;

            case 7: // '\007'
                try {
                    GameBase.openPack("/7");
                    babePhoto7 = loadImage(33);
                    GameBase.closePack();
                } catch (Exception exception7) {
                    GameBase.log((new StringBuffer()).append("Can't load babe picture").append(exception7).toString());
                }
                drawImageAt(babePhoto7, 0, 62, 20);
                break;

            case 8: // '\b'
                try {
                    GameBase.openPack("/7");
                    babePhoto8 = loadImage(29);
                    GameBase.closePack();
                } catch (Exception exception8) {
                    GameBase.log((new StringBuffer()).append("Can't load babe picture").append(exception8).toString());
                }
                drawImageAt(babePhoto8, 0, 62, 20);
                break;
        }
        fonts[1].setPalette(1);
        try {
            // When stateStep is 0, /TEXT is loaded with argument 2 just for text id 4, then
            // reloaded with 0 for the rest of the page; load failures are ignored and drawing goes
            // on.
            if (stateStep == 0) {
                GameBase.loadText("/TEXT", 2);
            }
        } catch (Exception exception9) {
        }
        drawLocalizedText(4, 1, 33, 188, 20);
        try {
            GameBase.loadText("/TEXT", 0);
        } catch (Exception exception10) {
        }
        // The title id is 26 plus the entry, e.g. entry 3 draws id 29.
        switch (raceSelection[1]) {
            case 0: // '\0'
                fonts[1].setPalette(0);
                drawTitle(26);
                break;

            case 1: // '\001'
                fonts[1].setPalette(0);
                drawTitle(27);
                break;

            case 2: // '\002'
                fonts[1].setPalette(0);
                drawTitle(28);
                break;

            case 3: // '\003'
                fonts[1].setPalette(0);
                drawTitle(29);
                break;

            case 4: // '\004'
                fonts[1].setPalette(0);
                drawTitle(30);
                break;

            case 5: // '\005'
                fonts[1].setPalette(0);
                drawTitle(31);
                break;

            case 6: // '\006'
                fonts[1].setPalette(0);
                drawTitle(32);
                break;

            case 7: // '\007'
                fonts[1].setPalette(0);
                drawTitle(33);
                break;

            case 8: // '\b'
                fonts[1].setPalette(0);
                drawTitle(34);
                break;
        }
        fonts[1].setPalette(1);
        int topRingColor = 0xffffff;
        // The tile index matches the entry, but label ids 119 to 127 do not follow entry order
        // (entry 1 uses 120, entry 2 uses 125). Left-portrait entries put the text in the right
        // column at x 136, the rest at x 18.
        switch (raceSelection[1]) {
            case 0: // '\0'
                sprites[27].drawTileFlipped(GameBase.graphics, 0, 119, 65);
                drawLocalizedText(119, 1, 136, 155, 24);
                drawText(formatTime(bestLapTimes[0]), 1, 136, 135, 24);
                break;

            case 1: // '\001'
                sprites[27].drawTileFlipped(GameBase.graphics, 1, 39, 70);
                drawLocalizedText(120, 1, 18, 155, 20);
                drawText(formatTime(bestLapTimes[1]), 1, 18, 135, 20);
                break;

            case 2: // '\002'
                sprites[27].drawTileFlipped(GameBase.graphics, 2, 29, 65);
                drawLocalizedText(125, 1, 18, 155, 20);
                drawText(formatTime(bestLapTimes[2]), 1, 18, 135, 20);
                break;

            case 3: // '\003'
                sprites[27].drawTileFlipped(GameBase.graphics, 3, 29, 70);
                drawLocalizedText(122, 1, 18, 155, 20);
                drawText(formatTime(bestLapTimes[3]), 1, 18, 135, 20);
                break;

            case 4: // '\004'
                sprites[27].drawTileFlipped(GameBase.graphics, 4, 29, 65);
                drawLocalizedText(127, 1, 18, 155, 20);
                drawText(formatTime(bestLapTimes[4]), 1, 18, 135, 20);
                break;

            case 5: // '\005'
                sprites[27].drawTileFlipped(GameBase.graphics, 5, 119, 65);
                drawLocalizedText(123, 1, 136, 155, 24);
                drawText(formatTime(bestLapTimes[5]), 1, 136, 135, 24);
                break;

            case 6: // '\006'
                sprites[27].drawTileFlipped(GameBase.graphics, 6, 14, 65);
                drawLocalizedText(126, 1, 18, 155, 20);
                drawText(formatTime(bestLapTimes[6]), 1, 18, 135, 20);
                break;

            case 7: // '\007'
                sprites[27].drawTileFlipped(GameBase.graphics, 7, 119, 65);
                drawLocalizedText(124, 1, 136, 155, 24);
                drawText(formatTime(bestLapTimes[7]), 1, 136, 135, 24);
                break;

            case 8: // '\b'
                sprites[27].drawTileFlipped(GameBase.graphics, 8, 119, 65);
                drawLocalizedText(121, 1, 136, 155, 24);
                drawText(formatTime(bestLapTimes[8]), 1, 136, 135, 24);
                break;
        }
        // drawOrbitForSelected reads trackOutlines through selectedIndex[0], so without this copy the
        // ring of an earlier selection would be drawn.
        selectedIndex[0] = raceSelection[1];
        // Entries with the portrait on the right get the ring centred near x 38, the others near x
        // 128, and the labels 100 and 99 sit on the same side.
        if (raceSelection[1] == 4 || raceSelection[1] == 6 || raceSelection[1] == 3 || raceSelection[1] == 1 || raceSelection[1] == 2) {
            // Three passes: a dark copy one pixel right and lower as a shadow, a depth-shaded
            // white copy, then plain white (i) two pixels higher on top.
            drawOrbitForSelected(39, 100, 0x303030, false);
            drawOrbitForSelected(38, 94, 0xffffff, true);
            drawOrbitForSelected(38, 92, topRingColor, false);
            fonts[1].setPalette(0);
            drawLocalizedText(100, 1, 10, 145, 20);
            drawLocalizedText(99, 1, 10, 125, 20);
        } else {
            drawOrbitForSelected(129, 100, 0x303030, false);
            drawOrbitForSelected(128, 94, 0xffffff, true);
            drawOrbitForSelected(128, 92, topRingColor, false);
            fonts[1].setPalette(0);
            drawLocalizedText(100, 1, 172, 145, 24);
            drawLocalizedText(99, 1, 172, 125, 24);
        }
    }

    /**
     * k over l sets the filled fraction, e.g. k = 3, l = 4 and a 120 pixel tile give a 90 pixel
     * fill; when k is 0 or less only the frame is handled, and l is divided by only when k is
     * above 0.
     */
    private static void drawProgressBar(int barCenterX, int barY, int barValue, int barTotal, boolean withLabel) {
        TileLayer tilemanager = sprites[23];
        if (withLabel) {
            fonts[0].setPalette(1);
            drawText(loadedText, 0, 30, 190, 0);
            fonts[0].setPalette(0);
            // Must run before the width and height are read, since those come from the box it
            // writes into bounds.
            tilemanager.getFrameBounds(bounds, 12, 0, 0, 0);
            int barWidth = bounds[2] - bounds[0];
            int barHeight = bounds[3] - bounds[1];
            // Shift binds looser than minus, so this is (176 - width) / 2, centring the tile on
            // the screen.
            int barLeft = 176 - barWidth >> 1;
            GameBase.graphics.setColor(0);
            fillClipped(bounds[0], bounds[1], barWidth, barHeight);
            if (barValue > 0) {
                int fillWidth = barValue * barWidth / barTotal;
                // Clipping to the filled width shows only part of tile 12; the full-screen clip is
                // restored right after so later drawing is not cut.
                clipToRect(bounds[0] + barLeft, bounds[1] + barY, fillWidth, barHeight);
                tilemanager.drawTileAt(GameBase.graphics, 12, barLeft, barY, 0);
                clipToRect(0, 0, 176, 220);
            }
        } else {
            // Centres on i using half of anchorBounds' width, and the bar is drawn one pixel
            // higher than j.
            int barLeft = barCenterX - (anchorBounds[2] - anchorBounds[0]) / 2;
            barY--;
            tilemanager.getFrameBounds(bounds, 12, 0, 0, 0);
            int barWidth = bounds[2] - bounds[0];
            int barHeight = bounds[3] - bounds[1];
            if (barValue > 0) {
                int fillWidth = barValue * barWidth / barTotal;
                clipToRect(bounds[0] + barLeft, bounds[1] + barY, fillWidth, barHeight);
                tilemanager.drawTileAt(GameBase.graphics, 12, barLeft, barY, 0);
                clipToRect(0, 0, 176, 220);
            }
        }
    }

    private static void drawStatsScreen() {
        // Puts the cursor on entry 0 the first time after needsReset is raised.
        if (needsReset) {
            selectedIndex[0] = 0;
            needsReset = false;
        }
        // A confirmation is acted on only for entries whose flag is 1; the choice goes to
        // raceSelection[0] and, for state 45 or 65, into singleRaceBike or championshipBike before navigating on.
        if (handleMenuKeys(0, 14, false, true)
                && bikeUnlocked[selectedIndex[0]] == 1) {
            raceSelection[0] = (byte) selectedIndex[0];
            if (currentState == 45) {
                singleRaceBike = selectedIndex[0];
            } else if (currentState == 65) {
                championshipBike = selectedIndex[0];
            }
            navigateState(0, true);
        }
        // Key 19 returns to the previous state.
        if (GameBase.wasKeyPressed(19)) {
            goBackState();
        }
        GameBase.graphics.setColor(0);
        fillClipped(0, 0, 176, 220);
        drawBackground(42);
        drawTopBar();
        drawTitle(92);
        // Entries with flag 0 show only tile 2; the others also get the animated icon.
        if (bikeUnlocked[selectedIndex[0]] == 0) {
            drawStatusLine(1);
        } else {
            drawStatusLine(3);
        }
        TileLayer tilemanager = sprites[23];
        sprites[25].setPalette(bikeUnlocked[selectedIndex[0]] == 0 ? 1 : 0);
        // GameTables.CAR_TABLE holds 18 ints per entry: offset 0 is the name text id and offsets 13,
        // 14, 15 and 17 give tiles and a frame, e.g. entry 2 reads its name from values[36].
        sprites[25].drawTileFlipped(GameBase.graphics, GameTables.CAR_TABLE[selectedIndex[0] * 18 + 17], 59, 40);
        sprites[26].setPalette(bikeUnlocked[selectedIndex[0]] == 0 ? 1 : 0);
        sprites[26].drawTileFlipped(GameBase.graphics, GameTables.CAR_TABLE[selectedIndex[0] * 18 + 15], 78, 48);
        sprites[24].setPalette(bikeUnlocked[selectedIndex[0]] == 0 ? 1 : GameTables.CAR_TABLE[selectedIndex[0] * 18 + 14]);
        sprites[24].drawTileFlipped(GameBase.graphics, GameTables.CAR_TABLE[selectedIndex[0] * 18 + 13], 59, 40);
        drawButtonAt(88, 106);
        if (bikeUnlocked[selectedIndex[0]] == 0) {
            fonts[1].setPalette(2);
        } else {
            fonts[1].setPalette(0);
        }
        drawLocalizedText(GameTables.CAR_TABLE[selectedIndex[0] * 18 + 0], 1, 88, 114, 17);
        int arrowFrameCount = sprites[23].getAnimLength(2);
        if (GameBase.frameCounter % 4 == 0) {
            animFrame3 = (animFrame3 + 1) % arrowFrameCount;
        }
        fonts[1].setPalette(0);
        // The name width places two spinners 21 pixels beyond its ends, e.g. width 60 gives x 37
        // and 139, the right one mirrored by its last argument 1.
        int nameWidth = measureText(GameBase.getText(GameTables.CAR_TABLE[selectedIndex[0] * 18 + 0]), 1);
        int nameLeft = 88 - nameWidth / 2;
        int leftArrowX = nameLeft - 21;
        int nameRight = 88 + nameWidth / 2;
        int rightArrowX = nameRight + 21;
        tilemanager.drawTile(GameBase.graphics, 2, animFrame3, leftArrowX, 114, 0);
        tilemanager.drawTile(GameBase.graphics, 2, animFrame3, rightArrowX, 114, 1);
        // Leaves the sprite frames matching the entry's flag: all alternate frames when it is 0,
        // the entry's own frame otherwise.
        if (bikeUnlocked[selectedIndex[0]] == 0) {
            sprites[24].setPalette(1);
            sprites[26].setPalette(1);
            sprites[25].setPalette(1);
            fonts[1].setPalette(1);
            drawLocalizedText(35, 1, 88, 95, 17);
        } else {
            sprites[24].setPalette(GameTables.CAR_TABLE[selectedIndex[0] * 18 + 14]);
            sprites[25].setPalette(0);
            sprites[26].setPalette(0);
        }
        fonts[1].setPalette(0);
        drawLocalizedText(21, 1, 30, 137, 20);
        drawLocalizedText(22, 1, 30, 159, 20);
        drawLocalizedText(23, 1, 30, 185, 20);
        fonts[1].setPalette(0);
        // Bar width is fromFixed(fixedDiv(fixedMul(toFixed(82), stat), toFixed(7))) times
        // 7, so it always grows in 7 pixel steps.
        int barStep = 7;
        int scaledStat = GameBase.fixedMul(GameBase.toFixed(82), carRatios[selectedIndex[0]][0]);
        int barSteps = GameBase.fromFixed(GameBase.fixedDiv(scaledStat, GameBase.toFixed(7)));
        int barWidth = barSteps * barStep;
        // Each bar resets the clip, draws the empty tile 9 at full size, then clips to the width
        // and draws the filled tile 8 over it.
        clipToRect(0, 0, 176, 220);
        tilemanager.drawTileFlipped(GameBase.graphics, 9, 30, 146);
        clipToRect(30, 146, barWidth, 11);
        tilemanager.drawTileFlipped(GameBase.graphics, 8, 30, 146);
        scaledStat = GameBase.fixedMul(GameBase.toFixed(82), carRatios[selectedIndex[0]][1]);
        barSteps = GameBase.fromFixed(GameBase.fixedDiv(scaledStat, GameBase.toFixed(7)));
        barWidth = barSteps * barStep;
        clipToRect(0, 0, 176, 220);
        tilemanager.drawTileFlipped(GameBase.graphics, 9, 30, 170);
        clipToRect(30, 170, barWidth, 11);
        tilemanager.drawTileFlipped(GameBase.graphics, 8, 30, 170);
        scaledStat = GameBase.fixedMul(GameBase.toFixed(82), carRatios[selectedIndex[0]][2]);
        barSteps = GameBase.fromFixed(GameBase.fixedDiv(scaledStat, GameBase.toFixed(7)));
        barWidth = barSteps * barStep;
        clipToRect(0, 0, 176, 220);
        tilemanager.drawTileFlipped(GameBase.graphics, 9, 30, 196);
        clipToRect(30, 196, barWidth, 11);
        tilemanager.drawTileFlipped(GameBase.graphics, 8, 30, 196);
        clipToRect(0, 0, 176, 220);
        // Runs after every part of the page is drawn so the whole frame updates at once.
        GameBase.flushScreen();
    }

    /*
     * Draws and drives menu screens on a 176 by 220 display: a nine-entry selection screen, a
     * three-page info screen with a leaderboard, and a reusable two-item option menu. Helpers tile
     * images, draw mirrored button and panel halves, and lay out rows of texts. Each screen method
     * runs once per frame: it consumes the one-shot needsReset flag to zero its entry in
     * selectedIndex, reads keys through handleMenuKeys, isKeyPressed and isKeyHeld, then repaints the
     * screen. Screens share static state rather than parameters, chiefly selectedIndex, animFrame3,
     * portraitTile, activeSlot and raceSelection[1]. A confirm fills raceSelection[1] from column 2 of the
     * four-int-wide rows of GameTables.TRACK_TABLE before requestState(11, 23).
     */
    public static final int[] choiceIds = {115, 0, 1, 2};

    /**
     * Cursor positions for up to three stacked menus: [0] for the main and pause menus, [1] and
     * [2] for confirmation dialogs drawn on top.
     */
    /**
     * One selection index per menu slot; slot 0 serves the stage select and the info pages, and
     * drawOptionMenu takes its slot as a parameter.
     */
    public static int[] selectedIndex;

    public static int tickScale;

    /**
     * Runs one frame of a nine-entry selection: confirm accepts only entries whose trackUnlocked value is
     * 1, key 19 goes back, and a selection change restarts the entry's sound.
     */
    private static void drawStageSelect() throws Exception { 
        if (needsReset) { 
            selectedIndex[0] = 0; 
            needsReset = false; 
        } 
        if (handleMenuKeys(0, 9, false, true)) {
            // A confirm on an entry whose trackUnlocked value is 0 starts nothing and the frame is simply
            // drawn.
            if (trackUnlocked[selectedIndex[0]] == 1) {
                raceSelection[1] = (byte) GameTables.TRACK_TABLE[selectedIndex[0] * 4 + 2];
                requestState(11, 23);
                return;
            }
        } else if (isKeyPressed(19)) {
            // Sound must stop before the state change so the selection's sound does not keep
            // playing on the previous screen.
            stopSound();
            goBackState();
            return;
        } 
        // Restarts sound 14 + selection when tickScale is nonzero, on the very first frame, or on
        // a forced redraw; entry 3 plays sound 17.
        if ((tickScale != 0) || (frameCount == 1L) || (forceRedraw)) {
            stopSound();
            playSound(14 + selectedIndex[0]);
        } 
        int yChangeLevel = 150;
        int yChangeOpponents = 173;
        graphics.setColor(0);
        fillClipped(0, 0, 176, 220);
        drawBackground(42);
        drawTopBar();
        drawTitle(24);
        if (trackUnlocked[selectedIndex[0]] == 0) {
            drawStatusLine(1);
        } else {
            drawStatusLine(3);
        } 
        int topOrbitColor = 16777215;
        drawButtonAt(88, yChangeLevel);
        drawButtonAt(88, yChangeOpponents);
        fonts[1].setPalette(0);
        int widthText;
        int leftArrowX;
        // Column 0 of the row is the text id of the entry's name, drawn centred at the top.
        int levelEntry = GameTables.TRACK_TABLE[selectedIndex[0] * 4 + 0];
        drawLocalizedText(levelEntry, 1, 88, 45, 17);
        int arrowFrameCount = sprites[23].getAnimLength(2);
        if (frameCounter % 4 == 0) { 
            animFrame3 = (animFrame3 + 1) % arrowFrameCount; 
        } 
        // Arrows sit 15 pixels outside the text edges: a text 40 wide puts the left arrow at 88 -
        // 20 - 15 = 53 and the right one at 123.
        widthText = measureText(getText(levelEntry), 1);
        leftArrowX = 88 - widthText / 2 - 15;
        int rightArrowX = 88 + widthText / 2 + 15;
        sprites[23].drawTile(graphics, 2, animFrame3, leftArrowX, 45, 0);
        sprites[23].drawTile(graphics, 2, animFrame3, rightArrowX, 45, 1); 
        setColor(0);
        fillClipped(0, 157, 176, 34);
        fonts[1].setPalette(1);
        // Maps the selection to a car frame, a name text and its bestLapTimes value; the frame and text
        // ids do not follow the selection order, so the table must be edited case by case.
        switch (selectedIndex[0]) { 
        case 0: portraitTile = 0;
            drawCarFrame(0, 0, 155);
            drawLocalizedText(119, 1, 171, 140, 24);
            drawText(formatTime(bestLapTimes[0]), 1, 171, 125, 24);
            break; 
        case 1: portraitTile = 1;
            drawCarFrame(3, 0, 155);
            drawLocalizedText(120, 1, 171, 140, 24);
            drawText(formatTime(bestLapTimes[1]), 1, 171, 125, 24);
            break; 
        case 2: portraitTile = 2;
            drawCarFrame(2, 0, 155);
            drawLocalizedText(125, 1, 171, 140, 24);
            drawText(formatTime(bestLapTimes[2]), 1, 171, 125, 24);
            break; 
        case 3: portraitTile = 3;
            drawCarFrame(5, 0, 155);
            drawLocalizedText(122, 1, 171, 140, 24);
            drawText(formatTime(bestLapTimes[3]), 1, 171, 125, 24);
            break; 
        case 4: portraitTile = 4;
            drawCarFrame(1, 0, 155);
            drawLocalizedText(127, 1, 171, 140, 24);
            drawText(formatTime(bestLapTimes[4]), 1, 171, 125, 24);
            break; 
        case 5: portraitTile = 5;
            drawCarFrame(4, 0, 155);
            drawLocalizedText(123, 1, 171, 140, 24);
            drawText(formatTime(bestLapTimes[5]), 1, 171, 125, 24);
            break; 
        case 6: portraitTile = 6;
            drawCarFrame(7, 0, 155);
            drawLocalizedText(126, 1, 171, 140, 24);
            drawText(formatTime(bestLapTimes[6]), 1, 171, 125, 24);
            break; 
        case 7: portraitTile = 7;
            drawCarFrame(8, 0, 155);
            drawLocalizedText(124, 1, 171, 140, 24);
            drawText(formatTime(bestLapTimes[7]), 1, 171, 125, 24);
            break; 
        case 8: portraitTile = 8;
            drawCarFrame(6, 0, 155);
            drawLocalizedText(121, 1, 171, 140, 24);
            drawText(formatTime(bestLapTimes[8]), 1, 171, 125, 24);
            break; 
        default: break;
        } 
        // Centres the portrait by its own tile width: a tile 60 wide is drawn from x 58.
        sprites[27].drawTileFlipped(graphics, portraitTile, 88 - sprites[27].getFrameWidth(portraitTile) / 2, 65);
        fonts[1].setPalette(0);
        drawLocalizedText(99, 1, 5, 125, 20);
        drawLocalizedText(100, 1, 5, 140, 20);
        // Entries whose trackUnlocked value is 0 draw the banner, another text and a different color for
        // the last orbit pass.
        if (trackUnlocked[selectedIndex[0]] == 0) {
            topOrbitColor = 9803157;
            fonts[1].setPalette(1);
            drawBannerAt(0, 226);
            drawLocalizedText(35, 1, 88, 175, 17);
        } 
        // Draws the orbit three times: an offset pass in the darker color one pixel right and
        // lower, then the flagged pass, then the top pass whose color depends on trackUnlocked.
        drawOrbitForSelected(89, 90, 3158064, false);
        drawOrbitForSelected(88, 84, 16777215, true);
        drawOrbitForSelected(88, 82, topOrbitColor, false);
        flushScreen();
    } 

    
    /**
     * Runs one frame of a two-item menu stored in selectedIndex[count]; returns true on key 19
     * held (with the selection forced back to 0) or when handleMenuKeys reports a confirm.
     */
    private static boolean drawOptionMenu
        (int menuSlot, int titleTextId, int item2, int item1, boolean transition) {
        if (needsReset) {
            selectedIndex[menuSlot] = 0;
            needsReset = false;
            // The cursor starts at y 121, or 113 while currentState is 15, and then glides toward
            // its target each frame.
            int cY = 121;

            if (currentState == 15) {
                cY = 113;
            }

            snapToPosition(88, cY);

            if (transition) {
                drawShadeBands(512);
            }
        } // Reset menu selected item
        
        if (currentClip == 11) {
            stopSound();
        }

        setColor(0);
        fillClipped(0, 39, 176, 153);
        fonts[1].setPalette(0);
        drawTextAlt(getText(titleTextId), 1, 88, 49, 17);
        // Panel position comes from menuCursorX and menuCursorY, raised by 8 pixels.
        drawPanelAt(menuCursorX, menuCursorY - 8);

        // draw options menu
        if (selectedIndex[menuSlot] == 0) {
            fonts[1].setPalette(1);
        } else {
            fonts[1].setPalette(0);
        } 
        drawLocalizedText(item1, 1, 88, 113, 17);

        if (selectedIndex[menuSlot] == 1) {
            fonts[1].setPalette(1);
        } else {
            fonts[1].setPalette(0);
        } 
        drawLocalizedText(item2, 1, 88, 132, 17);
        drawStatusLine(3);
        
        // Cursor target follows the 19-pixel row spacing: selection 0 aims at y 113 and selection
        // 1 at 132, the two item rows drawn above.
        setTarget(88, 113 + selectedIndex[menuSlot] * 19 + 0);
        moveTowardTarget();
                
        if (isKeyHeld(19)) {
            selectedIndex[menuSlot] = 0;
            return true;
        }
        return handleMenuKeys(menuSlot, 2, true, true);
    } // Shows a two-item options menu
    

    private static void drawLevelNumber() {
        // Levels 1 to 3 get their own header text; 0, negatives and anything above 3 all fall to
        // header 63.
        switch (currentLevel) { 
        case 1: drawHeader(60);
            break; 
        case 2: drawHeader(61);
            break; 
        case 3: drawHeader(62);
            break; 
        default: drawHeader(63);
            break; 
        } 
        drawText(Integer.toString(currentLevel), 1, 48, 91, 3);
    } // Draws the player's current level on the screen

    
    private static void selectMetricUnits() {
        useKmh = true;
    }
    

    /**
     * Reads Clock.textWidth right after each measureRange, so whatever that call leaves there is what
     * gets summed; the trailing gap is removed afterwards, leaving n - 1 gaps for n texts.
     */
    private static void measureTextRow(int[] values, int fontIndex) {
        rowTextWidth = 0;
        for (int i = 0; i < values.length; i++) {
            String text = getText(values[i]);
            fonts[fontIndex].measureRange(text, 0, text.length());
            rowTextWidth += Clock.textWidth + 5;
        }

        rowTextWidth -= 5;
    } // Totals the widths of a row of texts, with gaps, into rowTextWidth

    
    /**
     * Centres the row when it fits; otherwise it keeps a 17-pixel margin and scrolls left by one
     * step per selected item.
     */
    private static void layoutTextRow(int[] values, int fontIndex, int menuSlot) {
        measureTextRow(values, fontIndex);
        rowScrollStep = 0;
        // A row 100 wide starts at (176 - 100) / 2 = 38.
        rowStartX = (176 - rowTextWidth) / 2;

        // 142 is the screen width minus both 17-pixel margins; a row 200 wide with 5 items gives a
        // step of (200 - 142) / 4 = 14, so item 2 starts the row at 17 - 28 = -11.
        if (rowTextWidth > 142) {
            rowScrollStep = (rowTextWidth - 176 + 34) / (values.length - 1);
            rowStartX = 17 - selectedIndex[menuSlot] * rowScrollStep;
        } 
    } 

    
    private static void drawIconRow(int[] values, int scroll, int top, int rowStep) {
        int l = values.length;
        // Keeps eight rows visible: once scroll reaches 8 the list starts at scroll - 7, so scroll
        // 10 shows from entry 3.
        int k = scroll >= 8 ? scroll - 8 + 1 : 0;
        for (int i = 0; i < l - k; i++) {
            fonts[1].setPalette(0);
            if (values[i] == 97) {
                fonts[1].setPalette(1);
                // Blinks on a 20-frame cycle, visible for frames 0 to 9 of each cycle.
                if (blinkOn && frameCount % 20L < 10L) {
                    sprites[23].drawTileAt(graphics, 32, 0, top + rowStep * i, 0);
                }
            } 
            // Anchor 24 with x 169 right-aligns each text near the right edge, one rowStep per
            // line.
            drawLocalizedText(values[k + i], 1, 169, top + rowStep * i, 24);
            fonts[1].setPalette(0);
        }
    } // Draws a right-aligned column of texts, marking entries with id 97

    
    private static void drawHighlightRow(int[] values, int selected, int top, int rowStep) {
        int l = values.length;
        // Uses the same eight-row window as drawIconRow.
        int k = selected >= 8 ? selected - 8 + 1 : 0;
        for (int i = 0; i < l - k; i++) {
            // The highlight frame on fonts[0] is switched on only for the selected row and reset
            // after it.
            fonts[0].setPalette(selected == k + i ? 1 : 0);
            drawLocalizedText(values[k + i], 0, 88, top + rowStep * i, 17);
            fonts[0].setPalette(0);
        }
    } // Draws a centred column of texts, highlighting the selected one

    private static void drawPanelAt(int x, int y) {
        drawPanelFrame(x, y, false);
    } // Paints a panel at a coordinate point

    
    /**
     * Draws the image at (x, y) with anchor set|8 and its mirrored copy (transform 2) with set|4,
     * so the two halves meet at x; flag picks vertical anchor 2 instead of 16.
     */
    private static void drawPanelFrame(int x, int y, boolean centerVertically) {
        int verticalAnchor = centerVertically ? 2 : 16;
        int Width = imgTitle.getWidth();
        int Height = imgTitle.getHeight();
        drawRegionAt(imgTitle, 0, 0, Width, Height, 0, x, y, verticalAnchor | 8);
        drawRegionAt(imgTitle, 0, 0, Width, Height, 2, x, y, verticalAnchor | 4);
    } 

    /**
     * Tiles outward from baseY along the right edge, anchored at x 176, leaving the band from
     * baseY - topGap to baseY + bottomGap empty.
     */
    private static void drawTiledColumn(int baseY, int topGap, int bottomGap) {
        int Width = tileImage.getWidth();
        int Height = tileImage.getHeight();
        int top = 0;
        int bottom = 0;

        // Keeps a tile whose top is above the screen as long as part of it shows: with height 20,
        // baseY 100 and topGap 10 the tiles sit at 90, 70, 50, 30, 10 and -10.
        while (baseY - topGap - Height * top > -Height) { 
            drawRegionAt(tileImage, 0, 0, Width, Height, 0, 176, baseY - topGap - Height * top, 24);
            top++;
        } 

        // The lower run stops once a tile would start past 220 + Height; with height 20, baseY 100
        // and bottomGap 10 it draws at 110 through 230.
        while (baseY + bottomGap + Height * bottom < 220 + Height) { 
            drawRegionAt(tileImage, 0, 0, Width, Height, 0, 176, baseY + bottomGap + Height * bottom, 24);
            bottom++;
        } 
    } // Tiles the image at the right edge above and below a gap

    
    private static void drawTileAt(int x, int y) {
        int Width = tileImage.getWidth();
        int Height = tileImage.getHeight();
        drawRegionAt(tileImage, 0, 0, Width, Height, 0, x, y, 20);
    } 

    
    private static void drawBannerAt(int x, int y) {
        int Width = bannerImage.getWidth();
        int Height = bannerImage.getHeight();
        drawRegionAt(bannerImage, 0, 0, Width, Height, 0, x, y, 20);
    } 

    
    private static void drawTileColumn() {
        int Width = tileImage.getWidth();
        int Height = tileImage.getHeight();
        int i = 0;

        // Draws 220 / Height + 1 tiles so the integer division never leaves a gap: height 30 gives
        // 8 tiles covering y 0 to 240.
        for (i = 0; i <= 220 / Height; i++) { 
            drawRegionAt(tileImage, 0, 0, Width, Height, 0, 0, i * Height, 20);
        } 
    } // Tiles the image down the left edge of the screen

    
    private static void drawLetterbox(int height) {
        // Color is set to black before both fills, so whatever color was active before is
        // replaced.
        graphics.setColor(0);
        fillClipped(0, 0, 186, height);
        fillClipped(0, 220 - height, 176, height + 10);
    } // Blacks out bands at the top and bottom edges of the screen

    
    /**
     * Draws the image right-anchored and its mirrored copy left-anchored at the same point, so x
     * is the centre of the full button.
     */
    private static void drawButtonAt(int x, int y) {
        int Width = buttonImage.getWidth();
        int Height = buttonImage.getHeight();
        drawRegionAt(buttonImage, 0, 0, Width, Height, 0, x, y, 24);
        drawRegionAt(buttonImage, 0, 0, Width, Height, 2, x, y, 20);
    } // Draws the button image and its mirrored half

    
    /**
     * Runs one frame of a three-page screen chosen by selectedIndex[0]: page 0 ranks players, page
     * 1 and page 2 show the slot's portrait and progress.
     */
    private static void updateOptionsScreen() throws Exception {

        if (needsReset) {
            selectedIndex[0] = 0; 
            needsReset = false; 
        }

        // Page 0 has no confirm action; pages 1 and 2 both load raceSelection[1] from the active
        // slot's row, and page 1 also sets mode 3 while page 2 picks bestLapTime from bestLapTimes.
        if (handleMenuKeys(0, optionsPageTextIds.length, false, true)) {
            switch (selectedIndex[0]) { 
            case 1:
                initialized = false;
                raceSelection[1] = (byte) GameTables.TRACK_TABLE[activeSlot * 4 + 2];
                mode = 3;
                requestState(11, 23);
                break;
            case 2: 
                initialized = false;
                raceSelection[1] = (byte) GameTables.TRACK_TABLE[activeSlot * 4 + 2];
                bestLapTime = bestLapTimes[Entity.toIndex(raceSelection[1])];
                requestState(11, 23);
                break;
            default: break;
            } 
        } else if (isKeyPressed(19)) {
            goBackState();
            return;
        }


        switch (selectedIndex[0]) {
        // With no score in index 0 the ranking page is skipped on the same frame: a tickScale of
        // -1 jumps to page 2, anything else to page 1.
        case 0: if (standingsPoints[0] == 0) {
                if (tickScale == -1) {
                    selectedIndex[0] = 2;
                } else {
                    selectedIndex[0] = 1;
                } 
            } else {
                graphics.setColor(0);
                fillClipped(0, 0, 176, 220);
                drawBackground(42);
                drawTopBar();
                drawTitle(1);
                drawStatusLine(1);
                int pageTextId = optionsPageTextIds[selectedIndex[0]];
                fonts[1].setPalette(0);
                drawLocalizedText(pageTextId, 1, 88, 44, 17);
                int arrowFrameCount = sprites[23].getAnimLength(2);
                if (frameCounter % 4 == 0) { 
                    animFrame3 = (animFrame3 + 1) % arrowFrameCount; 
                } 
                int wArrowText = measureText(getText(pageTextId), 1);
                int leftArrowX = 88 - (wArrowText >> 1) - 15;
                int xArrowRight = 88 + (wArrowText >> 1) + 15;
                sprites[23].drawTile(graphics, 2, animFrame3, leftArrowX, 44, 0);
                sprites[23].drawTile(graphics, 2, animFrame3, xArrowRight, 44, 1);
                // Ranks are recomputed every frame from standingsPoints.
                standingsOrder = computeRanks(standingsPoints);
                fonts[1].setPalette(1);
                drawLocalizedText(103, 1, 10, 55, 20);
                drawLocalizedText(104, 1, 132, 55, 24);
                drawLocalizedText(105, 1, 175, 55, 24);

                if (playerNames != null) {
                    int rankRowY = 70;
                    int rowSpacing = 10;
                    fonts[1].setPalette(0);
                    // Walks standingsOrder from the last index, so the last entry of standingsOrder is
                    // listed first with place playerNames.length - count = 1; rows step 10 pixels
                    // down from y 70.
                    for (int count = playerNames.length - 1; count >= 0; count--) { 
                        // The name and score of the row whose name equals player.name use the
                        // highlight frame, while the place number is always drawn plain.
                        if (playerNames[standingsOrder[count]].equals(player.name)) {
                            fonts[1].setPalette(1);
                        } 
                        drawText(playerNames[standingsOrder[count]], 1, 10, rankRowY, 20);
                        fonts[1].setPalette(0);
                        drawPlacing(playerNames.length - count, 1, 137, rankRowY, 24);
                        if (playerNames[standingsOrder[count]].equals(player.name)) {
                            fonts[1].setPalette(1);
                        } 
                        drawText(Integer.toString(standingsPoints[standingsOrder[count]]), 1, 160, rankRowY, 24);
                        fonts[1].setPalette(0);
                        rankRowY += rowSpacing;
                    } 
                } else {
                    // Without player names, shows 14 fixed label texts with a 0 in a plain column
                    // and another 0 in a highlighted column.
                    fonts[1].setPalette(0);
                    drawLocalizedText(12, 1, 10, 70, 20);
                    drawLocalizedText(11, 1, 10, 80, 20);
                    drawLocalizedText(8, 1, 10, 90, 20);
                    drawLocalizedText(7, 1, 10, 100, 20);
                    drawLocalizedText(10, 1, 10, 110, 20);
                    drawLocalizedText(9, 1, 10, 120, 20);
                    drawLocalizedText(14, 1, 10, 130, 20);
                    drawLocalizedText(13, 1, 10, 140, 20);
                    drawLocalizedText(18, 1, 10, 150, 20);
                    drawLocalizedText(17, 1, 10, 160, 20);
                    drawLocalizedText(16, 1, 10, 170, 20);
                    drawLocalizedText(15, 1, 10, 180, 20);
                    drawLocalizedText(20, 1, 10, 190, 20);
                    drawLocalizedText(19, 1, 10, 200, 20);
                    int scoreRowY = 70;
                    for (int m = 0; m < 14; m++) { 
                        drawText(Integer.toString(0), 1, 110, scoreRowY, 20);
                        scoreRowY += 10;
                    } 
                    fonts[1].setPalette(1);
                    scoreRowY = 70;
                    for (int m = 0; m < 14; m++) { 
                        drawText(Integer.toString(0), 1, 160, scoreRowY, 20);
                        scoreRowY += 10;
                    } 
                    fonts[1].setPalette(0);
                } 
            } 
            if (isKeyHeld(19)) {
                goBackState();
                return;
            } 
            break; 
        case 1: 
            {
            // Runs every frame: activeSlot follows Entity.nextAvailableIndex until dataLoaded is
            // set, and then standings are reset once and the flag cleared.
            if (!dataLoaded) { 
                activeSlot = Entity.nextAvailableIndex();
            } else {
                Entity.refreshStandings();
                dataLoaded = false;
            } 
            graphics.setColor(0);
            fillClipped(0, 0, 176, 220);
            drawBackground(42);
            drawTopBar();
            drawTitle(1);
            drawStatusLine(3);
            int pageTextId = optionsPageTextIds[selectedIndex[0]];
            fonts[1].setPalette(0);
            drawLocalizedText(pageTextId, 1, 88, 44, 17);
            int arrowFrameCount = sprites[23].getAnimLength(2);
            if (frameCounter % 4 == 0) { 
                animFrame3 = (animFrame3 + 1) % arrowFrameCount; 
            } 
            int titleWidth = measureText(getText(pageTextId), 1);
            int leftArrowX = 88 - (titleWidth >> 1) - 15;
            int rightArrowX = 88 + (titleWidth >> 1) + 15;
            sprites[23].drawTile(graphics, 2, animFrame3, leftArrowX, 44, 0);
            sprites[23].drawTile(graphics, 2, animFrame3, rightArrowX, 44, 1);
            fonts[1].setPalette(0);
            drawLocalizedText(102, 1, 88, 145, 17);
            fonts[1].setPalette(1);
            // A level of 0 shows the full count; level 5 builds "5/14" in the reused buffer,
            // cleared first so texts from earlier frames do not pile up.
            if (currentLevel == 0) {
                drawText("14/14 ", 1, 88, 155, 17);
            } else { 
                if (messageBuffer == null) {
                    messageBuffer = new StringBuffer();
                }
                messageBuffer.delete(0, messageBuffer.length());
                messageBuffer.append(Integer.toString(currentLevel));
                messageBuffer.append("/14");
                drawText(messageBuffer.toString(), 1, 88, 155, 17);
            } 
            fonts[0].setPalette(0);
            drawLocalizedText(99, 0, 20, 176, 20);
            drawLocalizedText(100, 0, 20, 187, 20);
            fonts[0].setPalette(1);

            // Same slot-to-text mapping as the stage select, but no car frame is drawn on this
            // page and the slot's value sits at the right.
            switch (activeSlot) { 
            case 0: portraitTile = 0;
                drawLocalizedText(119, 0, 158, 187, 24);
                drawText(formatTime(bestLapTimes[0]), 0, 156, 176, 24); 
                break; 
            case 1: portraitTile = 1;
                drawLocalizedText(120, 0, 158, 187, 24);
                drawText(formatTime(bestLapTimes[1]), 0, 156, 176, 24); 
                break; 
            case 2: portraitTile = 2;
                drawLocalizedText(125, 0, 158, 187, 24);
                drawText(formatTime(bestLapTimes[2]), 0, 156, 176, 24); 
                break; 
            case 3: portraitTile = 3;
                drawLocalizedText(122, 0, 158, 187, 24);
                drawText(formatTime(bestLapTimes[3]), 0, 156, 176, 24); 
                break; 
            case 4: portraitTile = 4;
                drawLocalizedText(127, 0, 158, 187, 24);
                drawText(formatTime(bestLapTimes[4]), 0, 156, 176, 24); 
                break; 
            case 5: portraitTile = 5;
                drawLocalizedText(123, 0, 158, 187, 24);
                drawText(formatTime(bestLapTimes[5]), 0, 156, 176, 24); 
                break; 
            case 6: portraitTile = 6;
                drawLocalizedText(126, 0, 158, 187, 24);
                drawText(formatTime(bestLapTimes[6]), 0, 156, 176, 24); 
                break; 
            case 7: portraitTile = 7;
                drawLocalizedText(124, 0, 158, 187, 24);
                drawText(formatTime(bestLapTimes[7]), 0, 156, 176, 24); 
                break; 
            case 8: portraitTile = 8;
                drawLocalizedText(121, 0, 158, 187, 24);
                drawText(formatTime(bestLapTimes[8]), 0, 156, 176, 24); 
                break; 
            default: break;
            } 

            int nTileWidth = sprites[27].getFrameWidth(portraitTile);
            int nTileHeight = sprites[27].getFrameHeight(portraitTile); 
            sprites[27].drawTileFlipped(graphics, portraitTile, 88 - nTileWidth / 2, 75);
            int topOrbitColor = 16777215;
            // Orbit heights follow the portrait: a tile 60 high puts the three passes at y 111,
            // 105 and 103.
            drawOrbitForCurrent(89, 68 + nTileHeight / 3 + 23, 3158064, false);
            drawOrbitForCurrent(88, 68 + nTileHeight / 3 + 17, 16777215, true);
            drawOrbitForCurrent(88, 68 + nTileHeight / 3 + 15, topOrbitColor, false);
            int slotNameId = GameTables.TRACK_TABLE[activeSlot * 4 + 0];
            drawLocalizedText(slotNameId, 1, 88, 63, 17);
            flushScreen();
            if (isKeyHeld(19)) { 
                goBackState();
                return;
            } 
            break; 
            }
        case 2: 
            {
            // Same per-frame slot refresh and one-time standings reset as page 1.
            if (!dataLoaded) { 
                activeSlot = Entity.nextAvailableIndex();
            } else {
                Entity.refreshStandings();
                dataLoaded = false;
            } 
            int topOrbitColor = 16777215;
            graphics.setColor(0);
            fillClipped(0, 0, 176, 220);
            drawBackground(42);
            drawTopBar();
            drawTitle(1);
            int slotNameId = GameTables.TRACK_TABLE[activeSlot * 4 + 0];
            drawLocalizedText(slotNameId, 1, 5, 140, 20);
            drawStatusLine(3);
            drawButtonAt(88, 262);
            drawButtonAt(88, 286);
            fonts[1].setPalette(1);

            // Same slot table as page 1, here also drawing the car frame; the value and name sit
            // in the right column at y 78 and 104.
            switch (activeSlot) { 
            case 0: portraitTile = 0;
                drawText(formatTime(bestLapTimes[0]), 1, 166, 78, 24); 
                drawCarFrame(0, 0, 155); 
                drawLocalizedText(119, 1, 170, 104, 24); 
                break; 
            case 1: portraitTile = 1;
                drawText(formatTime(bestLapTimes[1]), 1, 166, 78, 24); 
                drawCarFrame(3, 0, 155); 
                drawLocalizedText(120, 1, 170, 104, 24); 
                break; 
            case 2: portraitTile = 2;
                drawText(formatTime(bestLapTimes[2]), 1, 166, 78, 24); 
                drawCarFrame(2, 0, 155); 
                drawLocalizedText(125, 1, 170, 104, 24); 
                break; 
            case 3: portraitTile = 3;
                drawText(formatTime(bestLapTimes[3]), 1, 166, 78, 24); 
                drawCarFrame(5, 0, 155); 
                drawLocalizedText(122, 1, 170, 104, 24); 
                break; 
            case 4: portraitTile = 4;
                drawText(formatTime(bestLapTimes[4]), 1, 166, 78, 24); 
                drawCarFrame(1, 0, 155); 
                drawLocalizedText(127, 1, 170, 104, 24); 
                break; 
            case 5: portraitTile = 5;
                drawText(formatTime(bestLapTimes[5]), 1, 166, 78, 24); 
                drawCarFrame(4, 0, 155); 
                drawLocalizedText(123, 1, 170, 104, 24); 
                break; 
            case 6: portraitTile = 6;
                drawText(formatTime(bestLapTimes[6]), 1, 166, 78, 24); 
                drawCarFrame(7, 0, 155); 
                drawLocalizedText(126, 1, 170, 104, 24); 
                break; 
            case 7: portraitTile = 7;
                drawText(formatTime(bestLapTimes[7]), 1, 166, 78, 24); 
                drawCarFrame(8, 0, 155); 
                drawLocalizedText(124, 1, 170, 104, 24); 
                break; 
            case 8: portraitTile = 8;
                drawText(formatTime(bestLapTimes[8]), 1, 166, 78, 24); 
                drawCarFrame(6, 0, 155); 
                drawLocalizedText(121, 1, 170, 104, 24); 
                break; 
            default: break;
            } 
            if (currentLevel == 0) {
                drawText("14/14", 1, 166, 130, 24);
            } else { 
                if (messageBuffer == null) {
                    messageBuffer = new StringBuffer();
                }
                messageBuffer.delete(0, messageBuffer.length());
                messageBuffer.append(Integer.toString(currentLevel));
                messageBuffer.append("/14");
                drawText(messageBuffer.toString(), 1, 166, 130, 24);
            } 
            sprites[27].drawTileFlipped(graphics, portraitTile, 15, 72);
            int nTileWidth = sprites[27].getFrameWidth(portraitTile);
            int nTileHeight = sprites[27].getFrameHeight(portraitTile);
            // Orbit centres on the portrait drawn at (15, 72): a tile 40 by 60 gives x 35 (36 for
            // the offset pass) and y 110, 104 and 102.
            drawOrbitForCurrent(16 + nTileWidth / 2, 72 + nTileHeight / 2 + 8, 3158064, false);
            drawOrbitForCurrent(15 + nTileWidth / 2, 72 + nTileHeight / 2 + 2, 16777215, true);
            drawOrbitForCurrent(15 + nTileWidth / 2, 72 + nTileHeight / 2, topOrbitColor, false);
            fonts[1].setPalette(0);
            drawLocalizedText(25, 1, 171, 65, 24);
            drawLocalizedText(100, 1, 171, 91, 24);
            drawLocalizedText(102, 1, 171, 117, 24);
            // The page title and its animated arrows are drawn last here, after the body, unlike
            // page 1 where they come first.
            int arrowTextId = optionsPageTextIds[selectedIndex[0]];
            fonts[1].setPalette(0);
            drawLocalizedText(arrowTextId, 1, 88, 44, 17);
            int arrowNum = sprites[23].getAnimLength(2);
            if (frameCounter % 4 == 0) { 
                animFrame3 = (animFrame3 + 1) % arrowNum; 
            } 
            int wArrowText = measureText(getText(arrowTextId), 1);
            int xArrowLeft = 88 - (wArrowText >> 1) - 15;
            int xArrowRight = 88 + (wArrowText >> 1) + 15;
            sprites[23].drawTile(graphics, 2, animFrame3, xArrowLeft, 44, 0);
            sprites[23].drawTile(graphics, 2, animFrame3, xArrowRight, 44, 1);
            flushScreen();
            if (isKeyHeld(19)) { 
                goBackState();
            } 
            break; 
            }
        default: break;
        } 
    }

    /*
     * Runs one frame of a pseudo-3D race view. updateRace moves the racers, swaps their places on
     * overtakes, and puts the camera behind the player through viewSegment, viewProgress, viewX,
     * curveAngle and currentPitch. computeSegments then projects ten road segments ahead of that
     * camera into the static row arrays. drawRoad reads those arrays and paints the road from near to
     * far, with fog, borders, mirrored slice images and lane marks. All state is shared through static
     * fields, so computeSegments must run after the camera update and before drawRoad. The row arrays
     * need eleven entries, because index 10 holds the far end of the last segment.
     */
    /* lane markings are skipped at level 2 */
    public static int detailLevel;
    public static int gameType;

    public static int viewYOffset;

    public static short[] rowItemCount;
    public static short[] rowItemOffset;
    public static int cameraDistance;
    public static int viewShift;

    /** Drawing header decoration */
    private static void drawHeader( int headerTextId ) {
        drawTileAt( 0, 0x50 );
        GameBase.graphics.setColor( 15759368 );
        fillClipped( 0, 0x50, 176, 1 );
        fillClipped( 0, 0x66, 176, 1 );
        drawLocalizedText( headerTextId, 1, 88, 91, 3 );
    }

    /** Drawing player's place */
    private static void drawPlacing( int placeNumber, int fontIndex, int placeX, int placeY, int placeAnchor) {
        // The buffer is created on first use and reused after that. Clearing it first keeps
        // earlier text out of the result.
        if( messageBuffer == null ) {
            messageBuffer = new StringBuffer();
        }
        messageBuffer.delete( 0, messageBuffer.length() );
        messageBuffer.append( Integer.toString(placeNumber) );
        // Ordinal suffix: 1, 2 and 3 take texts 128, 129 and 130, and every other value (0,
        // negatives, 11, 21, …) takes 131. For example, sign 2 builds "2" followed by
        // getText(129).
        switch( placeNumber ) {
            case 1: {
                messageBuffer.append( GameBase.getText(128) );
                break;
            }

            case 2: {
                messageBuffer.append( GameBase.getText(129) ); 
                break;
            }

            case 3: {
                messageBuffer.append( GameBase.getText(130) ); 
                break;
            }

            default: {
                messageBuffer.append( GameBase.getText(131) ); 
                break;
            }
        }
        // fontIndex is passed to drawText in the position just before row, so it acts as the
        // horizontal coordinate.
        drawText( messageBuffer.toString(), fontIndex, placeX, placeY, placeAnchor );
    }

    /** Projects the next ten road segments onto the screen */
    private static void computeSegments() throws Exception {
        // Far end of the last segment, kept for the closing row 10 after the loop.
        int lastX = 0;
        int lastZ = 0;
        int lastY = 0;
        int segment = viewSegment;
        int section = sectionIndex;
        int curve = curveAngle;
        // Pitch is taken relative to the camera pitch, so a road matching currentPitch looks
        // level.
        int pitch = segmentPitches[segment] - currentPitch;
        int x = -viewX;
        int z = -viewProgress;
        int eyeY = -eyeHeight;
        // Height the road gains from the start of the player's segment to the player. If the
        // camera has dropped back into the previous segment, that whole segment's rise over 1024
        // units is added as well.
        int rise = GameBase.fromFixed(player.segmentProgress * GameBase.sin(pitch));
        if (player.segment != viewSegment) {
            rise += GameBase.fromFixed(GameBase.sin(segmentPitches[viewSegment] - currentPitch) << 10);
        }
        // Road height relative to the eye at the first row, negative when the road is below the
        // eye.
        int y = eyeY - (rise + viewYOffset);
        int roadWidth = roadHalfWidth << 1;
        int dirZ = 0;
        int row;
        // Each row is the start of one segment. The position steps forward along that segment's
        // direction, and the curve and pitch of the next segment are added at the end of each
        // pass.
        for (row = 0; row < 10; row++) {
            rowActorCount[row] = 0;
            rowShadowCount[row] = 0;
            int dirX = -GameBase.sin(curve);
            rowCurve[row] = curve;
            dirZ = GameBase.cos(pitch);
            int dirY = GameBase.sin(pitch);
            rowSegment[row] = segment;
            rowSection[row] = section;
            rowX[row] = x;
            rowDepth[row] = z;
            rowY[row] = y;
            rowDirX[row] = dirX;
            rowDirZ[row] = dirZ;
            rowDirY[row] = dirY;
            // The near point is the left road edge, which is the centre minus the half width.
            int prevX = x - roadHalfWidth;
            int prevZ = z;
            int prevY = y;
            x += shiftByDelta(dirX, 12, 10);
            z += shiftByDelta(dirZ, 12, 10);
            y += shiftByDelta(dirY, 12, 10);
            lastX = x - roadHalfWidth;
            lastZ = z;
            lastY = y;
            rowScreenWidth[row] = 0;
            rowScale[row] = 0;
            // Only rows whose far end reaches depth 200 get screen coordinates. A width of 0 marks
            // a row that drawRoad skips.
            if (lastZ >= 200) {
                // clip the near end of the segment to the near plane
                if (prevZ < 200) {
                    // Clips the near end onto the plane z=200 by linear interpolation. For
                    // example, prevZ 100 and lastZ 300 give a fraction (200-100)/(300-100)=1/2, so
                    // x and y move halfway toward the far end.
                    prevX = (lastX - prevX) * (200 - prevZ) / (lastZ - prevZ) + prevX;
                    prevY = (lastY - prevY) * (200 - prevZ) / (lastZ - prevZ) + prevY;
                    prevZ = 200;
                }
                // Perspective divide. Screen x is centred on 88, which is half of the 176 pixel
                // width, and y is measured up from horizonY.
                int scale = GameBase.toFixed(focalLength) / prevZ;
                int screenY = horizonY - GameBase.fromFixed(prevY * scale);
                int screenX = 88 + GameBase.fromFixed(prevX * scale);
                int width;
                // Width is clamped to at least 50 and shifted by half the difference to keep it
                // centred: width 30 moves screenX by (30-50)>>1 = -10. drawRoad relies on this
                // minimum of 50 when it picks a slice.
                if ((width = GameBase.fromFixed(roadWidth * scale)) < 50) {
                    screenX += width - 50 >> 1;
                    width = 50;
                } else if (width > 1040) {
                    // Width is capped at 1040. Half the excess shifts the start right, plus a
                    // share of the excess proportional to viewX over the full road width. For
                    // example, width 1240 gives excess 200 and screenX += 100 +
                    // 200*viewX/roadWidth.
                    int excess = width - 1040;
                    screenX += (excess >> 1) + excess * viewX / (roadHalfWidth << 1);
                    width = 1040;
                }
                rowScreenX[row] = screenX;
                rowScreenY[row] = screenY;
                rowScreenWidth[row] = width;
            }
            if (lastZ >= 20) {
                int depth;
                // Depth of the segment start, taken before advancing. A depth of 0 is replaced by
                // 1 so the division cannot fail.
                if ((depth = z - shiftByDelta(dirZ, 12, 10)) == 0) {
                    depth = 1;
                }
                // rowProjection keeps the unclamped magnitude. rowScale uses the depth clamped to
                // at least 20, which bounds the scale.
                rowProjection[row] = Math.abs(GameBase.toFixed(focalLength) / depth);
                if (depth < 20) {
                    depth = 20;
                }
                int scale = GameBase.toFixed(focalLength) / depth;
                rowScale[row] = scale;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            int currentSection = section;
            int nextSection = (section + 1) % trackSections.length;
            // The test is made against the last visible segment, rowSegment[0]+9, so it asks
            // whether the next section begins anywhere within the visible ten rows.
            if (isInWindow(trackSections[nextSection][0], (rowSegment[0] + 10 - 1) % segmentCount)) {
                rowNextSection[row] = nextSection;
            } else {
                rowNextSection[row] = currentSection;
            }
            int previousSection = currentSection;
            // The section moves on by at most one per row, once the next section's start is within
            // ten segments before the new segment.
            section = (currentSection + 1) % trackSections.length;
            if (!isInWindow(trackSections[section][0], segment)) {
                section = previousSection;
            }
            curve += segmentCurves[segment];
            pitch = segmentPitches[segment] - currentPitch;
        }
        // Closing row 10 from the far end of the last segment. It is projected only when that end
        // is at depth 20 or more and still faces forward (dirZ > 0). It gets the minimum-width
        // clamp only, with no near-plane clip.
        rowScreenWidth[row] = 0;
        rowScale[row] = 0;
        if (lastZ >= 20 && dirZ > 0) {
            int scale = GameBase.toFixed(focalLength) / lastZ;
            int screenY = horizonY - GameBase.fromFixed(lastY * scale);
            int screenX = 88 + GameBase.fromFixed(lastX * scale);
            int width = GameBase.fromFixed(roadWidth * scale);
            rowX[row] = x;
            rowDepth[row] = z;
            rowY[row] = y;
            if (width < 50) {
                screenX += width - 50 >> 1;
                width = 50;
            }
            rowScreenX[row] = screenX;
            rowScreenY[row] = screenY;
            rowScreenWidth[row] = width;
            rowScale[row] = scale;
        }
    }

    /** Tells whether a section starting at the given segment lies within ten segments before it */
    private static boolean isInWindow(int start, int segment) {
        // Tests whether segment lies in start..start+9, wrapping at segmentCount. With 100
        // segments, start 95 and segment 2 give 100-95+2=7, which is true; start 5 and segment 20
        // give false.
        if (start <= segment && segment - start < 10 || segmentCount - start + segment < 10) {
            return true;
        }
        return false;
    }

    /** Draws the projected road rows from near to far */
    private static void drawRoad() {
        // The outer border edges carry over from one row to the next so that border strips join.
        // borderStarted forces them to be recomputed.
        int leftEdge = 0;
        int rightEdge = 0;
        int borderStarted = 0;
        int hasLeft = 0;
        int hasRight = 0;
        int segment = viewSegment;
        horizonLine = floorY;
        int clipY = floorY;
        // Left end of the 176 pixel clip window applied to every row.
        int left = 0 - drawOriginX;
        int shiftStep = sectionShiftStep;
        int shift = sectionShift;
        int blendStep = sectionBlendStep;
        int blend = sectionBlend;
        int section = sectionIndex;
        // Section tracking mirrors updateRace. shift and blend start from the camera's values and
        // step once per row after the first. When a new section begins they restart at 0 with
        // fresh steps.
        for (int row = 0; row < 10; row++) {
            int nextSection = (section + 1) % trackSections.length;
            if (isInWindow(trackSections[nextSection][0], rowSegment[row])) {
                section = nextSection;
                int following = (nextSection + 1) % trackSections.length;
                shiftStep = laneStepPerColumn(section, following);
                shift = 0;
                blendStep = blendStepPerColumn(section, following);
                blend = 0;
            } else if (row != 0) {
                shift += shiftStep;
                blend += blendStep;
            }
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            // A row is drawn only when both its start and the next row were projected.
            if (rowScreenWidth[row] != 0 && rowScreenWidth[row + 1] != 0) {
                clipTop[row] = clipY;
                clipLeft[row] = left;
                clipWidth[row] = 176;
                int x0 = rowScreenX[row];
                int y0 = rowScreenY[row];
                int width0 = rowScreenWidth[row];
                int x1 = rowScreenX[row + 1];
                int y1 = rowScreenY[row + 1];
                int width1 = rowScreenWidth[row + 1];
                int edgeX0 = x0;
                int edgeX1 = x1;
                int edgeW0 = width0;
                int edgeW1 = width1;
                // Rows that start above the screen or end below the floor are skipped.
                if (y0 >= 0 && y1 <= floorY) {
                    int depth;
                    int fog;
                    if ((depth = rowDepth[row]) > fogStart) {
                        // Fog rises linearly from 0 at fogStart to 256 at depth 10240. For
                        // example, fogStart 5120 and depth 7680 give 2560*256/5120 = 128.
                        fog = (depth - fogStart << 8) / (10240 - fogStart);
                    } else {
                        fog = 0;
                    }
                    int right = left + 176;
                    // A far end lower on screen than the near end means the road dips out of view.
                    // Nothing is painted for it; only the clip line is raised.
                    if (y0 < y1) {
                        if (y0 < clipY) {
                            clipY = y0 + 1;
                        }
                        clipTop[row] = clipY;
                    } else if (y0 >= y1) {
                        // Painting starts at the near edge, kept under horizonLine, so nearer rows
                        // that are already painted are not overdrawn.
                        int line = y0;
                        if (y0 >= horizonLine) {
                            line = horizonLine - 1;
                        } else if (line >= floorY) {
                            line = floorY - 1;
                        }
                        if (y1 < 0) {
                            y1 = 0;
                        }
                        if (line >= y1 && clipWidth[row] > 0) {
                            int roadColor = (segment & 1) == 0 ? roadColors[segmentColorIndex[segment] * 4 + 0] : roadColors[segmentColorIndex[segment] * 4 + 1];
                            int color = blendColor(fogColor, roadColor, fog);
                            // The top two bits must be exactly 01 for a border.
                            if ((segmentFlags[segment] & 0xc0) == 64) {
                                int borderType = segmentFlags[segment] & 0xf;
                                int borderColor;
                                // 0xff00ff marks a color that is not fogged
                                if (((borderColor = borderColors[borderType][segment & 1]) & 0xffffff) != 16711935) {
                                    borderColor = blendColor(detailFogColor, borderColor, fog);
                                }
                                int borderWidth = borderWidths[borderType];
                                int nextScale = rowScale[row + 1];
                                // When a border starts, the outer edges come from this row's
                                // scale. Later rows reuse the previous far edge as their near
                                // edge.
                                if (borderStarted == 0) {
                                    hasLeft = 0;
                                    hasRight = 0;
                                    byte sides = borderSides[borderType];
                                    int offset = GameBase.fromFixed(borderWidth * rowScale[row]);
                                    if ((sides & 1) != 0) {
                                        leftEdge = edgeX0 - offset;
                                        hasLeft = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightEdge = edgeX0 + edgeW0 + offset;
                                        hasRight = 1;
                                    }
                                    borderStarted = 1;
                                }
                                int offset = GameBase.fromFixed(borderWidth * nextScale);
                                int leftLimit = 0;
                                if (hasLeft != 0) {
                                    int from = leftEdge;
                                    int to;
                                    // The inner boundary of a border strip is 4 pixels inside the
                                    // road edge. The right strip is given the left strip's
                                    // innermost x as leftLimit.
                                    leftEdge = to = edgeX1 - offset - 1;
                                    drawRightEdge(from, to, edgeX0 + 4, edgeX1 + 4, y0, y1, left, color, borderColor);
                                    leftDrawn = true;
                                    leftLimit = Math.max(edgeX0, edgeX1);
                                }
                                if (hasRight != 0) {
                                    int from = rightEdge;
                                    int to;
                                    rightEdge = to = edgeX1 + edgeW1 + offset;
                                    drawLeftEdge(from, to, edgeX0 + edgeW0 - 4, edgeX1 + edgeW1 - 4, y0, y1, leftLimit, right, color, borderColor);
                                    rightDrawn = true;
                                }
                            }
                            drawEdgeMarks(leftDrawn, rightDrawn, edgeX0, edgeX1, edgeW0, edgeW1, y0, y1, left, right, color);
                            // These are 16.16 steps per screen line. In this branch y1 <= y0, so
                            // the divisor is at most -1 and never zero.
                            int stepX = (x1 - x0 << 16) / (y1 - y0 - 1);
                            int stepW = (width1 - width0 << 16) / (y1 - y0 - 1);
                            int posX = (x0 << 16) + (line - y0) * stepX;
                            int posW = (width0 << 16) + (line - y0) * stepW;
                            // Slice types 2 and above take the slice set of the segment six places
                            // earlier.
                            Image[] slices = roadSlices[segmentSliceType[segment] >= 2 ? segmentSliceType[segment - 6] : segmentSliceType[segment]];
                            int markBase;
                            // markFactor starts at half of one in fixed point, minus a fifth of
                            // that for each line away from y0. It drops by another fifth on every
                            // marked line, so a lane mark tapers to nothing within five lines of
                            // the segment start.
                            int markStep = (markBase = GameBase.toFixed(1) >> 1) / 5;
                            int markFactor = markBase - Math.abs(line - y0) * markStep;
                            // The lane-mark color mixes the next section's color into the current
                            // one by blend, then takes fog like the road.
                            int sectionColor = blendColor(GameTables.PALETTE[trackSections[(section + 1) % trackSections.length][2]], GameTables.PALETTE[trackSections[section][2]], GameBase.fromFixed(blend));
                            int markColor = blendColor(detailFogColor, sectionColor, fog);
                            GameBase.graphics.setColor(markColor);
                            while (line >= y1) {
                                int sliceOffset;
                                // Slice index is (width-50)>>3: widths 50..57 use slice 0 and
                                // 58..65 use slice 1. This depends on the minimum width of 50.
                                int rowWidth = sliceOffset = posW >> 16;
                                sliceOffset -= 50;
                                int sliceIndex = sliceOffset >> 3;
                                int drawWidth;
                                // Each slice is drawn at twice its image width, so halfWidth
                                // equals the image width.
                                int halfWidth = (drawWidth = slices[sliceIndex].getWidth() << 1) >> 1;
                                int drawX = (posX >> 16) - (drawWidth - rowWidth >> 1);
                                int skip = 0;
                                int overflowLeft;
                                // Overflow past the clip window only shrinks drawWidth. Drawing
                                // still starts at drawX - skip, the unclipped x, and the clipped
                                // width decides only whether the line is drawn at all.
                                if ((overflowLeft = drawX - clipLeft[row]) < 0) {
                                    drawWidth += overflowLeft;
                                    skip = 0 - overflowLeft;
                                    drawX = clipLeft[row];
                                }
                                int overflowRight;
                                if ((overflowRight = clipLeft[row] + clipWidth[row] - (drawX + drawWidth)) < 0) {
                                    drawWidth += overflowRight;
                                }
                                if (drawWidth > 0) {
                                    // left half as is, right half mirrored
                                    GameBase.graphics.drawRegion(slices[sliceIndex], 0, 0, halfWidth, 1, 0, drawX - skip, line, 0);
                                    // Transform 2 is the MIDP mirror transform. It draws the right
                                    // half as a reflection of the left.
                                    GameBase.graphics.drawRegion(slices[sliceIndex], 0, 0, halfWidth, 1, 2, drawX - skip + halfWidth, line, 20);
                                    int lane = trackSections[section][1];
                                    int markSpacing;
                                    int markWidth;
                                    if ((markWidth = GameBase.fromFixed((markSpacing = stripeWidths[sliceIndex] << 1) * markFactor)) > 0) {
                                        // The mark sits lane spacings from the slice's left edge,
                                        // slides by shift*spacing/1024, and is centred within its
                                        // spacing.
                                        int markX = drawX - skip + markSpacing * lane;
                                        int shiftX = shift * markSpacing >> 10;
                                        if (detailLevel != 2) {
                                            fillClipped(markX + shiftX + (markSpacing - markWidth >> 1), line, markWidth, 1);
                                        }
                                        markFactor -= markStep;
                                    }
                                }
                                line--;
                                posX -= stepX;
                                posW -= stepW;
                            }
                            // The last painted line becomes the new limit for farther rows.
                            horizonLine = line + 1;
                        }
                    }
                }
                if (++segment >= segmentCount) {
                    segment = 0;
                }
                // The flag is read on the segment the next row will use.
                if ((segmentFlags[segment] & 0x20) != 0) {
                    borderStarted = 0;
                }
            } else if (++segment >= segmentCount) {
                segment = 0;
            }
        }
        // Row 10 has no strip of its own but still receives the clip window.
        clipLeft[10] = left;
        clipWidth[10] = 176;
    }

    /**
     * Updates the racers, their order and the camera for one frame.
     * 
     * @param sign the time elapsed.
     * @throws Exception
     */
    private static void updateRace(int timeStep) throws Exception {
        // Every actor is updated and advanced with the elapsed time and its array index, before
        // any movement happens.
        for (int i = 0; i < actors.length; i++) {
            actors[i].update(timeStep, i);
            actors[i].updateCrash(timeStep);
        }
        player.keepOnTrack();
        // Other racers move only while the player is not stopped, and only those that are racing
        // and have a nonzero align.
        if (!player.crashed) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].active && actors[i].type != 0) {
                    actors[i].keepOnTrack();
                    actors[i].resolveCollision();
                }
            }
        }
        if (!isOver) {
            // Runs from the back toward the front. An actor close enough to the one ahead
            // (distanceTo above -100) whose mainHero is greater swaps places with it. mainHero is
            // rewritten so it matches the new array index.
            for (int i = actors.length - 1; i > 0; i--) {
                Entity ahead = actors[i - 1];
                if (actors[i].active && ahead.active && actors[i].projectDistance(ahead) > -100 && actors[i].raceIndex > ahead.raceIndex) {
                    if (actors[i - 1].type == 0) {
                        // The sound plays when the actor pushed back has align 0.
                        playSound(5);
                    }
                    actors[i].raceIndex = i - 1;
                    actors[i - 1].raceIndex = i;
                    Entity swap = actors[i];
                    actors[i] = actors[i - 1];
                    actors[i - 1] = swap;
                }
            }
        }
        horizonY = baseHorizonY;
        int previousSegment = viewSegment;
        viewSegment = player.segment;
        // The camera sits cameraBack+cameraDistance behind the player, unless it is locked and the
        // player is moving.
        viewProgress = player.segmentProgress - (cameraLocked && !player.crashed ? 0 : cameraBack + cameraDistance);
        if (viewProgress < 0) {
            // Backs into the previous segment. For example, progress 200 minus 500 gives -300,
            // which becomes 724 one segment earlier, wrapping below index 0.
            viewProgress += 1024;
            viewSegment--;
            if (viewSegment < 0) {
                viewSegment += segmentCount;
            }
            // In both branches viewX is the player's lateral position minus the sideways drift
            // along the curve between camera and player, plus viewXOffset.
            curveAngle = (-(segmentCurves[player.segment] * player.segmentProgress) >> 10) + curveOffset;
            viewX = player.position;
            viewX -= GameBase.fromFixed(GameBase.sin(curveAngle) << 10);
            viewX -= GameBase.fromFixed(GameBase.sin(curveAngle + segmentCurves[player.segment]) * player.segmentProgress);
            viewX += viewXOffset;
        } else {
            curveAngle = (segmentCurves[player.segment] * (1024 - player.segmentProgress) >> 10) + curveOffset;
            viewX = player.position - GameBase.fromFixed(GameBase.sin(curveAngle) * player.segmentProgress);
            viewX += viewXOffset;
        }
        // approach is given a step of three per unit of elapsed time toward the pitch of the
        // camera's segment.
        currentPitch = lerp(currentPitch, segmentPitches[viewSegment], timeStep * 3);
        int nextSection = (sectionIndex + 1) % trackSections.length;
        if (isInWindow(trackSections[nextSection][0], viewSegment)) {
            sectionIndex = nextSection;
            int following = (sectionIndex + 1) % trackSections.length;
            sectionShiftStep = laneStepPerColumn(sectionIndex, following);
            sectionShift = 0;
            sectionBlendStep = blendStepPerColumn(sectionIndex, following);
            sectionBlend = 0;
        } else if (viewSegment != previousSegment) {
            sectionShift += sectionShiftStep;
            sectionBlend += sectionBlendStep;
        }
        int skyAngle = skyScrollBase + (segmentCurves[player.segment] * player.segmentProgress >> 10) - (curveOffset << 1);
        int previousSkyX = skyScrollX;
        // The sky angle combines the base, progress through the current curve and twice
        // curveOffset. It is normalized, wrapped by skyWrap and scaled by skyScale.
        skyScrollX = GameBase.angleOf(skyAngle) % skyWrap * skyScale;
        // weighted average of the pitch of the next ten segments
        int weighted = 0;
        int weights = 0;
        int skyDepthFixed = GameBase.toFixed(skyDepth);
        for (int i = 0; i < 10; i++) {
            // Segment viewSegment+10 gets weight 1 and viewSegment+1 gets weight 10, so nearer
            // segments count more. The weights sum to 55.
            weighted += GameBase.fixedMul(GameBase.sin(segmentPitches[(viewSegment + 10 - i) % segmentCount]), skyDepthFixed) * (i + 1);
            weights += i + 1;
        }
        int pitchOffset = GameBase.fromFixed(weighted / weights);
        // The sky is placed against the far road row rowScreenY[10] left by the last
        // computeSegments.
        skyY = rowScreenY[10] - skyDepth - pitchOffset + skyYOffset;
        // Clouds scroll at half the sky speed. The loops then keep cloudX within [-cloudWidth, 0]
        // so a repeated cloud strip always covers the left edge.
        cloudX += skyScrollX - previousSkyX >> 1;
        if (cloudX > 0) {
            while (cloudX > 0) {
                cloudX -= cloudWidth;
            }
        } else {
            while (cloudX + cloudWidth < 0) {
                cloudX += cloudWidth;
            }
        }
        cloudY = skyY + cloudYOffset;
        updateShake(timeStep);
    }

    /**
     * Draws the track rows in perspective, from the farthest row to the nearest,
     * together with the pillars, shapes, sprites and actors standing on each row.
     */
    /**
     * Indexed by row type: the high bits of each value pick the row's base layout and are never
     * written by the shown code.
     */
    public static final int[] ORDER = {3, 7, 5, 89, 4, 8, 9};
    public static int[] valueTable;
    /**
     * Indexed by row type: with both 0xc0 bits set the row has side walls, and bit 0x10
     * additionally closes them into a tunnel frame.
     */
    public static byte[] rowFlags;
    /**
     * Per-row arrays for rows 0 (nearest) to 9; some shape parts also read index 10, so these must
     * hold at least 11 entries.
     */
    public static int[] rowTypes;
    public static int[] rowZ;
    /**
     * Only used to push the plain row's road-edge projection deeper, by fromFixed(bias * 30).
     */
    public static int[] rowDepthBias;
    public static int[] baseRowScale;
    /**
     * Screen-space road span and baseline for each row, used by road edges, walls and tunnels.
     */
    public static int[] rowScreenLeft;
    /**
     * Only its triggerId is read here, to start shape motions.
     */
    public static Entity playerActor;
    /**
     * One tenth of the x drift from row 0 to row 3, recomputed at the start of every scene draw.
     */
    public static int rowXStep;
    /**
     * Shifts the nearest row's full-width wall horizontally.
     */
    public static int viewOffset;
    /**
     * The sprite size numerator is toFixed(spriteDistance - 100), so sprites shrink with row depth
     * z.
     */
    public static int spriteDistance;

    /**
     * Paints the scene back to front, so each nearer row overdraws farther ones; for each row it
     * draws road edges, grid quads, walls, cells, then shadows and actors.
     */
    private static void renderScene() throws Exception {
        // Screen edges and top of the last wall drawn, carried to the next nearer row so its wall
        // can be joined to the farther one; hasPrevWall is 0 until a wall exists or after a tunnel
        // breaks the chain.
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int hasPrevWall = 0;
        // Set by layer-setup parts and read by later layer quads; they persist across cells and
        // rows for the whole call and reset only when renderScene is called again.
        int layerImage = 0;
        int layerMirror = 0;
        // Example: rowX[0] = 0 and rowX[3] = 50 give a step of 5, with integer division truncating
        // toward zero.
        rowXStep = (rowX[3] - rowX[0]) / 10;
        // Rows run from 9 (farthest) down to 0 (nearest); this order is what makes nearer geometry
        // cover farther geometry.
        for (int row = 9; row >= 0; row--) {
            int type = rowSegment[row];
            int x = rowX[row];
            int z = rowDepth[row];
            int y = rowY[row];
            int scale = rowScale[row];
            int fog;
            // Shift binds looser than subtraction, so this is ((z - fogStart) << 8) / (10240 -
            // fogStart); e.g. fogStart 5120 and z 7680 give 655360 / 5120 = 128, halfway to the
            // 256 reached at 10240.
            if (z > fogStart) {
                fog = (z - fogStart << 8) / (10240 - fogStart);
            } else {
                fog = 0;
            }
            // Road and grid color before fogging; the same fogged value is passed to rimQuad
            // below.
            int lineColor = 12303813;
            if (fog > 0) {
                lineColor = blendColor(fogColor, lineColor, fog);
            }
            // Road edges of the plain row type
            if (type == 0 && z > 20) {
                int left = rowScreenX[row];
                int right = left + rowScreenWidth[row];
                int screenY = rowScreenY[row];
                int edgeLeftX = rowX[row] - roadHalfWidth;
                int edgeRightX = rowX[row] + roadHalfWidth;
                // The bias pushes the edge tips deeper than the row itself; a zero depth is forced
                // to 1 to avoid dividing by zero.
                int depth = GameBase.fromFixed(rowDirZ[row] * 30) + rowDepth[row];
                if (depth == 0) {
                    depth = 1;
                }
                int projection = GameBase.toFixed(focalLength) / depth;
                int edgeLeftScreenX = 88 + GameBase.fromFixed(edgeLeftX * projection);
                int edgeRightScreenX = 88 + GameBase.fromFixed(edgeRightX * projection);
                int edgeScreenY = horizonY - GameBase.fromFixed(rowY[row] * projection);
                GameBase.graphics.setColor(lineColor);
                // Two triangles fan from the row's screen-left corner to the two far edge points
                // and to the right corner, covering the road between them.
                fillTriangle(left, screenY, edgeLeftScreenX, edgeScreenY, edgeRightScreenX, edgeScreenY);
                fillTriangle(left, screenY, edgeRightScreenX, edgeScreenY, right, screenY);
            }
            // Every grid entry tagged with this row type is drawn; the size value is passed as
            // both width and length.
            for (int shape = 0; shape < 14; shape++) {
                if (gridShapes[shape][0] == type) {
                    rimQuad(row, gridShapes[shape][1], gridShapes[shape][2], gridShapes[shape][3],
                            gridShapes[shape][3], gridShapes[shape][4], lineColor);
                }
            }
            // Side walls, joined to the walls of the previous (farther) row
            if ((segmentFlags[type] & 0xc0) == 192) {
                int wallLeft;
                int wallRight;
                int wallTop;
                // The nearest row spans the fixed width 176 shifted by viewOffset, with its top at
                // screen y 0.
                if (row == 0) {
                    wallLeft = 0 - drawOriginX;
                    wallRight = 176 - drawOriginX;
                    wallTop = 0;
                } else {
                    // Example: wallWidening 20, rowScreenWidth 60 and roadHalfWidth 40 give 30, so
                    // the wall extends 15 pixels past each side of the road.
                    int widen = wallWidening * rowScreenWidth[row] / roadHalfWidth;
                    wallLeft = rowScreenX[row] - (widen >> 1);
                    wallRight = wallLeft + rowScreenWidth[row] + widen;
                    wallTop = horizonY - GameBase.fromFixed((y + wallHeight) * scale);
                }
                // Joins this wall to the farther row's wall: the face fills the band between this
                // top and the previous top, and the edges link this row's wall sides to the
                // previous sides.
                if (hasPrevWall != 0) {
                    int edgeColor;
                    int faceColor;
                    if ((type & 1) == 0) {
                        edgeColor = edgeColorEven;
                        faceColor = faceColorEven;
                    } else {
                        edgeColor = edgeColorOdd;
                        faceColor = faceColorOdd;
                    }
                    if (fog > 0) {
                        edgeColor = blendColor(fogColor, edgeColor, fog);
                        faceColor = blendColor(fogColor, faceColor, fog);
                    }
                    // Reads the next farther row's baseline; hasPrevWall is only set after a
                    // farther row was processed, so row + 1 is at most 9 here.
                    int nextScreenY = rowScreenY[row + 1];
                    GameBase.graphics.setColor(faceColor);
                    fillClipped(wallLeft, wallTop, wallRight - wallLeft, prevTop - wallTop);
                    GameBase.graphics.setColor(edgeColor);
                    int rowBaselineY = rowScreenY[row];
                    // Left pair of triangles spans from this row's left edge (top to baseline) to
                    // the previous left edge; the right pair mirrors it.
                    fillTriangle(wallLeft, wallTop, wallLeft, rowBaselineY, prevLeft, prevTop);
                    fillTriangle(prevLeft, prevTop, wallLeft, rowBaselineY, prevLeft, nextScreenY);
                    fillTriangle(wallRight, wallTop, wallRight, rowBaselineY, prevRight, prevTop);
                    fillTriangle(prevRight, prevTop, wallRight, rowBaselineY, prevRight, nextScreenY);
                }
                // Saved before the tunnel check so the wall values are remembered, but a tunnel
                // then clears hasPrevWall and the next row starts a new wall chain.
                prevLeft = wallLeft;
                prevRight = wallRight;
                prevTop = wallTop;
                hasPrevWall = 1;
                if ((segmentFlags[type] & 0x10) != 0) {
                    // Example: a span of 100 with tunnelSideRatio 512 gives 50-pixel tunnel sides.
                    int sideWidth = (wallRight - wallLeft) * tunnelSideRatio >> 10;
                    int rowBaselineY = rowScreenY[row];
                    // Tunnel top rises above the wall top by the wall's screen height times
                    // tunnelHeight / wallHeight, so it keeps the same proportion at every depth.
                    int tunnelTop = wallTop - (rowBaselineY - wallTop) * tunnelHeight / wallHeight;
                    int tunnelCol = tunnelColor;
                    if (fog > 0) {
                        tunnelCol = blendColor(fogColor, tunnelCol, fog);
                    }
                    GameBase.graphics.setColor(tunnelCol);
                    // Draws left side, right side and the lintel across the top, leaving the road
                    // opening between them.
                    fillClipped(wallLeft - sideWidth, tunnelTop, sideWidth, rowBaselineY - tunnelTop);
                    fillClipped(wallRight, tunnelTop, sideWidth, rowBaselineY - tunnelTop);
                    fillClipped(wallLeft, tunnelTop, wallRight - wallLeft, wallTop - tunnelTop);
                    hasPrevWall = 0;
                }
            }
            // The cell code table is indexed by row type, so rows of the same type show the same
            // cells.
            for (int cell = 0; cell < cellsPerRow; cell++) {
                short code = cellCodes[type * cellsPerRow + cell];
                if (code != 0) {
                    // Pillar
                    if ((code & 0xf000) == 8192) {
                        // The side face uses row + 1, so the farthest row has no pillars.
                        if (row >= 9) {
                            continue;
                        }
                        int mirrored = (code & 0x800) != 0 ? 1 : 0;
                        int pillar = code & 0x7ff;
                        // Pillars start outside the road edge; mirroring reflects the span about x
                        // = 0, e.g. half width 40, gap 10, width 20 gives 50..70, mirrored
                        // -70..-50.
                        int nearX = roadHalfWidth + pillarOffset;
                        short width = pillarWidth[pillar];
                        if (mirrored != 0) {
                            nearX = -nearX - width;
                        }
                        int farX = nearX + width;
                        int leftX = 88 + GameBase.fromFixed((x + nearX) * scale);
                        int rightX = 88 + GameBase.fromFixed((x + farX) * scale);
                        int topY = horizonY - GameBase.fromFixed((y + pillarHeight[pillar]) * scale);
                        int bottomY = horizonY - GameBase.fromFixed(y * scale);
                        int nextScale = rowScale[row + 1];
                        int nextY = rowY[row + 1];
                        int nextTopY = horizonY - GameBase.fromFixed((nextY + pillarHeight[pillar]) * nextScale);
                        int nextBottomY = horizonY - GameBase.fromFixed(nextY * nextScale);
                        int frontColor = blendColor(pillarColor[pillar], 0, pillarFrontShade);
                        if (fog != 0) {
                            frontColor = blendColor(fogColor, frontColor, fog);
                        }
                        GameBase.graphics.setColor(frontColor);
                        fillClipped(leftX, topY, rightX - leftX, bottomY - topY);
                        int nextRightX = 88 + GameBase.fromFixed((rowX[row + 1] + farX) * nextScale);
                        int nextLeftX = 88 + GameBase.fromFixed((rowX[row + 1] + nearX) * nextScale);
                        // If the far row's right edge lies farther right on screen, the outer side
                        // is visible and lit; otherwise the inner side between the far left edge
                        // and this row's left edge is drawn darker.
                        if (nextRightX > rightX) {
                            int sideColor = blendColor(pillarColor[pillar], 16777215, pillarOuterLight);
                            if (fog != 0) {
                                sideColor = blendColor(fogColor, sideColor, fog);
                            }
                            GameBase.graphics.setColor(sideColor);
                            fillTriangle(rightX, topY, nextRightX, nextTopY, rightX, bottomY);
                            fillTriangle(nextRightX, nextTopY, rightX, bottomY, nextRightX, nextBottomY);
                        } else {
                            int sideColor = blendColor(pillarColor[pillar], 0, pillarInnerShade);
                            if (fog != 0) {
                                sideColor = blendColor(fogColor, sideColor, fog);
                            }
                            GameBase.graphics.setColor(sideColor);
                            fillTriangle(nextLeftX, nextTopY, leftX, topY, nextLeftX, nextBottomY);
                            fillTriangle(leftX, topY, nextLeftX, nextBottomY, leftX, bottomY);
                        }
                    }
                    // Shape built from colored parts
                    if ((code & 0xf000) == 12288 && row <= 10) {
                        int mirrored = (code & 0x800) != 0 ? 1 : 0;
                        int shape = code & 0xff;
                        // Bits 8 to 10 hold the motion number plus one, so 0 means no motion; e.g.
                        // code 0x3A05 is a mirrored part shape 5 with motion 1.
                        int motion = ((code & 0x700) >> 8) - 1;
                        // Triggering latches: once the player's triggerId matches, the cell keeps
                        // moving on every later frame even if the id changes.
                        if (motion >= 0 && !cellTriggered[type * cellsPerRow + cell]
                                && motionParams[motion * 5 + 0] == player.segment) {
                            cellTriggered[type * cellsPerRow + cell] = true;
                        }
                        if (cellTriggered[type * cellsPerRow + cell]) {
                            cellOffsetX[type * cellsPerRow + cell] += motionParams[motion * 5 + 1];
                            cellOffsetY[type * cellsPerRow + cell] += motionParams[motion * 5 + 3];
                        }
                        // Color starts black for every cell and is replaced by each color part
                        // that follows; parts drawn before any color part use black.
                        int partColor = 0;
                        for (int partIndex = 0; partIndex < shapePartCount[shape]; partIndex++) {
                            short[] part = shapeParts[shape][partIndex];
                            if (part[0] == 0) {
                                // Parts 1 to 3 are red, green and blue; e.g. 255, 128, 0 gives
                                // 0xFF8000.
                                partColor = part[3] + (part[2] << 8) + (part[1] << 16);
                                if (fog != 0) {
                                    partColor = blendColor(fogColor, partColor, fog);
                                }
                            } else if (part[0] == 1) {
                                int rightX;
                                int leftX;
                                // Mirroring reflects the x offset around the row's x and grows the
                                // rectangle leftward, keeping the same width.
                                if (mirrored != 0) {
                                    rightX = -part[1] + x + cellOffsetX[type * cellsPerRow + cell];
                                    leftX = rightX - part[3];
                                } else {
                                    leftX = part[1] + x + cellOffsetX[type * cellsPerRow + cell];
                                    rightX = leftX + part[3];
                                }
                                int bottomY = part[2] + y + cellOffsetY[type * cellsPerRow + cell];
                                // Height is added to the bottom, so a positive part[4] extends the
                                // rectangle up the screen.
                                int topY = bottomY + part[4];
                                int screenLeft = 88 + GameBase.fromFixed(leftX * scale);
                                int screenRight = 88 + GameBase.fromFixed(rightX * scale);
                                int screenTop = horizonY - GameBase.fromFixed(topY * scale);
                                int screenBottom = horizonY - GameBase.fromFixed(bottomY * scale);
                                GameBase.graphics.setColor(partColor);
                                fillClipped(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                            } else if (part[0] == 2) {
                                // Each vertex may sit on a different row: the top two bits,
                                // sign-extended by >> on the promoted short, add -2 to 1 to the
                                // current row, and the low 13 bits are a y offset.
                                int rowA = row + (part[2] >> 14);
                                int rowB = row + (part[4] >> 14);
                                int rowC = row + (part[6] >> 14);
                                // Vertices before row 0, or past row 9 because the interpolation
                                // below reads row + 1, are dropped.
                                if (rowA >= 0 && rowB >= 0 && rowC >= 0 && rowA < 10 && rowB < 10 && rowC < 10) {
                                    int scaleA = rowScale[rowA];
                                    int scaleB = rowScale[rowB];
                                    int scaleC = rowScale[rowC];
                                    int baseXA = rowX[rowA];
                                    int baseXB = rowX[rowB];
                                    int baseXC = rowX[rowC];
                                    int baseYA = rowY[rowA];
                                    int baseYB = rowY[rowB];
                                    int baseYC = rowY[rowC];
                                    // When a row's scale was changed (its depth clamped to 20), its
                                    // depth is recovered from the scale and x is interpolated
                                    // linearly toward the next row; e.g. rowX 0 to 100 over rowZ
                                    // 1000 to 2000 at depth 1500 gives 50.
                                    if (scaleA != 0 && scaleA != rowProjection[rowA]) {
                                        int depth = GameBase.toFixed(focalLength) / scaleA;
                                        baseXA = (rowX[rowA + 1] - rowX[rowA]) * (depth - rowDepth[rowA]) / (rowDepth[rowA + 1] - rowDepth[rowA])
                                                + rowX[rowA];
                                    }
                                    if (scaleB != 0 && scaleB != rowProjection[rowB]) {
                                        int depth = GameBase.toFixed(focalLength) / scaleB;
                                        baseXB = (rowX[rowB + 1] - rowX[rowB]) * (depth - rowDepth[rowB]) / (rowDepth[rowB + 1] - rowDepth[rowB])
                                                + rowX[rowB];
                                    }
                                    if (scaleC != 0 && scaleC != rowProjection[rowC]) {
                                        int depth = GameBase.toFixed(focalLength) / scaleC;
                                        baseXC = (rowX[rowC + 1] - rowX[rowC]) * (depth - rowDepth[rowC]) / (rowDepth[rowC + 1] - rowDepth[rowC])
                                                + rowX[rowC];
                                    }
                                    // A vertex on a row with zero scale skips the whole triangle.
                                    if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                        int pointYA = (part[2] & 0x1fff) + baseYA + cellOffsetY[type * cellsPerRow + cell];
                                        int pointYB = (part[4] & 0x1fff) + baseYB + cellOffsetY[type * cellsPerRow + cell];
                                        int pointYC = (part[6] & 0x1fff) + baseYC + cellOffsetY[type * cellsPerRow + cell];
                                        int pointXA;
                                        int pointXB;
                                        int pointXC;
                                        if (mirrored != 0) {
                                            pointXA = -part[1] + baseXA + cellOffsetX[type * cellsPerRow + cell];
                                            pointXB = -part[3] + baseXB + cellOffsetX[type * cellsPerRow + cell];
                                            pointXC = -part[5] + baseXC + cellOffsetX[type * cellsPerRow + cell];
                                        } else {
                                            pointXA = part[1] + baseXA + cellOffsetX[type * cellsPerRow + cell];
                                            pointXB = part[3] + baseXB + cellOffsetX[type * cellsPerRow + cell];
                                            pointXC = part[5] + baseXC + cellOffsetX[type * cellsPerRow + cell];
                                        }
                                        int screenXA = 88 + GameBase.fromFixed(pointXA * scaleA);
                                        int screenXB = 88 + GameBase.fromFixed(pointXB * scaleB);
                                        int screenXC = 88 + GameBase.fromFixed(pointXC * scaleC);
                                        int screenYA = horizonY - GameBase.fromFixed(pointYA * scaleA);
                                        int screenYB = horizonY - GameBase.fromFixed(pointYB * scaleB);
                                        int screenYC = horizonY - GameBase.fromFixed(pointYC * scaleC);
                                        GameBase.graphics.setColor(partColor);
                                        fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                    }
                                }
                            } else if (part[0] == 3) {
                                // Lines accept rows up to 10, but interpolation only runs below
                                // row 9 so row + 1 stays within the arrays.
                                int rowA = row + (part[2] >> 14);
                                int rowB = row + (part[4] >> 14);
                                if (rowA >= 0 && rowB >= 0 && rowA <= 10 && rowB <= 10) {
                                    int scaleA = rowScale[rowA];
                                    int scaleB = rowScale[rowB];
                                    int baseXA = rowX[rowA];
                                    int baseXB = rowX[rowB];
                                    int baseYA = rowY[rowA];
                                    int baseYB = rowY[rowB];
                                    if (scaleA != 0 && scaleA != rowProjection[rowA] && rowA < 9) {
                                        int depth = GameBase.toFixed(focalLength) / scaleA;
                                        baseXA = (rowX[rowA + 1] - rowX[rowA]) * (depth - rowDepth[rowA]) / (rowDepth[rowA + 1] - rowDepth[rowA])
                                                + rowX[rowA];
                                    }
                                    if (scaleB != 0 && scaleB != rowProjection[rowB] && rowB < 9) {
                                        int depth = GameBase.toFixed(focalLength) / scaleB;
                                        baseXB = (rowX[rowB + 1] - rowX[rowB]) * (depth - rowDepth[rowB]) / (rowDepth[rowB + 1] - rowDepth[rowB])
                                                + rowX[rowB];
                                    }
                                    if (scaleA != 0 && scaleB != 0) {
                                        int pointYA = (part[2] & 0x1fff) + baseYA + cellOffsetY[type * cellsPerRow + cell];
                                        int pointYB = (part[4] & 0x1fff) + baseYB + cellOffsetY[type * cellsPerRow + cell];
                                        int pointXA;
                                        int pointXB;
                                        if (mirrored != 0) {
                                            pointXA = -part[1] + baseXA + cellOffsetX[type * cellsPerRow + cell];
                                            pointXB = -part[3] + baseXB + cellOffsetX[type * cellsPerRow + cell];
                                        } else {
                                            pointXA = part[1] + baseXA + cellOffsetX[type * cellsPerRow + cell];
                                            pointXB = part[3] + baseXB + cellOffsetX[type * cellsPerRow + cell];
                                        }
                                        int screenXA = 88 + GameBase.fromFixed(pointXA * scaleA);
                                        int screenXB = 88 + GameBase.fromFixed(pointXB * scaleB);
                                        int screenYA = horizonY - GameBase.fromFixed(pointYA * scaleA);
                                        int screenYB = horizonY - GameBase.fromFixed(pointYB * scaleB);
                                        GameBase.graphics.setColor(partColor);
                                        drawClippedLine(screenXA, screenYA, screenXB, screenYB);
                                    }
                                }
                            } else if (part[0] == 5) {
                                // Low 8 bits pick the layer image and bits 12 to 15 the mirror
                                // mode, used by the layer quads that follow.
                                layerImage = part[1] & 0xff;
                                layerMirror = part[1] >> 12 & 0xf;
                            } else if (part[0] == 6 && row < 10 * part[9] / 100) {
                                mirrored = (code & 0x800) != 0 ? 1 : 0;
                                // Here the row offsets are masked to 0..3, so corners can only
                                // reach farther rows, never nearer ones.
                                int rowA = row + (part[2] >> 14 & 3);
                                int rowB = row + (part[4] >> 14 & 3);
                                int rowC = row + (part[6] >> 14 & 3);
                                int rowD = row + (part[8] >> 14 & 3);
                                if (rowA < 10 && rowB < 10 && rowC < 10 && rowD < 10) {
                                    int scaleA = rowScale[rowA];
                                    int scaleB = rowScale[rowB];
                                    int scaleC = rowScale[rowC];
                                    int scaleD = rowScale[rowD];
                                    if (scaleA != 0 && scaleB != 0 && scaleC != 0 && scaleD != 0) {
                                        // 14-bit signed y offsets
                                        int offsetYA = part[2] & 0x3fff;
                                        // Example: 0x3FF0 is 16368, minus 16384 gives -16.
                                        if (offsetYA > 8191) {
                                            offsetYA -= 16384;
                                        }
                                        int offsetYB = part[4] & 0x3fff;
                                        if (offsetYB > 8191) {
                                            offsetYB -= 16384;
                                        }
                                        int offsetYC = part[6] & 0x3fff;
                                        if (offsetYC > 8191) {
                                            offsetYC -= 16384;
                                        }
                                        int offsetYD = part[8] & 0x3fff;
                                        if (offsetYD > 8191) {
                                            offsetYD -= 16384;
                                        }
                                        int offsetXA = part[1];
                                        int offsetXB = part[3];
                                        // Mirroring occurs if either the cell bit or layer mode 1
                                        // is set; the XOR swaps make the new A offset the negated
                                        // old B and the new B the negated old A, and swap each
                                        // paired corner's y, scale and row.
                                        if (part[0] == 6 && (mirrored != 0 || layerMirror == 1)) {
                                            // Mirror the quad: swap and negate the x offsets, swap the paired corners
                                            int xorX = offsetXA ^ offsetXB;
                                            int oldXA = offsetXB ^ xorX;
                                            int oldXB = xorX ^ oldXA;
                                            offsetXA = -oldXB;
                                            offsetXB = -oldXA;
                                            int xorYAB = offsetYA ^ offsetYB;
                                            offsetYB ^= xorYAB;
                                            offsetYA = xorYAB ^ offsetYB;
                                            int xorYCD = offsetYC ^ offsetYD;
                                            offsetYD ^= xorYCD;
                                            offsetYC = xorYCD ^ offsetYD;
                                            int xorScaleAB = scaleA ^ scaleB;
                                            scaleB ^= xorScaleAB;
                                            scaleA = xorScaleAB ^ scaleB;
                                            int xorScaleCD = scaleC ^ scaleD;
                                            scaleD ^= xorScaleCD;
                                            scaleC = xorScaleCD ^ scaleD;
                                            int xorRowAB = rowA ^ rowB;
                                            rowB ^= xorRowAB;
                                            rowA = xorRowAB ^ rowB;
                                            int xorRowCD = rowC ^ rowD;
                                            rowD ^= xorRowCD;
                                            rowC = xorRowCD ^ rowD;
                                        }
                                        // Only the A and B corners get an x position; the quad is
                                        // passed as two x positions and four projected heights.
                                        int pointXA = offsetXA + (rowX[rowA] + 0);
                                        int pointXB = offsetXB + (rowX[rowB] + 0);
                                        int pointYA = offsetYA + rowY[rowA];
                                        int pointYB = offsetYB + rowY[rowB];
                                        int pointYC = offsetYC + rowY[rowC];
                                        int pointYD = offsetYD + rowY[rowD];
                                        int screenXA = 88 + GameBase.fromFixed(pointXA * scaleA);
                                        int screenXB = 88 + GameBase.fromFixed(pointXB * scaleB);
                                        int screenYA = horizonY - GameBase.fromFixed(pointYA * scaleA);
                                        int screenYB = horizonY - GameBase.fromFixed(pointYB * scaleB);
                                        int screenYC = horizonY - GameBase.fromFixed(pointYC * scaleC);
                                        int screenYD = horizonY - GameBase.fromFixed(pointYD * scaleD);
                                        // Layer images are numbered from 73, offset by the image
                                        // chosen in the last setup part.
                                        if (part[0] == 6) {
                                            drawLayer(73 + layerImage, screenXA, screenYA, screenXB, screenYB, screenYC, screenYD,
                                                    layerMirror == 1 ? 1 : 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Scaled sprite
                    if ((code & 0xf000) == 4096 && z != 0) {
                        int mirrored = (code & 0x800) != 0 ? 1 : 0;
                        int sprite = code & 0x7ff;
                        short offsetX = spriteXOffset[sprite];
                        int kind = spriteType[sprite] & 0xff;
                        int spriteX = offsetX + x;
                        int spriteY = spriteYOffset[kind] + y;
                        // Division happens before the shift, so the size is
                        // (toFixed(spriteDistance - 100) / z) doubled; the image number is 106
                        // plus the sprite kind.
                        drawFlippedSprite(106 + kind, GameBase.toFixed(spriteDistance - 100) / z << 1,
                                88 + GameBase.fromFixed(spriteX * scale), horizonY - GameBase.fromFixed(spriteY * scale),
                                mirrored != 0 ? 1 : 0);
                    }
                }
            }
            if (row <= 10) {
                // Drawn after the row's scenery and before its actors, so actors cover their own
                // shadows and the next nearer row covers all three.
                Entity[] shadows = rowShadowActors[row];
                short shadowCount = rowShadowCount[row];
                for (int i = 0; i < shadowCount; i++) {
                    shadows[i].drawShadow();
                }
                Entity[] actors = rowActors[row];
                short actorCount = rowActorCount[row];
                for (int i = 0; i < actorCount; i++) {
                    actors[i].draw();
                }
            }
        }
    }

    // Draws a bevelled grid quad lying flat on the given row.
    private static void rimQuad(int row, int offsetX, int offsetZ, int width, int length, int bevel, int color) {
        // Fails when the quad's far end reaches 1024 or beyond, the offset range used for z below.
        GameBase.check(offsetZ + length < 1024, "grid out of range");
        int baseX = rowX[row];
        int baseZ = rowDepth[row];
        int baseWorldY = rowY[row];
        int nextRow = row + 1;
        // Quad edges are interpolated toward the next row, so the farthest row draws none.
        if (nextRow >= 10) {
            return;
        }
        // Z offsets are converted from 1/1024 units and added to the row depth; the near edge is
        // pushed 128 deeper than its offset.
        int nearZ = baseZ + shiftByDelta(GameBase.toFixed(offsetZ) / 1024, 12, 10) + 128;
        int farZ = baseZ + shiftByDelta(GameBase.toFixed(offsetZ + length) / 1024, 12, 10);
        int innerZ = baseZ + shiftByDelta(GameBase.toFixed(offsetZ + length - bevel) / 1024, 12, 10);
        // Each depth divides the scale below, so a zero depth skips the quad.
        if (nearZ != 0 && farZ != 0 && innerZ != 0) {
            int nearScale = GameBase.toFixed(focalLength) / nearZ;
            int farScale = GameBase.toFixed(focalLength) / farZ;
            int innerScale = GameBase.toFixed(focalLength) / innerZ;
            if (nearScale > 0 && farScale > 0 && innerScale > 0) {
                // x drifts linearly from this row's x to the next row's with depth, so the far
                // edge follows a curving road.
                int nearLeft = offsetX + (rowX[nextRow] - baseX) * (nearZ - baseZ) / (rowDepth[nextRow] - baseZ) + baseX;
                int nearRight = nearLeft + width;
                int farLeft = offsetX + (rowX[nextRow] - baseX) * (farZ - baseZ) / (rowDepth[nextRow] - baseZ) + baseX;
                int farRight = farLeft + width;
                int nearInnerLeft = nearLeft + bevel;
                int nearInnerRight = nearRight - bevel;
                int innerLeft = offsetX + bevel + (rowX[nextRow] - baseX) * (innerZ - baseZ) / (rowDepth[nextRow] - baseZ) + baseX;
                // The inner far edge is narrower by one bevel on each side, framing the quad's
                // open middle.
                int innerRight = innerLeft + width - (bevel << 1);
                int nearY = baseWorldY;
                int farY = baseWorldY;
                int screenNearLeft = 88 + GameBase.fromFixed(nearLeft * nearScale);
                int screenNearRight = 88 + GameBase.fromFixed(nearRight * nearScale);
                int screenFarLeft = 88 + GameBase.fromFixed(farLeft * farScale);
                int screenFarRight = 88 + GameBase.fromFixed(farRight * farScale);
                int screenNearInnerLeft = 88 + GameBase.fromFixed(nearInnerLeft * nearScale);
                int screenNearInnerRight = 88 + GameBase.fromFixed(nearInnerRight * nearScale);
                int screenInnerLeft = 88 + GameBase.fromFixed(innerLeft * innerScale);
                int screenInnerRight = 88 + GameBase.fromFixed(innerRight * innerScale);
                int screenNearY = GameScreen.horizonY - GameBase.fromFixed(nearY * nearScale);
                int screenFarY = GameScreen.horizonY - GameBase.fromFixed(farY * farScale);
                int screenInnerY = GameScreen.horizonY - GameBase.fromFixed(nearY * innerScale);
                GameBase.graphics.setColor(color);
                // The first two triangles form the left and right rails from near to far; the next
                // two fill the bevels between the near inner corners and the inner far edge.
                fillTriangle(screenNearLeft, screenNearY, screenNearInnerLeft, screenNearY, screenFarLeft, screenFarY);
                fillTriangle(screenNearInnerRight, screenNearY, screenNearRight, screenNearY, screenFarRight, screenFarY);
                fillTriangle(screenNearInnerLeft, screenNearY, screenFarLeft, screenFarY, screenInnerLeft, screenInnerY);
                fillTriangle(screenNearInnerRight, screenNearY, screenInnerRight, screenInnerY, screenFarRight, screenFarY);
                // A line closes the far edge; the near edge is left open.
                drawClippedLine(screenFarLeft, screenFarY, screenFarRight, screenFarY);
                return;
            }
            return;
        }
    }

    /*
     * Draws the racing screen and resets race state. drawPlayfield recomputes the road segments, then
     * fills the background bands above the horizon, tiles the horizon image and draws the road. It
     * then sorts the active actors into per-segment buckets for renderScene and, at high speed, draws
     * radiating speed lines. resetGame ranks the actors, resets the player and counters, builds the
     * 14-row gridShapes table and clears the per-cell box arrays before initLevel. The software clip
     * helpers share the box held in clipBoxTop, clipBoxLeft, clipBoxBottom and clipBoxRight, so setClipBounds
     * must run before fillClipped or drawClippedLine. drawOriginX and drawOriginY hold the current
     * translation origin, which setOrigin keeps in step with moveCamera.
     */

    /**
     * 核心游戏界面，处理伪3D 路面渲染、精灵排序与裁剪绘制。
     */
    // --- 渲染与路面 (Segment) ---

    /** 静态数据 */

    public static final int[] altFrameOrder = {3, 7, 5, 89, 4, 8, 9};

    public static final int[] lookupTable = {};

    /**
     * 游戏数据与全局变量区
     */

    public static int deltaX = 0; //dx = x2 - x1;
    public static int deltaY = 0; //dy = y2 - y1;

    public static boolean pendingRedraw;
    public static int screenState;
    public static boolean overlayVisible;
    public static int menuIndex;
    public static int levelIndex;
    public static int hudTimer;
    public static int menuTimer;
    public static int mapPalette;
    public static int shadowColor;
    public static int trackWidth;
    public static int bannerStartY;


    /**
     * Resets the shared race state for a new run. initLevel is called last, so it sees the
     * counters, actor order and tables already reset.
     */
    private static void resetGame() {
        floorY = 220;
        Entity.frameCounter = 0;
        Entity.tickCounter = 0;
        curveAngle = 0;
        int i;
        for (i = 0; i < 10; i++) {
            lapTimes[i] = 0;
        }

        aboutTextY = 0;
        ballY = 0;
        focalLength = 130;
        isOver = false;
        Entity.setupGrid();

        // For each slot i, every later actor whose relativeRank against actors[i] is positive is
        // swapped in. raceIndex then records the slot the actor ends up in.
        for (i = 0; i < actors.length; i++) {
            for (int j = i + 1; j < actors.length; j++) {
                if (actors[j].projectDistance(actors[i]) > 0) {
                    Entity swappedActor = actors[i];
                    actors[i] = actors[j];
                    actors[j] = swappedActor;
                }
            }

            actors[i].raceIndex = i;
            // Actors are forced active only in modes 0 and 1; in other modes they keep their
            // current flag.
            if (mode == 0 || mode == 1) {
                actors[i].active = true;
            }
        }

        player.lateralOffset = 0;
        player.speed = 0;
        player.motionState = 0;
        player.active = true;
        Entity.gearIndex = 1;
        Entity.maxGear = 1;
        Entity.startTimer = 0;
        Entity.finishCount = 0;
        currentPitch = 0;
        skyScrollBase =pitchTotal= 0;
        startStepTime = startStep = 0;
        startBannerY = -35;
        eyeHeight = defaultEyeHeight;
        curveOffset = 0;
        viewX = player.position;
        horizonY = baseHorizonY;
        // Java's % and / keep the dividend's sign, so negatives are wrapped up. For example, 2500
        // gives viewProgress 452 and viewSegment 2, -2048 gives viewProgress 0 and viewSegment -2, which
        // wraps to segmentCount - 2, and -1000 gives viewProgress 24 and viewSegment -1.
        viewProgress = scrollOffset % 1024;
        viewSegment = scrollOffset / 1024;
        if (viewProgress < 0) {
            viewProgress += 1024;
            viewSegment--;
        }

        if (viewSegment < 0) {
            viewSegment += segmentCount;
        }

        int angle;
        // Actor count parity picks the angle: an odd count adds 2048 before wrapping to 1024.
        if ((actors.length & 1) == 0) {
            angle = GameBase.wrapAngle(GameBase.toAngle(actors.length >> 1), 1024);
        } else {
            angle = GameBase.wrapAngle(GameBase.toAngle(actors.length >> 1) + 2048, 1024);
        }

        GameBase.setAngle(angle, -32768);
        scrollOffset = -1024;
        cloudX = 0;
        skyScrollX = 0;
        // Column 0 starts at segmentCount - 1 and drops by one after each odd row, so rows 0 and 1 get
        // segmentCount - 1 and rows 12 and 13 get segmentCount - 7. Even rows are offset -(trackWidth/4) -
        // 125 with column 2 = 0. Odd rows are offset trackWidth/4 - 125 with column 2 = 512. With
        // trackWidth 400 the offsets are -225 and -25.
        gridShapes = new int[14][5];
        int shapeSegment = segmentCount - 1;

        for (i = 0; i < 14; i++) {
            gridShapes[i][0] = shapeSegment;
            gridShapes[i][3] = 250;
            gridShapes[i][4] = 100;
            gridShapes[i][4] = 15;

            if ((i & 1) == 0) {
                gridShapes[i][1] = -(roadHalfWidth >> 2) - (gridShapes[i][3] >> 1);
                gridShapes[i][2] = 0;
            } else {
                gridShapes[i][1] = (roadHalfWidth >> 2) - (gridShapes[i][3] >> 1);
                gridShapes[i][2] = 512;
            }

            if ((i & 1) == 1) {
                shapeSegment--;
            }
        }

        randomizeSpeedLines();
        Entity.clearQueue();
        slowDownTimeLeft = 0;
        slowDownActive = false;
        hudRedrawBits = 0;
        Entity.resetSkids();
        stopShake();
        bonusRound = 0;
        viewXOffset = 0;
        Entity.eventCount = 0;

        // Walks every cell from the highest index down to 0.
        for (i = segmentCount * cellsPerRow - 1; i >= 0; i--) {
            cellOffsetX[i] = 0;
            cellOffsetY[i] = 0;
            cellTriggered[i] = false;
        }

        sectionIndex = 0;
        // The % segmentCount wraps the next segment to 0 at the end of the track, and also when segmentCount
        // is 1.
        sectionShiftStep = laneStepPerColumn(sectionIndex, (sectionIndex + 1) % segmentCount);
        sectionShift = 0;
        sectionBlendStep = blendStepPerColumn(sectionIndex, (sectionIndex + 1) % segmentCount);
        sectionBlend = 0;
        buildLaneOffsets();
    }

    /**
     * Moves the camera by the change in origin and then stores the new origin. Going from (10,5)
     * to (30,5) moves it by (20,0).
     */
    private static void setOrigin(int x, int y) {
        GameBase.moveCamera(x - drawOriginX, y - drawOriginY);
        drawOriginX = x;
        drawOriginY = y;
    }

    /**
     * 重置画布裁剪大小  设置成我们的游戏窗口的默认大小
     */
    private static void resetClip() {
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * 设置裁剪区域 (相对于当前原点)
     * @param x x坐标
     * @param y y坐标
     * @param w 宽
     * @param h 高
     */
    private static void clipToRect(int x, int y, int w, int h) {
        graphics.setClip(x - drawOriginX, y - drawOriginY, w, h);
    }

    /**
     * 与当前裁剪区域求交 (相对于当前原点)
     * @param x x坐标
     * @param y y坐标
     * @param w 宽
     * @param h 高
     */
    private static void intersectClip(int x, int y, int w, int h) {
        graphics.clipRect(x - drawOriginX, y - drawOriginY, w, h);
    }

    /**
     * Thin pass-throughs to the matching graphics calls, with no origin adjustment.
     */
    private static void drawRgbBlock(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
    }

    private static void drawRegionAt(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }


    /**
     * Bucket index = segments ahead of rowSegment[0], wrapped by segmentCount. With segmentCount 100,
     * rowSegment[0] 98 and segment 2, this is -96 + 100 = 4. Buckets 0 to 8 always qualify, while
     * bucket 9 takes only actors whose segmentProgress is below viewProgress. projectToScreen runs
     * only when that range test passes, and its result decides.
     */
    private static void addSprite(Entity obj) {
        if (!obj.active) {
            return;
        }
        int bucketIndex;
        if ((bucketIndex = obj.segment - rowSegment[0]) < 0) {
            bucketIndex += segmentCount;
        }

        if ((bucketIndex < 9 || bucketIndex == 9 && obj.segmentProgress < viewProgress)
                && obj.projectToScreen(bucketIndex)) {
            short count = rowActorCount[bucketIndex];
            Entity[] bucket = rowActors[bucketIndex];

            int i = 0;
            // When the bucket is full, the actor is not drawn from it, but a type 0 actor is still
            // recorded in rowShadowActors.
            if (count < bucket.length) {
                //按 segmentProgress 降序插入
                for (; i < count && bucket[i].segmentProgress >= obj.segmentProgress; i++) {
                }
                // Shifts the tail right by one so bucket stays sorted descending. Equal progress
                // values land after the existing ones.
                for (int j = count; j > i; j--) {
                    bucket[j] = bucket[j - 1];
                }

                bucket[i] = obj;
                rowActorCount[bucketIndex]++;
            }

            if (obj.type == 0) {
                rowShadowActors[bucketIndex][rowShadowCount[bucketIndex]] = obj;
                rowShadowCount[bucketIndex]++;
            }
        }
    }

    /**
     * A true flag skips that side. The left band runs from minX to 4 px past the larger of xA and
     * xB, capped at maxX; xA 20, xB 30 and minX 0 give a 34 px band. The right band starts 4 px
     * inside the smaller right edge, but no lower than minX, and runs to maxX.
     */
    private static void drawEdgeMarks(boolean skipLeft, boolean skipRight, int xA, int xB, int widthA, int widthB, int yBottom, int yTop, int minX, int maxX, int color) {

        if (!skipLeft) {
            int leftBandEnd = Math.min(Math.max(xA, xB) + 4, maxX);
            if (minX < leftBandEnd) {
                graphics.setColor(color);  //绘制左边缘 的 竖线
                fillClipped(minX, yTop, leftBandEnd - minX, yBottom - yTop);
            }
        }
        if (!skipRight) {
            int rightBandStart = Math.max(Math.min(xA + widthA, xB + widthB) - 4, minX);
            if (maxX > rightBandStart) {
                graphics.setColor(color);  //绘制右侧的 竖线
                fillClipped(rightBandStart, yTop, maxX - rightBandStart, yBottom - yTop);
            }
        }
    }


    /**
     * computeSegments must run first, because the clip and horizon arrays read below come from it.
     */
    private static void drawPlayfield() throws Exception {
        computeSegments();    //每次都计算
        short width = 176;
        short height = 220;

        // Entry 10 sets the horizon clip; when its width is 0, the background bands and horizon
        // layer are skipped.
        if (clipWidth[10] > 0) {
            if (drawOriginY > 0) {
                graphics.setColor(backgroundColor);
                fillClipped(0 - drawOriginX, 0 - drawOriginY, width, drawOriginY);  //填充顶部背景
            }
            int stripHeight = cloudHeight;
            int stripBottom = cloudY + stripHeight;

            int lowerBandTop = skyY + skyDepth;

            intersectClip(clipLeft[10], 0, clipWidth[10], height);

            // The tiled band is clamped so it ends at rowScreenY[10]. With cloudY 40,
            // cloudHeight 60 and limit 80, stripBottom would be 100, so the band becomes 40 high ending
            // at 80.
            if (stripBottom > rowScreenY[10]) {
                stripHeight = rowScreenY[10] - cloudY;
                stripBottom = rowScreenY[10];
            }

            if (lowerBandTop > rowScreenY[10]) {
                lowerBandTop = rowScreenY[10];
            }

            if (cloudY > 0) {
                graphics.setColor(backgroundColor);
                fillClipped(0 - drawOriginX, 0, width, Math.min(cloudY, rowScreenY[10]) - 0);
            }

            if (stripBottom < rowScreenY[10]) {
                graphics.setColor(backgroundColor);
                fillClipped(0 - drawOriginX, stripBottom, width, rowScreenY[10] - stripBottom);
            }

            //横向平铺背景贴图
            int stripX = cloudX;
            // Tiles start at cloudX and step by cloudWidth, and the last tile is trimmed to the
            // screen width. With cloudX -10 and cloudWidth 64, tiles start at -10, 54 and 118, and
            // the last one is 58 wide. Anchor 20 is Graphics.TOP | Graphics.LEFT.
            while (stripX < width) {
                int tileWidth = stripX + cloudWidth > width ? width - stripX : cloudWidth;
                drawRegionAt(cloudImage, 0, 0, tileWidth, stripHeight, 0, stripX, cloudY, 20);
                stripX += cloudWidth;
            }

            sprites[horizonSpriteSlot].drawTileAt(graphics, horizonTile, skyScrollX, skyY, 0);
            sprites[horizonSpriteSlot].drawTileAt(graphics, horizonTile, skyScrollX, skyY, 0);
            // An extra copy shifted by skyWrap is drawn: before skyScrollX when skyScrollX is positive,
            // otherwise after it while that start is below width.
            if (skyScrollX > 0) {
                sprites[horizonSpriteSlot].drawTileAt(graphics, horizonTile, skyScrollX - skyWrap, skyY, 0);
            } else if (skyScrollX + skyWrap < width) {
                sprites[horizonSpriteSlot].drawTileAt(graphics, horizonTile, skyScrollX + skyWrap, skyY, 0);
            }

            // The +1 makes the shadow band include the rowScreenY[10] row itself.
            if (lowerBandTop < rowScreenY[10]) {
                graphics.setColor(fogColor);
                fillClipped(0 - drawOriginX, lowerBandTop, width, rowScreenY[10] - lowerBandTop + 1);
            }
        }

        drawRoad();

        if (weatherActive == 1) {
            drawBubbles();
        }

        for (int i = 0; i < actors.length; i++) {
            addSprite(actors[i]);
        }

        // Argument order is top, left, bottom, right, so the box spans x 0 to 176 and y 0 to 220.
        setClipBounds(0, 0, 220, width);
        renderScene();

        if (player.speed >= kmhToSpeed(240)) {
            intersectClip(1, 1, width - 2, height - 2);
            for (int i = 0; i < 12; i++) {
                int tx=GameBase.cos(speedLines[i][0])<<4;
                int ty=GameBase.sin(speedLines[i][0])<<4;
                int scale = (60 + speedLines[i][1]) / 10;
                if (i < 4) {
                    graphics.setColor(speedLineColorShort);
                    drawClippedLine(88 + GameBase.fromFixed(tx * 20), 120 + GameBase.fromFixed(ty * 20), 88 + shadowOffset + GameBase.fromFixed(tx * scale) / 3, 120 + GameBase.fromFixed(ty * scale) / 3);
                } else if (i < 9) {
                    graphics.setColor(speedLineColorMedium);
                    drawClippedLine(88 + GameBase.fromFixed(tx * 20), 120 + GameBase.fromFixed(ty * 20), 88 + shadowOffset + GameBase.fromFixed(tx * scale) / 2, 120 + GameBase.fromFixed(ty * scale) / 2);
                } else {
                    graphics.setColor(speedLineColorLong);
                    drawClippedLine(88 + GameBase.fromFixed(tx * 20), 120 + GameBase.fromFixed(ty * 20), 88 + shadowOffset + GameBase.fromFixed(tx * scale), 120 + GameBase.fromFixed(ty * scale));
                }
            }

            resetClip();
        }

        setClipBounds(0, 0, 220, width);
    }



    /**
     * Fills the area left of limitX between yTop and yBottom for one road slice. If the edge leans
     * right past limitX, the y where it meets limitX is interpolated. With yTop 100, yBottom 120,
     * xTop 50, xBottom 90 and limitX 70, yCut = 100 + 20*20/40 + 1 = 111, then 110 after the
     * decrement.
     */
    private static void drawLeftEdge(int xBottom, int xTop, int edgeA, int edgeB, int yBottom, int yTop,
                                     int minX, int limitX, int color, int fillColor){
        int yCut=yBottom;
        int stepX, edgeX, cornerY;
        if(xTop<xBottom){
            if(xBottom>limitX){ //边线越过右界时，求其与右界的交点
                yCut=yTop+(yBottom-yTop)*(limitX-xTop)/(xBottom-xTop)+1;
                xBottom=limitX;
            }

            yCut--;
            stepX=xBottom;
            edgeX=xTop;
            cornerY=yCut;
        }else{
            if(xTop>limitX){
                xTop=limitX;
            }

            stepX=xTop;
            edgeX=xBottom;
            cornerY=yTop;
        }

        int outerX;
        if((outerX=Math.min(edgeA, edgeB))<limitX){
            // A fillColor whose low 24 bits equal 16711935 skips the interior fill.
            if((fillColor&16777215)!=16711935){
                graphics.setColor(fillColor);
                if(edgeX<limitX){
                    fillClipped(edgeX, yTop, limitX-edgeX, yBottom-yTop);
                }
            }

            graphics.setColor(color);
            if(edgeX<limitX){
                fillTriangle(edgeX, yCut, xTop, yTop, xBottom, cornerY);
                if(yCut!=yBottom) {
                    fillClipped(xTop, yCut, stepX - edgeX, yBottom - yCut);
                }
            }

            // The band from the outer edge to the road edge is clamped so it never starts left of
            // minX.
            if(outerX<edgeX){
                if(outerX<minX){
                    outerX=minX;
                }
                fillClipped(outerX, yTop, edgeX - outerX, yBottom - yTop);
            }
        }
    }

    /**
     * Mirror of drawLeftEdge for the right side. Here the interpolation finds where a left-leaning
     * edge meets limitX, and the fill runs from limitX rightward.
     */
    private static void drawRightEdge(int xBottom, int xTop, int edgeA, int edgeB, int yBottom, int yTop,
                                      int limitX, int color, int fillColor) {
        int yCut = yBottom;
        int stepX, edgeX, cornerY;
        if (xTop > xBottom) {
            if (xBottom < limitX) { //边线越过左界时，求其与左界的交点
                yCut = yTop + (yBottom - yTop) * (limitX - xTop) / (xBottom - xTop) + 1;
                xBottom = limitX;
            }
            yCut--;
            stepX = xBottom;
            edgeX = xTop;
            cornerY = yCut;
        } else {
            if (xTop < limitX) {
                xTop = limitX;
            }
            stepX = xTop;
            edgeX = xBottom;
            cornerY = yTop;
        }

        int outerX;
        if ((outerX = Math.max(edgeA, edgeB)) > limitX) {
            if ((fillColor & 16777215) != 16711935) {
                graphics.setColor(fillColor);
                if (edgeX > limitX) {
                    fillClipped(limitX, yTop, edgeX - limitX, yBottom - yTop);
                }
            }

            graphics.setColor(color);
            if (edgeX > limitX) {
                fillTriangle(edgeX, yCut, xTop, yTop, xBottom, cornerY);
                if (yCut != yBottom) {
                    fillClipped(stepX, yCut, edgeX - stepX, yBottom - yCut);
                }
            }

            if (outerX > edgeX) {
                fillClipped(edgeX, yTop, outerX - edgeX, yBottom - yTop);
            }
        }
    }


    /**
     * Clips a segment to the software box and draws it. When both ends are inside, the line is
     * drawn as is. Otherwise it gathers up to two points: an inside endpoint and the crossings
     * with the top, bottom, left and right edges, in that order.
     */
    public static void drawClippedLine(int x1, int y1, int x2, int y2) {
        deltaX = x2 - x1;    //dx = x2 - x1
        deltaY = y2 - y1;    //dy = y2 - y1
        if ((deltaX | deltaY) == 0) {
            graphics.fillRect(x1, y1, 1, 1);  //点图
            return;
        }

        int code1 = regionCode(x1, y1);
        int code2 = regionCode(x2, y2);
        int codes;
        if ((codes = code1 | code2) == 32) {
            //两端都在裁剪框内
            graphics.drawLine(x1, y1, x2, y2);
            return;
        }

        //两端都在裁剪框同一侧之外时不绘制
        if ((codes & ~0xe) != 0 && (codes & ~0x380) != 0 && (codes & ~0x92) != 0 && (codes & ~0x248) != 0) {
            clipCount = 0;
            if (code1 == 32) {
                addClipPoint(x1, y1);
            }

            if (code2 == 32) {
                addClipPoint(x2, y2);
            }

            // Integer division truncates toward zero. Steep lines accept a crossing when the
            // endpoints' y values lie on opposite sides of the edge or on it; shallow lines accept
            // it when crossX lies between x1 and x2.
            if (deltaY != 0) {
                boolean steep = (deltaY >= 0 ? deltaY : -deltaY) > (deltaX >= 0 ? deltaX : -deltaX);
                //与上边界求交
                if (deltaX == 0) {
                    crossX = x1;
                    crossY = clipBoxTop;
                } else {
                    crossX = x1 + deltaX * (clipBoxTop - y1) / deltaY;
                    crossY = clipBoxTop;
                }

                if ((steep && (y1 == clipBoxTop || y2 == clipBoxTop || (clipBoxTop - y1 ^ clipBoxTop - y2) < 0)
                        || !steep && (crossX == x1 || crossX == x2 || (crossX - x1 ^ x2 - crossX) > 0))
                        && crossX >= clipBoxLeft && crossX <= clipBoxRight) {
                    addClipPoint(crossX, crossY);
                }

                if (clipCount < 2) {
                    //与下边界求交
                    if (deltaX == 0) {
                        crossX = x1;
                        crossY = clipBoxBottom;
                    } else {
                        crossX = x1 + deltaX * (clipBoxBottom - y1) / deltaY;
                        crossY = clipBoxBottom;
                    }

                    if ((steep && (y1 == clipBoxBottom || y2 == clipBoxBottom || (clipBoxBottom - y1 ^ clipBoxBottom - y2) < 0)
                            || !steep && (crossX == x1 || crossX == x2 || (crossX - x1 ^ x2 - crossX) > 0))
                            && crossX >= clipBoxLeft && crossX <= clipBoxRight) {
                        addClipPoint(crossX, crossY);
                    }
                }
            }

            // With box 0..176 by 0..220 and line (-10,50) to (30,90), the inside end (30,90) is
            // kept and the bottom crossing at x 160 is rejected. The left crossing (0,60) is then
            // added, so (30,90) to (0,60) is drawn.
            if (deltaX != 0 && clipCount < 2) {
                boolean flat = (deltaX >= 0 ? deltaX : -deltaX) > (deltaY >= 0 ? deltaY : -deltaY);
                //与左边界求交
                if (deltaY == 0) {
                    crossX = clipBoxLeft;
                    crossY = y1;
                } else {
                    crossX = clipBoxLeft;
                    crossY = y1 + deltaY * (clipBoxLeft - x1) / deltaX;
                }

                if ((flat && (x1 == clipBoxLeft || x2 == clipBoxLeft || (clipBoxLeft - x1 ^ clipBoxLeft - x2) < 0)
                        || !flat && (crossY == y1 || crossY == y2 || (crossY - y1 ^ y2 - crossY) > 0))
                        && crossY >= clipBoxTop && crossY <= clipBoxBottom) {
                    addClipPoint(crossX, crossY);
                }

                // The right edge is tried only when exactly one point is known, because a second
                // point completes the segment.
                if (clipCount == 1) {
                    //与右边界求交
                    if (deltaY == 0) {
                        crossX = clipBoxRight;
                        crossY = y1;
                    } else {
                        crossX = clipBoxRight;
                        crossY = y1 + deltaY * (clipBoxRight - x1) / deltaX;
                    }

                    if ((flat && (x1 == clipBoxRight || x2 == clipBoxRight || (clipBoxRight - x1 ^ clipBoxRight - x2) < 0)
                            || !flat && (crossY == y1 || crossY == y2 || (crossY - y1 ^ y2 - crossY) > 0))
                            && crossY >= clipBoxTop && crossY <= clipBoxBottom) {
                        addClipPoint(crossX, crossY);
                    }
                }
            }

            // With fewer than two points, as when the line only touches a corner, nothing is
            // drawn.
            if (clipCount == 2) {
                graphics.drawLine(clipPoints[0], clipPoints[1], clipPoints[2], clipPoints[3]);
            }
        }
    }

    private static void drawImageAt(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Rejects rectangles wholly outside the box, then trims each side. For example, x -5 and width
     * 20 with clipBoxLeft 0 become x 0 and width 15. Right and bottom are trimmed so the fill stops
     * just before clipBoxRight and clipBoxBottom.
     */
    private static void fillClipped(int x, int y, int width, int height) {
        if (x < clipBoxRight && x + width >= clipBoxLeft && y < clipBoxBottom && y + height >= clipBoxTop) {
            if (x < clipBoxLeft) {
                int iShift = clipBoxLeft - x;
                x += iShift;
                width -= iShift;
            }

            if (x + width >= clipBoxRight) {
                width -= x + width - clipBoxRight;
            }

            if (y < clipBoxTop) {
                int iShift = clipBoxTop - y;
                y += iShift;
                height -= iShift;
            }

            if (y + height >= clipBoxBottom) {
                height -= y + height - clipBoxBottom;
            }

            if (width > 0 && height > 0) {
                graphics.fillRect(x, y, width, height);
            }

        }
    }

    /**
     * 返回点相对裁剪框的区域码 (3x3 网格中的一位，32 表示在框内)
     */
    private static int regionCode(int x, int y) {
        // Left column codes are 2, 16 and 128, the middle column 4, 32 and 256, and the right
        // column 8, 64 and 512, from top to bottom.
        if (x < clipBoxLeft) {
            return y < clipBoxTop ? 2 : (y <= clipBoxBottom ? 16 : 128);
        } else if (x <= clipBoxRight) {
            return y < clipBoxTop ? 4 : (y <= clipBoxBottom ? 32 : 256);
        } else {
            return y < clipBoxTop ? 8 : (y <= clipBoxBottom ? 64 : 512);
        }
    }

    /**
     * Skips an already stored point, so a crossing at a box corner found on two edges counts once.
     */
    private static void addClipPoint(int x, int y) {
        for (int i = 0; i < clipCount; ++i) {
            if (clipPoints[i << 1] == x && clipPoints[(i << 1) + 1] == y) {
                return;
            }
        }

        clipPoints[clipCount << 1] = x;
        clipPoints[(clipCount << 1) + 1] = y;
        ++clipCount;
    }


    /**
     * Parameters are in top, left, bottom, right order, not x, y, width, height.
     */
    private static void setClipBounds(int top, int left, int bottom, int right) {
        clipBoxTop = top;
        clipBoxLeft = left;
        clipBoxBottom = bottom;
        clipBoxRight = right;
    }

  /*
   * Clips and fills triangles against a clip rectangle, and composites multi-cell sprite frames into
   * ARGB pixel arrays. fillTriangle draws degenerate input as a point or a line and draws triangles
   * that lie fully inside directly. Otherwise it tests all four sides of the clip rectangle through
   * clipAgainstHorizontal and clipAgainstVertical, which call intersectHorizontal and intersectVertical for each triangle
   * edge. These helpers pass data through static fields (dx1..dy3, regionFlag0..2, edgeOffset,
   * clipRegions, edgePoints), so calls must not interleave and must run in the order fillTriangle
   * makes them. decodeFrame builds one frame from its cells and stores the pixels and size under a
   * slot.
   */
  public static final int[] indexTable = new int[] { 0, 1, 2, 97, 3, 4, 5, 6 };

  public static int[][] frameData;
  
  /**
   * Coordinate of the clip side being tested; the intersect helpers add it back when recording
   * into edgePoints, so it must be set before each clipEdge call.
   */
  public static int edgeOffset;
  
  /**
   * Edge vectors of the current triangle: edge 1 runs vertex1 to vertex2, edge 2 runs vertex1 to
   * vertex3, edge 3 runs vertex2 to vertex3; the helpers pick them by side number.
   */
  public static int dx1, dx2, dx3;
  public static int dy1, dy2, dy3;
  
  /**
   * Outcodes of the three vertices from regionCode, where 32 means inside the clip rectangle.
   */
  public static int regionFlag0, regionFlag1, regionFlag2;
  /**
   * Crossing most recently computed by an intersect helper; intersectHorizontal always leaves lastClipY
   * at 0 and intersectVertical always leaves lastClipX at 0.
   */
  public static int lastClipX, lastClipY;

  private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    int regionUnion;
    int firstEdge;
    int secondEdge;
    // Stored in static fields because the clip helpers called later read these deltas instead of
    // taking them as parameters.
    dx1 = x2 - x1;
    dy1 = y2 - y1;
    dx2 = x3 - x1;
    dy2 = y3 - y1;
    dx3 = x3 - x2;
    dy3 = y3 - y2;
    // An OR of ints is zero only when every operand is zero, so this catches all three vertices
    // coinciding, drawn as one pixel.
    if ((dx1 | dx2 | dx3 | dy1 | dy2 | dy3) == 0) {
      fillClipped(x1, y1, 1, 1);
      return;
    } 
    // A zero-length edge 1 or 3 means vertex2 coincides with vertex1 or vertex3, so the segment
    // vertex1 to vertex3 covers the whole shape.
    if ((dx1 | dy1) == 0 || ((
      dx3 | dy3) == 0)) {
      drawClippedLine(x1, y1, x3, y3);
      return;
    } 
    if ((dx2 | dy2) == 0) {
      drawClippedLine(x1, y1, x2, y2);
      return;
    } 
    // All three x values are equal, so the shape is a vertical segment; when y2-y1 and y3-y2 share
    // a sign, vertex2 lies between the others and the outer pair vertex1 to vertex3 is drawn.
    if ((dx1 | dx2) == 0) {
      if ((y2 - y1 ^ y3 - y2) >= 0) {
        drawClippedLine(x1, y1, x3, y3);
        return;
      } 
      // Here the sign test places vertex1 between vertex2 and vertex3.
      if ((y1 - y2 ^ y3 - y1) >= 0) {
        drawClippedLine(x2, y2, x3, y3);
        return;
      } 
      drawClippedLine(x1, y1, x2, y2);
      return;
    } 
    // Collinearity test comparing slopes in 8.8 fixed point: dy1=2, dx1=4 and dy2=3, dx2=6 both
    // give 512/4 = 768/6 = 128; the x sign tests below then choose the outer pair as in the
    // vertical case.
    if (dx1 != 0 && dx2 != 0 && (dy1 << 8) / dx1 == (dy2 << 8) / dx2) {
      if ((x2 - x1 ^ x3 - x2) >= 0) {
        drawClippedLine(x1, y1, x3, y3);
        return;
      } 
      if ((x1 - x2 ^ x3 - x1) >= 0) {
        drawClippedLine(x2, y2, x3, y3);
        return;
      } 
      drawClippedLine(x1, y1, x2, y2);
      return;
    } 
    regionFlag0 = regionCode(x1, y1);
    regionFlag1 = regionCode(x2, y2);
    regionFlag2 = regionCode(x3, y3);
    // all three vertices lie inside the clip rectangle
    if ((regionUnion = regionFlag0 | regionFlag1 | regionFlag2) == 32) {
      GameBase.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
      return;
    } 
    // Trivial rejection: nothing is drawn when every bit set in the union lies within the
    // complement of one of these four masks.
    if ((regionUnion & 0xFFFFFFF1) == 0 || (regionUnion & 0xFFFFFC7F) == 0 ||
      (regionUnion & 0xFFFFFF6D) == 0 || (regionUnion & 0xFFFFFDB7) == 0)
      return; 
    // Each side is tested with coordinates shifted so that side lies on y=0 or x=0, which lets the
    // helpers find a crossing by solving for one zero coordinate.
    edgeOffset = clipBoxTop;
    int topResult = clipAgainstHorizontal(x1, y1 - clipBoxTop, x2, y2 - clipBoxTop, x3, y3 - clipBoxTop, clipRegions[0]);
    edgeOffset = clipBoxLeft;
    int leftResult = clipAgainstVertical(x1 - clipBoxLeft, y1, x2 - clipBoxLeft, y2, x3 - clipBoxLeft, y3, clipRegions[1]);
    edgeOffset = clipBoxBottom;
    int bottomResult = clipAgainstHorizontal(x1, y1 - clipBoxBottom, x2, y2 - clipBoxBottom, x3, y3 - clipBoxBottom, clipRegions[2]);
    edgeOffset = clipBoxRight;
    int rightResult = clipAgainstVertical(x1 - clipBoxRight, y1, x2 - clipBoxRight, y2, x3 - clipBoxRight, y3, clipRegions[3]);
    // Crossings come back relative to their side; only the shifted coordinate needs the offset
    // added to return to screen coordinates.
    clipRegions[2][1] = clipRegions[2][1] + clipBoxBottom;
    clipRegions[2][3] = clipRegions[2][3] + clipBoxBottom;
    clipRegions[3][0] = clipRegions[3][0] + clipBoxRight;
    clipRegions[3][2] = clipRegions[3][2] + clipBoxRight;
    clipRegions[0][1] = clipRegions[0][1] + clipBoxTop;
    clipRegions[0][3] = clipRegions[0][3] + clipBoxTop;
    clipRegions[1][0] = clipRegions[1][0] + clipBoxLeft;
    clipRegions[1][2] = clipRegions[1][2] + clipBoxLeft;
    // cornerMask marks clip corners inside the triangle: 2 top-left, 4 top-right, 8 bottom-left,
    // 16 bottom-right. With two crossings on a side, a corner counts when the crossings touch it
    // or straddle it, which shows as a negative XOR of the two differences.
    int cornerMask = 0;
    if (topResult > 256) {
      if (clipRegions[0][0] == clipBoxLeft || clipRegions[0][2] == clipBoxLeft || (clipRegions[0][0] - clipBoxLeft ^ clipRegions[0][2] - clipBoxLeft) < 0)
        cornerMask = 2; 
      if (clipRegions[0][0] == clipBoxRight || clipRegions[0][2] == clipBoxRight || (clipRegions[0][0] - clipBoxRight ^ clipRegions[0][2] - clipBoxRight) < 0)
        cornerMask |= 0x4; 
    } else if (topResult > 0) {
      if (clipRegions[0][0] == clipBoxLeft) {
        cornerMask = 2;
      } else if (clipRegions[0][0] == clipBoxRight) {
        cornerMask = 4;
      } 
    } 
    if (bottomResult > 256) {
      if (clipRegions[2][0] == clipBoxLeft || clipRegions[2][2] == clipBoxLeft || (clipRegions[2][0] - clipBoxLeft ^ clipRegions[2][2] - clipBoxLeft) < 0)
        cornerMask |= 0x8; 
      if (clipRegions[2][0] == clipBoxRight || clipRegions[2][2] == clipBoxRight || (clipRegions[2][0] - clipBoxRight ^ clipRegions[2][2] - clipBoxRight) < 0)
        cornerMask |= 0x10; 
    } else if (bottomResult > 0) {
      if (clipRegions[2][0] == clipBoxLeft) {
        cornerMask |= 0x8;
      } else if (clipRegions[2][0] == clipBoxRight) {
        cornerMask |= 0x10;
      } 
    } 
    // 30 is 2|4|8|16, so all four corners are covered and the whole clip rectangle is filled.
    if (cornerMask == 30)
      GameBase.graphics.fillRect(clipBoxLeft, clipBoxTop, clipBoxRight - clipBoxLeft, clipBoxBottom - clipBoxTop); 
    // The polygon is gathered once around the rectangle: top from right to left, left side
    // downward, bottom from left to right, right side upward. Each pair of crossings is ordered to
    // follow that direction, and crossings outside the rectangle's span are dropped.
    clipCount = 0;
    if (topResult > 256) {
      if ((cornerMask & 0x4) != 0)
        addClipPoint(clipBoxRight, clipBoxTop); 
      if (clipRegions[0][0] > clipRegions[0][2]) {
        if (clipRegions[0][0] >= clipBoxLeft && clipRegions[0][0] <= clipBoxRight)
          addClipPoint(clipRegions[0][0], clipRegions[0][1]); 
        if (clipRegions[0][2] >= clipBoxLeft && clipRegions[0][2] <= clipBoxRight)
          addClipPoint(clipRegions[0][2], clipRegions[0][3]); 
      } else {
        if (clipRegions[0][2] >= clipBoxLeft && clipRegions[0][2] <= clipBoxRight)
          addClipPoint(clipRegions[0][2], clipRegions[0][3]); 
        if (clipRegions[0][0] >= clipBoxLeft && clipRegions[0][0] <= clipBoxRight)
          addClipPoint(clipRegions[0][0], clipRegions[0][1]); 
      } 
      if ((cornerMask & 0x2) != 0)
        addClipPoint(clipBoxLeft, clipBoxTop); 
    } else if (topResult > 0 && clipRegions[0][0] >= clipBoxLeft && clipRegions[0][0] <= clipBoxRight) {
      addClipPoint(clipRegions[0][0], clipRegions[0][1]);
    } 
    if (leftResult > 256) {
      if (clipRegions[1][1] > clipRegions[1][3]) {
        if (clipRegions[1][3] >= clipBoxTop && clipRegions[1][3] <= clipBoxBottom)
          addClipPoint(clipRegions[1][2], clipRegions[1][3]); 
        if (clipRegions[1][1] >= clipBoxTop && clipRegions[1][1] <= clipBoxBottom)
          addClipPoint(clipRegions[1][0], clipRegions[1][1]); 
      } else {
        if (clipRegions[1][1] >= clipBoxTop && clipRegions[1][1] <= clipBoxBottom)
          addClipPoint(clipRegions[1][0], clipRegions[1][1]); 
        if (clipRegions[1][3] >= clipBoxTop && clipRegions[1][3] <= clipBoxBottom)
          addClipPoint(clipRegions[1][2], clipRegions[1][3]); 
      } 
      if ((cornerMask & 0x8) != 0)
        addClipPoint(clipBoxLeft, clipBoxBottom); 
    } else if (leftResult > 0 && clipRegions[1][1] >= clipBoxTop && clipRegions[1][1] <= clipBoxBottom) {
      addClipPoint(clipRegions[1][0], clipRegions[1][1]);
    } 
    if (bottomResult > 256) {
      if (clipRegions[2][0] > clipRegions[2][2]) {
        if (clipRegions[2][2] >= clipBoxLeft && clipRegions[2][2] <= clipBoxRight)
          addClipPoint(clipRegions[2][2], clipRegions[2][3]); 
        if (clipRegions[2][0] >= clipBoxLeft && clipRegions[2][0] <= clipBoxRight)
          addClipPoint(clipRegions[2][0], clipRegions[2][1]); 
      } else {
        if (clipRegions[2][0] >= clipBoxLeft && clipRegions[2][0] <= clipBoxRight)
          addClipPoint(clipRegions[2][0], clipRegions[2][1]); 
        if (clipRegions[2][2] >= clipBoxLeft && clipRegions[2][2] <= clipBoxRight)
          addClipPoint(clipRegions[2][2], clipRegions[2][3]); 
      } 
      if ((cornerMask & 0x10) != 0)
        addClipPoint(clipBoxRight, clipBoxBottom); 
    } else if (bottomResult > 0 && clipRegions[2][0] >= clipBoxLeft && clipRegions[2][0] <= clipBoxRight) {
      addClipPoint(clipRegions[2][0], clipRegions[2][1]);
    } 
    if (rightResult > 256) {
      if (clipRegions[3][1] > clipRegions[3][3]) {
        if (clipRegions[3][1] >= clipBoxTop && clipRegions[3][1] <= clipBoxBottom)
          addClipPoint(clipRegions[3][0], clipRegions[3][1]); 
        if (clipRegions[3][3] >= clipBoxTop && clipRegions[3][3] <= clipBoxBottom)
          addClipPoint(clipRegions[3][2], clipRegions[3][3]); 
      } else {
        if (clipRegions[3][3] >= clipBoxTop && clipRegions[3][3] <= clipBoxBottom)
          addClipPoint(clipRegions[3][2], clipRegions[3][3]); 
        if (clipRegions[3][1] >= clipBoxTop && clipRegions[3][1] <= clipBoxBottom)
          addClipPoint(clipRegions[3][0], clipRegions[3][1]); 
      } 
    } else if (rightResult > 0 && clipRegions[3][1] >= clipBoxTop && clipRegions[3][1] <= clipBoxBottom) {
      addClipPoint(clipRegions[3][0], clipRegions[3][1]);
    } 
    // Fan triangulation from the first point: five points fill (p0,p1,p2), (p0,p2,p3) and
    // (p0,p3,p4). This relies on the gathered points forming an ordered convex polygon.
    for (int index = 1; index < clipCount - 1; index++)
      GameBase.graphics.fillTriangle(clipPoints[0], clipPoints[1], clipPoints[index << 1], clipPoints[(index << 1) + 1], clipPoints[index + 1 << 1], clipPoints[(index + 1 << 1) + 1]); 
    // The second pass covers the area around vertices lying strictly inside the rectangle; a
    // vertex on any border line is left out.
    clipCount = 0;
    // insideOrder packs the numbers of the inside vertices one per byte, in vertex order: vertex1
    // and vertex2 inside give 1<<8|2 = 258, and vertex2 alone gives 2.
    int insideOrder = 0;
    if (regionFlag0 == 32 && x1 != clipBoxLeft && y1 != clipBoxTop && x1 != clipBoxRight && y1 != clipBoxBottom) {
      addClipPoint(x1, y1);
      insideOrder = 1;
    } 
    if (regionFlag1 == 32 && x2 != clipBoxLeft && y2 != clipBoxTop && x2 != clipBoxRight && y2 != clipBoxBottom) {
      addClipPoint(x2, y2);
      insideOrder = insideOrder << 8 | 0x2;
    } 
    if (regionFlag2 == 32 && x3 != clipBoxLeft && y3 != clipBoxTop && x3 != clipBoxRight && y3 != clipBoxBottom) {
      addClipPoint(x3, y3);
      insideOrder = insideOrder << 8 | 0x3;
    } 
    if (insideOrder == 0)
      return; 
    // The edges chosen meet at the odd vertex: for 258 (only vertex3 outside) or 3 (only vertex3
    // inside) they are edges 3 and 2, both ending at vertex3. Their recorded crossings close the
    // polygon after the inside vertices.
    if (insideOrder == 258 || insideOrder == 3) {
      firstEdge = 3;
      secondEdge = 2;
    } else if (insideOrder == 259 || insideOrder == 2) {
      firstEdge = 3;
      secondEdge = 1;
    } else {
      firstEdge = 2;
      secondEdge = 1;
    } 
    addClipPoint(edgePoints[(firstEdge << 1) - 2], edgePoints[(firstEdge << 1) - 1]);
    addClipPoint(edgePoints[(secondEdge << 1) - 2], edgePoints[(secondEdge << 1) - 1]);
    // Two points make only a segment, so it is drawn as a line instead of a fan.
    if (clipCount == 2) {
      GameBase.graphics.drawLine(clipPoints[0], clipPoints[1], clipPoints[2], clipPoints[3]);
      return;
    } 
    if (clipCount > 2)
      for (int index = 1; index < clipCount - 1; index++)
        GameBase.graphics.fillTriangle(clipPoints[0], clipPoints[1], clipPoints[index << 1], clipPoints[(index << 1) + 1], clipPoints[index + 1 << 1], clipPoints[(index + 1 << 1) + 1]);  
  }
  
  /**
   * Finds where the triangle's edges cross y=0 in the shifted coordinates it is given. The result
   * is 0 for no crossing, a side number 1 to 3 when one crossing is in edge[0..1], or
   * second<<8|first when two distinct crossings fill edge[0..3]. Callers therefore read any value
   * above 256 as two crossings.
   */
  private static int clipAgainstHorizontal(int x1, int y1, int x2, int y2, int x3, int y3, int[] edge) {
    int result = 0;
    // Edge 1 is horizontal. If it lies on the line, its endpoints are the crossings and the result
    // is 3<<8|2 = 770, the same form as two hits; endpoints inside the clip area also go to
    // edgePoints with the offset restored.
    if (dy1 == 0) {
      if (y1 == 0) {
        edge[0] = x1;
        edge[1] = y1;
        edge[2] = x2;
        edge[3] = y2;
        if (regionFlag0 == 32) {
          edgePoints[2] = x1;
          edgePoints[3] = y1 + edgeOffset;
        } 
        if (regionFlag1 == 32) {
          edgePoints[4] = x2;
          edgePoints[5] = y2 + edgeOffset;
        } 
        return 770;
      } 
      // Otherwise only edges 2 and 3 can cross, and only when vertex3 is on the line or on the
      // opposite side from vertex1; if neither holds, the result stays 0.
      if ((y1 ^ y3) < 0 || y3 == 0)
        return intersectHorizontal(3, x2, y2, intersectHorizontal(2, x1, y1, 0, edge), edge); 
    } else {
      // Edge 2 is horizontal: the same handling, with 769 = 3<<8|1 when it lies on the line and
      // vertex2 as the opposite point.
      if (dy2 == 0) {
        if (y3 == 0) {
          edge[0] = x1;
          edge[1] = y1;
          edge[2] = x3;
          edge[3] = y3;
          if (regionFlag0 == 32) {
            edgePoints[0] = x1;
            edgePoints[1] = y1 + edgeOffset;
          } 
          if (regionFlag2 == 32) {
            edgePoints[4] = x3;
            edgePoints[5] = y3 + edgeOffset;
          } 
          return 769;
        } 
        if ((y2 ^ y3) < 0 || y2 == 0)
          return intersectHorizontal(3, x2, y2, intersectHorizontal(1, x1, y1, 0, edge), edge); 
      } else {
        // No edge is horizontal, so all three are tested; each inner result is passed outward as
        // hits, so the first crossing found stays in edge[0..1].
        if (dy3 != 0) {
          result = intersectHorizontal(3, x2, y2, intersectHorizontal(2, x1, y1, intersectHorizontal(1, x1, y1, 0, edge), edge), edge);
          return result;
        } 
        // Only edge 3 is horizontal: the result is 513 = 2<<8|1 when it lies on the line;
        // otherwise edges 1 and 2 are tested if vertex1 is opposite or on it.
        if (y3 == 0) {
          edge[0] = x2;
          edge[1] = y2;
          edge[2] = x3;
          edge[3] = y3;
          if (regionFlag1 == 32) {
            edgePoints[0] = x2;
            edgePoints[1] = y2 + edgeOffset;
          } 
          if (regionFlag2 == 32) {
            edgePoints[2] = x3;
            edgePoints[3] = y3 + edgeOffset;
          } 
          return 513;
        } 
        if ((y1 ^ y2) < 0 || y1 == 0)
          return intersectHorizontal(2, x1, y1, intersectHorizontal(1, x1, y1, 0, edge), edge); 
      } 
    } 
    return result;
  }
  
  /**
   * Counterpart of clipAgainstHorizontal for the vertical line x=0: it tests dx where that tests dy and
   * calls intersectVertical, with the same return encoding and edgePoints slots.
   */
  private static int clipAgainstVertical(int x1, int y1, int x2, int y2, int x3, int y3, int[] edge) {
    int result = 0;
    if (dx1 == 0) {
      if (x1 == 0) {
        edge[0] = x1;
        edge[1] = y1;
        edge[2] = x2;
        edge[3] = y2;
        if (regionFlag0 == 32) {
          edgePoints[2] = x1 + edgeOffset;
          edgePoints[3] = y1;
        } 
        if (regionFlag1 == 32) {
          edgePoints[4] = x2 + edgeOffset;
          edgePoints[5] = y2;
        } 
        return 770;
      } 
      if ((x1 ^ x3) < 0 || x3 == 0)
        return intersectVertical(3, x2, y2, intersectVertical(2, x1, y1, 0, edge), edge); 
    } else {
      if (dx2 == 0) {
        if (x3 == 0) {
          edge[0] = x1;
          edge[1] = y1;
          edge[2] = x3;
          edge[3] = y3;
          if (regionFlag0 == 32) {
            edgePoints[0] = x1 + edgeOffset;
            edgePoints[1] = y1;
          } 
          if (regionFlag2 == 32) {
            edgePoints[4] = x3 + edgeOffset;
            edgePoints[5] = y3;
          } 
          return 769;
        } 
        if ((x2 ^ x3) < 0 || x2 == 0)
          return intersectVertical(3, x2, y2, intersectVertical(1, x1, y1, 0, edge), edge); 
      } else {
        if (dx3 != 0) {
          result = intersectVertical(3, x2, y2, intersectVertical(2, x1, y1, intersectVertical(1, x1, y1, 0, edge), edge), edge);
          return result;
        } 
        if (x3 == 0) {
          edge[0] = x2;
          edge[1] = y2;
          edge[2] = x3;
          edge[3] = y3;
          if (regionFlag1 == 32) {
            edgePoints[0] = x2 + edgeOffset;
            edgePoints[1] = y2;
          } 
          if (regionFlag2 == 32) {
            edgePoints[2] = x3 + edgeOffset;
            edgePoints[3] = y3;
          } 
          return 513;
        } 
        if ((x1 ^ x2) < 0 || x1 == 0)
          return intersectVertical(2, x1, y1, intersectVertical(1, x1, y1, 0, edge), edge); 
      } 
    } 
    return result;
  }
  
  /**
   * Tests one edge against y=0 and merges the outcome into hits. startX,startY is the edge's first
   * vertex (vertex1 for sides 1 and 2, vertex2 for side 3), as the callers pass it.
   */
  private static int intersectHorizontal(int side, int startX, int startY, int hits, int[] edge) {
    int endX = startX;
    int endY = startY;
    int steep = 0;
    switch (side) {
      case 2:
        if (dy2 == 0)
          return hits; 
        if (dx2 == 0) {
          lastClipX = startX;
          lastClipY = 0;
        } else {
          // x-intercept by similar triangles: starting at (10,-5) with dx2=4 and dy2=10, the
          // crossing is 10 - 4*(-5)/10 = 12; the integer division truncates toward zero.
          lastClipX = startX - dx2 * startY / dy2;
          lastClipY = 0;
        } 
        endX += dx2;
        endY += dy2;
        // A steep edge is tested by whether its y values straddle 0, a shallow one by whether the
        // intercept falls between its x ends, so each test uses the coordinate that changes most.
        steep = ((dy2 >= 0) ? dy2 : -dy2) > ((dx2 >= 0) ? dx2 : -dx2) ? 1 : 0;
        break;
      case 3:
        if (dy3 == 0)
          return hits; 
        if (dx3 == 0) {
          lastClipX = startX;
          lastClipY = 0;
        } else {
          lastClipX = startX - dx3 * startY / dy3;
          lastClipY = 0;
        } 
        endX += dx3;
        endY += dy3;
        steep = ((dy3 >= 0) ? dy3 : -dy3) > ((dx3 >= 0) ? dx3 : -dx3) ? 1 : 0;
        break;
      case 1:
        if (dy1 == 0)
          return hits; 
        if (dx1 == 0) {
          lastClipX = startX;
          lastClipY = 0;
        } else {
          lastClipX = startX - dx1 * startY / dy1;
          lastClipY = 0;
        } 
        endX += dx1;
        endY += dy1;
        steep = ((dy1 >= 0) ? dy1 : -dy1) > ((dx1 >= 0) ? dx1 : -dx1) ? 1 : 0;
        break;
    } 
    // The XOR of two differences is nonnegative when they share a sign, meaning lastClipX lies
    // between startX and endX inclusive.
    if ((steep != 0 && (startY == 0 || endY == 0 || (startY ^ endY) < 0)) || (steep == 0 && (lastClipX == startX || lastClipX == endX || (lastClipX - startX ^ endX - lastClipX) >= 0))) {
      int region = regionCode(lastClipX, lastClipY + edgeOffset);
      // Only crossings inside the clip rectangle are kept for fillTriangle's second pass, in
      // screen coordinates.
      if (region == 32) {
        edgePoints[(side << 1) - 2] = lastClipX;
        edgePoints[(side << 1) - 1] = lastClipY + edgeOffset;
      } 
      // Once two crossings are held the result is final; a second crossing with the same x as the
      // first, as at a shared vertex, is ignored so one point is not counted twice.
      if (hits <= 255) {
        if (hits == 0) {
          edge[0] = lastClipX;
          edge[1] = lastClipY;
          return side;
        }  
        if (edge[0] != lastClipX) {
          edge[2] = lastClipX;
          edge[3] = lastClipY;
          return side << 8 | hits;
        } 
      } 
    } 
    return hits;
  }
  
  /**
   * Counterpart of intersectHorizontal for x=0: it solves for the y-intercept, the steep test uses x,
   * and a second crossing counts only when its y differs from the first.
   */
  private static int intersectVertical(int side, int startX, int startY, int hits, int[] edge) {
    int endX = startX;
    int endY = startY;
    int steep = 0;
    switch (side) {
      case 1:
        if (dx1 == 0)
          return hits; 
        if (dy1 == 0) {
          lastClipX = 0;
          lastClipY = startY;
        } else {
          lastClipX = 0;
          lastClipY = startY - dy1 * startX / dx1;
        } 
        endX += dx1;
        endY += dy1;
        steep = ((dx1 >= 0) ? dx1 : -dx1) > ((dy1 >= 0) ? dy1 : -dy1) ? 1 : 0;
        break;
      case 3:
        if (dx3 == 0)
          return hits; 
        if (dy3 == 0) {
          lastClipX = 0;
          lastClipY = startY;
        } else {
          lastClipX = 0;
          lastClipY = startY - dy3 * startX / dx3;
        } 
        endX += dx3;
        endY += dy3;
        steep = ((dx3 >= 0) ? dx3 : -dx3) > ((dy3 >= 0) ? dy3 : -dy3) ? 1 : 0;
        break;
      case 2:
        if (dx2 == 0)
          return hits; 
        if (dy2 == 0) {
          lastClipX = 0;
          lastClipY = startY;
        } else {
          lastClipX = 0;
          lastClipY = startY - dy2 * startX / dx2;
        } 
        endX += dx2;
        endY += dy2;
        steep = ((dx2 >= 0) ? dx2 : -dx2) > ((dy2 >= 0) ? dy2 : -dy2) ? 1 : 0;
        break;
    } 
    if ((steep != 0 && (startX == 0 || endX == 0 || (startX ^ endX) < 0)) || (steep == 0 && (lastClipY == startY || lastClipY == endY || (lastClipY - startY ^ endY - lastClipY) >= 0))) {
      int region = regionCode(lastClipX + edgeOffset, lastClipY);
      if (region == 32) {
        edgePoints[(side << 1) - 2] = lastClipX + edgeOffset;
        edgePoints[(side << 1) - 1] = lastClipY;
      } 
      if (hits <= 255) {
        if (hits == 0) {
          edge[0] = lastClipX;
          edge[1] = lastClipY;
          return side;
        }  
        if (edge[1] != lastClipY) {
          edge[2] = lastClipX;
          edge[3] = lastClipY;
          return side << 8 | hits;
        } 
      } 
    } 
    return hits;
  }
  
  /**
   * Builds a frame from the sprites pool, never from secondarySprites.
   */
  private static void decodeSpriteFrame(int slot, int layerIndex, int frame) {
    decodeFrame(slot, layerIndex, frame, false);
  }
  
  private static void decodeFrame(int slot, int layerIndex, int frame, boolean fromBullets) {
    TileLayer layer;
    if (fromBullets) {
      layer = secondarySprites[layerIndex];
    } else {
      layer = sprites[layerIndex];
    }
    int[] bounds = new int[4];
    // bounds is read afterward as left, top, right, bottom of the frame; width and height are
    // their differences, and cell positions are made relative to left and top.
    layer.getFrameBounds(bounds, frame, 0, 0, 0);
    int originX = bounds[0];
    int originY = bounds[1];
    int width = bounds[2] - bounds[0];
    int height = bounds[3] - bounds[1];
    GameBase.collectGarbage();
    int[] pixels = new int[width * height];
    // A frame's cells are a contiguous run in the layer's map, starting at frameStart[frame] and
    // cellCounts[frame] long.
    int cellCount = layer.map.cellCounts[frame];
    int cell = layer.map.frameStart[frame];
    for (int k = 0; k < cellCount; k++) {
      byte spriteIndex = layer.map.cellSprite[cell];
      int cellX = layer.map.cellX[cell] - originX;
      int cellY = layer.map.cellY[cell] - originY;
      int flags = layer.map.cellFlags[cell];
      short spriteWidth = layer.map.tileWidths[spriteIndex];
      short spriteHeight = layer.map.tileHeights[spriteIndex];
      // Flag bit 0 mirrors the cell horizontally and bit 1 mirrors it vertically.
      boolean mirrorX = ((flags & 0x1) != 0);
      boolean mirrorY = ((flags & 0x2) != 0);
      // Source pixels are read from pixelBuffer after getModulePixels, or after fillGradient from the
      // layer's rasters; when neither applies, nothing here refills it.
      if (layer.map.frameData != null) {
        layer.getModulePixels(spriteIndex);
      } else if (layer.map.images != null && layer.map.images[layer.getCurrentPalette()] != null && layer.map.images[layer.getCurrentPalette()][spriteIndex] != null) {
        readImageRegion(layer.map.images[layer.getCurrentPalette()][spriteIndex], pixelBuffer, 0, spriteWidth, 0, 0, spriteWidth, spriteHeight);
      } 
      int pixelIndex = 0;
      int row = 0;
      int rowEnd = spriteHeight;
      int rowStep = 1;
      // Vertical mirroring walks destination rows from bottom to top while the source is still
      // read forward, which flips the cell.
      if (mirrorY) {
        row = spriteHeight - 1;
        rowEnd = -1;
        rowStep = -1;
      } 
      for (; row != rowEnd; row += rowStep) {
        // dest indexes the frame array with stride width; cellX and cellY are already relative to
        // the frame origin.
        int dest = (cellY + row) * width + cellX;
        if (!mirrorX) {
          int remaining = spriteWidth;
          while (remaining-- > 0) {
            // Any nonzero alpha byte counts as drawn. Fully transparent pixels keep what earlier
            // cells wrote, so later cells overlay earlier ones.
            if ((pixelBuffer[pixelIndex] & 0xFF000000) != 0)
              pixels[dest] = pixelBuffer[pixelIndex]; 
            pixelIndex++;
            dest++;
          } 
          continue;
        } 
        // Horizontal mirroring reads each source row backward: for width 4 starting at index 0,
        // pixelIndex jumps to 3 and reads 3, 2, 1, 0, then the increment below moves it to 4, the
        // next row's start.
        pixelIndex += spriteWidth - 1;
        for (int column = 0; column < spriteWidth; column++) {
          if ((pixelBuffer[pixelIndex - column] & 0xFF000000) != 0)
            pixels[dest] = pixelBuffer[pixelIndex - column]; 
          dest++;
        } 
        pixelIndex++;
      } 
      cell++;
    } 
    // segmentWallBits stores width, height, originX and originY, each cast to byte.
    rasterCache[slot] = pixels;
    boundsData[slot] = new byte[4];
    boundsData[slot][0] = (byte)width;
    boundsData[slot][1] = (byte)height;
    boundsData[slot][2] = (byte)originX;
    boundsData[slot][3] = (byte)originY;
  }

	/*
	 * Runs the game's screen layer: it draws scaled, clipped and flipped sprites and
	 * perspective-textured strips into one shared pixel buffer, plays sound clips through a single
	 * reused MMAPI player, and runs a three-row settings menu. Drawing methods fill pixelBuffer row by
	 * row and then hand it to drawRgbBlock, so they must not overlap. initGame must run first because
	 * it allocates the buffers and arrays that the other methods index. Sound playback relies on
	 * loadSounds having filled audioClips, and currentClip and currentPlayer track the one clip that
	 * may be playing.
	 */
	public static boolean debugMode = false;
	public static final int[] mainMenuItems = {0, 1, 2, 97, 3, 4, 5, 6};
	public static final int[] offsetTable = {1, 1, 1};
	public static final int[] presetValues = {1, 1, 1};
	public static boolean inputLocked;
	public static boolean menuVisible;
	public static int tickCount;
	public static Image titleImage;
	public static Image menuImage;
	public static int itemCount;
	public static int[][] layoutTable;
	public static int rowIdx;
	public static int rowMax;
	public static int stageIndex;
	public static int houseFP;
	public static boolean keyHeld;
	public static boolean contPrevMoveKey;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int scrollTarget;
	public static int scrollSpeed;
	public static Player currentPlayer;

	/**
	 * The scale factor is fixed-point and y is the sprite's bottom edge. A column offset drawn
	 * from boundsData[imageIndex][2] shifts the sprite sideways. Whatever falls outside the 176 by
	 * 220 area is cut off before pixels are copied.
	 */
	public static void drawFlippedSprite(int imageIndex, int scale, int x, int y, int flipType) {
		int[] imageData = rasterCache[imageIndex];

		int w = boundsData[imageIndex][0] & 0xFF, h = boundsData[imageIndex][1] & 0xFF, columnOffset = boundsData[imageIndex][2];
		int leftCut = 0, topCut = 0, rightCut = 0, bottomCut = 0, dw = 0, dh = 0, scaledColumnOffset = 0;
		// A scale of zero, or a sprite that shrinks below one pixel, returns here before any
		// division by dw.
		dw = GameBase.fromFixed(w * scale); // 감소후 가로길이
		dh = GameBase.fromFixed(h * scale); // 감소후 세로길이
		if (dw == 0)
			return;
		if (dh == 0)
			return;
		scaledColumnOffset = GameBase.fromFixed(columnOffset * scale);
		int dxBegin = 0, dxInc = 0;

		if ((flipType & 1) == 0) {
			// 좌우반전 안하면
			if ((x + dw + scaledColumnOffset) > 176) { // 왼쪽좌표+감소된 가로길이+감소된 오목한길이>176화소
				rightCut = (x + dw + scaledColumnOffset) - 176; // 좌측좌표+감소된
															// 가로길이+감소된 오목한길이-176//오른쪽잘라낼길이
			}

			if ((x + scaledColumnOffset) < 0) {
				leftCut = -(x + scaledColumnOffset);
				x = -scaledColumnOffset;
			}
			dxBegin = 0;
			dxInc = 1;
			x += scaledColumnOffset;

		} else {
			// 좌우반전
			if ((x - scaledColumnOffset) > 176) { // 왼쪽좌표-감소된 오목한길이>176화소
				leftCut = (x - scaledColumnOffset) - 176;
			}
			if ((x - dw - scaledColumnOffset) < 0) {
				rightCut = -(x - dw - scaledColumnOffset); // 좌측좌표-감소된
											// 가로길이-감소된 오목한길이
				x += rightCut;
			}

			// When flipped, writing starts at the last visible column and steps backwards, so
			// source pixels land mirrored.
			dxBegin = dw - 1 - leftCut - rightCut;
			dxInc = -1;
			x -= (scaledColumnOffset + dw);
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

		// Source step per destination pixel; the same step is used vertically, so scaling keeps
		// the sprite's aspect ratio.
		int dx = GameBase.toFixed(w) / dw;
		int dy = dx;
		int imgx = leftCut * dx, imgy = topCut * dy;
		int rowStart = dxBegin + dyBegin * (dw - leftCut - rightCut);
		int destIndex = rowStart;
		// Row stride in the buffer, negated for a vertical flip so rows fill from the bottom up.
		int rowStride = (dyInc) * (dw - leftCut - rightCut);
		int rowsPastImage = 0;
		for (int count = topCut; count < (dh - bottomCut); count++) {
			int ny = 0, movex = imgx, imgyy = w * GameBase.fromFixed(imgy);
			ny = GameBase.fromFixed(imgy);
			destIndex = rowStart;
			if (ny >= 0 && ny < h) {
				for (int count2 = leftCut; count2 < (dw - rightCut); count2++, destIndex += dxInc, movex += dx) {

					int d = GameBase.fromFixed(movex);
					// Clamping keeps rounding of the fixed-point position from reading outside the
					// source row.
					if (d < 0)
						d = 0;
					if (d >= w)
						d = w - 1;
					pixelBuffer[destIndex] = imageData[d + imgyy];
				}
			} else if (ny >= 0) {
				// Source rows past the image height are counted so the height passed to
				// drawRgbBlock shrinks by that many rows.
				rowsPastImage++;
			}
			imgy += dy;
			rowStart += rowStride;
		}

		drawRgbBlock(pixelBuffer, 0, dw - leftCut - rightCut, x, y,
				dw - leftCut - rightCut, dh - topCut - bottomCut - rowsPastImage, true);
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
		GameBase.openPack("/5");
		for (int i = 0; i < audioClips.length; i++) {
			try {
				audioClips[i] = GameBase.loadEntry(i);
			} catch (Exception ex) {
			}
		}
		GameBase.closePack();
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
		if (!soundEnabled || clipIndex < 0 || clipIndex >= 23 || audioClips == null || audioClips[clipIndex] == null) {
			return;
		}

		// don't play same sound if it is already playing
		if (currentClip != 7 && currentClip == clipIndex && currentClip != -1 && currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
			return;
		}
		// Then earthquake sound can't be overlapped
		if (currentClip == 11 && currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
			return;
		}

		try {
			// Do not load the same WAV files repeatedly
			boolean needNewPlayer = true;
			// testf is worked out before stopSound resets currentClip to -1. Replaying the same
			// clip therefore reuses its realized player, if there is one, instead of rebuilding it
			// from bytes.
			if (currentClip == clipIndex && currentClip != -1 && currentPlayer != null) {
				needNewPlayer = false;
			}
			stopSound();
			currentClip = clipIndex;
			if (needNewPlayer) {
				stopAndReleasePlayer();
			}
			if (needNewPlayer) {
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

			VolumeControl control = (VolumeControl) currentPlayer.getControl("VolumeControl");
			// VolumeControl limits levels to the range 0 to 100, so 200 plays at full volume.
			control.setLevel(100 * 2);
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
		lapThreeSoundPending = true;
		contPrevMoveKey = false;
		houseFP = 0;
		keyHeld = false;
		isOver = true;

		sprites = new TileLayer[28];
		secondarySprites = new TileLayer[33];
		fonts = new TileLayer[2];

		pixelBuffer = new int[200 * 200];
		Clock.rgbBuffer = pixelBuffer;

		effectsEnabled = true;

		raceSelection = new byte[3];
		selectedIndex = new int[10];
		dirtyFlags = new boolean[10];
		menuHistory = new int[10];
		acceptKeyEnabled = true;

		GameBase.loadText("/TEXT", 1);

		// Sound starts switched off; the settings menu's first row turns it on.
		soundEnabled = false;

		releaseImages();

		bestScores = new int[9];
		bestLapTimes = new int[9];
		bestScores = new int[9];
		bikeUnlocked = new int[14];
		trackUnlocked = new int[9];

		slowDownTimeLeft = 0;
		currentPitch = 0;
		rowIdx = 0;
		rowMax = 0;

		// semi-transparent black strip for the top bar
		for (int i = 0; i < 2464; i++) {
			pixelBuffer[i] = 0x99000000;
		}

		shadeStrip = Image.createRGBImage(pixelBuffer, 176, 14, true);

		loadRmsData();
	}

	/**
	 * Fills the columns from x1 to x2 with a texture whose top edge runs from topStartY to topEndY and
	 * whose bottom edge runs from bottomStartY to bottomEndY. For example, x1=0, x2=100, topStartY=20 and topEndY=40 move
	 * the top edge down by 0.2 pixel per column.
	 */
	private static void drawLayer(int imageIndex, int x1, int topStartY, int x2, int topEndY, int bottomEndY, int bottomStartY, int flipType) {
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

		int blockTop = 0;

		int w = x2 - x1;
		// The block written to the screen starts at the higher of the two top endpoints, clamped to
		// 0, and ends at the lower bottom endpoint, clamped to 220, so every column fits in it.
		blockTop = GameBase.minOf(topStartY, topEndY) < 0 ? 0 : GameBase.minOf(topStartY, topEndY);
		int blockBottom = GameBase.maxOf(bottomEndY, bottomStartY) > 220 ? 220 : GameBase.maxOf(bottomEndY, bottomStartY);
		int h = blockBottom - blockTop;
		if ((h * (w - leftCut)) >= 40000)
			return;
		if (h <= 0)
			return;

		// The block is cleared to transparent because the slanted edges leave gaps that no column
		// writes.
		for (int i = 0; i < (h * (w - leftCut)); i++) {
			pixelBuffer[i] = 0;
		}
		int l_y1 = GameBase.toFixed(topStartY);
		int l_y2 = GameBase.toFixed(bottomStartY);
		int l_dy1 = GameBase.toFixed(topEndY - topStartY) / w;
		int l_dy2 = GameBase.toFixed(bottomEndY - bottomStartY) / w;
		int dx = 0;
		int bufIndex = 0;
		int imgx = 0, texXFixed;
		int texStepX = GameBase.toFixed(srcw) / w;
		int texStepY;
		imgx = 0;
		texXFixed = 0; // x-왼쪽여백fixed point-상좌표
		dx = texStepX;

		if ((flipType & 1) != 0) {
			// 좌우반전
			imgx = srcw - 1;
			texXFixed = GameBase.toFixed(srcw - 1);
			dx = -dx;
		}

		// For a strip starting left of the screen, both edges and the texture column are advanced
		// by the hidden column count, so the first drawn column matches where it would have been.
		if (x1 < 0) {
			l_y1 -= (l_dy1) * x1; // 영역을 벗어난 정수화 부분 보상
			l_y2 -= (l_dy2) * x1; // 영역을 벗어난 정수화 부분 보상
			imgx = GameBase.fromFixed(texXFixed -= (dx) * x1);
			w += x1;
			x1 = 0; // 시작좌표를 0 으로 이동
		}

		if (x2 >= 176) {
			w -= (x2 - 176) + 1; // 오른쪽 넘는부분 -(x2-176)
			x2 = 175; // 끝좌표 조절
		}

		for (int x = x1; x < x2; x++) {
			if (GameBase.fromFixed(l_y2 - l_y1) == 0)
				break;
			// Each column gets its own vertical texture step: texture height divided by that
			// column's height.
			texStepY = GameBase.toFixed(srch) / GameBase.fromFixed(l_y2 - l_y1);

			if (imgx >= srcw)
				imgx = srcw - 1;
			if (imgx < 0)
				imgx = 0;
			int ny = 0, texYFixed = 0, fromY = 0;
			if (GameBase.fromFixed(l_y1) > 0) {
				if (blockTop > 0) {
					texYFixed = 0;
					bufIndex = 0;
					ny = GameBase.fromFixed(l_y1);
					bufIndex = ny - blockTop;
					bufIndex *= w;
					bufIndex += (x - x1);
				} else {
					bufIndex = 0;
					ny = GameBase.fromFixed(l_y1);
					ny *= w;
					bufIndex = ny + (x - x1);
				}
				fromY = l_y1;
			} else {
				// column starts above the screen: skip the hidden texels
				bufIndex = (x - x1);
				texYFixed = GameBase.fixedMul(texStepY, -l_y1);
			}

			for (int y = GameBase.fromFixed(fromY); y < GameBase.fromFixed(l_y2); y++) {
				if (GameBase.fromFixed(texYFixed) >= srch) {
					texYFixed = GameBase.toFixed(srch - 1);
				}
				if (y >= 220)
					break;
				if (y > 0 && y < 220) { // 화면이미지범위내인경우에만 그림
					pixelBuffer[bufIndex] = imageData[imgx + GameBase.fromFixed(texYFixed) * srcw];
					bufIndex += w;
				}

				texYFixed += texStepY;
			}
			l_y1 += l_dy1; // 양쪽변Y좌표값 갱신
			l_y2 += l_dy2;
			imgx = GameBase.fromFixed(texXFixed += dx);
		}
		if ((x2 - x1) <= 0) {
			return;
		}
		drawRgbBlock(pixelBuffer, 0, x2 - x1, x1, blockTop, x2 - x1, h, true);

		return;
	}

	/**
	 * Resource "/6" must stay open while the three sprites load. The loaded layers are then shared
	 * with Entity through its static sprite fields, which releaseButtons clears again.
	 */
	private static void loadButtons() throws Exception {
		GameBase.openPack("/6");

		loadSprite(carSpriteSlot, false);
		sprites[carSpriteSlot].setPalette(carPalette);

		loadSprite(shadowSpriteSlot, false);
		sprites[shadowSpriteSlot].setPalette(carPalette);
		loadSprite(7, true);

		sprites[carSpriteSlot].setPalette(carPalette);
		sprites[carSpriteSlot].buildPaletteImages(carPalette, 0, -1, -1);
		sprites[shadowSpriteSlot].setPalette(carPalette);
		sprites[shadowSpriteSlot].buildPaletteImages(carPalette, 0, -1, -1);
		sprites[7].buildPaletteImages(0, 0, -1, -1);
		sprites[7].freePixelData();

		Entity.carSprite = sprites[carSpriteSlot];
		Entity.extraPoseSprite = sprites[shadowSpriteSlot];
		Entity.wheelSprite = sprites[7];
		GameBase.closePack();
	}

	private static void releaseButtons() {
		clearSprite(carSpriteSlot);
		clearSprite(shadowSpriteSlot);
		clearSprite(7);
		Entity.wheelSprite = null;
		Entity.carSprite = null;
		Entity.extraPoseSprite = null;
	}

	/**
	 * Rotates the rotateSourcePixels image by angle around a centre of rotateBufferWidth/2 on both axes and
	 * writes into rotatedPixels. The >>12 shifts undo the fixed-point scale of the sine and
	 * cosine. Destination pixels whose source lies outside the image keep their old value. Nothing
	 * happens unless a boost is active and the player has not crashed.
	 */
	private static void rotateBuffer(int angle) {
		if (!cameraLocked || player.crashed)
			return;

		int centerX = rotateBufferWidth >> 1, centerY = centerX;
		int sinVal = GameBase.sin(angle), cosVal = GameBase.cos(angle);

		for (int i = 0; i < rotateBufferWidth; i++) {
			for (int j = 0; j < bufferHeight; j++) {
				int nX = (i - centerX) * sinVal, nY = (j - centerY) * sinVal;
				nX += (j - centerY) * cosVal;
				nX >>= 12;
				nX += centerX;
				nY -= (i - centerX) * cosVal;
				nY >>= 12;
				nY += centerY;
				if (nX >= 0 && nY >= 0 && nX < rotateBufferWidth && nY < bufferHeight)
					rotatedPixels[(j * rotateBufferWidth) + i] = rotateSourcePixels[(nY * rotateBufferWidth) + nX];
			}
		}
		return;
	}

	/**
	 * The caller must pick indices whose normalized column difference is not zero, since it is
	 * used as an integer divisor.
	 */
	private static int laneStepPerColumn(int fromSection, int toSection) {
		int fromLane = trackSections[fromSection][1], fromColumn = trackSections[fromSection][0];
		int toLane = trackSections[toSection][1], toColumn = trackSections[toSection][0];

		int smallY = toLane - fromLane;
		int smallX = columnDifference(toColumn, fromColumn);

		return shiftByDelta(smallY, 0, 10) / smallX;

	}

	private static int blendStepPerColumn(int fromSection, int toSection) {
		int fromColumn = trackSections[fromSection][0];
		int toColumn = trackSections[toSection][0];

		return GameBase.toFixed(255) / columnDifference(toColumn, fromColumn);

	}

	/**
	 * The option only fires on key 5 or 18; the result is otherwise false.
	 */
	private static boolean handleSelection(int ind) {
		if (!GameBase.isKeyPressed(5) && !GameBase.isKeyPressed(18))
			return false;
		return applyMenuOption(ind);
	}

	private static int columnDifference(int a1, int a2) {
		return toSignedColumn(a1) - toSignedColumn(a2);
	}

	/**
	 * Values at or above half of segmentCount map to negatives. Example: with segmentCount 64, 40 becomes
	 * -(32 - 8) = -24, so columnDifference takes the shorter signed way around.
	 */
	private static int toSignedColumn(int trackColumn) {
		int flipPoint = segmentCount >> 1;
		int r;

		if (trackColumn >= flipPoint) {
			r = -(flipPoint - (trackColumn % flipPoint));
		} else {
			r = trackColumn;
		}

		return r;
	}

	/**
	 * Draws the settings menu, whose rows sit 25 pixels apart from y=80; selectedIndex[0] holds the
	 * selected row. needsReset returns the selection to the first row on the next draw.
	 */
	private static void drawSettingsMenu() {
		if (needsReset) {
			selectedIndex[0] = 0;
			needsReset = false;
		}

		if (messageBuffer == null) {
			messageBuffer = new StringBuffer();
		}

		GameBase.graphics.setColor(0);
		fillClipped(0, 0, 176, 220);

		drawTopBar();
		drawBackground(42);

		drawTitle(3);
		drawButtonAt(88, 80 + (selectedIndex[0] * 25) - 12);
		drawStatusLine(3);

		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append(GameBase.getText(settingsMenuTextIds[0]));
		messageBuffer.append(GameBase.getText(soundEnabled ? 86 : 87));
		// Frame 1 of the panel marks the selected row; it is set before each drawText so only that
		// row is highlighted.
		fonts[1].setPalette(selectedIndex[0] == 0 ? 1 : 0);
		drawText(messageBuffer.toString(), 1, 88, 80, 17);

		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append(GameBase.getText(settingsMenuTextIds[1]));
		messageBuffer.append(" ");
		messageBuffer.append(GameBase.getText(effectsEnabled ? 86 : 87));
		fonts[1].setPalette(selectedIndex[0] == 1 ? 1 : 0);
		drawText(messageBuffer.toString(), 1, 88, 80 + 25, 17);

		fonts[1].setPalette(selectedIndex[0] == 2 ? 1 : 0);
		drawText(GameBase.getText(81), 1, 88, 80 + 50, 17);

		setTarget(menuCursorX, 38 + selectedIndex[0] * 20);
		moveTowardTarget();

		// Keys 3 and 4 both toggle the selected setting straight away, without a separate confirm
		// key.
		if (selectedIndex[0] != 3) {
			if (GameBase.isKeyPressed(3)) {

				applyMenuOption(selectedIndex[0]);

			} else if (GameBase.isKeyPressed(4)) {

				applyMenuOption(selectedIndex[0]);
			}
		}
		// Key 19 leaves the menu for state 14. Otherwise up and down moves across the three rows,
		// and a confirm key applies the selected option.
		if (GameBase.isKeyPressed(19)) {
			changeState(14);
		} else if (handleMenuKeys(0, settingsMenuTextIds.length, true, true)) {

			handleSelection(selectedIndex[0]);

		}

	}

	/**
	 * Rows 0 and 1 toggle sound and effects. Turning sound on plays clip 3 to confirm, and turning
	 * effects on vibrates once. Row 2 requests state 61. The result is always true.
	 */
	private static boolean applyMenuOption(int opt) {
		switch (opt) {
			case 0:
				soundEnabled = !soundEnabled;
				if (soundEnabled)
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

    /*
     * Runs the game's per-frame state machine. Each update() call first works out a time step. It then
     * moves a running race to the pause screen when needed and dispatches on currentState to run the
     * splash, loading, menus, option dialogs, the race start sequence, the race itself, respawn and
     * the result screens. Almost all data is held in static fields shared with GameBase, Entity and
     * the drawing helpers, so one state leaves values such as selectedIndex, needsReset, stateStep,
     * loadStep, loadSubStep and mode for a later state to read. Heavy work like opening packs and
     * loading images is spread over frames by per-state step counters (stateStep, loadStep,
     * loadSubStep, startStep). Every frame ends with the same bookkeeping, except when state 63 returns
     * early.
     */
    /**
     * While true, shutdown state 0 stops after saving and never reaches state -1, which quits the
     * app.
     */
    public static boolean holdShutdown = false;
    /**
     * Text ids for the four entries of the state 17 picker; selectedIndex[0] wraps over 0..3
     * there, so this array must keep exactly four entries.
     */
    public static final int[] levelTextIds = {115, 0, 1, 2};
    /**
     * Used instead of mainMenuItems when BrowserLauncher.available is true; it has one more entry,
     * so the same selectedIndex[0] can point to a different item in each list.
     */
    public static final int[] mainMenuItemsIgp = {0, 1, 2, 97, 3, 4, 5, 6};
    public static final int[] placeTextIds = {60, 61, 62};
    public static final int[] optionTitleIds = {77, 132, 81};
    public static final int[] modeMenuItems = {6, 6};
    /**
     * Key sequence checked one entry per key press in state 14; cheatIndex counts how many entries
     * have been matched so far.
     */
    public static final int[] cheatKeys = {7, 9, 7, 13};
    public static boolean placedForReward;
    public static Image frameImage;
    public static Image hudImage;
    public static Image trackImage;
    public static Image flagImage;
    public static boolean screenDrawn;
    public static int selectedIndex2;
    public static int raceTime;
    public static int menuScroll;
    public static int menuOffset;
    public static int targetX;
    public static int targetY;
    public static int cursorSpeed;
    public static boolean soundEnabled;
    /**
     * Set by state 59 so the mode 1 result screen picks a reward slot once, then cleared after
     * Entity.findFreeSlot() is called.
     */
    public static boolean resultPending;
    public static int bestLap;
    public static int bestRace;
    public static boolean altEnding;
    public static int racePoints;
    public static int raceBonus;
    public static int trackIndex;
    public static int renderFlags;
    public static int respawnTimer;
    public static int scrollY;
    public static int scrollX;
    public static int hintTimer;
    public static boolean altLayout;
    public static int cameraDepth;

    /**
     * Runs one frame of the game: works out the frame delta, opens the pause menu
     * when a race is interrupted, then handles the current state.
     */
    public final void update() throws Exception {
        tickFrame();
        if (forceRedraw) {
            frameStep = 341;
        } else {
            frameStep = msToSeconds(GameBase.deltaMs);
        }
        // Operator precedence makes this forceRedraw || (key 18 && currentState != 56), so a
        // forced redraw pauses even during the start sequence, while key 18 does not. Example:
        // currentState 56, key 18 pressed, no redraw, so the race keeps running.
        if (currentState >= 54 && currentState <= 57 && !isOver && (forceRedraw || GameBase.isKeyPressed(18) && currentState != 56)) {
            pausedRaceState = currentState;
            changeState(27);
            // Clears the keys so the press that opened the pause menu does not also act on the
            // first pause frame.
            GameBase.clearKeys();
        }
        switch (currentState) {
            case -1:
                GameBase.quitApp();
                break;

            // Shutdown runs over three or more frames: the first clears the screen to black, the
            // second saves, and the rest wait until holdShutdown is false before moving to state -1.
            case 0:
                if (stateStep == 0) {
                    GameBase.graphics.setColor(0);
                    GameBase.graphics.fillRect(0, 0, 176, 220);
                    stateStep++;
                } else if (stateStep == 1) {
                    saveGame();
                    stateStep++;
                } else if (!holdShutdown) {
                    changeState(-1);
                }
                break;

            // If it arrives with stateStep 0, the first frame only clears and counts to 1. The
            // next frame loads sprite 23 from pack "/6" and moves to state 2. It sets the counter
            // to 3, and the increment below then leaves it at 4.
            case 1:
                fillClipped(0, 0, 176, 220);
                if (stateStep == 1) {
                    initGame();
                    GameBase.openPack("/6");
                    loadSprite(23, false);
                    // Bounds of -1, -1 are passed as given, followed by update(), before the pack
                    // is closed, so sprite 23 is ready before its pack goes away.
                    sprites[23].buildPaletteImages(0, 0, -1, -1);
                    sprites[23].freePixelData();
                    GameBase.closePack();
                    GameBase.collectGarbage();
                    changeState(2);
                    stateStep = 3;
                }
                stateStep++;
                break;

            // Loading splash: sprite 23 is drawn scaled by animTimer2 against 6000 while one load
            // step runs per frame. loadStep grows until it passes 13, so steps 8 and 10..13 are
            // idle frames that let the animation run.
            case 2:
                if (forceRedraw) {
                    GameBase.graphics.setColor(0);
                    fillClipped(0, 0, 176, 220);
                    sprites[23].drawTileFlipped(GameBase.graphics, 31, 88, 110);
                }
                if (stateStep == 0) {
                    GameBase.graphics.setColor(0xFFFFFF);
                    fillClipped(0, 0, 176, 220);
                    animTimer2 = 0;
                    stateStep++;
                }
                animTimer2 += frameStep;
                GameBase.graphics.setColor(0);
                fillClipped(0, 0, 176, 220);
                Entity.drawAnimByTime(sprites[23], 4, 88, 110, animTimer2, 6000);
                // one loading step per frame
                switch (loadStep) {
                    case 1:
                        // If the saved record fails to load, storage is set up again and saved at
                        // once, so later loads find a valid record.
                        try {
                            loadRmsData();
                        } catch (Exception exception) {
                            initRms();
                            saveGame();
                        }
                        break;
                    case 2:
                        GameBase.loadPackRange("/1", 0, 1);
                        break;
                    case 3:
                        GameBase.openPack("/4");
                        break;
                    case 4:
                        loadFonts();
                        break;
                    case 5:
                        GameBase.closePack();
                        break;
                    case 6:
                        GameBase.openPack("/7");
                        break;
                    case 7:
                        imgTitle = loadImage(20);
                        break;
                    case 9:
                        GameBase.closePack();
                        break;
                    default:
                        break;
                }
                // Both conditions must hold: every load step is done and the animation has passed
                // 6000. Example: with loadStep already 14 and animTimer2 at 5900, this frame waits
                // even though loading is over.
                if (loadStep > 13) {
                    if (animTimer2 > 6000) {
                        selectMetricUnits();
                        GameBase.loadText("/TEXT", 2);
                        loadedText = GameBase.getText(4);
                        GameBase.openPack("/4");
                        reloadFont0();
                        GameBase.closePack();
                        requestState(10, 12);
                        sprites[23].setPosition(0, 0);
                    }
                } else {
                    loadStep++;
                }
                break;

            // Prepares the BrowserLauncher screen: releases level data, saves, builds the
            // key-to-action table, then maps difficultyIndex to a launcher index.
            case 4: {
                stopSound();
                releaseLevelData();
                runLoadStep();
                GameBase.log("initializing IGPs");
                blinkOn = false;
                saveGame();
                launcherKeyActions = new int[20];
                launcherKeyActions[0] = 0;
                launcherKeyActions[1] = 21;
                launcherKeyActions[2] = 32;
                launcherKeyActions[3] = 23;
                launcherKeyActions[4] = 24;
                launcherKeyActions[5] = 25;
                launcherKeyActions[6] = 1;
                launcherKeyActions[7] = 2;
                launcherKeyActions[8] = 3;
                launcherKeyActions[9] = 4;
                launcherKeyActions[10] = 5;
                launcherKeyActions[11] = 6;
                launcherKeyActions[12] = 7;
                launcherKeyActions[13] = 8;
                launcherKeyActions[14] = 9;
                launcherKeyActions[15] = 10;
                launcherKeyActions[16] = 0;
                launcherKeyActions[17] = 11;
                launcherKeyActions[18] = 25;
                launcherKeyActions[19] = 26;
                // The mapping keeps 0 and swaps the pairs 1 and 2, 3 and 4, 5 and 6; any other
                // difficultyIndex falls to default and leaves index at 0. Example: difficultyIndex
                // 3 becomes 4.
                int launcherLanguage = 0;
                switch (difficultyIndex) {
                    default:
                        break;

                    case 0:
                        launcherLanguage = 0;
                        break;

                    case 1:
                        launcherLanguage = 2;
                        break;

                    case 2:
                        launcherLanguage = 1;
                        break;

                    case 3:
                        launcherLanguage = 4;
                        break;

                    case 4:
                        launcherLanguage = 3;
                        break;

                    case 5:
                        launcherLanguage = 6;
                        break;

                    case 6:
                        launcherLanguage = 5;
                        break;
                }
                BrowserLauncher.init("", launcherLanguage);
                navigateState(0, false);
                // Only mode 0 moves on to state 6 here; other modes stay wherever navigateState(0,
                // false) placed them.
                if (mode == 0) {
                    changeState(6);
                }
                break;
            }

            case 6: {
                int action = 0;
                // Scans all twenty key-event slots and clears each one; when several are pending,
                // the highest index wins. Example: events 1 and 7 give action launcherKeyActions[7],
                // which is 2.
                for (int key = 0; key != launcherKeyActions.length; key++) {
                    if (GameBase.isKeyPressed(key)) {
                        action = launcherKeyActions[key];
                        GameBase.clearKeyEvent(key);
                    }
                }

                // Key 18 overrides any scanned action with 25 and also clears event 5; key 19 is
                // checked only when 18 is absent.
                if (GameBase.isKeyPressed(18)) {
                    action = 25;
                    GameBase.clearKeyEvent(5);
                    GameBase.clearKeyEvent(18);
                } else if (GameBase.isKeyPressed(19)) {
                    action = 26;
                    GameBase.clearKeyEvent(19);
                }
                BrowserLauncher.paint(GameBase.graphics);
                boolean launcherDone = BrowserLauncher.handleKey(action);
                // When the launcher reports it is finished, sprites are set up again and the game
                // goes through loading state 10 with 14 as the second argument. menuDirty makes
                // state 14 play its sound on arrival.
                if (launcherDone) {
                    GameBase.graphics.setColor(0);
                    fillClipped(0, 0, 176, 220);
                    setupSprites();
                    requestState(10, 14);
                    menuDirty = true;
                }
                break;
            }

            // Four frame steps (draw splash, collect garbage, load text pack 2, request state 9
            // via loading 16), with the bar drawn as stateStep out of 4 each frame.
            case 8:
                if (stateStep == 0) {
                    clearBlack();
                    stateStep++;
                } else if (stateStep == 1) {
                    GameBase.collectGarbage();
                    stateStep++;
                } else if (stateStep == 2) {
                    GameBase.loadText("/TEXT", 2);
                    stateStep++;
                } else if (stateStep == 3) {
                    requestState(9, 16);
                }
                drawProgressBar(20, 200, stateStep, 4, false);
                break;

            // Generic loading screen. When needsReset is set it reloads text pack 2, and any
            // exception is swallowed, so loadedText keeps its old value on failure.
            case 10:
                if (needsReset) {
                    try {
                        GameBase.loadText("/TEXT", 2);
                        loadedText = GameBase.getText(4);
                    } catch (Exception ignored) {
                    }
                    needsReset = false;
                }
                GameBase.graphics.setColor(0);
                fillClipped(0, 0, 176, 220);
                if (forceRedraw) {
                    GameBase.graphics.setColor(0);
                    fillClipped(0, 0, 176, 220);
                    if (lives == 2) {
                        sprites[23].drawTileFlipped(GameBase.graphics, 31, 88, 110);
                    }
                }
                // A new arrival restarts the counters, so loadMenuStep and the bar begin at step 0
                // of 29.
                if (screenChanged) {
                    loadStep = 0;
                    loadSubStep = 0;
                    needsReset = false;
                }
                drawProgressBar(20, 200, loadStep, 29, true);
                // loadMenuStep is called once per frame until it returns true; then restoreState
                // ends the loading screen.
                if (runLoadStep()) {
                    restoreState();
                }
                break;

            case 11:
                if (returnState == 24) {
                    redrawBabe();
                } else {
                    clearBlack();
                }
                restoreState();
                break;

            // Two-item menu. The cursor target moves 22 pixels per row from y 110, so row 1
            // targets 132. Confirming row 1 turns sound on and row 0 turns it off.
            case 12:
                if (forceRedraw) {
                    selectedIndex[0] = 0;
                }
                if (needsReset) {
                    needsReset = false;
                    selectedIndex[0] = 0;
                    snapToPosition(88, 110);
                    fonts[1].setPalette(0);
                }
                setTarget(menuCursorX, 110 + selectedIndex[0] * 22);
                moveTowardTarget();
                // Cleared every frame, so the flag never carries from this screen into state 13.
                dirtyFlags[0] = false;
                if (handleMenuKeys(0, 2, true, true)) {
                    soundEnabled = selectedIndex[0] == 1;
                    changeState(13);
                }

                GameBase.graphics.setColor(0);
                fillClipped(0, 0, 176, 220); // clear background
                drawTopBar();
                drawBackground(0);
                sprites[23].drawTileAt(GameBase.graphics, 5, 0, 0, 0);
                drawButtonAt(menuCursorX, menuCursorY - 8);
                fonts[0].setPalette(1);
                drawText(GameBase.getText(67), 0, 88, 90, 17);
                drawHighlightRow(soundPromptTextIds, selectedIndex[0], 115, 22);
                drawStatusLine(2);
                break;

            // Press-any-key screen: any of the listed keys leads to state 14, while the hint
            // blinks and the sound plays once on arrival or redraw.
            case 13: {
                if (needsReset) {
                    needsReset = false;
                }
                if (GameBase.isKeyPressed(17) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(16)
                    || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5)
                    || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9)
                    || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15)
                    || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2)) {
                    changeState(14);
                }
                GameBase.graphics.setColor(0);
                fillClipped(0, 0, 176, 220);


                drawBackgroundImage();
                drawLogo();

                // Blinks on a two-second cycle: the hint shows while currentTimeMs % 2000 is
                // between 1001 and 1999.
                if (GameBase.currentTimeMs % 2000 > 1000) {
                    drawHint(88, 144);
                }
                if (frameCount == 1L || forceRedraw) {
                    playSound(11);
                }
                drawBottomBar();
                break;
            }

            // Main menu. It handles the key-sequence toggle, a slide-in of the cursor, and
            // navigation by the selected item index.
            case 14: {
                if (menuDirty || forceRedraw) {
                    menuDirty = false;
                    playSound(11);
                }
                int optionItems[];
                if (BrowserLauncher.available) {
                    optionItems = launcherMenuTextIds;
                } else {
                    optionItems = mainMenuTextIds;
                }

                // entering the cheat key sequence toggles cheat mode
                if (GameBase.isKeyPressed(cheatKeys[cheatIndex])) {
                    GameBase.log(new StringBuffer().append("CHEAT: cheat state #").append(cheatIndex).toString());
                    cheatIndex++;
                } else if (GameBase.getPressedKey() != -1) {
                    cheatIndex = 0;
                }
                // After the last entry matches, the mode flips and a small marker with a status
                // string is drawn. The break skips the rest of the menu for this frame, so the
                // marker is not cleared at once.
                if (cheatIndex == cheatKeys.length) {
                    cheatIndex = 0;
                    cheatModeOn = !cheatModeOn;
                    GameBase.setColor(0x008800);
                    fillClipped(2, 2, 6, 8);
                    GameBase.setColor(0xffffff);
                    fillClipped(8, 2, 6, 8);
                    GameBase.setColor(0xff0000);
                    fillClipped(14, 2, 6, 8);
                    if (cheatModeOn) {
                        GameBase.drawString("cheat mode on", 22, 2, 0);
                    } else {
                        GameBase.drawString("cheat mode off", 22, 2, 0);
                    }
                    GameBase.log(new StringBuffer().append("CHEAT: cheat mode is ").append(cheatModeOn ? "activated" : "deactivated").toString());
                    break;
                }
                // While the mode is on, holding key 9 sets trackUnlocked 0..8 and holding key 7 sets
                // bikeUnlocked 0..13 every frame the key is held.
                if (cheatModeOn) {
                    if (GameBase.isKeyHeld(9)) {
                        trackUnlocked[4] = 1;
                        trackUnlocked[1] = 1;
                        trackUnlocked[5] = 1;
                        trackUnlocked[8] = 1;
                        trackUnlocked[3] = 1;
                        trackUnlocked[2] = 1;
                        trackUnlocked[0] = 1;
                        trackUnlocked[7] = 1;
                        trackUnlocked[6] = 1;
                    }
                    if (GameBase.isKeyHeld(7)) {
                        bikeUnlocked[1] = 1;
                        bikeUnlocked[0] = 1;
                        bikeUnlocked[3] = 1;
                        bikeUnlocked[2] = 1;
                        bikeUnlocked[4] = 1;
                        bikeUnlocked[5] = 1;
                        bikeUnlocked[6] = 1;
                        bikeUnlocked[7] = 1;
                        bikeUnlocked[9] = 1;
                        bikeUnlocked[8] = 1;
                        bikeUnlocked[10] = 1;
                        bikeUnlocked[11] = 1;
                        bikeUnlocked[13] = 1;
                        bikeUnlocked[12] = 1;
                    }
                }

                // Slide-in: menuSlideOffset starts at 176 on arrival and shrinks to two thirds each
                // frame, taking 12 frames (176, 117, 78, 52, 34, 22, 14, 9, 6, 4, 2, 1, 0). If
                // dirtyFlags[0] is set, it goes to 0 in one frame.
                if (needsReset || dirtyFlags[0]) {
                    if (screenChanged) {
                        if (BrowserLauncher.available) {
                            enterState(28);
                        } else {
                            enterState(0);
                        }
                        selectedIndex[0] = 0;
                        menuSlideOffset = 176;
                        snapToPosition(88, 38);
                    }
                    if (dirtyFlags[0]) {
                        menuSlideOffset = 0;
                    }
                    menuSlideOffset = menuSlideOffset * 2 / 3;
                    if (menuSlideOffset <= 0) {
                        needsReset = false;
                        dirtyFlags[0] = false;
                    }
                    fonts[1].setPalette(0);
                    // Runs every frame while the slide is going, not only once.
                    GameBase.loadText("/TEXT", 0);
                }
                resetScreen();
                drawIconRow(optionItems, selectedIndex[0], 50, 20);
                drawTiledColumn(menuCursorY, 18, 28);
                drawTopBar();
                drawTitle(116);
                drawButtonAt(menuCursorX, menuCursorY);
                drawStatusLine(2);
                // The cursor eases toward 38 pixels plus 20 per row, so row 3 targets y 98.
                setTarget(menuCursorX, 38 + selectedIndex[0] * 20);
                moveTowardTarget();

                if (handleMenuKeys(0, optionItems.length, true, true)) {
                    // Before item 1 is opened, the player's name is reset to currentCarName when a
                    // player entity exists.
                    if (selectedIndex[0] == 1 && player != null) {
                        player.name = currentCarName;
                    }
                    navigateState(selectedIndex[0], true);
                }
                break;
            }

            case 15:
                if (forceRedraw) {
                    selectedIndex[1] = 0;
                    GameBase.graphics.setColor(0);
                    fillClipped(0, 0, 176, 220);
                }
                // Confirmation dialog in slot 1; the chosen answer index goes to navigateState.
                if (drawOptionMenu(1, 72, 69, 68, true)) {
                    navigateState(selectedIndex[1], true);
                }
                break;

            case 16:
                drawSettingsMenu();
                break;

            // Four-way picker. Left and right wrap selectedIndex[0] over 0..3, and key 19 goes
            // back without storing anything.
            case 17: {
                if (needsReset) {
                    if (screenChanged) {
                        selectedIndex[0] = 0;
                    }
                    needsReset = false;
                    dirtyFlags[0] = false;
                }
                GameBase.graphics.setColor(0);
                fillClipped(0, 0, 176, 220);
                drawTopBar();
                drawBackground(42);
                drawTitle(4);

                int entryTextId = pickerTextIds[selectedIndex[0]];
                fonts[1].setPalette(0);
                drawPickerCaption();
                drawStatusLine(1);
                fonts[1].setPalette(0);
                drawLocalizedText(entryTextId, 1, 88, 44, 17);
                int frameTotal = sprites[23].getAnimLength(2);
                // The arrow animation moves one frame every fourth tick and wraps at the frame
                // count reported for tile 2.
                if (GameBase.frameCounter % 4 == 0) {
                    animFrame3 = (animFrame3 + 1) % frameTotal;
                }
                // The arrows sit 15 pixels beyond each edge of the centred text. Example: width 40
                // gives leftX 53 and rightX 123.
                int textWidth = measureText(GameBase.getText(entryTextId), 1);
                int leftX = 88 - (textWidth >> 1) - 15;
                int rightX = 88 + (textWidth >> 1) + 15;
                // arrows on both sides of the selected entry
                sprites[23].drawTile(GameBase.graphics, 2, animFrame3, leftX, 44, 0);
                sprites[23].drawTile(GameBase.graphics, 2, animFrame3, rightX, 44, 1);
                // A negative keyTimes entry triggers the move; entry 3 moves back and entry 4
                // moves forward.
                if (GameBase.keyTimes[3] < 0) {
                    selectedIndex[0]--;
                    if (selectedIndex[0] < 0) {
                        selectedIndex[0] = 3;
                    }
                }
                if (GameBase.keyTimes[4] < 0) {
                    selectedIndex[0]++;
                    if (selectedIndex[0] == 4) {
                        selectedIndex[0] = 0;
                    }
                }
                if (GameBase.isKeyPressed(19)) {
                    goBackState();
                }
                break;
            }

            case 18:
                paintAbout();
                // Leaves only in mode 0, and only after every track is cleared; in other cases
                // this screen keeps painting.
                if (mode == 0 && (GameBase.isKeyPressed(19) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(11)) && allCleared) {
                    changeState(14);
                }
                break;

            // Sets up a race before loading: the lap limit is 3, and the counters are cleared so
            // state 24 begins its loading from step 0.
            case 23:
                menuDirty = true;
                cameraLocked = false;
                raceSelection[2] = 0;
                lapLimit = 3;
                redrawBabe();
                loadSubStep = 0;
                loadStep = 0;
                changeState(24);
                break;

            case 24:
                // On a redraw, the images are dropped so the check below cannot skip the
                // pack-opening steps.
                if (forceRedraw) {
                    backgroundImage = null;
                    imgLogo = null;
                    GameBase.collectGarbage();
                }
                if (stateStep == 0) {
                    // If backgroundImage is still loaded, steps 0..2 are skipped and this phase
                    // ends on this frame. Otherwise pack "/7" is opened at step 0 and the phase
                    // ends after three more frames.
                    if (loadSubStep == 0 && backgroundImage != null) {
                        loadSubStep = 3;
                    }
                    if (loadSubStep == 0) {
                        GameBase.openPack("/7");
                        loadSubStep++;
                    } else if (loadSubStep == 1) {
                        loadSubStep++;
                    } else if (loadSubStep == 2) {
                        loadSubStep++;
                    } else if (loadSubStep == 3) {
                        stateStep++;
                        loadSubStep = 0;
                    }
                    runLoadStep();
                } else {
                    // In the second phase a needsReset frees the images and restarts the counters,
                    // so runGameStep starts from the beginning.
                    if (needsReset) {
                        backgroundImage = null;
                        imgLogo = null;
                        GameBase.collectGarbage();
                        loadSubStep = 0;
                        loadStep = 0;
                        needsReset = false;
                    }
                    drawProgressBar(20, 200, loadStep, 32, false);
                    // runGameStep is called once per frame against a 32-step bar; startRace runs
                    // on the frame it returns true.
                    if (runGameStep()) {
                        startRace();
                    }
                }
                break;

            // Leaves a race over two frames: the first sets up sprites and draws the splash, the
            // second releases all data and goes through loading state 10 toward state 14.
            case 25:
                if (stateStep == 0) {
                    setupSprites();
                }
                clearBlack();
                if (stateStep == 1) {
                    releaseAllData();
                    requestState(10, 14);
                    GameBase.collectGarbage();
                } else {
                    stateStep++;
                }
                break;

            // Resume step: a forced redraw goes back to the pause menu, otherwise the game returns
            // to the race state stored in pausedRaceState.
            case 26:
                if (forceRedraw) {
                    changeState(27);
                } else {
                    changeState(pausedRaceState);
                }
                break;

            case 27: {
                setOrigin(0, 0);
                if (forceRedraw) {
                    drawPlayfield();
                    drawShadeBands(512);
                }
                if (frameCount == 1L) {
                    stopSound();
                }
                // On arrival the cursor resets to row 0 and text pack 1 is loaded for the pause
                // labels.
                if (needsReset) {
                    fonts[1].setPalette(0);
                    selectedIndex[0] = 0;
                    drawPlayfield();
                    GameBase.loadText("/TEXT", 1);
                    drawShadeBands(512);
                    needsReset = false;
                }
                int row;
                int top = 0;
                GameBase.setColor(0);
                fillClipped(0, 0, 176, 220);
                fonts[1].setPalette(0);
                // The shift binds looser than the subtraction, so with seven rows this is ((220 -
                // 91) >> 1) + 19 = 83. The rows are centred and spaced 13 pixels apart, from y 83
                // to y 161.
                top = (220 - (13 * pauseMenuItems.length) >> 1) + 18 + 1;
                fonts[1].setPalette(0);
                for (row = 0; row < pauseMenuItems.length; row++) {
                    fonts[1].setPalette(0);
                    if (row == selectedIndex[0]) {
                        // The panel frame and frame 1 of fonts[1] mark the selected row; the
                        // loop resets the frame to 0 at the start of each row.
                        drawPanelFrame(88, top + (13 * row), true);
                        fonts[1].setPalette(1);
                    }
                    // on/off suffix for the sound and vibration entries
                    int suffix = -1;
                    if (row == 2) {
                        suffix = (soundEnabled ? 14 : 10);
                    }
                    if (row == 3) {
                        suffix = (effectsEnabled ? 14 : 10);
                    }
                    if (suffix == -1) {
                        drawLocalizedText(pauseMenuItems[row], 1, 88, top + (13 * row), 3);
                    } else {
                        drawText(new StringBuffer().append(GameBase.getText(pauseMenuItems[row])).append(GameBase.getText(suffix)).toString(), 1, 88, top + (13 * row), 3);
                    }
                }
                drawStatusIcons(3, true);

                // Actions by row: 0 resumes through state 26; 1, 5 and 6 open confirm dialog 28,
                // which reads selectedIndex[0] to tell them apart; 2 and 3 toggle sound and
                // effects in place; 4 opens state 30.
                if (handleMenuKeys(0, pauseMenuItems.length, true, true)) {
                    switch (selectedIndex[0]) {
                        case 0:
                            changeState(26);
                            break;

                        case 1:
                            changeState(28);
                            break;

                        case 2:
                            // handleToggle's result is stored as dirtyFlags[0]; the test sound
                            // plays only when sound is now on.
                            dirtyFlags[0] = handleToggle(0);
                            if (soundEnabled) {
                                playSound(3);
                            }
                            break;

                        case 3:
                            effectsEnabled = !effectsEnabled;
                            if (effectsEnabled) {
                                GameBase.vibrate(1638);
                            }
                            break;

                        case 4:
                            changeState(30);
                            break;

                        case 5:
                            changeState(28);
                            break;

                        case 6:
                            changeState(28);
                            break;

                        default:
                            break;
                    }
                }
                // Key 19 resumes like row 0 and moves the cursor back to the first row for the
                // next pause.
                if (GameBase.isKeyPressed(19)) {
                    changeState(26);
                    selectedIndex[0] = 0;
                } else {
                    GameBase.collectGarbage();
                }
                break;
            }

            // Yes/no dialog over the pause menu. selectedIndex[1] == 1 means yes, and
            // selectedIndex[0] still holds the pause row that opened it.
            case 28: {
                if (forceRedraw) {
                    selectedIndex[1] = 0;
                    drawPlayfield();
                    paintScreen();
                    GameBase.setColor(0);
                    fillClipped(0, 58, 176, 123);
                }
                GameBase.setColor(0);
                fillClipped(0, 38, 176, 143);
                if (drawOptionMenu(1, 15, 17, 16, true)) {
                    if (selectedIndex[1] == 1) {
                        isOver = false;
                        // isOver is cleared before any branch runs, and in mode 3 the level
                        // counter is reset.
                        if (mode == 3) {
                            currentLevel = 0;
                        }
                        // Row 5 leaves to the main menu through loading state 10, freeing all race
                        // data first.
                        if (selectedIndex[0] == 5) {
                            GameBase.collectGarbage();
                            GameBase.graphics.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            releaseAllData();
                            setupSprites();
                            requestState(10, 14);
                            break;
                        }
                        if (selectedIndex[0] == 6) {
                            changeState(0);
                            break;
                        }
                        // Row 1 restarts the race: the pause timer and player race index are
                        // reset, and the pause cursor goes back to row 0.
                        if (selectedIndex[0] == 1) {
                            messageId = 0;
                            player.raceIndex = 0;
                            startRace();
                            selectedIndex[0] = 0;
                            break;
                        }
                        if (selectedIndex[0] == 2) {
                        }
                        break;
                    } else {
                        // Answering no returns to the pause menu with its cursor unchanged.
                        changeState(27);
                    }
                }
                break;
            }

            case 29:
                if (forceRedraw) {
                    selectedIndex[1] = 0;
                }
                if (needsReset) {
                    drawPlayfield();
                }
                // Yes starts the race again; no leaves through state 25.
                if (drawOptionMenu(1, 38, 17, 16, true)) {
                    if (selectedIndex[1] == 1) {
                        startRace();
                    } else {
                        changeState(25);
                    }
                }
                break;

            case 30:
                if (needsReset) {
                    if (screenChanged) {
                        selectedIndex[1] = 0;
                    }
                    drawPlayfield();
                    drawShadeBands(512);
                    drawStatusLine(1);
                    dirtyFlags[1] = true;
                    needsReset = false;
                }
                GameBase.graphics.setColor(backgroundColor);
                GameBase.setColor(0);
                fillClipped(0, 0, 176, 220);
                drawTextAlt(GameBase.getText(56), 1, 88, 115, 3);
                drawStatusLine(1);
                // Either horizontal key flips selectedIndex[1] between 0 and 1 with 1 - x, so this
                // assumes the value is always 0 or 1.
                if (GameBase.keyTimes[3] < 0 || GameBase.keyTimes[4] < 0) {
                    selectedIndex[1] = 1 - selectedIndex[1];
                    dirtyFlags[1] = true;
                }
                if (GameBase.isKeyPressed(19)) {
                    restorePreviousState();
                }
                break;

            // Starts a new mode 0 run: firstVisit is set so the next mode 0 result screen does its
            // one-time reward setup.
            case 32:
                mode = 0;
                currentMenuRow = 7;
                menuHistoryDepth = 1;
                firstVisit = true;
                navigateState(0, false);
                break;

            case 33:
            case 39:
                if (needsReset) {
                    if (needsReset) {
                        if (screenChanged) {
                            selectedIndex[0] = 0;
                        }
                        dirtyFlags[0] = true;
                    }
                    drawBackgroundImage();
                    drawShadeBands(81);
                    fonts[1].setPalette(0);
                    acceptKeyEnabled = true;
                    needsReset = false;
                }
                drawScrollingList(modeMenuItems, true);
                if (handleMenuKeys(0, modeMenuItems.length, false, true)) {
                    // Any item other than the first sets altLayout before navigating.
                    altLayout = selectedIndex[0] != 0;
                    navigateState(selectedIndex[0], true);
                }
                if (GameBase.isKeyPressed(19)) {
                    goBackState();
                }
                break;

            // Draws only when needsReset or dirtyFlags[0] is set; later frames leave the picture
            // alone and wait for any key to go to state 14.
            case 36:
                if (needsReset || dirtyFlags[0]) {
                    GameBase.graphics.setColor(0);
                    fillClipped(0, 0, 176, 220);
                    drawShadeBands(1);
                    fonts[0].setPalette(0);
                    drawLocalizedText(93, 1, 88, 10, 17);
                    drawHint(88, 50);
                    int rowY = 0;
                    // Rows are spaced by the font line height plus 8. Example: lineHeight 10 puts
                    // the two rows at y 18 and 36, and the key lines at 205 and 217.
                    rowY = rowY + (Clock.textHeight + 8);
                    drawLocalizedText(76, 1, 6, rowY, 20);
                    drawLocalizedText(94, 1, 6, rowY + (Clock.textHeight + 8), 20);
                    drawLocalizedText(73, 1, 88, 193, 17);
                    int keyY = 193 + (Clock.textHeight + 2);
                    fonts[0].setPalette(0);
                    drawLocalizedText(74, 1, 63, keyY, 24);
                    fonts[0].setPalette(0);
                    drawLocalizedText(75, 1, 63, keyY + (Clock.textHeight + 2), 24);
                    // The sprite sheet is chosen in two steps: raceSelection[0] indexes bikeSpriteIds,
                    // and that value indexes sprites.
                    sprites[bikeSpriteIds[raceSelection[0]]].drawTileAt(GameBase.graphics, 1, 148, 164, 0);
                    acceptKeyEnabled = true;
                    dirtyFlags[0] = false;
                    needsReset = false;
                }
                if (GameBase.getPressedKey() != -1) {
                    changeState(14);
                }
                break;

            case 37:
                if (needsReset) {
                    if (needsReset && screenChanged) {
                        // On arrival the cursor starts on row 0 when sound is on and row 1 when it
                        // is off, matching how the confirm line below reads it.
                        selectedIndex[0] = soundEnabled ? 0 : 1;
                    }
                    drawBackgroundImage();
                    fonts[1].setPalette(1);
                    drawLocalizedText(77, 1, 88, 18, 17);
                    needsReset = false;
                }
                drawScrollingList(onOffTextIds, true);
                if (handleMenuKeys(0, onOffTextIds.length, false, true)) {
                    soundEnabled = selectedIndex[0] == 0;
                    goBackState();
                }
                if (GameBase.isKeyPressed(19)) {
                    goBackState();
                }
                break;

            case 40:
                if (forceRedraw) {
                    selectedIndex[2] = 0;
                }
                // Yes resets the records, marks a reset and saves; either answer then goes to
                // state 16.
                if (drawOptionMenu(2, 72, 69, 68, true)) {
                    if (selectedIndex[2] == 1) {
                        resetKeys();
                        selectMetricUnits();
                        saveGame();
                    }
                    changeState(16);
                }
                break;

            case 45:
            case 65:
                // Stats are shown when initialized in mode 0, or always in mode 1; otherwise the
                // game goes to state 60.
                if ((initialized && mode == 0) || mode == 1) {
                    drawStatsScreen();
                } else {
                    changeState(60);
                }
                break;

            case 46:
                difficultyLevel = 1;
                drawStatsScreen();
                mode = 2;
                break;

            case 49:
                drawStageSelect();
                break;

            case 54:
                // One race frame: it checks for the finish, applies slow-down, accumulates times,
                // steps and draws the race, then runs the result flow for the current mode once
                // the race is over.
                Entity.drawEnabledFlag = 1;
                if (stateStep == 0) {
                    stateStep++;
                }
                if (!isOver) {
                    // Held at 0 while racing, so frameCount reads 1 on the first frame after the
                    // finish, which makes the result music test at frameCount == 1 fire once.
                    frameCount = 0L;
                }
                // The race ends once lapCount passes the lap limit, and stays ended. Example:
                // lapLimit 3 ends it when lapCount reaches 4.
                isOver = isOver || player.lapCount > lapLimit;
                if (isOver) {
                    // Added on every frame in which isOver holds. Example: lapCount 4, segmentCount 50
                    // and segment 3 add 153 each frame.
                    distanceTotal += (player.lapCount - 1) * segmentCount + player.segment;
                }
                // Slow-down: while slowDownTimeLeft stays positive and the race runs, the step is cut to
                // a third (300 becomes 100) and slowDownActive is set. When it runs out, or the race
                // ends, slowDownActive clears and needsReset is raised.
                if (slowDownTimeLeft > 0) {
                    slowDownTimeLeft -= frameStep;
                    if (slowDownTimeLeft > 0 && !isOver) {
                        frameStep /= 3;
                        slowDownActive = true;
                    } else {
                        slowDownTimeLeft = 0;
                        needsReset = true;
                        slowDownActive = false;
                    }
                }
                if (!isOver) {
                    // Lap and total times use raw deltaMs, so slow-down does not stretch the
                    // recorded times.
                    lapTimes[player.lapCount] = lapTimes[player.lapCount] + GameBase.deltaMs;
                    raceTime += GameBase.deltaMs;
                } else {
                    needsReset = true;
                }
                // The race and speed updates get the possibly reduced frameStep, so slow-down
                // slows the simulation but not the timers above.
                updateRace(frameStep);
                updateSpeed();
                randomizeSpeedLines();
                drawPlayfield();
                if (weatherActive == 1) {
                    drawParticles(GameBase.graphics);
                }
                // When Entity.state is 5, an overlay and status line are drawn instead of the
                // usual screen.
                if (Entity.state != 5) {
                    paintScreen();
                } else {
                    drawLetterbox(40);
                    drawStatusLine(2);
                }
                if (cheatModeOn) {
                    // move the player to the first or last place and end the race
                    if (GameBase.isKeyHeld(9)) {
                        isOver = true;
                        for (int slot = 0; slot < actors.length; slot++) {
                            if (actors[slot] == player) {
                                Entity other = actors[0];
                                actors[0] = actors[slot];
                                actors[slot] = other;
                                other.raceIndex = slot;
                            }
                        }
                        player.raceIndex = 0;
                    }
                    // Holding key 7 swaps the player into the last slot in the same way.
                    if (GameBase.isKeyHeld(7)) {
                        isOver = true;
                        for (int slot = 0; slot < actors.length; slot++) {
                            if (actors[slot] == player) {
                                Entity other = actors[actors.length - 1];
                                actors[actors.length - 1] = actors[slot];
                                actors[slot] = other;
                                other.raceIndex = slot;
                            }
                        }
                        player.raceIndex = actors.length - 1;
                    }
                }
                if (isOver) {
                    // In mode 2, the hint blinks after the finish, and any listed key frees race
                    // data and returns through loading to state 14.
                    if (mode == 2) {
                        if (GameBase.currentTimeMs % 2000 > 1000) {
                            fonts[1].setPalette(0);
                            drawHint(88, 210);
                        }
                        if (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7)
                            || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9)
                            || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15)
                            || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2)) {
                            releaseAllData();
                            GameBase.collectGarbage();
                            GameBase.graphics.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            setupSprites();
                            requestState(10, 14);
                        }
                    }
                    // The finish banner shows only while the player is still moving, outside modes
                    // 2 and 3, with messageId at 0.
                    if (player.speed > 0 && mode != 3 && mode != 2 && messageId == 0) {
                        drawHeader(21);
                    }
                    // Mode 1 result screen once the player has stopped. It draws the name and
                    // position table every frame and picks one of five key-press outcomes from
                    // placedForReward, altEnding and unlockReward.
                    if (mode == 1 && player.speed == 0) {
                        playSoundLoop(10, -1);
                        messageId = 0;
                        Entity.recordResults();
                        int rowY = 20;
                        drawTileColumn();
                        loadSubStep = 0;
                        GameBase.openPack("/TEXT");
                        GameBase.openPack("/7");
                        buttonImage = loadImage(18);
                        drawRegionAt(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 6, 20);
                        drawRegionAt(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 2, buttonImage.getWidth(), 6, 20);
                        fonts[1].setPalette(1);
                        drawLocalizedText(68, 1, 88, 15, 17);
                        drawLocalizedText(66, 1, 10, 35, 20);
                        drawLocalizedText(67, 1, 140, 35, 24);
                        rowY += 25;
                        fonts[1].setPalette(0);
                        for (int entry = 0; entry < resultNames.length; entry++) {
                            if (resultNames[entry].equals(player.name)) {
                                fonts[1].setPalette(1);
                            }
                            drawText(resultNames[entry], 1, 10, rowY, 20);
                            drawPlaceWithSuffix(resultPlaces[entry], 1, 140, rowY, 24);
                            rowY += 10;
                            // placedForReward becomes true only when the player's row shows first place and
                            // resultPending is still set. Any other place sets it false and keeps
                            // that place in playerFinishPlace.
                            if (resultNames[entry].equals(player.name) && resultPlaces[entry] == 1 && resultPending) {
                                placedForReward = true;
                            } else if (resultNames[entry].equals(player.name) && resultPlaces[entry] != 1 && resultPending) {
                                placedForReward = false;
                                resultPending = true;
                                playerFinishPlace = resultPlaces[entry];
                                System.out.println(new StringBuffer().append("positionPlayer =").append(playerFinishPlace).toString());
                            }
                            if (resultNames[entry].equals(player.name)) {
                                fonts[1].setPalette(0);
                            }
                        }
                        if (GameBase.currentTimeMs % 2000 > 1000) {
                            fonts[1].setPalette(0);
                            drawHint(88, 210);
                        }
                        if (frameCount == 1L || forceRedraw) {
                            playSoundLoop(10, -1);
                        }
                        // The reward slot is picked only once, because resultPending is cleared
                        // right after findFreeSlot.
                        if (placedForReward && resultPending) {
                            unlockReward = Entity.findFreeSlot();
                            resultPending = false;
                        }
                        // The branch conditions use slightly different key lists. Example: with
                        // placedForReward true and a slot picked, key 19 is not in the first list, so it
                        // falls through to the last branch and returns to the menu.
                        if (unlockReward != -1 && placedForReward && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(17)
                            || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(16)
                            || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9)
                            || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15)
                            || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            GameBase.graphics.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            GameBase.openPack("/7");
                            buttonOn = loadImage(38);
                            panelImage = loadImage(36);
                            headerImage = loadImage(25);
                            drawBackground(42);
                            fonts[1].setPalette(1);
                            GameBase.openPack("/4");
                            playSound(12);
                            drawLocalizedText(65, 1, 88, 20, 17);
                            fonts[1].setPalette(0);
                            drawTextAlt(GameBase.getText(57), 1, 88, 60, 17);
                            fonts[1].setPalette(1);
                            drawLocalizedText(unlockReward, 1, 88, 54, 3);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawRegionAt(buttonOn, 0, 0, buttonOn.getWidth(), buttonOn.getHeight(), 0, 0, 108, 20);
                            fonts[1].setPalette(0);
                            drawHint(88, 210);
                            GameBase.closePack();
                            GameBase.clearKeys();
                            changeState(63);
                        } else if (!placedForReward && altEnding && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(16)
                            || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(6)
                            || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9)
                            || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15)
                            || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            GameBase.graphics.setColor(0);
                            GameBase.openPack("/7");
                            fillClipped(0, 0, 176, 220);
                            backgroundImage2 = loadImage(42);
                            panelImage = loadImage(36);
                            headerImage = loadImage(25);
                            drawBackground(42);
                            fonts[1].setPalette(1);
                            GameBase.openPack("/4");
                            fonts[1].setPalette(0);
                            drawLocalizedText(76, 1, 88, 60, 17);
                            fonts[1].setPalette(1);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawRegionAt(backgroundImage2, 0, 0, backgroundImage2.getWidth(), backgroundImage2.getHeight(), 0, 0, 108, 20);
                            GameBase.closePack();
                            GameBase.clearKeys();
                            changeState(63);
                        } else if (unlockReward == -1 && placedForReward && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(17)
                            || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(16)
                            || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4)
                            || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3)
                            || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            GameBase.graphics.setColor(0);
                            GameBase.openPack("/7");
                            fillClipped(0, 0, 176, 220);
                            buttonOn = loadImage(38);
                            panelImage = loadImage(36);
                            playSound(12);
                            headerImage = loadImage(25);
                            drawBackground(42);
                            fonts[1].setPalette(1);
                            GameBase.openPack("/4");
                            drawLocalizedText(65, 1, 88, 20, 17);
                            if (messageBuffer == null) {
                                messageBuffer = new StringBuffer();
                            }
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("1");
                            messageBuffer.append(GameBase.getText(60));
                            fonts[1].setPalette(0);
                            drawText(messageBuffer.toString(), 1, 88, 60, 17);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawRegionAt(buttonOn, 0, 0, buttonOn.getWidth(), buttonOn.getHeight(), 0, 0, 108, 20);
                            fonts[1].setPalette(0);
                            drawHint(88, 210);
                            GameBase.closePack();
                            GameBase.clearKeys();
                            changeState(63);
                        } else if (!placedForReward && !altEnding && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(16)
                            || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(6)
                            || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9)
                            || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15)
                            || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            GameBase.graphics.setColor(0);
                            GameBase.openPack("/7");
                            fillClipped(0, 0, 176, 220);
                            backgroundImage2 = loadImage(42);
                            panelImage = loadImage(36);
                            headerImage = loadImage(25);
                            drawBackground(42);
                            fonts[1].setPalette(1);
                            GameBase.openPack("/4");
                            if (messageBuffer == null) {
                                messageBuffer = new StringBuffer();
                            }
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append(Integer.toString(playerFinishPlace));
                            messageBuffer.append(GameBase.getText(60));
                            fonts[1].setPalette(0);
                            drawText(messageBuffer.toString(), 1, 88, 60, 17);
                            fonts[1].setPalette(1);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawRegionAt(backgroundImage2, 0, 0, backgroundImage2.getWidth(), backgroundImage2.getHeight(), 0, 0, 108, 20);
                            GameBase.closePack();
                            GameBase.clearKeys();
                            stopSound();
                            GameBase.graphics.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            releaseAllData();
                            setupSprites();
                            requestState(10, 14);
                        } else if (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7)
                            || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(16)
                            || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9)
                            || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15)
                            || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2)) {
                            releaseAllData();
                            GameBase.collectGarbage();
                            GameBase.graphics.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            setupSprites();
                            requestState(10, 14);
                            break;
                        }
                    } else if (mode == 0 && player.speed == 0) {
                        currentLevel = 0;
                        allCleared = true;
                        for (int track = 0; track < 9; track++) {
                            if (!raceDone[track]) {
                                allCleared = false;
                            }
                        }
                        messageId = 0;
                        raceDone[activeSlot] = true;
                        GameBase.openPack("/7");
                        buttonImage = loadImage(18);
                        // One-time setup per result, armed by state 32: names are refreshed, slots
                        // prepared, a reward slot picked and the result music started.
                        if (firstVisit) {
                            Entity.recordResults();
                            Entity.computeStandings();
                            unlockReward = Entity.pickNextSlot();
                            playSoundLoop(10, -1);
                            firstVisit = false;
                        }
                        int rowY = 20;
                        drawTileColumn();
                        loadSubStep = 0;
                        GameBase.openPack("/TEXT");
                        GameBase.openPack("/7");
                        buttonImage = loadImage(18);
                        drawRegionAt(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 6, 20);
                        drawRegionAt(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 2, buttonImage.getWidth(), 6, 20);
                        fonts[1].setPalette(1);
                        drawLocalizedText(68, 1, 88, 15, 17);
                        drawLocalizedText(67, 1, 40, 35, 24);
                        drawLocalizedText(66, 1, 50, 35, 20);
                        drawLocalizedText(69, 1, 170, 35, 24);
                        rowY += 25;
                        fonts[1].setPalette(0);
                        for (int entry = 0; entry < resultNames.length; entry++) {
                            if (resultNames[entry].equals(player.name)) {
                                fonts[1].setPalette(1);
                            }
                            drawPlaceWithSuffix(resultPlaces[entry], 1, 40, rowY, 24);
                            drawText(resultNames[entry], 1, 50, rowY, 20);
                            drawText(Integer.toString(rankScores[entry]), 1, 170, rowY, 24);
                            rowY += 10;
                            // Places 1 to 3 count as a podium (placedForReward true) and 4 or lower do not.
                            // Either way playerFinishPlace keeps the place number for the message below.
                            if (resultNames[entry].equals(player.name) && resultPlaces[entry] >= 1 && resultPlaces[entry] <= 3) {
                                placedForReward = true;
                                playerFinishPlace = resultPlaces[entry];
                            } else if (resultNames[entry].equals(player.name) && resultPlaces[entry] >= 4) {
                                placedForReward = false;
                                playerFinishPlace = resultPlaces[entry];
                            }
                            if (resultNames[entry].equals(player.name)) {
                                fonts[1].setPalette(0);
                            }
                        }
                        if (GameBase.currentTimeMs % 2000 > 1000) {
                            fonts[1].setPalette(0);
                            drawLocalizedText(70, 1, 88, 207, 17);
                        }
                        // Podium with a reward slot and tracks still left: the car at unlockReward
                        // is unlocked and the reward screen is drawn. The trophy image depends on
                        // first place versus second or third.
                        if (unlockReward != -1 && !allCleared && placedForReward && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(16) || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            trackUnlocked[unlockReward] = 1;
                            playSound(12);
                            GameBase.graphics.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            drawTiledColumn(80 + selectedIndex[0] * 25 - 12, 2, 1);
                            GameBase.openPack("/7");
                            buttonOn = loadImage(38);
                            buttonImage2 = loadImage(39);
                            panelImage = loadImage(36);
                            headerImage = loadImage(25);
                            drawBackground(42);
                            GameBase.openPack("/4");
                            fonts[1].setPalette(1);
                            drawLocalizedText(65, 1, 88, 20, 17);
                            fonts[1].setPalette(0);
                            drawTextAlt(GameBase.getText(54), 1, 88, 60, 3);
                            fonts[1].setPalette(1);
                            fonts[1].setPalette(0);
                            fonts[1].setPalette(1);
                            drawRewardName(unlockReward);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            for (int entry = 0; entry < resultNames.length; entry++) {
                                if (resultNames[entry].equals(player.name) && resultPlaces[entry] == 1) {
                                    drawRegionAt(buttonOn, 0, 0, buttonOn.getWidth(), buttonOn.getHeight(), 0, 0, 108, 20);
                                } else if (resultNames[entry].equals(player.name) && (resultPlaces[entry] == 2 || resultPlaces[entry] == 3)) {
                                    drawRegionAt(buttonImage2, 0, 0, buttonImage2.getWidth(), buttonImage2.getHeight(), 0, 0, 108, 20);
                                }
                            }
                            fonts[1].setPalette(0);
                            drawLocalizedText(70, 1, 88, 207, 17);
                            GameBase.closePack();
                            GameBase.clearKeys();
                            changeState(63);
                        } else if (unlockReward == -1 && placedForReward && !allCleared && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(16) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            playSound(12);
                            GameBase.graphics.setColor(0);
                            GameBase.openPack("/7");
                            fillClipped(0, 0, 176, 220);
                            drawTiledColumn(80 + selectedIndex[0] * 25 - 12, 2, 1);
                            buttonOn = loadImage(38);
                            buttonImage2 = loadImage(39);
                            panelImage = loadImage(36);
                            headerImage = loadImage(25);
                            drawBackground(42);
                            GameBase.openPack("/4");
                            fonts[1].setPalette(1);
                            drawLocalizedText(65, 1, 88, 20, 17);
                            fonts[1].setPalette(0);
                            if (messageBuffer == null) {
                                messageBuffer = new StringBuffer();
                            }
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append(Integer.toString(playerFinishPlace));
                            // suffix for the finishing place
                            switch (playerFinishPlace) {
                                case 1:
                                    messageBuffer.append(GameBase.getText(60));
                                    break;

                                case 2:
                                    messageBuffer.append(GameBase.getText(61));
                                    break;

                                case 3:
                                    messageBuffer.append(GameBase.getText(62));
                                    break;

                                default:
                                    messageBuffer.append(GameBase.getText(63));
                                    break;
                            }
                            drawText(messageBuffer.toString(), 1, 88, 90, 17);
                            fonts[1].setPalette(0);
                            fonts[1].setPalette(1);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            for (int entry = 0; entry < resultNames.length; entry++) {
                                if (resultNames[entry].equals(player.name) && resultPlaces[entry] == 1) {
                                    drawRegionAt(buttonOn, 0, 0, buttonOn.getWidth(), buttonOn.getHeight(), 0, 0, 108, 20);
                                } else if (resultNames[entry].equals(player.name) && (resultPlaces[entry] == 2 || resultPlaces[entry] == 3)) {
                                    drawRegionAt(buttonImage2, 0, 0, buttonImage2.getWidth(), buttonImage2.getHeight(), 0, 0, 108, 20);
                                }
                            }
                            fonts[1].setPalette(0);
                            drawLocalizedText(70, 1, 88, 207, 17);
                            GameBase.closePack();
                            GameBase.clearKeys();
                            changeState(63);
                        }
                        // When all tracks are cleared, the championship ends: progress resets,
                        // activeSlot returns to 0 and initialized is set. Which panel shows
                        // depends on Entity.allUnlocked().
                        if (allCleared) {
                            if (Entity.isPlayerLeading() && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(16) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                                // The reward car is still granted on this path when a slot was
                                // picked and the player was on the podium.
                                if (unlockReward != -1 && placedForReward) {
                                    trackUnlocked[unlockReward] = 1;
                                }
                                GameBase.graphics.setColor(0);
                                fillClipped(0, 0, 176, 220);
                                drawTiledColumn(80 + selectedIndex[0] * 25 - 12, 2, 1);
                                GameBase.openPack("/7");
                                buttonOn = loadImage(41);
                                panelImage = loadImage(36);
                                headerImage = loadImage(25);
                                drawBackground(42);
                                GameBase.openPack("/4");
                                fonts[1].setPalette(1);
                                drawLocalizedText(65, 1, 88, 20, 17);
                                fonts[1].setPalette(0);
                                drawLocalizedText(55, 1, 88, 60, 17);
                                drawButtonAt(88, 103);
                                drawButtonAt(88, 159);
                                drawButtonAt(88, 103);
                                drawButtonAt(88, 159);
                                drawRegionAt(buttonOn, 0, 0, buttonOn.getWidth(), buttonOn.getHeight(), 0, 0, 108, 20);
                                playSound(12);
                                fonts[1].setPalette(0);
                                drawLocalizedText(70, 1, 88, 207, 17);
                                if (GameBase.currentTimeMs % 2000 > 1000) {
                                    fonts[1].setPalette(0);
                                }
                                Entity.refreshStandings();
                                activeSlot = 0;
                                initialized = true;
                                GameBase.closePack();
                                GameBase.clearKeys();
                                changeState(63);
                            } else if (!Entity.isPlayerLeading() && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(16) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                                if (unlockReward != -1 && placedForReward) {
                                    trackUnlocked[unlockReward] = 1;
                                }
                                GameBase.graphics.setColor(0);
                                GameBase.openPack("/7");
                                fillClipped(0, 0, 176, 220);
                                drawTiledColumn(80 + selectedIndex[0] * 25 - 12, 2, 1);
                                backgroundImage2 = loadImage(42);
                                panelImage = loadImage(36);
                                headerImage = loadImage(25);
                                drawBackground(42);
                                GameBase.openPack("/4");
                                fonts[1].setPalette(0);
                                drawTextAlt(GameBase.getText(75), 1, 88, 10, 17);
                                playSound(13);
                                drawButtonAt(88, 103);
                                drawButtonAt(88, 159);
                                drawButtonAt(88, 103);
                                drawButtonAt(88, 159);
                                drawRegionAt(backgroundImage2, 0, 0, backgroundImage2.getWidth(), backgroundImage2.getHeight(), 0, 0, 108, 20);
                                fonts[1].setPalette(0);
                                if (GameBase.currentTimeMs % 2000 > 1000) {
                                    fonts[1].setPalette(0);
                                    drawLocalizedText(70, 1, 88, 207, 17);
                                }
                                GameBase.closePack();
                                Entity.refreshStandings();
                                activeSlot = 0;
                                initialized = true;
                                GameBase.clearKeys();
                                changeState(63);
                            }
                        } else if (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(16) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2)) {
                            releaseAllData();
                            GameBase.collectGarbage();
                            GameBase.graphics.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            setupSprites();
                            requestState(10, 32);
                            break;
                        }
                    } else if (mode == 3) {
                        messageId = 0;
                        drawLevelNumber();
                        fonts[1].setPalette(0);
                        drawLocalizedText(70, 1, 88, 177, 17);
                        if (player.speed == 0 && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(16) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            fromQualifying = true;
                            qualifyingGridIndex = currentLevel - 1;
                            mode = 0;
                            initPlayerSlots();
                            startRace();
                            break;
                        }
                    }
                }
                // needsReset raised earlier in this frame is cleared before the frame ends, except
                // on the paths that break out early.
                needsReset = false;
                break;

            // Race start sequence. startStep steps from 0 to 14; startStepTime times each step,
            // sprite 22 shows the current countdown frame, and key 5 skips straight into the race.
            case 56: {
                if (startStep >= 1) {
                    startStepTime += frameStep;
                }
                boolean slowing = true;
                // queueOffset counts down by the frame step, and player.move is told to slow only
                // while it is still positive.
                if (Entity.resetTimer > 0) {
                    Entity.resetTimer -= frameStep;
                } else {
                    slowing = false;
                    Entity.resetTimer = 0;
                }
                player.updateSkids(frameStep, 10240, 6, slowing);
                int frame = -1;
                GameBase.graphics.setColor(backgroundColor);
                fillClipped(0, 0, 176, 220);
                drawRegionAt(cloudImage, 0, 0, cloudImage.getWidth(), cloudImage.getHeight(), 0, 0, -cloudY, 20);
                switch (startStep) {
                    // Step 0 runs once: it stops the player, fixes the starting heading at 841 and
                    // backs the camera up by cameraBack. Example: segment 0, progress 100 and
                    // cameraBack 300 give viewProgress 824 and viewSegment segmentCount - 1.
                    case 0:
                        revDialValue = 8192000;
                        startStepTime = 0;
                        player.speed = 0;
                        player.contactMeter = 0;
                        Entity.drawEnabledFlag = 1;
                        startStep++;
                        viewSegment = player.segment;
                        viewProgress = player.segmentProgress - cameraBack;
                        if (viewProgress < 0) {
                            viewProgress += 1024;
                            viewSegment--;
                            if (viewSegment < 0) {
                                viewSegment += segmentCount;
                            }
                        }
                        eyeHeight = 841;
                        currentPitch = 0;
                        viewX = player.position;
                        horizonY = baseHorizonY;
                        Entity.steering = 0;
                        drawPlayfield();
                        break;

                    case 1: {
                        // The heading drops by 5 per frame until it reaches defaultEyeHeight, which ends
                        // step 1. Example: defaultEyeHeight 641 takes 40 frames.
                        eyeHeight -= 5;
                        int cameraX = skyScrollBase + (segmentCurves[player.segment] * player.segmentProgress >> 10) - (curveOffset << 1);
                        int previousSkyScrollX = skyScrollX;
                        skyScrollX = GameBase.angleOf(cameraX) % 360;
                        skyScrollX *= skyScale;
                        int weightedSum = 0;
                        int weightTotal = 0;
                        int gripFixed = GameBase.toFixed(skyDepth);
                        // weighted average over the last ten road segments
                        for (int n = 0; n < 10; n++) {
                            weightedSum += GameBase.fixedMul(GameBase.sin(segmentPitches[((viewSegment + 10) - n) % segmentCount]), gripFixed) * (n + 1);
                            weightTotal += n + 1;
                        }
                        weightedSum /= weightTotal;
                        int pitchOffset = GameBase.fromFixed(weightedSum);
                        skyY = (rowScreenY[10] - skyDepth) - pitchOffset + skyYOffset;
                        // Half the change in angle is added. The loops then bring cloudX into
                        // -cloudWidth..0; example with cloudWidth 360: 50 becomes -310 and -400
                        // becomes -40.
                        cloudX += skyScrollX - previousSkyScrollX >> 1;
                        if (cloudX > 0) {
                            for (; cloudX > 0; cloudX -= cloudWidth) {
                            }
                        } else {
                            while (cloudX + cloudWidth < 0) {
                                cloudX += cloudWidth;
                            }
                        }
                        cloudY = skyY + cloudYOffset;
                        if (eyeHeight < defaultEyeHeight) {
                            eyeHeight = defaultEyeHeight;
                        }
                        player.motionState = 0;
                        if (eyeHeight <= defaultEyeHeight) {
                            startStepTime = 0;
                            startStep++;
                            Entity.drawEnabledFlag = 1;
                        }
                        break;
                    }
                    // From step 2, even steps wait for startStepTime to pass a threshold, then reset
                    // it. Odd steps 4, 6, 8, 11 and 13 last one frame and keep the same banner
                    // frame.
                    case 2:
                        frame = 0;
                        startBannerY += 9;
                        if (startBannerY > 75) {
                            startBannerY = 75;
                        }
                        if (startStepTime > 4096) {
                            startStepTime = 0;
                            startStep++;
                        }
                        break;
                    case 3:
                        drawLocalizedText(58, 1, 88, 110, 17);
                        frame = 1;
                        if (startStepTime > 3276) {
                            startStepTime = 0;
                            startStep++;
                        }
                        break;
                    case 4:
                        frame = 1;
                        startStep++;
                        break;
                    case 5:
                        drawLocalizedText(58, 1, 88, 110, 17);
                        frame = 2;
                        if (startStepTime > 3276) {
                            startStepTime = 0;
                            startStep++;
                        }
                        break;
                    case 6:
                        frame = 2;
                        startStep++;
                        break;
                    case 7:
                        drawLocalizedText(58, 1, 88, 110, 17);
                        frame = 3;
                        if (startStepTime > 3276) {
                            startStepTime = 0;
                            startStep++;
                        }
                        break;
                    case 8:
                        frame = 3;
                        startStep++;
                        break;
                    case 9:
                        drawLocalizedText(58, 1, 88, 110, 17);
                        frame = 4;
                        if (startStepTime > 3276) {
                            startStepTime = 0;
                            // Step 9 jumps by two, straight to step 11, so step 10 never runs when
                            // coming from step 9.
                            startStep += 2;
                        }
                        break;
                    case 10:
                        drawLocalizedText(58, 1, 88, 110, 17);
                        eyeHeight = defaultEyeHeight;
                        frame = 6;
                        if (startStepTime > 3276) {
                            startStepTime = 0;
                            startStep++;
                        }
                        break;
                    case 11:
                        frame = 6;
                        startStep++;
                        break;
                    case 12:
                        player.motionState = 1;
                        frame = 5;
                        if (startStepTime > 3276) {
                            startStepTime = 0;
                            startStep++;
                        }
                        break;
                    case 13:
                        frame = 5;
                        startStep++;
                        break;
                    // Step 14 starts the race and hands over to state 54.
                    case 14:
                        frame = -1;
                        Entity.clearQueue();
                        changeState(54);
                        renderFlags |= 0x80;
                        break;
                    default:
                        break;
                }
                // startStepTime equals frameStep only on the first frame after a reset, so this beep
                // fires once as each of steps 3, 5, 7 and 9 begins. Sound 8 below marks step 12
                // the same way.
                if (startStep >= 3 && startStep <= 9 && startStepTime == frameStep && startStep % 2 == 1) {
                    playSound(7);
                }
                if (startStep == 12 && startStepTime == frameStep) {
                    playSound(8);
                }
                GameBase.graphics.setColor(0);
                fillClipped(0, 0, 176, 220);
                drawPlayfield();
                if (weatherActive == 1) {
                    drawParticles(GameBase.graphics);
                }
                if (frame != -1) {
                    sprites[22].drawTileAt(GameBase.graphics, frame, 88, startBannerY, 0);
                }
                // Key 5 skips the sequence: it sets the heading, applies tickRoadShake, lerps revDialValue
                // toward the higher value and jumps to state 54. queueOffset is set only when
                // keyTimes[5] or keyTimes[1] equals 1.
                if (GameBase.keyTimes[5] > 0) {
                    if (GameBase.keyTimes[5] == 1 || GameBase.keyTimes[1] == 1) {
                        Entity.resetTimer = 3276;
                    }
                    eyeHeight = defaultEyeHeight;
                    player.tickRoadShake(frameStep);
                    revDialValue = lerp(revDialValue, 77824000, frameStep * 3);
                    changeState(54);
                    GameBase.clearKeys();
                } else {
                    revDialValue = lerp(revDialValue, 8192000, frameStep * 3);
                }
                // renderFlags is only ORed here, never cleared, so bits 0x40 and 0x80 build up
                // across frames.
                if (startStep < 8 && revDialValue >= 73728000) {
                    renderFlags |= 0x40;
                } else {
                    renderFlags |= 0x80;
                }
                break;
            }

            // Respawn wait: after respawnDelay goes negative, the player is placed back at the
            // current spot with speed argument 0. It moves forward 1024 at a time until
            // anyMarked() reports false, steering and crash state are reset, and the previous
            // state is restored.
            case 57:
                GameBase.graphics.setColor(0);
                fillClipped(0, 0, 176, 220);
                respawnDelay -= frameStep;
                if (respawnDelay < 0) {
                    player.init(player.lapCount, player.segment, player.segmentProgress, player.position, 0);
                    while (anyMarked()) {
                        player.advance(1024);
                    }
                    Entity.turnOffset = 0;
                    Entity.turnRate = 0;
                    curveAngle = 0;
                    viewX = player.position;
                    player.hasCollided = false;
                    player.crashed = false;
                    player.collisionTimer = 0;
                    Entity.clearQueue();
                    restoreState();
                }
                break;

            case 58:
                GameBase.setColor(0);
                fillClipped(0, 0, 176, 220);
                GameBase.graphics.setColor(267386880);
                GameBase.drawString("To be implemented", 88, 110, 3);
                drawStatusLine(1);
                if (GameBase.isKeyPressed(19)) {
                    goBackState();
                }
                break;

            // Enters mode 1 with resultPending set, so its result screen will pick a reward slot.
            case 59:
                resultPending = true;
                mode = 1;
                navigateState(0, false);
                break;

            case 60:
                // -1 means no stored override; any other value is copied into raceSelection[0] before
                // the options screen updates.
                if (championshipBike != -1) {
                    raceSelection[0] = (byte) championshipBike;
                }
                updateOptionsScreen();
                break;

            // Full progress reset on yes: nine track slots are cleared, positions return to
            // identity order, and arrays are checked for null before being written.
            case 61:
                if (drawOptionMenu(1, 78, 79, 80, true)) {
                    if (selectedIndex[1] == 1) {
                        for (int slot = 0; slot < 9; slot++) {
                            bestLapTimes[slot] = 0;
                            bestScores[slot] = 0;
                            if (raceDone != null) {
                                raceDone[slot] = false;
                            }
                        }
                        counterK = 0;
                        counterL = 0;
                        ammo = 0;
                        counterJ = 0;
                        if (resultPlaces != null) {
                            for (int slot = 0; slot < resultPlaces.length; slot++) {
                                resultPlaces[slot] = slot;
                            }
                        }
                        if (defense != null) {
                            for (int slot = 0; slot < defense.length; slot++) {
                                defense[slot] = 0;
                            }
                        }
                        if (standingsPoints != null) {
                            for (int slot = 0; slot < standingsPoints.length; slot++) {
                                standingsPoints[slot] = 0;
                            }
                        }
                        initFlags();
                        initLapTimes();
                        initialized = true;
                        championshipBike = -1;
                        activeSlot = 0;
                        GameBase.collectGarbage();
                        // blinkOn is saved around initRms, so whatever initRms does, the setting
                        // keeps its value across the reset.
                        boolean savedBlink = blinkOn;
                        initRms();
                        blinkOn = savedBlink;
                        saveGame();
                    }
                    restoreState();
                }
                break;

            // Partial reset over 14 slots without null checks, so resultPlaces, defense and
            // standingsPoints must exist and hold at least 14 entries. Both answers save and return
            // to state 14.
            case 62:
                if (drawOptionMenu(1, 78, 79, 80, true)) {
                    if (selectedIndex[1] == 1) {
                        for (int slot = 0; slot < 14; slot++) {
                            resultPlaces[slot] = slot;
                            defense[slot] = 0;
                            standingsPoints[slot] = 0;
                        }

                        championshipBike = -1;
                        activeSlot = 0;
                        standingsOrder = GameBase.computeRanks(standingsPoints);
                        GameBase.collectGarbage();
                    }

                    if (BrowserLauncher.available) {
                        enterState(28);
                    } else {
                        enterState(0);
                    }
                    saveGame();
                    changeState(14);
                }
                break;

            // A forced redraw returns before the end-of-frame bookkeeping, so frameCount,
            // bonusRound, input and the screen flush are all skipped for that frame.
            case 63:
                if (forceRedraw) {
                    return;
                }
                // The blinking hint is drawn at y 207, as on the other result screens.
                if (GameBase.currentTimeMs % 2000 > 1000) {
                    fonts[1].setPalette(0);
                    drawLocalizedText(70, 1, 88, 207, 17);
                }
                // On a key press, mode 0 returns through loading to state 32, or to state 18 once
                // every track is cleared; mode 1 returns to state 14.
                switch (mode) {
                    case 0:
                        if (forceRedraw || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(16)
                            || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7)
                            || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13)
                            || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2)) {
                            releaseAllData();
                            GameBase.collectGarbage();
                            GameBase.graphics.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            setupSprites();
                            if (!allCleared) {
                                requestState(10, 32);
                            } else {
                                requestState(10, 18);
                            }
                        }
                        break;

                    case 1:
                        if (forceRedraw || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(16)
                            || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7)
                            || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13)
                            || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2)) {
                            releaseAllData();
                            GameBase.collectGarbage();
                            GameBase.graphics.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            setupSprites();

                            requestState(10, 14);
                        }
                        break;

                    default:
                        break;
                }
                break;

            // Entered only after the first championship is set up; otherwise the last choice is
            // restored from edgeColorOdd and the game goes to state 60.
            case 64:
                if (needsReset) {
                    selectedIndex[0] = difficultyLevel;
                    needsReset = false;
                }
                if (initialized) {
                    GameBase.graphics.setColor(0);
                    fillClipped(0, 0, 176, 220);
                    drawTopBar();
                    drawBackground(42);
                    drawTitle(101);
                    drawButtonAt(menuCursorX, menuCursorY);
                    int rowY = 49;
                    // Rows sit 25 pixels apart from y 49, so at 49, 74 and 99, while the cursor
                    // target uses 38 plus 25 per row.
                    for (int item = 0; item < difficultyTextIds.length; item++) {
                        fonts[1].setPalette(selectedIndex[0] == item ? 1 : 0);
                        drawLocalizedText(difficultyTextIds[item], 1, 88, rowY, 17);
                        rowY += 25;
                        fonts[1].setPalette(0);
                    }
                    drawStatusLine(3);
                    setTarget(menuCursorX, 38 + selectedIndex[0] * 25);
                    moveTowardTarget();
                    difficultyLevel = selectedIndex[0];
                    difficultyChoice = selectedIndex[0];
                    if (handleMenuKeys(0, difficultyTextIds.length, true, true)) {
                        navigateState(selectedIndex[0], true);
                    }
                    if (GameBase.isKeyPressed(19)) {
                        goBackState();
                    }
                } else {
                    difficultyLevel = difficultyChoice;
                    changeState(60);
                }
                break;

            // Same three-row menu as state 64, but after confirming, the choice is kept in
            // difficultyLevel and the cursor returns to row 0 for the next screen.
            case 66: {
                if (needsReset) {
                    selectedIndex[0] = difficultyLevel;
                    needsReset = false;
                }
                GameBase.graphics.setColor(0);
                fillClipped(0, 0, 176, 220);
                drawTopBar();
                drawBackground(42);
                drawTitle(101);
                drawButtonAt(menuCursorX, menuCursorY);
                int rowY = 49;
                for (int item = 0; item < difficultyTextIds.length; item++) {
                    fonts[1].setPalette(selectedIndex[0] == item ? 1 : 0);
                    drawLocalizedText(difficultyTextIds[item], 1, 88, rowY, 17);
                    rowY += 25;
                    fonts[1].setPalette(0);
                }
                drawStatusLine(3);
                setTarget(menuCursorX, 38 + selectedIndex[0] * 25);
                moveTowardTarget();
                difficultyLevel = selectedIndex[0];
                if (handleMenuKeys(0, difficultyTextIds.length, true, true)) {
                    navigateState(selectedIndex[0], true);
                    difficultyLevel = selectedIndex[0];
                    selectedIndex[0] = 0;
                }
                if (GameBase.isKeyPressed(19)) {
                    goBackState();
                }
                GameBase.collectGarbage();
                break;
            }

            // Same menu again, without the cursor reset or garbage collection after navigating.
            case 67: {
                if (needsReset) {
                    selectedIndex[0] = difficultyLevel;
                    needsReset = false;
                }
                GameBase.graphics.setColor(0);
                fillClipped(0, 0, 176, 220);
                drawTopBar();
                drawBackground(42);
                drawTitle(101);
                drawButtonAt(menuCursorX, menuCursorY);
                int rowY = 49;
                for (int item = 0; item < difficultyTextIds.length; item++) {
                    fonts[1].setPalette(selectedIndex[0] == item ? 1 : 0);
                    drawLocalizedText(difficultyTextIds[item], 1, 88, rowY, 17);
                    rowY += 25;
                    fonts[1].setPalette(0);
                }
                drawStatusLine(3);
                setTarget(menuCursorX, 38 + selectedIndex[0] * 25);
                moveTowardTarget();
                difficultyLevel = selectedIndex[0];
                if (handleMenuKeys(0, difficultyTextIds.length, true, true)) {
                    navigateState(selectedIndex[0], true);
                }
                if (GameBase.isKeyPressed(19)) {
                    goBackState();
                }
                break;
            }

            default:
                break;
        }

        // End-of-frame bookkeeping runs for every state except the early return in state 63.
        bonusRound++;
        frameCount += 1L;
        GameBase.updateInput();
        GameBase.flushScreen();
        latchChangeFlag();
    }

    /*
     * Holds the game's shared static state and the helpers that screen setup and drawing use, working
     * in 12-bit fixed point (4096 = 1.0). setupBubbles sizes the bubble pool and fills its slots, and
     * drawBubbles projects those slots each frame. drawParticles ages and spawns speed streaks in the
     * parallel pal* arrays, with liveStreakCount holding the live count. spawnEffect and drawEffects share
     * effectSlots as a slot table. startRace paints once off-screen, then resets the game and picks
     * the next state.
     */
    public static boolean started = false;
    public static final int[] optionMenuItems = {3, 7, 5, 89, 4, 8, 9};
    public static final int[][] levelTable = menuTable;
    public static byte stageId;
    public static boolean needsRepaint;
    public static boolean soundOn;
    public static Image splashImage;
    public static boolean menuActive;
    public static int highlightX;
    public static int highlightWidth;
    public static int textX;
    public static int textY;
    public static boolean showHud;
    public static int lastKey;
    public static int timeLimit;
    public static int lapTime;
    public static int screenId;

    // true if any layer of the player's current segment carries the 0x8000 marker
    private static boolean anyMarked() {

        // Layer 0 is read outside the loop, so one entry is read even when cellsPerRow is 0; the
        // top nibble must equal 0x8 exactly, so 0x9000 or 0xC000 do not count.
        boolean result = (cellCodes[player.segment * cellsPerRow] & 0xf000) == 0x8000;
        for (int i = 1; i < cellsPerRow; i++) {
            result |= (cellCodes[player.segment * cellsPerRow + i] & 0xf000) == 0x8000;
        }
        return result;
    }

    private static void startRace() throws Exception {
        Entity.carSprite.setPalette(carPalette);

        // paint once into a 1x1 off-screen image
        Graphics offscreenGraphics = Image.createImage(1, 1).getGraphics();
        Graphics savedGraphics = graphics;
        graphics = offscreenGraphics;

        paintScreen();

        graphics = savedGraphics;

        resetGame();

        // Modes 0 and 1 both lead to state 56; any other mode leads to 54.
        if (mode == 1) {
            changeState(56);
        } else if (mode == 0) {
            changeState(56);
        } else {
            changeState(54);
        }
    }


    /**
     * Rescales a value that has `shift` fractional bits to 12 fractional bits, e.g. fixedShift(3,
     * 8) = 3 << 4 = 48.
     */
    private static int fixedShift(int value, int shift) {
        return shiftByDelta(value, shift, 12);
    }

    /**
     * Shifts left when gaining fractional bits and arithmetically right when losing them, so
     * negative values round toward minus infinity: shiftByDelta(-5, 12, 10) = -2.
     */
    private static int shiftByDelta(int value, int from, int to) {
        if (to > from) {
            return value << (to - from);
        }
        if (to < from) {
            return value >> (from - to);
        }
        return value;
    }

    // reads the image region and moves each row to its place in a wider buffer
    public static void readImageRegion(Image sourceImage, int[] rgbPixels, int offset, int stride,
                                   int regionX, int regionY, int regionWidth, int regionHeight) {

        // getRGB packs the rows tightly, with the region width as scan length; the loop below then
        // spreads them to the wider stride.
        sourceImage.getRGB(rgbPixels, 0, regionWidth, regionX, regionY, regionWidth, regionHeight);

        final int rowGap = stride - regionWidth;
        // Row i is moved to start at i * stride + offset; when stride equals the width and offset
        // is 0, the packed layout already fits and nothing moves.
        int target = rowGap * regionHeight + offset;
        if (target == 0) {
            return;
        }

        // Rows, and the cells of each row, are handled from last to first, so a row moved onto
        // its own source range reads each cell before it is overwritten; each source cell is set
        // to 0 after it is copied.
        for (int i = regionHeight - 1; i >= 0; i--) {
            target -= rowGap;
            final int srcRowStart = i * regionWidth;
            for (int j = regionWidth - 1; j >= 0; j--) {
                rgbPixels[srcRowStart + target + j] = rgbPixels[srcRowStart + j];
                rgbPixels[srcRowStart + j] = 0;
            }
        }
    }

    /**
     * draws a scrolling list of text entries and moves the highlight towards
     * the selected entry.
     */
    private static int drawScrollingList(int[] textIds, boolean drawEntries) {
        final int entryCount = textIds.length;
        int targetX = 0;
        int targetWidth = 0;
        int divisor = 0;
        int i;

        layoutTextRow(textIds, 1, 0);

        // A new slide starts only when the list is dirty, no slide is running and a key is held;
        // listSlideOffset becomes rowScrollStep rounded down to tens times menuStepDirection, e.g. rowScrollStep 37 and
        // menuStepDirection -1 give -30, and a rowScrollStep of 0 starts a two-frame ease through listEaseFramesLeft
        // instead.
        if (dirtyFlags[0]
                && (listSlideOffset == 0)
                && (menuStepDirection != 0)) {
            listSlideOffset = (rowScrollStep / 10) * 10 * menuStepDirection;

            if (rowScrollStep == 0) {
                listEaseFramesLeft = 2;
            }
        }

        // The first pass only measures: each entry advances rowStartX by lineHeight + 5 until
        // the selected entry, whose box starts one pixel to the left and is two pixels taller than
        // a line.
        for (i = 0; i < entryCount; i++) {
            String tag = getText(textIds[i]);
            fonts[1].measureRange(tag, 0, tag.length());

            if (i == selectedIndex[0]) {
                targetX = rowStartX - 1;
                targetWidth = Clock.textWidth + 2;
                break;
            }

            rowStartX += Clock.textWidth + 5;
        }

        graphics.setColor(0xffffff);

        if ((listSlideOffset == 0) && (listEaseFramesLeft == 0)) {
            highlightX = targetX;
            highlightWidth = targetWidth;
        } else {
            // listSlideOffset is always a multiple of 10, so the divisor is never 0 here; each frame the
            // highlight covers 1/divisor of the remaining gap, e.g. listSlideOffset 30 gives divisor 3, and
            // highlightX 0 with target 60 moves to 20.
            divisor = listSlideOffset == 0 ? listEaseFramesLeft : Math.abs(listSlideOffset) / 10;

            highlightX += (targetX - highlightX) / divisor;
            highlightWidth += (targetWidth - highlightWidth) / divisor;
        }

        // Drawing is clipped to the list column and restored to the full 176x220 screen after the
        // text pass.
        clipToRect(12, 0, 152, 220);
        if (drawEntries) {
            fillClipped(highlightX, 270 - (Clock.textHeight >> 1) - 1, highlightWidth, Clock.textHeight + 2);
        }

        layoutTextRow(textIds, 1, 0);

        // The second pass draws every entry shifted by listSlideOffset, so the list slides while listSlideOffset
        // decays toward 0.
        for (i = 0; i < entryCount; i++) {
            if (drawEntries) {
                drawLocalizedText(
                        textIds[i],
                        1, rowStartX + listSlideOffset, 270, 6);
            }

            rowStartX += Clock.textWidth + 5;
        }
        clipToRect(0, 0, 176, 220);

        // A frame with no slide clears the dirty flag; otherwise listSlideOffset steps 10 toward zero and
        // listEaseFramesLeft counts down, so the slide ends after a fixed number of frames.
        if ((listSlideOffset == 0) && (listEaseFramesLeft == 0)) {
            dirtyFlags[0] = false;
        } else {
            if (listSlideOffset != 0) {
                listSlideOffset += listSlideOffset > 0 ? -10 : 10;
            }

            if (listEaseFramesLeft != 0) {
                listEaseFramesLeft--;
            }
        }
        // Returns the easing divisor, or 0 when the highlight jumped straight to its target.
        return divisor;
    }

    private static void drawParticles(Graphics canvasGraphics) {
        // Speed as a percentage of speedCap; delta adds one per 20 percent, e.g. speed 60 of cap
        // 100 gives 60 and delta 3, so each live streak loses 4 life per frame.
        final int speedPercent = (player.speed * 100) / player.speedCap;
        final int delta = speedPercent / 20;

        for (int i = 0; i < weatherSlotCount; i++) {
            if (i < maxStreaks) {
                // a negative life marks an unused particle
                if (streakLife[i] >= 0) {
                    // Type 1 always uses column 0; other types step through columns as life falls
                    // from 17.
                    int streakFrame = streakType[i] == 1 ? 0 : 17 - streakLife[i];

                    sprites[2].drawTile(canvasGraphics, streakType[i], streakFrame, streakX[i], streakY[i], streakFlip[i]);
                    streakLife[i] -= delta + 1;

                    // liveStreakCount holds the live streak count and drops by one as each streak
                    // expires.
                    if (streakLife[i] < 0) {
                        liveStreakCount--;
                    }
                }
            }

            // Drops are only drawn while their counter is between 0 and 9; a reset gives a
            // negative counter, so a respawned drop stays hidden until the counter has climbed
            // back to 0.
            if (dropFrame[i] >= 0
                    && ((dropType[i] <= 1 && dropFrame[i] < 10)
                    || (dropType[i] > 2 && dropFrame[i] < 10))) {
                sprites[3].drawTile(canvasGraphics, dropType[i], dropFrame[i], dropX[i], 0, 0);
            } else {
                dropType[i] = random(0, 4);
                dropX[i] = random(0, 176);
                dropFrame[i] = -random(1, 6);
            }
            dropFrame[i]++;
        }

        // Spawn attempts per frame grow with speed through delta * 5.
        int count = maxOf(delta * 5, 1);

        while (count > 0) {
            count--;

            // try a random slot; nothing is spawned if it is still in use
            final int spawnSlot = random(0, maxStreaks);
            if ((streakLife[spawnSlot] < 0 && (liveStreakCount < maxStreaks))) {
                streakLife[spawnSlot] = 17;

                streakX[spawnSlot] = (short) (random(0, 176));
                streakY[spawnSlot] = (short) (random(0, 220));

                // Below 15 percent speed the type is random and no orientation is set; above it
                // the type depends on position: rows 55 to 165 in columns 58 to 118 give 1,
                // elsewhere in that band 3, outside the band 2.
                if (speedPercent < 15) {
                    streakType[spawnSlot] = (byte) (random(0, 2));
                    streakFlip[spawnSlot] = 0;
                } else {
                    if ((streakY[spawnSlot] >= 55) && (streakY[spawnSlot] <= 165)) {
                        if (streakX[spawnSlot] >= 58 && streakX[spawnSlot] <= 118) {
                            streakType[spawnSlot] = 1;
                        } else {
                            streakType[spawnSlot] = 3;
                        }
                    } else {
                        streakType[spawnSlot] = 2;
                    }
                    streakFlip[spawnSlot] = 0;

                    // orientation depends on the screen quadrant
                    if (streakX[spawnSlot] < 88 && streakY[spawnSlot] < 97) {
                        streakFlip[spawnSlot] = 3;
                    } else if ((streakX[spawnSlot] > 88) && (streakY[spawnSlot] < 97)) {
                        streakFlip[spawnSlot] = 2;
                    } else if ((streakX[spawnSlot] < 88) && (streakY[spawnSlot] > 97)) {
                        streakFlip[spawnSlot] = 1;
                    }
                }

                liveStreakCount++;
            }
        }
    }

    /**
     * draws all bubbles with a perspective projection.
     */
    private static void drawBubbles() {
        for (int i = 0; i < weatherSlotCount; i++) {
            // bubblePhase cycles 0, 1, 2 and only 0 and 1 are drawn, so each bubble is skipped one frame
            // in three.
            if (bubblePhase[i] < 2) {
                final short rowIndex = bubbleRow[i];

                // bubbleProgress is a 12-bit fraction along the row; a depth at or below 0 skips the
                // bubble, which also keeps the divisions below away from zero.
                int depth = fromFixed(rowDirZ[rowIndex] * bubbleProgress[i]) + rowDepth[rowIndex];
                if (depth <= 0) {
                    continue;
                }

                // Perspective projection: the lateral offset times focalLength over depth is added to
                // the screen centre x of 88, and the height is subtracted from horizonY.
                final int x = 88
                        + (fromFixed(rowDirX[rowIndex] * bubbleProgress[i])
                        + bubbleOffsetX[i]
                        + rowX[rowIndex])
                        * focalLength
                        / depth,

                        y = horizonY
                                - (fromFixed(rowDirY[rowIndex] * bubbleProgress[i])
                                + rowY[rowIndex])
                                * focalLength
                                / depth;

                sprites[2].drawTile(graphics, 4, bubblePhase[i], x, y, 0);
            }

            bubblePhase[i] = (short) ((bubblePhase[i] + 1) % 3);
        }
    }

    private static void setupBubbles(int presetRoll) {
        // presetRoll % 3 picks one of three sets from GameTables: maxStreaks caps live streaks, and
        // weatherSlotCount is the number of bubble and drop slots used.
        weatherSet = presetRoll % 3;
        maxStreaks = GameTables.TIMES[weatherSet];
        weatherSlotCount = GameTables.RANGES[weatherSet];

        for (int i = 0; i < weatherSlotCount; i++) {
            bubbleRow[i] = 0;

            // rarer types for lower rolls
            final int roll = random(0, 100);
            // Rolls below 2 give 5, below 4 give 4, below 8 give 3, below 12 give 2, below 30 give
            // 1 and the rest keep 0; drawBubbles uses this value as the row index.
            if (roll < 2) {
                bubbleRow[i] = 5;
            } else if (roll < 4) {
                bubbleRow[i] = 4;
            } else if (roll < 8) {
                bubbleRow[i] = 3;
            } else if (roll < 12) {
                bubbleRow[i] = 2;
            } else if (roll < 30) {
                bubbleRow[i] = 1;
            }

            // Each bubble gets a lateral offset within plus or minus (roadHalfWidth + 300), a
            // position along its row of up to a quarter (1024 of 4096), and a random blink phase.
            bubbleOffsetX[i] = random(-(roadHalfWidth + 300), roadHalfWidth + 300);
            bubbleProgress[i] = random(0, 1024);
            bubblePhase[i] = (short) random(0, 3);
        }
    }

    /**
     * puts a new effect into the first free slot of effectSlots.
     * slot layout: 0 = remaining frames, 1 = x, 2 = y, 3 = tile
     */
    public
    static void spawnEffect(int baseTile) {
        // Takes the first slot with no frames left; when all slots are busy the effect is dropped.
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i][0] == 0) {
                effectSlots[i][0] = (short) random(8, 17);
                effectSlots[i][1] = (short) random(0, 176);

                // y is 220 minus 55 times (4096 - curveValue) in fixed point: a curve of 4096
                // gives 220 and a curve of 0 gives 165.
                effectSlots[i][2] = (short) (220 - fromFixed((4096 - toAngle(random(0, 512))) * 55));
                effectSlots[i][3] = (short) (baseTile + random(0, 2));
                break;
            }
        }
    }


    /**
     * draws all active effects and counts down their remaining frames.
     */
    public static void drawEffects() {

        // Each active slot draws and then loses a frame; at 0 it becomes free for spawnEffect
        // again.
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i][0] > 0) {
                sprites[2].drawTileAt(graphics, effectSlots[i][3], effectSlots[i][1], effectSlots[i][2], 0);
                effectSlots[i][0]--;
            }
        }
    }

    private static void randomizeSpeedLines() {
        // speedLines must have at least 12 rows, each with room for two values.
        for (int i = 0; i < 12; i++) {
            speedLines[i][0] = random(0, 2048);
            speedLines[i][1] = random(0, 50);
        }
    }

    public final static int toDisplaySpeed(int rawSpeed) {
        if (rawSpeed == 0) {
            return 0;
        }
        // Zero returns early; with useKmh the factor is 3.6, otherwise 2.237, before the 12
        // fractional bits are dropped, e.g. 40960 with useKmh gives 147456, which drops to
        // 36.
        return useKmh ? fromFixed((rawSpeed * 36) / 10) : fromFixed((rawSpeed * 2237) / 1000);
    }

    private static int readByte() {
        return nextByte() & 0xff;
    }

    /**
     * Two's complement decoded by hand: 0xFF gives -1 and 0x80 gives -128, and values up to 0x7F
     * are kept as they are.
     */
    private static int readSignedByte() {
        int value = nextByte();

        if (((value & 0x80) >> 7) == 1) {
            // negative value
            value = ((~value & 0x7f) + 1) * -1;
        } else {
            // positive value
            value = (value & 0x7f);
        }
        return value;
    }

    private static int readShort() {
        // Same decoding for 16 bits: 0xFFFE gives -2 and 0x8000 gives -32768.
        int value = nextShort();
        if (((value & 0x8000) >> 15) == 1) {
            value = ((~value & 0x7fff) + 1) * -1;
        } else {
            value = (value & 0x7fff);
        }
        return value;
    }

    private static Image loadImage(int packEntry) throws Exception {
        byte[] buffer = loadEntry(packEntry);

        // check stops the load with the message when no data is found; closeData runs only after
        // the image is decoded.
        check(buffer != null, "Data_loadImage::unable to load image data");

        Image result = Image.createImage(buffer, 0, buffer.length);

        collectGarbage();
        return result;

    }

    public static int msToSeconds(int time) {
        // Integer division truncates, e.g. an unscaled 2999 gives 2.
        return toFixed(time) / 1000;
    }

    public static int kmhToSpeed(int kmh) {
        // Multiplies before dividing to keep precision, e.g. an unscaled 100 gives 27.
        return toFixed(kmh) * 10 / 36;
    }

    /**
     * linearly interpolates from x to y with the fixed point factor f in [0, 4096].
     *
     * @param x
     * @param y
     * @param f
     */
    public static int lerp(int x, int y, int f) {
        // Clamping f keeps the result between x and y, e.g. x 0, y 100 and f 2048 give 50.
        f = clamp(f, 0, (1 << 12));
        return (x + fromFixed(f * (y - x)));
    }

    /**
     * clamps a given value to [min, max].
     *
     * @param value
     * @param min
     * @param max
     */
    private static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    // reads three bytes as an opaque RGB color
    private static int readInt() throws Exception {
        // Java evaluates the operands left to right, so the three bytes are read as red, green and
        // blue, with alpha forced to opaque: 0x12, 0x34, 0x56 give 0xFF123456.
        return 0xFF000000 | (readByte() << 16) | ((readByte() & 0xff) << 8) | readByte() & 0xff;
    }


    private static void drawPickerCaption() {
        fonts[0].setPalette(0);

        // selectedIndex[0] selects one of four headings centred at x 88; any other value draws
        // nothing.
        switch (selectedIndex[0]) {
            case 0:
                drawLocalizedText(63, 0, 88, 100, 17);
                break;

            case 1:
                drawLocalizedText(91, 0, 88, 100, 17);
                break;

            case 2:
                drawLocalizedText(64, 0, 88, 100, 17);
                break;

            case 3:
                drawLocalizedText(65, 0, 88, 100, 17);
                break;
        }
    }

    private static void drawRewardName(int index) {
        // Indices 0 to 8 map in order to texts 29 to 37; any other index draws nothing.
        switch (index) {
            case 0:
                drawLocalizedText(29, 1, 88, 90, 17);
                break;

            case 1:
                drawLocalizedText(30, 1, 88, 90, 17);
                break;

            case 2:
                drawLocalizedText(31, 1, 88, 90, 17);
                break;

            case 3:
                drawLocalizedText(32, 1, 88, 90, 17);
                break;

            case 4:
                drawLocalizedText(33, 1, 88, 90, 17);
                break;

            case 5:
                drawLocalizedText(34, 1, 88, 90, 17);
                break;

            case 6:
                drawLocalizedText(35, 1, 88, 90, 17);
                break;

            case 7:
                drawLocalizedText(36, 1, 88, 90, 17);
                break;

            case 8:
                drawLocalizedText(37, 1, 88, 90, 17);
                break;
        }
    }

    /**
     * @param parm
     * @param x
     * @param y
     */
    public static void drawPlaceSuffix(int placeNumber, int x, int y) {
        // 1 to 3 map to texts 71 to 73; every other value, including 0 and negatives, uses 74.
        switch (placeNumber) {
            case 1:
                drawLocalizedText(71, 1, x, y, 20);
                break;
            case 2:
                drawLocalizedText(72, 1, x, y, 20);
                break;
            case 3:
                drawLocalizedText(73, 1, x, y, 20);
                break;
            default:
                drawLocalizedText(74, 1, x, y, 20);
                break;
        }
    }

    /**
     * draws the number followed by the text that belongs to it.
     * @param number
     * @param style
     * @param x
     * @param y
     * @param anchor
     */

    private static void drawPlaceWithSuffix(int number, int style, int x, int y, int anchor) {

        // The buffer is created on first use and cleared for each call, so one instance is reused.
        if (messageBuffer == null) {
            messageBuffer = new StringBuffer();
        }

        messageBuffer.delete(0, messageBuffer.length());
        messageBuffer.append(Integer.toString(number));

        // append the text itself.

        switch (number) {
            case 1:
                messageBuffer.append(getText(71));
                break;
            case 2:
                messageBuffer.append(getText(72));
                break;
            case 3:
                messageBuffer.append(getText(73));
                break;
            default:
                messageBuffer.append(getText(74));
                break;
        }

        drawText(messageBuffer.toString(), style, x, y, anchor);
    }

    /**
     * Draws text 70 at the given point after resetting button 0 to frame 0.
     */
    private static void drawHint(int x, int y) {
        fonts[0].setPalette(0);

        drawLocalizedText(70, 1, x, y, 33);

    }
}
