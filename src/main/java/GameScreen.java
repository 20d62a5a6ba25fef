/*
 * Runs a MIDP game on a full-screen canvas: a loop thread repaints at a fixed delay, and each
 * paint advances frame timing, snapshots key state and calls the subclass's updateFrame with the
 * paint's Graphics stored in a static field for the draw helpers. Key events update a 20-slot
 * counter array that saveKeyState copies into prevKeyState once per frame, so the key queries see
 * one stable snapshot. It also reads packed resource files through one shared stream and byte
 * position, split into a base file and files named with a ".n" suffix, each holding a table of
 * entry offsets. Typed arrays and string tables are decoded from entries, values use fixed point
 * with 8 fractional bits, and data persists in a single RecordStore record. startLoop must run
 * before key events arrive, and openResourceFile before seekTo, readChunk or readObjectAt.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses supply updateFrame; nearly all state is static and shared through the single instance
 * stored by the constructor.
 */
public abstract class GameScreen extends Canvas implements Runnable {
    /**
     * Fixed point with 8 fractional bits: 1.0 is 256, and FIXED_HALF (128) is added before
     * shifting right to round.
     */
    static final int FIXED_ONE = 0x100;
    static final int FIXED_HALF = FIXED_ONE >> 1;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * Target milliseconds per loop iteration; 55 ms gives about 18 iterations a second.
     */
    private static int frameDelay = 55;
    static int lastKeyCode = -9999;
    /**
     * Chunk size for skipBytes' scratch buffer.
     */
    static final int BUFFER_SIZE = 0x100;
    static final int MAX_SIZE = 0x324;
    /**
     * Set from the paint call's Graphics before each updateFrame; every static draw helper draws
     * through it, so they need a frame to have started.
     */
    public static Graphics graphics = null;
    private static Graphics currentGraphics = null;
    private Image backBuffer = null;
    private Graphics backBufferGraphics = null;
    static boolean paused;
    /**
     * Negative means stopped or stop requested; the loop in run continues only while it is 0 or
     * more.
     */
    static int state;
    static long frameStartTime;
    static long lastPaintTime;
    /**
     * Set by resumeGame and cleared only after a frame actually runs updateFrame, so that frame
     * can detect a resume.
     */
    static boolean resumed;
    /**
     * Milliseconds since the previous processed frame, clamped to 0..1000.
     */
    static int frameDelta;
    static int totalElapsed;
    static int frameCount;
    /**
     * Frames per second times 100, for example 200 frames over 10000 ms gives 100000*200/10001 =
     * 1999, read as 19.99.
     */
    static int fps;
    static GameScreen instance;
    private static long lastTimestamp;
    /**
     * Guards renderFrame against re-entry and against frames running before run starts; the
     * constructor sets it and run clears it.
     */
    private static boolean frameBusy;
    private static Hashtable keyCodeMap;
    private static Hashtable specialKeyMap;
    static Display display;
    static MIDlet midlet;
    static Random random;
    private long lastTick;
    static byte[] prevKeyState;
    /**
     * Per-slot counter: 0 is up, a positive value is the number of frames held (capped at 126), a
     * negative value marks a release not yet reported. Slot 0 collects unmapped keys.
     */
    static byte[] keyState;
    
    /**
     * The arguments are cast to MIDlet and Display, so other types throw ClassCastException. State
     * -1 lets startLoop run later.
     */
    public GameScreen(Object midlet, Object display) {
        instance = this;
        state = -1;
        frameBusy = true;
        GameScreen.midlet = (MIDlet) midlet;
        GameScreen.display = (Display) display;
        setupScreen();
        initKeyMaps();
        lastTimestamp = System.currentTimeMillis();
        lastTick = lastTimestamp;
    }
    
    /**
     * Runs only once while stopped: a negative state means not started, and this sets it to 0
     * before the loop thread starts.
     */
    protected final void startLoop() {
        if (state >= 0) {
            return;
        }
        // Fixed size that replaces any size reported earlier; later sizeChanged calls overwrite
        // it.
        screenWidth = 240;
        screenHeight = 297;
        // Key arrays exist only from here on, so keyPressed and the key queries need startLoop to
        // have run.
        prevKeyState = new byte[20];
        keyState = new byte[20];
        seedRandom(System.currentTimeMillis());
        state = 0;
        new Thread(this).start();
    }
    
    /**
     * Called when the loop ends; after it, key events and key queries would hit null arrays.
     */
    protected final void releaseResources() {
        prevKeyState = null;
        keyState = null;
        stringData = null;
        collectGarbage();
    }
    
    /**
     * Failures while stopping sound are ignored so paused is always set.
     */
    protected void pauseGame() {
        try {
            MusicPlayer.stopIfPlaying(0);
        } catch (Exception e) {
            // Ignore exception when stopping sounds
        }
        paused = true;
    }
    
    protected final void resumeGame() {
        if (paused) {
            // Resetting all timestamps keeps the paused span out of frameDelta (it would otherwise
            // clamp to 1000) and out of the loop's sleep calculation.
            frameStartTime = System.currentTimeMillis();
            lastTimestamp = frameStartTime;
            lastTick = frameStartTime;
            paused = false;
            // Reclaims the display and full-screen mode, which may have been lost while hidden.
            setupScreen();
            resumed = true;
            repaint();
            // Keys held across the pause would otherwise report as held or released on the first
            // resumed frame.
            clearKeys();
        }
    }
    
    public void hideNotify() {
        pauseGame();
    }
    
    public void showNotify() {
        resumeGame();
    }
    
    public void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }
    
    protected final void setupScreen() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }
    
    /**
     * Maps key codes to slots 1..19. Number keys and the raw negative codes share slots: KEY_NUM5
     * and -5 both give 5, KEY_NUM2 and -1 give 1, KEY_NUM8 and -2 give 2, KEY_NUM4 and -3 give 3,
     * KEY_NUM6 and -4 give 4.
     */
    protected static void initKeyMaps() {
        createKeyTables();
        keyCodeMap.put(new Integer(Canvas.KEY_NUM0), new Integer(6));
        keyCodeMap.put(new Integer(Canvas.KEY_NUM1), new Integer(7));
        keyCodeMap.put(new Integer(Canvas.KEY_NUM2), new Integer(1));
        keyCodeMap.put(new Integer(Canvas.KEY_NUM3), new Integer(9));
        keyCodeMap.put(new Integer(Canvas.KEY_NUM4), new Integer(3));
        keyCodeMap.put(new Integer(Canvas.KEY_NUM5), new Integer(5));
        keyCodeMap.put(new Integer(Canvas.KEY_NUM6), new Integer(4));
        keyCodeMap.put(new Integer(Canvas.KEY_NUM7), new Integer(13));
        keyCodeMap.put(new Integer(Canvas.KEY_NUM8), new Integer(2));
        keyCodeMap.put(new Integer(Canvas.KEY_NUM9), new Integer(15));
        keyCodeMap.put(new Integer(Canvas.KEY_POUND), new Integer(17));
        keyCodeMap.put(new Integer(Canvas.KEY_STAR), new Integer(16));
        // Codes -6 and -7 go to slots 18 and 19, which saveKeyState turns into one-frame presses.
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        specialKeyMap.put(new Integer(-5), new Integer(5));
        specialKeyMap.put(new Integer(-1), new Integer(1));
        specialKeyMap.put(new Integer(-2), new Integer(2));
        specialKeyMap.put(new Integer(-3), new Integer(3));
        specialKeyMap.put(new Integer(-4), new Integer(4));
    }
    
    /**
     * The loop sees this at its next check, then releases resources and destroys the MIDlet.
     */
    protected static void stop() {
        state = -1;
    }
    
    public void run() {
        try {
            setupScreen();
            frameBusy = false;
            while (state >= 0) {
                if (!paused) {
                    repaint();
                    serviceRepaints();
                    long currentTime = System.currentTimeMillis();
                    // If the clock moved backwards, lastTick is pulled down so the elapsed time is
                    // not negative, which would lengthen the sleep beyond frameDelay.
                    lastTick = Math.min(lastTick, currentTime);
                    try {
                        // Sleeps the rest of frameDelay counted from the end of the previous
                        // sleep: repaint work of 20 ms gives a 35 ms sleep, 70 ms gives the 1 ms
                        // minimum.
                        Thread.sleep(Math.max(1L, (long) frameDelay - (currentTime - lastTick)));
                    } catch (Exception e) {
                        // Ignore InterruptedException when sleeping
                    }
                    lastTick = System.currentTimeMillis();
                } else {
                    // While paused the loop only polls every millisecond; no frames are painted.
                    lastTick = Math.min(lastTick, System.currentTimeMillis());
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                        // Ignore InterruptedException when sleeping
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the loop stops it and falls through to shutdown.
            state = -1;
        }
        // Reached when state goes negative, from stop() or a failure. Resources are released
        // and the MIDlet exits.
        releaseResources();
        midlet.notifyDestroyed();
    }
    
    public void paint(Graphics g) {
        renderFrame(g);
    }
    
    private void renderFrame(Graphics graphics) {
        long timeSinceLastPaint = System.currentTimeMillis() - lastPaintTime;
        // A gap over 3 seconds between paints (not the very first paint) is handled as a pause and
        // resume: sound stops, timing resets and keys clear.
        if (timeSinceLastPaint > 3000L && lastPaintTime != 0L) {
            pauseGame();
            resumeGame();
        }
        lastPaintTime = System.currentTimeMillis();
        // Paints while paused or during another frame return without drawing or advancing time.
        if (paused || frameBusy) {
            return;
        }
        frameBusy = true;
        // The key snapshot is taken before updateFrame so the whole frame sees the same key state.
        saveKeyState();
        frameStartTime = System.currentTimeMillis();
        frameDelta = (int) (frameStartTime - lastTimestamp);
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        lastTimestamp = frameStartTime;
        totalElapsed += frameDelta;
        // Uses the count before this frame is added, and the +1 avoids division by zero on the
        // first frame.
        fps = (int) ((100000L * frameCount) / (totalElapsed + 1));
        frameCount++;
        try {
            currentGraphics = graphics;
            GameScreen.graphics = graphics;
            // An exception from the subclass stops the game: the loop sees state -1 and shuts
            // down.
            updateFrame();
        } catch (Exception e) {
            state = -1;
        }
        resumed = false;
        frameBusy = false;
    }
    
    /**
     * Needs startLoop to have allocated keyState.
     */
    protected void keyPressed(int keyCode) {
        byte mappedKey = mapKey(keyCode);
        // Repeated press events while already held are ignored, so the hold count keeps growing
        // only through saveKeyState.
        if (keyState[mappedKey] > 0) {
            return;
        }
        // A release not yet reported is dropped so the new press starts fresh at 1.
        if (keyState[mappedKey] < 0) {
            keyState[mappedKey] = 0;
        }
        if (keyState[mappedKey] < 126) {
            keyState[mappedKey] = (byte) (keyState[mappedKey] + 1);
        }
    }
    
    /**
     * Negation keeps the held count as a negative value, for example 5 becomes -5, which
     * isKeyReleased reports after the next snapshot; keys already at 0 or negative are unchanged.
     */
    protected void keyReleased(int keyCode) {
        byte mappedKey = mapKey(keyCode);
        if (keyState[mappedKey] > 0) {
            keyState[mappedKey] = (byte) (keyState[mappedKey] * -1);
        }
    }
    
    /**
     * Copies each slot into prevKeyState, then advances it. Trace: press gives 1; next frame
     * reports 1 (pressed) and stores 2; next frame reports 2 (held); release makes -3 after one
     * more increment; next frame reports -3 (released) and stores 0. In slots 18 and 19 the
     * increment from 1 to 2 is negated to -2, so these report pressed for one frame and released
     * the next even while still down.
     */
    private static void saveKeyState() {
        for (int i = 0; i < 20; i++) {
            prevKeyState[i] = keyState[i];
            if (keyState[i] != 0) {
                if (keyState[i] < 0) {
                    keyState[i] = 0;
                } else if (keyState[i] < 126) {
                    keyState[i] = (byte) (keyState[i] + 1);
                    if (i >= 18) {
                        keyState[i] = (byte) (keyState[i] * -1);
                    }
                }
            }
        }
    }
    
    public static void createKeyTables() {
        specialKeyMap = new Hashtable();
        keyCodeMap = new Hashtable();
    }
    
    /**
     * keyCodeMap is checked before specialKeyMap; codes in neither map to slot 0.
     */
    private static byte mapKey(int keyCode) {
        Integer key = new Integer(keyCode);
        Integer mappedKey = (Integer) keyCodeMap.get(key);
        if (mappedKey != null) {
            return mappedKey.byteValue();
        }
        mappedKey = (Integer) specialKeyMap.get(key);
        if (mappedKey != null) {
            return mappedKey.byteValue();
        }
        return 0;
    }
    
    /**
     * The null check allows calls before startLoop or after releaseResources.
     */
    public static void clearKeys() {
        if (prevKeyState == null || keyState == null) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            prevKeyState[i] = 0;
            keyState[i] = 0;
        }
    }
    
    /**
     * Reads the per-frame snapshot, so it is also true on the press frame; keyIndex must be 0..19.
     */
    public static boolean isKeyHeld(int keyIndex) {
        return prevKeyState[keyIndex] > 0;
    }
    
    public static boolean isKeyPressed(int keyIndex) {
        // True only on the first frame after a press.
        return prevKeyState[keyIndex] == 1;
    }
    
    public static boolean isKeyReleased(int keyIndex) {
        // True for exactly one frame after release.
        return prevKeyState[keyIndex] < 0;
    }
    
    // Reads the given entries of a resource file (negative indices are skipped), then closes it
    static void preloadObjects(String resourcePath, int first, int second) throws Exception {
        openResourceFile(resourcePath);
        if (first >= 0) {
            readObjectAt(first);
        }
        if (second >= 0) {
            readObjectAt(second);
        }
        closeStream();
    }
    
    /**
     * Called once per processed frame with graphics set; a thrown exception ends the game.
     */
    abstract void updateFrame() throws Exception;
    
    public static InputStream openResource(String resourcePath) {
        // Loads through the String class's getResourceAsStream, which returns null when the
        // resource is absent.
        return "".getClass().getResourceAsStream(resourcePath);
    }
    
    /**
     * Base path of the open packed file; segment files are this path plus "." and the segment
     * number.
     */
    private static String currentResource = null;
    private static InputStream resourceStream = null;
    /**
     * Bytes consumed from the current stream, used by skipTo to skip forward or reopen.
     */
    private static int streamPos = 0;
    /**
     * Total entries across all segments, used to size the last segment.
     */
    private static short entryCount = 0;
    /**
     * Byte offsets from the start of the current segment file for each of its entries, plus one
     * trailing value marking the end of the last entry.
     */
    private static int[] segmentOffsets = null;
    private static short segmentCount = 0;
    /**
     * Index of the first entry stored in each segment file.
     */
    private static short[] segmentStarts = null;
    private static int currentSegment = 0;
    /**
     * First byte of the entry last located by seekTo.
     */
    static int currentByte = 0;
    private static boolean needsFlush = false;
    
    /**
     * Reopening the same path is skipped, keeping stream and tables. The header is little-endian:
     * entry count, segment count, one start index per segment, then segment 0's offset table;
     * values above 32767 turn negative through the short casts.
     */
    static void openResourceFile(String resourcePath) {
        if (currentResource != null && resourcePath.compareTo(currentResource) == 0) {
            return;
        }
        closeStream();
        currentResource = resourcePath;
        resourceStream = openStream(currentResource);
        entryCount = (short) readShort();
        segmentCount = (short) readShort();
        segmentStarts = new short[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            segmentStarts[i] = (short) readShort();
        }
        currentSegment = 0;
        loadSegmentOffsets();
    }
    
    private static InputStream openStream(String resourcePath) {
        return openResource(resourcePath);
    }
    
    /**
     * Picks the last segment whose start is at most position, for example starts {0, 100} and
     * position 130 give segment 1 with local index 30, read from "path.1".
     */
    static int seekTo(int position) {
        int segment;
        for (segment = segmentCount - 1; segment >= 0; segment--) {
            if (segmentStarts[segment] <= position) {
                break;
            }
        }
        if (currentSegment != segment) {
            currentSegment = segment;
            closeStream();
            if (currentSegment == 0) {
                // currentResource is nulled so openResourceFile does not take its same-path
                // shortcut and rereads the header and offsets.
                String savedResource = currentResource;
                currentResource = null;
                openResourceFile(savedResource);
            } else {
                // Other segment files begin with their offset table, read here right after
                // opening.
                resourceStream = openStream(currentResource + "." + currentSegment);
                loadSegmentOffsets();
            }
        } else if (resourceStream == null) {
            if (currentSegment == 0) {
                String savedResource = currentResource;
                currentResource = null;
                openResourceFile(savedResource);
            } else {
                resourceStream = openStream(currentResource + "." + currentSegment);
            }
        }
        int baseOffset = segmentOffsets[position - segmentStarts[currentSegment]];
        // The trailing offset entry is what makes this difference work for the last entry.
        int length = segmentOffsets[position - segmentStarts[currentSegment] + 1] - segmentOffsets[position - segmentStarts[currentSegment]];
        skipTo(baseOffset);
        needsFlush = false;
        // The entry's first byte goes to currentByte and is excluded from the returned length:
        // offsets 40 and 52 give currentByte from byte 40 and a return of 11.
        if (length > 0) {
            currentByte = readByte() & 0xFF;
            length--;
        }
        return length;
    }
    
    /**
     * Returns the entry without its first byte, which stays in currentByte.
     */
    static byte[] readChunk(int position) {
        int length = seekTo(position);
        byte[] buffer = new byte[length];
        readFully(buffer, 0, buffer.length);
        return buffer;
    }
    
    /**
     * Position is counted from the start of the current file. Moving back reopens the file and
     * skips from 0; moving forward skips the difference, for example from 100 to 140 skips 40.
     */
    static void skipTo(int position) {
        if (streamPos == position) {
            return;
        }
        if (streamPos > position) {
            closeStream();
            if (currentSegment == 0) {
                resourceStream = openStream(currentResource);
            } else {
                resourceStream = openStream(currentResource + "." + currentSegment);
            }
        } else {
            position -= streamPos;
        }
        skipBytes(position);
    }
    
    private static byte[] skipBuffer;
    
    /**
     * Skips by reading into a scratch buffer in 256-byte chunks, for example 600 bytes as 256, 256
     * and 88.
     */
    static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[BUFFER_SIZE];
        }
        while (count > BUFFER_SIZE) {
            readFully(skipBuffer, 0, BUFFER_SIZE);
            count -= BUFFER_SIZE;
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }
    
    /**
     * streamPos advances even when the read fails; at end of stream read returns -1, which the
     * masking readers turn into 255.
     */
    static int readByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {
            // Ignore IOException when reading byte
        }
        streamPos++;
        return value;
    }
    
    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    static int readShort() {
        return (readByte() & 255) | ((readByte() & 255) << 8);
    }
    
    static int readInt() {
        return (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
    }
    
    /**
     * Loops because a single read may return fewer bytes than asked; streamPos advances by the
     * full requested length.
     */
    static int readFully(byte[] buffer, int offset, int length) {
        int bytesRead = offset;
        int remaining = length;
        int stepBytes = 0;
        try {
            while (remaining > 0) {
                stepBytes = resourceStream.read(buffer, bytesRead, remaining);
                remaining -= stepBytes;
                bytesRead += stepBytes;
            }
        } catch (Exception e) {
            // Ignore IOException when reading fully
        }
        streamPos += length;
        return length;
    }
    
    /**
     * readTypedObject reads the stream directly and counts into bytesRead, which is added to
     * streamPos so later skipTo calls measure from the right place. The object starts after the
     * entry byte seekTo consumed.
     */
    static Object readObjectAt(int position) {
        seekTo(position);
        bytesRead = 0;
        Object result = readTypedObject(resourceStream);
        streamPos += bytesRead;
        return result;
    }
    
    /**
     * Separate table loaded by loadStringTable, unrelated to the packed string block used by
     * loadStrings and getString.
     */
    static byte[][] stringData = null;
    private static int bytesRead = 0;
    
    /**
     * Loaded once: each string is a one-byte length followed by that many bytes, with at most 255
     * strings. The open resource stream and its position are saved and restored around the load.
     */
    static void loadStringTable(String resourcePath) {
        if (stringData != null) {
            return;
        }
        InputStream savedStream = resourceStream;
        int savedPos = streamPos;
        resourceStream = openStream(resourcePath);
        stringData = new byte[readByte()][];
        for (int i = 0; i < stringData.length; i++) {
            int length = readByte();
            stringData[i] = new byte[length];
            readFully(stringData[i], 0, length);
        }
        try {
            resourceStream.close();
        } catch (Exception e) {
            // Ignore IOException when closing stream
        }
        resourceStream = savedStream;
        streamPos = savedPos;
    }
    
    /**
     * Needs loadStringTable first; an index past the end or a decoding failure gives an empty
     * string.
     */
    static String getTableString(int index) {
        if (index >= stringData.length) {
            return "";
        }
        try {
            return new String(stringData[index], "UTF-8");
        } catch (Exception e) {
            // Ignore UnsupportedEncodingException when creating string
            return "";
        }
    }
    
    /**
     * Example: 3 becomes 768.
     */
    static int toFixed(int value) {
        return value << 8;
    }
    
    /**
     * Rounds halves up: 384 (1.5) gives 2, 383 gives 1, and -384 gives -1.
     */
    static int fromFixed(int value) {
        return (value + FIXED_HALF) >> 8;
    }
    
    static final void seedRandom(long seed) {
        if (random == null) {
            random = new Random(seed);
            return;
        }
        random.setSeed(seed);
    }
    
    /**
     * For max above min the result lies in min..max-1: min 3, max 7 and a draw of 10 give 3 + 10 %
     * 4 = 5. Equal bounds return max.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int randomValue;
            if ((randomValue = random.nextInt()) < 0) {
                randomValue *= -1;
            }
            return min + (randomValue % (max - min));
        }
        return max;
    }
    
    static int difference(int a, int b) {
        // Subtracts in long and truncates, which wraps on overflow the same as int subtraction.
        return (int) ((long) a - (long) b);
    }
    
    /**
     * The long product avoids overflow before rescaling: 1.5 * 2.0 is 384 * 512 = 196608, plus
     * 128, shifted right 8 gives 768, i.e. 3.0.
     */
    static int fixedMultiply(int a, int b) {
        long product = (long) a * (long) b;
        return (int) ((product + FIXED_HALF) >> 8);
    }
    
    static int fixedDivide(int a, int b) {
        // Divides with one extra fractional bit, adds 1 and halves to round: 768 / 512 gives
        // 393216 / 512 = 768, then 769 >> 1 = 384 (1.5). A zero divisor throws
        // ArithmeticException.
        return (int) (((long) a << 8 << 1) / b + 1L) >> 1;
    }
    
    static final int absValue(int value) {
        return Math.abs(value);
    }
    
    static final int max(int a, int b) {
        return Math.max(a, b);
    }
    
    static final int getScreenWidth() {
        return screenWidth;
    }
    
    static final int getScreenHeight() {
        return screenHeight;
    }
    
    static final void collectGarbage() {
        System.gc();
    }
    
    static final void setColor(int color) {
        // These helpers draw through the static graphics, so they work only once renderFrame has
        // set it.
        graphics.setColor(color);
    }
    
    static final void clip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }
    
    static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }
    
    static final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }
    
    static final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }
    
    // drawString does not accept VCENTER, so it is replaced by BASELINE
    private static final int adjustAnchor(int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.BASELINE;
        }
        return anchor;
    }
    
    /**
     * Exceptions from drawString, such as a null text or an invalid anchor, are swallowed.
     */
    static final void drawString(String text, int x, int y, int anchor) {
        int adjustedAnchor = adjustAnchor(anchor);
        try {
            graphics.drawString(text, x, y, adjustedAnchor);
        } catch (Exception e) {
            // Ignore exception when drawing string
        }
    }
    
    static final void drawImage(Image image, int x, int y, int anchor) {
        try {
            graphics.drawImage(image, x, y, anchor);
        } catch (Exception e) {
            // Ignore exception when drawing image
        }
    }

    /**
     * Header byte: high nibble is the value type, the low 3 bits the container, and bit 3 selects
     * a 16-bit length over an 8-bit one. For example 0x19 is value type 1, container 1, 16-bit
     * length: a short array of 16-bit values. Any exception inside a call makes that call return
     * null.
     */
    static Object readTypedObject(InputStream inputStream) {
        Object result = null;
        try {
            int typeInfo = readCountedByte(inputStream);
            int valueType = typeInfo >> 4;
            int containerType = typeInfo & 7;
            int length = (typeInfo & 8) != 0 ? readUnsignedShort(inputStream) : readCountedByte(inputStream);
            switch (containerType) {
                case 0:
                    byte[] byteArray = new byte[length];
                    for (int i = 0; i < length; i++) {
                        byteArray[i] = (byte) readCountedByte(inputStream);
                    }
                    result = byteArray;
                    break;
                case 1:
                    short[] shortArray = new short[length];
                    if (valueType == 0) {
                        for (int i = 0; i < length; i++) {
                            // Value type 0 stores signed bytes widened to short.
                            shortArray[i] = (short) ((byte) readCountedByte(inputStream));
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            shortArray[i] = (short) readUnsignedShort(inputStream);
                        }
                    }
                    result = shortArray;
                    break;
                case 2:
                    int[] intArray = new int[length];
                    if (valueType == 0) {
                        for (int i = 0; i < length; i++) {
                            intArray[i] = (byte) readCountedByte(inputStream);
                        }
                    } else if (valueType == 1) {
                        for (int i = 0; i < length; i++) {
                            // 16-bit values are read as signed shorts before widening to int.
                            intArray[i] = (short) readUnsignedShort(inputStream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            intArray[i] = readInt32(inputStream);
                        }
                    }
                    result = intArray;
                    break;
                default:
                    Object[] objectArray;
                    // Containers 3 to 7 hold nested arrays: container & 3 picks byte for 0, short
                    // for 1 and int otherwise. Value type 2 makes an array of one-dimensional
                    // arrays, any other value an array of two-dimensional ones.
                    switch (containerType & 3) {
                        case 0:
                            objectArray = valueType == 2 ? (Object[]) new byte[length][] : new byte[length][][];
                            break;
                        case 1:
                            objectArray = valueType == 2 ? (Object[]) new short[length][] : new short[length][][];
                            break;
                        default:
                            objectArray = valueType == 2 ? (Object[]) new int[length][] : new int[length][][];
                            break;
                    }
                    for (int i = 0; i < length; i++) {
                        // Each element is a full typed object with its own header, read
                        // recursively; an element of the wrong array type throws here and the
                        // whole call returns null.
                        objectArray[i] = readTypedObject(inputStream);
                    }
                    result = objectArray;
            }
        } catch (Exception e) {
            // Ignore exception in readTypedObject
        }
        return result;
    }
    
    /**
     * Counts only bytes actually returned; -1 at end of stream is passed through uncounted.
     */
    static int readCountedByte(InputStream inputStream) throws Exception {
        int value;
        if ((value = inputStream.read()) >= 0) {
            bytesRead++;
        }
        return value;
    }
    
    static int readUnsignedShort(InputStream inputStream) throws Exception {
        return (readCountedByte(inputStream) & 255) | ((readCountedByte(inputStream) & 255) << 8);
    }
    
    static int readInt32(InputStream inputStream) throws Exception {
        return (readCountedByte(inputStream) & 255) | ((readCountedByte(inputStream) & 255) << 8) | ((readCountedByte(inputStream) & 255) << 16) | ((readCountedByte(inputStream) & 255) << 24);
    }
    
    static int readFullyFrom(InputStream inputStream, byte[] buffer, int offset, int length) {
        int bytesRead = offset;
        int remaining = length;
        int stepBytes = 0;
        try {
            while (remaining > 0) {
                stepBytes = inputStream.read(buffer, bytesRead, remaining);
                remaining -= stepBytes;
                bytesRead += stepBytes;
            }
        } catch (Exception e) {
            // Ignore IOException when reading fully
        }
        // Adds to the static counter, which the local of the same name shadows, by the full
        // requested length.
        GameScreen.bytesRead += length;
        return length;
    }
    
    /**
     * Layout: a 32-bit count, then count end offsets (the first start is the implicit 0), then the
     * byte blob. Returns bytes consumed: count 3 with offsets 5, 5, 12 reads a 12-byte blob and
     * returns 12 + 16 = 28.
     */
    private static int loadStringData(InputStream inputStream) {
        try {
            stringCount = readInt32(inputStream);
            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; i++) {
                stringOffsets[i] = readInt32(inputStream);
            }
            stringBytes = new byte[stringOffsets[stringCount]];
            readFullyFrom(inputStream, stringBytes, 0, stringBytes.length);
        } catch (Exception e) {
            // Ignore exception in loadStringData
        }
        return stringBytes.length + ((stringCount + 1) << 2);
    }
    
    static String ENCODING = "UTF-8";
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    static int stringCount;
    private static String[] stringCache;
    
    /**
     * Reads the block from the packed entry at position after seekTo consumed its first byte, then
     * converts every string so the raw blob can be released.
     */
    static void loadStrings(String resourcePath, int position) {
        clearStringCache();
        openResourceFile(resourcePath);
        seekTo(position);
        loadStringData(resourceStream);
        closeStream();
        buildStringCache();
    }
    
    /**
     * Uses the cache once built; otherwise decodes from the blob. An empty entry gives null: with
     * offsets {0, 5, 5, 12}, index 1 gives null and index 2 decodes bytes 5 to 11.
     */
    static String getString(int index) {
        if (stringCache != null) {
            return stringCache[index];
        }
        try {
            int length;
            if ((length = stringOffsets[index + 1] - stringOffsets[index]) == 0) {
                return null;
            }
            return new String(stringBytes, stringOffsets[index], length, ENCODING);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Drops the offsets and blob afterwards, so from here getString reads only the cache.
     */
    static void buildStringCache() {
        String[] strings = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            strings[i] = getString(i);
        }
        stringCache = strings;
        stringOffsets = null;
        stringBytes = null;
        collectGarbage();
    }
    
    static void clearStringCache() {
        if (stringCache != null) {
            for (int i = 0; i < stringCount; i++) {
                stringCache[i] = null;
            }
            stringCache = null;
        }
        stringOffsets = null;
        stringBytes = null;
        stringCount = 0;
    }
    
    private static RecordStore recordStore = null;
    
    private static void closeRecordStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // Ignore RecordStoreException when closing
        }
        recordStore = null;
    }
    
    /**
     * Creates the store if it does not exist.
     */
    private static void openRecordStore(String recordName) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(recordName, true);
    }
    
    /**
     * The store is treated as holding one record with id 1; an empty store or any
     * RecordStoreException gives null.
     */
    static byte[] readRecord(String recordName) {
        byte[] data = null;
        try {
            openRecordStore(recordName);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeRecordStore();
        return data;
    }
    
    /**
     * Replaces record 1 when the store has records, otherwise adds the first record.
     */
    static void writeRecord(String recordName, byte[] data) {
        try {
            openRecordStore(recordName);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            // Ignore RecordStoreException when writing
        }
        closeRecordStore();
    }
    
    /**
     * Resets streamPos to 0 for the next reopened stream but keeps currentResource and
     * currentSegment, so seekTo can reopen the same segment.
     */
    static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
                // Ignore IOException when closing stream
            }
            resourceStream = null;
        }
        streamPos = 0;
        collectGarbage();
    }
    
    /**
     * Reads segmentSize + 1 ints from the current position: after the header for segment 0, at the
     * file start for the others. With 250 entries and starts {0, 100, 200}, segment 2 has 50
     * entries and 51 offsets.
     */
    private static void loadSegmentOffsets() {
        int segmentSize;
        if (currentSegment == segmentCount - 1) {
            segmentSize = entryCount - segmentStarts[currentSegment];
        } else {
            segmentSize = segmentStarts[currentSegment + 1] - segmentStarts[currentSegment];
        }
        segmentOffsets = new int[segmentSize + 1];
        for (int i = 0; i < segmentOffsets.length; i++) {
            segmentOffsets[i] = readInt();
        }
    }
}
