/*
 * Loads one track's binary record into many shared static tables, derives per-column lane
 * positions from it, and builds gradient-shaded row images. loadTrack2 reads the stream strictly
 * in sequence, and many blocks are sized by counts read just before them, so reads cannot be
 * reordered or dropped. buildLaneOffsets needs coordTable, mapCols, flagOffset and fontSize from
 * loadTrack2. redrawSlot passes through buildImages and fillGradient down to blendColor to make
 * one RGB image per 8-row step. The sprite helpers fill the sprites, bullets and panels arrays
 * from whatever resource the caller has opened, and mark entries in doneFlags and slotLocked.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    public static final int[] frameOrder = {0, 1, 2, 97, 3, 4, 5, 6};
    public static final int[] cellTable = {3, 7, 5, 89, 4, 8, 9};
    public static final int[] flagTable;
    public static int[] babeFlags;
    public static int[] carIds;
    public static final int[] drawOrder;
    public static Image headerImage;
    public static Image cursorImage;
    public static Image babePhoto4;
    public static Image babePhoto1;
    /**
     * Number of colorTable rows read in loadTrack2, taken from one unsigned byte, so 0..255.
     */
    public static int activeIndex;
    public static int[][] colorTable;
    public static int cursorX;
    public static int curTrack;
    public static boolean paintOnly;
    public static int countD;
    public static TileLayer[] sprites;
    public static TileLayer[] bullets;
    public static int[] pixelBuffer;     // gradient output scratch buffer
    public static TileLayer[] panels;
    /**
     * Seventeen slots filled out of index order from the track record; slots 5, 6 and 7 later feed
     * buildImages as cellCount, startCell and endCell.
     */
    public static int[] stageOffsets;
    public static int[] lineBuffer;
    public static Image[] imageSetA;
    public static Image[][] carSprites;
    public static int bgOffset;
    public static int baseColorIndex;
    public static int baseSpeed;
    public static int flagOffset;
    public static int starOffset;
    public static int bannerY;
    public static int bannerX;
    public static int gridX;
    public static int colorSeed;
    /**
     * Holds bits 4..6 of one record byte, so 0..7, and divides 2*flagOffset to give the lane
     * width.
     */
    public static byte fontSize;
    public static int halfWidth;
    /**
     * Column count of the track; every per-column table (cosTable, mapData, heightTable,
     * anchorPoints and the rest) has this length.
     */
    public static int mapCols;
    /**
     * Multiplier with mapCols for the boxH, boxDx, boxDy and boxHit array lengths.
     */
    public static int layerCount;
    public static int[] cosTable;
    public static int[] historyBuffer;
    public static byte[] mapData;
    public static byte[] mapMeta;
    /**
     * One {position, 0} pair per column, built by buildLaneOffsets.
     */
    public static int[][] laneOffsets;
    /**
     * Rows of {column, lane, extra byte}; buildLaneOffsets walks them in order and fills columns
     * up to each row's column, so rows are consumed by ascending column.
     */
    public static int[][] coordTable;
    public static int animDone;
    public static byte[] animData;
    /**
     * Per animation, a list of steps whose element 0 is the step type; the step's length depends
     * on that type.
     */
    public static short[][][] animSeq;
    public static int seqIndex;
    public static int[] seqStart;
    public static int[][] seqTable;
    public static byte[] seqBytes;
    public static int gateCount;
    /**
     * Flat records of five ints; gate i occupies indices i*5 to i*5+4.
     */
    public static int[] frameTargets;
    public static int boostCount;
    /**
     * Flat records of four ints; boost i occupies indices i*4 to i*4+3.
     */
    public static int[] boostData;
    public static int[] heightTable;
    public static int[][] anchorPoints;
    /**
     * Entry i is null unless both of its first two record bytes were other than 255.
     */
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
    public static byte[] effectVol;
    public static byte[] effectPan;
    public static byte[] effectLen;
    public static byte[] effectLoop;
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
    public static int finalOffset;
    public static int gripOffset;
    public static int iconOffset;
    public static int angleScale;
    public static int drawOffset;
    public static int baseOffset;
    /**
     * Set per index by markHidden.
     */
    public static boolean[] doneFlags;
    /**
     * Set per index by markVisible.
     */
    public static boolean[] slotLocked;

    /**
     * Reads entry track of resource /3 field by field, then opens /6 to load sprite baseIndex and
     * measure one of its cells. Any exception, including running off the end of the data, is
     * caught and logged with the track number; fields assigned before the failure keep their new
     * values and the rest keep whatever the previous load left.
     */
    private static void loadTrack2(int track) {
        try {
            openResource("/3");
            selectEntry(track);

            // A fresh array per load; indices 0..16.
            stageOffsets = new int[17];
            // The first 144 bytes of the entry are not used here.
            skip(144);

            stageOffsets[8] = readUnsignedByte();
            stageOffsets[9] = readInt();
            stageOffsets[10] = readInt();
            bgOffset = readInt();
            stageOffsets[11] = readInt();
            stageOffsets[12] = readInt();
            stageOffsets[13] = readInt();
            stageOffsets[14] = readInt();
            baseSpeed = readShort();
            stageOffsets[2] = readUnsignedByte();
            stageOffsets[3] = readUnsignedByte();
            stageOffsets[4] = readUnsignedByte();
            stageOffsets[5] = readShort();
            stageOffsets[6] = readShort();
            stageOffsets[7] = readShort();
            flagOffset = readShort();
            starOffset = readShort();
            bannerY = readInt();
            bannerX = readInt();
            // bits 4..6 of the flag byte
            fontSize = (byte)((fontSize = (byte) readUnsignedByte()) & 112);
            // Moves the field down to 0..7; for a byte of 0x35, masking with 112 gives 0x30 and
            // the shift gives 3.
            fontSize = (byte) (fontSize >> 4);
            // Width of one lane, the same value buildLaneOffsets computes as num3; flagOffset 60
            // and fontSize 3 give 120 / 3 = 40.
            halfWidth = (flagOffset << 1) / fontSize;
            gridX = readInt();
            colorSeed = readInt();
            bestTimeA = readInt();
            bestTimeB = readInt();
            bestTimeC = readInt();
            bestTimeD = readInt();
            bestTimeE = readInt();
            accelRate = readShort();
            brakeRate = readShort();
            bestTimeG = readShort();
            bestTimeF = readShort();
            // Two ints read only to keep the stream aligned with the next field.
            readInt();
            readInt();
            stageOffsets[15] = readInt();
            stageOffsets[16] = readInt();
            activeIndex = readUnsignedByte();
            if (activeIndex != 0) {
                colorTable = new int[activeIndex][2];
                for (int i = 0; i < activeIndex; i++) {
                    colorTable[i][0] = readShort();
                    colorTable[i][1] = readShort();
                }
            }
            extraSpread = readShort();
            brightA = readUnsignedByte();
            brightB = readUnsignedByte();
            bestCombo = readUnsignedByte();
            checkpointD = readUnsignedByte();
            // Unlike colorTable, these three arrays are set to null when the count is zero, so
            // readers must check for null.
            if (checkpointD != 0) {
                bonusG = new int[checkpointD];
                hitBoxes = new short[checkpointD];
                hurtBoxes = new short[checkpointD];
                for (int i = 0; i < checkpointD; i++) {
                    bonusG[i] = readInt();
                    hitBoxes[i] = (short) readShort();
                    hurtBoxes[i] = (short) readShort();
                }
            } else {
                bonusG = null;
                hitBoxes = null;
                hurtBoxes = null;
            }
            // Each record is 13 bytes: seven single bytes, two shorts, a skipped byte and a data
            // byte. boxX, boxY and boxData are filled for every record even when seqCells[i] or
            // seqRects[i] stays null.
            seqCount = readShort();
            if (seqCount > 0) {
                boxX = new int[seqCount];
                boxY = new int[seqCount];
                boxData = new byte[seqCount];
                seqCells = new short[seqCount][];
                seqRects = new short[seqCount][];
                for (int i = 0; i < seqCount; i++) {
                    // 255 marks an unused entry
                    int num = readUnsignedByte();
                    int num1 = num == 255 ? -1 : num;
                    num = readUnsignedByte();
                    int num2 = num == 255 ? -1 : num;
                    byte type = (byte) readByte();
                    int cellX = readUnsignedByte();
                    int cellY = readUnsignedByte();
                    num = readUnsignedByte();
                    int num3 = num == 255 ? -1 : num;
                    num = readUnsignedByte();
                    int num4 = num == 255 ? -1 : num;
                    // seqCells[i] holds {sprite, cell column, type, cellX, cellY}; activateSprites
                    // uses element 0 as a sprites index and element 1 as the column passed to
                    // getCellAt.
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
                    boxY[i] = readShort();
                    readByte();
                    boxData[i] = (byte) readUnsignedByte();
                }
            }
            // Each following byte is a sprite slot passed to markVisible, setting slotLocked at
            // that index.
            int markCount = readUnsignedByte();
            if (markCount > 0) {
                for (int i = 0; i < markCount; i++) {
                    markVisible(readUnsignedByte());
                }
            }
            // Each animation starts with a step-count byte, and each step with a type byte that
            // sets how much follows: type 0 has three bytes, types 1 and 3 four shorts, type 2 six
            // shorts, type 6 nine shorts and type 5 one short.
            animDone = readShort();
            if (animDone > 0) {
                animData = new byte[animDone];
                animSeq = new short[animDone][][];
                for (int i = 0; i < animDone; i++) {
                    animData[i] = (byte) readUnsignedByte();
                    animSeq[i] = new short[(int)animData[i]][];
                    for (int j = 0; j < animData[i]; j++) {
                        byte type = (byte) readUnsignedByte();
                        if (type == (byte)0) {
                            animSeq[i][j] = new short[4];
                            animSeq[i][j][0] = (short)type;
                            animSeq[i][j][1] = (short) readUnsignedByte();
                            animSeq[i][j][2] = (short) readUnsignedByte();
                            animSeq[i][j][3] = (short) readUnsignedByte();
                        } else if (type == (byte)1) {
                            animSeq[i][j] = new short[5];
                            animSeq[i][j][0] = (short)type;
                            animSeq[i][j][1] = (short) readShort();
                            animSeq[i][j][2] = (short) readShort();
                            animSeq[i][j][3] = (short) readShort();
                            animSeq[i][j][4] = (short) readShort();
                        }
                        else if (type == (byte)2){
                            animSeq[i][j] = new short[7];
                            animSeq[i][j][0] = (short)type;
                            animSeq[i][j][1] = (short) readShort();
                            animSeq[i][j][2] = (short) readShort();
                            animSeq[i][j][3] = (short) readShort();
                            animSeq[i][j][4] = (short) readShort();
                            animSeq[i][j][5] = (short) readShort();
                            animSeq[i][j][6] = (short) readShort();
                        }
                        else if (type == (byte)3){
                            animSeq[i][j] = new short[5];
                            animSeq[i][j][0] = (short)type;
                            animSeq[i][j][1] = (short) readShort();
                            animSeq[i][j][2] = (short) readShort();
                            animSeq[i][j][3] = (short) readShort();
                            animSeq[i][j][4] = (short) readShort();
                        }
                        else if (type == (byte)6){
                            animSeq[i][j] = new short[10];
                            animSeq[i][j][0] = (short)type;
                            animSeq[i][j][1] = (short) readShort();
                            animSeq[i][j][2] = (short) readShort();
                            animSeq[i][j][3] = (short) readShort();
                            animSeq[i][j][4] = (short) readShort();
                            animSeq[i][j][5] = (short) readShort();
                            animSeq[i][j][6] = (short) readShort();
                            animSeq[i][j][7] = (short) readShort();
                            animSeq[i][j][8] = (short) readShort();
                            animSeq[i][j][9] = (short) readShort();
                        }
                        else if (type == (byte)5){
                            animSeq[i][j] = new short[2];
                            animSeq[i][j][0] = (short)type;
                            animSeq[i][j][1] = (short) readShort();
                        }
                    }
                }
            }
            // Each record is a short, a byte and two ints, 11 bytes in all.
            seqIndex = readShort();
            if (seqIndex > 0) {
                seqStart = new int[seqIndex];
                seqBytes = new byte[seqIndex];
                seqTable = new int[seqIndex][2];
                for (int i = 0; i < seqIndex; i++) {
                    seqStart[i] = readShort();
                    seqBytes[i] = (byte) readUnsignedByte();
                    for (int j = 0; j < 2; j++) {
                        seqTable[i][j] = readInt();
                    }
                }
            }
            // Each gate is a short, three signed bytes multiplied by 10 (a byte of -3 becomes -30)
            // and one unsigned byte.
            gateCount = readUnsignedByte();
            if (gateCount >= 0) {
                frameTargets = new int[gateCount * 5];
                for (int i = 0; i < gateCount; i++) {
                    frameTargets[i*5 + 0] = (int) readShort();
                    frameTargets[i*5 + 1] = (byte) readByte() * 10;
                    frameTargets[i*5+ 2] = (byte) readByte() * 10;
                    frameTargets[i*5 + 3] = (byte) readByte() * 10;
                    frameTargets[i*5 + 4] = readUnsignedByte();
                }
            }
            // Each boost is two ints and two unsigned bytes.
            boostCount = readUnsignedByte();
            if (boostCount > 0) {
                boostData = new int[boostCount * 4];
                for (int i = 0; i < boostCount; i++) {
                    boostData[i*4 + 0] = readInt();
                    boostData[i*4 + 1] = readInt();
                    boostData[i*4 + 2] = readUnsignedByte();
                    boostData[i*4 + 3] = readUnsignedByte();
                }
            }
            // boxFlags and boxW have boxCount entries, while boxH and its companions below are
            // sized mapCols*layerCount instead.
            boxCount = readShort();
            if (boxCount > 0) {
                boxFlags = new byte[boxCount];
                boxW = new short[boxCount];
                for (int i = 0; i < boxCount; i++) {
                    boxFlags[i] = (byte) readUnsignedByte();
                    boxW[i] = (short) readShort();
                }
            }
            mapCols = readShort();
            layerCount = readUnsignedByte();

            stageOffsets[0] = readUnsignedByte();
            stageOffsets[1] = readUnsignedByte();
            // drawOffset starts from the loaded value so drawing begins at it.
            baseOffset = readValue();
            drawOffset = baseOffset;
            cosTable = new int[mapCols];
            historyBuffer = new int[mapCols];
            mapData = new byte[mapCols];
            mapMeta = new byte[mapCols];
            for (int i = 0; i < mapCols; i++) {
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
                cosTable[i] = curveValue(num2 * 3);
                // Same signed 5-bit decoding as above, passed to curveValue without scaling.
                int num3 = num >> 5 & 31;
                if (num3 > 15) {
                    num3 -= 32;
                }
                historyBuffer[i] = curveValue(num3);
                mapData[i] = (byte) (num & 31);
                mapMeta[i] = (byte) (num >> 15 & 1);
            }
            heightTable = new int[mapCols];
            for (int i2 = 0; i2 < mapCols; i2++) {
                heightTable[i2] = readUnsignedByte();
            }
            effectVol = new byte[mapCols];
            effectPan = new byte[mapCols];
            effectLen = new byte[mapCols];
            effectLoop = new byte[mapCols];
            for (int i2 = 0; i2 < mapCols; i2++) {
                // Four 4-bit fields from the top down: 0x1234 gives effectVol 1, effectPan 2,
                // effectLen 3 and effectLoop 4.
                int num5 = readShort();
                effectVol[i2] = (byte) (num5 >> 12 & 15);
                effectPan[i2] = (byte) (num5 >> 8 & 15);
                effectLen[i2] = (byte) (num5 >> 4 & 15);
                effectLoop[i2] = (byte) (num5 & 15);
            }

            // Only boxH is read from the stream; boxDx, boxDy and boxHit start as zeros and false.
            boxH = new short[mapCols * layerCount];
            boxDx = new short[mapCols * layerCount];
            boxDy = new short[mapCols * layerCount];
            boxHit = new boolean[mapCols * layerCount];
            for (int i = 0; i < boxH.length; i++) {
                boxH[i] = (short) readShort();
            }
            anchorPoints = new int[mapCols][2];
            for (int i4 = 0; i4 < mapCols; i4++) {
                // The first coordinate is negated as it is stored.
                anchorPoints[i4][0] = readShort() *-1;
                anchorPoints[i4][1] = readShort();
            }
            bankAngles = new byte[mapCols];
            for (int i5 = 0; i5 < mapCols; i5++) {
                bankAngles[i5] = (byte) readUnsignedByte();
            }
            cellFlags = new byte[mapCols];
            for (int i6 = 0; i6 < mapCols; i6++) {
                cellFlags[i6]= (byte) readUnsignedByte();
            }
            effectData = new byte[mapCols];
            for (int i7 = 0; i7 < mapCols; i7++) {
                effectData[i7]= (byte) readUnsignedByte();
            }
            // The row count comes from a short; each row is one short and two unsigned bytes.
            coordTable = new int[readShort()][];
            for (int i = 0; i < coordTable.length; i++) {
                coordTable[i] = new int[3];
                coordTable[i][0] = readShort();
                coordTable[i][1] = (short) readUnsignedByte();
                coordTable[i][2] = (short) readUnsignedByte();
            }
            // Six shorts and one byte read only to reach the next fields.
            readShort();
            readShort();
            readShort();
            readShort();
            readShort();
            readShort();
            readUnsignedByte();
            baseIndex = readUnsignedByte();
            iconX = readUnsignedByte();
            // finalOffset starts equal to offsetBias.
            offsetBias = readValue();
            finalOffset = offsetBias;
            // Track data is finished; the sprite for baseIndex comes from resource /6 and is
            // loaded without motion setup.
            closeResource();
            openResource("/6");
            loadSprite(baseIndex, false);
            closeResource();
            // copyFrom fills four values for cell iconX; the differences of entries 2 and 0 and of
            // entries 3 and 1 give iconOffset and gripOffset.
            int[] array = new int[4];
            sprites[baseIndex].copyFrom(array, iconX, 0, 0, 0);
            iconOffset = array[2] - array[0];
            gripOffset = array[3] - array[1];
            // Integer division: an iconOffset of 720 gives 2, and anything below 360 gives 0.
            angleScale = iconOffset / 360;
        } catch (Exception e) {
            logError(e + ": loadTrack(" + track + ")");
        }
    }

    /**
     * Lane L is centred at -flagOffset + num3/2 + num3*L, so the span from -flagOffset to
     * +flagOffset is cut into fontSize lanes. With flagOffset 60 and fontSize 3, num3 is 40 and
     * lanes 0, 1 and 2 sit at -40, 0 and 40. The next column to fill, j, carries across all
     * segments, so each column is written once in ascending order; consecutive points on the same
     * lane hold a constant, and a lane change is interpolated linearly.
     */
    private static void buildLaneOffsets() {
        int num = 0;
        int num2 = coordTable.length;
        int num3 = (flagOffset << 1) / fontSize;

        int j = 0;
        laneOffsets = new int[mapCols][];
        while (num < num2) {
            // Position of the current key point's lane.
            int num9 = -flagOffset + (num3 >> 1) + num3 * coordTable[num][1];

            int num4 = num + 1;
            // While later points share this lane, columns up to each point's column get the
            // constant position.
            while (num4 < num2 && coordTable[num][1] == coordTable[num4][1]) {
                for (; j <= coordTable[num4][0]; j++) {
                    laneOffsets[j] = new int[2];
                    laneOffsets[j][0] = num9;
                    laneOffsets[j][1] = 0;
                }
                // num moves to the matched point, then num4 moves past it.
                num = num4++;
            }
            // A later point on a different lane exists, so the columns up to it are interpolated.
            if (num4 < num2) {
                int num10 = -flagOffset + (num3 >> 1) + num3 * coordTable[num4][1];

                // per-cell step towards the next lane position
                int b1 = fromFixed(toFixed(num10 - num9) / (coordTable[num4][0] - coordTable[num][0]));
                // Filling starts one step past num9, so the next key point's column lands on
                // num10. From -40 at column 10 to 0 at column 14 the step is 40 / 4 = 10, and
                // columns 11..14 get -30, -20, -10 and 0.
                int num12 = num9 + b1;
                for (; j <= coordTable[num4][0]; j++) {
                    laneOffsets[j] = new int[2];
                    laneOffsets[j][0] = num12;
                    laneOffsets[j][1] = 0;
                    num12 += b1;
                }
                num = num4;
            } else {
                // wrap around towards the first entry
                int b;
                int num13;
                // Only when the last point's lane differs from the first point's lane is a step
                // toward it computed; otherwise the remaining columns stay constant.
                if (coordTable[num][1] != coordTable[0][1]) {
                    int num11 = -flagOffset + (num3 >> 1) + num3 * coordTable[0][1];
                    b = fromFixed(toFixed(num11 - num9) / (coordTable[0][0] - coordTable[num][0]));
                    num13 = num9 + b;
                } else {
                    num13 = num9;
                    b = 0;
                }
                // Fills every column left up to mapCols - 1.
                for (; j < mapCols; j++) {
                    laneOffsets[j] = new int[2];
                    laneOffsets[j][0] = num13;
                    laneOffsets[j][1] = 0;
                    num13 += b;
                }
                // num4 equals num2 here, so the outer loop ends.
                num = num4;
            }
        }
    }

    /**
     * When b is true, each sprite named by seqCells is drawn with its cell into frame slot 106 +
     * i, and then each seqRects sprite whose map has animTimer2 is reset and updated. When b is
     * false, both sprite indices are marked in doneFlags instead.
     */
    private static void activateSprites(boolean b) {
        if (seqCells == null) {
            return;
        }
        for (int i = 0; i < seqCells.length; i++) {
            if (seqCells[i] != null) {
                short num = seqCells[i][0];
                short num2 = seqCells[i][1];
                if (b) {
                    drawFrame(106 + i, num, sprites[num].getCellAt(num2, 0));
                } else {
                    markHidden(num);
                }
                if (seqRects[i] != null) {
                    int num3 = seqRects[i][0];
                    // loadTrack2 stores only non-negative values here, so the check matters only
                    // for arrays filled elsewhere.
                    if (num3 >= 0 && !b) {
                        markHidden(num3);
                    }
                }
            }
        }
        // Runs only after every drawFrame call of the first loop.
        if (b) {
            for (int i = 0; i < seqCells.length; i++) {
                TileLayer reader;
                // The assignment inside the condition picks sprite seqRects[i][0]; only sprites
                // whose map has a non-null animTimer2 are reset.
                if (seqRects[i] != null && (reader = sprites[seqRects[i][0]]).map.animTimer2 != null) {
                    reader.setBounds(0, 0, -1, -1);
                    reader.update();
                }
            }
        }
        collectGarbage();
    }

    /**
     * Fills lineBuffer from imageSetA[index], releases that image, then rebuilds the row images of
     * carSprites[index]. fillGradient reads lineBuffer as 16 rows of 64 pixels.
     */
    private static void redrawSlot(int index) throws Exception {
        scrollImage(imageSetA[index], lineBuffer, 0, 64, 0, 0, 64, 16);
        // Clearing the reference before collectGarbage lets the source image be reclaimed before
        // the new images are created.
        imageSetA[index] = null;
        collectGarbage();
        // Rows 50..1040 in steps of 8 make 124 images (k = 0..123), so carSprites[index] needs at
        // least 124 slots.
        buildImages(lineBuffer, carSprites[index], 50, 1040, bgOffset, baseColorIndex, stageOffsets[6], stageOffsets[7], stageOffsets[5]);
    }

    /**
     * Makes one image per value i from startY to endY in steps of 8, each i/2 pixels wide and one
     * row high, built in the shared pixelBuffer, which must hold at least endY/2 + 1 ints.
     */
    private static void buildImages(int[] array, Image[] array2, int startY, int endY, int topColor, int bottomColor, int startCell, int endCell, int cellCount) {
        int num = 0;
        for (int i = startY; i <= endY; i += 8) {
            int i2 = 0;
            int i3 = 0;
            // Rows at or past endCell fade toward topColor, with weight 0 at endCell rising to 256
            // at endY; endCell 800, endY 1040 and i 920 give (120 << 8) / 240 = 128, a half blend.
            if (i >= endCell) {
                i3 = ((i - endCell) << 8) / (endY - endCell);
                i2 = topColor;
            } else if (i <= startCell) {
                i3 = ((i - startCell) << 8) / (startY - startCell);
                i2 = bottomColor;
            }
            // Picks the texture row for this i: with i 120 and cellCount 50, 256000 / 120 = 2133,
            // times 15 is 31995, divided by 50 is 639, and 639 % 16 = 15.
            int num2 = 256000 / i * 15 / cellCount;
            int num3 = num2 % 16;
            fillGradient(array, pixelBuffer, i, num3, 1, i2, i3);
            array2[num++] = Image.createRGBImage(pixelBuffer, i >> 1, 1, false);
        }
    }

    /**
     * Each output pixel advances the 24.8 source index by 32768 / y, so across y/2 pixels it moves
     * 16384, which is 64 << 8, stretching the 64 source pixels over the row. With y 128 the step
     * is 256, exactly one source pixel per output pixel.
     */
    private static void fillGradient(int[] array, int[] array2, int y, int startY, int height, int color, int vscale) {
        int num2 = 32768 / y;
        for (int i = 0; i < height; i++) {
            int OMEGA = startY + i;
            // Same as startY + i modulo 16 for non-negative values; it selects one of the 16
            // texture rows.
            while (OMEGA >= 16) {
                OMEGA -= 16;
            }
            // source rows are 64 pixels wide; index is 24.8 fixed point
            int index = ((64 * OMEGA) << 8);
            // Start of output row i; the only caller shown passes a height of 1, so this is 0.
            int num5 = i * (y >> 1);
            for (int j = 0; j <= y >> 1; j++) {

                int num9 = array[index >> 8];
                // Interpolates with the next source pixel, weighted by the fraction byte, except
                // at the last pixel of a 64-pixel row, so no blend crosses into the next row. A
                // fraction of 0 keeps the current pixel and 128 averages the two.
                if (((index >> 8) + 1) % 64 != 0) {
                    num9 = blendColor(array[(index >> 8) + 1], num9, index & 0xff);
                }

                // The edge tint is applied last with the weight from buildImages; 0 leaves the
                // texture unchanged.
                int num10 = blendColor(color,  num9, vscale);
                array2[num5 + j] = num10;
                index += num2;
            }
        }
    }

    /** Blends fg over bg with alpha in 0..256; the result is opaque. */
    private static int blendColor(int fg, int bg, int alpha) {
        // The mask starts on the red byte and shifts down 8 bits each pass: red, then green, then
        // blue. value begins as 0xFF000000, so alpha is always full.
        int num2 = 255 << 16;
        int value = -16777216;
        if (alpha <= 0) {
            return bg;
        }
        if (alpha >= 256) {
            return fg;
        }
        while (num2 > 0) {
            // Per channel, (fg*a + bg*(256 - a)) >> 8. Red 0xFF over 0x00 at a = 128 gives 0x7F.
            // Red products can pass the int sign bit, but the mask after the shift keeps only the
            // channel's 8 bits, so the result is still right.
            value |= ((fg & num2) * alpha + (bg & num2) * (256 - alpha)) >> 8 & num2;
            num2 >>= 8;
        }
        return value;
    }

    private static void markHidden(int i) {
        doneFlags[i] = true;
    }

    /**
     * Builds a TileLayer from loadEntry(slot) of the resource the caller has open. With motion on,
     * every cell index from 0 to map.cellIndex - 1 gets setBounds(i, spriteIndex, initialFrame,
     * -1), and the map is rebuilt once afterwards.
     */
    private static TileLayer createSprite(int slot, boolean enableMotion, int spriteIndex, int initialFrame) throws Exception {
        TileLayer reader;
        reader = new TileLayer();
        reader.loadData(loadEntry(slot), 0);
        if (enableMotion) {
            for (int i = 0; i < reader.map.cellIndex; i++) {
                reader.setBounds(i, spriteIndex, initialFrame, -1);
            }
            reader.map.rebuild();
        }
        return reader;
    }

    /**
     * overlayMode is passed on as enableMotion; the callers shown open /6 before this call and
     * close it afterwards.
     */
    private static void loadSprite(int index, boolean overlayMode) throws Exception {
        sprites[index] = createSprite(index, overlayMode, 0, -1);
    }

    private static void clearSprite(int i) {
        sprites[i] = null;
    }

    /**
     * Releases slots 23 and 27; slot 23 is the one setupSprites loads.
     */
    private static void clearSpecialSprites() {
        sprites[23] = null;
        sprites[27] = null;
        collectGarbage();
    }

    private static void markVisible(int index) {
        slotLocked[index] = true;
    }

    /**
     * Same loading path as loadSprite, but the result goes into the bullets array.
     */
    private static void loadSecondarySprite(int slot, boolean enableMotion) throws Exception {
        bullets[slot] = createSprite(slot, enableMotion, 0, -1);
    }

    private static void clearSecondarySprite(int i) {
        bullets[i] = null;
    }

    /**
     * Reloads panels[1] from resource /4 and sprite 23 from resource /6, each between its own open
     * and close. The lines after loadFont use panels[1], so loadFont must have assigned it again
     * by then.
     */
    private static void setupSprites() throws Exception {
        openResource("/4");
        // Releasing the old layer and collecting first lets it be reclaimed before the new one is
        // loaded.
        panels[1] = null;
        collectGarbage();
        loadFont(4, 1);
        panels[1].map.motionState = 0;
        panels[1].setFrame(2);
        panels[1].setBounds(2, 0, -1, -1);
        closeResource();
        openResource("/6");
        loadSprite(23, false);
        // Sprite 23 is loaded without motion setup, so its bounds are set here before the update.
        sprites[23].setBounds(0, 1, -1, -1);
        sprites[23].update();
        closeResource();
    }
}
