/*
 * Loads game data from packed resources and saved records into static fields, and drives state
 * switching and per-frame timing. drawPlayerPanel, loadCarRatios, loadFonts, loadFont and
 * loadTrackCurve each select a resource by index and read values in a fixed order. loadRmsData
 * decodes the MOTO1, MOTO2 and MOTO3 records from fixed byte offsets, using readInt for big-endian
 * ints and readString for zero-terminated text. State changes go through changeState, which keeps
 * the previous State and raises bonusActive; latchChangeFlag later turns that into a one-shot
 * screenChanged. loadFonts must run before loadFont, because loadFont reads the glyph tables that
 * loadFonts fills.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    // Загрузка параметров машины из ресурса
    public static final void drawPlayerPanel(int index, Entity ent) {
        try {
            selectResource(index);
            skip(3);
            // The value is discarded, but the read keeps the stream position aligned.
            readPacked();
            ent.baseForce = decodeFixed(readPacked());
            ent.power = fixedShift(readPacked(), 8);
            readByte();
            skip(1);
            ent.speedCap = GameScreen.msToKmh(readPacked());
            int n = readByte();
            // Index 0 is fixed at 0, so gear j maps straight to gearSpeeds[j]; for example, n = 5
            // gives six entries.
            ent.gearSpeeds = new int[n + 1];
            ent.gearSpeeds[0] = 0;
            for (int j = 0; j < n; j++) {
                int k = readPacked();
                ent.gearSpeeds[j + 1] = GameScreen.msToKmh(k);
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
            ent.resetPosition(0, 0, 0, 0, 0);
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
        // pendingFlag lasts one frame: it is copied into redraw and then cleared.
        redraw = pendingFlag;
        pendingFlag = false;
        if (redraw) {
            if ((State == 15) || (State == 61) || (State == 62) || (State == 28)) {
                bonusFlags[1] = 0;
            }
            if (State == 27) {
                bonusFlags[0] = 0;
            }
        }
        lastTick = System.currentTimeMillis();
        // Caps the step that is added to accumulated; for example, a delta of 2000 adds only 819.
        if (frameDelta > 819) {
            frameDelta = 819;
        }
        accumulated += frameDelta;
        frameNo++;
    }

    // Фиксация флага смены состояния
    private static void latchChangeFlag() {
        // While paused, bonusActive stays set, so the change is latched after unpausing.
        if (paused) {
            return;
        }
        // Gives screenChanged true for exactly one latch after each changeState or setStateQuiet.
        screenChanged = bonusActive;
        bonusActive = false;
    }

    // Смена состояния с запоминанием предыдущего
    private static void changeState(int paramInt) {
        if (paramInt == 18) {
            cursorX = 300;
        }
        
        // Only one level of history is kept, so two changes in a row lose the earlier state.
        oldState = State;
        State = paramInt;
        curveDamping = 0;
        needsReset = true;
        bonusActive = true;
        frameCount = 0L;
    }

    /**
     * Unlike changeState, this leaves oldState and frameCount untouched.
     */
    private static void setStateQuiet(int paramInt) {        
        State = paramInt;
        curveDamping = 0;
        needsReset = true;
        bonusActive = true;
    }

    public static void requestState(int state, int val) {
        changeState(state);
        // Stored after the change, so restoreState can later move to val; nextState is not cleared
        // by that move.
        nextState = val;
    }

    private static void restoreState() {
        changeState(nextState);
    }

    private static void restorePreviousState() {
        changeState(oldState);
    }

    public static final int[] cellTable = {3, 7, 5, 89, 4, 8, 9};
    
    private static void loadRmsData() throws Exception {
        int arr_len;
        byte[] arrayOfByte = null;
        byte[] int_b = new byte[4];
        byte[] str;
        log("Loading RMS...");
        // A missing MOTO1 only triggers initRms; MOTO2 and MOTO3 are still read. carIds, babeIds
        // and babeFlags must already be allocated, and MOTO1 needs at least 208 bytes.
        if ((arrayOfByte = readRecord("MOTO1")) == null) {
            initRms();
        } else {
            blinkOn = (arrayOfByte[8] == 1);
            hasSettings = arrayOfByte[188] != 0;
            lastChoice = arrayOfByte[176];
            for (int ind = 0; ind < 9; ind++){
                // Nine ints per table: for example, ind = 2 reads carIds from offset 20 and
                // babeIds from offset 56.
                copyBytes(arrayOfByte, 12 + ind * 4, int_b, 0, 4);
                carIds[ind] = readInt(int_b);
                
                copyBytes(arrayOfByte, 48 + ind * 4, int_b, 0, 4);
                babeIds[ind] = readInt(int_b);
            }
            copyBytes(arrayOfByte, 204, int_b, 0, 4);
            counterJ = readInt(int_b);
            copyBytes(arrayOfByte, 192, int_b, 0, 4);
            counterK = readInt(int_b);
            copyBytes(arrayOfByte, 196, int_b, 0, 4);
            counterL = readInt(int_b);
            copyBytes(arrayOfByte, 200, int_b, 0, 4);
            ammo = readInt(int_b);
            copyBytes(arrayOfByte, 84, int_b, 0, 4);
            babeSlotA = readInt(int_b);
            
            for (int ind = 0; ind < 14; ind++){
                copyBytes(arrayOfByte, 116 + ind * 4, int_b, 0, 4);
                babeFlags[ind] = readInt(int_b);
            }
            copyBytes(arrayOfByte, 92, int_b, 0, 4);
            // Any nonzero int at offset 92 sets initialized.
            if ((arr_len = readInt(int_b)) == 0) {
                initialized = false;
            } else {
                initialized = true;
            }
            copyBytes(arrayOfByte, 96, int_b, 0, 4);
            activeSlot = readInt(int_b);
            copyBytes(arrayOfByte, 100, int_b, 0, 4);
            attempts = readInt(int_b);
            copyBytes(arrayOfByte, 104, int_b, 0, 4);
            spareCount = readInt(int_b);
            copyBytes(arrayOfByte, 108, int_b, 0, 4);
            activeLevel = readInt(int_b);
            copyBytes(arrayOfByte, 112, int_b, 0, 4);
            bestTime = readInt(int_b);
        }
        /**Чтение MOTO2 данных*/
        if ((arrayOfByte = GameBase.readRecord("MOTO2")) != null) {
            if (rankLevels == null) {
                rankLevels = new int[14];
            }
            // MOTO2 layout: ranks at 0–55, 14 names of 22 bytes at 56–363, the name index at 364,
            // track bytes at 368–376 and cleared flags at 377–432, so the record needs at least
            // 433 bytes.
            for (int i = 0; i < 14; i++) {
                GameBase.copyBytes(arrayOfByte, 0 + i * 4, int_b, 0, 4);
                rankLevels[i] = GameScreen.readInt(int_b);
            }
            if (levelCleared == null) {
                levelCleared = new int[14];
            }
            int j = 377;
            for (int i = 0; i < 14; i++) {
                GameBase.copyBytes(arrayOfByte, j, int_b, 0, 4);
                levelCleared[i] = GameScreen.readInt(int_b);
                j += 4;
            }
            if (playerNames == null) {
                playerNames = new String[14];
            }
            str = new byte[22];
            for (int i = 0; i < 14; i++) {
                GameBase.copyBytes(arrayOfByte, 56 + i * 22, str, 0, 22);
                playerNames[i] = GameScreen.readString(str);
            }
            if (player == null) {
                player = new Entity(0);
            }
            GameBase.copyBytes(arrayOfByte, 364, int_b, 0, 4);
            // The stored index must be 0–13; anything else throws out of this method.
            player.name = playerNames[GameScreen.readInt(int_b)];
            currentCarName = player.name;
            if (trackFlags == null) {
                trackFlags = new boolean[9];
            }
            for (int i = 0; i < trackFlags.length; i++) {
                if (arrayOfByte[368 + i] == 0) {
                    trackFlags[i] = false;
                } else {
                    trackFlags[i] = true;
                }
            }
        }
        /**Чтение MOTO3 данных*/
        if ((arrayOfByte = readRecord("MOTO3")) == null) {
            // Without MOTO3, saveSlot keeps its previous value.
            return;
        }
        copyBytes(arrayOfByte, 0, int_b, 0, 4);
        saveSlot = readInt(int_b);
    }

    private static int readInt(byte[] paramArrayOfByte) {
        // Big-endian; masking with 0xFF stops sign extension, so bytes 00 00 01 2C give 300.
        return (paramArrayOfByte[0] & 0xFF) << 24 | (paramArrayOfByte[1] & 0xFF) << 16 | (paramArrayOfByte[2] & 0xFF) << 8 | paramArrayOfByte[3] & 0xFF;
    }

    /**
     * Finds the first zero byte: a zero at position 0 gives null, no zero uses the whole array,
     * and otherwise the prefix before it is used, so "AB\0…" gives "AB". The platform's default
     * encoding is used.
     */
    private static String readString(byte[] paramArrayOfByte) {
        String str;
        int i = 0;
        byte[] arrayOfByte = null;
        while (i < paramArrayOfByte.length) {
            if (paramArrayOfByte[i] != 0) {
                i++;
                continue;
            }
            if (i == 0) {
                return null;
            }
            arrayOfByte = new byte[i];
            break;
        }
        if (arrayOfByte == null) {
            str = new String(paramArrayOfByte);
        } else {
            for (int j = 0; j < arrayOfByte.length; j++) {
                arrayOfByte[j] = paramArrayOfByte[j];
            }
            str = new String(arrayOfByte);
        }
        return str;    }

    /**
     * Returns null for a null string and also when getBytes throws, since the exception is
     * swallowed.
     */
    private static byte[] toBytes(String paramString) {
        byte[] arrayOfByte = null;
        if (paramString == null) {
            return null;
        }
        try {
            arrayOfByte = paramString.getBytes();
        } catch (Exception localException) {
        }
        return arrayOfByte;    }

    /**
     * Inverse of readInt; it needs at least four bytes and ignores a null array.
     */
    private static void writeInt(byte[] paramArrayOfByte, int paramInt) {
        if (paramArrayOfByte == null) {
            return;
        }
        paramArrayOfByte[0] = ((byte) (0xFF & paramInt >> 24));
        paramArrayOfByte[1] = ((byte) (0xFF & paramInt >> 16));
        paramArrayOfByte[2] = ((byte) (0xFF & paramInt >> 8));
        paramArrayOfByte[3] = ((byte) (0xFF & paramInt));    }

    private static void initRms() throws Exception {
        log("Initializing RMS...");
        
        saveState();
        saveSettings();
        
        // These defaults are set in memory after both saves have run.
        lastChoice = 1;
        blinkOn = true;
    }

    
    
    public GameScreen(Object obj1, Object obj2) {
        super(obj1, obj2);
        
        // oldState is reset afterwards, so the first state has no previous state to return to.
        changeState(1);
        oldState = -1;
        nextState = -1;
        lives = -1;
        curveDamping = 0;
        initViewport(0, 0, 220, 176);
    }

    // Три коэффициента машины в процентах и её рейтинг
    private static void loadCarRatios(int index) throws Exception {
        // Each car spans 18 table entries, and this reads the second one; carRatios[index] must
        // already be allocated.
        selectResource(ResourceTable.carResources[index * 18 + 1]);
        // Dividing by the decoded 100 turns a percentage into a fixed-point fraction; for example,
        // 75 becomes 0.75.
        carRatios[index][0] = fixedDiv(decodeFixed(readByte()), decodeFixed(100));
        carRatios[index][1] = fixedDiv(decodeFixed(readByte()), decodeFixed(100));
        carRatios[index][2] = fixedDiv(decodeFixed(readByte()), decodeFixed(100));
        carRatings[index] = readByte();
    }

    private static void loadFonts() {
        glyphWidths = new byte[2][];
        glyphMetrics = new short[2][4];
        int i = 0;
        try {
            // For each font, reads the glyph count, the highest character code, four metrics and
            // then one character code per glyph.
            for (; i < 2; i++) {
                selectResource(0 + i);
                int glyphCount = readPacked();
                int maxChar = readPacked();
                glyphWidths[i] = new byte[maxChar + 1];
                for (int j = 0; j < 4; j++) {
                    glyphMetrics[i][j] = (short) readPacked();
                }
                for (int j = 0; j < glyphWidths[i].length; j++) {
                    // Codes that no glyph claims stay 0, which is the same as glyph 0.
                    glyphWidths[i][j] = 0;
                }
                // Код символа -> номер глифа
                for (int j = 0; j < glyphCount; j++) {
                    glyphWidths[i][readPacked()] = (byte) j;
                }
            }
        } catch (Exception ex) {
            // A failure stops the loop, so later fonts keep null glyph tables.
            log("Error LoadFonts: " + ex);
        }
    }

    private static void loadFont(int resource, int index) throws Exception {
        fonts[index] = new Sprite();
        fonts[index].load(loadResource(resource), 0);
        fonts[index].font.setGlyphMap(glyphWidths[index]);
        // The metrics are used in stored order: spacing, line height, space width, baseline.
        fonts[index].font.charSpacing = glyphMetrics[index][0];
        fonts[index].font.lineHeight = glyphMetrics[index][1];
        fonts[index].font.spaceWidth = glyphMetrics[index][2];
        fonts[index].font.baseline = glyphMetrics[index][3];
    }

    // Чтение 36 точек кривой трассы
    private static void loadTrackCurve(int track) {
        // The same constant ratio scales both signed-byte columns; the first column is stored
        // exactly as read.
        int scale = fixedDiv(475136, 520192);
        openPack("/3");
        selectResource(ResourceTable.trackResources[track * 4 + 2]);
        if (horseMap == null) {
            // Holds 9 tracks, so track must be 0–8.
            horseMap = new int[9][3][];
        }
        horseMap[track][0] = new int[36];
        horseMap[track][1] = new int[36];
        horseMap[track][2] = new int[36];
        for (int i = 0; i < 36; i++) {
            horseMap[track][0][i] = readPacked();
            horseMap[track][1][i] = fixedMul(decodeFixed(readSignedByte()), scale);
            horseMap[track][2][i] = fixedMul(decodeFixed(readSignedByte()), scale);
        }
        closePack();
    }
    
    // @>==========> Значение полей
    public static final int[] frameOrder = { 0, 1, 2, 97, 3, 4, 5, 6 };
    public static int[] m_fonList;
    public static int[] cachedBuffer;
    public static int[] laneSpeeds;
    public static int nextState;
    public static int lives;
    /** Состояние в игре*/
    public static int State;
    public static boolean blinkOn;
    public static boolean hasSettings;
    public static boolean launcherStarted;
    
    public static Image contactA;
    public static Image m_lScreenshot;
    public static Image contactB;
    public static Image contactC;
    public static Image m_bScreenshot;
    public static Image contactD;
    
    public static int m_compassX;
    public static int m_compassY;
    public static Sprite fonts[];
    
    public static int oldState;
    public static boolean redraw;
    public static int babeSlotA;
    public static int babeFlags[];
    public static int spareCount;
    public static int babeSlotB;
    public static int activeLevel;
    public static int saveSlot;
    public static boolean bonusActive;
    public static int mode;
    public static int cursorX;
    public static boolean m_closePending;
    public static Entity player;
    public static int activeSlot;
    public static int attempts;
    public static boolean initialized;
    public static int lastChoice;
    public static int counterL;
    public static int carIds[];
    public static int counterK;
    public static long frameCount;
    public static int counterJ;
    public static boolean[] trackFlags;
    public static int ammo;
    public static int babeIds[];
    public static boolean screenChanged;
    public static int rankLevels[];
    /**
     * Indexed [track][column][point], with 36 points per column.
     */
    public static int horseMap[][][];
    public static boolean needsReset;
    public static int bestTime;
    public static String[] playerNames;
    public static boolean forceRedraw;
    /**
     * Reset to 0 on every state change.
     */
    public static byte curveDamping;
    public static int levelCleared[];
    
    /**
     * Despite the name, maps a character code to its glyph number.
     */
    public static byte[][] glyphWidths;
    public static short[][] glyphMetrics;
    public static String currentCarName;
    /**
     * Must hold at least two entries before tickFrame runs on a redraw frame.
     */
    public static int[] bonusFlags;
    public static int[][] carRatios;
    public static int[] carRatings;
}
