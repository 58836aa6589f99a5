/*
 * Draws and drives several menu-style screens on a fixed 176 by 220 canvas: a detail page with a
 * portrait, name, time value and a perspective-drawn ring, a selection page with three stat bars,
 * progress bars, status icons and banded backgrounds. All state is static and shared with
 * GameBase, and the selected entry travels through keyStates[1] and bonusFlags[0], which choose
 * the table rows, images and text ids that get drawn. Drawing goes through the graphics handle
 * GameBase.fontId, and every narrowed clipToRect is followed by a reset to the full screen. Cursor
 * motion eases countD/countE toward countF/countG, which snapToPosition or setTarget set and
 * moveTowardTarget advances once per call.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {

    public static final int[] frameOrder = {
        0, 1, 2, 97, 3, 4, 5, 6
    };
    public static final int[] arrowFrames = {
        60, 61, 62
    };
    public static final int[] cellTable = {
        3, 7, 5, 89, 4, 8, 9
    };
    public static final int[] cellIds;
    public static int[] cachedBuffer;
    public static final int[] flagTable;
    /**
     * Per-entry flag: 0 draws the entry in the alternate frames with text 35 and blocks
     * confirmation in drawStatsScreen, while only 1 lets the choice be taken.
     */
    public static int[] babeFlags;
    /**
     * Three stat values per entry, each turned into the pixel width of one bar in drawStatsScreen.
     */
    public static int[][] babeStats;
    /**
     * Compared with 45 and 65 to decide which slot a confirmed choice is written to.
     */
    public static int currentState;
    public static byte curveDamping;
    /**
     * One-shot request consumed by drawStatsScreen, which puts the cursor back on entry 0 and
     * clears the flag.
     */
    public static boolean needsReset;
    /**
     * Frame of the animated status icon, cycling 0 to 3 and advancing every fourth frameCounter
     * tick.
     */
    public static int animFrame2;
    /**
     * Spinner frame beside the name, wrapping at the frame count of tile type 2 of sprites[23].
     */
    public static int animFrame3;
    /**
     * Multiplied by 10 and used as the lerp factor in moveTowardTarget.
     */
    public static int coordDelta;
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
    public static Image badgeImage;
    public static String loadedText;
    public static int[] bonusFlags;
    /**
     * Index 1 selects the entry shown by drawBabeDetails (0 to 8); index 0 receives the entry
     * confirmed in drawStatsScreen.
     */
    public static byte[] keyStates;
    /**
     * countD and countE are the current position and countF and countG the target that
     * moveTowardTarget eases toward.
     */
    public static int countD;
    public static int countE;
    public static int countF;
    public static int countG;
    /**
     * For each entry, three parallel rows of 36 samples: angle offset, radius, and height, read by
     * the ring-drawing methods.
     */
    public static int[][][] frameTable;
    public static boolean hasSettings;
    public static boolean audioOn;
    /**
     * Per-entry value shown through formatTime on the detail page.
     */
    public static int[] babeIds;
    public static int babeSlotA;
    public static int babeSlotB;
    public static int activeLevel;
    public static int bestTime;
    public static int activeSlot;
    public static int cursorIndex;
    public static int pauseTimer;
    public static int countdown;
    public static TileLayer[] sprites;
    /**
     * Filled by copyFrom with the box of tile 12 as x0, y0, x1, y1, so width is [2]-[0] and height
     * [3]-[1].
     */
    public static int[] bounds;
    public static int bestTime2;
    public static int frameIndex;
    public static int bonusPoints;
    public static int auxCounter;
    public static TileLayer[] buttons;
    /**
     * Half of its width is subtracted from the requested x to centre the compact progress bar.
     */
    public static int[] anchorBounds;

    // Projects the 36-point orbit through a tilted perspective and draws it as a thick polyline.
    private static void drawOrbitForSelected(int i, int j, int k, boolean flag) {
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        // Rows are chosen by bonusFlags[0], which is why drawBabeDetails copies its entry there
        // before calling.
        int[][] ai = frameTable[bonusFlags[0]];
        // With flag set, k is split into 0xRRGGBB channels so each segment can be shaded by depth;
        // otherwise k is used unchanged as the color.
        if (flag) {
            k1 = (k & 0xff0000) >> 16;
            l1 = (k & 0xff00) >> 8;
            i2 = k & 0xff;
        }
        // Runs 37 times over 36 samples: j2 = 36 wraps to sample 0, closing the loop, and the
        // first pass only records a start point.
        for (int j2 = 0; j2 <= 36; j2++) {
            int k2 = j2 % 36;
            // trackAngle >> 4 adds a shared rotation to every sample, so the ring turns as
            // trackAngle changes between frames.
            int l2 = (GameBase.trackAngle >> 4) + ai[0][k2];
            // Radius and height shrink to two thirds with truncation, e.g. 300 becomes 200 and 301
            // also becomes 200.
            int i3 = ai[1][k2] * 2 / 3 / 1;
            int j3 = ai[2][k2] * 2 / 3 / 1;
            // The sample is split into a sideways offset k3 and a depth i4 through sin and cos of
            // its angle.
            int k3 = GameBase.fixedMul(i3, GameBase.sinFixed(l2));
            int l3 = j3;
            int i4 = GameBase.fixedMul(i3, GameBase.cosFixed(l2));
            // Tilts the ring by the fixed angle 381 through sin and cos, and j5 is the tilted
            // height divided by the tilted depth.
            int j4 = GameBase.combine(GameBase.fixedMul(l3, GameBase.cosFixed(381)), GameBase.fixedMul(i4, GameBase.sinFixed(381)));
            int k4 = GameBase.fixedMul(j4, GameBase.sinFixed(381));
            int l4 = GameBase.fixedMul(i4, GameBase.cosFixed(381));
            int j5 = GameBase.fixedDivide(k4, l4);
            // k5 falls as depth grows, and scaling both offsets by it gives the perspective shrink
            // before conversion to pixels.
            int k5 = GameBase.fixedDivide(1359872, i4);
            if (i4 == 0) {
                i4 = 2048;
            }
            int l5 = GameBase.scaleFixed(GameBase.fixedMul(k3, 950272), k5);
            int i6 = GameBase.scaleFixed(GameBase.fixedMul(j5, 950272), k5);
            int j6 = i + GameBase.toPixels(l5);
            // Screen y grows downward, so the projected height is subtracted from the centre j
            // while the sideways offset is added to i.
            int k6 = j - GameBase.toPixels(i6);
            if (j2 > 0) {
                if (flag) {
                    // Depth picks a shade factor between 2048 and 4096 through lerp; each channel
                    // is multiplied by it and converted with toPixels, so the brightness of a
                    // segment follows its depth.
                    int l6 = GameBase.scaleFixed(i4, 950272);
                    int j7 = lerp(2048, 4096, l6);
                    GameBase.setRgbColor(GameBase.toPixels(k1 * j7), GameBase.toPixels(l1 * j7), GameBase.toPixels(i2 * j7));
                } else {
                    GameBase.setColorValue(k);
                }
                // Four copies shifted one pixel up, none, down and right thicken each segment to
                // roughly three pixels.
                drawClippedLine(l, i1 - 1, j6, k6 - 1);
                drawClippedLine(l, i1, j6, k6);
                drawClippedLine(l, i1 + 1, j6, k6 + 1);
                drawClippedLine(l + 1, i1, j6 + 1, k6);
            }
            // The end point becomes the start of the next segment.
            l = j6;
            i1 = k6;
        }
    }

    /**
     * Same tilted, perspective ring as drawOrbitForSelected, but samples come from
     * frameTable[activeSlot]; the extra / 1 changes nothing, so equal inputs give equal points.
     */
    private static void drawOrbitForCurrent(int i, int j, int k, boolean flag) {
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        int[][] ai = frameTable[activeSlot];
        if (flag) {
            k1 = (k & 0xff0000) >> 16;
            l1 = (k & 0xff00) >> 8;
            i2 = k & 0xff;
        }
        for (int j2 = 0; j2 <= 36; j2++) {
            int k2 = j2 % 36;
            int l2 = (GameBase.trackAngle >> 4) + ai[0][k2];
            int i3 = ai[1][k2] / 1 * 2 / 3;
            int j3 = ai[2][k2] / 1 * 2 / 3;
            int k3 = GameBase.fixedMul(i3, GameBase.sinFixed(l2));
            int l3 = j3;
            int i4 = GameBase.fixedMul(i3, GameBase.cosFixed(l2));
            int j4 = GameBase.combine(GameBase.fixedMul(l3, GameBase.cosFixed(381)), GameBase.fixedMul(i4, GameBase.sinFixed(381)));
            int k4 = GameBase.fixedMul(j4, GameBase.sinFixed(381));
            int l4 = GameBase.fixedMul(i4, GameBase.cosFixed(381));
            int j5 = GameBase.fixedDivide(k4, l4);
            int k5 = GameBase.fixedDivide(1359872, i4);
            if (i4 == 0) {
                i4 = 2048;
            }
            int l5 = GameBase.scaleFixed(GameBase.fixedMul(k3, 950272), k5);
            int i6 = GameBase.scaleFixed(GameBase.fixedMul(j5, 950272), k5);
            int j6 = i + GameBase.toPixels(l5);
            int k6 = j - GameBase.toPixels(i6);
            if (j2 > 0) {
                if (flag) {
                    int l6 = GameBase.scaleFixed(i4, 950272);
                    int j7 = lerp(2048, 4096, l6);
                    GameBase.setRgbColor(GameBase.toPixels(k1 * j7), GameBase.toPixels(l1 * j7), GameBase.toPixels(i2 * j7));
                } else {
                    GameBase.setColorValue(k);
                }
                drawClippedLine(l, i1 - 1, j6, k6 - 1);
                drawClippedLine(l, i1, j6, k6);
                drawClippedLine(l, i1 + 1, j6, k6 + 1);
                drawClippedLine(l + 1, i1, j6 + 1, k6);
            }
            l = j6;
            i1 = k6;
        }
    }

    /**
     * Clears the whole screen with color value 0 through setColorValue, then draws the header on
     * top.
     */
    private static void resetScreen() {
        GameBase.setColorValue(0);
        fillClipped(0, 0, 176, 220);
        drawHeader();
    }

    /**
     * Sets frame 1 on buttons[1] before drawing text id i at (18, 20); the last argument 20
     * matches the MIDP top-left anchor sum, as 24 matches top-right and 17 top-centre elsewhere.
     */
    private static void drawTitle(int i) {
        buttons[1].setFrame(1);
        drawLocalizedText(i, 1, 1, 18, 20);
    }

    /**
     * Always passes true, so the icon from bit 2 is animated.
     */
    private static void drawStatusLine(int i) {
        drawStatusIcons(i, true);
    }

    /**
     * Bit 2 draws tile 0 of sprites[12], animated through four frames when flag is true and static
     * otherwise; bit 1 adds tile 2. For example, i = 3 draws both and i = 1 draws only tile 2.
     */
    private static void drawStatusIcons(int i, boolean flag) {
        if ((i & 2) == 2) {
            if (flag) {
                if (GameBase.frameCounter % 4 == 0) {
                    animFrame2 = (animFrame2 + 1) % 4;
                }
                sprites[12].drawTile(GameBase.fontId, 0, animFrame2, 0, 0, 0);
            } else {
                sprites[12].drawTileFlipped(GameBase.fontId, 0, 0, 0);
            }
        }
        if ((i & 1) == 1) {
            sprites[12].drawTileFlipped(GameBase.fontId, 2, 0, 0);
        }
    }

    /**
     * Each bit selects a band of badgeImage strips at a 14 pixel pitch, e.g. bit 8 draws 5 strips
     * at y 159, 173, 187, 201 and 215; bit 0x200 stacks 16 strips from y 0, and bit 0x80 fills the
     * area starting at y 93 in white.
     */
    private static void drawMenuItems(int i) {
        if ((i & 4) != 0) {
            drawRow(37, 4);
        }
        if ((i & 1) != 0) {
            drawRow(37, 11);
        }
        if ((i & 2) != 0) {
            drawRow(37, 13);
        }
        if ((i & 0x100) != 0) {
            drawRow(62, 7);
        }
        if ((i & 8) != 0) {
            drawRow(159, 5);
        }
        if ((i & 0x10) != 0) {
            drawRow(171, 3);
        }
        if ((i & 0x20) != 0) {
            drawRow(187, 2);
        }
        if ((i & 0x40) != 0) {
            drawRow(206, 1);
        }
        if ((i & 0x200) != 0) {
            drawRow(0, 16);
        }
        if ((i & 0x80) != 0) {
            GameBase.fontId.setColor(0xffffff);
            fillClipped(0, 93, 176, 140);
        }
    }

    /**
     * Stacks j copies from y = i at x 0; with j of 0 or less nothing is drawn.
     */
    private static void drawRow(int i, int j) {
        for (int k = 0; k < j; k++) {
            drawImageAt(badgeImage, 0, i + k * 14, 20);
        }

    }

    /**
     * Setting position and target together makes the next moveTowardTarget return false straight
     * away.
     */
    private static void snapToPosition(int i, int j) {
        countF = i;
        countD = i;
        countG = j;
        countE = j;
    }

    /**
     * Only the target moves, so the visible position glides there over later moveTowardTarget
     * calls.
     */
    private static void setTarget(int i, int j) {
        countF = i;
        countG = j;
    }

    /**
     * Each axis is eased with lerp and then nudged one more unit toward the target, so it still
     * arrives when the lerp step rounds to zero. The nudge only runs while the values differ, so
     * an exact hit is left alone. Returns true while either axis changed this call.
     */
    private static boolean moveTowardTarget() {
        boolean flag = false;
        if (countD != countF) {
            countD = lerp(countD, countF, coordDelta * 10);
            if (countD > countF) {
                countD--;
            } else if (countD < countF) {
                countD++;
            }
            flag = true;
        }
        if (countE != countG) {
            countE = lerp(countE, countG, coordDelta * 10);
            if (countE > countG) {
                countE--;
            } else if (countE < countG) {
                countE++;
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Keys 5 or 18 flip audioOn when i is 0, stopping sound as it turns off, or flip hasSettings
     * when i is 1; any other i does nothing. Returns whether a flip happened.
     */
    private static boolean handleToggle(int i) throws Exception {
        boolean flag = false;
        if (i == 0) {
            if (GameBase.isKeyHeld(5) || GameBase.isKeyHeld(18)) {
                audioOn = !audioOn;
                if (!audioOn) {
                    stopSound();
                }
                flag = true;
            }
        } else if (i == 1 && (GameBase.isKeyHeld(5) || GameBase.isKeyHeld(18))) {
            hasSettings = !hasSettings;
            flag = true;
        }
        return flag;
    }

    private static void clearBlack() {
        GameBase.fontId.setColor(0);
        fillClipped(0, 0, 176, 220);
    }

    /**
     * drawBabeDetails clears the screen again itself, so this clear is repeated.
     */
    private static void redrawBabe() {
        GameBase.fontId.setColor(0);
        fillClipped(0, 0, 176, 220);
        drawBabeDetails();
    }

    private static void drawBabeDetails() {
        GameBase.fontId.setColor(0);
        fillClipped(0, 0, 176, 220);
        drawTopBar();
        drawButtonAt(88, 56);
        drawButtonAt(88, 141);
        drawBackground(62);
        // keyStates[1] from 0 to 8 picks the portrait loaded from resource /7; other values load
        // and draw no portrait. A failed load is logged and the draw still runs with whatever the
        // field held before.
        switch (keyStates[1]) {
            case 0: // '\0'
                try {
                    GameBase.beginLoad("/7");
                    babePhoto0 = loadImage(27);
                    GameBase.endLoad();
                } catch (Exception exception) {
                    GameBase.logError((new StringBuffer()).append("Can't load babe picture").append(exception).toString());
                }
                // Entries 0, 5, 7 and 8 put the portrait at the left edge with anchor 20; the rest
                // put it at x 176 with anchor 24.
                drawImageAt(babePhoto0, 0, 62, 20);
                break;

            case 1: // '\001'
                try {
                    GameBase.beginLoad("/7");
                    babePhoto1 = loadImage(34);
                    GameBase.endLoad();
                } catch (Exception exception1) {
                    GameBase.logError((new StringBuffer()).append("Can't load babe picture").append(exception1).toString());
                }
                drawImageAt(babePhoto1, 176, 62, 24);
                break;

            case 2: // '\002'
                try {
                    GameBase.beginLoad("/7");
                    arrowImage = loadImage(31);
                    GameBase.endLoad();
                } catch (Exception exception2) {
                    GameBase.logError((new StringBuffer()).append("Can't load babe picture").append(exception2).toString());
                }
                drawImageAt(arrowImage, 176, 62, 24);
                break;

            case 3: // '\003'
                try {
                    GameBase.beginLoad("/7");
                    babePhoto3 = loadImage(32);
                    GameBase.endLoad();
                } catch (Exception exception3) {
                    GameBase.logError((new StringBuffer()).append("Can't load babe picture").append(exception3).toString());
                }
                drawImageAt(babePhoto3, 176, 62, 24);
                break;

            case 4: // '\004'
                try {
                    GameBase.beginLoad("/7");
                    babePhoto4 = loadImage(30);
                    GameBase.endLoad();
                } catch (Exception exception4) {
                    GameBase.logError((new StringBuffer()).append("Can't load babe picture").append(exception4).toString());
                }
                drawImageAt(babePhoto4, 176, 62, 24);
                break;

            case 5: // '\005'
                try {
                    GameBase.beginLoad("/7");
                    babePhoto5 = loadImage(26);
                    GameBase.endLoad();
                } catch (Exception exception5) {
                    GameBase.logError((new StringBuffer()).append("Can't load babe picture").append(exception5).toString());
                }
                drawImageAt(babePhoto5, 0, 62, 20);
                break;

            case 6: // '\006'
                try {
                    GameBase.beginLoad("/7");
                    arrowImage2 = loadImage(28);
                    GameBase.endLoad();
                } catch (Exception exception6) {
                    GameBase.logError((new StringBuffer()).append("Can't load babe picture").append(exception6).toString());
                }
                drawImageAt(arrowImage2, 176, 62, 24);
                break;

            case 7: // '\007'
                try {
                    GameBase.beginLoad("/7");
                    babePhoto7 = loadImage(33);
                    GameBase.endLoad();
                } catch (Exception exception7) {
                    GameBase.logError((new StringBuffer()).append("Can't load babe picture").append(exception7).toString());
                }
                drawImageAt(babePhoto7, 0, 62, 20);
                break;

            case 8: // '\b'
                try {
                    GameBase.beginLoad("/7");
                    babePhoto8 = loadImage(29);
                    GameBase.endLoad();
                } catch (Exception exception8) {
                    GameBase.logError((new StringBuffer()).append("Can't load babe picture").append(exception8).toString());
                }
                drawImageAt(babePhoto8, 0, 62, 20);
                break;
        }
        buttons[1].setFrame(1);
        try {
            // When curveDamping is 0, /TEXT is loaded with argument 2 just for text id 4, then
            // reloaded with 0 for the rest of the page; load failures are ignored and drawing goes
            // on.
            if (curveDamping == 0) {
                GameBase.loadResource("/TEXT", 2);
            }
        } catch (Exception exception9) {
        }
        drawLocalizedText(4, 1, 33, 188, 20);
        try {
            GameBase.loadResource("/TEXT", 0);
        } catch (Exception exception10) {
        }
        // The title id is 26 plus the entry, e.g. entry 3 draws id 29.
        switch (keyStates[1]) {
            case 0: // '\0'
                buttons[1].setFrame(0);
                drawTitle(26);
                break;

            case 1: // '\001'
                buttons[1].setFrame(0);
                drawTitle(27);
                break;

            case 2: // '\002'
                buttons[1].setFrame(0);
                drawTitle(28);
                break;

            case 3: // '\003'
                buttons[1].setFrame(0);
                drawTitle(29);
                break;

            case 4: // '\004'
                buttons[1].setFrame(0);
                drawTitle(30);
                break;

            case 5: // '\005'
                buttons[1].setFrame(0);
                drawTitle(31);
                break;

            case 6: // '\006'
                buttons[1].setFrame(0);
                drawTitle(32);
                break;

            case 7: // '\007'
                buttons[1].setFrame(0);
                drawTitle(33);
                break;

            case 8: // '\b'
                buttons[1].setFrame(0);
                drawTitle(34);
                break;
        }
        buttons[1].setFrame(1);
        int i = 0xffffff;
        // The tile index matches the entry, but label ids 119 to 127 do not follow entry order
        // (entry 1 uses 120, entry 2 uses 125). Left-portrait entries put the text in the right
        // column at x 136, the rest at x 18.
        switch (keyStates[1]) {
            case 0: // '\0'
                sprites[27].drawTileFlipped(GameBase.fontId, 0, 119, 65);
                drawLocalizedText(119, 1, 136, 155, 24);
                drawText(formatTime(babeIds[0]), 1, 136, 135, 24);
                break;

            case 1: // '\001'
                sprites[27].drawTileFlipped(GameBase.fontId, 1, 39, 70);
                drawLocalizedText(120, 1, 18, 155, 20);
                drawText(formatTime(babeIds[1]), 1, 18, 135, 20);
                break;

            case 2: // '\002'
                sprites[27].drawTileFlipped(GameBase.fontId, 2, 29, 65);
                drawLocalizedText(125, 1, 18, 155, 20);
                drawText(formatTime(babeIds[2]), 1, 18, 135, 20);
                break;

            case 3: // '\003'
                sprites[27].drawTileFlipped(GameBase.fontId, 3, 29, 70);
                drawLocalizedText(122, 1, 18, 155, 20);
                drawText(formatTime(babeIds[3]), 1, 18, 135, 20);
                break;

            case 4: // '\004'
                sprites[27].drawTileFlipped(GameBase.fontId, 4, 29, 65);
                drawLocalizedText(127, 1, 18, 155, 20);
                drawText(formatTime(babeIds[4]), 1, 18, 135, 20);
                break;

            case 5: // '\005'
                sprites[27].drawTileFlipped(GameBase.fontId, 5, 119, 65);
                drawLocalizedText(123, 1, 136, 155, 24);
                drawText(formatTime(babeIds[5]), 1, 136, 135, 24);
                break;

            case 6: // '\006'
                sprites[27].drawTileFlipped(GameBase.fontId, 6, 14, 65);
                drawLocalizedText(126, 1, 18, 155, 20);
                drawText(formatTime(babeIds[6]), 1, 18, 135, 20);
                break;

            case 7: // '\007'
                sprites[27].drawTileFlipped(GameBase.fontId, 7, 119, 65);
                drawLocalizedText(124, 1, 136, 155, 24);
                drawText(formatTime(babeIds[7]), 1, 136, 135, 24);
                break;

            case 8: // '\b'
                sprites[27].drawTileFlipped(GameBase.fontId, 8, 119, 65);
                drawLocalizedText(121, 1, 136, 155, 24);
                drawText(formatTime(babeIds[8]), 1, 136, 135, 24);
                break;
        }
        // drawOrbitForSelected reads frameTable through bonusFlags[0], so without this copy the
        // ring of an earlier selection would be drawn.
        bonusFlags[0] = keyStates[1];
        // Entries with the portrait on the right get the ring centred near x 38, the others near x
        // 128, and the labels 100 and 99 sit on the same side.
        if (keyStates[1] == 4 || keyStates[1] == 6 || keyStates[1] == 3 || keyStates[1] == 1 || keyStates[1] == 2) {
            // Three passes: a dark copy one pixel right and lower as a shadow, a depth-shaded
            // white copy, then plain white (i) two pixels higher on top.
            drawOrbitForSelected(39, 100, 0x303030, false);
            drawOrbitForSelected(38, 94, 0xffffff, true);
            drawOrbitForSelected(38, 92, i, false);
            buttons[1].setFrame(0);
            drawLocalizedText(100, 1, 10, 145, 20);
            drawLocalizedText(99, 1, 10, 125, 20);
        } else {
            drawOrbitForSelected(129, 100, 0x303030, false);
            drawOrbitForSelected(128, 94, 0xffffff, true);
            drawOrbitForSelected(128, 92, i, false);
            buttons[1].setFrame(0);
            drawLocalizedText(100, 1, 172, 145, 24);
            drawLocalizedText(99, 1, 172, 125, 24);
        }
    }

    /**
     * k over l sets the filled fraction, e.g. k = 3, l = 4 and a 120 pixel tile give a 90 pixel
     * fill; when k is 0 or less only the frame is handled, and l is divided by only when k is
     * above 0.
     */
    private static void drawProgressBar(int i, int j, int k, int l, boolean flag) {
        TileLayer tilemanager = sprites[23];
        if (flag) {
            buttons[0].setFrame(1);
            drawText(loadedText, 0, 30, 190, 0);
            buttons[0].setFrame(0);
            // Must run before the width and height are read, since those come from the box it
            // writes into bounds.
            tilemanager.copyFrom(bounds, 12, 0, 0, 0);
            int i1 = bounds[2] - bounds[0];
            int j1 = bounds[3] - bounds[1];
            // Shift binds looser than minus, so this is (176 - width) / 2, centring the tile on
            // the screen.
            int k1 = 176 - i1 >> 1;
            GameBase.fontId.setColor(0);
            fillClipped(bounds[0], bounds[1], i1, j1);
            if (k > 0) {
                int l1 = k * i1 / l;
                // Clipping to the filled width shows only part of tile 12; the full-screen clip is
                // restored right after so later drawing is not cut.
                clipToRect(bounds[0] + k1, bounds[1] + j, l1, j1);
                tilemanager.drawTileAt(GameBase.fontId, 12, k1, j, 0);
                clipToRect(0, 0, 176, 220);
            }
        } else {
            // Centres on i using half of anchorBounds' width, and the bar is drawn one pixel
            // higher than j.
            int j2 = i - (anchorBounds[2] - anchorBounds[0]) / 2;
            j--;
            tilemanager.copyFrom(bounds, 12, 0, 0, 0);
            int l2 = bounds[2] - bounds[0];
            int k3 = bounds[3] - bounds[1];
            if (k > 0) {
                int k2 = k * l2 / l;
                clipToRect(bounds[0] + j2, bounds[1] + j, k2, k3);
                tilemanager.drawTileAt(GameBase.fontId, 12, j2 + 10, j, 0);
                clipToRect(0, 0, 176, 220);
            }
        }
    }

    private static void drawStatsScreen() {
        // Puts the cursor on entry 0 the first time after needsReset is raised.
        if (needsReset) {
            bonusFlags[0] = 0;
            needsReset = false;
        }
        // A confirmation is acted on only for entries whose flag is 1; the choice goes to
        // keyStates[0] and, for state 45 or 65, into babeSlotB or babeSlotA before navigating on.
        if (handleMenuKeys(0, 14, false, true)
                && babeFlags[bonusFlags[0]] == 1) {
            keyStates[0] = (byte) bonusFlags[0];
            if (currentState == 45) {
                babeSlotB = bonusFlags[0];
            } else if (currentState == 65) {
                babeSlotA = bonusFlags[0];
            }
            navigateState(0, true);
        }
        // Key 19 returns to the previous state.
        if (GameBase.wasKeyPressed(19)) {
            goBackState();
        }
        GameBase.fontId.setColor(0);
        fillClipped(0, 0, 176, 220);
        drawBackground(42);
        drawTopBar();
        drawTitle(92);
        // Entries with flag 0 show only tile 2; the others also get the animated icon.
        if (babeFlags[bonusFlags[0]] == 0) {
            drawStatusLine(1);
        } else {
            drawStatusLine(3);
        }
        TileLayer tilemanager = sprites[23];
        sprites[25].setFrame(babeFlags[bonusFlags[0]] == 0 ? 1 : 0);
        // BabeData.values holds 18 ints per entry: offset 0 is the name text id and offsets 13,
        // 14, 15 and 17 give tiles and a frame, e.g. entry 2 reads its name from values[36].
        sprites[25].drawTileFlipped(GameBase.fontId, BabeData.values[bonusFlags[0] * 18 + 17], 59, 40);
        sprites[26].setFrame(babeFlags[bonusFlags[0]] == 0 ? 1 : 0);
        sprites[26].drawTileFlipped(GameBase.fontId, BabeData.values[bonusFlags[0] * 18 + 15], 78, 48);
        sprites[24].setFrame(babeFlags[bonusFlags[0]] == 0 ? 1 : BabeData.values[bonusFlags[0] * 18 + 14]);
        sprites[24].drawTileFlipped(GameBase.fontId, BabeData.values[bonusFlags[0] * 18 + 13], 59, 40);
        drawButtonAt(88, 106);
        if (babeFlags[bonusFlags[0]] == 0) {
            buttons[1].setFrame(2);
        } else {
            buttons[1].setFrame(0);
        }
        drawLocalizedText(BabeData.values[bonusFlags[0] * 18 + 0], 1, 88, 114, 17);
        int i = sprites[23].getTileType(2);
        if (GameBase.frameCounter % 4 == 0) {
            animFrame3 = (animFrame3 + 1) % i;
        }
        buttons[1].setFrame(0);
        // The name width places two spinners 21 pixels beyond its ends, e.g. width 60 gives x 37
        // and 139, the right one mirrored by its last argument 1.
        int j = measureText(GameBase.stringFor(BabeData.values[bonusFlags[0] * 18 + 0]), 1);
        int k = 88 - j / 2;
        int l = k - 21;
        int i1 = 88 + j / 2;
        int j1 = i1 + 21;
        tilemanager.drawTile(GameBase.fontId, 2, animFrame3, l, 114, 0);
        tilemanager.drawTile(GameBase.fontId, 2, animFrame3, j1, 114, 1);
        // Leaves the sprite frames matching the entry's flag: all alternate frames when it is 0,
        // the entry's own frame otherwise.
        if (babeFlags[bonusFlags[0]] == 0) {
            sprites[24].setFrame(1);
            sprites[26].setFrame(1);
            sprites[25].setFrame(1);
            buttons[1].setFrame(1);
            drawLocalizedText(35, 1, 88, 95, 17);
        } else {
            sprites[24].setFrame(BabeData.values[bonusFlags[0] * 18 + 14]);
            sprites[25].setFrame(0);
            sprites[26].setFrame(0);
        }
        buttons[1].setFrame(0);
        drawLocalizedText(21, 1, 30, 137, 20);
        drawLocalizedText(22, 1, 30, 159, 20);
        drawLocalizedText(23, 1, 30, 185, 20);
        buttons[1].setFrame(0);
        // Bar width is toPixels(scaleFixed(fixedMul(tableValue(82), stat), tableValue(7))) times
        // 7, so it always grows in 7 pixel steps.
        int k1 = 7;
        int l1 = GameBase.fixedMul(GameBase.tableValue(82), babeStats[bonusFlags[0]][0]);
        int i2 = GameBase.toPixels(GameBase.scaleFixed(l1, GameBase.tableValue(7)));
        int j2 = i2 * k1;
        // Each bar resets the clip, draws the empty tile 9 at full size, then clips to the width
        // and draws the filled tile 8 over it.
        clipToRect(0, 0, 176, 220);
        tilemanager.drawTileFlipped(GameBase.fontId, 9, 30, 146);
        clipToRect(30, 146, j2, 11);
        tilemanager.drawTileFlipped(GameBase.fontId, 8, 30, 146);
        l1 = GameBase.fixedMul(GameBase.tableValue(82), babeStats[bonusFlags[0]][1]);
        i2 = GameBase.toPixels(GameBase.scaleFixed(l1, GameBase.tableValue(7)));
        j2 = i2 * k1;
        clipToRect(0, 0, 176, 220);
        tilemanager.drawTileFlipped(GameBase.fontId, 9, 30, 170);
        clipToRect(30, 170, j2, 11);
        tilemanager.drawTileFlipped(GameBase.fontId, 8, 30, 170);
        l1 = GameBase.fixedMul(GameBase.tableValue(82), babeStats[bonusFlags[0]][2]);
        i2 = GameBase.toPixels(GameBase.scaleFixed(l1, GameBase.tableValue(7)));
        j2 = i2 * k1;
        clipToRect(0, 0, 176, 220);
        tilemanager.drawTileFlipped(GameBase.fontId, 9, 30, 196);
        clipToRect(30, 196, j2, 11);
        tilemanager.drawTileFlipped(GameBase.fontId, 8, 30, 196);
        clipToRect(0, 0, 176, 220);
        // Runs after every part of the page is drawn so the whole frame updates at once.
        GameBase.redraw();
    }
}
