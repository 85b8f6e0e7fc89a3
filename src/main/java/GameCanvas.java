import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static byte gameMode;


    public static int screenWidth;
    public static int screenHeight;

    /**
     * These static final fields have no initializer on their declaration. Each must be assigned
     * exactly once in a static initializer, or the class does not compile.
     */
    protected static final Font font;

    protected static final Font font2;

    protected static final Font fontLarge;

    /**
     * MIDP defines no codes for these keys. Negative values like these are device-specific, so
     * another handset may report different codes.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;

    /**
     * These are the character codes, the same values as Canvas.KEY_NUM0 to KEY_NUM9, KEY_STAR and
     * KEY_POUND, so key codes can be compared with them directly. All twelve characters fit in a
     * byte.
     */
    public static final byte KEY_0 = '0';
    public static final byte KEY_1 = '1';
    public static final byte KEY_2 = '2';
    public static final byte KEY_3 = '3';
    public static final byte KEY_4 = '4';
    public static final byte KEY_5 = '5';
    public static final byte KEY_6 = '6';
    public static final byte KEY_7 = '7';
    public static final byte KEY_8 = '8';
    public static final byte KEY_9 = '9';
    public static final byte KEY_STAR = '*';
    public static final byte KEY_POUND = '#';

    /**
     * These are byte constants, so any new state must stay within -128..127 to fit the byte field
     * state.
     */
    protected static final byte STATE_M3 = -3;
    protected static final byte STATE_M2 = -2;
    protected static final byte STATE_M1 = -1;
    protected static final byte STATE_0 = 0;
    protected static final byte STATE_1 = 1;
    protected static final byte borderWidth = 2;
    protected static final byte STATE_3 = 3;
    protected static final byte STATE_4 = 4;
    protected static final byte STATE_5 = 5;
    protected static final byte STATE_6 = 6;
    protected static final byte STATE_7 = 7;
    protected static final byte STATE_8 = 8;
    protected static final byte STATE_9 = 9;
    protected static final byte STATE_10 = 10;
    protected static final byte STATE_11 = 11;
    protected static final byte STATE_13 = 13;
    protected static final byte STATE_14 = 14;
    protected static final byte STATE_15 = 15;
    protected static final byte STATE_16 = 16;
    protected static final byte STATE_17 = 17;
    protected static final byte MAX_SLOT_LEVEL = 18;
    protected static final byte STATE_19 = 19;
    protected static final byte STATE_20 = 20;
    protected static final byte STATE_21 = 21;
    protected static final byte STATE_22 = 22;
    protected static final byte STATE_23 = 23;
    protected static final byte lineHeight = 24;
    protected static final byte STATE_25 = 25;
    protected static final byte STATE_26 = 26;
    protected static final byte STATE_27 = 27;
    protected static final byte STATE_28 = 28;
    protected static final byte STATE_29 = 29;
    protected static final byte STATE_30 = 30;
    protected static final byte STATE_31 = 31;
    protected static final byte STATE_32 = 32;
    protected static final byte STATE_33 = 33;
    protected static final byte STATE_34 = 34;
    protected static final byte STATE_35 = 35;
    protected static final byte STATE_36 = 36;
    protected static final byte STATE_37 = 37;
    protected static final byte STATE_50 = 50;
    protected static final byte STATE_51 = 51;
    protected static final byte STATE_52 = 52;

    static GameLoop gameMenu;
    String[] attributeMenuItems;
    String[] itemMenuItems;
    String[] equipMenuItems;
    static byte state;
    static byte cursorDir;
    static int cursor;
    static int roleIndex;
    static boolean active;
    public static int frameCounter;
    public static boolean paused;
    public static boolean dialogVisible;
    GameData game;
    /**
     * This field is static, so every GameCanvas shares one reference. The same holds for state,
     * cursor and the other static fields.
     */
    static GameCanvas instance;
    String[] mainMenuItems;
    String[] pauseMenuItems;
    String[] dialogItems;
    int selectedOption;
    boolean hasPending;
    byte cursorPos;
    String[] characterNames;
    byte[][] faceIds;
    String[][] dialogLines;
    static final int LIST_LIMIT = 8;
    static final int STEP_SIZE = 2;
    static int lineIndex;
    static byte scene;
    static byte dialogIndex;
    boolean introShown;
    static final byte ON = 1;
    static boolean busy;
    static boolean started;
    byte tabIndex;
    byte cols;
    byte rowIndex;
    byte menuColumns;
    int cellSize;
    int rows;
    int[] counts;
    int maxCount;
    private static final String[] UI_TEXTS;
    static final String[] hintTexts;
    private int ticker;
    int pendingAction;
    boolean dirty;
    boolean leaving;
    static boolean soundOn;
    byte defaultState;
    boolean sceneTransitioning;
    boolean hidden;

    /**
     * These are byte constants, so any new option or page number must stay within -128..127.
     */
    public static final byte OPTION_15 = 15;
    public static final byte OPTION_0 = 0;
    public static final byte OPTION_1 = 1;
    public static final byte OPTION_2 = 2;
    public static final byte OPTION_3 = 3;
    public static final byte OPTION_4 = 4;
    public static final byte MODE_PLAY = 5;
    public static final byte OPTION_6 = 6;
    public static final byte OPTION_7 = 7;
    public static final byte OPTION_8 = 8;
    public static final byte OPTION_9 = 9;
    public static final byte OPTION_10 = 10;
    public static final byte OPTION_11 = 11;
    public static final byte OPTION_12 = 12;
    public static final byte OPTION_13 = 13;

    public static final byte maxMenuSize = 14;

    public static final byte TAB_0 = 0;
    public static final byte ALIGN_TOP = 1;
    public static final byte TAB_2 = 2;
    public static final byte TAB_3 = 3;
    public static final byte TAB_4 = 4;
    public static final byte PAGE_51 = 51;
    public static final byte PAGE_50 = 50;
    public static final byte PAGE_52 = 52;
    public static final byte PAGE_53 = 53;
    public static final byte PAGE_54 = 54;
    public static final byte PAGE_55 = 55;
    public static final byte PAGE_0 = 0;
    public static final byte ALIGN_LEFT = 1;
    public static final byte PAGE_2 = 2;
    static byte[][] equipment;
    String[][] itemNames;
    short[][] enemyData;
    static int[] counters;
    static final byte ITEM_KIND_0 = 0;
    static final byte ITEM_KIND_1 = 1;
    static final byte ITEM_KIND_2 = 2;
    static final byte ITEM_KIND_3 = 3;
    static final byte ITEM_KIND_4 = 4;
    static final byte ITEM_KIND_5 = 5;
    static final byte SIX_KIND = 6;
    static final byte ITEM_KIND_7 = 7;
    int[] colorPalette;
    int itemLevel;
    int itemCount;
    byte[][] itemTable;
    int defBonus;
    int magicBonus;
    int atkBonus;
    int spdBonus;
    int critBonus;
    int elapsedFrames;
    int introTimer;
    int evadeBonus;
    int luckBonus;
    int dropBonus;
    int expBonus;
    int potionCount;
    int scrollCount;
    RecordStore recordStore;
    static byte[][] blueprintTable;
    Calendar calendar;
    String[] labels;
    byte[] flags;
    byte[] enemyLevels;
    byte[][] transitionTable;
    int pendingChoice;
    int menuSelect;
    int scrollPos;
    short[][] bagStats;
    short[][] positionTable;
    byte menuState;

    private static String[] stringTable;
    private static byte[] data;
    private int decodeIndex = 0;

    private int frameDelayMs;
    private long maxElapsedMs;
    /**
     * Unlike maxElapsedMs, this field is static, so all instances share one elapsed time.
     */
    private static long elapsedMs;
    private static MIDlet midlet;
    private Image image;

    private byte formatVersion = 2;

    /**
     * Sized 256 so that any byte value masked with 0xFF indexes it without going out of range.
     */
    private final byte[] byteBuffer = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * Five 32-bit words, 160 bits of running state between them.
     */
    private int hashWordA;
    private int hashWordB;
    private int hashWordC;
    private int hashWordD;
    private int hashWordE;
    /**
     * Kept as a long so the bit count cannot overflow; an int would wrap after 2^31 bits, about
     * 256 MB of input.
     */
    private long messageBits;
    private int bufferLen;
    private byte[] blockBuffer;
    private int[] indexBuffer;
    private static int bufferIndex;

    /**
     * Several values recur across the int and long fields. When a long is compared with an int,
     * the int is widened with sign extension, so a long holding -282501177 still equals the int
     * -282501177.
     */
    private static int expectedHash0 = 337966546;
    private static long expectedHash1 = -282501177;
    private static int expectedHash2 = 3172254;
    private static long expectedHash3 = 2094005527;
    private static int expectedHash4 = 466154551;
    private static long expectedHash5 = 466737406;
    private static int expectedHash6 = -282501177;
    private static long expectedHash7 = 19526;
    private static int expectedHash8 = -746064438;
    private static long expectedHash9 = 2041371898;
    private static int expectedHash10 = -598366446;
    private static long expectedHash11 = -1814324598;
    private static int expectedHash12 = 466154551;
    private static long expectedHash13 = -118880052;
    private static int expectedHash14 = -1938690742;
    private static long expectedHash15 = 466737406;
    private static int expectedHash16 = -500986963;
    private static long expectedHash17 = 19551;
    private static int expectedHash18 = -118880052;
    private static long expectedHash19 = 911820069;

}
