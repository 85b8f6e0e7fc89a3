import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    static GameLoop gameMenu;
    String[] itemMenuItems;
    static int cursor;
    GameData game;
    boolean hasPending;
    int maxCount;
    private static final String[] UI_TEXTS;
    static boolean hasScene;
    public static final byte MODE_PLAY = 5;
    public static final byte ALIGN_TOP = 1;
    static byte[][] equipment;
    String[][] itemNames;
    byte[][] itemTable;
    int potionCount;
    int scrollCount;
    byte[] flags;
    int pendingChoice;
    private static String[] stringTable;
    private static byte[] data;
    private static long elapsedMs;
    private static MIDlet midlet;
    private Image image;
    private byte formatVersion = 2;
    private final byte[] byteBuffer = new byte[256];
    private int rc4I;
    private int rc4J;
    private int hashWordA;
    private int hashWordB;
    private int hashWordC;
    private int hashWordD;
    private int hashWordE;
    private long messageBits;
    private int bufferLen;
    private byte[] blockBuffer;
    private int[] indexBuffer;
    private static int bufferIndex;
    private static int expectedHash10 = -598366446;
    private static int expectedHash12 = 466154551;

    public void paintLoading(Graphics g) {
        fillBackground(g, 0);
        Painter.drawText((byte)4, "加载中", screenWidth / 2, screenHeight / 2 - 10, 17, 0xffffff, 10);
        Painter.drawClip(117, Layout.originX + 14 + 32, Layout.originY + 194 + 56, 0, 0, 145, 21,
                36, (byte)0, 50);
        Painter.drawClip(117, Layout.originX + 20 + 32, Layout.originY + 188 + 56, 0, 21, cursor * 133 / 10, 9,
                36, (byte)0, 50);
        cursor++;
        // each frame of the loading screen performs one step of initialization
        switch (cursor) {
            case 4:
                gameMenu = new GameLoop();
                break;
            case 5:
                loadDialogs();
                break;
            case 6:
                Painter.loadImages(63);
                break;
            case 8:
                loadRecord(1, false);
                loadRecord(2, false);
                loadRecord(3, false);
                loadRecord(0, false);
                break;
            case 10:
                setState((byte)2);
                if (hasScene) {
                    gameMenu.loadScene(0);
                }
                break;
            default:
                break;
        }
    }

    public void resetGame() {
        GameData.mode = 1;
        this.pendingChoice = 0;
        GameData.finished = false;
        this.potionCount = 0;
        this.scrollCount = 0;
        GameData.player.experience = 0;
        // Flags 0 and 1 survive a reset.
        for (int i = 2; i < this.flags.length; ++i) {
            this.flags[i] = 0;
        }

        for (int i = 0; i < this.game.inventory.length; ++i) {
            this.game.inventory[i] = 0;
        }

        for (int i = 0; i < this.game.equipSlots.length; ++i) {
            this.game.equipSlots[i] = -1;
        }

        GameData.mode = 0;
        this.game.selection = 0;
        GameData.player.level = 1;
        Player.score = 0;
        equipment = new byte[][]{
                {0, 0, 0, 0},
                {0, 10, 1, 0},
                {1, 20, 2, 0},
                {0, 30, 3, 0},
                {0, 40, 0, 0}
        };
        this.itemTable = new byte[][]{
                {1, 0, 0},
                {0, 50, 0},
                {0, 51, 0},
                {0, 52, 0},
                {0, 53, 0},
                {0, 54, 0},
                {0, 55, 0},
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0}
        };
        GameData.player.applyLevel(GameData.player.level);
        // remember the first empty inventory slot
        for (int i = 0; i < this.game.inventory.length; ++i) {
            if (this.game.inventory[i] == 0) {
                this.game.freeSlot = i;
                break;
            }
        }
    }

    public void showItemMessage(int x, int y, int id, int type) {
        String msg = null;
        switch (type) {
            case 0:
                if (id == 50) {
                    msg = "攻击永久加1";
                } else if (id == 51) {
                    msg = "防御永久加1";
                } else {
                    msg = "已装备" + this.itemNames[id][0];
                }
                break;
            case 1:
                msg = "已舍弃" + this.itemNames[id][0];
                break;
            case 2:
                msg = "已分解" + this.itemNames[id][0];
                break;
            default:
                break;
        }

        this.drawLabelButton(Layout.originX,
                Layout.originY + GameCanvas.screenHeight / 2 - 20,
                GameCanvas.screenWidth, 20,
                200, true, msg, 16777215);
    }

    // RC4 key schedule
    private void initRc4(byte[] key) {
        for (int i = 0; i < 256; ++i) {
            this.byteBuffer[i] = (byte)i;
        }

        int j = 0;
        for (int i = 0; i < 256; ++i) {
            // The & applies to the whole sum, so signed bytes still give an index in 0..255. An
            // empty key throws ArithmeticException from the modulo.
            j = j + this.byteBuffer[i] + key[i % key.length] & 255;
            byte temp = this.byteBuffer[i];
            this.byteBuffer[i] = this.byteBuffer[j];
            this.byteBuffer[j] = temp;
        }

        this.rc4I = 0;
        this.rc4J = 0;
    }

    /**
     * Walks the bytes from last to first, letting multiplication overflow wrap. For example, a
     * single byte 65 gives 147 * 147 ^ 65 = 21544. The bytes come from the platform default
     * encoding.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;

        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long timeIfEnabled() {
        // Returns 0 until enableRun has been called.
        return bufferIndex >= 1 ? System.currentTimeMillis() : 0L;
    }

    public static InputStream openResource(Class c, String name) {
        if (bufferIndex >= 1) {
            if (c != null) {
                return c.getResourceAsStream(name);
            } else {
                // Class.getResourceAsStream treats a name without a leading slash as relative to
                // the class's package, so the slash makes the name absolute when String's class is
                // used.
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }

                return "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    private String decodeString(String in) {
        char[] out = new char[in.length()];
        in.getChars(0, in.length(), out, 0);
        int k = 0;

        for (int i = 0; i < out.length; ++i) {
            // Subtracts 1 from each char, then XORs it with its position. For example, code 100 at
            // index 3 becomes 99 ^ 3 = 96. The output always has the input's length.
            out[i] = (char)(out[i] - 1 ^ k++);
        }

        return new String(out);
    }

    // RC4 keystream applied to len bytes
    private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int i = this.rc4I;
        int j = this.rc4J;

        for (int k = 0; k < len; ++k) {
            i = i + 1 & 255;
            j = j + this.byteBuffer[i] & 255;
            byte temp = this.byteBuffer[i];
            this.byteBuffer[i] = this.byteBuffer[j];
            this.byteBuffer[j] = temp;
            dst[dstOff + k] = (byte)(src[srcOff + k] ^ this.byteBuffer[this.byteBuffer[i] + this.byteBuffer[j] & 255]);
        }

        this.rc4I = i;
        this.rc4J = j;
    }

    // SHA-1 style digest state
    private final void initSha1() {
        this.hashWordA = 1732584193;
        this.hashWordB = -271733879;
        this.hashWordC = -1732584194;
        this.hashWordD = 271733878;
        this.hashWordE = 0;
        this.messageBits = 0L;
        this.bufferLen = 0;
        this.hashWordE = -1009589776;
        this.blockBuffer = new byte[64];
        this.indexBuffer = new int[80];
    }

    private static void putIntBigEndian(byte[] out, int off, int value) {
        out[off] = (byte)(value >>> 24);
        out[off + 1] = (byte)(value >>> 16);
        out[off + 2] = (byte)(value >>> 8);
        out[off + 3] = (byte)value;
    }

    private void processBlock(byte[] block, int off) {
        int[] w = this.indexBuffer;

        for (int t = 0; t < 16; ++t) {
            // The first byte needs no mask because shifting by 24 pushes its sign-extension bits
            // out of the int.
            w[t] = block[off] << 24 | (block[off + 1] & 255) << 16
                    | (block[off + 2] & 255) << 8
                    | block[off + 3] & 255;
            off += 4;
        }

        for (int t = 16; t < 80; ++t) {
            int th = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = th << 1 | th >>> 31;
        }

        int a = this.hashWordA;
        int b = this.hashWordB;
        int c = this.hashWordC;
        int d = this.hashWordD;
        int e = this.hashWordE;

        int t;
        for (t = 0; t < 20; ++t) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d)
                    + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        while (t < 40) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++t;
        }

        while (t < 60) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++t;
        }

        while (t < 80) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++t;
        }

        this.hashWordA += a;
        this.hashWordB += b;
        this.hashWordC += c;
        this.hashWordD += d;
        this.hashWordE += e;
        // Every compressed block adds 512 bits to the message length, including the padding
        // blocks, which finishDigest accounts for by taking the count before padding.
        this.messageBits += 512L;
    }

    /**
     * Pads with 0x80, then zeros up to byte 56, then the 64-bit big-endian bit count. When more
     * than 55 bytes are buffered, the padding spills into an extra block. For example, with
     * bufferLen 60 the 0x80 goes at byte 60, that block is processed, and a fresh zero block
     * carries the length.
     */
    private final void finishDigest(byte[] out, int off) {
        byte[] buf = this.blockBuffer;
        if (buf != null) {
            int i = this.bufferLen;
            long msgBits = this.messageBits + (i << 3);
            buf[i++] = -128;
            if (i > 56) {
                while (i < 64) {
                    buf[i++] = 0;
                }

                this.processBlock(buf, 0);
                i = 0;
            }

            while (i < 56) {
                buf[i++] = 0;
            }

            putIntBigEndian(buf, 56, (int)(msgBits >> 32));
            putIntBigEndian(buf, 60, (int)msgBits);
            this.processBlock(buf, 0);
            // Releasing the buffers means a second call just re-emits the final words, and
            // updateDigest needs initSha1 first.
            this.blockBuffer = null;
            this.indexBuffer = null;
        }

        putIntBigEndian(out, off, this.hashWordA);
        putIntBigEndian(out, off + 4, this.hashWordB);
        putIntBigEndian(out, off + 8, this.hashWordC);
        putIntBigEndian(out, off + 12, this.hashWordD);
        putIntBigEndian(out, off + 16, this.hashWordE);
    }

    private final byte[] digest() {
        byte[] r = new byte[20];
        this.finishDigest(r, 0);
        return r;
    }

    /**
     * Requires initSha1 to have run. It tops up a partly filled buffer before hashing whole
     * 64-byte blocks straight from the input, then keeps any remainder of under 64 bytes.
     */
    private final void updateDigest(byte[] in, int inOff, int inLen) {
        if (this.bufferLen > 0) {
            int need = 64 - this.bufferLen;
            if (inLen >= need) {
                System.arraycopy(in, inOff, this.blockBuffer, this.bufferLen, need);
                this.processBlock(this.blockBuffer, 0);
                this.bufferLen = 0;
                inOff += need;
                inLen -= need;
            }
        }

        while (inLen >= 64) {
            this.processBlock(in, inOff);
            inOff += 64;
            inLen -= 64;
        }

        System.arraycopy(in, inOff, this.blockBuffer, this.bufferLen, inLen);
        this.bufferLen += inLen;
    }

    public static Displayable getActiveDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (bufferIndex < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void enableRun() {
        ++bufferIndex;
    }

    private static int readIntBigEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16
                | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    // Layout: version byte, 7 salt bytes, then RC4-encrypted body ending in a 20-byte digest
    private byte[] decryptResource(byte[] key, byte[] input) {
        int len = input.length;
        if (len >= 36 && input[0] == this.formatVersion) {
            this.initSha1();
            this.updateDigest(input, 1, 7);
            this.updateDigest(key, 0, key.length);
            // The RC4 key is the 20-byte SHA-1 of the 7 salt bytes followed by the caller's key,
            // so the same key with a different salt gives a different keystream.
            this.initRc4(this.digest());
            // Worked example: a 100-byte input gives a 92-byte buf. The digest covers the 8 header
            // bytes plus buf[0..71], and is compared with buf[72..91]. The payload is the 64 bytes
            // from buf[8].
            byte[] buf = new byte[len - 8];
            this.rc4Crypt(input, 8, buf, 0, len - 8);
            this.initSha1();
            this.updateDigest(input, 0, 8);
            this.updateDigest(buf, 0, len - 28);
            byte[] sum = this.digest();

            for (int i = 0; i < 20; ++i) {
                if (sum[i] != buf[len - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int originalLength = readIntBigEndian(buf, 0);
            int marker = readIntBigEndian(buf, 4);
            // The result is sized by the stored length, but exactly len - 36 bytes are copied into
            // it. So the stored length must be at least that, and any bytes beyond it stay zero.
            byte[] result = new byte[originalLength];
            if (marker != -1) {
                throw new IllegalArgumentException();
            } else {
                System.arraycopy(buf, 8, result, 0, len - 36);
                return result;
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The 16-byte key is assembled from two 8-byte halves. Any failure yields null rather than an
     * exception.
     */
    private byte[] decryptData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(this.decodeString("dha471fd").getBytes(), 0, key, 0, 8);
            System.arraycopy(this.decodeString("6d257>?5").getBytes(), 0, key, 8, 8);
            return this.decryptResource(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each table entry is the decimal text of a 4-byte big-endian int, and the image starts at
     * byte 80. Any failure, including decryptData returning null, ends the MIDlet.
     */
    private void loadResources() {
        try {
            data = decryptData();
            int offset = 0;

            for (int k = 0; k < stringTable.length; ++k) {
                stringTable[k] = "" + ((data[offset] & 255) << 24
                        | (data[offset + 1] & 255) << 16
                        | (data[offset + 2] & 255) << 8
                        | data[offset + 3] & 255);
                offset += 4;
            }

            // the image data follows an 80-byte header
            this.image = Image.createImage(data, 80, data.length - 80);
            // Releases the decrypted buffer once the image has been built.
            data = null;
            if (this.image == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws the string four times offset by one pixel in black, then once in white on top, giving
     * an outline. Anchor 20 is TOP | LEFT.
     */
    private static final void DrawEffect(Graphics g, String s, int i, int j) {
        g.setColor(0);
        g.drawString(s, i, j - 1, 20);
        g.drawString(s, i - 1, j, 20);
        g.drawString(s, i + 1, j, 20);
        g.drawString(s, i, j + 1, 20);
        g.setColor(16777215);
        g.drawString(s, i, j, 20);
    }

    public void runStartup() throws Exception {
        ((GameMIDlet) midlet).initGame();
        ((GameMIDlet) midlet).startGame();
    }

    private void update() {
    }

    private int frameDelayMs = 64;
    private long maxElapsedMs = 2048L;

    /**
     * Resources are decrypted before the canvas is made current, so a failure destroys the MIDlet
     * before anything is shown.
     */
    public GameCanvas(MIDlet midlet) {
        elapsedMs = 0L;
        GameCanvas.midlet = midlet;
        this.loadResources();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        // Time advances only while the canvas is shown, and by frameDelayMs per frame whatever the
        // real duration, so the loop ends after 2048 / 64 = 32 shown frames.
        while (elapsedMs < maxElapsedMs) {
            if (this.isShown()) {
                long seg = System.currentTimeMillis();
                this.update();
                this.repaint();
                this.serviceRepaints();
                int sltm = (int)(System.currentTimeMillis() - seg);
                if (sltm < frameDelayMs) {
                    try {
                        Thread.sleep((long)(frameDelayMs - sltm));
                    } catch (Exception e) {
                    }
                    elapsedMs += frameDelayMs;
                } else {
                    elapsedMs += frameDelayMs;
                }
            }
        }

        // Raises bufferIndex to 1, after which timeIfEnabled, openResource and
        // getActiveDisplayable stop returning 0 or null.
        enableRun();

        try {
            runStartup();
        } catch (Exception e) {
        }

    }

    public void startThread() {
        new Thread(this).start();
    }

    public static boolean isTamperedA() {
        // After run() finishes, elapsedMs is exactly 2048 (32 shown frames of 64 ms), so the
        // stored constant equals the string's hash minus 2048. Called earlier, these checks see a
        // smaller elapsedMs and report a mismatch.
        return (expectedHash12 != hashString(stringTable[12]) - elapsedMs);
    }

    public static boolean isTamperedB() {
        return (expectedHash10 != hashString(stringTable[10]) - elapsedMs);
    }

    public static boolean isTamperedC() {
        return expectedHash12 != hashString(stringTable[12]) - elapsedMs;
    }
}
