/*
 * The Canvas that the MIDlet shows, and the engine services the game reaches as GameBase.X. The
 * loop thread measures each frame (deltaMs in ms, frameDelta in 12-bit fixed seconds) and calls
 * update(), which draws on graphics, the static back-buffer Graphics, and ends with updateInput() and
 * flushScreen(). Keys are mapped to indices 1..19 (1-4 arrows, 5 fire, 6-15 digits 0-9, 16 '*',
 * 17 '#', 18 left soft, 19 right soft). Packs /1../8 and /TEXT are jar resources laid out as
 * u16 count, u32 offset[count + 1] (relative to the end of that table), then the entry bytes, all
 * big-endian. Fixed point is 12-bit (4096 = 1.0) and a full circle is 2048 angle units.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameBase extends Canvas implements Runnable {
    /** Frame period of the loop thread in ms. */
    private static final int FRAME_MS = 80;

    public static MIDlet appRef;
    private static Display display;
    private static GameBase canvas;
    private static Image buffer;
    private static volatile boolean running;

    /** Graphics of the back buffer; every draw call of the game goes here. */
    public static Graphics graphics;

    /** Raised when the canvas is shown again; tickFrame turns it into a one-frame redraw. */
    public static volatile boolean redrawPending;
    /** True while the canvas is hidden; the loop then stops calling update(). */
    public static volatile boolean paused;

    /** Milliseconds since the last frame (tickFrame stamps lastTick). */
    public static int deltaMs;
    /** deltaMs in 12-bit fixed seconds. */
    public static int frameDelta;
    /** Running clock in ms, the sum of all deltaMs. */
    public static int currentTimeMs;
    public static long lastTick;
    public static int fixedTimeTotal;
    public static int frameCounter;
    /** Rotation of the track ring, in 1/16 angle units. */
    public static int trackAngle;

    /** Per key index: > 0 held (frames, 1 on the first), < 0 released this frame, 0 idle. */
    public static byte[] keyTimes = new byte[20];
    private static boolean[] keyDown = new boolean[20];
    private static boolean[] keyHit = new boolean[20];
    private static boolean[] keyPressedNow = new boolean[20];

    private static String packName;
    private static byte[] packData;
    private static int cursor;

    private static String[] texts;

    private static final Random rnd = new Random();

    private static final int[] SIN = new int[2048];

    static {
        for (int i = 0; i < 2048; i++) {
            SIN[i] = (int) (Math.sin(i * Math.PI / 1024) * 4096);
        }
    }

    public GameBase(Object midlet, Object display) {
        appRef = (MIDlet) midlet;
        GameBase.display = (Display) display;
        canvas = this;
    }

    public abstract void update() throws Exception;

    public void init() {
        setFullScreenMode(true);
        buffer = Image.createImage(getWidth(), getHeight());
        graphics = buffer.getGraphics();
        display.setCurrent(this);
        lastTick = System.currentTimeMillis();
        running = true;
        new Thread(this).start();
    }

    public void resume() {
        // Setting the canvas that is already current would hide it (hideNotify after showNotify).
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        paused = false;
        redrawPending = true;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                deltaMs = (int) (start - lastTick);
                frameDelta = (int) (((long) deltaMs << 12) / 1000);
                currentTimeMs += deltaMs;
                try {
                    update();
                } catch (Exception e) {
                    log("update: " + e);
                    e.printStackTrace();
                }
            }
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void showNotify() {
        paused = false;
        redrawPending = true;
    }

    protected void hideNotify() {
        paused = true;
        redrawPending = true;
    }

    public static void quitApp() {
        running = false;
        appRef.notifyDestroyed();
    }

    public static void shutdown() {
        running = false;
    }

    public static void flushScreen() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // ---- keys ----

    private static int keyIndex(int keyCode) {
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 3;
            case -4:
                return 4;
            case -5:
                return 5;
            case -6:
                return 18;
            case -7:
                return 19;
            case KEY_STAR:
                return 16;
            case KEY_POUND:
                return 17;
            default:
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    return 6 + keyCode - KEY_NUM0;
                }
                return -1;
        }
    }

    protected void keyPressed(int keyCode) {
        int k = keyIndex(keyCode);
        if (k > 0) {
            synchronized (keyTimes) {
                keyDown[k] = true;
                keyHit[k] = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int k = keyIndex(keyCode);
        if (k > 0) {
            synchronized (keyTimes) {
                keyDown[k] = false;
            }
        }
    }

    /**
     * End of frame: the presses and releases that arrived since the last call become the state
     * that the next frame reads, so a press and release between two frames is still seen once.
     */
    public static void updateInput() {
        synchronized (keyTimes) {
            for (int k = 0; k < 20; k++) {
                keyPressedNow[k] = keyHit[k];
                keyHit[k] = false;
                if (keyPressedNow[k]) {
                    keyTimes[k] = 1;
                } else if (keyTimes[k] > 0) {
                    keyTimes[k] = keyDown[k] ? (byte) Math.min(keyTimes[k] + 1, 127) : -1;
                } else {
                    keyTimes[k] = 0;
                }
            }
        }
    }

    public static boolean isKeyPressed(int key) {
        return keyPressedNow[key];
    }

    public static boolean isKeyHeld(int key) {
        return keyTimes[key] > 0;
    }

    /** True on the frame after the key went up. */
    public static boolean wasKeyPressed(int key) {
        return keyTimes[key] < 0;
    }

    public static int getPressedKey() {
        for (int k = 0; k < 20; k++) {
            if (keyPressedNow[k]) {
                return k;
            }
        }
        return -1;
    }

    public static void clearKeyEvent(int key) {
        keyPressedNow[key] = false;
    }

    public static void clearKeys() {
        synchronized (keyTimes) {
            for (int k = 0; k < 20; k++) {
                keyTimes[k] = 0;
                keyPressedNow[k] = false;
            }
        }
    }

    // ---- packs ----

    private static byte[] readPack(String name) {
        try {
            InputStream in = GameBase.class.getResourceAsStream(name);
            if (in == null) {
                throw new RuntimeException("missing pack " + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    private static int readU32(byte[] data, int pos) {
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
    }

    /** Start of entry i; entry i ends where entry i + 1 starts. */
    private static int entryStart(byte[] data, int i) {
        int count = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        return 2 + 4 * (count + 1) + readU32(data, 2 + 4 * i);
    }

    /** Makes name the current pack; a closed pack is read again by the next select or load. */
    public static synchronized void openPack(String name) {
        if (packData == null || !name.equals(packName)) {
            packData = readPack(name);
        }
        packName = name;
        cursor = 0;
    }

    public static synchronized void closePack() {
        packData = null;
    }

    public static synchronized void selectEntry(int entry) {
        if (packData == null) {
            packData = readPack(packName);
        }
        cursor = entryStart(packData, entry);
    }

    public static synchronized int nextByte() {
        return packData[cursor++];
    }

    /** Unsigned 16-bit big-endian value. */
    public static synchronized int nextShort() {
        int value = (packData[cursor] & 0xFF) << 8 | packData[cursor + 1] & 0xFF;
        cursor += 2;
        return value;
    }

    public static synchronized void skip(int n) {
        cursor += n;
    }

    public static synchronized void readBytes(byte[] dst, int off, int len) {
        System.arraycopy(packData, cursor, dst, off, len);
        cursor += len;
    }

    /** Copy of entry i of the current pack, or null if the pack has no such entry or it is empty. */
    public static synchronized byte[] loadEntry(int entry) {
        if (packData == null) {
            packData = readPack(packName);
        }
        int count = (packData[0] & 0xFF) << 8 | packData[1] & 0xFF;
        if (entry >= count) {
            return null;
        }
        int start = entryStart(packData, entry);
        int size = entryStart(packData, entry + 1) - start;
        if (size == 0) {
            return null;
        }
        byte[] data = new byte[size];
        System.arraycopy(packData, start, data, 0, size);
        return data;
    }

    /** Copies entries first..last of pack name. */
    public static synchronized byte[][] loadPackRange(String name, int first, int last) {
        openPack(name);
        byte[][] entries = new byte[last - first + 1][];
        for (int i = first; i <= last; i++) {
            entries[i - first] = loadEntry(i);
        }
        closePack();
        return entries;
    }

    // ---- record stores ----

    public static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** Record 1 of store name, or null if the store does not exist or is empty. */
    public static byte[] readRecord(String name) throws RecordStoreException {
        String[] names = RecordStore.listRecordStores();
        if (names == null) {
            return null;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                RecordStore store = RecordStore.openRecordStore(name, false);
                byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
                store.closeRecordStore();
                return data;
            }
        }
        return null;
    }

    // ---- text ----

    /** Makes entry table of pack the string table (u16 n, then n strings as u16 length + UTF-8). */
    public static void loadText(String pack, int table) {
        byte[] data = readPack(pack);
        int start = entryStart(data, table);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, start, entryStart(data, table + 1) - start));
        try {
            String[] strings = new String[in.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
            texts = strings;
        } catch (IOException e) {
            throw new RuntimeException(pack + " " + table + ": " + e);
        }
    }

    public static String getText(int id) {
        return texts[id];
    }

    // ---- fixed point and angles ----

    public static int toFixed(int v) {
        return v << 12;
    }

    public static int fromFixed(int v) {
        return v >> 12;
    }

    public static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    /** a / b in fixed point; b == 0 gives the largest value of a's sign. */
    public static int fixedDiv(int a, int b) {
        if (b == 0) {
            return a < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
        return (int) (((long) a << 12) / b);
    }

    public static int sin(int angle) {
        return SIN[angle & 2047];
    }

    public static int cos(int angle) {
        return SIN[angle + 512 & 2047];
    }

    /** Degrees to angle units. */
    public static int toAngle(int degrees) {
        return degrees * 2048 / 360;
    }

    /** Angle units to degrees (sign kept). */
    public static int angleOf(int angle) {
        return angle * 360 / 2048;
    }

    /** a brought into 0..range-1. */
    public static int wrapAngle(int a, int range) {
        a %= range;
        return a < 0 ? a + range : a;
    }

    public static void setAngle(int angle, int offset) {
        trackAngle = angle + offset;
    }

    public static int combine(int a, int b) {
        return a + b;
    }

    // ---- misc ----

    /** Uniform in lo..hi-1. */
    public static int random(int lo, int hi) {
        return lo + rnd.nextInt(hi - lo);
    }

    public static void log(String s) {
        System.out.println(s);
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** Vibrates for time, given in 12-bit fixed seconds. */
    public static void vibrate(int time) {
        display.vibrate(time * 1000 >> 12);
    }

    public static void check(boolean cond, String msg) {
        if (!cond) {
            throw new RuntimeException(msg);
        }
    }

    public static int abs(int v) {
        return Math.abs(v);
    }

    public static int minOf(int a, int b) {
        return Math.min(a, b);
    }

    public static int maxOf(int a, int b) {
        return Math.max(a, b);
    }

    /** Indices of values in ascending order of value (equal values keep their index order). */
    public static int[] computeRanks(int[] values) {
        int[] order = new int[values.length];
        for (int i = 0; i < order.length; i++) {
            int j = i;
            for (; j > 0 && values[order[j - 1]] > values[i]; j--) {
                order[j] = order[j - 1];
            }
            order[j] = i;
        }
        return order;
    }

    public static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    // ---- drawing on graphics ----

    public static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public static void setRgbColor(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    public static void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    public static void fillArc(int x, int y, int w, int h, int start, int arc) {
        graphics.fillArc(x, y, w, h, start, arc);
    }

    public static void drawArc(int x, int y, int w, int h, int start, int arc) {
        graphics.drawArc(x, y, w, h, start, arc);
    }

    public static void moveCamera(int dx, int dy) {
        graphics.translate(dx, dy);
    }
}
