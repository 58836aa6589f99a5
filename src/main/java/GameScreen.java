/*
 * Holds the game's shared state as static fields: lookup tables, loaded images, fonts, counters,
 * audio clips and save data. A few helpers use that state. The text helpers pass work on to the
 * SpriteFont objects in fonts. drawNumber first measures a number and then draws its digit tiles
 * from right to left. saveGame packs selected fields into fixed byte offsets and writes up to
 * three records, MOTO1, MOTO2 and MOTO3, through GameBase.writeRecord. Because the fields are
 * static, fonts, carIds, babeIds, babeFlags and player must already be filled before the drawing
 * or saving code reads them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field except selectedItem is static, so all callers and all instances read and change one
 * shared copy of the game state.
 */
public final class GameScreen extends GameBase {
    public static boolean enabled = false;

    public static final int[] resourceIds = {115, 0, 1, 2};

    public static final int[] menuIndexes = {0, 1, 2, 3, 4, 5, 6};

    public static final int[] digitKeys = {83, 84, 85};

    public static final int[] frameOrder = {0, 1, 2, 97, 3, 4, 5, 6};

    public static final int[] arrowFrames = {60, 61, 62};

    public static final int[] cellTable = {3, 7, 5, 89, 4, 8, 9};

    public static final int[] gearFrames = {77, 132, 81};

    public static final int[] rowCounts = {6, 6};

    public static final int[] colCounts = {86, 87};

    public static final int[] cellIds = {68, 69};

    public static int[] cachedBuffer = null;

    /**
     * Rows differ in length, and one row holds a single entry, so code that reads past the first
     * entries of a row has to check that row's own length.
     */
    public static final int[][] levelData = {{14, 0, 1, 22, 7, 21, 3, 16, 17, 5}, {45, 2, 1, 20}, {0}, {16, 2, 1}, {19, 2, 1, 8}, {15, 0, 1, -1, 2}, {31, 2, 1, 4, 4, 4, 4}, {32, 2, 1, 25}, {33, 2, 1, 1, 1}, {34, 2, 1, 1}, {35, 0, 1, 9, 11}, {36, 0, 1, 0}, {37, 0, 1}, {38, 2, 1, 14}, {39, 2, 1, 18, 18}, {43, 2, 1}, {17, 2, 0}, {18, 2, 0}, {44, 2, 1, 1}, {58, 2, 0, 0}, {49, 25}, {46, 2, 1, 20}, {59, 2, 1, 27}, {60, 2, 1, 19, 19, 19}, {65, 2, 1, 23}, {64, 2, 1, 24, 24, 24}, {66, 2, 1, 21, 21, 21}, {67, 2, 1, 1, 1, 1}, {14, 0, 1, 22, 7, 21, 29, 3, 16, 17, 5}, {4, 2, 1, 30}, {6, 2, 1, 28}};

    public static final int[] flagTable = {7, 9, 7, 13};

    /**
     * saveGame writes the first 14 entries as 4-byte ints at MOTO1 offsets 116 to 171, so this
     * array must hold at least 14 entries before a save.
     */
    public static int[] babeFlags;

    /**
     * saveGame writes the first nine entries at MOTO1 offsets 12 to 47. With fewer than nine
     * entries the save loop throws ArrayIndexOutOfBoundsException.
     */
    public static int[] carIds;

    public static int[][] babeStats;

    private static int initX = 0;

    private static int initY = 0;

    public static final int[] drawOrder = {1, 1, 1};

    /**
     * Each row holds three values converted by msToSeconds, falling in a fixed 4:3:2 ratio; for
     * example the first row starts from 400, 300 and 200 ms.
     */
    public static final int[][] speedTable = {{msToSeconds(400), msToSeconds(300), msToSeconds(200)}, {msToSeconds(600), msToSeconds(450), msToSeconds(300)}, {msToSeconds(600), msToSeconds(450), msToSeconds(300)}, {msToSeconds(800), msToSeconds(600), msToSeconds(400)}, {msToSeconds(200), msToSeconds(150), msToSeconds(100)},};

    public static boolean blinkOn;

    public static boolean launcherStarted = false;

    public static int currentState;

    public static int lives;

    public static int hudCount;

    public static int lastStateArg;

    public static byte curveDamping;

    public static boolean needsReset;

    public static boolean forceRedraw;

    public static boolean bossActive;

    public static boolean bonusActive;

    public static long frameCount;

    public static final int[][] paletteColors = { new int[]{5263440, 4210752, 66}, new int[]{3685657, 5330215, 68}, new int[]{5058074, 6438182, 66}, new int[]{5263440, 4210752, 64}, };

    public static int animFrame2;

    public static int animFrame3;

    public static int coordDelta;

    public static int animTimer2;

    public static long elapsedTime = 0L;

    /**
     * The only per-instance field; -1 is its starting value and nothing in this class changes it.
     */
    public int selectedItem = -1;

    public static int flagB;

    public static Image backgroundImage;

    public static Image imgLogo;

    public static Image buttonImage;

    public static Image imgTitle;

    public static Image buttonOn;

    public static Image backgroundImage2;

    public static Image coinImage;

    public static boolean optionFlag = false;

    public static int coinCount;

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

    public static Image arrowImage;

    public static Image arrowImage2;

    public static Image panelImage;

    public static Image buttonImage2;

    public static String loadedText;

    public static int[] bonusFlags;

    public static int keyHeldCount;

    public static boolean hasSaveData;

    public static boolean[] dirtyFlags;

    public static int[] keyPressTimes;

    public static int keyReleaseCount;

    public static int currentState2;

    public static byte[] keyStates;

    public static int posX;

    public static int posY;

    public static int scrollOffset2;

    public static int smoothX;

    public static int smoothY;

    public static int mode;

    /**
     * Saved as a single byte at MOTO1 offset 176, so only its low 8 bits survive a save; for
     * example 300 would be stored as 44.
     */
    public static int lastChoice = 1;

    public static int selectedIndex;

    public static int[] scores;

    public static StringBuffer messageBuffer = new StringBuffer();

    public static int[][] drawQueue;

    public static int activeIndex;

    public static int[][] colorTable;

    public static int cursorX = 300;

    public static int curTrack = 5;

    public static boolean isOver;

    public static int countD;

    public static int countE;

    public static int countF;

    public static int countG;

    public static int[][][] frameTable;

    public static int scrollOffset;

    public static int bonusTotal;

    public static int[] laneSpeeds;

    public static boolean effectsEnabled;

    public static boolean hasSettings;

    public static boolean audioOn = false;

    public static int[] bestScores;

    /**
     * saveGame writes the first nine entries at MOTO1 offsets 48 to 83, right after carIds, so it
     * needs at least nine entries.
     */
    public static int[] babeIds;

    /**
     * saveGame creates this as 14 zeros if it is null. In mode 0 a nonzero entry 0 both triggers
     * the MOTO2 write and adds the name table to it.
     */
    public static int[] levelCleared;

    /**
     * Written as 14 ints at MOTO2 offsets 0 to 55. It is created as zeros on the first save if it
     * is still null.
     */
    public static int[] rankLevels;

    /**
     * Each name gets a 22-byte slot in MOTO2 starting at offset 56, so 14 slots end at 363. A name
     * whose byte form is longer than 22 bytes runs into the next slot.
     */
    public static String[] playerNames;

    public static String[] menuLabels;

    public static int[] attackPower;

    public static int[] defense;

    public static int[] playerOrder;

    /**
     * Stored one byte per flag from MOTO2 offset 368. Nine flags fill 368 to 376, which ends
     * exactly where levelCleared starts at 377.
     */
    public static boolean[] trackFlags;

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
     * babeSlotA is saved at MOTO1 offset 84; saveGame does not write babeSlotB.
     */
    public static int babeSlotA = 0;

    public static int babeSlotB = 0;

    public static int attempts = 0;

    public static boolean dataLoaded = false;

    public static boolean allCleared = false;

    public static boolean crouchHeld = false;

    public static int comboCount;

    public static int rankCursor;

    public static int activeLevel;

    public static int bestTime;

    public static int activeSlot = 0;

    public static int cursorIndex;

    public static int shield;

    public static int pauseTimer = 0;

    public static SpriteFont[] sprites;

    public static SpriteFont[] overlaySprites;

    public static int[] shadowX;

    public static int[] bounds = new int[4];

    public static Image imgButtonA;

    public static Image imgButtonB;

    public static byte[][] boundsData;

    public static Image[][] spriteFrames;

    public static int[][] rasterCache;

    public static int countdown;

    public static SpriteFont playerSprite;

    public static int bestTime2;

    public static int frameIndex;

    public static int[] attackValues;

    public static int[] defenseValues;

    public static int bonusPoints;

    public static int bufferHeight;

    public static SpriteFont[] fonts;

    public static SpriteFont focusSprite;

    public static int bonusCount;

    public static boolean flashOn;

    public static byte[][] glyphWidths;

    public static short[][] glyphMetrics;

    public static int mapOffset;

    public static int lastIndex;

    public static int cursorRow;

    public static int ballX;

    public static boolean boostActive;

    public static String aboutText;

    public static boolean drawMenu = false;

    public static int ballY;

    public static int ballDir;

    public static int headingOffset;

    public static int anchorOffset;

    public static int brightness;

    public static int bonusCount2;

    public static int baseHeight;

    public static int inputMode;

    public static int initState;

    public static int counterA;

    public static int counterB;

    public static int cameraBaseX;

    public static int fadeTarget;

    public static int baseY;

    public static int baseX;

    public static int[] stageOffsets;

    public static int[] lineBuffer;

    public static Image[] imageSetA;

    public static Image[][] carSprites;

    public static int bgOffset;

    public static int baseColorIndex;

    public static int shadeColorIndex;

    public static int baseSpeed;

    public static int flagOffset;

    public static int starOffset;

    public static int bannerY;

    public static int bannerX;

    public static int bannerColor = 4949926;

    public static int gridX;

    public static int colorSeed;

    public static byte trackMode;

    public static short[] segmentData;

    public static int halfWidth;

    public static int mapCols;

    public static int layerCount;

    public static int[] cosTable;

    public static int[] historyBuffer;

    public static byte[] mapData;

    public static byte[] mapMeta;

    public static int[][] laneOffsets;

    public static int[][] coordTable;

    public static int curIdx;

    public static int animFrame;

    public static int animSpeed;

    public static int animTimer;

    public static int animLoops;

    public static int animDone;

    public static byte[] animData;

    public static short[][][] animSeq;

    public static int seqIndex;

    public static int[] frameTargets;

    public static int[][] seqTable;

    public static byte[] seqBytes;

    public static int gateCount;

    public static int[] boostData;

    public static int heightCount;

    public static int[] heightTable;

    public static int[] heightOffsets;

    public static int[][] anchorPoints;

    public static short[][] seqCells;

    public static int seqCount;

    public static short[][] seqRects;

    public static int[] boxX;

    public static int[] boxY;

    public static byte[] boxData;

    public static int boxCount;

    public static byte[] boxFlags;

    public static short[] boxW;

    public static short[] boxH;

    public static short[] boxDx;

    public static short[] boxDy;

    public static boolean[] boxHit;

    public static byte[] bankAngles;

    public static byte[] cellFlags;

    public static byte[] effectData;

    public static int[] effectIds;

    public static byte[] effectVol;

    public static byte[] effectPan;

    public static byte[] effectLen;

    public static byte[] effectLoop;

    public static int[] laneBase;

    public static int[] rowX;

    public static int[] rowDepth;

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

    public static int horizonLine;

    public static int[] bonusA;

    public static int[] bonusB;

    public static int[] bonusC;

    public static int[] bonusD;

    public static int[] angleHistory;

    public static int[] bonusF;

    public static int extraSpread;

    public static int brightA;

    public static int brightB;

    public static int bestCombo;

    public static int checkpointD;

    public static int[] bonusG;

    public static short[] hitBoxes;

    public static short[] hurtBoxes;

    public static int bestTimeA;

    public static int bestTimeB;

    public static int bestTimeC;

    public static int bestTimeD;

    public static int bestTimeE;

    public static int bestTimeF;

    public static int bestTimeG;

    public static int accelRate;

    public static int brakeRate;

    public static int baseIndex;

    public static int iconX;

    public static int offsetBias;

    public static int iconY;

    public static int finalOffset;

    public static int gripOffset;

    public static int iconOffset;

    public static int angleScale;

    public static Image imgShop;

    public static int drift;

    public static int drawOffset;

    public static int baseOffset;

    public static int minSpeed;

    public static int driftWrap;

    public static int backgroundColor;

    public static int panelIndexA;

    public static int hitRadius;

    public static int hitLimit;

    /**
     * saveGame reads player.name when mode is 0 and levelCleared[0] is nonzero, so player must be
     * set before saving in that case.
     */
    public static Entity player;

    public static Entity[] players;

    public static Entity[] rivals;

    public static int currentLevel;

    public static int selectedUnit = 5940000;

    public static int lightLevel;

    public static int nightTimer;

    public static int bannerY2;

    public static int scrollBase;

    public static int[][] mapHeights;

    public static int mapSeed;

    public static int[][] starPos = new int[12][2];

    public static int shadowOffset = 0;

    public static int cheatIndex;

    public static boolean cheatModeOn;

    public static int bonusRound;

    public static int[] counters = new int[10];

    public static int debugDraw;

    public static int distanceTotal;

    public static int floorY;

    public static int roundMax = 110;

    public static int[] anchorBounds = new int[4];

    public static int nameCursor = 0;

    public static String currentCarName;

    /**
     * Forms the whole 4-byte MOTO3 record, which is written only when mode is 0 or 3.
     */
    public static int saveSlot;

    public static boolean loading;

    public static int finalPosition;

    public static boolean[] doneFlags = null;

    public static boolean[] slotLocked = null;

    public static int recordStep;

    public static int recordLimit;

    public static int recordGap;

    public static int recordBase;

    public static int recordTop;

    public static int recordBest;

    public static int aboutLineCount;

    public static int aboutLineHeight;

    public static short[] trackPoints = new short[200];

    public static int soundVolume;

    public static int cameraHeight = 0;

    public static int soundPitch = 0;

    public static int[] clipPoints = new int[16];

    public static int[] edgePoints = new int[6];

    public static int musicTempo;

    public static int clipCount;

    public static int[][] palTable = new int[4][4];

    public static int deltaX;

    public static int dx2;

    public static int dx3;

    public static int deltaY;

    public static int dy2;

    public static int dy3;

    public static int musicKey;

    public static int musicTrack;

    public static int musicDelay;

    public static int clipTop2;

    public static int clipLeft2;

    public static int clipBottom;

    public static int clipRight;

    public static int crossX;

    public static int crossY;

    public static Player musicPlayer;

    /**
     * Twenty-three slots that all start null, so each clip must be assigned before it is used.
     */
    public static byte[][] audioClips = new byte[23][];

    public static int currentClip;

    public static int difficultyIndex;

    public static boolean inputFlag;

    public static boolean menuDirty;

    public static boolean menuShown;

    public static int defaultX = 341;

    public static int bobOffset = 512;

    public static int screenScale;

    public static int screenRot;

    public static byte screenMode;

    public static int screenDepth;

    /**
     * This and the following palette and texture arrays are fixed at 200 entries, so any index
     * into them must stay below 200.
     */
    public static short[] palRed = new short[200];

    public static short[] palGreen = new short[200];

    public static byte[] palBlue = new byte[200];

    public static byte[] palAlpha = new byte[200];

    public static byte[] palIndex = new byte[200];

    public static int[] palCache = new int[200];

    public static int[] palSteps = new int[200];

    public static short[] texU = new short[200];

    public static short[] texV = new short[200];

    public static int[] texW = new int[200];

    public static int[] texH = new int[200];

    public static int[] texPitch = new int[200];

    public static short[][] texCoords = new short[4][4];

    static {
        int[] fillerIds = {89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89, 89};
        (new int[1])[0] = 62;
        int[] palette = {13119798, 13263874, 15702866};
        String[][] glyphRows = {{" ", "0"}, {".", ",", "?", "!", "1"}, {"A", "B", "C", "2"}, {"D", "E", "F", "3"}, {"G", "H", "I", "4"}, {"J", "K", "L", "5"}, {"M", "N", "O", "6"}, {"P", "Q", "R", "S", "7"}, {"T", "U", "V", "8"}, {"W", "X", "Y", "Z", "9"},};
        int[] stepTable = {4, 3, 2, 1, 0, 0, 1, 2, 3, 4};
        int[] stepOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15,};
        int[][] neighbors = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6},};
    }

    /**
     * Gets a string from GameBase.fontOf(depth) and hands it to drawText with the other arguments
     * unchanged.
     */
    private static void drawLocalizedText(int depth, int x, int y, int anchor, int alpha) {
        drawText(GameBase.fontOf(depth), x, y, anchor, alpha);
    }

    /**
     * Uses x as the index into fonts and passes y and anchor + 1 to that font's drawText. fonts
     * must be loaded and x must be within its bounds.
     */
    public static final void drawText(String s, int x, int y, int anchor, int alpha) {
        fonts[x].drawText(GameBase.fontId, s, y, anchor + 1, alpha);
    }

    /**
     * Same as drawText, but calls drawTextAlt on the font and passes anchor on unchanged, without
     * adding one.
     */
    private static void drawTextAlt(String s, int x, int y, int anchor, int alpha) {
        fonts[x].drawTextAlt(GameBase.fontId, s, y, anchor, alpha);
    }

    private static int measureText(String s, int x) {
        fonts[x].metrics.setText(s);
        return Clock.readTicks();
    }

    // The bits above the low byte of anchor give the minimum digit count; with no
    // graphics only the width of the number is measured.
    private static int drawNumber(Graphics gfx, int depth, int bitmask, int x, int y, int anchor) {
        // The value to print arrives in bitmask and must not be negative, because bitmask % 10 is
        // used directly as a tile index. For example, anchor 0x300 asks for at least three digits,
        // so the value 5 prints as "005" once bitmask reaches zero.
        int digitsToDraw = anchor >> 8;
        int digitsDrawn = 0;
        // Measuring pass: adds the width of each digit tile from getTileAt(digit, 0) and returns
        // the sum. The loop always runs at least once, so the value 0 still measures one "0" tile.
        if (gfx == null) {
            while (true) {
                digitsDrawn += fonts[depth].getTileAt(bitmask % 10, 0);
                digitsToDraw--;
                bitmask /= 10;
                if (bitmask == 0 && digitsToDraw <= 0) {
                    break;
                }
                digitsDrawn += 0;
            }
            return digitsDrawn;
        }
        // Digits are drawn leftward from x, so x has to start at the number's right edge. Bit 0x1
        // (Graphics.HCENTER) moves x right by half the measured width. If bit 0x8 (Graphics.RIGHT)
        // is clear, x moves right by the full width so the number starts at the given x. If 0x8 is
        // set, x is used as the right edge.
        if ((anchor & 0x1) != 0) {
            x += drawNumber(null, depth, bitmask, 0, 0, anchor) >> 1;
        } else if ((anchor & 0x8) == 0) {
            x += drawNumber(null, depth, bitmask, 0, 0, anchor);
        }
        // Bit 0x20 (Graphics.BOTTOM) raises y by the font height and bit 0x2 (Graphics.VCENTER)
        // raises it by half the height. Otherwise y is treated as the top.
        if ((anchor & 0x20) != 0) {
            y -= fonts[depth].metrics.height;
        } else if ((anchor & 0x2) != 0) {
            y -= fonts[depth].metrics.height >> 1;
        }
        // originalX keeps the right edge so that the width actually drawn can be returned. For
        // example, if three digits 8 pixels wide are drawn from a right edge of 100, x ends at 76
        // and the method returns 24.
        int originalX = x;
        int currentX = x;
        // Digits are drawn right to left, starting from the lowest one.
        do {
            x = currentX - fonts[depth].getTileAt(bitmask % 10, 0);
            fonts[depth].drawTileFlipped(gfx, bitmask % 10, x, y);
            digitsToDraw--;
            bitmask /= 10;
            currentX = x - 0;
        } while (bitmask != 0 || digitsToDraw > 0);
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
        data[188] = (byte) (hasSettings ? 1 : 0);
        data[176] = (byte) lastChoice;
        // tmpTag is reused for every int, so each writeInt must be followed by its copyBytes
        // before the next writeInt overwrites the four bytes.
        byte[] tmpTag = new byte[4];
        byte[] tmpHeader = null;
        int j;
        // One loop fills both nine-entry tables: entry j of carIds goes to 12 + 4j and entry j of
        // babeIds to 48 + 4j. For example, j = 8 writes to 44 and 80.
        for (j = 0; j < 9; j++) {
            writeInt(tmpTag, carIds[j]);
            GameBase.copyBytes(tmpTag, 0, data, 12 + j * 4, 4);
            writeInt(tmpTag, babeIds[j]);
            GameBase.copyBytes(tmpTag, 0, data, 48 + j * 4, 4);
        }
        writeInt(tmpTag, counterJ);
        GameBase.copyBytes(tmpTag, 0, data, 204, 4);
        writeInt(tmpTag, counterK);
        GameBase.copyBytes(tmpTag, 0, data, 192, 4);
        writeInt(tmpTag, counterL);
        GameBase.copyBytes(tmpTag, 0, data, 196, 4);
        writeInt(tmpTag, ammo);
        GameBase.copyBytes(tmpTag, 0, data, 200, 4);
        writeInt(tmpTag, babeSlotA);
        GameBase.copyBytes(tmpTag, 0, data, 84, 4);
        // babeFlags entry j goes to 116 + 4j; the last one, j = 13, fills offsets 168 to 171.
        for (j = 0; j < 14; j++) {
            writeInt(tmpTag, babeFlags[j]);
            GameBase.copyBytes(tmpTag, 0, data, 116 + j * 4, 4);
        }
        // menuDirty is stored as a full 4-byte int at offset 92, holding 1 or 0, rather than as a
        // single byte like blinkOn.
        if (menuDirty) {
            writeInt(tmpTag, 1);
        } else {
            writeInt(tmpTag, 0);
        }
        GameBase.copyBytes(tmpTag, 0, data, 92, 4);
        writeInt(tmpTag, activeSlot);
        GameBase.copyBytes(tmpTag, 0, data, 96, 4);
        writeInt(tmpTag, attempts);
        GameBase.copyBytes(tmpTag, 0, data, 100, 4);
        writeInt(tmpTag, rankCursor);
        GameBase.copyBytes(tmpTag, 0, data, 104, 4);
        writeInt(tmpTag, activeLevel);
        GameBase.copyBytes(tmpTag, 0, data, 108, 4);
        writeInt(tmpTag, bestTime);
        GameBase.copyBytes(tmpTag, 0, data, 112, 4);
        GameBase.writeRecord("MOTO1", data);
        // Creating the array here lets the check below read levelCleared[0] even before any level
        // data exists; an empty table reads as 0.
        if (levelCleared == null) {
            levelCleared = new int[14];
        }
        // The inner test reduces to mode 0 with either levelCleared[0] nonzero or allCleared set.
        // Separately, state 61 writes MOTO2 in any mode.
        if ((mode == 0 && (levelCleared[0] != 0 || (levelCleared[0] == 0 && allCleared))) || currentState == 61) {
            // MOTO2 is 433 bytes: rankLevels at 0–55, name slots at 56–363, the player's slot
            // index at 364–367, trackFlags from 368, and levelCleared at 377–432 (377 + 14 × 4 =
            // 433).
            byte[] subData = new byte[433];
            if (rankLevels == null) {
                rankLevels = new int[14];
            }
            for (j = 0; j < 14; j++) {
                writeInt(tmpTag, rankLevels[j]);
                GameBase.copyBytes(tmpTag, 0, subData, 0 + j * 4, 4);
            }
            for (j = 0; j < 14; j++) {
                writeInt(tmpTag, levelCleared[j]);
                GameBase.copyBytes(tmpTag, 0, subData, 377 + j * 4, 4);
            }
            // Names are only saved in mode 0 with a cleared first level. When MOTO2 is written
            // only because allCleared is set or because of state 61, offsets 56 to 367 stay zero.
            if (mode == 0 && levelCleared[0] != 0) {
                if (playerNames == null) {
                    playerNames = new String[14];
                }
                for (j = 0; j < 14; j++) {
                    // Only names for which toBytes returns non-null are copied. If several entries
                    // equal player.name, the last matching index is the one left at offset 364.
                    if ((tmpHeader = toBytes(playerNames[j])) != null) {
                        GameBase.copyBytes(tmpHeader, 0, subData, 56 + j * 22, tmpHeader.length);
                        if (playerNames[j].equals(player.name)) {
                            writeInt(tmpTag, j);
                            GameBase.copyBytes(tmpTag, 0, subData, 364, 4);
                        }
                    }
                }
            }
            // If trackFlags is null it is created with nine false entries, which exactly fills
            // offsets 368 to 376.
            if (trackFlags == null) {
                trackFlags = new boolean[9];
            }
            // The loop runs over trackFlags.length, so a longer array would write past offset 376
            // into the levelCleared area.
            for (int k = 0; k < trackFlags.length; k++) {
                if (trackFlags[k]) {
                    subData[368 + k] = 1;
                } else {
                    subData[368 + k] = 0;
                }
            }
            GameBase.writeRecord("MOTO2", subData);
        }
        // MOTO3 holds only saveSlot and is written in modes 0 and 3, whether or not MOTO2 was
        // written.
        if (mode == 0 || mode == 3) {
            byte[] data3 = new byte[4];
            writeInt(tmpTag, saveSlot);
            GameBase.copyBytes(tmpTag, 0, data3, 0, 4);
            GameBase.writeRecord("MOTO3", data3);
        }
    }
}
