/*
 * Runs a MIDP pet game. The MIDlet owns the game thread, a stack of screen nodes, the key
 * bitmasks, a localized string table and a 238-byte save record kept in the record store "sp".
 * startApp publishes the static instance and starts run. Its first call loads resource sizes,
 * strings, sound and the save; run then loops roughly every 20 ms, calling updateScreens, the
 * sound update and a canvas repaint. updateScreens plays the splash images, then makes one change
 * per call: drop a discarded screen, push a pending one, build a requested menu, advance a
 * transition, or pass keys and time to the top screen. handleCommand turns a screen id and chosen
 * value into the next screens, and a small queue turns text ids and arguments into formatted
 * messages. The static helpers reach state through instance, so they need startApp to have run.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class PetsApp extends MIDlet implements Runnable, PetTables {
    /**
     * Source for nextRandom, which reaches it through the static instance.
     */
    private Random random = new Random();
    /**
     * False until the first startApp has loaded tables, strings, sound and the save. run skips
     * screen and sound updates until then, and later startApp calls resume instead of loading
     * again.
     */
    public boolean started;
    /**
     * Setting this ends the loop in run, which then calls destroyApp and notifyDestroyed.
     */
    public boolean exitRequested;

    /**
     * Screens from bottom to top. The last element gets input and ticks, and a full redraw paints
     * every element in order.
     */
    public Vector screenStack = new Vector();
    /**
     * The most recently pushed screen while its updateByState progress is below 100. While it is
     * set, no further pending screen is pushed and no input reaches the top screen.
     */
    public ContainerNode transitionScreen;
    /**
     * Progress handed to updateByState and paintWithOffset; forced to 100 when a transition ends
     * normally.
     */
    public int transitionProgress;
    /**
     * Screen requested for buildMenu: -1 for none, 0 for the main menu, 1 for the node built as
     * ContainerNode(3). updateScreens acts on it only once no discards or pushes are waiting.
     */
    public int pendingScreen = -1;
    /**
     * Text drawn under the progress bar; set in setLanguage from string 111 without its last
     * character.
     */
    private String loadingText;
    /**
     * Screens waiting to be pushed, first in first out; updateScreens pushes at most one per call.
     */
    public Vector pendingScreens = new Vector();
    /**
     * Screens waiting to be removed, without duplicates; updateScreens removes one per call, ahead
     * of any push.
     */
    public Vector discardedScreens = new Vector();

    /**
     * Keys held now. Digits '0'..'9' use bits 0x1..0x200, '*' uses 0x400 and '#' 0x800. The UP,
     * DOWN, LEFT, RIGHT and FIRE game actions use 0x1000, 0x2000, 0x4000, 0x8000 and 0x10000. Key
     * codes -8, -4 and -1 use 0x20000, 0x40000 and 0x80000. keyReleased clears the bit again.
     */
    public int keyState;
    /**
     * Same bits as keyState, set on press and never cleared by a release, so a tap shorter than a
     * frame still reaches the top screen; updateScreens and discardScreen clear it.
     */
    public int keyChanges;

    /**
     * When true, paintScreens repaints every stacked screen once; otherwise only the top one is
     * painted.
     */
    public boolean needsRedraw = true;

    /**
     * Makes the next paintScreens call draw nothing; set whenever the stack changes and cleared by
     * that paint.
     */
    public boolean skipPaint;

    /**
     * Entries indexed by string id, each ending in its zero byte; replaced as a whole by
     * loadStrings.
     */
    public byte[][] stringTable;

    /**
     * Byte length of each numbered resource, used by readResource to size its buffer; null until
     * startApp.
     */
    public int[] resourceSizes;

    /**
     * Set by suspendGame and cleared by resumeGame. It freezes the splash countdown and keeps the
     * stall check in run from firing again.
     */
    public boolean paused;

    public SoundController soundPlayer;

    /**
     * Set by the first startApp and cleared when run ends; every static helper that reads strings,
     * the save or the random source dereferences it.
     */
    public static PetsApp instance;

    private GameCanvas gameCanvas = null;
    private Thread gameThread = null;

    /**
     * Milliseconds between the last two loop passes, including the 20 ms sleep; passed to
     * updateScreens and the sound update.
     */
    public int frameTime = 0;

    private long lastFrameTime = 0L;

    public int screenWidth;
    public int screenHeight;
    public int language;
    /**
     * Milliseconds left on the current splash image. Starting at 1 makes the first frame with any
     * elapsed time move to the first image, and zero means the splash phase is over.
     */
    private int splashTimer;
    /**
     * Row of palettes shown now; -1 before the first image.
     */
    private int splashIndex;
    private Image splashImage;
    /**
     * Start-up step run by updateInit: 0 not begun, 2 language screen, 3 screen 209 whose answer
     * sets or clears flag 1, 4 move to the main menu, -1 finished.
     */
    private int initStage;
    /**
     * Reused by every getPlayerName call, so a caller that keeps the name must copy it.
     */
    private byte[] playerName = new byte[11];
    /**
     * Setup answers: [0] from screen 243, [1] from 151 and [2] from 299, read by initNewGame.
     */
    private int[] selections = new int[3];
    // persistent record kept in the RMS store "sp"
    private byte[] saveData = new byte[238];
    /**
     * Up to 32 queued messages, each a text id followed by up to nine arguments ended by -9999. A
     * negative text id marks an entry not yet taken by takeQueuedText.
     */
    private int[][] actionQueue = new int[32][10];
    /**
     * Trigger bits per queued entry, merged into the save trigger masks when the entry is
     * consumed.
     */
    private int[] actionFlags = new int[32];
    private int queueCount;
    /**
     * Scratch argument strings for processActionQueue, nulled after each use.
     */
    private byte[][] textArgs = new byte[10][];
    /**
     * Entry being built by setAction and the append methods until commitActions copies it into the
     * queue.
     */
    private int[] pendingAction = new int[10];
    /**
     * Number of ints written into pendingAction, counting the text id.
     */
    private int pendingCount;
    /**
     * Trigger bits committed together with pendingAction.
     */
    private int pendingFlags;
    /**
     * Copy of the last entry turned into text by processActionQueue.
     */
    private int[] lastAction = new int[10];

    /**
     * True while the main menu is the requested screen; resumeGame restarts music only then.
     */
    public boolean showingMenu;

    /**
     * For Integer.MIN_VALUE the negation overflows and the same negative value is returned.
     */
    public static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Multiplies two fixed-point numbers with 12 fraction bits, where 4096 is 1.0; the long
     * product keeps the high bits before the shift. For example 8192 (2.0) times 6144 (1.5) gives
     * 50331648, shifted to 12288 (3.0).
     */
    public static final int mulFixed(int a, int b) {
        long result = (long) a * (long) b;
        return (int) (result >> 12);
    }

    /**
     * Divides in the same 12-bit fixed point by shifting the dividend up first: 4096 (1.0) over
     * 8192 (2.0) gives 16777216 / 8192 = 2048 (0.5). A zero divisor throws ArithmeticException.
     */
    public static final int divFixed(int a, int b) {
        long result = ((long) a << 12) / (long) b;
        return (int) result;
    }

    // integer square root, extracting two input bits per step
    public static int sqrtFixed(int value) {
        int rem = 0;
        int root = 0;
        int work = value;

        // The loop body runs 22 times and takes two bits each time. Sixteen passes consume the 32
        // input bits and six more shift in zeros, so the result is the integer root of value times
        // 4096, a 12-bit fixed-point root. For 16384 (4.0) that is the root of 67108864, which is
        // 8192 (2.0).
        int bits = 21;
        do {
            rem = (rem << 2) | ((work >> 30) & 3);
            work <<= 2;
            // The trial value is four times the root so far plus one; comparing it unsigned lets
            // the remainder use all 32 bits.
            int trial = ((root << 1) << 1) + 1;
            root <<= 1;
            long remL = rem & 0xFFFFFFFFL;
            long trialL = trial & 0xFFFFFFFFL;
            if (remL >= trialL) {
                rem -= trial;
                root++;
            }
        } while (bits-- != 0);
        return root;
    }

    /**
     * Scales a three-part 12-bit fixed-point vector to length 1.0 and returns its length before
     * scaling. For a squared length of 0 or exactly 4096 it returns that value at once and leaves
     * dst unwritten. For (8192, 0, 0) the square sum is 16384, the length 8192 and the inverse
     * 2048, so dst[0] becomes 4096.
     */
    public static int normalizeVector(int[] dst, int[] src) {
        int sq0 = (int) (((long) src[0] * (long) src[0]) >> 12);
        int sq1 = (int) (((long) src[1] * (long) src[1]) >> 12);
        int sq2 = (int) (((long) src[2] * (long) src[2]) >> 12);
        int lenSq = sq0 + sq1 + sq2;

        if (lenSq == 0 || lenSq == 4096) {
            return lenSq;
        }

        int len = sqrtFixed(lenSq);
        int invLen = divFixed(4096, len);
        dst[0] = (int) (((long) src[0] * (long) invLen) >> 12);
        dst[1] = (int) (((long) src[1] * (long) invLen) >> 12);
        dst[2] = (int) (((long) src[2] * (long) invLen) >> 12);
        return len;
    }

    public static int nextRandom() {
        return instance.random.nextInt();
    }

    /**
     * Returns null when the stack is empty.
     */
    public final ContainerNode topScreen() {
        if (screenStack.size() > 0) {
            return (ContainerNode) screenStack.lastElement();
        }
        return null;
    }

    /**
     * The screen is pushed later by updateScreens, one per call and only while no transition is
     * running.
     */
    public final void enqueueScreen(ContainerNode node) {
        pendingScreens.addElement(node);
    }

    /**
     * Removal happens later in updateScreens. Clearing keyChanges drops presses not yet handled,
     * so they do not reach the screen that becomes the top.
     */
    public final void discardScreen(ContainerNode node) {
        if (discardedScreens.indexOf(node) == -1) {
            discardedScreens.addElement(node);
        }
        keyChanges = 0;
    }

    /**
     * Queues every stacked screen, top first, and every pending one for discard, then empties the
     * pending list and drops any transition. The screens stay in screenStack until updateScreens
     * removes them one per call. Callers then set pendingScreen, which updateScreens acts on only
     * after the discards drain.
     */
    public final void flushScreens() {
        for (int i = screenStack.size() - 1; i >= 0; i--) {
            Object entry = screenStack.elementAt(i);
            if (discardedScreens.indexOf(entry) == -1) {
                discardedScreens.addElement(entry);
            }
        }

        for (int i = pendingScreens.size() - 1; i >= 0; i--) {
            Object entry = pendingScreens.elementAt(i);
            if (discardedScreens.indexOf(entry) == -1) {
                discardedScreens.addElement(entry);
            }
        }

        pendingScreens.removeAllElements();
        transitionScreen = null;
    }

    /**
     * The file name is a slash and the low 12 bits of id in decimal, so id 4097 loads "/1". Any
     * failure yields null.
     */
    public static Image loadImage(int id) {
        String fileName = new StringBuffer().append("/").append(id & 0xFFF).toString();
        Image img = null;
        try {
            img = Image.createImage(fileName);
        } catch (Exception e) {
        }
        return img;
    }

    // resource layout: little-endian count, then zero-terminated strings
    public final void loadStrings(int resourceId) {
        if (resourceId < 0) {
            return;
        }

        byte[] data = readResource(resourceId);
        if (data == null || data.length < 4) {
            return;
        }

        // Strings start after the four count bytes; count + 1 strings are read, indices 0 through
        // count.
        int pos = 4;
        int count = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24);
        stringTable = new byte[count + 1][];

        for (int i = 0; i <= count; i++) {
            int end = pos;
            while (end < data.length && data[end] != 0) {
                end++;
            }

            // The length counts the zero byte too, so each entry stays zero-terminated and pos
            // lands on the next string.
            int len = (end - pos) + 1;
            stringTable[i] = new byte[len];

            for (int j = 0; j < len; j++) {
                stringTable[i][j] = data[pos + j];
            }

            pos += len;
        }
    }

    /**
     * Builds a String from the table entry with the platform default encoding, upper-cases each
     * character except code 223, which is copied unchanged, and converts back. The entry's zero
     * byte passes through as a character, so the result still ends with a zero byte. Returns null
     * for an id outside the table.
     */
    public static byte[] getUpperResource(int id) {
        if (id < 0 || id >= instance.stringTable.length) {
            return null;
        }
        String orig = new String(instance.stringTable[id]);

        String upper = new String();
        for (int i = 0; i < orig.length(); i++) {
            char ch = orig.charAt(i);
            Character charVal = new Character(ch);
            if (charVal.charValue() != 223) {
                ch = Character.toUpperCase(ch);
                upper = new StringBuffer().append(upper).append(ch).toString();
            } else {
                upper = new StringBuffer().append(upper).append(charVal.charValue()).toString();
            }
        }
        return upper.getBytes();
    }

    /**
     * Zero-terminated bytes of the MIDlet-Version attribute, ready as a formatString argument;
     * null when the attribute is absent.
     */
    public static byte[] getVersionBytes() {
        String version = ((MIDlet) instance).getAppProperty("MIDlet-Version");
        if (version != null) {
            byte[] src = version.getBytes();
            byte[] dst = new byte[src.length + 1];
            System.arraycopy(src, 0, dst, 0, src.length);
            dst[dst.length - 1] = 0;
            return dst;
        }
        return null;
    }

    /**
     * Reads resource "/n", n being the low 12 bits of id, into a buffer of resourceSizes[n] bytes.
     * It loops because read may return fewer bytes than asked, stopping when full or at end of
     * stream. Errors are swallowed, so the buffer may come back partly or wholly zero. Returns
     * null only before resourceSizes is set.
     */
    public static byte[] readResource(int id) {
        int idx = id & 0xFFF;
        if (instance.resourceSizes == null) {
            return null;
        }

        String fileName = new StringBuffer().append("/").append(idx).toString();
        byte[] buf = new byte[instance.resourceSizes[idx]];

        try {
            InputStream in = ((Object) instance).getClass().getResourceAsStream(fileName);
            for (int n = 0, got = 0; n < buf.length && got >= 0; n += got) {
                got = in.read(buf, n, buf.length - n);
            }
            in.close();
        } catch (Exception e) {
        }
        return buf;
    }

    /**
     * Counts bytes before the first zero, so s must contain one; null gives 0.
     */
    public static int stringLength(byte[] s) {
        int len = 0;
        if (s != null) {
            while (s[len] != 0) {
                len++;
            }
        }
        return len;
    }

    /**
     * Writes value as zero-terminated ASCII decimal. digits counts a sign place plus one per power
     * of ten that fits. For -305 the loop stops at 1000 and gives 4, so the array is 5 bytes,
     * filled from the right as "-305" and a zero. Zero has no digits and becomes "0".
     */
    public static byte[] intToBytes(int value) {

        byte[] result = null;
        int digits = 0;
        int test = 1;
        int temp = value;
        if (temp < 0) {
            digits++;
            temp = -temp;
        }

        while (temp / test != 0) {
            test *= 10;
            digits++;
        }

        int offset = 0;
        if (digits == 0) {
            result = new byte[2];
            result[0] = 48;
            result[1] = 0;
        } else {
            result = new byte[digits + 1];
            if (value < 0) {
                result[0] = 45;
                offset = 1;
                value = -value;
            }

            // Fills from the last digit back to offset, skipping the sign place.
            for (int i = digits; --i >= offset; ) {
                result[i] = (byte) (48 + (value - (10 * (value / 10))));
                value /= 10;
            }

            result[digits] = 0;
        }
        return result;
    }

    /**
     * Copies up to and including the first zero byte; src must contain one.
     */
    public static byte[] copyString(byte[] src) {
        byte[] dst = null;
        int len = 0;
        int i;
        while (src[len] != 0) {
            len++;
        }

        dst = new byte[len + 1];
        for (i = 0; src[i] != 0; i++) {
            dst[i] = src[i];
        }

        dst[i] = 0;
        return dst;
    }

    // replaces %1..%9 in a zero-terminated template with the given arguments
    public static byte[] formatString(byte[] template, byte[][] args, int count) {
        // Counts outside 0..9 are clamped. A placeholder whose digit is beyond count, or a '%' at
        // the end, is copied as text.
        byte[] result = null;
        int len;
        if (count < 0) {
            count = 0;
        }

        if (count > 9) {
            count = 9;
        }

        if (template != null) {
            len = 0;

            // the digit after each placeholder is counted as well, leaving spare room
            int i = 0;
            while (template[i] != 0) {
                if (template[i] == 37 && template[i + 1] != 0) {
                    // The digit minus '1' gives the argument index, so %1 is args[0].
                    int idx = template[i + 1] - 49;
                    if (0 <= idx && idx < count) {
                        len += stringLength(args[idx]);
                        i++;
                        continue;
                    }
                }
                len++;
                i++;
            }

            // For "A%1B" with args[0] "xy" the count is 1 + 2 + 1 for the digit + 1 = 5. Six bytes
            // are allocated, and "AxyB" plus a zero fills 5 of them.
            result = new byte[len + 1];

            int dstPos = 0;
            i = 0;
            while (template[i] != 0) {
                if (template[i] == 37 && template[i + 1] != 0) {
                    int idx = template[i + 1] - 49;
                    if (0 <= idx && idx < count) {
                        int argLen = stringLength(args[idx]);
                        for (int j = 0; j < argLen; j++) {
                            result[dstPos] = args[idx][j];
                            dstPos++;
                        }
                        i += 2;
                        continue;
                    }
                }
                result[dstPos] = template[i];
                dstPos++;
                i++;
            }

            result[dstPos] = 0;
        }

        return result;
    }

    /**
     * Stores value big-endian in buf[offset..offset+3], filling from the last byte backwards;
     * 0x01020304 becomes 01 02 03 04.
     */
    public static void writeInt(int value, byte[] buf, int offset) {
        offset += 4;
        for (int i = 0; i < 4; i++) {
            buf[--offset] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    /**
     * Reads the big-endian form written by writeInt.
     */
    public static int readInt(byte[] buf, int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = result << 8;
            result |= buf[offset++] & 0xFF;
        }
        return result;
    }

    /**
     * Reads four bytes little-endian, starting from the highest address: bytes 04 03 02 01 give
     * 0x01020304. loadStrings decodes its count in the same order.
     */
    public static int readIntReversed(byte[] buf, int offset) {
        int result = 0;
        offset += 4;
        for (int i = 0; i < 4; i++) {
            result = result << 8;
            result |= buf[--offset] & 0xFF;
        }
        return result;
    }

    /**
     * Reads two bytes little-endian as an unsigned value from 0 to 65535.
     */
    public static int readShort(byte[] buf, int offset) {
        int result = 0;
        offset += 2;
        for (int i = 0; i < 2; i++) {
            result = result << 8;
            result |= buf[--offset] & 0xFF;
        }
        return result;
    }

    /**
     * notifyDestroyed ends the MIDlet without calling destroyApp, so nothing is saved here;
     * openMoreGames saves before calling. If platformRequest throws, the exception is swallowed
     * and the app keeps running.
     */
    public final void openUrl(String url) {
        if (url != null) {
            try {
                platformRequest(url);
                notifyDestroyed();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Switches the string table to resource 33..37 for languages 1..5 and records the language in
     * save byte 8. It does nothing when the language is unchanged, which is why startApp first
     * forces language to 0.
     */
    public final void setLanguage(int language) {
        if (language != this.language) {
            // Languages outside 1..5 load no strings but are still recorded.
            switch (language) {
                case 1:
                    loadStrings(33);
                    break;
                case 2:
                    loadStrings(34);
                    break;
                case 3:
                    loadStrings(35);
                    break;
                case 4:
                    loadStrings(36);
                    break;
                case 5:
                    loadStrings(37);
                    break;
            }

            saveData[8] = (byte) language;
            this.language = language;

            for (int i = 0; i < screenStack.size(); i++) {
                ContainerNode node = (ContainerNode) screenStack.elementAt(i);
                node.reset();
            }

            // Dropping the last character removes the zero byte carried over from the table entry.
            loadingText = new String(getUpperResource(111));
            loadingText = loadingText.substring(0, loadingText.length() - 1);
        }
    }

    /**
     * Reads the saved byte, which can differ from the language field while startApp holds that
     * field at 0.
     */
    public final int getLanguage() {
        return saveData[8];
    }

    private final int getSaveVersion() {
        return readInt(saveData, 0);
    }

    private final void setSaveVersion(int val) {
        writeInt(val, saveData, 0);
    }

    private final void setHasPet(boolean val) {
        saveData[9] = (byte) (val ? 1 : 0);
    }

    private final void setGender(byte val) {
        saveData[10] = val;
    }

    private final void setEarnings(int val) {
        writeInt(val, saveData, 29);
    }

    private final void setSavedCap(int val) {
        writeInt(val, saveData, 37);
    }

    /**
     * One owned-item bit mask per item type 0..3, four bytes apart from offset 205.
     */
    private final void setOwnedMask(int slot, int val) {
        writeInt(val, saveData, 205 + (4 * slot));
    }

    private final int getOwnedMask(int slot) {
        return readInt(saveData, 205 + (4 * slot));
    }

    private final void setEquipped(int slot, int val) {
        writeInt(val, saveData, 221 + (4 * slot));
    }

    private final void setUseCount(int val) {
        writeInt(val, saveData, 41);
    }

    public final boolean hasPet() {
        return saveData[9] != 0;
    }

    public final int getGender() {
        return saveData[10];
    }

    /**
     * Tests the flag int at offset 4. Bit 1 gates sound and music, bit 2 gates vibration, and a
     * fresh save has both set.
     */
    public final boolean hasFlag(int mask) {
        int flags = readInt(saveData, 4);
        return (flags & mask) != 0;
    }

    public final void clearFlag(int mask) {
        int flags = readInt(saveData, 4);
        flags &= ~mask;
        writeInt(flags, saveData, 4);
    }

    public final void setFlag(int mask) {
        int flags = readInt(saveData, 4);
        flags |= mask;
        writeInt(flags, saveData, 4);
    }

    /**
     * Copies 11 bytes from offset 11 into the shared buffer and returns that buffer.
     */
    public final byte[] getPlayerName() {
        System.arraycopy(saveData, 11, playerName, 0, 11);
        return playerName;
    }

    /**
     * Writes at most 10 bytes and zero-fills the rest, so "BOB" with len 3 fills offsets 11..13
     * and clears 14..20.
     */
    public final void setPlayerName(byte[] value, int len) {
        int i = 0;
        while (i < 10 && i < len) {
            saveData[11 + i] = value[i];
            i++;
        }
        while (i < 10) {
            saveData[11 + i] = 0;
            i++;
        }
    }

    private final void setSpecies(byte val) {
        saveData[20] = val;
    }

    private final void setVariant(byte val) {
        saveData[21] = val;
    }

    public final int getSpecies() {
        return saveData[20];
    }

    public final int getVariant() {
        return saveData[21];
    }

    public final int getRoom() {
        return saveData[23] & 0xFF;
    }

    public final void setRoom(int val) {
        saveData[23] = (byte) val;
    }

    public final int getPlayMode() {
        return saveData[24] & 0xFF;
    }

    public final void setPlayMode(int val) {
        saveData[24] = (byte) val;
    }

    public final void setCoins(int val) {
        writeInt(val, saveData, 25);
    }

    public final int getCoins() {
        return readInt(saveData, 25);
    }

    public final int getEarnings() {
        return readInt(saveData, 29);
    }

    public final int getSavedCap() {
        return readInt(saveData, 37);
    }

    public final int getSavedStat(int idx) {
        return readInt(saveData, 53 + (idx * 4));
    }

    public final void setSavedStat(int idx, int val) {
        writeInt(val, saveData, 53 + (idx * 4));
    }

    public final int getPetLevel() {
        return readInt(saveData, 45);
    }

    public final void setPetLevel(int val) {
        writeInt(val, saveData, 45);
    }

    public final int getFaintCount() {
        return readInt(saveData, 49);
    }

    public final void setFaintCount(int val) {
        writeInt(val, saveData, 49);
    }

    public final int getSavedItemValue(int idx) {
        return readInt(saveData, 73 + (idx * 4));
    }

    public final void setSavedItemValue(int idx, int val) {
        writeInt(val, saveData, 73 + (idx * 4));
    }

    public final int getEquipped(int idx) {
        return readInt(saveData, 221 + (4 * idx));
    }

    public final int getUseCount() {
        return readInt(saveData, 41);
    }

    /**
     * Queues the message tied to a trigger. Bit 31 picks the mask at save offset 186 or 190 and
     * the row of itemIds; the other bits are the trigger. It fires only when none of those bits is
     * already recorded, except 2097152, which fires every time. The bits are written into the mask
     * when processActionQueue consumes the entry, not here.
     */
    public final void triggerEvent(int triggerId) {
        if (triggerId == 0 || triggerId == Integer.MIN_VALUE) {
            return;
        }

        int category = (triggerId & 0x80000000) != 0 ? 1 : 0;
        int offset = (triggerId & 0x80000000) != 0 ? 4 : 0;
        int mask = readInt(saveData, 186 + offset);
        int checkValue = triggerId & 0x7FFFFFFF;

        if ((checkValue & mask) == 0 || triggerId == 2097152) {
            // Finds the position of a single-bit trigger: 16 stops at bitIdx 4. A value with
            // several bits never matches and ends at 31.
            int bitIdx = 0;
            int testBit = 1;
            while (bitIdx < 31 && (testBit & checkValue) != checkValue) {
                bitIdx++;
                testBit = testBit << 1;
            }

            int itemId = itemIds[category][bitIdx];
            if (itemId > -1) {
                switch (triggerId) {
                    case 1:
                    case 8:
                    case 16:
                    case 32:
                    case 512:
                    case 1024:
                    case 65536:
                    case 131072:
                    case 262144:
                    case 524288:
                    case 1048576:
                    case 4194304:
                    // -2147483644 is bit 31 with bit 2, so it is bit 2 of the second mask.
                    case -2147483644:
                        // These triggers add the player's name, stored as -2001, as the message's
                        // argument.
                        setAction(itemId);
                        appendNegativeAction(2001);
                        pendingFlags = triggerId;
                        commitActions();
                        break;
                    case 1073741824: {
                        // Counts the entries in each of the four expressionTable columns up to the
                        // first negative one and passes the total as a number argument.
                        int total = 0;
                        for (int i = 0; i < 4; i++) {
                            int j = 0;
                            while (expressionTable[j][i] >= 0) {
                                total++;
                                j++;
                            }
                        }
                        setAction(itemId);
                        appendAction(total);
                        pendingFlags = triggerId;
                        commitActions();
                        break;
                    }
                    default:
                        pendingFlags = triggerId;
                        runAction(itemId);
                        break;
                }
            }
        }
    }

    /**
     * Clears save bytes 9..236, keeping the version, the flags and the language, then fills
     * starting values. The three selections from the setup prompts must be made before this is
     * called.
     */
    public final void initNewGame() {
        // The default name comes from string 86, fetched before the clear.
        byte[] name = getUpperResource(86);
        for (int i = 9; i < 237; i++) {
            saveData[i] = 0;
        }

        setPlayerName(name, stringLength(name));
        setGender((byte) (selections[0] & 0xFF));
        setSpecies((byte) (selections[1] & 0xFF));
        setVariant((byte) (selections[2] & 0xFF));
        for (int i = 0; i < 5; i++) {
            setSavedStat(i, 327680);
        }

        setSavedCap(245760);
        setCoins(25);
        setPetLevel(1);
        setSavedItemValue(3, 409600);

        // defaultValues ends at a zero entry. tryEquip returns false once all four equipped slots
        // are filled, so extra entries are skipped.
        for (int i = 0; defaultValues[i] != 0; i++) {
            tryEquip(defaultValues[i]);
        }

        setHasPet(true);
    }

    public final void addEarnings(int val) {
        int current = getEarnings();
        current += val;
        setEarnings(current);
    }

    public final void spendCoins(int amount) {
        int val = getCoins();
        val -= amount;
        setCoins(val);
    }

    /**
     * Moves all earnings into coins and resets earnings to 0.
     */
    public final void collectEarnings() {
        int energy = getEarnings();
        int val = getCoins();
        val += energy;
        setCoins(val);
        setEarnings(0);
    }

    /**
     * Searches rows 1 then 0 of bodyParts for itemId in column 1. With no match it also returns 0,
     * the same as a match in row 0.
     */
    public static int findItemSlot(int itemId) {
        int i = 2;
        while (--i >= 0) {
            if (bodyParts[i][1] == itemId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Starts from defaults (flags 3, language byte 0, version 25), then overwrites them with
     * record 1 of store "sp" if it exists. A missing store or any read error leaves the defaults.
     * A record whose first int is not 25 is thrown away and the defaults are rebuilt.
     */
    public final void loadSave() {
        for (int i = 0; i < 238; i++) {
            saveData[i] = 0;
        }
        setFlag(3);
        // startApp sets this field back to 0 after loading.
        language = 1;
        saveData[8] = 0;
        setSaveVersion(25);

        try {
            RecordStore rs = RecordStore.openRecordStore("sp", false);
            if (rs != null) {
                if (rs.getNumRecords() >= 1) {
                    rs.getRecord(1, saveData, 0);
                }
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }

        if (getSaveVersion() != 25) {
            for (int i = 0; i < 238; i++) {
                saveData[i] = 0;
            }
            setFlag(3);
            language = 1;
            saveData[8] = 0;
            setSaveVersion(25);
        }
    }

    /**
     * Record 1 holds the whole 238-byte save; the store is created if needed and errors are
     * ignored.
     */
    public final void saveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("sp", true);
            if (rs != null) {
                if (rs.getNumRecords() >= 1) {
                    rs.setRecord(1, saveData, 0, 238);
                } else {
                    rs.addRecord(saveData, 0, 238);
                }
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Passes result as the screen id and 38 as the value for entry 38; handleCommand's cases 362
     * and 379 act on data 38.
     */
    public final void showDialog(int result) {
        showMessage(result, 38);
    }

    /**
     * Builds a screen with entry 39 valued -1 and entry 38 valued returnResult, then queues it.
     */
    public final void showMessage(int screenId, int returnResult) {
        ContainerNode node = new ContainerNode(2, screenId, screenId, null);
        node.handleSlotEntry(39, -1);
        node.handleSlotEntry(38, returnResult);
        enqueueScreen(node);
    }

    /**
     * Queues screen 35 and always returns true.
     */
    public final boolean showConfirm() {
        ContainerNode node = new ContainerNode(2, 35, 35, null);
        node.handleSlotEntry(36, -1);
        node.handleSlotEntry(2, 2);
        node.handleSlotEntry(8, 8);
        node.handleSlotEntry(1, 1);
        enqueueScreen(node);
        return true;
    }

    /**
     * Its values 0 and 1 are what handleCommand case 243 stores in selections[0].
     */
    private final void showPrompt() {
        ContainerNode node = new ContainerNode(2, 243, 243, null);
        node.handleSlotEntry(107, 0);
        node.handleSlotEntry(106, 1);
        enqueueScreen(node);
    }

    /**
     * Adds one entry per layerTable row 0 and 1 that has a non-negative text id at [i][0][1]. The
     * row index is the value that case 151 stores in selections[1].
     */
    private final void showChoiceA() {
        ContainerNode node = new ContainerNode(2, 151, 151, null);
        for (int i = 0; i < 2; i++) {
            int textId = layerTable[i][0][1];
            if (textId >= 0) {
                node.handleSlotEntry(textId, i);
            }
        }
        enqueueScreen(node);
    }

    /**
     * Entries come from rows 1..4 of the layerTable block chosen by selections[1]. The value 0..3
     * goes to selections[2] through case 299, which starts the new game.
     */
    private final void showChoiceB() {
        ContainerNode node = new ContainerNode(2, 299, 299, null);
        int choiceA = selections[1];
        for (int i = 0; i < 4; i++) {
            int textId = layerTable[choiceA][1 + i][1];
            if (textId >= 0) {
                node.handleSlotEntry(textId, i);
            }
        }
        enqueueScreen(node);
    }

    /**
     * Fills six arguments for template 272 or 274: %1 the player name, %2 the item name from
     * findEquippedIndex, %3..%6 one line per equipped slot. Each slot packs its type in the high
     * 16 bits and one item bit in the low 16, and the loop finds the highest set bit. Type 0 slots
     * go through template 275 and types 2 and 3 use the text directly. Other types and empty slots
     * stay null, which formatString inserts as nothing.
     */
    public final void showResultText() {
        byte[][] lines = new byte[6][];
        int itemIdx = findEquippedIndex();

        for (int i = 1; i < 6; i++) {
            lines[i] = null;
        }

        lines[0] = getPlayerName();

        byte[] template;
        // Only positive string ids count; -1 from findEquippedIndex selects template 274, which
        // leaves %2 null.
        if (itemIdx > 0) {
            template = getUpperResource(272);
            lines[1] = getUpperResource(itemIdx);
        } else {
            template = getUpperResource(274);
        }

        byte[] fmtBuf = null;
        byte[][] args = new byte[1][];

        for (int i = 0; i < 4; i++) {
            int item = getEquipped(i);
            int type = (item & 0xFFFF0000) >> 16;
            int itemBit = -1;
            int mask = item & 0xFFFF;
            while (mask != 0) {
                itemBit++;
                mask = mask >> 1;
            }

            if (itemBit >= 0) {
                switch (type) {
                    case 0:
                        fmtBuf = getUpperResource(275);
                        byte[] itemName = getUpperResource(expressionTable[itemBit][type]);
                        args[0] = itemName;
                        lines[i + 2] = formatString(fmtBuf, args, 1);
                        break;
                    case 2:
                    case 3:
                        byte[] text = getUpperResource(expressionTable[itemBit][type]);
                        lines[i + 2] = text;
                        break;
                }
            }
        }

        byte[] result = formatString(template, lines, 6);
        if (result != null) {
            ContainerNode node = new ContainerNode(4, result, 169);
            enqueueScreen(node);
        }
    }

    /**
     * Turns the head entry into text and removes it. An argument equal to -2001 becomes a copy of
     * the player name, other negatives a string id, and others a decimal number; at most nine are
     * read, stopping at -9999. A zero text id yields null text, but the entry is still removed and
     * its trigger bits still recorded.
     */
    private final byte[] processActionQueue() {
        byte[] result = null;

        if (queueCount > 0) {
            if (actionQueue[0][0] != 0) {
                byte[] template = getUpperResource(actionQueue[0][0]);
                int argCount = 0;
                while (argCount < 9 && actionQueue[0][1 + argCount] != -9999) {
                    int arg = actionQueue[0][1 + argCount];
                    if (arg == -2001) {
                        textArgs[argCount] = copyString(getPlayerName());
                    } else if (arg < 0) {
                        textArgs[argCount] = getUpperResource(-arg);
                    } else {
                        textArgs[argCount] = intToBytes(arg);
                    }
                    argCount++;
                }

                if (argCount > 0) {
                    result = formatString(template, textArgs, argCount);
                    while (--argCount >= 0) {
                        textArgs[argCount] = null;
                    }
                } else {
                    result = template;
                }

                for (int i2 = 0; i2 < 10; i2++) {
                    lastAction[i2] = actionQueue[0][i2];
                }
            }
            // Trigger bits are recorded here, so the same trigger can be queued again until its
            // message is taken.
            int flags = actionFlags[0];
            if (flags != 0) {
                int offset = (flags & 0x80000000) != 0 ? 4 : 0;
                int flagVal = readInt(saveData, 186 + offset);
                flagVal |= flags & 0x7FFFFFFF;
                writeInt(flagVal, saveData, 186 + offset);
            }

            // Shifts the remaining entries forward and resets each vacated row to an empty text id
            // with the end marker.
            queueCount--;
            for (int i3 = 0; i3 < queueCount; i3++) {
                actionFlags[i3] = actionFlags[1 + i3];
                for (int j = 0; j < 10; j++) {
                    actionQueue[i3][j] = actionQueue[i3 + 1][j];
                }
                actionQueue[1 + i3][0] = 0;
                actionQueue[1 + i3][1] = -9999;
                actionFlags[1 + i3] = 0;
            }
        }

        return result;
    }

    public final void setAction(int action) {
        resetActions(action);
    }

    /**
     * The text id is stored negated to mark the entry as not yet taken; setAction(121) stores
     * -121, followed by the end marker.
     */
    public final void resetActions(int action) {
        pendingAction[0] = -action;
        pendingAction[1] = -9999;
        pendingCount = 1;
    }

    /**
     * The argument is stored negated, so it is read as a string id, or as the player name for
     * 2001. An entry already holding ten ints ignores it.
     */
    public final void appendNegativeAction(int action) {
        if (pendingCount < 10) {
            pendingAction[pendingCount] = -action;
            pendingCount++;
            if (pendingCount < 10) {
                pendingAction[pendingCount] = -9999;
            }
        }
    }

    /**
     * Stored as given and printed as a decimal number.
     */
    public final void appendAction(int action) {
        if (pendingCount < 10) {
            pendingAction[pendingCount] = action;
            pendingCount++;
            if (pendingCount < 10) {
                pendingAction[pendingCount] = -9999;
            }
        }
    }

    /**
     * Only an entry with a non-zero text id is copied, and with the queue full at 32 it is
     * dropped. Either way the pending entry and its trigger bits are reset.
     */
    public final void commitActions() {
        if (pendingCount > 0 && pendingAction[0] != 0) {
            if (queueCount < 32) {
                for (int i = 0; i < 10; i++) {
                    actionQueue[queueCount][i] = pendingAction[i];
                }

                actionFlags[queueCount] = pendingFlags;
                queueCount++;
            }

            pendingAction[0] = 0;
            pendingAction[1] = -9999;
            pendingFlags = 0;
            pendingCount = 0;
        }
    }

    /**
     * Returns the head message's text only when its id is still negative; the sign is flipped back
     * before processActionQueue reads it. Returns null for an empty queue.
     */
    public final byte[] takeQueuedText() {
        if (queueCount > 0) {
            if (actionQueue[0][0] < 0) {
                actionQueue[0][0] = -actionQueue[0][0];
                return processActionQueue();
            }
        }
        return null;
    }

    public final void runAction(int action) {
        setAction(action);
        commitActions();
    }

    /**
     * Indices 0..13 queue text 121 with the player name and the string from
     * stageStats[itemIndex][1]; others are ignored.
     */
    public final void queueEffect(int itemIndex) {
        if (0 <= itemIndex && itemIndex < 14) {
            setAction(121);
            appendNegativeAction(2001);
            appendNegativeAction(stageStats[itemIndex][1]);
            commitActions();
        }
    }

    /**
     * Fills %1 with a string and %2 with a number.
     */
    private static byte[] buildMessage(int template, int nameRes, int value) {
        byte[] format = getUpperResource(template);
        byte[][] args = new byte[2][];
        args[0] = getUpperResource(nameRes);
        args[1] = intToBytes(value);
        byte[] result = formatString(format, args, 2);
        return result;
    }

    public final byte[] buildText(int itemIndex, int specIndex) {
        return buildMessage(216, itemIndex, specIndex);
    }

    /**
     * Returns the first item of type itemType that is not owned and has a positive expressionTable
     * entry, packed as the type in the high 16 bits and one bit in the low bits. Bits are scanned
     * from the lowest while the owned mask has bits left, then the first bit past them is checked.
     * If none fits, it retries with type slotIndex and next slotIndex + 1, returning 0 once
     * slotIndex leaves 0..3; findSlot(0, 2) tries types 0, 2 and 3.
     */
    private final int findSlot(int itemType, int slotIndex) {
        int bitMask = getOwnedMask(itemType);
        int bit = 0;
        while (bitMask != 0 && bit < 9) {
            if ((bitMask & 1) != 0 || expressionTable[bit][itemType] <= 0) {
                bit++;
                bitMask = bitMask >> 1;
            } else {
                return (itemType << 16) | (1 << bit);
            }
        }

        if (expressionTable[bit][itemType] > 0) {
            return (itemType << 16) | (1 << bit);
        } else if (0 <= slotIndex && slotIndex < 4) {
            return findSlot(slotIndex, slotIndex + 1);
        } else {
            return 0;
        }
    }

    /**
     * Adds an item to the four equipped slots, kept in ascending order of packed value with empty
     * slots last. It refuses when all four are full, the type is outside 0..3, the low bits hold
     * other than one bit, the bit is 9 or more, the table entry is not positive, or the item is
     * already owned. Inserting 0x10002 into [0x10001, 0x20004, 0, 0] gives [0x10001, 0x10002,
     * 0x20004, 0].
     */
    private final boolean tryEquip(int equipItem) {
        int currentEquip = getEquipped(3);
        if (currentEquip != 0) {
            return false;
        }

        int slotType = (equipItem & 0xFFFF0000) >> 16;
        if (slotType < 0 || slotType >= 4) {
            return false;
        }

        int bitCount = 0;
        int bitIndex = -1;
        int mask = equipItem & 0xFFFF;
        while (mask != 0) {
            if ((mask & 1) != 0) {
                bitCount++;
            }
            bitIndex++;
            mask = mask >> 1;
        }

        if (bitCount != 1) {
            return false;
        } else if (bitIndex < 0 || bitIndex >= 9) {
            return false;
        } else if (expressionTable[bitIndex][slotType] <= 0) {
            return false;
        } else {
            mask = equipItem & 0xFFFF;
            int slots = getOwnedMask(slotType);
            if ((slots & mask) != 0) {
                return false;
            }

            // Marked owned before insertion; useItem never clears this bit, so findSlot does not
            // offer the item again.
            setOwnedMask(slotType, slots | mask);
            int j = 0;
            while (j < 3) {
                int slotVal = getEquipped(j);
                if (slotVal == 0) {
                    break;
                }

                if (equipItem < slotVal) {
                    for (int i = 3; i > j; i--) {
                        int val = getEquipped(i - 1);
                        setEquipped(i, val);
                    }

                    setEquipped(j, equipItem);
                    return true;
                }

                j++;
            }

            setEquipped(j, equipItem);
            return true;
        }
    }

    /**
     * Removes itemToUse from the equipped slots, shifting later ones forward, then equips the next
     * unowned item found by findSlot and queues messages for it. The use count grows by one. Once
     * it reaches the number of entries in all four expressionTable columns, text 203 is queued
     * with the count. Returns false, changing nothing, when the item is not equipped.
     */
    public final boolean useItem(int itemToUse) {
        int i = 0;
        while (i < 4 && getEquipped(i) != itemToUse) {
            i++;
        }

        if (i >= 4) {
            return false;
        }

        // i starts one past the removed slot.
        for (i++; i < 4; i++) {
            int val = getEquipped(i);
            setEquipped(i - 1, val);
        }

        setEquipped(3, 0);

        int equipType = (itemToUse & 0xFFFF0000) >> 16;
        int newItem = findSlot(equipType, 2);
        if (newItem != 0) {
            boolean equipped = tryEquip(newItem);
            if (equipped) {
                runAction(222);
                equipType = (newItem & 0xFFFF0000) >> 16;

                int equipBit = -1;
                int equipMask = newItem & 0xFFFF;
                while (equipMask != 0) {
                    equipBit++;
                    equipMask = equipMask >> 1;
                }

                if (equipBit >= 0) {
                    switch (equipType) {
                        case 0:
                            setAction(275);
                            appendNegativeAction(expressionTable[equipBit][equipType]);
                            commitActions();
                            break;
                        case 2:
                        case 3:
                            setAction(expressionTable[equipBit][equipType]);
                            commitActions();
                            break;
                    }
                }
            }
        }

        int usedCount = getUseCount();
        usedCount++;
        setUseCount(usedCount);

        int totalItems = 0;
        for (int type = 0; type < 4; type++) {
            int idx = 0;
            while (expressionTable[idx][type] >= 0) {
                totalItems++;
                idx++;
            }
        }

        if (usedCount >= totalItems) {
            setAction(203);
            appendAction(usedCount);
            commitActions();
        }

        return true;
    }

    /**
     * Looks for the highest owned type-0 bit, ignoring the item now in slot 0 if it is type 0, and
     * returns its expressionTable string id, or -1. For owned mask 0b101 with slot 0 holding
     * 0x00004, bit 2 is removed, bit 0 remains and row 0 is used.
     */
    public final int findEquippedIndex() {
        int bitMask = getOwnedMask(0);
        int equipped = getEquipped(0);
        int equipType = (equipped & 0xFFFF0000) >> 16;
        if (equipType == 0) {
            bitMask &= ~(equipped & 0xFFFF);
        }

        int bitIndex = -1;
        for (int mask = bitMask; mask != 0; mask = mask >> 1) {
            bitIndex++;
        }

        if (bitIndex < 0 || bitIndex >= 9) {
            return -1;
        } else {
            return expressionTable[bitIndex][0];
        }
    }

    /**
     * sizeLimits holds rows of threshold and value in ascending order, ended by a row whose
     * threshold is -1. The result is the value of the first row whose threshold is above growth,
     * or of the end row. With rows {10, a}, {20, b}, {-1, c}, growth 15 gives b and 25 gives c.
     */
    public static int lookupLevel(int growth) {
        int idx = 0;
        while (sizeLimits[idx][0] != -1 && growth >= sizeLimits[idx][0]) {
            idx++;
        }
        return sizeLimits[idx][1];
    }

    /**
     * Preloads event 48 and every non-negative animationSlots entry, up to six in each of 16 rows.
     */
    private final void loadSoundEvents() {
        if (soundPlayer != null) {
            soundPlayer.loadEvent(48);

            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 6 && animationSlots[i][j] >= 0; j++) {
                    soundPlayer.loadEvent(animationSlots[i][j]);
                }
            }
        }
    }

    /**
     * Plays one random sound from row eventId of animationSlots. Rows 90..92 are replaced by 6..8
     * when gender is 1 and by 9..11 otherwise. Masking off the sign bit keeps the modulo
     * non-negative, and nothing plays when flag 1 is clear.
     */
    public final void playSoundEvent(int eventId) {
        if (soundPlayer != null && hasFlag(1)) {
            int idx = eventId;
            switch (eventId) {
                case 90:
                    idx = getGender() == 1 ? 6 : 9;
                    break;
                case 91:
                    idx = getGender() == 1 ? 7 : 10;
                    break;
                case 92:
                    idx = getGender() == 1 ? 8 : 11;
                    break;
            }

            int total = 0;
            while (total < 6 && animationSlots[idx][total] >= 0) {
                total++;
            }

            if (total > 0) {
                int offset = 0;
                if (total > 1) {
                    offset = (nextRandom() & 0x7FFFFFFF) % total;
                }
                soundPlayer.playEvent(animationSlots[idx][offset]);
            }
        }
    }

    public final void playMusic() {
        if (soundPlayer != null && hasFlag(1)) {
            soundPlayer.playEvent(48);
        }
    }

    /**
     * Vibrates 500 ms when flag 2 is set.
     */
    public final void vibrate() {
        if (soundPlayer != null && hasFlag(2)) {
            soundPlayer.vibrateFor(500);
        }
    }

    public final void pauseSound() {
        if (soundPlayer != null) {
            soundPlayer.pause();
        }
    }

    public final void releaseSound() {
        if (soundPlayer != null) {
            soundPlayer.release();
        }
    }

    // 0: no "more games" entry, 1: static screen, 2: WAP link
    public final int getMoreGamesMode() {

        String mode = null;

        String uri = null;
        int result = 0;

        mode = ((MIDlet) this).getAppProperty("MoreGames_Impl");
        uri = ((MIDlet) this).getAppProperty("MoreGames_WAP_URI");

        // "wap" needs a non-blank URI to give 2 and gives 0 without one; "wapstatic" falls back to
        // 1; any other value gives 0.
        if (mode != null && mode.length() > 0) {

            String normalized = mode.trim();
            normalized = normalized.toLowerCase();

            if (normalized.equals("static")) {
                result = 1;
            } else if (normalized.equals("wap") || normalized.equals("wapstatic")) {

                if (normalized.equals("wapstatic")) {
                    result = 1;
                }

                if (uri != null) {
                    String trimmedUri = uri.trim();
                    if (trimmedUri.length() > 0 && !trimmedUri.equals("")) {
                        result = 2;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Saves first because the WAP path ends the MIDlet through notifyDestroyed.
     */
    public final void openMoreGames() {
        saveGame();

        switch (getMoreGamesMode()) {
            case 1:
                enqueueScreen(new ContainerNode(4, 363, 360));
                break;
            case 2:
                openUrl(((MIDlet) this).getAppProperty("MoreGames_WAP_URI"));
                break;
        }
    }

    /**
     * Shows the canvas right away, pausing 200 ms before and after setCurrent. The splash timer
     * starts at 1 with no image yet.
     */
    public PetsApp() {
        gameCanvas = new GameCanvas();
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }

        Display.getDisplay((MIDlet) this).setCurrent(gameCanvas);
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }

        splashTimer = 1;
        splashIndex = -1;
    }

    /**
     * Stores the save before sound is released.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        saveGame();
        releaseSound();
        pauseSound();
    }

    /**
     * The first call publishes instance and takes the screen size from the ScreenHeight and
     * ScreenWidth attributes when present, else from the canvas. It then starts run and loads
     * resources while run's loop skips updates until started is set. updateInit, called at thread
     * start, does nothing while splashTimer is positive. Later calls, after pauseApp, just resume.
     */
    public void startApp() {
        if (instance == null) {
            instance = this;

            String heightOverride = ((MIDlet) this).getAppProperty("ScreenHeight");
            if (heightOverride != null) {
                screenHeight = Integer.parseInt(heightOverride);
            } else {
                screenHeight = ((Displayable) gameCanvas).getHeight();
            }

            String widthOverride = ((MIDlet) this).getAppProperty("ScreenWidth");
            if (widthOverride != null) {
                screenWidth = Integer.parseInt(widthOverride);
            } else {
                screenWidth = ((Displayable) gameCanvas).getWidth();
            }

            gameThread = new Thread(this);
            gameThread.start();
        }

        if (!started) {
            resourceSizes = ValueTable.resourceSizes;
            loadStrings(33);
            soundPlayer = new SoundController();
            loadSoundEvents();
            loadSave();
            // Forces setLanguage to reload, since it ignores a language equal to the current one.
            language = 0;
            // A zero language byte means none was chosen; table 33 stays and updateInit shows the
            // language screen.
            if (saveData[8] == 0) {
                loadStrings(33);
            } else {
                setLanguage(saveData[8]);
            }
            started = true;
        } else {
            resumeGame();
            int idx = screenStack.size();
            while (--idx >= 0) {
                ContainerNode node = (ContainerNode) screenStack.elementAt(idx);
                if (node != null) {
                }
            }
        }
    }

    /**
     * Stops sound, marks the app paused and calls onPreUpdate on the top screen; an exception
     * there ends the game loop.
     */
    public final void suspendGame() {
        releaseSound();
        pauseSound();
        paused = true;
        try {
            if (screenStack.size() > 0) {
                ((ContainerNode) screenStack.lastElement()).onPreUpdate();
            }
        } catch (Exception e) {
            exitRequested = true;
        }
    }

    /**
     * Music resumes only on the main menu.
     */
    public final void resumeGame() {
        paused = false;
        if (showingMenu) {
            playMusic();
        }
    }

    /**
     * Besides suspending, calls onPostFrame on every stacked screen from top to bottom. It then
     * removes all discarded screens at once, one updateScreens(0) call each.
     */
    public void pauseApp() {
        suspendGame();
        try {
            if (screenStack.size() > 0) {
                ((ContainerNode) screenStack.lastElement()).onPreUpdate();
            }
        } catch (Exception e) {
            exitRequested = true;
        }

        int idx = screenStack.size();
        while (--idx >= 0) {
            ContainerNode node = (ContainerNode) screenStack.elementAt(idx);
            if (node != null) {
                node.onPostFrame();
            }
        }

        while (discardedScreens.size() > 0) {
            updateScreens(0);
        }
    }

    /**
     * Each pass measures elapsed time and sleeps 20 ms, updates screens and sound once started is
     * set, then repaints.
     */
    public void run() {
        try {
            int result = updateInit();
            if (result == 0) {
                exitRequested = true;
            }
            lastFrameTime = System.currentTimeMillis();

            while (!exitRequested) {
                Thread.yield();
                frameTime = (int) (System.currentTimeMillis() - lastFrameTime);
                lastFrameTime = System.currentTimeMillis();
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                }

                if (started) {
                    // a long stall is treated like an interruption
                    if (frameTime >= 3000 && !paused) {
                        instance.pauseApp();
                        instance.startApp();
                    }
                    updateScreens(frameTime);
                    soundPlayer.update(frameTime);
                }

                if (gameCanvas != null) {
                    gameCanvas.repaint();
                    // After 30 frames each repaint is followed by serviceRepaints, which paints
                    // before the loop continues.
                    if (gameCanvas.frameCounter > 30) {
                        ((Canvas) gameCanvas).serviceRepaints();
                    } else {
                        gameCanvas.frameCounter++;
                    }
                }
            }

            // After the loop, destroyApp saves and stops sound, then the platform is told the
            // MIDlet is done.
            try {
                instance.destroyApp(true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            ((MIDlet) instance).notifyDestroyed();
            instance = null;
        } catch (Exception e3) {
        }
    }

    /**
     * Sets the bit in both keyState and keyChanges. Codes 42, 35 and 48..57 are the '*', '#' and
     * digit keys; -1, -4 and -8 are checked before the game-action mapping. Returns
     * ContainerNode.isModal() when the top screen is not being discarded and nothing waits to be
     * pushed, else false.
     */
    public final boolean keyPressed(int code) {
        switch (code) {
            case 42:
                keyState |= 0x400;
                keyChanges |= 0x400;
                break;
            case 35:
                keyState |= 0x800;
                keyChanges |= 0x800;
                break;
            case 48:
                keyState |= 1;
                keyChanges |= 1;
                break;
            case 49:
                keyState |= 2;
                keyChanges |= 2;
                break;
            case 50:
                keyState |= 4;
                keyChanges |= 4;
                break;
            case 51:
                keyState |= 8;
                keyChanges |= 8;
                break;
            case 52:
                keyState |= 0x10;
                keyChanges |= 0x10;
                break;
            case 53:
                keyState |= 0x20;
                keyChanges |= 0x20;
                break;
            case 54:
                keyState |= 0x40;
                keyChanges |= 0x40;
                break;
            case 55:
                keyState |= 0x80;
                keyChanges |= 0x80;
                break;
            case 56:
                keyState |= 0x100;
                keyChanges |= 0x100;
                break;
            case 57:
                keyState |= 0x200;
                keyChanges |= 0x200;
                break;
            default:
                if (code == -1) {
                    keyState |= 0x80000;
                    keyChanges |= 0x80000;
                    break;
                } else if (code == -4) {
                    keyState |= 0x40000;
                    keyChanges |= 0x40000;
                    break;
                } else if (code == -8) {
                    keyState |= 0x20000;
                    keyChanges |= 0x20000;
                    break;
                }
                // Canvas game actions 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and FIRE.
                int gameAction = ((Canvas) gameCanvas).getGameAction(code);
                if (gameAction != 0) {
                    switch (gameAction) {
                        case 1:
                            keyState |= 0x1000;
                            keyChanges |= 0x1000;
                            break;
                        case 2:
                            keyState |= 0x4000;
                            keyChanges |= 0x4000;
                            break;
                        case 5:
                            keyState |= 0x8000;
                            keyChanges |= 0x8000;
                            break;
                        case 6:
                            keyState |= 0x2000;
                            keyChanges |= 0x2000;
                            break;
                        case 8:
                            keyState |= 0x10000;
                            keyChanges |= 0x10000;
                            break;
                    }
                }
                break;
        }

        if (screenStack.size() > 0 && pendingScreens.size() == 0) {
            ContainerNode node = (ContainerNode) screenStack.lastElement();
            if (discardedScreens.indexOf(node, 0) == -1) {
                return ContainerNode.isModal();
            }
        }

        return false;
    }

    /**
     * Clears only keyState, so a press already in keyChanges is still delivered. Returns
     * ContainerNode.isTransparent() when the top screen is not being discarded; unlike keyPressed
     * it does not check pending screens.
     */
    public final boolean keyReleased(int code) {
        switch (code) {
            case 42:
                keyState &= ~0x400;
                break;
            case 35:
                keyState &= ~0x800;
                break;
            case 48:
                keyState &= ~1;
                break;
            case 49:
                keyState &= ~2;
                break;
            case 50:
                keyState &= ~4;
                break;
            case 51:
                keyState &= ~8;
                break;
            case 52:
                keyState &= ~0x10;
                break;
            case 53:
                keyState &= ~0x20;
                break;
            case 54:
                keyState &= ~0x40;
                break;
            case 55:
                keyState &= ~0x80;
                break;
            case 56:
                keyState &= ~0x100;
                break;
            case 57:
                keyState &= ~0x200;
                break;
            default:
                if (code == -1) {
                    keyState &= ~0x80000;
                    break;
                } else if (code == -4) {
                    keyState &= ~0x40000;
                    break;
                } else if (code == -8) {
                    keyState &= ~0x20000;
                    break;
                }
                int gameAction = ((Canvas) gameCanvas).getGameAction(code);
                if (gameAction != 0) {
                    switch (gameAction) {
                        case 1:
                            keyState &= ~0x1000;
                            break;
                        case 2:
                            keyState &= ~0x4000;
                            break;
                        case 5:
                            keyState &= ~0x8000;
                            break;
                        case 6:
                            keyState &= ~0x2000;
                            break;
                        case 8:
                            keyState &= ~0x10000;
                            break;
                    }
                }
                break;
        }

        if (screenStack.size() > 0) {
            ContainerNode node = (ContainerNode) screenStack.lastElement();
            if (discardedScreens.indexOf(node, 0) == -1) {
                return ContainerNode.isTransparent();
            }
        }

        return false;
    }

    /**
     * Fills the screen, draws a bar whose width scales progress 0..99 across screenWidth - 4,
     * writes loadingText below it, and restores the caller's clip. At width 176 and progress 50
     * the bar is 172 * 50 / 99 = 86 pixels.
     */
    public final void paintProgress(Graphics g, int progress) {
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(3689872);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int progressY = (screenHeight >> 1) - 5;
        g.setColor(0x7fff);

        if (progress > 99) {
            progress = 99;
        }

        g.fillRect(4, progressY, ((screenWidth - 4) * progress) / 99, 10);
        g.setColor(0xFFFFFF);
        g.drawString(loadingText, screenWidth >> 1, progressY + 30, 17);
        g.setClip(origClipX, origClipY, origClipW, origClipH);
    }

    /**
     * Does nothing until the splash is over. Stage 2 shows the language screen when none is saved,
     * otherwise it falls through to stage 3, which queues screen 209; stage 4 flushes all screens
     * and requests the main menu. Each call queues at most one screen, and handleCommand calls it
     * again after 209 when there is no pet. It always returns 1, so run never exits through it.
     */
    public final int updateInit() {
        if (splashTimer == 0) {
            ContainerNode screen = null;
            if (initStage == 0) {
                initStage = 2;
            }

            switch (initStage) {
                case 2:
                    if (saveData[8] == 0) {
                        screen = new ContainerNode(1, 31);
                        break;
                    } else {
                        initStage = 3;
                    }
                case 3:
                    screen = new ContainerNode(2, 209, 209, null);
                    screen.handleSlotEntry(38, 38);
                    screen.handleSlotEntry(39, 39);
                    initStage = 4;
                    break;
                case 4:
                    flushScreens();
                    pendingScreen = 0;
                    initStage = -1;
                    break;
            }

            if (screen != null) {
                enqueueScreen(screen);
            }
        }

        return 1;
    }

    /**
     * Builds the screen requested in pendingScreen. 0 is the main menu, with its pet entry only
     * when a pet exists and its 360 entry only when getMoreGamesMode is not 0. 1 is
     * ContainerNode(3) with the menu flag cleared.
     */
    public final void buildMenu() {
        ContainerNode menu = null;

        switch (pendingScreen) {
            case 0:
                showingMenu = true;
                menu = new ContainerNode(2, 1, 1, null);
                menu.handleSlotEntry(265, 265);
                if (hasPet()) {
                    menu.handleSlotEntry(266, 266);
                }
                menu.handleSlotEntry(2, 2);
                menu.handleSlotEntry(8, 8);
                menu.handleSlotEntry(11, 11);
                if (getMoreGamesMode() != 0) {
                    menu.handleSlotEntry(360, 360);
                }
                break;
            case 1:
                showingMenu = false;
                menu = new ContainerNode(3);
                break;
        }

        if (menu != null) {
            enqueueScreen(menu);
        }
    }

    /**
     * Receives a screen id as action and the chosen entry's value as data, and queues the next
     * screen if any. It returns 0 except for unknown answers to screen 209. Several cases recurse
     * with action 61, which stops sound, flushes every screen and requests pendingScreen 1.
     */
    public final int handleCommand(int data, int action) {
        ContainerNode prompt = null;
        switch (action) {
            case 1:
            case 35:
            case 122:
                switch (data) {
                    case 1:
                        // Under action 1, value 1 queues screen 37, whose value 38 ends the app;
                        // under 35 and 122 it goes straight back to the main menu.
                        if (action == 1) {
                            prompt = new ContainerNode(2, 37, 37, null);
                            prompt.handleSlotEntry(39, -1);
                            prompt.handleSlotEntry(38, 38);
                            break;
                        }
                        flushScreens();
                        pendingScreen = 0;
                        break;
                    case 2:
                        prompt = new ContainerNode(2, 2, 2, null);
                        prompt.handleSlotEntry(6, 6);
                        prompt.handleSlotEntry(7, 7);
                        prompt.handleSlotEntry(353, 353);
                        break;
                    case 8:
                        prompt = new ContainerNode(2, 8, 8, null);
                        prompt.handleSlotEntry(123, 123);
                        prompt.handleSlotEntry(10, 10);
                        prompt.handleSlotEntry(124, 124);
                        break;
                    case 11: {
                        byte[] template = getUpperResource(264);
                        byte[][] args = new byte[1][];
                        args[0] = getVersionBytes();
                        byte[] expanded = formatString(template, args, 1);
                        prompt = new ContainerNode(4, expanded, 11);
                        break;
                    }
                    case 175:
                    case 176:
                    case 177:
                        // Picks the bodyParts row holding data as the room, then starts the game
                        // screen.
                        setRoom(findItemSlot(data));
                        handleCommand(0, 61);
                        break;
                    // With a pet already saved, dialog 362 appears first, and its value 38 leads
                    // to the same setup prompt.
                    case 265:
                        if (hasPet()) {
                            showDialog(362);
                        } else {
                            showPrompt();
                        }
                        break;
                    case 266:
                        handleCommand(0, 61);
                        break;
                    // Mode 2 opens a URL and ends the app, so the save comes first and dialog 379
                    // must be confirmed with 38.
                    case 360:
                        int moreGamesMode = getMoreGamesMode();
                        if (moreGamesMode != 2) {
                            openMoreGames();
                        } else {
                            saveGame();
                            showDialog(379);
                        }
                        break;
                }
                break;
            case 8:
                switch (data) {
                    case 10:
                        prompt = new ContainerNode(4, 263, 10);
                        break;
                    case 123:
                        prompt = new ContainerNode(4, 262, 123);
                        break;
                    case 124:
                        prompt = new ContainerNode(1, 32);
                        break;
                }
                break;
            case 37:
                if (data == 38) {
                    exitRequested = true;
                }
                break;
            case 61:
                releaseSound();
                pauseSound();
                flushScreens();
                pendingScreen = 1;
                break;
            case 95:
            case 98:
                setRoom(0);
                handleCommand(0, 61);
                break;
            case 151:
                if (data >= 0 && data < 2) {
                    selections[1] = data;
                    showChoiceB();
                }
                break;
            case 209:
                switch (data) {
                    case 38:
                        // Value 38 turns flag 1, the sound flag, on and 39 turns it off.
                        setFlag(1);
                        break;
                    case 39:
                        clearFlag(1);
                        break;
                    default:
                        return 0;
                }
                if (hasPet()) {
                    setRoom(0);
                    handleCommand(0, 61);
                } else {
                    updateInit();
                }
                break;
            case 243:
                if (data == 0 || data == 1) {
                    selections[0] = data;
                    showChoiceA();
                }
                break;
            case 299:
                // The last setup answer builds the save and enters the game screen.
                if (data >= 0 && data < 4) {
                    selections[2] = data;
                    initNewGame();
                    handleCommand(0, 61);
                }
                break;
            case 362:
                if (data == 38) {
                    // The dialog is discarded before the prompt is queued, so it leaves the stack.
                    discardScreen(topScreen());
                    showPrompt();
                }
                break;
            case 379:
                if (data == 38) {
                    openMoreGames();
                }
                break;
        }
        if (prompt != null) {
            enqueueScreen(prompt);
        }
        return 0;
    }

    /**
     * Called from run's loop and from pauseApp. Returns 1 after removing a screen, 2 after pushing
     * one, -1 when a transition ends with a non-zero result or negative progress, else 0. Each
     * call makes at most one change: a discard, a push, a menu build, a transition step, or input
     * and a tick for the top screen.
     */
    public final synchronized int updateScreens(int deltaTime) {
        if (splashTimer > 0) {
            if (paused) {
                return 0;
            }
            // Only key code -8 or -4 held alone ends the current image early.
            switch (keyState) {
                case 131072:
                case 262144:
                    splashTimer = 0;
                    break;
            }
            splashTimer -= deltaTime;
            if (splashTimer <= 0) {
                splashImage = null;
                splashIndex++;
                // Column 0 of each palettes row is an image id and column 1 the background fill.
                // Each image stays 3000 ms, and a negative image id ends the splash, after which
                // updateInit starts the setup screens.
                if (palettes[splashIndex][0] >= 0) {
                    splashTimer = 3000;
                    if (splashImage == null) {
                        splashImage = loadImage(palettes[splashIndex][0]);
                    }
                } else {
                    splashTimer = 0;
                    System.gc();
                    updateInit();
                }
            }
        } else {
            boolean clearChanges = true;

            if (discardedScreens.size() > 0) {
                ContainerNode discard = (ContainerNode) discardedScreens.elementAt(0);
                discardedScreens.removeElementAt(0);
                int screenIdx = screenStack.indexOf(discard, 0);
                // getNextStep runs on each discarded screen, even one that was never pushed.
                discard.getNextStep();
                if (screenIdx != -1) {
                    screenStack.removeElementAt(screenIdx);
                }

                if (screenStack.size() <= 0) {
                    // With the stack empty and nothing queued or requested, the app ends.
                    if (discardedScreens.size() == 0 && pendingScreens.size() == 0 && this.pendingScreen == -1) {
                        exitRequested = true;
                    }
                } else {
                    ContainerNode topScreen = (ContainerNode) screenStack.lastElement();
                    if (discardedScreens.indexOf(topScreen, 0) == -1) {
                        // The revealed top screen is told with onPostUpdate.
                        topScreen.onPostUpdate();
                    }
                }

                this.skipPaint = true;
                needsRedraw = true;
                return 1;
            }

            if (pendingScreens.size() > 0 && this.transitionScreen == null) {
                ContainerNode pending = (ContainerNode) pendingScreens.elementAt(0);
                pendingScreens.removeElementAt(0);
                if (screenStack.size() > 0) {
                    ContainerNode topScreen = (ContainerNode) screenStack.lastElement();
                    // The covered screen gets onPreUpdate before the new one is pushed.
                    topScreen.onPreUpdate();
                }
                this.transitionScreen = pending;
                transitionProgress = 0;
                this.skipPaint = true;
                needsRedraw = true;
                screenStack.addElement(pending);
                return 2;
            }

            if (this.pendingScreen > -1) {
                buildMenu();
                this.pendingScreen = -1;
            } else if (screenStack.size() > 0) {
                if (this.transitionScreen != null) {
                    // The transition screen reports its own progress; at 100 it becomes a normal
                    // top screen.
                    int newProgress = this.transitionScreen.updateByState(transitionProgress);
                    transitionProgress = newProgress;
                    if (newProgress >= 100) {
                        ContainerNode finished = this.transitionScreen;
                        this.transitionScreen = null;
                        transitionProgress = 100;
                        if (finished.getResult() != 0) {
                            return -1;
                        }
                        this.skipPaint = true;
                    } else if (transitionProgress < 0) {
                        this.transitionScreen = null;
                        return -1;
                    }
                } else {
                    ContainerNode screen = (ContainerNode) screenStack.lastElement();

                    // Only the handled bits are dropped: bits set while handling keys, by the
                    // screen or by a key pressed meanwhile, are kept for the next frame.
                    clearChanges = false;
                    if (this.keyChanges != 0) {
                        int prevChanges = this.keyChanges;
                        screen.handleInput();
                        this.keyChanges = (prevChanges ^ -1) & this.keyChanges;
                    }
                    screen.onTick(deltaTime);
                    screen.sortChildren();
                }
            }

            // Keys pressed while a menu is built or a transition runs are dropped here.
            if (clearChanges) {
                this.keyChanges = 0;
            }
        }
        return 0;
    }

    /**
     * Draws the splash image centred on its row's fill color, or else the screen stack. During the
     * splash nothing is drawn until the first image loads.
     */
    public final void paintScreens(Graphics g) {
        if (splashTimer > 0) {
            if (splashImage != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(palettes[splashIndex][1]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int splashX = (screenWidth - splashImage.getWidth()) >> 1;
                int splashY = (screenHeight - splashImage.getHeight()) >> 1;
                g.drawImage(splashImage, splashX, splashY, 0);
            }
        } else {
            ContainerNode screen = null;
            // A paint right after a stack change draws nothing. needsRedraw then makes the next
            // paint draw every screen bottom to top, and later paints draw only the top one.
            if (skipPaint) {
                skipPaint = false;
            } else if (screenStack.size() > 0) {
                if (needsRedraw) {
                    for (int i = 0; i < screenStack.size(); i++) {
                        screen = (ContainerNode) screenStack.elementAt(i);
                        if (screen != null) {
                            if (screen == transitionScreen) {
                                screen.paintWithOffset(g, transitionProgress);
                            } else {
                                screen.paint(g);
                            }
                        }
                    }

                    needsRedraw = false;
                } else {
                    screen = (ContainerNode) screenStack.lastElement();
                    if (screen != null) {
                        if (screen == transitionScreen) {
                            screen.paintWithOffset(g, transitionProgress);
                        } else {
                            screen.paint(g);
                        }
                    }
                }
            }
        }
    }
}
