/*
 * Runs the game's per-frame state machine. Each update() call first works out a time step. It then
 * moves a running race to the pause screen when needed and dispatches on currentState to run the
 * splash, loading, menus, option dialogs, the race start sequence, the race itself, respawn and
 * the result screens. Almost all data is held in static fields shared with GameBase, Entity and
 * the drawing helpers, so one state leaves values such as selectedIndex, needsReset, curveDamping,
 * loadStep, lastIndex and mode for a later state to read. Heavy work like opening packs and
 * loading images is spread over frames by per-state step counters (curveDamping, loadStep,
 * lastIndex, nightTimer). Every frame ends with the same bookkeeping, except when state 63 returns
 * early.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    /**
     * While true, shutdown state 0 stops after saving and never reaches state -1, which quits the
     * app.
     */
    public static boolean holdSplash = false;
    /**
     * Text ids for the four entries of the state 17 picker; selectedIndex[0] wraps over 0..3
     * there, so this array must keep exactly four entries.
     */
    public static final int[] levelTextIds = {115, 0, 1, 2};
    /**
     * Item list for the state 14 menu when BrowserLauncher.available is false; its length bounds
     * handleMenuKeys, so selectedIndex[0] stays within 0..6.
     */
    public static final int[] mainMenuItems = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Text ids of the three rows drawn in states 64, 66 and 67; the row count there and the
     * handleMenuKeys bound both come from this length.
     */
    public static final int[] digitKeys = {83, 84, 85};
    /**
     * Used instead of mainMenuItems when BrowserLauncher.available is true; it has one more entry,
     * so the same selectedIndex[0] can point to a different item in each list.
     */
    public static final int[] mainMenuItemsIgp = {0, 1, 2, 97, 3, 4, 5, 6};
    public static final int[] placeTextIds = {60, 61, 62};
    /**
     * Seven pause-menu rows for state 27. Rows 2 and 3 get an on/off text suffix, and the row
     * index picks the action, so reordering this array changes what each row does.
     */
    public static final int[] pauseMenuItems = {3, 7, 5, 89, 4, 8, 9};
    public static final int[] optionTitleIds = {77, 132, 81};
    public static final int[] modeMenuItems;
    public static final int[] colCounts;
    public static final int[] cellIds;
    /**
     * Built by state 4 as a twenty-entry table from key-event index to the action code handed to
     * BrowserLauncher.handleKey in state 6.
     */
    public static int[] cachedBuffer;
    /**
     * Key sequence checked one entry per key press in state 14; cheatIndex counts how many entries
     * have been matched so far.
     */
    public static final int[] cheatKeys;
    /**
     * Unlock flags set to 1 when the held-key shortcut in state 14 is active; indices 0..13 are
     * written, so the array needs at least 14 entries.
     */
    public static int[] babeFlags;
    /**
     * Per-car unlock flags; a result screen sets carIds[selectedItem] to 1, and the state 14
     * shortcut sets indices 0..8.
     */
    public static int[] carIds;
    public static final int[] offsetTable;
    public static boolean blinkOn;
    /**
     * The value update() switches on; -1 quits the app, and states 54..57 count as race states for
     * the pause check.
     */
    public static int currentState;
    public static int lives;
    public static int hudCount;
    /**
     * State saved when a race is paused, so state 26 can return to it with
     * changeState(lastStateArg).
     */
    public static int lastStateArg;
    /**
     * Per-state step counter used by states 0, 1, 2, 8, 24 and 25 to do one stage of work per
     * frame.
     */
    public static byte curveDamping;
    public static boolean needsReset;
    /**
     * When set, states redraw from scratch, and the frame step is fixed at 341 instead of being
     * measured.
     */
    public static boolean forceRedraw;
    public static boolean screenChanged;
    /**
     * Frames counted by update(); race state 54 resets it to 0 each running frame, so tests for
     * frameCount == 1 fire on the first frame after a change.
     */
    public static long frameCount;
    public static int animFrame3;
    /**
     * Time step for this frame, taken from GameBase.deltaMs; race code may reduce it during a
     * bonus slow-down.
     */
    public static int coordDelta;
    public static int animTimer2;
    /**
     * Reward index picked on result screens; -1 means none, which selects a different result
     * branch.
     */
    public int selectedItem = -1;
    public static Image backgroundImage;
    public static Image imgLogo;
    public static Image buttonImage;
    public static Image imgTitle;
    public static Image buttonOn;
    public static Image backgroundImage2;
    public static Image buttonImage2;
    public static boolean loaded;
    public static int coinCount;
    public static Image headerImage;
    public static Image iconImage;
    public static Image frameImage;
    public static Image arrowImage;
    public static Image cursorImage;
    public static Image panelImage;
    public static Image hudImage;
    public static Image trackImage;
    public static Image flagImage;
    public static String loadedText;
    /**
     * Cursor positions for up to three stacked menus: [0] for the main and pause menus, [1] and
     * [2] for confirmation dialogs drawn on top.
     */
    public static int[] selectedIndex;
    public static boolean screenDrawn;
    public static boolean[] dirtyFlags;
    public static int keyReleaseCount;
    public static int currentState2;
    /**
     * keyStates[0] indexes laneSpeeds in state 36 and is overwritten from babeSlotA in state 60;
     * keyStates[2] is cleared when a race is set up.
     */
    public static byte[] keyStates;
    /**
     * Game mode; the shown code treats 0, 1, 2 and 3 as different flows for result screens, stats
     * access and restarts.
     */
    public static int mode;
    public static int selectedIndex2;
    public static int raceTime;
    public static StringBuffer messageBuffer;
    public static int menuScroll;
    public static int menuOffset;
    /**
     * Sticky race-finished flag; state 54 only ever ORs new conditions into it, and only state 28
     * clears it.
     */
    public static boolean isOver;
    public static int countD;
    public static int countE;
    public static int targetX;
    public static int targetY;
    public static int cursorSpeed;
    public static int[] laneSpeeds;
    public static boolean effectsEnabled;
    public static boolean soundEnabled;
    public static int[] bestScores;
    public static int[] babeIds;
    public static int[] levelCleared;
    public static int[] rankLevels;
    public static String[] menuLabels;
    public static int[] attackPower;
    public static int[] defense;
    public static int[] playerOrder;
    public static boolean[] trackFlags;
    public static int counterJ;
    public static int counterK;
    public static int counterL;
    public static int ammo;
    public static boolean firstVisit;
    /**
     * Set by state 59 so the mode 1 result screen picks a reward slot once, then cleared after
     * Entity.findFreeSlot() is called.
     */
    public static boolean resultPending;
    public static int babeSlotA;
    public static int bestLap;
    public static int bestRace;
    /**
     * Recomputed on every mode 0 result frame from trackFlags[0..8]; true only when all nine flags
     * are set.
     */
    public static boolean allCleared;
    public static boolean altEnding;
    public static int comboCount;
    public static int racePoints;
    public static int raceBonus;
    public static int trackIndex;
    public static int activeSlot;
    public static int renderFlags;
    public static int shield;
    public static int pauseTimer;
    public static SpriteSheet[] sprites;
    public static int countdown;
    public static int respawnTimer;
    public static int scrollY;
    public static int scrollX;
    public static SpriteSheet[] buttons;
    public static int bonusCount;
    public static boolean flashOn;
    /**
     * Step counter for the loading screens in states 2, 10 and 24, passed to drawProgressBar as
     * the current step.
     */
    public static int loadStep;
    /**
     * Sub-step counter for state 24's pack loading, and reset by states 10 and 23 before their
     * loading runs.
     */
    public static int lastIndex;
    public static int menuTimer;
    public static int hintTimer;
    public static boolean altLayout;
    public static boolean boostActive;
    public static int headingOffset;
    public static int anchorOffset;
    public static int brightness;
    public static int bonusCount2;
    public static int inputMode;
    public static int initState;
    public static int counterA;
    public static int cameraDepth;
    public static int cameraBaseX;
    public static int baseY;
    public static int horizonY;
    public static int mapCols;
    public static int[] cosTable;
    public static int[] historyBuffer;
    public static int[] angleHistory;
    public static int offsetBias;
    public static int iconY;
    public static int finalOffset;
    public static int gripOffset;
    public static int angleScale;
    public static Image imgShop;
    public static int drift;
    public static int drawOffset;
    public static int baseOffset;
    public static int driftWrap;
    public static int backgroundColor;
    public static Entity player;
    public static Entity[] actors;
    public static int currentLevel;
    /**
     * Accumulates coordDelta while the start sequence in state 56 runs, and is reset to 0 whenever
     * a step ends, so each step waits a set amount of time.
     */
    public static int lightLevel;
    /**
     * Step number of the state 56 start sequence, running from 0 to 14; step 14 hands over to the
     * race state.
     */
    public static int nightTimer;
    public static int bannerY2;
    /**
     * Lap limit; state 23 sets it to 3, and state 54 ends the race once player.lapCount exceeds
     * it.
     */
    public static int mapSeed;
    /**
     * How many entries of cheatKeys have been pressed in order; any other key press resets it to
     * 0.
     */
    public static int cheatIndex;
    public static boolean cheatModeOn;
    public static int bonusRound;
    /**
     * Milliseconds spent per lap, indexed by player.lapCount, so it needs one more entry than the
     * highest lap reached.
     */
    public static int[] counters;
    public static int debugDraw;
    public static int distanceTotal;
    public static int roundMax;
    public static String currentCarName;
    public static int bestTimeC;
    public static boolean loading;
    public static int finalPosition;
    public static int difficultyIndex;
    public static boolean initialized;
    public static boolean menuDirty;
    public static int defaultX;
    public static int bobOffset;

    /**
     * Runs one frame of the game: works out the frame delta, opens the pause menu
     * when a race is interrupted, then handles the current state.
     */
    public final void update() throws Exception {
        tickFrame();
        int i = 0;
        int j = 0;
        if (forceRedraw) {
            coordDelta = 341;
        } else {
            coordDelta = msToSeconds(GameBase.deltaMs);
        }
        // Operator precedence makes this forceRedraw || (key 18 && currentState != 56), so a
        // forced redraw pauses even during the start sequence, while key 18 does not. Example:
        // currentState 56, key 18 pressed, no redraw, so the race keeps running.
        if (currentState >= 54 && currentState <= 57 && !isOver && (forceRedraw || GameBase.isKeyPressed(18) && currentState != 56)) {
            lastStateArg = currentState;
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
            // second saves, and the rest wait until holdSplash is false before moving to state -1.
            case 0:
                if (curveDamping == 0) {
                    GameBase.fontId.setColor(0);
                    GameBase.fontId.fillRect(0, 0, 176, 220);
                    curveDamping++;
                } else if (curveDamping == 1) {
                    saveGame();
                    curveDamping++;
                } else if (!holdSplash) {
                    changeState(-1);
                }
                break;

            // If it arrives with curveDamping 0, the first frame only clears and counts to 1. The
            // next frame loads sprite 23 from pack "/6" and moves to state 2. It sets the counter
            // to 3, and the increment below then leaves it at 4.
            case 1:
                fillClipped(0, 0, 176, 220);
                if (curveDamping == 1) {
                    initGame();
                    GameBase.openPack("/6");
                    loadSprite(23, false);
                    // Bounds of -1, -1 are passed as given, followed by update(), before the pack
                    // is closed, so sprite 23 is ready before its pack goes away.
                    sprites[23].setBounds(0, 0, -1, -1);
                    sprites[23].update();
                    GameBase.closePack();
                    GameBase.collectGarbage();
                    changeState(2);
                    curveDamping = 3;
                }
                curveDamping++;
                break;

            // Loading splash: sprite 23 is drawn scaled by animTimer2 against 6000 while one load
            // step runs per frame. loadStep grows until it passes 13, so steps 8 and 10..13 are
            // idle frames that let the animation run.
            case 2:
                if (forceRedraw) {
                    GameBase.fontId.setColor(0);
                    fillClipped(0, 0, 176, 220);
                    sprites[23].drawTileFlipped(GameBase.fontId, 31, 88, 110);
                }
                if (curveDamping == 0) {
                    GameBase.fontId.setColor(0xFFFFFF);
                    fillClipped(0, 0, 176, 220);
                    animTimer2 = 0;
                    curveDamping++;
                }
                animTimer2 += coordDelta;
                GameBase.fontId.setColor(0);
                fillClipped(0, 0, 176, 220);
                Entity.drawScaled(sprites[23], 4, 88, 110, animTimer2, 6000);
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
                        markReset();
                        GameBase.loadTextPack("/TEXT", 2);
                        loadedText = GameBase.getText(4);
                        GameBase.openPack("/4");
                        setupTutorialA();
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
                GameBase.debugLog("initializing IGPs");
                blinkOn = false;
                saveGame();
                cachedBuffer = new int[20];
                cachedBuffer[0] = 0;
                cachedBuffer[1] = 21;
                cachedBuffer[2] = 32;
                cachedBuffer[3] = 23;
                cachedBuffer[4] = 24;
                cachedBuffer[5] = 25;
                cachedBuffer[6] = 1;
                cachedBuffer[7] = 2;
                cachedBuffer[8] = 3;
                cachedBuffer[9] = 4;
                cachedBuffer[10] = 5;
                cachedBuffer[11] = 6;
                cachedBuffer[12] = 7;
                cachedBuffer[13] = 8;
                cachedBuffer[14] = 9;
                cachedBuffer[15] = 10;
                cachedBuffer[16] = 0;
                cachedBuffer[17] = 11;
                cachedBuffer[18] = 25;
                cachedBuffer[19] = 26;
                // The mapping keeps 0 and swaps the pairs 1 and 2, 3 and 4, 5 and 6; any other
                // difficultyIndex falls to default and leaves index at 0. Example: difficultyIndex
                // 3 becomes 4.
                int index = 0;
                switch (difficultyIndex) {
                    default:
                        break;

                    case 0:
                        index = 0;
                        break;

                    case 1:
                        index = 2;
                        break;

                    case 2:
                        index = 1;
                        break;

                    case 3:
                        index = 4;
                        break;

                    case 4:
                        index = 3;
                        break;

                    case 5:
                        index = 6;
                        break;

                    case 6:
                        index = 5;
                        break;
                }
                BrowserLauncher.init("", index);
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
                // the highest index wins. Example: events 1 and 7 give action cachedBuffer[7],
                // which is 2.
                for (int key = 0; key != cachedBuffer.length; key++) {
                    if (GameBase.hasKeyEvent(key)) {
                        action = cachedBuffer[key];
                        GameBase.clearKeyEvent(key);
                    }
                }

                int k = 0;
                int l = 0;
                // Key 18 overrides any scanned action with 25 and also clears event 5; key 19 is
                // checked only when 18 is absent.
                if (GameBase.hasKeyEvent(18)) {
                    action = 25;
                    GameBase.clearKeyEvent(5);
                    GameBase.clearKeyEvent(18);
                } else if (GameBase.hasKeyEvent(19)) {
                    action = 26;
                    GameBase.clearKeyEvent(19);
                }
                BrowserLauncher.paint(GameBase.fontId);
                boolean flag = BrowserLauncher.handleKey(action);
                // When the launcher reports it is finished, sprites are set up again and the game
                // goes through loading state 10 with 14 as the second argument. menuDirty makes
                // state 14 play its sound on arrival.
                if (flag) {
                    GameBase.fontId.setColor(0);
                    fillClipped(0, 0, 176, 220);
                    setupSprites();
                    requestState(10, 14);
                    menuDirty = true;
                }
                break;
            }

            // Four frame steps (draw splash, collect garbage, load text pack 2, request state 9
            // via loading 16), with the bar drawn as curveDamping out of 4 each frame.
            case 8:
                if (curveDamping == 0) {
                    drawSplashPage();
                    curveDamping++;
                } else if (curveDamping == 1) {
                    GameBase.collectGarbage();
                    curveDamping++;
                } else if (curveDamping == 2) {
                    GameBase.loadTextPack("/TEXT", 2);
                    curveDamping++;
                } else if (curveDamping == 3) {
                    requestState(9, 16);
                }
                drawProgressBar(20, 200, curveDamping, 4, false);
                break;

            // Generic loading screen. When needsReset is set it reloads text pack 2, and any
            // exception is swallowed, so loadedText keeps its old value on failure.
            case 10:
                if (needsReset) {
                    try {
                        GameBase.loadTextPack("/TEXT", 2);
                        loadedText = GameBase.getText(4);
                    } catch (Exception ignored) {
                    }
                    needsReset = false;
                }
                GameBase.fontId.setColor(0);
                fillClipped(0, 0, 176, 220);
                if (forceRedraw) {
                    GameBase.fontId.setColor(0);
                    fillClipped(0, 0, 176, 220);
                    if (lives == 2) {
                        sprites[23].drawTileFlipped(GameBase.fontId, 31, 88, 110);
                    }
                }
                // A new arrival restarts the counters, so loadMenuStep and the bar begin at step 0
                // of 29.
                if (screenChanged) {
                    loadStep = 0;
                    lastIndex = 0;
                    needsReset = false;
                }
                drawProgressBar(20, 200, loadStep, 29, true);
                // loadMenuStep is called once per frame until it returns true; then restoreState
                // ends the loading screen.
                if (loadMenuStep()) {
                    restoreState();
                }
                break;

            case 11:
                if (hudCount == 24) {
                    drawBabePage();
                } else {
                    drawSplashPage();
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
                    buttons[1].setFrame(0);
                }
                setTarget(countD, 110 + selectedIndex[0] * 22);
                moveTowardTarget();
                // Cleared every frame, so the flag never carries from this screen into state 13.
                dirtyFlags[0] = false;
                if (handleMenuKeys(0, 2, true, true)) {
                    soundEnabled = selectedIndex[0] == 1;
                    changeState(13);
                }

                GameBase.fontId.setColor(0);
                fillClipped(0, 0, 176, 220); // clear background
                drawTopBar();
                drawBackground(0);
                sprites[23].drawTileAt(GameBase.fontId, 5, 0, 0, 0);
                drawButtonAt(countD, countE - 8);
                buttons[0].setFrame(1);
                drawText(GameBase.getText(67), 0, 88, 90, 17);
                drawHighlightRow(cellIds, selectedIndex[0], 115, 22);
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
                GameBase.fontId.setColor(0);
                fillClipped(0, 0, 176, 220);

                Object sentinel = null;

                drawHeader();
                drawFooter();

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
                Object sentinel = null;
                int optionItems[];
                if (BrowserLauncher.available) {
                    optionItems = mainMenuItemsIgp;
                } else {
                    optionItems = mainMenuItems;
                }

                // entering the cheat key sequence toggles cheat mode
                if (GameBase.isKeyPressed(cheatKeys[cheatIndex])) {
                    GameBase.debugLog(new StringBuffer().append("CHEAT: cheat state #").append(cheatIndex).toString());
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
                    GameBase.debugLog(new StringBuffer().append("CHEAT: cheat mode is ").append(cheatModeOn ? "activated" : "deactivated").toString());
                    break;
                }
                // While the mode is on, holding key 9 sets carIds 0..8 and holding key 7 sets
                // babeFlags 0..13 every frame the key is held.
                if (cheatModeOn) {
                    if (GameBase.isKeyHeld(9)) {
                        carIds[4] = 1;
                        carIds[1] = 1;
                        carIds[5] = 1;
                        carIds[8] = 1;
                        carIds[3] = 1;
                        carIds[2] = 1;
                        carIds[0] = 1;
                        carIds[7] = 1;
                        carIds[6] = 1;
                    }
                    if (GameBase.isKeyHeld(7)) {
                        babeFlags[1] = 1;
                        babeFlags[0] = 1;
                        babeFlags[3] = 1;
                        babeFlags[2] = 1;
                        babeFlags[4] = 1;
                        babeFlags[5] = 1;
                        babeFlags[6] = 1;
                        babeFlags[7] = 1;
                        babeFlags[9] = 1;
                        babeFlags[8] = 1;
                        babeFlags[10] = 1;
                        babeFlags[11] = 1;
                        babeFlags[13] = 1;
                        babeFlags[12] = 1;
                    }
                }

                // Slide-in: coinCount starts at 176 on arrival and shrinks to two thirds each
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
                        coinCount = 176;
                        snapToPosition(88, 38);
                    }
                    if (dirtyFlags[0]) {
                        coinCount = 0;
                    }
                    coinCount = coinCount * 2 / 3;
                    if (coinCount <= 0) {
                        needsReset = false;
                        dirtyFlags[0] = false;
                    }
                    buttons[1].setFrame(0);
                    // Runs every frame while the slide is going, not only once.
                    GameBase.loadTextPack("/TEXT", 0);
                }
                resetScreen();
                drawIconRow(optionItems, selectedIndex[0], 50, 20);
                drawTiledColumn(countE, 18, 28);
                drawTopBar();
                drawTitle(116);
                drawButtonAt(countD, countE);
                drawStatusLine(2);
                // The cursor eases toward 38 pixels plus 20 per row, so row 3 targets y 98.
                setTarget(countD, 38 + selectedIndex[0] * 20);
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
                    GameBase.fontId.setColor(0);
                    fillClipped(0, 0, 176, 220);
                }
                // Confirmation dialog in slot 1; the chosen answer index goes to navigateState.
                if (drawOptionMenu(1, 72, 69, 68, true)) {
                    navigateState(selectedIndex[1], true);
                }
                break;

            case 16:
                drawMainMenu();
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
                GameBase.fontId.setColor(0);
                fillClipped(0, 0, 176, 220);
                drawTopBar();
                drawBackground(42);
                drawTitle(4);

                int difficulty = levelTextIds[selectedIndex[0]];
                buttons[1].setFrame(0);
                prepareScreen();
                drawStatusLine(1);
                buttons[1].setFrame(0);
                drawLocalizedText(difficulty, 1, 88, 44, 17);
                int frameTotal = sprites[23].getTileType(2);
                // The arrow animation moves one frame every fourth tick and wraps at the frame
                // count reported for tile 2.
                if (GameBase.tickCount % 4 == 0) {
                    animFrame3 = (animFrame3 + 1) % frameTotal;
                }
                // The arrows sit 15 pixels beyond each edge of the centred text. Example: width 40
                // gives leftX 53 and rightX 123.
                int textWidth = measureText(GameBase.getText(difficulty), 1);
                int leftX = 88 - (textWidth >> 1) - 15;
                int rightX = 88 + (textWidth >> 1) + 15;
                // arrows on both sides of the selected entry
                sprites[23].drawTile(GameBase.fontId, 2, animFrame3, leftX, 44, 0);
                sprites[23].drawTile(GameBase.fontId, 2, animFrame3, rightX, 44, 1);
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
                boostActive = false;
                keyStates[2] = 0;
                mapSeed = 3;
                drawBabePage();
                lastIndex = 0;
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
                if (curveDamping == 0) {
                    // If backgroundImage is still loaded, steps 0..2 are skipped and this phase
                    // ends on this frame. Otherwise pack "/7" is opened at step 0 and the phase
                    // ends after three more frames.
                    if (lastIndex == 0 && backgroundImage != null) {
                        lastIndex = 3;
                    }
                    if (lastIndex == 0) {
                        GameBase.openPack("/7");
                        lastIndex++;
                    } else if (lastIndex == 1) {
                        lastIndex++;
                    } else if (lastIndex == 2) {
                        lastIndex++;
                    } else if (lastIndex == 3) {
                        curveDamping++;
                        lastIndex = 0;
                    }
                    runLoadStep();
                } else {
                    // In the second phase a needsReset frees the images and restarts the counters,
                    // so runGameStep starts from the beginning.
                    if (needsReset) {
                        backgroundImage = null;
                        imgLogo = null;
                        GameBase.collectGarbage();
                        lastIndex = 0;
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
                if (curveDamping == 0) {
                    setupSprites();
                }
                drawSplashPage();
                if (curveDamping == 1) {
                    releaseAllData();
                    requestState(10, 14);
                    GameBase.collectGarbage();
                } else {
                    curveDamping++;
                }
                break;

            // Resume step: a forced redraw goes back to the pause menu, otherwise the game returns
            // to the race state stored in lastStateArg.
            case 26:
                if (forceRedraw) {
                    changeState(27);
                } else {
                    int tmp = 0;
                    changeState(lastStateArg);
                }
                break;

            case 27: {
                setOrigin(0, 0);
                if (forceRedraw) {
                    drawPlayfield();
                    drawMenuItems(512);
                }
                if (frameCount == 1L) {
                    stopSound();
                }
                // On arrival the cursor resets to row 0 and text pack 1 is loaded for the pause
                // labels.
                if (needsReset) {
                    buttons[1].setFrame(0);
                    selectedIndex[0] = 0;
                    drawPlayfield();
                    GameBase.loadTextPack("/TEXT", 1);
                    drawMenuItems(512);
                    needsReset = false;
                }
                int row;
                int top = 0;
                GameBase.setColor(0);
                fillClipped(0, 0, 176, 220);
                buttons[1].setFrame(0);
                // The shift binds looser than the subtraction, so with seven rows this is ((220 -
                // 91) >> 1) + 19 = 83. The rows are centred and spaced 13 pixels apart, from y 83
                // to y 161.
                top = (220 - (13 * pauseMenuItems.length) >> 1) + 18 + 1;
                buttons[1].setFrame(0);
                for (row = 0; row < pauseMenuItems.length; row++) {
                    buttons[1].setFrame(0);
                    if (row == selectedIndex[0]) {
                        // The panel frame and frame 1 of buttons[1] mark the selected row; the
                        // loop resets the frame to 0 at the start of each row.
                        drawPanelFrame(88, top + (13 * row), true);
                        buttons[1].setFrame(1);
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
                int offset = 0;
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
                            GameBase.fontId.setColor(0);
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
                            pauseTimer = 0;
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
                    drawMenuItems(512);
                    drawStatusLine(1);
                    dirtyFlags[1] = true;
                    needsReset = false;
                }
                GameBase.fontId.setColor(backgroundColor);
                GameBase.setColor(0);
                fillClipped(0, 0, 176, 220);
                drawLabel(GameBase.getText(56), 1, 88, 115, 3);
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
                currentState2 = 7;
                keyReleaseCount = 1;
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
                    drawHeader();
                    drawMenuItems(81);
                    buttons[1].setFrame(0);
                    screenDrawn = true;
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
                    GameBase.fontId.setColor(0);
                    fillClipped(0, 0, 176, 220);
                    drawMenuItems(1);
                    buttons[0].setFrame(0);
                    drawLocalizedText(93, 1, 88, 10, 17);
                    drawHint(88, 50);
                    int rowY = 0;
                    // Rows are spaced by the font line height plus 8. Example: lineHeight 10 puts
                    // the two rows at y 18 and 36, and the key lines at 205 and 217.
                    rowY = rowY + (Clock.lineHeight + 8);
                    drawLocalizedText(76, 1, 6, rowY, 20);
                    drawLocalizedText(94, 1, 6, rowY + (Clock.lineHeight + 8), 20);
                    drawLocalizedText(73, 1, 88, 193, 17);
                    int keyY = 193 + (Clock.lineHeight + 2);
                    buttons[0].setFrame(0);
                    drawLocalizedText(74, 1, 63, keyY, 24);
                    buttons[0].setFrame(0);
                    drawLocalizedText(75, 1, 63, keyY + (Clock.lineHeight + 2), 24);
                    // The sprite sheet is chosen in two steps: keyStates[0] indexes laneSpeeds,
                    // and that value indexes sprites.
                    sprites[laneSpeeds[keyStates[0]]].drawTileAt(GameBase.fontId, 1, 148, 164, 0);
                    screenDrawn = true;
                    dirtyFlags[0] = false;
                    needsReset = false;
                }
                if (GameBase.pollKey() != -1) {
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
                    drawHeader();
                    buttons[1].setFrame(1);
                    drawLocalizedText(77, 1, 88, 18, 17);
                    needsReset = false;
                }
                drawScrollingList(colCounts, true);
                if (handleMenuKeys(0, colCounts.length, false, true)) {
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
                        resetRecords();
                        markReset();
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
                selectedIndex2 = 1;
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
                Entity.drawEnabled = 1;
                if (curveDamping == 0) {
                    curveDamping++;
                }
                if (!isOver) {
                    // Held at 0 while racing, so frameCount reads 1 on the first frame after the
                    // finish, which makes the result music test at frameCount == 1 fire once.
                    frameCount = 0L;
                }
                // The race ends once lapCount passes the lap limit, and stays ended. Example:
                // mapSeed 3 ends it when lapCount reaches 4.
                isOver = isOver || player.lapCount > mapSeed;
                if (isOver) {
                    // Added on every frame in which isOver holds. Example: lapCount 4, mapCols 50
                    // and segment 3 add 153 each frame.
                    distanceTotal += (player.lapCount - 1) * mapCols + player.segment;
                }
                // Slow-down: while bonusCount stays positive and the race runs, the step is cut to
                // a third (300 becomes 100) and flashOn is set. When it runs out, or the race
                // ends, flashOn clears and needsReset is raised.
                if (bonusCount > 0) {
                    bonusCount -= coordDelta;
                    if (bonusCount > 0 && !isOver) {
                        coordDelta /= 3;
                        flashOn = true;
                    } else {
                        bonusCount = 0;
                        needsReset = true;
                        flashOn = false;
                    }
                }
                if (!isOver) {
                    // Lap and total times use raw deltaMs, so slow-down does not stretch the
                    // recorded times.
                    counters[player.lapCount] = counters[player.lapCount] + GameBase.deltaMs;
                    raceTime += GameBase.deltaMs;
                } else {
                    needsReset = true;
                }
                // The race and speed updates get the possibly reduced coordDelta, so slow-down
                // slows the simulation but not the timers above.
                updateRace(coordDelta);
                updateSpeed();
                initMarkers();
                drawPlayfield();
                if (debugDraw == 1) {
                    drawParticles(GameBase.fontId);
                }
                // When Entity.state is 5, an overlay and status line are drawn instead of the
                // usual screen.
                if (Entity.state != 5) {
                    paintScreen();
                } else {
                    drawOverlay(40);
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
                            buttons[1].setFrame(0);
                            drawHint(88, 210);
                        }
                        if (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7)
                            || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9)
                            || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15)
                            || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2)) {
                            releaseAllData();
                            GameBase.collectGarbage();
                            GameBase.fontId.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            setupSprites();
                            requestState(10, 14);
                        }
                    }
                    // The finish banner shows only while the player is still moving, outside modes
                    // 2 and 3, with pauseTimer at 0.
                    if (player.speed > 0 && mode != 3 && mode != 2 && pauseTimer == 0) {
                        drawBanner(21);
                    }
                    // Mode 1 result screen once the player has stopped. It draws the name and
                    // position table every frame and picks one of five key-press outcomes from
                    // loaded, altEnding and selectedItem.
                    if (mode == 1 && player.speed == 0) {
                        playSoundLoop(10, -1);
                        pauseTimer = 0;
                        Entity.refreshNames();
                        int rowY = 20;
                        drawTileColumn();
                        lastIndex = 0;
                        GameBase.openPack("/TEXT");
                        GameBase.openPack("/7");
                        buttonImage = loadImage(18);
                        drawRegionAt(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 6, 20);
                        drawRegionAt(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 2, buttonImage.getWidth(), 6, 20);
                        buttons[1].setFrame(1);
                        drawLocalizedText(68, 1, 88, 15, 17);
                        drawLocalizedText(66, 1, 10, 35, 20);
                        drawLocalizedText(67, 1, 140, 35, 24);
                        rowY += 25;
                        buttons[1].setFrame(0);
                        for (int entry = 0; entry < menuLabels.length; entry++) {
                            if (menuLabels[entry].equals(player.name)) {
                                buttons[1].setFrame(1);
                            }
                            drawText(menuLabels[entry], 1, 10, rowY, 20);
                            drawMessage(playerOrder[entry], 1, 140, rowY, 24);
                            rowY += 10;
                            // loaded becomes true only when the player's row shows first place and
                            // resultPending is still set. Any other place sets it false and keeps
                            // that place in comboCount.
                            if (menuLabels[entry].equals(player.name) && playerOrder[entry] == 1 && resultPending) {
                                loaded = true;
                            } else if (menuLabels[entry].equals(player.name) && playerOrder[entry] != 1 && resultPending) {
                                loaded = false;
                                resultPending = true;
                                comboCount = playerOrder[entry];
                                System.out.println(new StringBuffer().append("positionPlayer =").append(comboCount).toString());
                            }
                            if (menuLabels[entry].equals(player.name)) {
                                buttons[1].setFrame(0);
                            }
                        }
                        if (GameBase.currentTimeMs % 2000 > 1000) {
                            buttons[1].setFrame(0);
                            drawHint(88, 210);
                        }
                        if (frameCount == 1L || forceRedraw) {
                            playSoundLoop(10, -1);
                        }
                        // The reward slot is picked only once, because resultPending is cleared
                        // right after findFreeSlot.
                        if (loaded && resultPending) {
                            selectedItem = Entity.findFreeSlot();
                            resultPending = false;
                        }
                        // The branch conditions use slightly different key lists. Example: with
                        // loaded true and a slot picked, key 19 is not in the first list, so it
                        // falls through to the last branch and returns to the menu.
                        if (selectedItem != -1 && loaded && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(17)
                            || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(16)
                            || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9)
                            || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15)
                            || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            GameBase.fontId.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            GameBase.openPack("/7");
                            buttonOn = loadImage(38);
                            panelImage = loadImage(36);
                            headerImage = loadImage(25);
                            drawBackground(42);
                            buttons[1].setFrame(1);
                            GameBase.openPack("/4");
                            playSound(12);
                            drawLocalizedText(65, 1, 88, 20, 17);
                            buttons[1].setFrame(0);
                            drawLabel(GameBase.getText(57), 1, 88, 60, 17);
                            buttons[1].setFrame(1);
                            drawLocalizedText(selectedItem, 1, 88, 54, 3);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawRegionAt(buttonOn, 0, 0, buttonOn.getWidth(), buttonOn.getHeight(), 0, 0, 108, 20);
                            buttons[1].setFrame(0);
                            drawHint(88, 210);
                            GameBase.closePack();
                            GameBase.clearKeys();
                            changeState(63);
                        } else if (!loaded && altEnding && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(16)
                            || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(6)
                            || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9)
                            || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15)
                            || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            GameBase.fontId.setColor(0);
                            GameBase.openPack("/7");
                            fillClipped(0, 0, 176, 220);
                            backgroundImage2 = loadImage(42);
                            panelImage = loadImage(36);
                            headerImage = loadImage(25);
                            drawBackground(42);
                            buttons[1].setFrame(1);
                            GameBase.openPack("/4");
                            buttons[1].setFrame(0);
                            drawLocalizedText(76, 1, 88, 60, 17);
                            buttons[1].setFrame(1);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawRegionAt(backgroundImage2, 0, 0, backgroundImage2.getWidth(), backgroundImage2.getHeight(), 0, 0, 108, 20);
                            GameBase.closePack();
                            GameBase.clearKeys();
                            changeState(63);
                        } else if (selectedItem == -1 && loaded && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(17)
                            || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(16)
                            || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4)
                            || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3)
                            || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            GameBase.fontId.setColor(0);
                            GameBase.openPack("/7");
                            fillClipped(0, 0, 176, 220);
                            buttonOn = loadImage(38);
                            panelImage = loadImage(36);
                            playSound(12);
                            headerImage = loadImage(25);
                            drawBackground(42);
                            buttons[1].setFrame(1);
                            GameBase.openPack("/4");
                            drawLocalizedText(65, 1, 88, 20, 17);
                            if (messageBuffer == null) {
                                messageBuffer = new StringBuffer();
                            }
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append("1");
                            messageBuffer.append(GameBase.getText(60));
                            buttons[1].setFrame(0);
                            drawText(messageBuffer.toString(), 1, 88, 60, 17);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawRegionAt(buttonOn, 0, 0, buttonOn.getWidth(), buttonOn.getHeight(), 0, 0, 108, 20);
                            buttons[1].setFrame(0);
                            drawHint(88, 210);
                            GameBase.closePack();
                            GameBase.clearKeys();
                            changeState(63);
                        } else if (!loaded && !altEnding && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(16)
                            || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(6)
                            || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9)
                            || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15)
                            || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            GameBase.fontId.setColor(0);
                            GameBase.openPack("/7");
                            fillClipped(0, 0, 176, 220);
                            backgroundImage2 = loadImage(42);
                            panelImage = loadImage(36);
                            headerImage = loadImage(25);
                            drawBackground(42);
                            buttons[1].setFrame(1);
                            GameBase.openPack("/4");
                            if (messageBuffer == null) {
                                messageBuffer = new StringBuffer();
                            }
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append(Integer.toString(comboCount));
                            messageBuffer.append(GameBase.getText(60));
                            buttons[1].setFrame(0);
                            drawText(messageBuffer.toString(), 1, 88, 60, 17);
                            buttons[1].setFrame(1);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawRegionAt(backgroundImage2, 0, 0, backgroundImage2.getWidth(), backgroundImage2.getHeight(), 0, 0, 108, 20);
                            GameBase.closePack();
                            GameBase.clearKeys();
                            stopSound();
                            GameBase.fontId.setColor(0);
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
                            GameBase.fontId.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            setupSprites();
                            requestState(10, 14);
                            break;
                        }
                    } else if (mode == 0 && player.speed == 0) {
                        currentLevel = 0;
                        allCleared = true;
                        for (int track = 0; track < 9; track++) {
                            if (!trackFlags[track]) {
                                allCleared = false;
                            }
                        }
                        pauseTimer = 0;
                        trackFlags[activeSlot] = true;
                        GameBase.openPack("/7");
                        buttonImage = loadImage(18);
                        // One-time setup per result, armed by state 32: names are refreshed, slots
                        // prepared, a reward slot picked and the result music started.
                        if (firstVisit) {
                            Entity.refreshNames();
                            Entity.prepareSlots();
                            selectedItem = Entity.pickNextSlot();
                            playSoundLoop(10, -1);
                            firstVisit = false;
                        }
                        int rowY = 20;
                        drawTileColumn();
                        lastIndex = 0;
                        GameBase.openPack("/TEXT");
                        GameBase.openPack("/7");
                        buttonImage = loadImage(18);
                        drawRegionAt(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 6, 20);
                        drawRegionAt(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 2, buttonImage.getWidth(), 6, 20);
                        buttons[1].setFrame(1);
                        drawLocalizedText(68, 1, 88, 15, 17);
                        drawLocalizedText(67, 1, 40, 35, 24);
                        drawLocalizedText(66, 1, 50, 35, 20);
                        drawLocalizedText(69, 1, 170, 35, 24);
                        rowY += 25;
                        buttons[1].setFrame(0);
                        for (int entry = 0; entry < menuLabels.length; entry++) {
                            if (menuLabels[entry].equals(player.name)) {
                                buttons[1].setFrame(1);
                            }
                            drawMessage(playerOrder[entry], 1, 40, rowY, 24);
                            drawText(menuLabels[entry], 1, 50, rowY, 20);
                            drawText(Integer.toString(attackPower[entry]), 1, 170, rowY, 24);
                            rowY += 10;
                            // Places 1 to 3 count as a podium (loaded true) and 4 or lower do not.
                            // Either way comboCount keeps the place number for the message below.
                            if (menuLabels[entry].equals(player.name) && playerOrder[entry] >= 1 && playerOrder[entry] <= 3) {
                                loaded = true;
                                comboCount = playerOrder[entry];
                            } else if (menuLabels[entry].equals(player.name) && playerOrder[entry] >= 4) {
                                loaded = false;
                                comboCount = playerOrder[entry];
                            }
                            if (menuLabels[entry].equals(player.name)) {
                                buttons[1].setFrame(0);
                            }
                        }
                        if (GameBase.currentTimeMs % 2000 > 1000) {
                            buttons[1].setFrame(0);
                            drawLocalizedText(70, 1, 88, 207, 17);
                        }
                        // Podium with a reward slot and tracks still left: the car at selectedItem
                        // is unlocked and the reward screen is drawn. The trophy image depends on
                        // first place versus second or third.
                        if (selectedItem != -1 && !allCleared && loaded && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(16) || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            carIds[selectedItem] = 1;
                            playSound(12);
                            GameBase.fontId.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            drawTiledColumn(80 + selectedIndex[0] * 25 - 12, 2, 1);
                            GameBase.openPack("/7");
                            buttonOn = loadImage(38);
                            buttonImage2 = loadImage(39);
                            panelImage = loadImage(36);
                            headerImage = loadImage(25);
                            drawBackground(42);
                            GameBase.openPack("/4");
                            buttons[1].setFrame(1);
                            drawLocalizedText(65, 1, 88, 20, 17);
                            buttons[1].setFrame(0);
                            drawLabel(GameBase.getText(54), 1, 88, 60, 3);
                            buttons[1].setFrame(1);
                            buttons[1].setFrame(0);
                            buttons[1].setFrame(1);
                            drawUnlockedCar(selectedItem);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            for (int entry = 0; entry < menuLabels.length; entry++) {
                                if (menuLabels[entry].equals(player.name) && playerOrder[entry] == 1) {
                                    drawRegionAt(buttonOn, 0, 0, buttonOn.getWidth(), buttonOn.getHeight(), 0, 0, 108, 20);
                                } else if (menuLabels[entry].equals(player.name) && (playerOrder[entry] == 2 || playerOrder[entry] == 3)) {
                                    drawRegionAt(buttonImage2, 0, 0, buttonImage2.getWidth(), buttonImage2.getHeight(), 0, 0, 108, 20);
                                }
                            }
                            buttons[1].setFrame(0);
                            drawLocalizedText(70, 1, 88, 207, 17);
                            GameBase.closePack();
                            GameBase.clearKeys();
                            changeState(63);
                        } else if (selectedItem == -1 && loaded && !allCleared && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(16) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            playSound(12);
                            GameBase.fontId.setColor(0);
                            GameBase.openPack("/7");
                            fillClipped(0, 0, 176, 220);
                            drawTiledColumn(80 + selectedIndex[0] * 25 - 12, 2, 1);
                            buttonOn = loadImage(38);
                            buttonImage2 = loadImage(39);
                            panelImage = loadImage(36);
                            headerImage = loadImage(25);
                            drawBackground(42);
                            GameBase.openPack("/4");
                            buttons[1].setFrame(1);
                            drawLocalizedText(65, 1, 88, 20, 17);
                            buttons[1].setFrame(0);
                            if (messageBuffer == null) {
                                messageBuffer = new StringBuffer();
                            }
                            messageBuffer.delete(0, messageBuffer.length());
                            messageBuffer.append(Integer.toString(comboCount));
                            // suffix for the finishing place
                            switch (comboCount) {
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
                            buttons[1].setFrame(0);
                            buttons[1].setFrame(1);
                            drawButtonAt(88, 103);
                            drawButtonAt(88, 159);
                            for (int entry = 0; entry < menuLabels.length; entry++) {
                                if (menuLabels[entry].equals(player.name) && playerOrder[entry] == 1) {
                                    drawRegionAt(buttonOn, 0, 0, buttonOn.getWidth(), buttonOn.getHeight(), 0, 0, 108, 20);
                                } else if (menuLabels[entry].equals(player.name) && (playerOrder[entry] == 2 || playerOrder[entry] == 3)) {
                                    drawRegionAt(buttonImage2, 0, 0, buttonImage2.getWidth(), buttonImage2.getHeight(), 0, 0, 108, 20);
                                }
                            }
                            buttons[1].setFrame(0);
                            drawLocalizedText(70, 1, 88, 207, 17);
                            GameBase.closePack();
                            GameBase.clearKeys();
                            changeState(63);
                        }
                        // When all tracks are cleared, the championship ends: progress resets,
                        // activeSlot returns to 0 and initialized is set. Which panel shows
                        // depends on Entity.allUnlocked().
                        if (allCleared) {
                            if (Entity.allUnlocked() && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(16) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                                // The reward car is still granted on this path when a slot was
                                // picked and the player was on the podium.
                                if (selectedItem != -1 && loaded) {
                                    carIds[selectedItem] = 1;
                                }
                                GameBase.fontId.setColor(0);
                                fillClipped(0, 0, 176, 220);
                                drawTiledColumn(80 + selectedIndex[0] * 25 - 12, 2, 1);
                                GameBase.openPack("/7");
                                buttonOn = loadImage(41);
                                panelImage = loadImage(36);
                                headerImage = loadImage(25);
                                drawBackground(42);
                                GameBase.openPack("/4");
                                buttons[1].setFrame(1);
                                drawLocalizedText(65, 1, 88, 20, 17);
                                buttons[1].setFrame(0);
                                drawLocalizedText(55, 1, 88, 60, 17);
                                drawButtonAt(88, 103);
                                drawButtonAt(88, 159);
                                drawButtonAt(88, 103);
                                drawButtonAt(88, 159);
                                drawRegionAt(buttonOn, 0, 0, buttonOn.getWidth(), buttonOn.getHeight(), 0, 0, 108, 20);
                                playSound(12);
                                buttons[1].setFrame(0);
                                drawLocalizedText(70, 1, 88, 207, 17);
                                if (GameBase.currentTimeMs % 2000 > 1000) {
                                    buttons[1].setFrame(0);
                                }
                                Entity.resetProgress();
                                activeSlot = 0;
                                initialized = true;
                                GameBase.closePack();
                                GameBase.clearKeys();
                                changeState(63);
                            } else if (!Entity.allUnlocked() && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(16) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                                if (selectedItem != -1 && loaded) {
                                    carIds[selectedItem] = 1;
                                }
                                GameBase.fontId.setColor(0);
                                GameBase.openPack("/7");
                                fillClipped(0, 0, 176, 220);
                                drawTiledColumn(80 + selectedIndex[0] * 25 - 12, 2, 1);
                                backgroundImage2 = loadImage(42);
                                panelImage = loadImage(36);
                                headerImage = loadImage(25);
                                drawBackground(42);
                                GameBase.openPack("/4");
                                buttons[1].setFrame(0);
                                drawLabel(GameBase.getText(75), 1, 88, 10, 17);
                                playSound(13);
                                drawButtonAt(88, 103);
                                drawButtonAt(88, 159);
                                drawButtonAt(88, 103);
                                drawButtonAt(88, 159);
                                drawRegionAt(backgroundImage2, 0, 0, backgroundImage2.getWidth(), backgroundImage2.getHeight(), 0, 0, 108, 20);
                                buttons[1].setFrame(0);
                                if (GameBase.currentTimeMs % 2000 > 1000) {
                                    buttons[1].setFrame(0);
                                    drawLocalizedText(70, 1, 88, 207, 17);
                                }
                                GameBase.closePack();
                                Entity.resetProgress();
                                activeSlot = 0;
                                initialized = true;
                                GameBase.clearKeys();
                                changeState(63);
                            }
                        } else if (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(16) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(19) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2)) {
                            releaseAllData();
                            GameBase.collectGarbage();
                            GameBase.fontId.setColor(0);
                            fillClipped(0, 0, 176, 220);
                            setupSprites();
                            requestState(10, 32);
                            break;
                        }
                    } else if (mode == 3) {
                        pauseTimer = 0;
                        drawTimeAttackResult();
                        buttons[1].setFrame(0);
                        drawLocalizedText(70, 1, 88, 177, 17);
                        if (player.speed == 0 && (GameBase.isKeyPressed(18) || GameBase.isKeyPressed(5) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(17) || GameBase.isKeyPressed(7) || GameBase.isKeyPressed(4) || GameBase.isKeyPressed(9) || GameBase.isKeyPressed(13) || GameBase.isKeyPressed(16) || GameBase.isKeyPressed(6) || GameBase.isKeyPressed(3) || GameBase.isKeyPressed(15) || GameBase.isKeyPressed(1) || GameBase.isKeyPressed(2))) {
                            loading = true;
                            finalPosition = currentLevel - 1;
                            mode = 0;
                            startRace();
                            break;
                        }
                    }
                }
                // needsReset raised earlier in this frame is cleared before the frame ends, except
                // on the paths that break out early.
                needsReset = false;
                break;

            // Race start sequence. nightTimer steps from 0 to 14; lightLevel times each step,
            // sprite 22 shows the current countdown frame, and key 5 skips straight into the race.
            case 56: {
                if (nightTimer >= 1) {
                    lightLevel += coordDelta;
                }
                boolean slowing = true;
                // queueOffset counts down by the frame step, and player.move is told to slow only
                // while it is still positive.
                if (Entity.queueOffset > 0) {
                    Entity.queueOffset -= coordDelta;
                } else {
                    slowing = false;
                    Entity.queueOffset = 0;
                }
                player.move(coordDelta, 10240, 6, slowing);
                int frame = -1;
                GameBase.fontId.setColor(backgroundColor);
                fillClipped(0, 0, 176, 220);
                drawRegionAt(imgShop, 0, 0, imgShop.getWidth(), imgShop.getHeight(), 0, 0, -drawOffset, 20);
                switch (nightTimer) {
                    // Step 0 runs once: it stops the player, fixes the starting heading at 841 and
                    // backs the camera up by bobOffset. Example: segment 0, progress 100 and
                    // bobOffset 300 give initState 824 and inputMode mapCols - 1.
                    case 0:
                        shield = 8192000;
                        lightLevel = 0;
                        player.speed = 0;
                        player.nitro = 0;
                        Entity.drawEnabled = 1;
                        nightTimer++;
                        inputMode = player.segment;
                        initState = player.segmentProgress - bobOffset;
                        if (initState < 0) {
                            initState += 1024;
                            inputMode--;
                            if (inputMode < 0) {
                                inputMode += mapCols;
                            }
                        }
                        headingOffset = 841;
                        bonusCount2 = 0;
                        counterA = player.position;
                        baseY = roundMax;
                        Entity.steering = 0;
                        drawPlayfield();
                        break;

                    case 1: {
                        // The heading drops by 5 per frame until it reaches defaultX, which ends
                        // step 1. Example: defaultX 641 takes 40 frames.
                        headingOffset -= 5;
                        int cameraX = cameraBaseX + (cosTable[player.segment] * player.segmentProgress >> 10) - (anchorOffset << 1);
                        int previousIconY = iconY;
                        iconY = GameBase.angleOf(cameraX) % 360;
                        iconY *= angleScale;
                        int weightedSum = 0;
                        int weightTotal = 0;
                        int gripFixed = GameBase.fixedOf(gripOffset);
                        // weighted average over the last ten road segments
                        for (int n = 0; n < 10; n++) {
                            weightedSum += GameBase.fixedMul(GameBase.curveOf(historyBuffer[((inputMode + 10) - n) % mapCols]), gripFixed) * (n + 1);
                            weightTotal += n + 1;
                        }
                        weightedSum /= weightTotal;
                        int curveOffset = GameBase.fixedToInt(weightedSum);
                        finalOffset = (angleHistory[10] - gripOffset) - curveOffset + offsetBias;
                        // Half the change in angle is added. The loops then bring drift into
                        // -driftWrap..0; example with driftWrap 360: 50 becomes -310 and -400
                        // becomes -40.
                        drift += iconY - previousIconY >> 1;
                        if (drift > 0) {
                            for (; drift > 0; drift -= driftWrap) {
                            }
                        } else {
                            while (drift + driftWrap < 0) {
                                drift += driftWrap;
                            }
                        }
                        drawOffset = finalOffset + baseOffset;
                        if (headingOffset < defaultX) {
                            headingOffset = defaultX;
                        }
                        player.motionState = 0;
                        if (headingOffset <= defaultX) {
                            lightLevel = 0;
                            nightTimer++;
                            Entity.drawEnabled = 1;
                        }
                        break;
                    }
                    // From step 2, even steps wait for lightLevel to pass a threshold, then reset
                    // it. Odd steps 4, 6, 8, 11 and 13 last one frame and keep the same banner
                    // frame.
                    case 2:
                        frame = 0;
                        bannerY2 += 9;
                        if (bannerY2 > 75) {
                            bannerY2 = 75;
                        }
                        if (lightLevel > 4096) {
                            lightLevel = 0;
                            nightTimer++;
                        }
                        break;
                    case 3:
                        drawLocalizedText(58, 1, 88, 110, 17);
                        frame = 1;
                        if (lightLevel > 3276) {
                            lightLevel = 0;
                            nightTimer++;
                        }
                        break;
                    case 4:
                        frame = 1;
                        nightTimer++;
                        break;
                    case 5:
                        drawLocalizedText(58, 1, 88, 110, 17);
                        frame = 2;
                        if (lightLevel > 3276) {
                            lightLevel = 0;
                            nightTimer++;
                        }
                        break;
                    case 6:
                        frame = 2;
                        nightTimer++;
                        break;
                    case 7:
                        drawLocalizedText(58, 1, 88, 110, 17);
                        frame = 3;
                        if (lightLevel > 3276) {
                            lightLevel = 0;
                            nightTimer++;
                        }
                        break;
                    case 8:
                        frame = 3;
                        nightTimer++;
                        break;
                    case 9:
                        drawLocalizedText(58, 1, 88, 110, 17);
                        frame = 4;
                        if (lightLevel > 3276) {
                            lightLevel = 0;
                            // Step 9 jumps by two, straight to step 11, so step 10 never runs when
                            // coming from step 9.
                            nightTimer += 2;
                        }
                        break;
                    case 10:
                        drawLocalizedText(58, 1, 88, 110, 17);
                        headingOffset = defaultX;
                        frame = 6;
                        if (lightLevel > 3276) {
                            lightLevel = 0;
                            nightTimer++;
                        }
                        break;
                    case 11:
                        frame = 6;
                        nightTimer++;
                        break;
                    case 12:
                        player.motionState = 1;
                        frame = 5;
                        if (lightLevel > 3276) {
                            lightLevel = 0;
                            nightTimer++;
                        }
                        break;
                    case 13:
                        frame = 5;
                        nightTimer++;
                        break;
                    // Step 14 starts the race and hands over to state 54.
                    case 14:
                        frame = -1;
                        Entity.beginRace();
                        changeState(54);
                        renderFlags |= 0x80;
                        break;
                    default:
                        break;
                }
                // lightLevel equals coordDelta only on the first frame after a reset, so this beep
                // fires once as each of steps 3, 5, 7 and 9 begins. Sound 8 below marks step 12
                // the same way.
                if (nightTimer >= 3 && nightTimer <= 9 && lightLevel == coordDelta && nightTimer % 2 == 1) {
                    playSound(7);
                }
                if (nightTimer == 12 && lightLevel == coordDelta) {
                    playSound(8);
                }
                GameBase.fontId.setColor(0);
                fillClipped(0, 0, 176, 220);
                drawPlayfield();
                if (debugDraw == 1) {
                    drawParticles(GameBase.fontId);
                }
                if (frame != -1) {
                    sprites[22].drawTileAt(GameBase.fontId, frame, 88, bannerY2, 0);
                }
                // Key 5 skips the sequence: it sets the heading, applies tickPenalty, lerps shield
                // toward the higher value and jumps to state 54. queueOffset is set only when
                // keyTimes[5] or keyTimes[1] equals 1.
                if (GameBase.keyTimes[5] > 0) {
                    if (GameBase.keyTimes[5] == 1 || GameBase.keyTimes[1] == 1) {
                        Entity.queueOffset = 3276;
                    }
                    headingOffset = defaultX;
                    player.tickPenalty(coordDelta);
                    shield = lerp(shield, 77824000, coordDelta * 3);
                    changeState(54);
                    GameBase.clearKeys();
                } else {
                    shield = lerp(shield, 8192000, coordDelta * 3);
                }
                // renderFlags is only ORed here, never cleared, so bits 0x40 and 0x80 build up
                // across frames.
                if (nightTimer < 8 && shield >= 73728000) {
                    renderFlags |= 0x40;
                } else {
                    renderFlags |= 0x80;
                }
                break;
            }

            // Respawn wait: after the countdown goes negative, the player is placed back at the
            // current spot with speed argument 0. It moves forward 1024 at a time until
            // anyMarked() reports false, steering and crash state are reset, and the previous
            // state is restored.
            case 57:
                GameBase.fontId.setColor(0);
                fillClipped(0, 0, 176, 220);
                countdown -= coordDelta;
                if (countdown < 0) {
                    player.placeAt(player.lapCount, player.segment, player.segmentProgress, player.position, 0);
                    while (anyMarked()) {
                        player.advance(1024);
                    }
                    Entity.turnOffset = 0;
                    Entity.turnRate = 0;
                    brightness = 0;
                    counterA = player.position;
                    player.hasCollided = false;
                    player.crashed = false;
                    player.stunTimer = 0;
                    Entity.clearQueue();
                    restoreState();
                }
                break;

            case 58:
                GameBase.setColor(0);
                fillClipped(0, 0, 176, 220);
                GameBase.fontId.setColor(267386880);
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
                // -1 means no stored override; any other value is copied into keyStates[0] before
                // the options screen updates.
                if (babeSlotA != -1) {
                    keyStates[0] = (byte) babeSlotA;
                }
                updateOptionsScreen();
                break;

            // Full progress reset on yes: nine track slots are cleared, positions return to
            // identity order, and arrays are checked for null before being written.
            case 61:
                if (drawOptionMenu(1, 78, 79, 80, true)) {
                    if (selectedIndex[1] == 1) {
                        for (int slot = 0; slot < 9; slot++) {
                            babeIds[slot] = 0;
                            bestScores[slot] = 0;
                            if (trackFlags != null) {
                                trackFlags[slot] = false;
                            }
                        }
                        counterK = 0;
                        counterL = 0;
                        ammo = 0;
                        counterJ = 0;
                        if (playerOrder != null) {
                            for (int slot = 0; slot < playerOrder.length; slot++) {
                                playerOrder[slot] = slot;
                            }
                        }
                        if (defense != null) {
                            for (int slot = 0; slot < defense.length; slot++) {
                                defense[slot] = 0;
                            }
                        }
                        if (levelCleared != null) {
                            for (int slot = 0; slot < levelCleared.length; slot++) {
                                levelCleared[slot] = 0;
                            }
                        }
                        initFlags();
                        initLapTimes();
                        initialized = true;
                        babeSlotA = -1;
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

            // Partial reset over 14 slots without null checks, so playerOrder, defense and
            // levelCleared must exist and hold at least 14 entries. Both answers save and return
            // to state 14.
            case 62:
                if (drawOptionMenu(1, 78, 79, 80, true)) {
                    if (selectedIndex[1] == 1) {
                        for (int slot = 0; slot < 14; slot++) {
                            playerOrder[slot] = slot;
                            defense[slot] = 0;
                            levelCleared[slot] = 0;
                        }

                        babeSlotA = -1;
                        activeSlot = 0;
                        rankLevels = GameBase.computeRanks(levelCleared);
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
                // The blinking hint is drawn at y 260, as given.
                if (GameBase.currentTimeMs % 2000 > 1000) {
                    buttons[1].setFrame(0);
                    drawLocalizedText(70, 1, 88, 260, 17);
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
                            GameBase.fontId.setColor(0);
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
                            GameBase.fontId.setColor(0);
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
            // restored from bestTimeC and the game goes to state 60.
            case 64:
                if (needsReset) {
                    selectedIndex[0] = selectedIndex2;
                    needsReset = false;
                }
                if (initialized) {
                    GameBase.fontId.setColor(0);
                    fillClipped(0, 0, 176, 220);
                    drawTopBar();
                    drawBackground(42);
                    drawTitle(101);
                    drawButtonAt(countD, countE);
                    int rowY = 49;
                    // Rows sit 25 pixels apart from y 49, so at 49, 74 and 99, while the cursor
                    // target uses 38 plus 25 per row.
                    for (int item = 0; item < digitKeys.length; item++) {
                        buttons[1].setFrame(selectedIndex[0] == item ? 1 : 0);
                        drawLocalizedText(digitKeys[item], 1, 88, rowY, 17);
                        rowY += 25;
                        buttons[1].setFrame(0);
                    }
                    drawStatusLine(3);
                    setTarget(countD, 38 + selectedIndex[0] * 25);
                    moveTowardTarget();
                    selectedIndex2 = selectedIndex[0];
                    bestTimeC = selectedIndex[0];
                    if (handleMenuKeys(0, digitKeys.length, true, true)) {
                        navigateState(selectedIndex[0], true);
                    }
                    if (GameBase.isKeyPressed(19)) {
                        goBackState();
                    }
                } else {
                    selectedIndex2 = bestTimeC;
                    changeState(60);
                }
                break;

            // Same three-row menu as state 64, but after confirming, the choice is kept in
            // selectedIndex2 and the cursor returns to row 0 for the next screen.
            case 66: {
                if (needsReset) {
                    selectedIndex[0] = selectedIndex2;
                    needsReset = false;
                }
                GameBase.fontId.setColor(0);
                fillClipped(0, 0, 176, 220);
                drawTopBar();
                drawBackground(42);
                drawTitle(101);
                drawButtonAt(countD, countE);
                int rowY = 49;
                for (int item = 0; item < digitKeys.length; item++) {
                    buttons[1].setFrame(selectedIndex[0] == item ? 1 : 0);
                    drawLocalizedText(digitKeys[item], 1, 88, rowY, 17);
                    rowY += 25;
                    buttons[1].setFrame(0);
                }
                drawStatusLine(3);
                setTarget(countD, 38 + selectedIndex[0] * 25);
                moveTowardTarget();
                selectedIndex2 = selectedIndex[0];
                if (handleMenuKeys(0, digitKeys.length, true, true)) {
                    navigateState(selectedIndex[0], true);
                    selectedIndex2 = selectedIndex[0];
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
                    selectedIndex[0] = selectedIndex2;
                    needsReset = false;
                }
                GameBase.fontId.setColor(0);
                fillClipped(0, 0, 176, 220);
                drawTopBar();
                drawBackground(42);
                drawTitle(101);
                drawButtonAt(countD, countE);
                int rowY = 49;
                for (int item = 0; item < digitKeys.length; item++) {
                    buttons[1].setFrame(selectedIndex[0] == item ? 1 : 0);
                    drawLocalizedText(digitKeys[item], 1, 88, rowY, 17);
                    rowY += 25;
                    buttons[1].setFrame(0);
                }
                drawStatusLine(3);
                setTarget(countD, 38 + selectedIndex[0] * 25);
                moveTowardTarget();
                selectedIndex2 = selectedIndex[0];
                if (handleMenuKeys(0, digitKeys.length, true, true)) {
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
}
