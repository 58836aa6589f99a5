/*
 * Holds the game's shared static state and the helpers that screen setup and drawing use, working
 * in 12-bit fixed point (4096 = 1.0). setupLevel sizes the bubble pool and fills its slots, and
 * drawBubbles projects those slots each frame. drawParticles ages and spawns speed streaks in the
 * parallel pal* arrays, with screenMode holding the live count. spawnEffect and drawEffects share
 * texCoords as a slot table. prepareScreen paints once off-screen, then resets the game and picks
 * the next state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    public static boolean started = false;
    public static final int[] mainMenuItems = {0, 1, 2, 97, 3, 4, 5, 6};
    public static final int[] optionMenuItems = {3, 7, 5, 89, 4, 8, 9};
    public static final int[][] levelTable;
    public static int[] counters;
    public static boolean paused;
    public static byte stageId;
    public static boolean needsRepaint;
    public static boolean soundOn;
    public static final int[][] colorTable;
    public static int frameCounter;
    public static boolean inputLocked;
    public static Image backgroundImage;
    public static Image titleImage;
    public static Image hudImage;
    public static Image iconImage;
    public static Image splashImage;
    public static int[] bonusFlags;
    public static int keyHeldCount;
    public static boolean menuActive;
    public static boolean[] dirtyFlags;
    public static int posY;
    public static int scrollOffset2;
    public static int velY;
    public static int health;
    public static int mode;
    public static StringBuffer messageBuffer;
    public static int textX;
    public static int textY;
    public static boolean showHud;
    public static int countH;
    public static int bonusTotal;
    public static boolean hasSettings;
    public static int lastKey;
    public static Sprite[] sprites;
    public static Sprite[] buttons;
    public static int ballDir;
    public static int elapsedTime;
    public static int timeLimit;
    public static int bestTime;
    public static int baseY;
    public static int lapTime;
    public static int flagOffset;
    public static int layerCount;
    /**
     * One entry per segment and layer, indexed segment * layerCount + layer; the top four bits
     * hold a marker value.
     */
    public static short[] boxH;
    public static int[] rowX;
    public static int[] rowDepth;
    public static int[] rowY;
    public static int[] segmentCurveTerm;
    public static int[] rowHeight;
    public static int[] segmentHeightDelta;
    public static int screenId;
    public static Entity player;
    public static int[][] mapPalette;
    public static int screenScale;
    public static int screenRot;
    public static byte screenMode;
    public static int screenDepth;
    public static short[] palRed;
    public static short[] palGreen;
    public static byte[] palBlue;
    public static byte[] palAlpha;
    public static byte[] palIndex;
    public static int[] palCache;
    public static int[] palSteps;
    public static short[] texU;
    public static short[] texV;
    public static int[] texW;
    public static int[] texH;
    public static int[] texPitch;
    public static short[][] texCoords;

    // true if any layer of the player's current segment carries the 0x8000 marker
    private static boolean anyMarked() {

        // Layer 0 is read outside the loop, so one entry is read even when layerCount is 0; the
        // top nibble must equal 0x8 exactly, so 0x9000 or 0xC000 do not count.
        boolean result = (boxH[player.segment * layerCount] & 0xf000) == 0x8000;
        for (int i = 1; i < layerCount; i++) {
            result |= (boxH[player.segment * layerCount + i] & 0xf000) == 0x8000;
        }
        return result;
    }

    private static void prepareScreen() throws Exception {
        Entity.carSprite.setFrame(screenId);

        // paint once into a 1x1 off-screen image
        Graphics variableGraphics = Image.createImage(1, 1).getGraphics();
        Graphics feedGraphics = fontId;
        fontId = variableGraphics;

        paintScreen();

        fontId = feedGraphics;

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
    public static void scrollImage(Image array, int[] __me, int offset, int stride,
                                   int testX, int posY, int testBlue_o, int useOrientative) {

        // getRGB packs the rows tightly, with the region width as scan length; the loop below then
        // spreads them to the wider stride.
        array.getRGB(__me, 0, testBlue_o, testX, posY, testBlue_o, useOrientative);

        final int screenDividerCap = stride - testBlue_o;
        // Row i is moved to start at i * stride + offset; when stride equals the width and offset
        // is 0, the packed layout already fits and nothing moves.
        int target = screenDividerCap * useOrientative + offset;
        if (target == 0) {
            return;
        }

        // Rows are handled from last to first, and each source cell is set to 0 after it is
        // copied.
        for (int i = useOrientative - 1; i >= 0; i--) {
            target -= screenDividerCap;
            final int vec = i * testBlue_o;
            for (int j = 0; j < testBlue_o; j++) {
                __me[vec + target + j] = __me[vec + j];
                __me[vec + j] = 0;
            }
        }
    }

    /**
     * draws a scrolling list of text entries and moves the highlight towards
     * the selected entry.
     */
    private static int drawScrollingList(int[] textIds, boolean key) {
        final int m = textIds.length;
        int targetX = 0;
        int targetHeight = 0;
        int divisor = 0;
        int i;

        layoutTextRow(textIds, 1, 0);

        // A new slide starts only when the list is dirty, no slide is running and a key is held;
        // countH becomes posY rounded down to tens times keyHeldCount, e.g. posY 37 and
        // keyHeldCount -1 give -30, and a posY of 0 starts a two-frame ease through bonusTotal
        // instead.
        if (dirtyFlags[0]
                && (countH == 0)
                && (keyHeldCount != 0)) {
            countH = (posY / 10) * 10 * keyHeldCount;

            if (posY == 0) {
                bonusTotal = 2;
            }
        }

        // The first pass only measures: each entry advances scrollOffset2 by lineHeight + 5 until
        // the selected entry, whose box starts one pixel to the left and is two pixels taller than
        // a line.
        for (i = 0; i < m; i++) {
            String tag = getText(textIds[i]);
            buttons[1].loadMap(tag, 0, tag.length());

            if (i == bonusFlags[0]) {
                targetX = scrollOffset2 - 1;
                targetHeight = Clock.lineHeight + 2;
                break;
            }

            scrollOffset2 += Clock.lineHeight + 5;
        }

        fontId.setColor(0xffffff);

        if ((countH == 0) && (bonusTotal == 0)) {
            velY = targetX;
            health = targetHeight;
        } else {
            // countH is always a multiple of 10, so the divisor is never 0 here; each frame the
            // highlight covers 1/divisor of the remaining gap, e.g. countH 30 gives divisor 3, and
            // velY 0 with target 60 moves to 20.
            divisor = countH == 0 ? bonusTotal : Math.abs(countH) / 10;

            velY += (targetX - velY) / divisor;
            health += (targetHeight - health) / divisor;
        }

        // Drawing is clipped to the list column and restored to the full 176x220 screen after the
        // text pass.
        clipToRect(12, 0, 152, 220);
        if (key) {
            fillClipped(velY, 270 - (Clock.glyphHeight >> 1) - 1, health, Clock.glyphHeight + 2);
        }

        layoutTextRow(textIds, 1, 0);

        // The second pass draws every entry shifted by countH, so the list slides while countH
        // decays toward 0.
        for (i = 0; i < m; i++) {
            if (key) {
                drawLocalizedText(
                        textIds[i],
                        1, scrollOffset2 + countH, 270, 6);
            }

            scrollOffset2 += Clock.lineHeight + 5;
        }
        clipToRect(0, 0, 176, 220);

        // A frame with no slide clears the dirty flag; otherwise countH steps 10 toward zero and
        // bonusTotal counts down, so the slide ends after a fixed number of frames.
        if ((countH == 0) && (bonusTotal == 0)) {
            dirtyFlags[0] = false;
        } else {
            if (countH != 0) {
                countH += countH > 0 ? -10 : 10;
            }

            if (bonusTotal != 0) {
                bonusTotal--;
            }
        }
        // Returns the easing divisor, or 0 when the highlight jumped straight to its target.
        return divisor;
    }

    private static void drawParticles(Graphics imageLine) {
        // Speed as a percentage of speedCap; delta adds one per 20 percent, e.g. speed 60 of cap
        // 100 gives 60 and delta 3, so each live streak loses 4 life per frame.
        final int maxSpeed = (player.speed * 100) / player.speedCap;
        final int delta = maxSpeed / 20;

        for (int i = 0; i < screenRot; i++) {
            if (i < screenDepth) {
                // a negative life marks an unused particle
                if (palIndex[i] >= 0) {
                    // Type 1 always uses column 0; other types step through columns as life falls
                    // from 17.
                    int xId = palBlue[i] == 1 ? 0 : 17 - palIndex[i];

                    sprites[2].drawTile(imageLine, palBlue[i], xId, palRed[i], palGreen[i], palAlpha[i]);
                    palIndex[i] -= delta + 1;

                    // screenMode holds the live streak count and drops by one as each streak
                    // expires.
                    if (palIndex[i] < 0) {
                        screenMode--;
                    }
                }
            }

            // Drops are only drawn while their counter is between 0 and 9; a reset gives a
            // negative counter, so a respawned drop stays hidden until the counter has climbed
            // back to 0.
            if (texPitch[i] >= 0
                    && ((texH[i] <= 1 && texPitch[i] < 10)
                    || (texH[i] > 2 && texPitch[i] < 10))) {
                sprites[3].drawTile(imageLine, texH[i], texPitch[i], texW[i], 0, 0);
            } else {
                texH[i] = random(0, 4);
                texW[i] = random(0, 176);
                texPitch[i] = -random(1, 6);
            }
            texPitch[i]++;
        }

        // Spawn attempts per frame grow with speed through delta * 5.
        int count = limitValue(delta * 5, 1);

        while (count > 0) {
            count--;

            // try a random slot; nothing is spawned if it is still in use
            final int testX = random(0, screenDepth);
            if ((palIndex[testX] < 0 && (screenMode < screenDepth))) {
                palIndex[testX] = 17;

                palRed[testX] = (short) (random(0, 176));
                palGreen[testX] = (short) (random(0, 220));

                // Below 15 percent speed the type is random and no orientation is set; above it
                // the type depends on position: rows 55 to 165 in columns 58 to 118 give 1,
                // elsewhere in that band 3, outside the band 2.
                if (maxSpeed < 15) {
                    palBlue[testX] = (byte) (random(0, 2));
                    palAlpha[testX] = 0;
                } else {
                    if ((palGreen[testX] >= 55) && (palGreen[testX] <= 165)) {
                        if (palRed[testX] >= 58 && palRed[testX] <= 118) {
                            palBlue[testX] = 1;
                        } else {
                            palBlue[testX] = 3;
                        }
                    } else {
                        palBlue[testX] = 2;
                    }
                    palAlpha[testX] = 0;

                    // orientation depends on the screen quadrant
                    if (palRed[testX] < 88 && palGreen[testX] < 97) {
                        palAlpha[testX] = 3;
                    } else if ((palRed[testX] > 88) && (palGreen[testX] < 97)) {
                        palAlpha[testX] = 2;
                    } else if ((palRed[testX] < 88) && (palGreen[testX] > 97)) {
                        palAlpha[testX] = 1;
                    }
                }

                screenMode++;
            }
        }
    }

    /**
     * draws all bubbles with a perspective projection.
     */
    private static void drawBubbles() {
        for (int i = 0; i < screenRot; i++) {
            // texV cycles 0, 1, 2 and only 0 and 1 are drawn, so each bubble is skipped one frame
            // in three.
            if (texV[i] < 2) {
                final short carId = texU[i];

                // palSteps is a 12-bit fraction along the row; a depth at or below 0 skips the
                // bubble, which also keeps the divisions below away from zero.
                int depth = fromFixed(rowHeight[carId] * palSteps[i]) + rowDepth[carId];
                if (depth <= 0) {
                    continue;
                }

                // Perspective projection: the lateral offset times ballDir over depth is added to
                // the screen centre x of 88, and the height is subtracted from baseY.
                final int x = 88
                        + (fromFixed(segmentCurveTerm[carId] * palSteps[i])
                        + palCache[i]
                        + rowX[carId])
                        * ballDir
                        / depth,

                        y = baseY
                                - (fromFixed(segmentHeightDelta[carId] * palSteps[i])
                                + rowY[carId])
                                * ballDir
                                / depth;

                sprites[2].drawTile(fontId, 4, texV[i], x, y, 0);
            }

            texV[i] = (short) ((texV[i] + 1) % 3);
        }
    }

    private static void setupLevel(int testX) {
        // testX % 3 picks one of three sets from GameTables: screenDepth caps live streaks, and
        // screenRot is the number of bubble and drop slots used.
        screenScale = testX % 3;
        screenDepth = GameTables.TIMES[screenScale];
        screenRot = GameTables.RANGES[screenScale];

        for (int i = 0; i < screenRot; i++) {
            texU[i] = 0;

            // rarer types for lower rolls
            final int roll = random(0, 100);
            // Rolls below 2 give 5, below 4 give 4, below 8 give 3, below 12 give 2, below 30 give
            // 1 and the rest keep 0; drawBubbles uses this value as the row index.
            if (roll < 2) {
                texU[i] = 5;
            } else if (roll < 4) {
                texU[i] = 4;
            } else if (roll < 8) {
                texU[i] = 3;
            } else if (roll < 12) {
                texU[i] = 2;
            } else if (roll < 30) {
                texU[i] = 1;
            }

            // Each bubble gets a lateral offset within plus or minus (flagOffset + 300), a
            // position along its row of up to a quarter (1024 of 4096), and a random blink phase.
            palCache[i] = random(-(flagOffset + 300), flagOffset + 300);
            palSteps[i] = random(0, 1024);
            texV[i] = (short) random(0, 3);
        }
    }

    /**
     * puts a new effect into the first free slot of texCoords.
     * slot layout: 0 = remaining frames, 1 = x, 2 = y, 3 = tile
     */
    public
    static void spawnEffect(int ev1) {
        // Takes the first slot with no frames left; when all slots are busy the effect is dropped.
        for (int i = 0; i < texCoords.length; i++) {
            if (texCoords[i][0] == 0) {
                texCoords[i][0] = (short) random(8, 17);
                texCoords[i][1] = (short) random(0, 176);

                // y is 220 minus 55 times (4096 - curveValue) in fixed point: a curve of 4096
                // gives 220 and a curve of 0 gives 165.
                texCoords[i][2] = (short) (220 - fromFixed((4096 - curveValue(random(0, 512))) * 55));
                texCoords[i][3] = (short) (ev1 + random(0, 2));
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
        for (int i = 0; i < texCoords.length; i++) {
            if (texCoords[i][0] > 0) {
                sprites[2].drawTileAt(fontId, texCoords[i][3], texCoords[i][1], texCoords[i][2], 0);
                texCoords[i][0]--;
            }
        }
    }

    private static void initMarkers() {
        // mapPalette must have at least 12 rows, each with room for two values.
        for (int i = 0; i < 12; i++) {
            mapPalette[i][0] = random(0, 2048);
            mapPalette[i][1] = random(0, 50);
        }
    }

    public final static int scaleTime(int time) {
        if (time == 0) {
            return 0;
        }
        // Zero returns early; with hasSettings the factor is 3.6, otherwise 2.237, before the 12
        // fractional bits are dropped, e.g. 40960 with hasSettings gives 147456, which drops to
        // 36.
        return hasSettings ? fromFixed((time * 36) / 10) : fromFixed((time * 2237) / 1000);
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

    private static Image loadImage(int stateId) throws Exception {
        byte[] buffer = loadData(stateId);

        // check stops the load with the message when no data is found; closeData runs only after
        // the image is decoded.
        check(buffer != null, "Data_loadImage::unable to load image data");

        Image result = Image.createImage(buffer, 0, buffer.length);

        closeData();
        return result;

    }

    public static int msToSeconds(int time) {
        // Integer division truncates, e.g. an unscaled 2999 gives 2.
        return unscale(time) / 1000;
    }

    public static int msToKmh(int time) {
        // Multiplies before dividing to keep precision, e.g. an unscaled 100 gives 27.
        return unscale(time) * 10 / 36;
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


    private static void drawTitle() {
        buttons[0].setFrame(0);

        // bonusFlags[0] selects one of four headings centred at x 88; any other value draws
        // nothing.
        switch (bonusFlags[0]) {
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

    private static void drawIcon(int index) {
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
    public static void drawLabelByIndex(int parm, int x, int y) {
        // 1 to 3 map to texts 71 to 73; every other value, including 0 and negatives, uses 74.
        switch (parm) {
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

    private static void drawMessage(int number, int style, int x, int y, int anchor) {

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
        buttons[0].setFrame(0);

        drawLocalizedText(70, 1, x, y, 33);

    }
}
