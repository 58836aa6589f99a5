/*
 * Draws and drives menu screens on a 176 by 220 display: a nine-entry selection screen, a
 * three-page info screen with a leaderboard, and a reusable two-item option menu. Helpers tile
 * images, draw mirrored button and panel halves, and lay out rows of texts. Each screen method
 * runs once per frame: it consumes the one-shot needsReset flag to zero its entry in
 * selectedIndex, reads keys through handleMenuKeys, isKeyPressed and isKeyHeld, then repaints the
 * screen. Screens share static state rather than parameters, chiefly selectedIndex, animFrame3,
 * nameCursor, activeSlot and keyStates[1]. A confirm fills keyStates[1] from column 2 of the
 * four-int-wide rows of GameData.carTable before requestState(11, 23).
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {

    public static final int[] choiceIds = {115, 0, 1, 2};

    /**
     * Holds the id 97 at index 3, the one value that drawIconRow marks with the highlighted frame
     * and the blinking tile.
     */
    public static final int[] frameOrder = {0, 1, 2, 97, 3, 4, 5, 6};

    /**
     * Text ids of the three pages of updateOptionsScreen, indexed by selectedIndex[0]; its length
     * of 3 is the item count passed to handleMenuKeys there.
     */
    public static final int[] arrowFrames = {60, 61, 62};

    public static final int[] cellTable = {3, 7, 5, 89, 4, 8, 9};

    public static final int[] rowCounts;

    public static final int[] colCounts;

    public static final int[] cellIds;

    public static final int[][] levelData;

    public static final int[] flagTable;

    /**
     * Indexed by the stage selection: 1 lets a confirm start the entry, 0 draws the banner, the
     * other status line and the alternate orbit color instead.
     */
    public static int[] carIds;

    /**
     * When set, entries with id 97 in drawIconRow show a tile for 10 of every 20 frames.
     */
    public static boolean blinkOn;

    public static int currentState;

    public static int hudCount;

    /**
     * One-shot flag: the first screen method to run after it is set zeroes its selection slot and
     * clears it, so the reset happens on one frame only.
     */
    public static boolean needsReset;

    public static boolean forceRedraw;

    public static long frameCount;

    /**
     * Frame of the animated arrows beside page titles, shared by both screens; it steps every 4th
     * frame and wraps at the tile count of sprite 23, tile 2.
     */
    public static int animFrame3;

    public static Image buttonImage;

    public static Image imgTitle;

    public static Image backgroundImage2;

    public static Image tileImage;

    public static Image bannerImage;

    public static Image arrowImage;

    public static Image panelImage;

    public static Image buttonImage2;

    public static Image iconImage;

    public static Image badgeImage;

    /**
     * One selection index per menu slot; slot 0 serves the stage select and the info pages, and
     * drawOptionMenu takes its slot as a parameter.
     */
    public static int[] selectedIndex;

    public static int tickScale;

    /**
     * Index 1 receives the byte from column 2 of the chosen GameData.carTable row just before
     * requestState(11, 23).
     */
    public static byte[] keyStates;

    /**
     * Output of drawTextRow: the total row width including the 5-pixel gaps.
     */
    public static int posX;

    /**
     * Output of layoutTextRow: the per-item scroll step, left at 0 when the row fits.
     */
    public static int posY;

    /**
     * Output of layoutTextRow: the x where the row starts.
     */
    public static int scrollOffset2;

    public static int mode;

    public static int lastChoice;

    /**
     * Reused every frame to build the "N/14" progress text, so no new buffer is allocated per
     * frame.
     */
    public static StringBuffer messageBuffer;

    public static int countD;

    public static int countE;

    public static boolean hasSettings;

    /**
     * Indexed by the same 0..8 slot as carTable rows; each value is drawn through formatTime
     * beside the entry's name.
     */
    public static int[] babeIds;

    /**
     * Score per player, ranked by sortedIndices for the leaderboard; a zero in index 0 makes page
     * 0 of updateOptionsScreen skip itself.
     */
    public static int[] levelCleared;

    public static int[] rankLevels;

    /**
     * When null, the leaderboard page shows a fixed list of 14 texts with zero scores instead of
     * ranked players.
     */
    public static String[] playerNames;

    /**
     * Set elsewhere; the info pages read it once, call Entity.resetStandings and clear it,
     * otherwise they refresh activeSlot every frame.
     */
    public static boolean dataLoaded;

    public static int activeLevel;

    /**
     * Row of GameData.carTable (0..8) shown on pages 1 and 2 and used for keyStates[1] on confirm.
     */
    public static int activeSlot;

    public static int cursorIndex;

    public static Sprite[] sprites;

    public static int bufferHeight;

    public static Sprite[] buttons;

    public static int bonusCount;

    public static int mapOffset;

    public static int lastIndex;

    public static int cursorRow;

    public static Entity player;

    public static int currentLevel;

    public static int selectedUnit;

    /**
     * Tile index into sprites[27] for the portrait; each screen sets it equal to the selection or
     * slot, and it keeps its old value for any index outside 0..8.
     */
    public static int nameCursor;

    public static int currentClip;

    public static boolean initialized;

    
    /**
     * Runs one frame of a nine-entry selection: confirm accepts only entries whose carIds value is
     * 1, key 19 goes back, and a selection change restarts the entry's sound.
     */
    private static void drawStageSelect() throws Exception { 
        if (needsReset) { 
            selectedIndex[0] = 0; 
            needsReset = false; 
        } 
        if (handleMenuKeys(0, 9, false, true)) {
            // A confirm on an entry whose carIds value is 0 starts nothing and the frame is simply
            // drawn.
            if (carIds[selectedIndex[0]] == 1) {
                keyStates[1] = (byte) GameData.carTable[selectedIndex[0] * 4 + 2];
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
        fontId.setColor(0);
        fillClipped(0, 0, 176, 220);
        drawBackground(42);
        drawTopBar();
        drawTitle(24);
        if (carIds[selectedIndex[0]] == 0) {
            drawStatusLine(1);
        } else {
            drawStatusLine(3);
        } 
        int switchYChangeColor = 16777215;
        drawButtonAt(88, yChangeLevel);
        drawButtonAt(88, yChangeOpponents);
        buttons[1].setFrame(0);
        int widthText;
        int carNumber;
        // Column 0 of the row is the text id of the entry's name, drawn centred at the top.
        int levelEntry = GameData.carTable[selectedIndex[0] * 4 + 0];
        drawLocalizedText(levelEntry, 1, 88, 45, 17);
        int i = sprites[23].getTileType(2);
        if (frame % 4 == 0) { 
            animFrame3 = (animFrame3 + 1) % i; 
        } 
        // Arrows sit 15 pixels outside the text edges: a text 40 wide puts the left arrow at 88 -
        // 20 - 15 = 53 and the right one at 123.
        widthText = measureText(getText(levelEntry), 1);
        carNumber = 88 - widthText / 2 - 15;
        int left = 88 + widthText / 2 + 15;
        sprites[23].drawTile(fontId, 2, animFrame3, carNumber, 45, 0);
        sprites[23].drawTile(fontId, 2, animFrame3, left, 45, 1); 
        setFillStyle(0);
        fillClipped(0, 157, 176, 34);
        buttons[1].setFrame(1);
        // Maps the selection to a car frame, a name text and its babeIds value; the frame and text
        // ids do not follow the selection order, so the table must be edited case by case.
        switch (selectedIndex[0]) { 
        case 0: nameCursor = 0;
            drawCarFrame(0, 0, 155);
            drawLocalizedText(119, 1, 171, 140, 24);
            drawText(formatTime(babeIds[0]), 1, 171, 125, 24);
            break; 
        case 1: nameCursor = 1;
            drawCarFrame(3, 0, 155);
            drawLocalizedText(120, 1, 171, 140, 24);
            drawText(formatTime(babeIds[1]), 1, 171, 125, 24);
            break; 
        case 2: nameCursor = 2;
            drawCarFrame(2, 0, 155);
            drawLocalizedText(125, 1, 171, 140, 24);
            drawText(formatTime(babeIds[2]), 1, 171, 125, 24);
            break; 
        case 3: nameCursor = 3;
            drawCarFrame(5, 0, 155);
            drawLocalizedText(122, 1, 171, 140, 24);
            drawText(formatTime(babeIds[3]), 1, 171, 125, 24);
            break; 
        case 4: nameCursor = 4;
            drawCarFrame(1, 0, 155);
            drawLocalizedText(127, 1, 171, 140, 24);
            drawText(formatTime(babeIds[4]), 1, 171, 125, 24);
            break; 
        case 5: nameCursor = 5;
            drawCarFrame(4, 0, 155);
            drawLocalizedText(123, 1, 171, 140, 24);
            drawText(formatTime(babeIds[5]), 1, 171, 125, 24);
            break; 
        case 6: nameCursor = 6;
            drawCarFrame(7, 0, 155);
            drawLocalizedText(126, 1, 171, 140, 24);
            drawText(formatTime(babeIds[6]), 1, 171, 125, 24);
            break; 
        case 7: nameCursor = 7;
            drawCarFrame(8, 0, 155);
            drawLocalizedText(124, 1, 171, 140, 24);
            drawText(formatTime(babeIds[7]), 1, 171, 125, 24);
            break; 
        case 8: nameCursor = 8;
            drawCarFrame(6, 0, 155);
            drawLocalizedText(121, 1, 171, 140, 24);
            drawText(formatTime(babeIds[8]), 1, 171, 125, 24);
            break; 
        default: break;
        } 
        // Centres the portrait by its own tile width: a tile 60 wide is drawn from x 58.
        sprites[27].drawTileFlipped(fontId, nameCursor, 88 - sprites[27].getTileWidth(nameCursor) / 2, 65);
        buttons[1].setFrame(0);
        drawLocalizedText(99, 1, 5, 125, 20);
        drawLocalizedText(100, 1, 5, 140, 20);
        // Entries whose carIds value is 0 draw the banner, another text and a different color for
        // the last orbit pass.
        if (carIds[selectedIndex[0]] == 0) {
            switchYChangeColor = 9803157;
            buttons[1].setFrame(1);
            drawBannerAt(0, 226);
            drawLocalizedText(35, 1, 88, 175, 17);
        } 
        // Draws the orbit three times: an offset pass in the darker color one pixel right and
        // lower, then the flagged pass, then the top pass whose color depends on carIds.
        drawOrbitForSelected(89, 90, 3158064, false);
        drawOrbitForSelected(88, 84, 16777215, true);
        drawOrbitForSelected(88, 82, switchYChangeColor, false);
        flush();
    } 

    
    /**
     * Runs one frame of a two-item menu stored in selectedIndex[count]; returns true on key 19
     * held (with the selection forced back to 0) or when handleMenuKeys reports a confirm.
     */
    private static boolean drawOptionMenu
        (int count, int defaultItem, int item2, int item1, boolean transition) {
        if (needsReset) {
            selectedIndex[count] = 0;
            needsReset = false;
            // The cursor starts at y 121, or 113 while currentState is 15, and then glides toward
            // its target each frame.
            int cY = 121;

            if (currentState == 15) {
                cY = 113;
            }

            snapToPosition(88, cY);

            if (transition) {
                drawItems(512);
            }
        } // Reset menu selected item
        
        if (currentClip == 11) {
            stopSound();
        }

        setFillStyle(0);
        fillClipped(0, 39, 176, 153);
        buttons[1].setFrame(0);
        drawTextAlt(getText(defaultItem), 1, 88, 49, 17);
        // Panel position comes from countD and countE, raised by 8 pixels.
        drawPanelAt(countD, countE - 8);

        // draw options menu
        if (selectedIndex[count] == 0) {
            buttons[1].setFrame(1);
        } else {
            buttons[1].setFrame(0);
        } 
        drawLocalizedText(item1, 1, 88, 113, 17);

        if (selectedIndex[count] == 1) {
            buttons[1].setFrame(1);
        } else {
            buttons[1].setFrame(0);
        } 
        drawLocalizedText(item2, 1, 88, 132, 17);
        drawStatusLine(3);
        
        // Cursor target follows the 19-pixel row spacing: selection 0 aims at y 113 and selection
        // 1 at 132, the two item rows drawn above.
        setTarget(88, 113 + selectedIndex[count] * 19 + 0);
        moveTowardTarget();
                
        if (isKeyHeld(19)) {
            selectedIndex[count] = 0;
            return true;
        }
        return handleMenuKeys(count, 2, true, true);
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

    
    private static void markReset() {
        hasSettings = true;
    }
    

    /**
     * Reads GlyphSet.spacing right after each loadMap, so whatever that call leaves there is what
     * gets summed; the trailing gap is removed afterwards, leaving n - 1 gaps for n texts.
     */
    private static void drawTextRow(int[] values, int row) {
        posX = 0;
        for (int i = 0; i < values.length; i++) {
            String text = getText(values[i]);
            buttons[row].loadMap(text, 0, text.length());
            posX += GlyphSet.spacing + 5;
        }

        posX -= 5;
    } // Totals the widths of a row of texts, with gaps, into posX

    
    /**
     * Centres the row when it fits; otherwise it keeps a 17-pixel margin and scrolls left by one
     * step per selected item.
     */
    private static void layoutTextRow(int[] values, int row, int index) {
        drawTextRow(values, row);
        posY = 0;
        // A row 100 wide starts at (176 - 100) / 2 = 38.
        scrollOffset2 = (176 - posX) / 2;

        // 142 is the screen width minus both 17-pixel margins; a row 200 wide with 5 items gives a
        // step of (200 - 142) / 4 = 14, so item 2 starts the row at 17 - 28 = -11.
        if (posX > 142) {
            posY = (posX - 176 + 34) / (values.length - 1);
            scrollOffset2 = 17 - selectedIndex[index] * posY;
        } 
    } 

    
    private static void drawIconRow(int[] values, int scroll, int top, int rowStep) {
        int l = values.length;
        // Keeps eight rows visible: once scroll reaches 8 the list starts at scroll - 7, so scroll
        // 10 shows from entry 3.
        int k = scroll >= 8 ? scroll - 8 + 1 : 0;
        for (int i = 0; i < l; i++) {
            buttons[1].setFrame(0);
            if (values[i] == 97) {
                buttons[1].setFrame(1);
                // Blinks on a 20-frame cycle, visible for frames 0 to 9 of each cycle.
                if (blinkOn && frameCount % 20L < 10L) {
                    sprites[23].drawTileAt(fontId, 32, 0, top + rowStep * i, 0);
                }
            } 
            // Anchor 24 with x 169 right-aligns each text near the right edge, one rowStep per
            // line.
            drawLocalizedText(values[k + i], 1, 169, top + rowStep * i, 24);
            buttons[1].setFrame(0);
        }
    } // Draws a right-aligned column of texts, marking entries with id 97

    
    private static void drawHighlightRow(int[] values, int selected, int top, int rowStep) {
        int l = values.length;
        // Uses the same eight-row window as drawIconRow.
        int k = selected >= 8 ? selected - 8 + 1 : 0;
        for (int i = 0; i < l; i++) {
            // The highlight frame on buttons[0] is switched on only for the selected row and reset
            // after it.
            buttons[0].setFrame(selected == i ? 1 : 0);
            drawLocalizedText(values[k + i], 0, 88, top + rowStep * i, 17);
            buttons[0].setFrame(0);
        }
    } // Draws a centred column of texts, highlighting the selected one

    private static void drawPanelAt(int x, int y) {
        drawPanelFrame(x, y, false);
    } // Paints a panel at a coordinate point

    
    /**
     * Draws the image at (x, y) with anchor set|8 and its mirrored copy (transform 2) with set|4,
     * so the two halves meet at x; flag picks vertical anchor 2 instead of 16.
     */
    private static void drawPanelFrame(int x, int y, boolean flag) {
        int set = flag ? 2 : 16;
        int Width = imgTitle.getWidth();
        int Height = imgTitle.getHeight();
        drawRegionAt(imgTitle, 0, 0, Width, Height, 0, x, y, set | 8);
        drawRegionAt(imgTitle, 0, 0, Width, Height, 2, x, y, set | 4);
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
        fontId.setColor(0);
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

        // Page 0 has no confirm action; pages 1 and 2 both load keyStates[1] from the active
        // slot's row, and page 1 also sets mode 3 while page 2 picks selectedUnit from babeIds.
        if (handleMenuKeys(0, arrowFrames.length, false, true)) {
            switch (selectedIndex[0]) { 
            case 1:
                initialized = false;
                keyStates[1] = (byte) GameData.carTable[activeSlot * 4 + 2];
                mode = 3;
                requestState(11, 23);
                break;
            case 2: 
                initialized = false;
                keyStates[1] = (byte) GameData.carTable[activeSlot * 4 + 2];
                selectedUnit = babeIds[Entity.toIndex(keyStates[1])];
                requestState(11, 23);
                break;
            default: break;
            } 
        } else if (isKeyPressed(19)) {
            goBackState();
            return;
        }

        int baseColor = 0;

        switch (selectedIndex[0]) {
        // With no score in index 0 the ranking page is skipped on the same frame: a tickScale of
        // -1 jumps to page 2, anything else to page 1.
        case 0: if (levelCleared[0] == 0) {
                if (tickScale == -1) {
                    selectedIndex[0] = 2;
                } else {
                    selectedIndex[0] = 1;
                } 
            } else {
                fontId.setColor(0);
                fillClipped(0, 0, 176, 220);
                drawBackground(42);
                drawTopBar();
                drawTitle(1);
                drawStatusLine(1);
                int option = arrowFrames[selectedIndex[0]];
                buttons[1].setFrame(0);
                drawLocalizedText(option, 1, 88, 44, 17);
                int num = sprites[23].getTileType(2);
                if (frame % 4 == 0) { 
                    animFrame3 = (animFrame3 + 1) % num; 
                } 
                int wArrowText = measureText(getText(option), 1);
                int xArrowItem = 88 - (wArrowText >> 1) - 15;
                int xArrowRight = 88 + (wArrowText >> 1) + 15;
                sprites[23].drawTile(fontId, 2, animFrame3, xArrowItem, 44, 0);
                sprites[23].drawTile(fontId, 2, animFrame3, xArrowRight, 44, 1);
                // Ranks are recomputed every frame from levelCleared.
                rankLevels = sortedIndices(levelCleared);
                buttons[1].setFrame(1);
                drawLocalizedText(103, 1, 10, 55, 20);
                drawLocalizedText(104, 1, 132, 55, 24);
                drawLocalizedText(105, 1, 175, 55, 24);

                if (playerNames != null) {
                    int height = 70;
                    int rowSpacing = 10;
                    buttons[1].setFrame(0);
                    // Walks rankLevels from the last index, so the last entry of rankLevels is
                    // listed first with place playerNames.length - count = 1; rows step 10 pixels
                    // down from y 70.
                    for (int count = playerNames.length - 1; count >= 0; count--) { 
                        // The name and score of the row whose name equals player.name use the
                        // highlight frame, while the place number is always drawn plain.
                        if (playerNames[rankLevels[count]].equals(player.name)) {
                            buttons[1].setFrame(1);
                        } 
                        drawText(playerNames[rankLevels[count]], 1, 10, height, 20);
                        drawPlacing(playerNames.length - count, 1, 137, height, 24);
                        buttons[1].setFrame(0);
                        if (playerNames[rankLevels[count]].equals(player.name)) {
                            buttons[1].setFrame(1);
                        } 
                        drawText(Integer.toString(levelCleared[rankLevels[count]]), 1, 160, height, 24);
                        buttons[1].setFrame(0);
                        height += rowSpacing;
                    } 
                } else {
                    // Without player names, shows 14 fixed label texts with a 0 in a plain column
                    // and another 0 in a highlighted column.
                    buttons[1].setFrame(0);
                    int index = 0;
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
                    int choice = 70;
                    for (int m = 0; m < 14; m++) { 
                        drawText(Integer.toString(0), 1, 110, choice, 20);
                        choice += 10;
                    } 
                    buttons[1].setFrame(1);
                    choice = 70;
                    for (int m = 0; m < 14; m++) { 
                        drawText(Integer.toString(0), 1, 160, choice, 20);
                        choice += 10;
                    } 
                    buttons[1].setFrame(0);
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
                Entity.resetStandings();
                dataLoaded = false;
            } 
            int m = 0;
            fontId.setColor(0);
            fillClipped(0, 0, 176, 220);
            drawBackground(42);
            drawTopBar();
            drawTitle(1);
            drawStatusLine(3);
            int choice = arrowFrames[selectedIndex[0]];
            buttons[1].setFrame(0);
            drawLocalizedText(choice, 1, 88, 44, 17);
            int i = sprites[23].getTileType(2);
            if (frame % 4 == 0) { 
                animFrame3 = (animFrame3 + 1) % i; 
            } 
            int j = measureText(getText(choice), 1);
            int k = 88 - (j >> 1) - 15;
            int i1 = 88 + (j >> 1) + 15;
            sprites[23].drawTile(fontId, 2, animFrame3, k, 44, 0);
            sprites[23].drawTile(fontId, 2, animFrame3, i1, 44, 1);
            buttons[1].setFrame(0);
            drawLocalizedText(102, 1, 88, 145, 17);
            buttons[1].setFrame(1);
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
            buttons[0].setFrame(0);
            drawLocalizedText(99, 0, 20, 176, 20);
            drawLocalizedText(100, 0, 20, 187, 20);
            buttons[0].setFrame(1);

            // Same slot-to-text mapping as the stage select, but no car frame is drawn on this
            // page and the slot's value sits at the right.
            switch (activeSlot) { 
            case 0: nameCursor = 0;
                drawLocalizedText(119, 0, 158, 187, 24);
                drawText(formatTime(babeIds[0]), 0, 156, 176, 24); 
                break; 
            case 1: nameCursor = 1;
                drawLocalizedText(120, 0, 158, 187, 24);
                drawText(formatTime(babeIds[1]), 0, 156, 176, 24); 
                break; 
            case 2: nameCursor = 2;
                drawLocalizedText(125, 0, 158, 187, 24);
                drawText(formatTime(babeIds[2]), 0, 156, 176, 24); 
                break; 
            case 3: nameCursor = 3;
                drawLocalizedText(122, 0, 158, 187, 24);
                drawText(formatTime(babeIds[3]), 0, 156, 176, 24); 
                break; 
            case 4: nameCursor = 4;
                drawLocalizedText(127, 0, 158, 187, 24);
                drawText(formatTime(babeIds[4]), 0, 156, 176, 24); 
                break; 
            case 5: nameCursor = 5;
                drawLocalizedText(123, 0, 158, 187, 24);
                drawText(formatTime(babeIds[5]), 0, 156, 176, 24); 
                break; 
            case 6: nameCursor = 6;
                drawLocalizedText(126, 0, 158, 187, 24);
                drawText(formatTime(babeIds[6]), 0, 156, 176, 24); 
                break; 
            case 7: nameCursor = 7;
                drawLocalizedText(124, 0, 158, 187, 24);
                drawText(formatTime(babeIds[7]), 0, 156, 176, 24); 
                break; 
            case 8: nameCursor = 8;
                drawLocalizedText(121, 0, 158, 187, 24);
                drawText(formatTime(babeIds[8]), 0, 156, 176, 24); 
                break; 
            default: break;
            } 

            int nTileWidth = sprites[27].getTileWidth(nameCursor);
            int nTileHeight = sprites[27].getTileHeight(nameCursor); 
            sprites[27].drawTileFlipped(fontId, nameCursor, 88 - nTileWidth / 2, 75);
            int switchYChangeColor = 16777215;
            // Orbit heights follow the portrait: a tile 60 high puts the three passes at y 111,
            // 105 and 103.
            drawOrbitForCurrent(89, 68 + nTileHeight / 3 + 23, 3158064, false);
            drawOrbitForCurrent(88, 68 + nTileHeight / 3 + 17, 16777215, true);
            drawOrbitForCurrent(88, 68 + nTileHeight / 3 + 15, switchYChangeColor, false);
            int option = GameData.carTable[activeSlot * 4 + 0];
            drawLocalizedText(option, 1, 88, 63, 17);
            flush();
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
                Entity.resetStandings();
                dataLoaded = false;
            } 
            int switchYChangeColor = 16777215;
            fontId.setColor(0);
            fillClipped(0, 0, 176, 220);
            drawBackground(42);
            drawTopBar();
            drawTitle(1);
            int option = GameData.carTable[activeSlot * 4 + 0];
            drawLocalizedText(option, 1, 5, 140, 20);
            drawStatusLine(3);
            drawButtonAt(88, 262);
            drawButtonAt(88, 286);
            buttons[1].setFrame(1);

            // Same slot table as page 1, here also drawing the car frame; the value and name sit
            // in the right column at y 78 and 104.
            switch (activeSlot) { 
            case 0: nameCursor = 0;
                drawText(formatTime(babeIds[0]), 1, 166, 78, 24); 
                drawCarFrame(0, 0, 155); 
                drawLocalizedText(119, 1, 170, 104, 24); 
                break; 
            case 1: nameCursor = 1;
                drawText(formatTime(babeIds[1]), 1, 166, 78, 24); 
                drawCarFrame(3, 0, 155); 
                drawLocalizedText(120, 1, 170, 104, 24); 
                break; 
            case 2: nameCursor = 2;
                drawText(formatTime(babeIds[2]), 1, 166, 78, 24); 
                drawCarFrame(2, 0, 155); 
                drawLocalizedText(125, 1, 170, 104, 24); 
                break; 
            case 3: nameCursor = 3;
                drawText(formatTime(babeIds[3]), 1, 166, 78, 24); 
                drawCarFrame(5, 0, 155); 
                drawLocalizedText(122, 1, 170, 104, 24); 
                break; 
            case 4: nameCursor = 4;
                drawText(formatTime(babeIds[4]), 1, 166, 78, 24); 
                drawCarFrame(1, 0, 155); 
                drawLocalizedText(127, 1, 170, 104, 24); 
                break; 
            case 5: nameCursor = 5;
                drawText(formatTime(babeIds[5]), 1, 166, 78, 24); 
                drawCarFrame(4, 0, 155); 
                drawLocalizedText(123, 1, 170, 104, 24); 
                break; 
            case 6: nameCursor = 6;
                drawText(formatTime(babeIds[6]), 1, 166, 78, 24); 
                drawCarFrame(7, 0, 155); 
                drawLocalizedText(126, 1, 170, 104, 24); 
                break; 
            case 7: nameCursor = 7;
                drawText(formatTime(babeIds[7]), 1, 166, 78, 24); 
                drawCarFrame(8, 0, 155); 
                drawLocalizedText(124, 1, 170, 104, 24); 
                break; 
            case 8: nameCursor = 8;
                drawText(formatTime(babeIds[8]), 1, 166, 78, 24); 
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
            sprites[27].drawTileFlipped(fontId, nameCursor, 15, 72);
            int nTileWidth = sprites[27].getTileWidth(nameCursor);
            int nTileHeight = sprites[27].getTileHeight(nameCursor);
            // Orbit centres on the portrait drawn at (15, 72): a tile 40 by 60 gives x 35 (36 for
            // the offset pass) and y 110, 104 and 102.
            drawOrbitForCurrent(16 + nTileWidth / 2, 72 + nTileHeight / 2 + 8, 3158064, false);
            drawOrbitForCurrent(15 + nTileWidth / 2, 72 + nTileHeight / 2 + 2, 16777215, true);
            drawOrbitForCurrent(15 + nTileWidth / 2, 72 + nTileHeight / 2, switchYChangeColor, false);
            buttons[1].setFrame(0);
            drawLocalizedText(25, 1, 171, 65, 24);
            drawLocalizedText(100, 1, 171, 91, 24);
            drawLocalizedText(102, 1, 171, 117, 24);
            // The page title and its animated arrows are drawn last here, after the body, unlike
            // page 1 where they come first.
            int arrowTextId = arrowFrames[selectedIndex[0]];
            buttons[1].setFrame(0);
            drawLocalizedText(arrowTextId, 1, 88, 44, 17);
            int arrowNum = sprites[23].getTileType(2);
            if (frame % 4 == 0) { 
                animFrame3 = (animFrame3 + 1) % arrowNum; 
            } 
            int wArrowText = measureText(getText(arrowTextId), 1);
            int xArrowLeft = 88 - (wArrowText >> 1) - 15;
            int xArrowRight = 88 + (wArrowText >> 1) + 15;
            sprites[23].drawTile(fontId, 2, animFrame3, xArrowLeft, 44, 0);
            sprites[23].drawTile(fontId, 2, animFrame3, xArrowRight, 44, 1);
            flush();
            if (isKeyHeld(19)) { 
                goBackState();
            } 
            break; 
            }
        default: break;
        } 
    } 


}
