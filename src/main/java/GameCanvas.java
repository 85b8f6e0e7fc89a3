/*
 * Runs the game's screens on a full-screen MIDP canvas. paint switches on the static state, and
 * most screens queue images, text and shapes into Renderer with a layer; renderQueue then sorts
 * and draws that queue at the end of each frame. Until bufferIndex reaches 1, paint only shows a
 * startup image that loadResources decrypts from the embedded table. Meanwhile run counts a fixed
 * frame budget, then raises bufferIndex and calls runStartup. The class also keeps the bag,
 * equipment and save slots, reads item and dialog files, advances story flags when a dialog ends,
 * and saves to a RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas for the game screens. Menu panels draw through Renderer with a layer value, the draw
 * order. Fills go one below the frame's layer and icons one above, so they stack in that order.
 *
 * Intro, loading, dialog scrolling, burst and rays all use the static sceneTimer as their frame or
 * step counter. Their timings therefore depend on the value it holds when each screen starts.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static byte gameMode = 0;


	/**
	 * cellSize, rows, counts and maxCount are instance fields computed from these when a
	 * GameCanvas is built: 240 / 8 gives 30-px cells and 320 / 30 + 1 gives 11 rows. Changing the
	 * sizes afterwards does not resize the burst grid.
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 320;

	/**
	 * font is set for dialog text in drawDialogText. paint sets font2 at the start of every frame
	 * after startup, so a screen that changes the font only affects the rest of that frame.
	 */
	protected static final Font font = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	protected static final Font font2 = Font.getFont (Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	protected static final Font fontLarge = Font.getFont (Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * Negative codes are the navigation and soft-key values seen by the key callbacks. drawIntro
     * ends itself by sending keyPressed(-6), the value SOFT_LEFT holds, while drawSplashImage
     * sends the character '0'.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;

    /**
     * Number keys report their character codes, so these bytes hold '0' to '9', '*' and '#' and
     * compare directly with an int key code.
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
     * These name the byte values that state takes. paint's switch and the setState calls use the
     * same numbers as literals, so a value renamed here must still match them.
     */
    protected static final byte STATE_M3 = -3;
    protected static final byte STATE_M2 = -2;
    protected static final byte STATE_M1 = -1;
    protected static final byte STATE_0 = 0;
    protected static final byte STATE_1 = 1;
    protected static final byte STATE_2 = 2;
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
    protected static final byte STATE_18 = 18;
    protected static final byte STATE_19 = 19;
    protected static final byte STATE_20 = 20;
    protected static final byte STATE_21 = 21;
    protected static final byte STATE_22 = 22;
    protected static final byte STATE_23 = 23;
    protected static final byte STATE_24 = 24;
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

    /**
     * Static and null until paintLoading creates it at its fourth step. drawLoading and
     * drawThanksScreen call it directly; showNotify and hideNotify call it only when state is
     * above 0.
     */
    static MidiPlayer midiPlayer;
        String[] attributeMenuItems = {"属性", "装备", "物品", "任务", "存档"};  //属性级菜单
        String[] itemMenuItems = {"查看", "使用", "分解", "丢弃", "取消"};
        String[] equipMenuItems = {"查看", "丢弃", "取消"};

        //游戏状态机
	static byte state = -3;
        // 状态机备份
	static byte backState = -3;

        // 选择项索引 兼作计时
	static int sceneTimer = 0;

	/**
	 * Index of the highlighted main-menu or pause-menu entry. drawMainMenu and drawPauseMenu use
	 * it to pick one of six label rows, so it has to stay within 0 to 5.
	 */
	static int roleIndex = 0;
	/**
	 * Set back to true on every main-menu frame, and set to false when the ray transition of state
	 * 14 finishes.
	 */
	static boolean active = true;

	/**
	 * Counts frames once startup is over and drives the frame-based animations here. Selector
	 * arrows cycle on frameCounter % 4 and the continue-dialog cursor on % 2. The dialog 'more'
	 * mark changes every two frames, and dialog 12's backdrop scrolls on % screenWidth.
	 */
	public static int frameCounter = 0;
	public static boolean paused = false;
	public static boolean dialogVisible = false;

        // 游戏数据
    GameStage game;
    /**
     * This field is static, so every GameCanvas shares one reference. The same holds for state,
     * sceneTimer and the other static fields.
     */
    static GameCanvas instance;
        String[] mainMenuItems = {"新游戏", "读取存档", "帮助", "关于", "设置", "退出"}; //主菜单
        String[] pauseMenuItems = {"返回游戏", "返回菜单", "帮助", "关于", "设置", "退出"}; //游戏内菜单
        String[] dialogItems = null;       
        /**
         * Cleared on every main-menu frame.
         */
        int selectedOption = 0;
    /**
     * drawMainMenu clears it on every frame. drawIntro shows the closing text when it is true and
     * the opening text otherwise.
     */
    boolean endingFlag;
        /**
         * Chooses drawLoading's branch. 0 runs the stage loading steps. drawBurst sets 1 when
         * nextStage is -1, and the world-map branch resets it to 0 when it finishes.
         */
        byte subState = (byte) (0);
        // 角色名称表
        String[] characterNames = {
            "", "孙悟空", "唐僧", "猪八戒", "沙僧", "孔雀公主",
            "土地", "小钻风", "二大王", "头盔男",
            "芙蓉姐姐", "天线妹妹", "吴梦达", "黄贱祥","","",""};
    /**
     * faceIds and dialogLines are parallel tables indexed [scene][entry], filled by loadDialogs at
     * paintLoading's fifth step. drawDialogText reads them as [dialogId][dialogIndex], and both
     * are null before loading.
     */
    byte[][] faceIds;
    String[][] dialogLines;
    static final int LIST_LIMIT = 8;
    static final int STEP_SIZE = 2;
    /**
     * Index of the first wrapped line shown in the dialog box; the box shows it and the next line.
     * drawDialogText moves it forward and resets it to 0 when a new entry starts.
     */
    static int lineIndex;
    /**
     * dialogId picks the scene and dialogIndex the entry within it. Scene 12 also drives the
     * scrolling backdrop in paint and drawDialogText, and scene 38 is drawn on black.
     */
    static byte dialogId;
    static byte dialogIndex;
    /**
     * While true, drawDialogText scrolls the box up by one line over four frames and then clears
     * it again.
     */
    boolean textScrolling;
    static final byte ON = 1;
    /**
     * Cleared by onDialogEnd whenever a dialog ends through its common tail.
     */
    static boolean busy;
    static boolean started;
    byte tabIndex;
        /**
         * Grid for the drawBurst wipe. cols is the column count, and rowSpacing is how far a row
         * must grow before the next row starts.
         */
        byte cols = 8, rowSpacing = 1, menuColumns = 3;
        // 单元格边长
        int cellSize = screenWidth / cols;
        // 行数
        int rows = screenHeight / cellSize +1;
        /**
         * One growth counter per burst row. Each square's side is min(2 * count, cellSize), so
         * with 30-px cells a row is fully covered once its count reaches 15.
         */
        int[] counts = new int[rows];
        /**
         * Frames before the burst ends: 11 * 1 + 15 + 2 = 28. Row r lags row 0 by r frames, so at
         * 28 the last row's count is 18, past the 15 it needs to fill its cells.
         */
        int maxCount = (rows * rowSpacing) + (cellSize / 2) + 2;

	private static final String[] UI_TEXTS = new String[] {
			"示例工作室", "游戏在您手中", "客服电话：", "01234567890",
			"客服邮箱：", "support@mail.example" };

	static final String[] pageItems = new String[] { 
			"游戏背景", "50年前李逍遥", "与赵灵儿消灭了", "拜月教主,解救", "了南邵国的子民",
			",他们感人的爱", "情故事一直在世", "间流传，赵灵儿", "却在那场战斗中", "死去,只留下一",
			"女,李逍遥为了", "怀念赵灵儿,于", "是取名为李灵儿", "，待李灵儿长大", "之后，李逍遥便",
			"御剑云游四方，", "李灵儿不再想理", "会人魔神之间的", "恩恩怨怨，便隐", "居在南苗山中，",
			"50年后李灵儿", "之子萧遥又会有", "怎样悲欢离合的", "动人故事……", "按键说明",
			"方向左、右与4、6", "键：向左右移动", "方向上与2键：", "向上跳", "方向下与8键：", "蹲下",
			"1、3键：向左", "右跳", "导航中键与5键：", "攻击/对话", "在游戏过程中将",
			"学到新的技能。", "数字键7:切换必杀", "数字键9:必杀", "杀死敌人会增加", "自己的血和魔法值",
			"左右功能键：系", "统与属性菜单", };

    private int ticker;
    	int pendingAction = 0;
    boolean dirty;
    boolean leaving;
    /**
     * Read only at paintLoading's last step: the title music starts then only if this is true.
     */
    static boolean musicOn;
    /**
     * State saved by hideNotify on the first hide while hidden is false, before it forces the
     * pause screen.
     */
    byte defaultState;
    	boolean sceneTransitioning = false;
    	boolean optionFlag;
    boolean hidden;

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

	/**
	 * Five equipment rows, one per slot. Row i holds an occupied count, item id, variant and a
	 * fourth byte that only travels through save and load. The slot is item id / 10, so row 2
	 * starts with item 20 equipped. resetGame replaces the whole array.
	 */
	static byte[][] equipment = new byte[][] { { 0, 0, 0, 0 }, { 0, 10, 0, 0 },
			{ 1, 20, 0, 0 }, { 0, 30, 0, 0 }, { 0, 40, 0, 0 } };

        /***************************************************************************
         *  Data *******************************************************************
         **************************************************************************/
        String[][] itemNames = new String[60][4];
        /**
         * Rows are item ids. loadItemData fills columns 4 to 14, and recalcStats reads them into
         * the bonus fields: 4 and 5 attack min and max, 6 and 7 variant extras, 8 magic power, 9
         * and 10 defence, 11 and 12 magic defence, 13 max hp and 14 max mp.
         */
        short[][] itemStats = new short[60][15];

	/**
	 * Cursor positions for the menu screens: 0 tabs, 2 equipment slot, 3 bag slot, 4 equipment
	 * actions, 5 item actions, 6 save slot and 7 short item menu. setState zeroes all of them on
	 * entering state 2 or 23.
	 */
	static int[] counters = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    static final byte ITEM_KIND_0 = 0;
    static final byte ITEM_KIND_1 = 1;
    static final byte ITEM_KIND_2 = 2;
    static final byte ITEM_KIND_3 = 3;
    static final byte ITEM_KIND_4 = 4;
    static final byte ITEM_KIND_5 = 5;
    static final byte SIX_KIND = 6;
    static final byte ITEM_KIND_7 = 7;
        /**
         * Indexed by an item's variant byte, so variants must stay within 0 to 3.
         */
        int[] colorPalette = {
                16777215,   // 白
                65292,
                16711926,
                16711926,
        };
    /**
     * State 28 passes these to drawItemDetail as the item id and the variant.
     */
    int itemType;
    int itemLevel;
        /**
         * The bag holds 20 rows of count, item id and variant. Filled rows (count 1 or more) are
         * kept packed at the front. countFilled, containsItem and indexOfItem stop at the first
         * empty row, and removeItem shifts rows up to keep it so.
         */
        byte[][] itemTable = new byte[20][3];
    /**
     * Equipment totals, rebuilt from zero by every recalcStats call.
     */
    int bonusAttackMin;
    int bonusAttackMax;
    int bonusAttack;
    int bonusDef;
    int bonusMagicPower;
    int bonusDefense;
    int bonusDefenseExtra;
    int bonusMagicDefense;
    int bonusMagicDefenseExtra;
    int bonusMaxHp;
    int bonusMaxMp;
    /**
     * Permanent attack and defence gained from consumables in useItem. They are saved, and
     * recalcStats adds them on top of the equipment bonuses.
     */
    int permAtk;
    int permDef;
    /**
     * Opened by openStore at the start of each save or load and closed before those methods
     * return.
     */
    RecordStore recordStore;

	/**
	 * Four save headers of seven bytes each: year mod 100, month, day, hour, minute, second and
	 * level. A level byte of -1 marks an empty slot. Slot s lives in record s + 1.
	 */
	static byte[][] saveSlots;
    Calendar calendar;
        String[] zoneNames = {"苗家林","南苗山",
          		   		   "苗人村","蜀山",
          		   		   "飘渺岭","天坛",
          		   		   "南佛山","玉佛寺",
          		   		   "迷雾森林","狐歧洞"};

        /**
         * zoneNames, unlockFlags, enemyLevels, zoneHighlightSrc and mapCoords all have 10 entries.
         */
        byte[] unlockFlags = {1,1,0,0,0,0,0,0,0,0};
        byte[] enemyLevels = {0,2,3,3,14,9,14,4,7,12};

        //      上    下   左    右
        byte[][] transitionTable = {{-1,-1,-1, 1},
       		                        { 5, 0, 8, 2},
       		                        { 0, 3, 1,-1},
       		                        { 2, 4,-1,-1},
       		                        { 3,-1,-1,-1},
       		                        { 6, 1,-1,-1},
       		                        {-1, 5,-1, 7},
       		                        {-1,-1, 6,-1},
       		                        { 9,-1,-1, 1},
       		                        {10, 8,-1,-1},
       		                        {-1, 9,-1,-1},};
    /**
     * Saved and loaded as an int. drawBurst sets it to -1 when the player dies, and resetGame sets
     * it to 0.
     */
    int pendingChoice;
    int menuSelect;
    int scrollPos;
    	short[][] zoneHighlightSrc={{ 50,  41,  49, 41},
                            {  0,  41,  51, 41},
                            { 50,   0,  49, 41},
                            {149,   0,  52, 41},
                            {150,  41,  50, 41},
                            {  0,   0,  50, 41},
                            {201,  41,  49, 41},
                            {100,   0,  49, 41},
                            {100,  41,  50, 41},
                            {200,   0,  50, 41}};
        
        /**
         * Zone anchor points in map coordinates, one per zone. Screen positions add 32 to x and 56
         * to y, as drawMenu does. drawLoading places the player at the chosen zone's point plus 5
         * and minus 15 before adding the same offsets.
         */
        short[][] mapCoords={{   55, 164},
                                 {    7, 185},
                                 {   64, 117},
                                 {    6, 107},
                                 {    7,  57},
                                 {   59,  48},
                                 {  119, 101},
                                 {  118,  49},
                                 {  117, 145},
                                 {  113, 197}};
        /**
         * Set on each world-map frame by drawMenu to the last unlocked zone under the player, or
         * -1. drawLoading indexes mapCoords with it at the map branch's fifth step, so it must be
         * a zone index by then.
         */
        byte selectedZone = 0;

	/**
	 * Twenty strings filled by loadResources with the decimal text of twenty big-endian ints from
	 * the decrypted header. paint then rewrites them one per frame with decodeString during
	 * startup. The isTampered methods hash entries 10 and 12.
	 */
	private static String[] stringTable = new String[20];

	/**
	 * Encrypted bytes set by the static block. loadResources replaces the array with its decrypted
	 * form and then drops the reference.
	 */
	private static byte[] data = new byte[1083];

	/**
	 * Starts at 0, the first slot of stringTable.
	 */
    private int decodeIndex = 0;

    /**
     * run adds frameDelayMs to elapsedMs for every frame shown, whatever time actually passed, so
     * startup lasts 2048 / 64 = 32 shown frames.
     */
    private int frameDelayMs = 64;
    private long maxElapsedMs = 2048L;

    /**
     * Static so the isTampered checks can read it. After the startup loop it holds exactly 2048,
     * since it climbs from 0 in steps of 64.
     */
    private static long elapsedMs;
    private static MIDlet midlet;
    /**
     * Startup picture decoded from the decrypted data after its 80-byte header; paint draws it
     * centred until startup ends.
     */
    private Image image;

    /**
     * decryptResource accepts only input whose first byte equals this value.
     */
    private byte formatVersion = 2;

    /**
     * RC4 permutation of the 256 byte values. rc4I and rc4J are the cipher's two indices, kept
     * between rc4Crypt calls so the keystream continues.
     */
    private final byte[] byteBuffer = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * Running SHA-1 style state: five chain words, the bit count of processed blocks, the partial
     * block held in blockBuffer with bufferLen bytes, and the 80-word schedule in indexBuffer.
     */
    private int hashWordA;
    private int hashWordB;
    private int hashWordC;
    private int hashWordD;
    private int hashWordE;
    private long messageBits;
    private int bufferLen;
    private byte[] blockBuffer;
    private int[] indexBuffer;
    /**
     * Startup phase shared by paint and the resource helpers. It stays 0 while run counts the
     * startup frames, enableRun makes it 1, and hideNotify moves it from 1 to 2 once. Below 1,
     * paint shows only the startup image, and openResource, timeIfEnabled and getActiveDisplayable
     * return null or 0.
     */
    private static int bufferIndex;

    /**
     * expectedHash10 and expectedHash12 are the values the isTampered methods compare against.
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

    private int step;

    public static final byte DO_TOP = 1;

	static {
		// Every header byte starts at -1, so all four slots read as empty until loadRecord copies
		// a stored header over them.
		saveSlots = new byte[4][7];
		for (int i = 0; i < saveSlots.length; ++i) {
			for (int j = 0; j < saveSlots[0].length; ++j) {
				saveSlots[i][j] = -1;
			}
		}
		Object array = null;
		final byte[] array2;
		array2 = new byte[1083];
		// packed data table filled at class load
		data[0] = (byte) 2;
		data[1] = (byte) 22;
		data[2] = (byte) 34;
		data[3] = (byte) -50;
		data[4] = (byte) 89;
		data[5] = (byte) -15;
		data[6] = (byte) -128;
		data[7] = (byte) 88;
		data[8] = (byte) 64;
		data[9] = (byte) 103;
		data[10] = (byte) -91;
		data[11] = (byte) -110;
		data[12] = (byte) -56;
		data[13] = (byte) -54;
		data[14] = (byte) 7;
		data[15] = (byte) -117;
		data[16] = (byte) -52;
		data[17] = (byte) 80;
		data[18] = (byte) -104;
		data[19] = (byte) -35;
		data[20] = (byte) 34;
		data[21] = (byte) 27;
		data[22] = (byte) -127;
		data[23] = (byte) -4;
		data[24] = (byte) 116;
		data[25] = (byte) 33;
		data[26] = (byte) -74;
		data[27] = (byte) 42;
		data[28] = (byte) -38;
		data[29] = (byte) 90;
		data[30] = (byte) 56;
		data[31] = (byte) 122;
		data[32] = (byte) 106;
		data[33] = (byte) 47;
		data[34] = (byte) 17;
		data[35] = (byte) -26;
		data[36] = (byte) -22;
		data[37] = (byte) 118;
		data[38] = (byte) -30;
		data[39] = (byte) 56;
		data[40] = (byte) 70;
		data[41] = (byte) -98;
		data[42] = (byte) -126;
		data[43] = (byte) 97;
		data[44] = (byte) -19;
		data[45] = (byte) -3;
		data[46] = (byte) -68;
		data[47] = (byte) 40;
		data[48] = (byte) -105;
		data[49] = (byte) 79;
		data[50] = (byte) 45;
		data[51] = (byte) 45;
		data[52] = (byte) -72;
		data[53] = (byte) -62;
		data[54] = (byte) 104;
		data[55] = (byte) -47;
		data[56] = (byte) -31;
		data[57] = (byte) 107;
		data[58] = (byte) 1;
		data[59] = (byte) 33;
		data[60] = (byte) -46;
		data[61] = (byte) 118;
		data[62] = (byte) 14;
		data[63] = (byte) 47;
		data[64] = (byte) 94;
		data[65] = (byte) -94;
		data[66] = (byte) -26;
		data[67] = (byte) -38;
		data[68] = (byte) 107;
		data[69] = (byte) -127;
		data[70] = (byte) 124;
		data[71] = (byte) 47;
		data[72] = (byte) -9;
		data[73] = (byte) 84;
		data[74] = (byte) -36;
		data[75] = (byte) 47;
		data[76] = (byte) 98;
		data[77] = (byte) -4;
		data[78] = (byte) -21;
		data[79] = (byte) -94;
		data[80] = (byte) -126;
		data[81] = (byte) 5;
		data[82] = (byte) -14;
		data[83] = (byte) 109;
		data[84] = (byte) 80;
		data[85] = (byte) -75;
		data[86] = (byte) 75;
		data[87] = (byte) 111;
		data[88] = (byte) -43;
		data[89] = (byte) -12;
		data[90] = (byte) 32;
		data[91] = (byte) -78;
		data[92] = (byte) 99;
		data[93] = (byte) -37;
		data[94] = (byte) 119;
		data[95] = (byte) 70;
		data[96] = (byte) -109;
		data[97] = (byte) -18;
		data[98] = (byte) 115;
		data[99] = (byte) -76;
		data[100] = (byte) 4;
		data[101] = (byte) -6;
		data[102] = (byte) -115;
		data[103] = (byte) 93;
		data[104] = (byte) -91;
		data[105] = (byte) -80;
		data[106] = (byte) 0;
		data[107] = (byte) 26;
		data[108] = (byte) -7;
		data[109] = (byte) -38;
		data[110] = (byte) -3;
		data[111] = (byte) 112;
		data[112] = (byte) 48;
		data[113] = (byte) 69;
		data[114] = (byte) 68;
		data[115] = (byte) 7;
		data[116] = (byte) 34;
		data[117] = (byte) -4;
		data[118] = (byte) -103;
		data[119] = (byte) 15;
		data[120] = (byte) 93;
		data[121] = (byte) -6;
		data[122] = (byte) -22;
		data[123] = (byte) -26;
		data[124] = (byte) 117;
		data[125] = (byte) 37;
		data[126] = (byte) 46;
		data[127] = (byte) 70;
		data[128] = (byte) -46;
		data[129] = (byte) 117;
		data[130] = (byte) -25;
		data[131] = (byte) 100;
		data[132] = (byte) 67;
		data[133] = (byte) -76;
		data[134] = (byte) 81;
		data[135] = (byte) -79;
		data[136] = (byte) 21;
		data[137] = (byte) -115;
		data[138] = (byte) 45;
		data[139] = (byte) -18;
		data[140] = (byte) 2;
		data[141] = (byte) 65;
		data[142] = (byte) -113;
		data[143] = (byte) 107;
		data[144] = (byte) -49;
		data[145] = (byte) 48;
		data[146] = (byte) 76;
		data[147] = (byte) -81;
		data[148] = (byte) -28;
		data[149] = (byte) -37;
		data[150] = (byte) -50;
		data[151] = (byte) -12;
		data[152] = (byte) 95;
		data[153] = (byte) -42;
		data[154] = (byte) 123;
		data[155] = (byte) -63;
		data[156] = (byte) -127;
		data[157] = (byte) -128;
		data[158] = (byte) 41;
		data[159] = (byte) -24;
		data[160] = (byte) 54;
		data[161] = (byte) -123;
		data[162] = (byte) -122;
		data[163] = (byte) 95;
		data[164] = (byte) 34;
		data[165] = (byte) -69;
		data[166] = (byte) 43;
		data[167] = (byte) -1;
		data[168] = (byte) -119;
		data[169] = (byte) -112;
		data[170] = (byte) -9;
		data[171] = (byte) -121;
		data[172] = (byte) -128;
		data[173] = (byte) 22;
		data[174] = (byte) 3;
		data[175] = (byte) 11;
		data[176] = (byte) 57;
		data[177] = (byte) -80;
		data[178] = (byte) 67;
		data[179] = (byte) 18;
		data[180] = (byte) -68;
		data[181] = (byte) -122;
		data[182] = (byte) 27;
		data[183] = (byte) -2;
		data[184] = (byte) -46;
		data[185] = (byte) -88;
		data[186] = (byte) -72;
		data[187] = (byte) 65;
		data[188] = (byte) -111;
		data[189] = (byte) -63;
		data[190] = (byte) -24;
		data[191] = (byte) 2;
		data[192] = (byte) 13;
		data[193] = (byte) 31;
		data[194] = (byte) -41;
		data[195] = (byte) 4;
		data[196] = (byte) -83;
		data[197] = (byte) 23;
		data[198] = (byte) -22;
		data[199] = (byte) 112;
		data[200] = (byte) -111;
		data[201] = (byte) -86;
		data[202] = (byte) -2;
		data[203] = (byte) 3;
		data[204] = (byte) 47;
		data[205] = (byte) 90;
		data[206] = (byte) -94;
		data[207] = (byte) 22;
		data[208] = (byte) 98;
		data[209] = (byte) 90;
		data[210] = (byte) 0;
		data[211] = (byte) 59;
		data[212] = (byte) -26;
		data[213] = (byte) -45;
		data[214] = (byte) 37;
		data[215] = (byte) -105;
		data[216] = (byte) 5;
		data[217] = (byte) -101;
		data[218] = (byte) 14;
		data[219] = (byte) -72;
		data[220] = (byte) 60;
		data[221] = (byte) -126;
		data[222] = (byte) 117;
		data[223] = (byte) -37;
		data[224] = (byte) 101;
		data[225] = (byte) -48;
		data[226] = (byte) -36;
		data[227] = (byte) 26;
		data[228] = (byte) -32;
		data[229] = (byte) -75;
		data[230] = (byte) -128;
		data[231] = (byte) -126;
		data[232] = (byte) 90;
		data[233] = (byte) -128;
		data[234] = (byte) 47;
		data[235] = (byte) 58;
		data[236] = (byte) 66;
		data[237] = (byte) 126;
		data[238] = (byte) 20;
		data[239] = (byte) 2;
		data[240] = (byte) -51;
		data[241] = (byte) -14;
		data[242] = (byte) 121;
		data[243] = (byte) 57;
		data[244] = (byte) 102;
		data[245] = (byte) -112;
		data[246] = (byte) -15;
		data[247] = (byte) 65;
		data[248] = (byte) -67;
		data[249] = (byte) -61;
		data[250] = (byte) -122;
		data[251] = (byte) 96;
		data[252] = (byte) -52;
		data[253] = (byte) -63;
		data[254] = (byte) 53;
		data[255] = (byte) -95;
		data[256] = (byte) 7;
		data[257] = (byte) 77;
		data[258] = (byte) 18;
		data[259] = (byte) 36;
		data[260] = (byte) -116;
		data[261] = (byte) -41;
		data[262] = (byte) 26;
		data[263] = (byte) 86;
		data[264] = (byte) 39;
		data[265] = (byte) 82;
		data[266] = (byte) -58;
		data[267] = (byte) 119;
		data[268] = (byte) -19;
		data[269] = (byte) 122;
		data[270] = (byte) -62;
		data[271] = (byte) -107;
		data[272] = (byte) 57;
		data[273] = (byte) -88;
		data[274] = (byte) -32;
		data[275] = (byte) 44;
		data[276] = (byte) 35;
		data[277] = (byte) 79;
		data[278] = (byte) 102;
		data[279] = (byte) 124;
		data[280] = (byte) 67;
		data[281] = (byte) 24;
		data[282] = (byte) 123;
		data[283] = (byte) -66;
		data[284] = (byte) -11;
		data[285] = (byte) -59;
		data[286] = (byte) -80;
		data[287] = (byte) -103;
		data[288] = (byte) 18;
		data[289] = (byte) 45;
		data[290] = (byte) -78;
		data[291] = (byte) 46;
		data[292] = (byte) 94;
		data[293] = (byte) 117;
		data[294] = (byte) -3;
		data[295] = (byte) 64;
		data[296] = (byte) 89;
		data[297] = (byte) 22;
		data[298] = (byte) -16;
		data[299] = (byte) -8;
		data[300] = (byte) 0;
		data[301] = (byte) 124;
		data[302] = (byte) -74;
		data[303] = (byte) 17;
		data[304] = (byte) -31;
		data[305] = (byte) 125;
		data[306] = (byte) -39;
		data[307] = (byte) -85;
		data[308] = (byte) 93;
		data[309] = (byte) -80;
		data[310] = (byte) -54;
		data[311] = (byte) -22;
		data[312] = (byte) -45;
		data[313] = (byte) -57;
		data[314] = (byte) 15;
		data[315] = (byte) -75;
		data[316] = (byte) -102;
		data[317] = (byte) 59;
		data[318] = (byte) 35;
		data[319] = (byte) -99;
		data[320] = (byte) -58;
		data[321] = (byte) 9;
		data[322] = (byte) 3;
		data[323] = (byte) 59;
		data[324] = (byte) 86;
		data[325] = (byte) -62;
		data[326] = (byte) 4;
		data[327] = (byte) -64;
		data[328] = (byte) -111;
		data[329] = (byte) -122;
		data[330] = (byte) 100;
		data[331] = (byte) 82;
		data[332] = (byte) -14;
		data[333] = (byte) 33;
		data[334] = (byte) 120;
		data[335] = (byte) -70;
		data[336] = (byte) 94;
		data[337] = (byte) -121;
		data[338] = (byte) 108;
		data[339] = (byte) 77;
		data[340] = (byte) 50;
		data[341] = (byte) 112;
		data[342] = (byte) -5;
		data[343] = (byte) 37;
		data[344] = (byte) 95;
		data[345] = (byte) -11;
		data[346] = (byte) 34;
		data[347] = (byte) 104;
		data[348] = (byte) -75;
		data[349] = (byte) -83;
		data[350] = (byte) 77;
		data[351] = (byte) -115;
		data[352] = (byte) -2;
		data[353] = (byte) 40;
		data[354] = (byte) 108;
		data[355] = (byte) 64;
		data[356] = (byte) 35;
		data[357] = (byte) -18;
		data[358] = (byte) 16;
		data[359] = (byte) -9;
		data[360] = (byte) -74;
		data[361] = (byte) 79;
		data[362] = (byte) 106;
		data[363] = (byte) -25;
		data[364] = (byte) -95;
		data[365] = (byte) -61;
		data[366] = (byte) 64;
		data[367] = (byte) -51;
		data[368] = (byte) 119;
		data[369] = (byte) -106;
		data[370] = (byte) 36;
		data[371] = (byte) -99;
		data[372] = (byte) 118;
		data[373] = (byte) 83;
		data[374] = (byte) 112;
		data[375] = (byte) 24;
		data[376] = (byte) 123;
		data[377] = (byte) -12;
		data[378] = (byte) 20;
		data[379] = (byte) 52;
		data[380] = (byte) 29;
		data[381] = (byte) -16;
		data[382] = (byte) 6;
		data[383] = (byte) -2;
		data[384] = (byte) 2;
		data[385] = (byte) 25;
		data[386] = (byte) -110;
		data[387] = (byte) -23;
		data[388] = (byte) -56;
		data[389] = (byte) 125;
		data[390] = (byte) -58;
		data[391] = (byte) 102;
		data[392] = (byte) -108;
		data[393] = (byte) -62;
		data[394] = (byte) 83;
		data[395] = (byte) -120;
		data[396] = (byte) 117;
		data[397] = (byte) -81;
		data[398] = (byte) -123;
		data[399] = (byte) 2;
		data[400] = (byte) 1;
		data[401] = (byte) -22;
		data[402] = (byte) -60;
		data[403] = (byte) 10;
		data[404] = (byte) 90;
		data[405] = (byte) 1;
		data[406] = (byte) 60;
		data[407] = (byte) 61;
		data[408] = (byte) 120;
		data[409] = (byte) -58;
		data[410] = (byte) -18;
		data[411] = (byte) -123;
		data[412] = (byte) 78;
		data[413] = (byte) -118;
		data[414] = (byte) 3;
		data[415] = (byte) 68;
		data[416] = (byte) 34;
		data[417] = (byte) 15;
		data[418] = (byte) 68;
		data[419] = (byte) 119;
		data[420] = (byte) 26;
		data[421] = (byte) -55;
		data[422] = (byte) -70;
		data[423] = (byte) 2;
		data[424] = (byte) 86;
		data[425] = (byte) 26;
		data[426] = (byte) 99;
		data[427] = (byte) 3;
		data[428] = (byte) -86;
		data[429] = (byte) 8;
		data[430] = (byte) 60;
		data[431] = (byte) -4;
		data[432] = (byte) 93;
		data[433] = (byte) -119;
		data[434] = (byte) 50;
		data[435] = (byte) -68;
		data[436] = (byte) 14;
		data[437] = (byte) -40;
		data[438] = (byte) 110;
		data[439] = (byte) 22;
		data[440] = (byte) -48;
		data[441] = (byte) 100;
		data[442] = (byte) 125;
		data[443] = (byte) -88;
		data[444] = (byte) -3;
		data[445] = (byte) -2;
		data[446] = (byte) -76;
		data[447] = (byte) -105;
		data[448] = (byte) 114;
		data[449] = (byte) -78;
		data[450] = (byte) -7;
		data[451] = (byte) 43;
		data[452] = (byte) -63;
		data[453] = (byte) 36;
		data[454] = (byte) -117;
		data[455] = (byte) -106;
		data[456] = (byte) -125;
		data[457] = (byte) -50;
		data[458] = (byte) -64;
		data[459] = (byte) -33;
		data[460] = (byte) -60;
		data[461] = (byte) 37;
		data[462] = (byte) -86;
		data[463] = (byte) 56;
		data[464] = (byte) -16;
		data[465] = (byte) 26;
		data[466] = (byte) 33;
		data[467] = (byte) 27;
		data[468] = (byte) 84;
		data[469] = (byte) -53;
		data[470] = (byte) 70;
		data[471] = (byte) 23;
		data[472] = (byte) 62;
		data[473] = (byte) 101;
		data[474] = (byte) 3;
		data[475] = (byte) -21;
		data[476] = (byte) 88;
		data[477] = (byte) -35;
		data[478] = (byte) 88;
		data[479] = (byte) 92;
		data[480] = (byte) -28;
		data[481] = (byte) 78;
		data[482] = (byte) -114;
		data[483] = (byte) 24;
		data[484] = (byte) 48;
		data[485] = (byte) 117;
		data[486] = (byte) -39;
		data[487] = (byte) -7;
		data[488] = (byte) 127;
		data[489] = (byte) 37;
		data[490] = (byte) -112;
		data[491] = (byte) -102;
		data[492] = (byte) -97;
		data[493] = (byte) -99;
		data[494] = (byte) 71;
		data[495] = (byte) -31;
		data[496] = (byte) -103;
		data[497] = (byte) -72;
		data[498] = (byte) -94;
		data[499] = (byte) 84;
		data[500] = (byte) -69;
		data[501] = (byte) -63;
		data[502] = (byte) 51;
		data[503] = (byte) -95;
		data[504] = (byte) 24;
		data[505] = (byte) -14;
		data[506] = (byte) -119;
		data[507] = (byte) -86;
		data[508] = (byte) -116;
		data[509] = (byte) 120;
		data[510] = (byte) -84;
		data[511] = (byte) 45;
		data[512] = (byte) -23;
		data[513] = (byte) -74;
		data[514] = (byte) -101;
		data[515] = (byte) -77;
		data[516] = (byte) 24;
		data[517] = (byte) 34;
		data[518] = (byte) 24;
		data[519] = (byte) -42;
		data[520] = (byte) 33;
		data[521] = (byte) 37;
		data[522] = (byte) 117;
		data[523] = (byte) -106;
		data[524] = (byte) -85;
		data[525] = (byte) 51;
		data[526] = (byte) 19;
		data[527] = (byte) -38;
		data[528] = (byte) 82;
		data[529] = (byte) 71;
		data[530] = (byte) -19;
		data[531] = (byte) 32;
		data[532] = (byte) 60;
		data[533] = (byte) -41;
		data[534] = (byte) -31;
		data[535] = (byte) 40;
		data[536] = (byte) -116;
		data[537] = (byte) -125;
		data[538] = (byte) -74;
		data[539] = (byte) -10;
		data[540] = (byte) -52;
		data[541] = (byte) 103;
		data[542] = (byte) 98;
		data[543] = (byte) -47;
		data[544] = (byte) -49;
		data[545] = (byte) -79;
		data[546] = (byte) 59;
		data[547] = (byte) 12;
		data[548] = (byte) -112;
		data[549] = (byte) 110;
		data[550] = (byte) 77;
		data[551] = (byte) 84;
		data[552] = (byte) -105;
		data[553] = (byte) 1;
		data[554] = (byte) -36;
		data[555] = (byte) 8;
		data[556] = (byte) -70;
		data[557] = (byte) 29;
		data[558] = (byte) 92;
		data[559] = (byte) -127;
		data[560] = (byte) 82;
		data[561] = (byte) 27;
		data[562] = (byte) 9;
		data[563] = (byte) -53;
		data[564] = (byte) -46;
		data[565] = (byte) -27;
		data[566] = (byte) -111;
		data[567] = (byte) -118;
		data[568] = (byte) 109;
		data[569] = (byte) -104;
		data[570] = (byte) 7;
		data[571] = (byte) 98;
		data[572] = (byte) 60;
		data[573] = (byte) 117;
		data[574] = (byte) 42;
		data[575] = (byte) -79;
		data[576] = (byte) 27;
		data[577] = (byte) 79;
		data[578] = (byte) -55;
		data[579] = (byte) 13;
		data[580] = (byte) 101;
		data[581] = (byte) 101;
		data[582] = (byte) -52;
		data[583] = (byte) 94;
		data[584] = (byte) -82;
		data[585] = (byte) 37;
		data[586] = (byte) -68;
		data[587] = (byte) 52;
		data[588] = (byte) -95;
		data[589] = (byte) -77;
		data[590] = (byte) -128;
		data[591] = (byte) 48;
		data[592] = (byte) -111;
		data[593] = (byte) -91;
		data[594] = (byte) -35;
		data[595] = (byte) 42;
		data[596] = (byte) 116;
		data[597] = (byte) 26;
		data[598] = (byte) 93;
		data[599] = (byte) -65;
		data[600] = (byte) -97;
		data[601] = (byte) -94;
		data[602] = (byte) -60;
		data[603] = (byte) -13;
		data[604] = (byte) -40;
		data[605] = (byte) -98;
		data[606] = (byte) 120;
		data[607] = (byte) 18;
		data[608] = (byte) -123;
		data[609] = (byte) -77;
		data[610] = (byte) -78;
		data[611] = (byte) -69;
		data[612] = (byte) -6;
		data[613] = (byte) -31;
		data[614] = (byte) 83;
		data[615] = (byte) 20;
		data[616] = (byte) 91;
		data[617] = (byte) -47;
		data[618] = (byte) -4;
		data[619] = (byte) 58;
		data[620] = (byte) -70;
		data[621] = (byte) -128;
		data[622] = (byte) 7;
		data[623] = (byte) 89;
		data[624] = (byte) 99;
		data[625] = (byte) -73;
		data[626] = (byte) 121;
		data[627] = (byte) 5;
		data[628] = (byte) 34;
		data[629] = (byte) 21;
		data[630] = (byte) -45;
		data[631] = (byte) -108;
		data[632] = (byte) 13;
		data[633] = (byte) 0;
		data[634] = (byte) -124;
		data[635] = (byte) 89;
		data[636] = (byte) -25;
		data[637] = (byte) 51;
		data[638] = (byte) 68;
		data[639] = (byte) 49;
		data[640] = (byte) -7;
		data[641] = (byte) -40;
		data[642] = (byte) -103;
		data[643] = (byte) -35;
		data[644] = (byte) 106;
		data[645] = (byte) -87;
		data[646] = (byte) 3;
		data[647] = (byte) 0;
		data[648] = (byte) 7;
		data[649] = (byte) 2;
		data[650] = (byte) 115;
		data[651] = (byte) -40;
		data[652] = (byte) 83;
		data[653] = (byte) 23;
		data[654] = (byte) -102;
		data[655] = (byte) 50;
		data[656] = (byte) 60;
		data[657] = (byte) -119;
		data[658] = (byte) -62;
		data[659] = (byte) 33;
		data[660] = (byte) -52;
		data[661] = (byte) 3;
		data[662] = (byte) -27;
		data[663] = (byte) 49;
		data[664] = (byte) 113;
		data[665] = (byte) -3;
		data[666] = (byte) 71;
		data[667] = (byte) 56;
		data[668] = (byte) -48;
		data[669] = (byte) 56;
		data[670] = (byte) 43;
		data[671] = (byte) 74;
		data[672] = (byte) 101;
		data[673] = (byte) 103;
		data[674] = (byte) -106;
		data[675] = (byte) -19;
		data[676] = (byte) -80;
		data[677] = (byte) -36;
		data[678] = (byte) -126;
		data[679] = (byte) 23;
		data[680] = (byte) -67;
		data[681] = (byte) -16;
		data[682] = (byte) 62;
		data[683] = (byte) 52;
		data[684] = (byte) 115;
		data[685] = (byte) -70;
		data[686] = (byte) 86;
		data[687] = (byte) 40;
		data[688] = (byte) -11;
		data[689] = (byte) 76;
		data[690] = (byte) -55;
		data[691] = (byte) -105;
		data[692] = (byte) 93;
		data[693] = (byte) 70;
		data[694] = (byte) -13;
		data[695] = (byte) -85;
		data[696] = (byte) -78;
		data[697] = (byte) 16;
		data[698] = (byte) -31;
		data[699] = (byte) -104;
		data[700] = (byte) 82;
		data[701] = (byte) -63;
		data[702] = (byte) -98;
		data[703] = (byte) -4;
		data[704] = (byte) 66;
		data[705] = (byte) 62;
		data[706] = (byte) 106;
		data[707] = (byte) 112;
		data[708] = (byte) -20;
		data[709] = (byte) -21;
		data[710] = (byte) 115;
		data[711] = (byte) 104;
		data[712] = (byte) 40;
		data[713] = (byte) 14;
		data[714] = (byte) 69;
		data[715] = (byte) -76;
		data[716] = (byte) 107;
		data[717] = (byte) 119;
		data[718] = (byte) 123;
		data[719] = (byte) 17;
		data[720] = (byte) -106;
		data[721] = (byte) 90;
		data[722] = (byte) 94;
		data[723] = (byte) 53;
		data[724] = (byte) 95;
		data[725] = (byte) -11;
		data[726] = (byte) -24;
		data[727] = (byte) 26;
		data[728] = (byte) -94;
		data[729] = (byte) -59;
		data[730] = (byte) -119;
		data[731] = (byte) 74;
		data[732] = (byte) -121;
		data[733] = (byte) -67;
		data[734] = (byte) 107;
		data[735] = (byte) -89;
		data[736] = (byte) 84;
		data[737] = (byte) 16;
		data[738] = (byte) -124;
		data[739] = (byte) -63;
		data[740] = (byte) -46;
		data[741] = (byte) -86;
		data[742] = (byte) 0;
		data[743] = (byte) -61;
		data[744] = (byte) 97;
		data[745] = (byte) 40;
		data[746] = (byte) 13;
		data[747] = (byte) -123;
		data[748] = (byte) 38;
		data[749] = (byte) -37;
		data[750] = (byte) -44;
		data[751] = (byte) -17;
		data[752] = (byte) 115;
		data[753] = (byte) -79;
		data[754] = (byte) 97;
		data[755] = (byte) -15;
		data[756] = (byte) 7;
		data[757] = (byte) 118;
		data[758] = (byte) 91;
		data[759] = (byte) -100;
		data[760] = (byte) -116;
		data[761] = (byte) 104;
		data[762] = (byte) 33;
		data[763] = (byte) -9;
		data[764] = (byte) 116;
		data[765] = (byte) -17;
		data[766] = (byte) -122;
		data[767] = (byte) 99;
		data[768] = (byte) -91;
		data[769] = (byte) -97;
		data[770] = (byte) -9;
		data[771] = (byte) 122;
		data[772] = (byte) -21;
		data[773] = (byte) 40;
		data[774] = (byte) -17;
		data[775] = (byte) 111;
		data[776] = (byte) 78;
		data[777] = (byte) -15;
		data[778] = (byte) -82;
		data[779] = (byte) 47;
		data[780] = (byte) -43;
		data[781] = (byte) -114;
		data[782] = (byte) -112;
		data[783] = (byte) 120;
		data[784] = (byte) -51;
		data[785] = (byte) 120;
		data[786] = (byte) -73;
		data[787] = (byte) 100;
		data[788] = (byte) 91;
		data[789] = (byte) -88;
		data[790] = (byte) 42;
		data[791] = (byte) 7;
		data[792] = (byte) 9;
		data[793] = (byte) -13;
		data[794] = (byte) 30;
		data[795] = (byte) -49;
		data[796] = (byte) -20;
		data[797] = (byte) 89;
		data[798] = (byte) 61;
		data[799] = (byte) -113;
		data[800] = (byte) 81;
		data[801] = (byte) 32;
		data[802] = (byte) -44;
		data[803] = (byte) 72;
		data[804] = (byte) 36;
		data[805] = (byte) -59;
		data[806] = (byte) 69;
		data[807] = (byte) 7;
		data[808] = (byte) -97;
		data[809] = (byte) -69;
		data[810] = (byte) -69;
		data[811] = (byte) -91;
		data[812] = (byte) -96;
		data[813] = (byte) -43;
		data[814] = (byte) 41;
		data[815] = (byte) 122;
		data[816] = (byte) 97;
		data[817] = (byte) 105;
		data[818] = (byte) 81;
		data[819] = (byte) 72;
		data[820] = (byte) -84;
		data[821] = (byte) -120;
		data[822] = (byte) -25;
		data[823] = (byte) -97;
		data[824] = (byte) 47;
		data[825] = (byte) 18;
		data[826] = (byte) 125;
		data[827] = (byte) 45;
		data[828] = (byte) 67;
		data[829] = (byte) -77;
		data[830] = (byte) 93;
		data[831] = (byte) 77;
		data[832] = (byte) -114;
		data[833] = (byte) 34;
		data[834] = (byte) -84;
		data[835] = (byte) -119;
		data[836] = (byte) -128;
		data[837] = (byte) -79;
		data[838] = (byte) 95;
		data[839] = (byte) 98;
		data[840] = (byte) 99;
		data[841] = (byte) 59;
		data[842] = (byte) -39;
		data[843] = (byte) -123;
		data[844] = (byte) 61;
		data[845] = (byte) -8;
		data[846] = (byte) 105;
		data[847] = (byte) -31;
		data[848] = (byte) 127;
		data[849] = (byte) -44;
		data[850] = (byte) -6;
		data[851] = (byte) 34;
		data[852] = (byte) 102;
		data[853] = (byte) -76;
		data[854] = (byte) 87;
		data[855] = (byte) 35;
		data[856] = (byte) 21;
		data[857] = (byte) -36;
		data[858] = (byte) 33;
		data[859] = (byte) -83;
		data[860] = (byte) 14;
		data[861] = (byte) -107;
		data[862] = (byte) -107;
		data[863] = (byte) -68;
		data[864] = (byte) 65;
		data[865] = (byte) 113;
		data[866] = (byte) -95;
		data[867] = (byte) -12;
		data[868] = (byte) -96;
		data[869] = (byte) 16;
		data[870] = (byte) 46;
		data[871] = (byte) -104;
		data[872] = (byte) 72;
		data[873] = (byte) -12;
		data[874] = (byte) 3;
		data[875] = (byte) -35;
		data[876] = (byte) -116;
		data[877] = (byte) -21;
		data[878] = (byte) -6;
		data[879] = (byte) -44;
		data[880] = (byte) 15;
		data[881] = (byte) 33;
		data[882] = (byte) -63;
		data[883] = (byte) 65;
		data[884] = (byte) -75;
		data[885] = (byte) -80;
		data[886] = (byte) -24;
		data[887] = (byte) -126;
		data[888] = (byte) -35;
		data[889] = (byte) 18;
		data[890] = (byte) 116;
		data[891] = (byte) 35;
		data[892] = (byte) 100;
		data[893] = (byte) -86;
		data[894] = (byte) 19;
		data[895] = (byte) 6;
		data[896] = (byte) -53;
		data[897] = (byte) 46;
		data[898] = (byte) 100;
		data[899] = (byte) 9;
		data[900] = (byte) 46;
		data[901] = (byte) -26;
		data[902] = (byte) -103;
		data[903] = (byte) -50;
		data[904] = (byte) -8;
		data[905] = (byte) 60;
		data[906] = (byte) 43;
		data[907] = (byte) -64;
		data[908] = (byte) 43;
		data[909] = (byte) -56;
		data[910] = (byte) -8;
		data[911] = (byte) 32;
		data[912] = (byte) 34;
		data[913] = (byte) 17;
		data[914] = (byte) 80;
		data[915] = (byte) -97;
		data[916] = (byte) -117;
		data[917] = (byte) 101;
		data[918] = (byte) 65;
		data[919] = (byte) 43;
		data[920] = (byte) -18;
		data[921] = (byte) -12;
		data[922] = (byte) -62;
		data[923] = (byte) -75;
		data[924] = (byte) -70;
		data[925] = (byte) -68;
		data[926] = (byte) -37;
		data[927] = (byte) -64;
		data[928] = (byte) -106;
		data[929] = (byte) 103;
		data[930] = (byte) 64;
		data[931] = (byte) 84;
		data[932] = (byte) 35;
		data[933] = (byte) 42;
		data[934] = (byte) 62;
		data[935] = (byte) 4;
		data[936] = (byte) -75;
		data[937] = (byte) -115;
		data[938] = (byte) 25;
		data[939] = (byte) -77;
		data[940] = (byte) -74;
		data[941] = (byte) 100;
		data[942] = (byte) -64;
		data[943] = (byte) 105;
		data[944] = (byte) -8;
		data[945] = (byte) -56;
		data[946] = (byte) -20;
		data[947] = (byte) 48;
		data[948] = (byte) 105;
		data[949] = (byte) 56;
		data[950] = (byte) 27;
		data[951] = (byte) -67;
		data[952] = (byte) -65;
		data[953] = (byte) -5;
		data[954] = (byte) 111;
		data[955] = (byte) 48;
		data[956] = (byte) 87;
		data[957] = (byte) -84;
		data[958] = (byte) 62;
		data[959] = (byte) -126;
		data[960] = (byte) -123;
		data[961] = (byte) 67;
		data[962] = (byte) -43;
		data[963] = (byte) -101;
		data[964] = (byte) -56;
		data[965] = (byte) 125;
		data[966] = (byte) 54;
		data[967] = (byte) -102;
		data[968] = (byte) 76;
		data[969] = (byte) 82;
		data[970] = (byte) -7;
		data[971] = (byte) 34;
		data[972] = (byte) -18;
		data[973] = (byte) -69;
		data[974] = (byte) -10;
		data[975] = (byte) -46;
		data[976] = (byte) 35;
		data[977] = (byte) 59;
		data[978] = (byte) 21;
		data[979] = (byte) -6;
		data[980] = (byte) -127;
		data[981] = (byte) 43;
		data[982] = (byte) 86;
		data[983] = (byte) -59;
		data[984] = (byte) 122;
		data[985] = (byte) -123;
		data[986] = (byte) 18;
		data[987] = (byte) -45;
		data[988] = (byte) -115;
		data[989] = (byte) -68;
		data[990] = (byte) 110;
		data[991] = (byte) 59;
		data[992] = (byte) 56;
		data[993] = (byte) -52;
		data[994] = (byte) 93;
		data[995] = (byte) -56;
		data[996] = (byte) -3;
		data[997] = (byte) 103;
		data[998] = (byte) -35;
		data[999] = (byte) -8;
		data[1000] = (byte) -116;
		data[1001] = (byte) 125;
		data[1002] = (byte) -12;
		data[1003] = (byte) -38;
		data[1004] = (byte) 107;
		data[1005] = (byte) -105;
		data[1006] = (byte) 78;
		data[1007] = (byte) 35;
		data[1008] = (byte) -36;
		data[1009] = (byte) 91;
		data[1010] = (byte) 85;
		data[1011] = (byte) 31;
		data[1012] = (byte) -111;
		data[1013] = (byte) -100;
		data[1014] = (byte) 67;
		data[1015] = (byte) -101;
		data[1016] = (byte) 26;
		data[1017] = (byte) 26;
		data[1018] = (byte) 20;
		data[1019] = (byte) -21;
		data[1020] = (byte) -59;
		data[1021] = (byte) 70;
		data[1022] = (byte) 120;
		data[1023] = (byte) 108;
		data[1024] = (byte) 99;
		data[1025] = (byte) -58;
		data[1026] = (byte) 88;
		data[1027] = (byte) -90;
		data[1028] = (byte) -90;
		data[1029] = (byte) 118;
		data[1030] = (byte) 5;
		data[1031] = (byte) 109;
		data[1032] = (byte) -22;
		data[1033] = (byte) 125;
		data[1034] = (byte) -2;
		data[1035] = (byte) -45;
		data[1036] = (byte) 70;
		data[1037] = (byte) 33;
		data[1038] = (byte) -80;
		data[1039] = (byte) 73;
		data[1040] = (byte) 118;
		data[1041] = (byte) -59;
		data[1042] = (byte) 112;
		data[1043] = (byte) -51;
		data[1044] = (byte) 99;
		data[1045] = (byte) -26;
		data[1046] = (byte) -57;
		data[1047] = (byte) 14;
		data[1048] = (byte) -122;
		data[1049] = (byte) 44;
		data[1050] = (byte) -126;
		data[1051] = (byte) -75;
		data[1052] = (byte) 13;
		data[1053] = (byte) -31;
		data[1054] = (byte) -37;
		data[1055] = (byte) -57;
		data[1056] = (byte) -17;
		data[1057] = (byte) 118;
		data[1058] = (byte) 102;
		data[1059] = (byte) 50;
		data[1060] = (byte) -120;
		data[1061] = (byte) -2;
		data[1062] = (byte) 97;
		data[1063] = (byte) -43;
		data[1064] = (byte) -128;
		data[1065] = (byte) -33;
		data[1066] = (byte) -9;
		data[1067] = (byte) 46;
		data[1068] = (byte) 76;
		data[1069] = (byte) -91;
		data[1070] = (byte) -47;
		data[1071] = (byte) -119;
		data[1072] = (byte) 114;
		data[1073] = (byte) 2;
		data[1074] = (byte) 28;
		data[1075] = (byte) 46;
		data[1076] = (byte) -77;
		data[1077] = (byte) -75;
		data[1078] = (byte) -31;
		data[1079] = (byte) 44;
		data[1080] = (byte) -108;
		data[1081] = (byte) 34;
		data[1082] = (byte) 57;
	}
        
        /**
         * Only this constructor sets instance and creates the GameStage that paint, onDialogEnd
         * and the menus use; the MIDlet constructor does neither.
         */
        public GameCanvas() {
            super();
            this.setFullScreenMode(true);
            GameCanvas.instance = this;
            // 创建游戏数据
            game = new GameStage();
        }

        // 设置状态机
        public static void setState(byte newState) {        	
            // Zeroing sceneTimer here gives every screen a fresh frame count. backState keeps the
            // state being left, except when leaving 27 or 29, the equipment and item action
            // popups. For example, 26 to 29 stores 26, and 29 to 28 keeps that 26.
            sceneTimer = 0;

            if (state != 27 
            		&& state != 29) {
                backState = state;
            }
            
            state = newState;
            // Entering 23 (the menu tabs) or 2 (the main menu) puts every menu cursor back to its
            // first entry.
            if(newState == 23) {
                for(int w = 0;w<counters.length;w++) {//计数清零
                    counters[w] = 0;
                }
            }
            if(newState == 2) {
                for(int w = 0;w<counters.length;w++) {//计数清零
                    counters[w] = 0;
                }
            }
        }
        /**
         * Queues image 60 at the current scroll origin on layer 0, below every panel.
         */
        private void drawBackdrop() {
        	//画背景
        	Renderer.addImage(60, TileMap.scrollX, TileMap.scrollY,
		                20, (byte) 0, 0);
        }

        public void drawMainMenu(Graphics g) {
        	// Clearing endingFlag here means the next drawIntro shows the opening text.
        	endingFlag = false;
            // 填充背景
            fillBackground(g,0);
            
            // Identity table: roleIndex n shows label row n of image 63.
            byte[] labelRows = { 0, 1, 2, 3, 4, 5 };
            	
        	Renderer.addImage(60, TileMap.scrollX, TileMap.scrollY,
        			20, (byte) 0, 0);
			
            
            // The selector sits bottom-centred on the screen's bottom edge on layer 10, above the
            // layer-0 backdrop.
            drawMenuSelector(screenWidth / 2, screenHeight, labelRows[roleIndex], 10);

        }

        /**
         * Queues a menu button with its label and two animated arrows, all on one layer; anchor 3
         * is HCENTER | VCENTER. The arrows sit 48 px to each side and use four 12-px frames, the
         * right one two frames ahead. At frameCounter 5 the left shows frame 1 (source x 12) and
         * the right frame 3 (source x 36).
         */
        public void drawMenuSelector(int x, int y, int labelRow, int layer) {        	
            
        	// 绘制按钮
    		Renderer.addImage(61,
    				x, y, 33,
    				(byte) 0, layer);    
            // The label row of image 63 starts at labelRow * 13 and is 49x13, drawn bottom-centred
            // (anchor 33 = BOTTOM | HCENTER).
            Renderer.addSprite(63, 
                    x, y-10+5, 0, labelRow * 13, 
                    49, 13, 33, (byte) 0, layer);

            //左侧
            Renderer.addSprite(
                    64, x - 28 - 10 - 10, y - 17+5,
                    frameCounter % (4) * 12, 0, 12, 12, 3, (byte) 0, layer);
            //右侧
            Renderer.addSprite(
                    64, x + 28 + 10 + 10, y - 17+5,
                    (frameCounter + 2) % (4) * 12, 0, 12, 12, 3, (byte) 0, layer);

        }

        /**
         * Pause-menu version of the selector. Label rows 7 and 6 take the first two entries, and
         * rows 2 to 5 are shared with the main menu. x and y are the scroll offsets, so the button
         * lands 15 px above screen centre, on layer 1000 above the map.
         */
        private void drawPauseMenu(Graphics g, int x, int y) {
            byte[] labelRows = { 7, 6, 2, 3, 4, 5 };
            drawMenuSelector(x + screenWidth / 2, y + screenHeight / 2 - 15, labelRows[roleIndex], 1000);
        }

        // 背景填充 参数为填充颜色
        public void fillBackground(Graphics g, int color) {
            // 背景
            g.setColor(color);
            // Draws straight to the Graphics instead of the queue, so everything queued this frame
            // is painted over it when renderQueue runs.
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        //绘制感谢屏
        private void drawThanksScreen(){
            // Text rises 5 px per frame from the bottom; on frame 10 its first line is anchored at
            // y 270. Frames 1 to 30 draw, and the 31st call releases images and returns to the
            // menu.
            sceneTimer++;
            int y = screenHeight - sceneTimer * 5;
            if (y < -20) {
                y = -20;
            }
            // After 30 frames this releases all images, plays track 0 and returns to state 2.
            if (sceneTimer <= 30) {
                String[] endingText = {
                        "感谢使用！",
                        "游戏结束！"
                };
                for (int i = 0; i < endingText.length; i++) {
                    Renderer.addText((byte)4, endingText[i], screenWidth / 2, y + i * 20, 33, 0xffffff, 0);
                }
                return;
            }
            Renderer.releaseAllImages();
            midiPlayer.play(0);
            setState((byte)2);
        }

        // 绘制启动画面
        private void drawSplashImage(Graphics g,int index){        	

            // Images 65, 80, 22 and 60 belong to splash states -3, -2, -1 and 0. Any other index
            // leaves splash null.
            Image splash = null;
            switch(index){
                case -3:
                    splash = Renderer.getImage(65);
                    break;
                case -2:
                    splash = Renderer.getImage(80);
                    break;
                case -1:
                    splash = Renderer.getImage(22);
                    break;
                case 0:
                    splash = Renderer.getImage(60);
                    break;
                default:
                    break;
            }            
            
            // sceneTimer is raised before the test, so frames 1 to 19 show the picture centred on
            // white. The 20th frame sends '0' through keyPressed to move on.
            if (++sceneTimer < 20) {
                fillBackground(g,0xffffff);
                g.drawImage(splash, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                this.keyPressed('0');
            }
            
        }

        /**
         * Draws one frame. During startup it only decodes the next string and shows the startup
         * image. Afterwards it advances frameCounter, runs the screen for the current state and
         * flushes the Renderer queue; in state 10 it then draws the dialog box on top.
         */
        protected void paint(Graphics g) {
            // At most one stringTable entry is decoded per paint. With 20 entries and 32 startup
            // frames, every entry is decoded before startup ends if each of those frames paints.
            if (bufferIndex < 1) {
                // 每次解密1条
                if (decodeIndex < 20) {
                    stringTable[decodeIndex] = this.decodeString(stringTable[decodeIndex]);
                    decodeIndex++;
                }

                // Black fill and the centred startup image are drawn directly, since the queue is
                // not flushed before startup ends.
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                if (image != null) {
                    g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            }
            // 帧计数
            GameCanvas.frameCounter++;
            // Dialog 12 scrolls TileMap.scrollBase by 8 per frame and wraps at -1000, so one cycle
            // takes 125 frames.
            if (dialogId == 12) {
                TileMap.scrollBase -= 8;
                if (TileMap.scrollBase <= -1000) {
                    TileMap.scrollBase = 0;
                }
            }

            // 默认字体
            g.setFont(GameCanvas.font2);
            
            // Each case runs that state's screen for one frame. The panel states add
            // TileMap.scrollX and scrollY plus 32 and 56, so panels stay fixed on screen while the
            // map scrolls.
            switch(state){
                case -3:
                    drawSplashImage(g, -3);
                    break;
                case -2:
                    drawSplashImage(g, -2);
                    break;
                case -1:
                    drawSplashImage(g, -1);
                    break;
                case 0:
                	drawSplashImage(g, 0);
               	break;
                case 1:
					drawLoading(g);
				break;
                case 2: // 菜单状态
                    // The main menu rebuilds its context every frame: scroll reset, backState 2,
                    // stage 0, and selectedOption and active reset.
                    TileMap.setScroll(0, 0);
                	GameCanvas.backState = 2;
                    // 填充背景
                    fillBackground(g,0x000000);
                    drawMainMenu(g);
                    GameStage.stageId = 0;
                    active = true;
                    selectedOption = 0;
                    break;
                case 3:
                	GameCanvas.backState = 3;
                	// The pause menu is drawn over the current map view.
                	GameStage.mapView.render(g);
                	this.drawPauseMenu(g, TileMap.scrollX, TileMap.scrollY);
                	break;
                case 4: //设置状态
					this.fillBackground(g,0x000000);
					MainCanvas.instance.drawSettings(g);
				break;
                case 5:
					fillBackground(g,0x000000);
					MainCanvas.instance.drawHelpList(g);
				break;
                case 6:
					fillBackground(g,0x000000);
					MainCanvas.instance.drawCredits(g);
				break;
                case 7:
                	GameCanvas.backState = 7;
                	// Normal play: the stage updates, then paints.
                	game.update();
                    game.paint(g, true);
                    break;
                case 10:
                	// In dialog 12 neither the hero tick nor the scene drawing runs in this state.
                	if(dialogId != 12){                	
                		GameStage.player.update(); 
    					game.paint(g, true);
                    }
                break;
    			case 11:
                    // Paints the stage without updating it.
                    game.paint(g, false);
				break;
                case 14:
                    // The ray transition draws over the stage while the player keeps updating.
                    GameStage.player.update();
                    game.paint(g, false);
                    drawRays(g);
                break;
				case 15:
					this.drawBurst(g);
				break;
                case 16:
                	enterLoadState(g);
                break;
				case 18:
                    TileMap.setScroll(0, 0);
					this.fillBackground(g,0x000000);
					drawThanksScreen();
				break;
                case 19:
                	// Same play update as state 7, while updateTransition counts down to the
                	// burst.
                	game.update();
                    game.paint(g, true);
                    updateTransition();
                	break;
                case 20:
                	this.fillBackground(g,0x000000);
                	drawContinueDialog(g);
					break;
				case 21: // 结局
					this.fillBackground(g,0x000000);
					MainCanvas.instance.drawThanksPage(g);
                break;
				case 22:
                	drawIntro(g);
                break; 
                case 23:
                	GameStage.mapView.drawBackdrop(g);
                    GameStage.mapView.render(g);
                	// 绘制界面
                    drawMenuTabs(50
                    		+ TileMap.scrollX + 32, 40
                    		+ TileMap.scrollY + 56,100);
                break; 
                case 24: // 装备
                        drawAttributePanel(8 
                        		+ TileMap.scrollX + 32, 
                        		4 + TileMap.scrollY + 56,100);
                        sceneTransitioning = false;
                    break;
				case 25:
                    drawEquipPanel(23
                    		+ TileMap.scrollX + 32, 25
                    		+ TileMap.scrollY + 56, 100);
                break;
				case 26:
                	GameStage.mapView.drawBackdrop(g);
                    GameStage.mapView.render(g);
                	// 绘制界面
                    drawBag(23
                    		+ TileMap.scrollX + 32, 25
                    		+ TileMap.scrollY + 56,100);
                    
                    game.paintEffects(g);
				break;
                case 27:
                    drawEquipActions(58
                    		+ TileMap.scrollX + 32, 60
                    		+ TileMap.scrollY + 56,100);
                break;
				case 28:
                drawItemDetail(48
                		+ TileMap.scrollX - 15 + 32, 50
                		+ TileMap.scrollY + 56,100, itemType, itemLevel);
                break; 
				case 29:
                    drawItemActions(50
                    		+ TileMap.scrollX + 32, 40
                    		+ TileMap.scrollY + 56, 100);
                break;
                case 30:
                // States 30 and 31 share the save-slot panel.
                case 31:
                    drawSaveSlots(18
                    		+ TileMap.scrollX + 32, 35
                    		+ TileMap.scrollY + 56,100);
                    break;
				case 32:
                    // World map view.
                    drawMenu(0,0);
				break;
                case 33:
                	drawMusicPrompt(g);
                break;
                case 34:
                    paintLoading(g);
                break;
                case 35:
                    // The first task whose flag is not 1 is shown; if all are 1, game.lastFlagIndex
                    // keeps its previous value.
                    for (int index = 0; index < game.flags.length; index++) {
                        if (game.flags[index] != 1) {
                            game.lastFlagIndex = index;
                            break;
                        }
                    }
                    drawTaskPanel(18
                    		+ TileMap.scrollX + 32, 35
                    		+ TileMap.scrollY + 56, 100, game.lastFlagIndex);
                    break;
                case 36:
                    drawShortItemMenu(50
                    		+ TileMap.scrollX + 32, 40
                    		+ TileMap.scrollY + 56, 100);
                break;
                case 50: //暂停
 					this.fillBackground(g,0x000000);
					Renderer.addText((byte)4, "暂   停", TileMap.scrollX + screenWidth / 2, TileMap.scrollY + screenHeight / 2 - 10, 0x10 | 1, 0xffffff, 1);
					Renderer.addText((byte)4, "按任意键继续", TileMap.scrollX + screenWidth / 2, TileMap.scrollY + screenHeight / 2 + 20, 0x10 | 1, 0xffffff, 1);
				break;
                default:
                break;
            }
            // 渲染压入事件
            renderQueue(g);
            
            // The dialog box is drawn after the queue is flushed, so it covers every queued layer.
            if(state == 10) {
				drawDialogText(g, 0, 0);
        	}
        }


    public void drawContinueDialog(Graphics g) {
    	Renderer.drawStringDirect(g, "是否继续游戏", screenWidth / 2 + TileMap.scrollX, 50 + TileMap.scrollY, 17, 0xffffff);
        Renderer.drawStringDirect(g, "是", screenWidth / 2 + TileMap.scrollX, 80 + TileMap.scrollY, 17, 0xffffff);
        Renderer.drawStringDirect(g, "否", screenWidth / 2 + TileMap.scrollX, 100 + TileMap.scrollY, 17, 0xffffff);
        byte[][] cursors = new byte[][]{{0, 0, 10, 12}, {10, 0, 10, 12}};
        // sceneTimer 0 or 1 places the pointer on the first or second option, 20 px apart, and the
        // pointer alternates between two 10x12 frames every frame.
        Renderer.addImageRegion(71, 50 + TileMap.scrollX, 80 + 20 * sceneTimer + TileMap.scrollY, cursors[frameCounter % 2], 20, (byte)1, 10);
    }

	public void updateTransition(){
		// While this transition runs, a player in state 21 or 9 is stopped and held in state 21.
		if(GameStage.player.state == 21 || GameStage.player.state == 9){
			GameStage.player.moving = false;
			GameStage.player.setState((byte)21);
		}
		// sceneTimer starts at 0 on entering state 19, so state 15 follows exactly 20 frames later.
		if (++sceneTimer == 20) {
			setState((byte) (15));
        }
	}

    	private void enterLoadState(Graphics g) {
        // State 16 passes straight to play, and setState resets sceneTimer on the way.
        setState((byte)7);
	}

    public void drawIntro(Graphics graphics) {
        String text;
        fillBackground(graphics, 0);
        graphics.setColor(0xffffff);
        if (endingFlag)
            text = "到此，这段鲜为人知的故事就告一段落了。但这只是他们师徒四人西天取经的一段小小的插曲，取经之路危险重重，之后的路程他们将遇见不同的事、不同的妖怪，发生的故事也将更加有趣、精彩……";
        else {
            text = "自太古以来，人类眼见周遭世界，诸般奇异之事，电闪雷鸣，狂风暴雨，又有天灾人祸，伤亡无数，哀鸿遍野，决非人力所能为之。于是神仙之说，盛行于世.神州大地，因为当年锁妖塔崩毁，万千妖魔尽出，从此天下灾祸连连…….";
        }
        // Nine characters per line. Lines start near the bottom edge and move up 2 px per frame.
        Vector wrapped = this.wrapText(text, 9);
        // textBottom is the last line's top y plus 10, so scrolling ends once that line sits 10
        // px above the screen. With screenHeight 320 and 5 lines, textBottom = 400 - sceneTimer,
        // which is 200 frames at 2 px each.
        int textBottom = ((screenHeight - 20) - sceneTimer) + wrapped.size() * 20;
        if (textBottom > 0) {
            for (int i = 0; i < wrapped.size(); i++) {
                graphics.drawString((String) wrapped.elementAt(i), screenWidth / 2,
                        ((screenHeight - 10) - sceneTimer) + i * 20, 17);
            }
            sceneTimer += 2;
        } else {
            // Once the last line has left, sends the SOFT_LEFT code -6 through keyPressed to leave
            // the intro.
            keyPressed(-6);
        }
        // 30-px black bands at the top and bottom are drawn after the text, so lines are hidden
        // while they pass under them.
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, screenWidth, 30);
        graphics.fillRect(0, screenHeight - 30, screenWidth, 30);
    }

    private void drawLoading(Graphics graphics) {
        // Music stops on every loading frame.
        midiPlayer.stopPlayer();
        fillBackground(graphics, 0);
        switch (subState) {
            case 0:
                this.game.enterState(sceneTimer);
                // enterState sees steps 0 to 11. The step counter only advances at the end, so the
                // returns below skip both the bar and the increment.
                if (sceneTimer >= 11) {
                    MainCanvas.instance.restoreMusic();
                    // nextStage -2 comes from dialog 37, so loading ends by playing dialog 38.
                    if (this.game.nextStage == -2) {
                        setState((byte) 7);
                        this.game.openDialog(38);
                        return;
                    }
                    setState((byte) 14);
                    return;
                }
                break;
            case 1:
                // Step 3 releases all images, step 5 places the player and step 11 finishes.
                switch (sceneTimer) {
                    case 3:
                        Renderer.releaseAllImages();
                        break;
                    case 5:
                        // Places the player at the chosen zone's map point, shifted by 5 and -15,
                        // plus the 32 and 56 screen offsets that drawMenu uses.
                        this.game.player.posX = this.mapCoords[this.selectedZone][0] + 5 + 32;
                        this.game.player.posY = this.mapCoords[this.selectedZone][1] - 15 + 56;
                        this.game.player.stateTimer = 0;
                        break;
                    case 11:
                        this.midiPlayer.play(0);
                        // The world map (state 32) follows. subState goes back to 0, so the next
                        // load uses the stage branch.
                        this.setState((byte) 32);
                        this.game.player.state = 9;
                        this.subState = 0;
                        return;
                }
                break;
        }
        Renderer.addText((byte) 4, "加载中", screenWidth / 2 + TileMap.scrollX,
                screenHeight / 2 - 10 + TileMap.scrollY, 17, 0xffffff, 10);
        // loading bar frame, then the fill growing with the step counter
        Renderer.addSprite(117, TileMap.scrollX + 14 + 32, TileMap.scrollY + 194 + 56, 0, 0, 145, 21, 36, (byte) 0, 50);
        // The fill width is 133 * sceneTimer / 10: 0 at step 0, 66 at step 5 and the full 133 at step
        // 10.
        Renderer.addSprite(117, TileMap.scrollX + 20 + 32, TileMap.scrollY + 188 + 56, 0, 21, 133 * sceneTimer / 10, 9, 36, (byte) 0, 50);
        // Raised after the bar is queued, so the bar reflects the step that just ran.
        ++sceneTimer;
    }

    public void drawFrame(Graphics graphics, int x, int y) {
        // Queues image 16 anchored bottom-left (36) on layer 50.
        Renderer.addImage(16, x, y, 36, (byte) 0, 50);
    }

    public void drawNothing(int n, int n2, int n3, int n4) {
    }

    public void loadDialogs() {
        InputStream stream = openResource(this.getClass(), "dialog.dat");
        DataInputStream dataInputStream = new DataInputStream(stream);
        // Both tables are cleared first. If reading stops part-way, the exception is printed and
        // the tables keep the scenes read so far, with later rows null. If even the count fails,
        // both stay null.
        this.faceIds = null;
        this.dialogLines = null;
        try {
            // The file layout is a short scene count, then for each scene a byte line count read
            // through Renderer.toUnsigned, then for each line a face byte, a short byte length and
            // that many UTF-8 bytes. Scene numbers index this order directly.
            int sceneCount = dataInputStream.readShort();
            this.faceIds = new byte[sceneCount][];
            this.dialogLines = new String[sceneCount][];
            for (int i = 0; i < sceneCount; i++) {
                int count = Renderer.toUnsigned(dataInputStream.readByte());
                this.faceIds[i] = new byte[count];
                this.dialogLines[i] = new String[count];
                for (int j = 0; j < count; j++) {
                    this.faceIds[i][j] = dataInputStream.readByte();
                    byte[] bytes = new byte[dataInputStream.readShort()];
                    dataInputStream.readFully(bytes);
                    this.dialogLines[i][j] = new String(bytes, "UTF-8");
                }
            }
            dataInputStream.close();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    // Splits the text into chunks of at most maxChars characters
    public Vector wrapText(String text, int maxChars) {
        Vector chunks = new Vector();
        // Empty input gives an empty Vector. Splitting counts chars, not pixels; for example, 20
        // chars with maxChars = 9 give chunks of 9, 9 and 2.
        while (!text.equals("")) {
            if (text.length() > maxChars) {
                chunks.addElement(text.substring(0, maxChars));
                text = text.substring(maxChars);
                continue;
            }
            chunks.addElement(text);
            text = "";
        }
        return chunks;
    }

    /**
     * Draws a speaker's portrait and name tag directly. Face n uses cell n of the 40x38 portraits
     * in image 82 and of the 13x49 tags in image 139, so face 5 takes source x 160 and 52. Face 0
     * draws nothing, and faces 14 and 15 remap their cells as shown.
     */
    public void drawFace(Graphics graphics, int x, int y, int faceId) {
        if (faceId == 0) {
            return;
        }
        int faceCell = faceId;
        int labelCell = faceId;
        switch (faceId) {
            case 14: {
                faceCell = 3;
                labelCell = 15;
                break;
            }
            case 15: {
                faceCell = 14;
                labelCell = 14;
                break;
            }
        }
        Renderer.drawRegionDirect(graphics, 82, x + 16, y - 5, (faceCell - 1) * 40, 0, 40, 38, 36, 0);
        Renderer.drawRegionDirect(graphics, 139, x, y, (labelCell - 1) * 13, 0, 13, 49, 36, 0);
    }

    /**
     * Draws straight to the Graphics, with the bar centred at offsetX plus half the screen width.
     * The right cap is read from source x screenWidth - 6.
     */
    public void drawSlider(Graphics graphics, int scale, int offsetX, int y) {
        // The middle is scale * 22 px wide, with 6-px caps scale * 11 px either side of centre;
        // scale = 8 gives 176.
        Renderer.drawRegionDirect(graphics, 16, offsetX + screenWidth / 2, y, 6, 0, scale * 176 / 8, 54, 33, 0);
        Renderer.drawRegionDirect(graphics, 16, offsetX + screenWidth / 2 - scale * 176 / 16, y, 0, 0, 6, 54, 40, 0);
        Renderer.drawRegionDirect(graphics, 16, offsetX + screenWidth / 2 + scale * 176 / 16, y, screenWidth - 6, 0, 6, 54, 36, 0);
    }

    /**
     * Draws the dialog box straight onto the Graphics after the queue. It shows two wrapped lines
     * of the current entry. While textScrolling is true it instead shows three lines moving up
     * inside a clip until the next line is in place. The end of a scene is handed to onDialogEnd.
     */
    public void drawDialogText(Graphics graphics, int offsetX, int offsetY) {
        int line;
        if (dialogId == 12) {
            fillBackground(graphics, 0);
            // Two copies of the same 240x140 strip sit side by side and slide left one pixel per
            // frame, wrapping every 240 frames. At frameCounter 100 they start at scroll x 140 and
            // -100, so the screen stays covered.
            graphics.drawRegion(Renderer.getImage(3), 0, 55, 240, 140, 0,
                    TileMap.scrollX + screenWidth - frameCounter % screenWidth, offsetY + 30, 20);
            graphics.drawRegion(Renderer.getImage(3), 0, 55, 240, 140, 0,
                    TileMap.scrollX - frameCounter % screenWidth, offsetY + 30, 20);
        }
        if (dialogId == 38)
            fillBackground(graphics, 0);
        // With offsetY = 0, the 64-px box covers screenHeight - 64 to screenHeight.
        this.drawBorderedRect(offsetX, offsetY + screenHeight, 240, 64, 8971775, 11923967, 0, 10037772, 0, graphics);
        // faceIds and dialogLines must already be loaded, and dialogId and dialogIndex must fall
        // within them.
        byte faceId = this.faceIds[dialogId][dialogIndex];
        this.drawFace(graphics, offsetX + 6, offsetY + screenHeight - 7, faceId);
        // blinking "more" indicator
        Renderer.drawRegionDirect(graphics, 17, offsetX + screenWidth - 5, offsetY + screenHeight, frameCounter / 2 % 2 == 0 ? 14 : 0, 0, 14, 12, 40, 0);
        graphics.setColor(0xffffff);
        graphics.setFont(font);
        // Eight characters per dialog line.
        Vector lines = this.wrapText(this.dialogLines[dialogId][dialogIndex], 8);
        int size = lines.size();
        if (this.textScrolling) {
            // scrolling to the next line
            graphics.setClip(offsetX, offsetY + screenHeight - 47, screenWidth, 40);
            // Three lines are drawn so the incoming line shows while the text moves up 5 px per
            // frame. The clip limits them to the 40-px text area.
            for (int i = lineIndex; i < lineIndex + 2 + 1; ++i) {
                if (i > size - 1) continue;
                String text = (String) lines.elementAt(i);
                graphics.drawString(text, offsetX + 50 + (faceId == 0 ? -20 : 0) + 14,
                        offsetY + screenHeight - 46 + (i - lineIndex) * 20 - sceneTimer * 5, 20);
            }
            // This is checked before any scrolling. With no next line, the last entry of the dialog
            // ends it through onDialogEnd, and any other entry jumps straight to the next entry
            // without scrolling.
            if (dialogIndex >= this.dialogLines[dialogId].length - 1) {
                if (lineIndex + 1 > size - 1) {
                    this.onDialogEnd();
                    this.textScrolling = false;
                    return;
                }
            } else if (lineIndex + 1 >= size) {
                ++dialogIndex;
                lineIndex = 0;
                sceneTimer = 0;
                this.textScrolling = false;
                return;
            }
            // From sceneTimer 0 the offsets run 0, 5, 10 and 15. When it reaches 4, which is 20 px
            // or one line height, the scroll ends.
            ++sceneTimer;
            if (sceneTimer < 4) {
                return;
            }
            this.textScrolling = false;
            if (dialogIndex >= this.dialogLines[dialogId].length - 1) {
                if (lineIndex + 1 > size - 1) {
                    this.onDialogEnd();
                    this.textScrolling = false;
                    sceneTimer = 0;
                    return;
                }
                // The final entry still has lines left, so the view moves down one line.
                ++lineIndex;
            } else if (lineIndex + 1 >= size) {
                ++dialogIndex;
                lineIndex = 0;
                sceneTimer = 0;
                this.textScrolling = false;
                return;
            } else {
                ++lineIndex;
            }
            this.textScrolling = false;
            return;
        }
        // Without scrolling, lines lineIndex and lineIndex + 1 are drawn 20 px apart, 64 px from
        // the left edge, or 44 px when there is no face. Missing lines are skipped.
        line = lineIndex;
        while (line < lineIndex + 2) {
            if (line > size - 1) {
                ++line;
                continue;
            }
            String text = (String) lines.elementAt(line);
            graphics.drawString(text, offsetX + 50 + (faceId == 0 ? -20 : 0) + 14,
                    offsetY + screenHeight - 46 + (line - lineIndex) * 20, 20);
            ++line;
        }
    }

    /**
     * bottom is the bottom edge, and the box extends height px upward. The outlines are drawn
     * first and the fill last.
     */
    public void drawBorderedRect(int x, int bottom, int width, int height, int middleColor, int innerColor, int outerColor, int fillColor, int n9, Graphics graphics) {
        // Each outline steps in by one pixel from the last, and the fill starts two pixels in from
        // the left and top.
        graphics.setColor(outerColor);
        graphics.drawRect(x, bottom - height, width, height);
        graphics.setColor(outerColor);
        graphics.drawRect(x + 1, bottom - height, width - 2, height);
        graphics.setColor(middleColor);
        graphics.drawRect(x + 1, bottom + 1 - height, width - 2, height - 2);
        graphics.setColor(middleColor);
        graphics.drawRect(x + 2, bottom + 1 - height, width - 4, height - 2);
        graphics.setColor(innerColor);
        graphics.drawRect(x + 2, bottom + 2 - height, width - 4, height - 4);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, bottom + 2 - height, width - 2, height - 4);
    }

    //对话结束时处理
    public void onDialogEnd() {
        // game.flags uses 0 for open and 1 for done. Most cases close one event and open the
        // next; for example, dialog 13 closes 2 and opens 3.
        switch (dialogId) {
            case 0: {
                // Scene 0 starts the burst wipe and returns before the common tail, so busy is not
                // cleared and play is not resumed here.
                this.setState((byte) 15);
                // nextStage -1 makes drawBurst continue with the subState 1 loading branch.
                this.game.savedStage = this.game.stageId;
                this.game.nextStage = -1;
                // Scene 0 also restarts scriptTimer at -10 and records the stage it left in
                // savedStage.
                this.game.scriptTimer = -10;
                for (int i = 0; i < this.game.flags.length; i++) {
                    if (this.game.flags[i] == 0) {
                        this.game.lastFlagIndex = i;
                        break;
                    }
                }
                return;
            }
            case 2: {
                // Scene 2 starts the scripted sequence. Scenes 3 and 4 stop it, and scene 4 also
                // reopens event 1.
                this.game.scriptActive = true;
                break;
            }
            case 3:
            case 4: {
                this.game.scriptActive = false;
                if (dialogId == 4)
                    this.game.flags[1] = 0;
                break;
            }
            case 5: {
                this.game.bossDefeated = true;
                break;
            }
            case 6: {
                // Scene 6 stops the script, unlocks zone 2 on the world map, closes event 1, opens
                // event 2 and sets nextStage to -1.
                this.game.scriptActive = false;
                this.unlockFlags[2] = 1;
                this.game.flags[1] = 1;
                this.game.flags[2] = 0;
                this.game.nextStage = -1;
                break;
            }
            case 12: {
                // Scene 12 opens the first event and goes to the loading state instead of play,
                // returning before the common tail.
                this.setState((byte) 1);
                this.game.flags[0] = 0;
                for (int i = 0; i < this.game.flags.length; i++) {
                    if (this.game.flags[i] == 0) {
                        this.game.lastFlagIndex = i;
                        break;
                    }
                }
                return;
            }

            case 13: {
                this.game.flags[2] = 1;
                this.game.flags[3] = 0;
                break;
            }
            case 14: {
                this.game.flags[3] = 1;
                this.game.flags[4] = 0;
                break;
            }
            case 16: {
                this.unlockFlags[7] = 1;
                this.game.flags[4] = 1;
                this.game.flags[5] = 0;
                break;
            }
            case 17: {
                // Scenes 17, 25, 28 and 38 each restart scriptTimer at -10, set scriptStep to 3,
                // 4, 5 and 6 in turn, and switch scriptActive on.
                this.game.scriptTimer = -10;
                this.game.scriptStep = 3;
                this.game.scriptActive = true;
                break;
            }
            case 18:{
                this.game.flags[5] = 1;
                this.game.flags[6] = 0;
                this.game.scriptActive = false;
                break;
            }
            case 19: {
                this.game.flags[6] = 1;
                this.game.flags[7] = 0;
                this.unlockFlags[8] = 1;
                // Scenes 19 and 23 raise PlayerSprite.maxCycle to 1 and then 2, and saves keep
                // this value.
                PlayerSprite.maxCycle = 1;
                break;
            }
            case 20: {
                this.game.flags[7] = 1;
                this.game.flags[8] = 0;
                break;
            }
            case 22: {
                this.game.flags[8] = 1;
                this.game.flags[9] = 0;
                break;
            }
            case 23: {
                this.game.flags[9] = 1;
                this.game.flags[10] = 0;
                PlayerSprite.maxCycle = 2;
                break;
            }
            case 24: {
                this.game.flags[10] = 1;
                this.game.flags[11] = 0;
                this.unlockFlags[5] = 1;
                break;
            }
            case 25: {
                // Scene 25 also sets TileMap.shakeTimer to 6.
                TileMap.shakeTimer = 6;
                this.game.scriptTimer = -10;
                this.game.scriptStep = 4;
                this.game.scriptActive = true;
                break;
            }
            case 27: {
                this.game.flags[11] = 1;
                this.game.flags[12] = 0;
                break;
            }
            case 28:{
                this.game.flags[12] = 1;
                this.game.scriptTimer = -10;
                this.game.scriptStep = 5;
                this.game.scriptActive = true;
                break;
            }
            case 31:{
                // Scene 31 opens event 13 and unlocks zone 9; event 12 was already closed by scene
                // 28.
                this.game.flags[13] = 0;
                this.unlockFlags[9] = 1;
                this.game.scriptActive = false;
                break;
            }
            case 33: {
                this.game.flags[13] = 1;
                this.game.flags[14] = 0;
                this.unlockFlags[4] = 1;
                break;
            }
            case 34: {
                this.game.flags[14] = 1;
                this.game.flags[15] = 0;
                break;
            }
            case 35: {
                this.game.flags[15] = 1;
                this.game.flags[16] = 0;
                break;
            }
            case 37: {
                // drawLoading reads -2 back to start dialog 38, and drawBurst reads it to return to
                // map 0.
                this.setState((byte) 15);
                this.game.nextStage = -2;
                return;
            }
            case 38: {
                // Scene 38 sets nextStage back to 0, closes event 16, and puts the player in state
                // 50 at (100, 168).
                this.game.nextStage = 0;
                this.game.flags[16] = 1;
                this.game.scriptTimer = -10;
                this.game.scriptStep = 6;
                this.game.scriptActive = true;
                this.game.player.setState((byte) 50);
                this.game.player.posX = 100;
                this.game.player.posY = 168;
                break;
            }
        }
        // Scenes 0, 12 and 37 return before this point. Scenes without a case only run these
        // lines. If no event is 0, lastFlagIndex keeps its value.
        busy = false;
        this.setState((byte) 7);
        // continue with the first event that is still open
        for (int i = 0; i < this.game.flags.length; i++) {
            if (this.game.flags[i] == 0) {
                this.game.lastFlagIndex = i;
                break;
            }
        }
    }

    private void drawBurst(Graphics graphics) {
        if (this.counts[0] < this.maxCount) {
            int col;
            int row;
            // Each cell gets a filled square in colour 0 on layer 500, centred in the cell and
            // growing 2 px a side per frame up to the 30-px cell. For a row with count 4, the
            // squares are 8 px wide and start 4 px up and left of each cell centre.
            for (row = 0; row < this.rows; ++row) {
                col = 0;
                while (col < this.cols) {
                    Renderer.addRect((byte) 1, TileMap.scrollX + this.cellSize / 2 + col * this.cellSize - (this.counts[row] > this.cellSize / 2 ? this.cellSize / 2 : this.counts[row]),
                            TileMap.scrollY + this.cellSize / 2 + row * this.cellSize - (this.counts[row] > this.cellSize / 2 ? this.cellSize / 2 : this.counts[row]),
                            this.counts[row] * 2 > this.cellSize ? this.cellSize : this.counts[row] * 2,
                            this.counts[row] * 2 > this.cellSize ? this.cellSize : this.counts[row] * 2, true, 20, 0, 500);
                    ++col;
                }
            }
        } else {
            // Once the wipe is complete, every row counter is reset for the next run and the
            // scroll returns to the origin.
            for (int i = 0; i < this.rows; ++i) {
                this.counts[i] = 0;
            }
            TileMap.setScroll(0, 0);
            // Zero hp takes precedence over any nextStage. nextStage -2 returns to map 0, -1 hands
            // over to the subState 1 branch of drawLoading, and any other value becomes the
            // current map.
            if (game.player.hp <= 0) {
                Renderer.releaseAllImages();
                setState((byte) 20);
                pendingChoice = -1;
            } else if (this.game.nextStage == -2) {
                this.setState((byte) 1);
                this.game.stageId = 0;
                MainCanvas.instance.restoreMusic();
            } else if (this.game.nextStage == -1) {
                this.subState = 1;
                this.setState((byte) 1);
                return;
            } else {
                this.setState((byte) 1);
                this.game.stageId = (this.game.nextStage);
            }
        }
        // Growth happens after drawing, so row 0 is drawn from count 0 upward, and each later row
        // follows one frame behind the row above it.
        ++sceneTimer;
        this.counts[0]++;
        // each row starts growing once the row before it has passed rowSpacing
        int row = 0;
        while (row < this.counts.length - 1) {
            if (this.counts[row] > this.rowSpacing) {
                this.counts[row + 1]++;
            }
            ++row;
        }
    }

    private void drawRays(Graphics graphics) {
        // Each of the four arcs starts at a multiple of 90 degrees and sweeps (10 - sceneTimer) * 9
        // degrees. That is 90 at sceneTimer 0, a full circle, and 9 at sceneTimer 9.
        if (sceneTimer < 10) {
            // Four filled arcs on a 500-px circle centred on the screen, on layer 3000 above every
            // panel. At sceneTimer 5 each arc sweeps 45 degrees, covering half the circle in all.
            for(int quadrant = 0; quadrant<4; ++quadrant){
                Renderer.addRoundRect((byte) 2, TileMap.scrollX - 250 + screenWidth/2, TileMap.scrollY - 250 + screenHeight/2, 500, 500, quadrant*90, (10 - sceneTimer)*9,
                        true, 20, 0, 3000);
            }
        } else {
            // After ten frames play resumes and active is cleared.
            this.setState((byte) 7);
            active = false;
        }
        ++sceneTimer;
    }

    /**
     * In play (state 7) key releases go to the player's keyReleased. On the world map (state 32)
     * they go to the player's keyPressed instead. Other states ignore releases.
     */
    public void keyReleased(int keyCode) {
        if (state == 7) {
            game.player.keyReleased(keyCode);
        } else if (state == 32) {
            game.player.keyPressed(keyCode);
        }
    }

    /**
     * Queues the 177x47 top-left region of image 16, anchored top-left, on layer 100.
     */
    public void drawFrame(Graphics g, int x, int y, int width, int height) {
        Renderer.addSprite(16, x, y, 0, 0, 177, 47, 20, (byte) 0, 100);
    }

    /**
     * Draws the queue in layer order, then empties it by setting effectCount to 0, so each frame
     * starts with an empty queue.
     */
    private void renderQueue(Graphics g) {
        sortQueue();
        for (int i = 0; i < Renderer.effectCount; ++i) {
            Renderer.drawEffect(g, Renderer.effectOrder[i]);
        }
        Renderer.effectCount = 0;
    }

    // Insertion sort of the draw queue by draw order
    private void sortQueue() {
        // Sorts effectOrder, the draw indices, by effectDepth ascending, so lower layers draw
        // first. The strict < keeps equal layers in queue order: depths 10, 5, 5 become the
        // second, third, then first entry.
        int insert = 0;
        int entry = 0;
        for (int j = 1; j < Renderer.effectCount; ++j) {
            if (Renderer.effectDepth[Renderer.effectOrder[j]] < Renderer.effectDepth[Renderer.effectOrder[j - 1]]) {
                entry = Renderer.effectOrder[j];
                insert = j - 1;
                do {
                    Renderer.effectOrder[insert + 1] = Renderer.effectOrder[insert];
                } while (--insert >= 0 && Renderer.effectDepth[entry] < Renderer.effectDepth[Renderer.effectOrder[insert]]);
                Renderer.effectOrder[insert + 1] = entry;
            }
        }
    }

    /**
     * On becoming visible again, music is only stopped, not restarted, and state is not changed
     * here.
     */
    public void showNotify() {
        if (state > 0) {
            midiPlayer.stopPlayer();
        }
    }

    /**
     * The first hide while bufferIndex is 1 only moves it to 2 and returns. Later hides stop
     * music, remember the state once while hidden is false, and switch to state 50, the pause
     * screen.
     */
    public void hideNotify() {
        if (bufferIndex == 1) {
            ++bufferIndex;
            return;
        }
        if (state > 0) {
            midiPlayer.stopPlayer();
        }
        if (!hidden) {
            defaultState = state;
        }
        hidden = true;
        state = 50;
    }

    public void loadItemData() {
        try {
            // Layout is a short record count, then for each record: one skipped byte, four strings
            // each prefixed by a short length in UTF-8, then eleven shorts. itemNames and
            // itemStats need at least that many rows.
            DataInputStream dis = new DataInputStream(openResource("".getClass(), "/item.dat"));
            // Records go to rows 0 onward, so a file with more than 60 records runs past the
            // arrays. Any exception ends loading quietly and keeps the rows read so far.
            short size = dis.readShort();
            for (int i = 0; i < size; ++i) {
                dis.readByte();
                for (int j = 0; j < 4; ++j) {
                    byte[] bytes = new byte[dis.readShort()];
                    dis.readFully(bytes);
                    String str = new String(bytes, "UTF-8");
                    itemNames[i][j] = str;
                }
                itemStats[i][4] = dis.readShort();
                itemStats[i][5] = dis.readShort();
                itemStats[i][6] = dis.readShort();
                itemStats[i][7] = dis.readShort();
                itemStats[i][8] = dis.readShort();
                itemStats[i][9] = dis.readShort();
                itemStats[i][10] = dis.readShort();
                // The ninth and tenth shorts of a record are stored crosswise, into columns 12 and
                // 11.
                itemStats[i][12] = dis.readShort();
                itemStats[i][11] = dis.readShort();
                itemStats[i][13] = dis.readShort();
                itemStats[i][14] = dis.readShort();
            }
            dis.close();
            return;
        } catch (Exception ex) {
        }
    }

    /**
     * Queues a framed panel. A fill inset 4 px goes on the layer below, with four corner pieces of
     * image 72 (transforms 0 to 3) and four 1-px lines along each edge kept 13 px clear of the
     * corners. Corners start 2 px outside the box, the right ones at x + width - 19 for their
     * 21-px width.
     */
    public static void drawPanel(int x, int y, int width, int height, int layer, int bgColor) {
        Renderer.addRect((byte) 1, x + 4, y + 4, width - 8, height - 8, true, 20, bgColor, layer - 1);
        Renderer.addImage(72, x - 2, y - 2, 20, (byte) 0, layer);
        Renderer.addImage(72, x + width + 2 - 21, y - 2, 20, (byte) 1, layer);
        Renderer.addImage(72, x - 2, y + height + 2, 36, (byte) 2, layer);
        Renderer.addImage(72, x + width + 2 - 21, y + height + 2, 36, (byte) 3, layer);
        Renderer.addLine((byte) 3, x + 13, y, x + width - 13, y, 20, 0, layer);
        Renderer.addLine((byte) 3, x + 13, y + 1, x + width - 13, y + 1, 20, 16768256, layer);
        Renderer.addLine((byte) 3, x + 13, y + 2, x + width - 13, y + 2, 20, 12807680, layer);
        Renderer.addLine((byte) 3, x + 13, y + 3, x + width - 13, y + 3, 20, 0, layer);
        Renderer.addLine((byte) 3, x + width - 4, y + 13, x + width - 4, y + height - 13, 20, 0, layer);
        Renderer.addLine((byte) 3, x + 1 + width - 4, y + 13, x + 1 + width - 4, y + height - 13, 20, 16768256, layer);
        Renderer.addLine((byte) 3, x + 2 + width - 4, y + 13, x + 2 + width - 4, y + height - 13, 20, 12807680, layer);
        Renderer.addLine((byte) 3, x + 3 + width - 4, y + 13, x + 3 + width - 4, y + height - 13, 20, 0, layer);
        Renderer.addLine((byte) 3, x, y + 13, x, y + height - 13, 20, 0, layer);
        Renderer.addLine((byte) 3, x + 1, y + 13, x + 1, y + height - 13, 20, 16768256, layer);
        Renderer.addLine((byte) 3, x + 2, y + 13, x + 2, y + height - 13, 20, 12807680, layer);
        Renderer.addLine((byte) 3, x + 3, y + 13, x + 3, y + height - 13, 20, 0, layer);
        Renderer.addLine((byte) 3, x + 13, y + height - 4, x + width - 13, y + height - 4, 20, 0, layer);
        Renderer.addLine((byte) 3, x + 13, y + height - 3, x + width - 13, y + height - 3, 20, 12807680, layer);
        Renderer.addLine((byte) 3, x + 13, y + height - 2, x + width - 13, y + height - 2, 20, 16768256, layer);
        Renderer.addLine((byte) 3, x + 13, y + height - 1, x + width - 13, y + height - 1, 20, 0, layer);
    }


    /**
     * Queues a filled rounded box whose colour depends on isActive, with the text centred across
     * it. Active text sits one pixel lower.
     */
    public static void drawLabelButton(int x, int y, int width, int height, int layer, boolean isActive, String text, int textColor) {
        if (isActive) {
            Renderer.addRoundRect((byte) 0, x, y, width, height, 4, 4, true, 20, 6639095, layer);
        } else {
            Renderer.addRoundRect((byte) 0, x, y, width, height, 4, 4, true, 20, 9027195, layer);
        }
        Renderer.addText((byte) 4, text, x + width / 2 + 1, isActive ? y + 2 : y + 1, 17, textColor, layer);
    }


    /**
     * Queues a 160x200 panel listing level, hp, mp, attack range, defence, magic power, magic
     * defence and experience, each in a 20-px row.
     */
    public void drawAttributePanel(int x, int y, int layer) {
        String[] labels = {"等级", "生命", "魔法", "攻击", "防御", "魔攻", "魔防", "经验"};
        drawPanel(x, y, 160, 200, layer, 14609617);
        Renderer.addText((byte) 4, "属    性", x + 40 + 45 + 1, y + 8 + 1, 17, 0, layer);
        for (int i = 0; i < labels.length; ++i) {
            Renderer.addText((byte) 4, labels[i], x + 45 + 1, y + 30 + i * 20 + 1, 17, 0, layer);
        }

        String[] values = {"100", "100", "100", "100", "100", "500", "120", "99999/99999"};
        // recalcStats runs on every frame before the player's values are read, so the panel
        // includes current equipment bonuses. Every default string is overwritten.
        recalcStats();
        values[0] = intToString(game.player.level);
        values[1] = new StringBuffer().append(intToString(game.player.hp)).append("/").append(intToString(game.player.maxHp)).toString();
        values[2] = new StringBuffer().append(intToString(game.player.mp)).append("/").append(intToString(game.player.maxMp)).toString();
        values[3] = new StringBuffer().append(intToString(game.player.attackMin)).append("-").append(intToString(game.player.attackMax)).toString();
        values[4] = intToString(game.player.defense);
        values[5] = intToString(game.player.magicPower);
        values[6] = intToString(game.player.magicDefense);
        values[7] = new StringBuffer().append(intToString(game.player.exp)).append("/").append(intToString(game.player.expToNext)).toString();
        for (int i = 0; i < values.length; ++i) {
            Renderer.addText((byte) 4, values[i], x + 7 + 50 + 45 + 1, y + 30 + i * 20 + 1, 17, 0, layer);
        }
    }


    /**
     * Five tab labels 22 px apart. The one at counters[0] is drawn one pixel lower in the
     * highlight colour.
     */
    public void drawMenuTabs(int x, int y, int layer) {
        drawPanel(x, y, 60, 135, layer, 14609617);
        String[] labels = {"属性", "装备", "物品", "任务", "存档"};
        for (int i = 0; i < labels.length; ++i) {
            Renderer.addText((byte) 4, labels[i], x + 20 + 11, counters[0] == i ? y + 15 + i * 22 + 2 : y + 15 + i * 22 + 1, 17, counters[0] == i ? 8193783 : 0, layer);
        }
    }

    public static final String intToString(int number) {
        return new Integer(number).toString();
    }


    /**
     * An active slot is an outlined box with a fill on the layer below and two lines along its
     * bottom and right edges. An inactive slot is a plain filled box. The icon goes one layer
     * above, centred.
     */
    public void drawSlot(int x, int y, int width, int height, int layer, boolean isActive, int iconIndex, boolean showIcon) {
        if (isActive) {
            Renderer.addRoundRect((byte) 0, x, y, width, height, 4, 4, false, 20, 6571331, layer);
            Renderer.addRect((byte) 1, x + 2, y + 2, width - 4, height - 4, true, 20, 10057590, layer - 1);
            Renderer.addLine((byte) 3, x + 2, y + height - 2, x + width - 2, y + height - 2, 20, 8220026, layer);
            Renderer.addLine((byte) 3, x + width - 2, y + 2, x + width - 2, y + height - 2, 20, 8220026, layer);
        } else {
            Renderer.addRoundRect((byte) 0, x, y, width, height, 4, 4, true, 20, 12032632, layer);
        }
        if (showIcon) {
            drawItemIcon(iconIndex, x + width / 2, y + height / 2, layer + 1);
        }
    }

    /**
     * Ids below 50 come from image 56 and ids from 50 on from image 57, ten 20-px cells per row.
     * Id 23 reads from (60, 40) of image 56 and id 53 from (60, 0) of image 57. Anchor 3 centres
     * the icon on x, y.
     */
    public static void drawItemIcon(int value, int x, int y, int layer) {
        if (value < 50) {
            Renderer.addSprite(56, x, y, value % 10 * 20, (value / 10) * 20, 20, 20, 3, (byte) 0, layer);
        } else {
            value -= 50;
            Renderer.addSprite(57, x, y, value % 10 * 20, (value / 10) * 20, 20, 20, 3, (byte) 0, layer);
        }
    }


    public void drawEquipPanel(int x, int y, int layer) {
        drawPanel(x, y, 130, 160, layer, 14609617);
        Renderer.addText((byte) 4, "装    备", x + 25 + 40 + 1, y + 8 + 2, 17, 0, layer);
        Renderer.addRoundRect((byte) 0, x + 35, y + 35, 80, 110, 4, 4, true, 20, 6639095, layer - 1);
        // One row per equipment slot, 23 px apart. Empty slots get no icon and an empty name, and
        // the cursor slot counters[2] is highlighted.
        for (int i = 0; i < equipment.length; ++i) {
            drawSlot(x + 10, y + 35 + 23 * i, 20, 20, layer + 1, counters[2] == i, equipment[i][1], equipment[i][0] != 0);
            Renderer.addText((byte) 4, equipment[i][0] == 0 ? "" : itemNames[equipment[i][1]][0], x + 35 + 40 + 1, y + 35 + 23 * i + 2, 17, colorPalette[equipment[i][2]], layer);
        }
    }


    public void drawTaskPanel(int x, int y, int layer, int taskIdx) {
        drawPanel(x, y, 130, 160, layer, 14609617);
        String text = null;
        if (game.flags[taskIdx] == -1) {
            text = "现在没有任务";
        } else if (game.flags[taskIdx] == 0) {
            text = game.taskTexts[taskIdx];
        } else if (game.flags[taskIdx] == 1) {
            text = "现在没有任务";
        }
        // Six characters per line, in 20-px rows.
        Vector lines = wrapText(text, 6);
        for (int i = 0; i < lines.size(); ++i) {
            drawText(layer, false, x + 6, y + 10 + i * 20, (String) lines.elementAt(i), 16777215);
        }
    }


    public void drawEquipActions(int x, int y, int layer) {
        drawPanel(x, y, 60, 80, layer, 14609617);
        String[] labels = {"查看", "卸下", "取消"};
        for (int i = 0; i < labels.length; ++i) {
            Renderer.addText((byte) 4, labels[i], x + 20 + 11, counters[4] == i ? y + 10 + i * 22 + 2 : y + 10 + i * 22 + 1, 17, counters[4] == i ? 8193783 : 0, layer);
        }
    }

    /**
     * The text is anchored top-left one layer above the box, one pixel lower when active.
     */
    public void drawTextBox(int x, int y, int width, int height, int layer, boolean isActive, int textX, int textY, String text, int textColor) {
        if (isActive) {
            Renderer.addRoundRect((byte) 0, x, y, width, height, 4, 4, false, 20, 6571331, layer);
        } else {
            Renderer.addRoundRect((byte) 0, x, y, width, height, 4, 4, true, 20, 12032632, layer);
        }
        Renderer.addText((byte) 4, text, textX, isActive ? textY + 2 : textY + 1, 20, 0, layer + 1);
    }

    public void drawText(int layer, boolean isActive, int x, int y, String text, int color) {
        // Queues the text in colour 0, anchored top-left one layer up, one pixel lower when
        // isActive is true.
        Renderer.addText((byte) 4, text, x, isActive ? y + 1 : y, 20, 0, layer + 1);
    }

    public void drawCenteredText(int layer, boolean isActive, int x, int y, String text, int color) {
        // Same as drawText but anchored top-centre (17).
        Renderer.addText((byte) 4, text, x, isActive ? y + 1 : y, 17, 0, layer + 1);
    }

    /**
     * Shows the name in the variant's colour, then description lines from columns 1 to 3 of
     * itemNames. Variant 0 shows one line, variant 1 two and variant 2 three.
     */
    public void drawItemDetail(int x, int y, int layer, int itemId, int variant) {
        drawPanel(x, y, 140, 140, layer, 10057590);
        drawCenteredText(layer, false, x + 70, y + 5, itemNames[itemId][0], colorPalette[variant]);
        drawText(layer, false, x + 6, y + 30, itemNames[itemId][1], 16777215);
        if (variant == 1) {
            drawText(layer, false, x + 6, y + 30 + 20, itemNames[itemId][2], 16777215);
        }
        if (variant == 2) {
            drawText(layer, false, x + 6, y + 30 + 20, itemNames[itemId][2], 16777215);
            drawText(layer, false, x + 6, y + 30 + 40, itemNames[itemId][3], 16777215);
        }
    }


    public void drawBag(int x, int y, int layer) {
        drawPanel(x, y, 130, 170, layer, 14609617);
        Renderer.addText((byte) 4, "背    包", x + 25 + 40 + 1, y + 9, 17, 0, layer);
        // 20 slots in rows of five, 22 px apart. Slot 7 sits at column 2, row 1, which is 44 px
        // right of and 22 px below the first slot. Counts are drawn with 6-px digits from image
        // 68.
        for (int i = 0; i < itemTable.length; ++i) {
            drawSlot(x + 11 + i % 5 * 22, y + 38 + i / 5 * 22, 20, 20, layer, counters[3] == i, itemTable[i][1], itemTable[i][0] > 0);
            if (itemTable[i][0] > 0) {
                drawNumber((byte) 68, itemTable[i][0], x + 11 + i % 5 * 22 + 1, y + 38 + i / 5 * 22 + 1, 6, 20, layer + 1);
            }
        }

        // An empty bag shows no name box. Otherwise the cursor item's name is shown in its variant
        // colour.
        if (itemTable[0][0] < 1) {
            return;
        }
        int i = counters[3];
        byte itemId = itemTable[i][1];
        Renderer.addText((byte) 4, itemNames[itemId][0], x + 4 + 61 + 1, y + 150 - 3, 17, colorPalette[itemTable[i][2]], layer);
        Renderer.addRoundRect((byte) 0, x + 4, y + 150 - 14, 122, 30, 4, 4, true, 20, 6639095, layer - 1);
    }


    public void drawItemActions(int x, int y, int layer) {
        drawPanel(x, y, 60, 125, layer, 14609617);
        String[] labels = {"查看", "使用", "分解", "丢弃", "取消"};
        for (int i = 0; i < labels.length; ++i) {
            Renderer.addText((byte) 4, labels[i], x + 10 + 20 + 1, counters[5] == i ? y + 10 + i * 22 + 2 : y + 10 + i * 22 + 1, 17, counters[5] == i ? 8193783 : 0, layer);
        }
    }

    public void drawShortItemMenu(int x, int y, int layer) {
        drawPanel(x, y, 60, 90, layer, 14609617);
        String[] labels = {"查看", "丢弃", "取消"};
        for (int i = 0; i < labels.length; ++i) {
            Renderer.addText((byte) 4, labels[i], x + 10 + 20 + 1, counters[7] == i ? y + 40 + i * 22 + 2 : y + 40 + i * 22 + 1, 17, counters[7] == i ? 8193783 : 0, layer);
        }
    }

    public void unequipItem() {
        // Only the occupied flag is cleared, once the item has a place in the bag. The id and
        // colour in [1] and [2] are still read below.
        byte count = countFilled(itemTable);
        // A bag row with the same id and variant takes the item by raising its count.
        for (int i = 0; i < count; ++i) {
            if (itemTable[i][0] > 0 && itemTable[i][1] == equipment[counters[2]][1] && itemTable[i][2] == equipment[counters[2]][2]) {
                equipment[counters[2]][0] = 0;
                ++itemTable[i][0];
                return;
            }
        }

        // Without a free slot the item stays equipped.
        if (count == itemTable.length) {
            return;
        }
        equipment[counters[2]][0] = 0;
        itemTable[count][1] = equipment[counters[2]][1];
        itemTable[count][2] = equipment[counters[2]][2];
        itemTable[count][0] = 1;
    }


    public void decomposeItem(int idx) {
        // Only ids below 50 can be broken down here.
        if (itemTable[idx][1] < 50) {
            game.addEffect(0, 0, (byte) 13, 0, itemTable[counters[3]][1], 2);
            // Category is id / 10, read before the row can shift. Category 2 (ids 20 to 29)
            // stacks item 50, and every other category stacks item 51.
            int category = itemTable[idx][1] / 10;
            removeItem(idx, itemTable);
            // count is taken after the removal, so the material either stacks onto a matching row
            // or goes into the next free one.
            byte count = countFilled(itemTable);
            if (category == 2) {
                stackItem(count, itemTable, (byte) 50, (byte) 0);
            } else {
                stackItem(count, itemTable, (byte) 51, (byte) 0);
            }
        }
    }

	public void useItem(int slot) {
		// Ids above 49 are consumables: 50 raises permAtk and any other raises permDef.
		// Ids 0 to 49 are equipment in slot id / 10, e.g. 23 goes to slot 2.
		if (itemTable[slot][1] > 49) {
			if (itemTable[slot][1] == 50) {
				permAtk++;
			} else {
				permDef++;
			}
			removeItem(slot, itemTable);
			return;
		}
		int equipSlot = itemTable[slot][1] / 10;
		if (equipment[equipSlot][0] == 0) {
			setEntry(equipSlot, equipment, itemTable[slot][1], itemTable[slot][2]);
			removeItem(slot, itemTable);
		} else {
			// swap: the previously equipped item goes back into the bag
			byte oldItemId = equipment[equipSlot][1];
			byte oldVariant = equipment[equipSlot][2];
			setEntry(equipSlot, equipment, itemTable[slot][1], itemTable[slot][2]);
			removeItem(slot, itemTable);
			// The old item is stacked after the used one is removed, so the freed row can take it.
			stackItem(countFilled(itemTable), itemTable, oldItemId, oldVariant);
		}
	}

	/**
	 * Scans only up to the first empty row, which relies on the bag staying packed.
	 */
	public boolean containsItem(int itemId) {
		for (int j = 0; j < itemTable.length; j++) {
			if (itemTable[j][0] < 1)
				return false;
			if (itemTable[j][1] == itemId)
				return true;
		}

		return false;
	}

	/**
	 * Returns the first row holding itemId, or -1 once an empty row or the end of the table is
	 * reached.
	 */
	public int indexOfItem(int itemId) {
		for (int j = 0; j < itemTable.length; j++) {
			if (itemTable[j][0] < 1)
				return -1;
			if (itemTable[j][1] == itemId)
				return j;
		}

		return -1;
	}

	/**
	 * Raises the count by one rather than setting it, so on an empty row it becomes 1.
	 */
	public static void setEntry(int row, byte[][] items, byte itemId,
			byte variant) {
		items[row][0]++;
		items[row][1] = itemId;
		items[row][2] = variant;
	}

	/**
	 * Merges into a filled row among the first freeRow that has the same id and variant;
	 * otherwise writes at row freeRow. With no free row (freeRow is the table's length) the item
	 * drops at the player's feet.
	 */
	public void stackItem(int freeRow, byte[][] items, byte itemId, byte variant) {
        for (int j = 0; j < freeRow && items[j][1] != 51; j++) {
        }
        
        boolean stacked = false;
        for (int j = 0; j < freeRow; j++) {
            if (items[j][1] == itemId && items[j][2] == variant && items[j][0] > 0) {
                items[j][0]++;
                stacked = true;
                break;
            }
        }
        
        if (stacked) return;
        // freeRow equal to the table length means the table is full. The item is then dropped 15
        // px right of and 5 px below the player's position.
        if (freeRow == items.length) {
            game.addDrop(GameStage.player.posX + 15, GameStage.player.posY + 5, itemId, variant);
            return;
        }
        
        items[freeRow][0]++;
        items[freeRow][1] = itemId;
        items[freeRow][2] = variant;
    }

	/**
	 * Takes one unit from row itemIndex. A row with more than one unit only loses a count; a last
	 * unit is removed by shifting the rows after it up. With 3 rows filled, removing row 1 copies
	 * row 2 into 1 and the empty row 3 into 2, so the bag stays packed.
	 */
	public static void removeItem(int itemIndex, byte[][] items) {
        byte filledSlots = countFilled(items);
        
        if (filledSlots < 1) return;
        if (itemIndex == 0 && filledSlots == 1) {
        	items[itemIndex][0]--; return;
        }
        if (items[itemIndex][0] > 1) {
        	items[itemIndex][0]--; return;
        }
        
        // A full table has no empty row to pull up, so rows shift up through row 18 and the count
        // of row 19, the last of 20 rows, is cleared.
        if (filledSlots == items.length) {
           
            for (int i = itemIndex; i < filledSlots - 1; i++) {
                items[i][0] = items[i + 1][0];
                items[i][1] = items[i + 1][1];
                items[i][2] = items[i + 1][2];
            }
    
            items[19][0] = 0;
            return;
        }
        
        for (int i = itemIndex; i < filledSlots; i++) {
            items[i][0] = items[i + 1][0];
            items[i][1] = items[i + 1][1];
            items[i][2] = items[i + 1][2];
        }
    }

	/**
	 * Counts filled rows from the front and stops at the first empty one.
	 */
	public static byte countFilled(byte[][] items) {
		byte count = 0;
		for (int j = 0; j < items.length && items[j][0] >= 1; j++) {
			count++;
		}

		return count;
	}

	/**
	 * Digits are split off least significant first and drawn most significant first, one
	 * digitWidth apart, each from source x digit * digitWidth; 105 is drawn as 1, 0, 5. The
	 * do-while draws a single 0 for zero, and ten slots fit any positive int.
	 */
	public static void drawNumber(byte imageId, int number, int x, int y,
			int digitWidth, int anchor, int layer) {
		int digitHeight = 19;
		int spacing = digitWidth;

		int digitCount = 0;
		int[] digits = new int[10];

		do {
			digits[digitCount] = number % 10;
			number /= 10;
			digitCount++;
		} while (number > 0);

		for (int i = 0; i < digitCount; i++) {
			Renderer.addSprite(imageId, x + i * spacing, y,
					digits[digitCount - 1 - i] * digitWidth, 0, digitWidth,
					digitHeight, anchor, (byte) 0, layer);
		}

	}

	public void recalcStats() {
		bonusAttackMin = 0;
		bonusAttackMax = 0;
		bonusAttack = 0;
		bonusDef = 0;
		bonusMagicPower = 0;
		bonusDefense = 0;
		bonusDefenseExtra = 0;
		bonusMagicDefense = 0;
		bonusMagicDefenseExtra = 0;
		bonusMaxHp = 0;
		bonusMaxMp = 0;

		// Only occupied rows count, and the slot comes from the item id (id / 10), not the row.
		// Slots 0, 3 and 4 add defence, slot 1 magic defence and slot 2 attack. Variant 1 adds one
		// further stat and variant 2 adds two.
		for (int i = 0; i < equipment.length; i++) {
			if (equipment[i][0] >= 1) {
				byte itemId = equipment[i][1];
				int equipSlot = itemId / 10;
				byte variant = equipment[i][2];

				switch (equipSlot) {
				case 0:
					bonusDefense += itemStats[itemId][9];
					switch (variant) {
					case 1:
						bonusDefenseExtra += itemStats[itemId][10];
						break;

					case 2:
						bonusDefenseExtra += itemStats[itemId][10];
						bonusMagicPower += itemStats[itemId][8];
						break;
					}
					break;

				case 1:
					bonusMagicDefense += itemStats[itemId][11];
					switch (variant) {
					case 1:
						bonusMagicDefenseExtra += itemStats[itemId][12];
						break;

					case 2:
						bonusMagicDefenseExtra += itemStats[itemId][12];
						bonusMaxMp += itemStats[itemId][14];
						break;
					}
					break;

				case 2:
					bonusAttackMin += itemStats[itemId][4];
					bonusAttackMax += itemStats[itemId][5];
					switch (variant) {
					case 1:
						bonusAttack += itemStats[itemId][6];
						break;

					case 2:
						bonusAttack += itemStats[itemId][6];
						bonusDef += itemStats[itemId][7];
						break;
					}
					break;

				case 3:
					bonusDefense += itemStats[itemId][9];
					switch (variant) {
					case 1:
						bonusDefenseExtra += itemStats[itemId][10];
						break;

					case 2:
						bonusDefenseExtra += itemStats[itemId][10];
						bonusMaxHp += itemStats[itemId][13];
						break;
					}
					break;

				case 4:
					bonusDefense += itemStats[itemId][9];

					switch (variant) {
					case 1:
						bonusDefenseExtra += itemStats[itemId][10];
					    break;
				
					case 2:
						bonusDefenseExtra += itemStats[itemId][10];
						bonusMaxHp += itemStats[itemId][13];
						break;
					}
					break;
				}
			}
		}
		GameStage.player.luck = bonusAttack;
		// Runs after player.luck is set and before the += lines below, which add onto the values
		// it leaves.
		GameStage.player.setLevel(GameStage.player.level);
		GameStage.player.maxHp += bonusMaxHp;
		GameStage.player.maxMp += bonusMaxMp;
		// attackMin and attackMax are rebuilt from strength. Defence, magic power and magic
		// defence are added onto what setLevel left.
		GameStage.player.attackMin = GameStage.player.strength + bonusAttackMin + bonusAttack + permAtk;
		GameStage.player.attackMax = GameStage.player.strength + bonusAttackMax + bonusAttack + permAtk;
		GameStage.player.defense += bonusDefense + bonusDefenseExtra + permDef;
		GameStage.player.magicPower += bonusMagicPower;
		GameStage.player.magicDefense += bonusMagicDefense + bonusMagicDefenseExtra;
		// hp is clamped when equipment changes leave it above maxHp.
		if (GameStage.player.hp > GameStage.player.maxHp) {
			GameStage.player.hp = GameStage.player.maxHp;
		}
	}

	/**
	 * Opens or creates the store named kbz. A failure is only printed, and recordStore keeps its
	 * previous value.
	 */
	private void openStore() {
		try {
			recordStore = RecordStore.openRecordStore("kbz", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one save as a single record: the seven-byte header, taskDone, flags and unlockFlags,
	 * then level, permAtk and permDef, the 20 bag rows and five equipment rows, and finally stage
	 * id, pendingChoice, bossDefeated and maxCycle. loadRecord reads them back in exactly this
	 * order, so both must change together.
	 */
	public void saveRecord(int slot) {
		openStore();
		calendar = Calendar.getInstance();
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(stream);
			// slot header: year, month, day, hour, minute, second, level
			saveSlots[slot][0] = (byte) (calendar.get(Calendar.YEAR) % 100);
			saveSlots[slot][1] = (byte) (calendar.get(Calendar.MONTH) + 1);
			saveSlots[slot][2] = (byte) calendar.get(Calendar.DATE);
			saveSlots[slot][3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
			saveSlots[slot][4] = (byte) calendar.get(Calendar.MINUTE);
			saveSlots[slot][5] = (byte) calendar.get(Calendar.SECOND);
			saveSlots[slot][6] = (byte) GameStage.player.level;

			dos.write(saveSlots[slot]);
			dos.write(game.taskDone);
			dos.write(game.flags);
			dos.write(unlockFlags);

			dos.writeInt(GameStage.player.level);
			dos.writeInt(permAtk);
			dos.writeInt(permDef);

			dos.write(itemTable[0]);
			dos.write(itemTable[1]);
			dos.write(itemTable[2]);
			dos.write(itemTable[3]);
			dos.write(itemTable[4]);
			dos.write(itemTable[5]);
			dos.write(itemTable[6]);
			dos.write(itemTable[7]);
			dos.write(itemTable[8]);
			dos.write(itemTable[9]);

			dos.write(itemTable[10]);
			dos.write(itemTable[11]);
			dos.write(itemTable[12]);
			dos.write(itemTable[13]);
			dos.write(itemTable[14]);
			dos.write(itemTable[15]);
			dos.write(itemTable[16]);
			dos.write(itemTable[17]);
			dos.write(itemTable[18]);
			dos.write(itemTable[19]);

			for (int i = 0; i < equipment.length; i++) {
				dos.write(equipment[i]);
			}

			dos.writeByte(GameStage.stageId);

			dos.writeInt(pendingChoice);
			
			dos.writeBoolean(GameStage.bossDefeated);    
            dos.writeByte(PlayerSprite.maxCycle);
			
			byte[] record = stream.toByteArray();
			stream.close();
			dos.close();

			try {
				// Slot s is record s + 1. If setRecord throws, four copies are added instead, the
				// same count that loadRecord's first-run path creates. Other exceptions end with a
				// printed trace.
				recordStore.setRecord(slot + 1, record, 0, record.length);
			} catch (Exception e) {
				recordStore.addRecord(record, 0, record.length);
				recordStore.addRecord(record, 0, record.length);
				recordStore.addRecord(record, 0, record.length);
				recordStore.addRecord(record, 0, record.length);
			}
			recordStore.closeRecordStore();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * With refresh false only the header is read; paintLoading uses this to fill the four slot
	 * headers. With refresh true the whole save is applied to the game.
	 */
	public boolean loadRecord(int slot, boolean refresh) {
		openStore();
		try {
			// A store with no records gets four five-byte placeholders and a fresh game. A later
			// read of a placeholder fills header bytes 0 to 4 and leaves bytes 5 and 6 as they
			// were. Starting from the static -1 values, the slot therefore still shows as empty.
			if (recordStore.getNumRecords() < 1) {
				byte[] placeholder = { 0, 1, 2, 3, 4 };
				recordStore.addRecord(placeholder, 0, placeholder.length);
				recordStore.addRecord(placeholder, 0, placeholder.length);
				recordStore.addRecord(placeholder, 0, placeholder.length);
				recordStore.addRecord(placeholder, 0, placeholder.length);
				resetGame();
				recordStore.closeRecordStore();
				return true;
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(recordStore
					.getRecord(slot + 1));
			DataInputStream dis = new DataInputStream(stream);
			dis.read(saveSlots[slot]);

			if (refresh) {
				// A level byte of -1 marks an empty slot, which starts a new game instead of
				// loading.
				if (saveSlots[slot][6] == -1) {
					resetGame();
					stream.close();
					dis.close();
					recordStore.closeRecordStore();
					return true;
				}

				dis.read(game.taskDone);
				
				dis.read(game.flags);

				dis.read(unlockFlags);

				GameStage.player.level = dis.readInt();
				permAtk = dis.readInt();
				permDef = dis.readInt();

				dis.read(itemTable[0]);
				dis.read(itemTable[1]);
				dis.read(itemTable[2]);
				dis.read(itemTable[3]);
				dis.read(itemTable[4]);
				dis.read(itemTable[5]);
				dis.read(itemTable[6]);
				dis.read(itemTable[7]);
				dis.read(itemTable[8]);
				dis.read(itemTable[9]);
				dis.read(itemTable[10]);
				dis.read(itemTable[11]);
				dis.read(itemTable[12]);
				dis.read(itemTable[13]);
				dis.read(itemTable[14]);
				dis.read(itemTable[15]);
				dis.read(itemTable[16]);
				dis.read(itemTable[17]);
				dis.read(itemTable[18]);
				dis.read(itemTable[19]);

				for (int i = 0; i < equipment.length; i++) {
					dis.read(equipment[i]);
				}

				GameStage.stageId = dis.readByte();

				pendingChoice = dis.readInt();

				// lastFlagIndex becomes the first stage whose state is not 1; if every stage is 1
				// it keeps its old value. scriptStep below follows the same rule, using the
				// first zero slot.
				for (int i = 0; i < game.flags.length; i++) {
					if (game.flags[i] != 1) {
						game.lastFlagIndex = i;
						break;
					}
				    
				}
				
				for (int i = 0; i < game.taskDone.length; i++) {
					if (game.taskDone[i] == 0) {
						game.scriptStep = i;
						break;
					}
				    
				}
				GameStage.bossDefeated = dis.readBoolean();
				PlayerSprite.maxCycle = dis.readByte();
				
			}
			stream.close();
			dis.close();
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A short or unreadable record still closes the store.
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
			return false;
		}
	}
	
	public void drawSaveSlots(int x, int y, int layer) {
        drawPanel(x, y, 160, 170, layer, 0xddba76);
        Renderer.addText((byte)4, "游戏存档", x + 25 + 5+40+1, y + 8, 17, 0, layer);
        String[] menus = {"存档1","存档2","存档3","存档4"};
        for (int i = 0; i < menus.length; i++)  Renderer.addText((byte)4, menus[i], x+10+20+1, counters[6] == i ? y+40+i*22+2 :y+40+i*22+1, 17, counters[6] == i ? 0x7D06F7 : 0, layer);
       // The right column describes the cursor slot counters[6]: its time and level when the level
       // byte is not -1, otherwise 空 alone. A year byte below 10 gets a leading 0, so 5 shows as
       // 05.
       String[] info = {"存档于",(saveSlots[counters[6]][0] < 10 ? "0" : "") + saveSlots[counters[6]][0] + "年" + saveSlots[counters[6]][1] + "月",saveSlots[counters[6]][2] + "日" + saveSlots[counters[6]][3] + "时",saveSlots[counters[6]][4] + "分" + saveSlots[counters[6]][5] + "秒","等级" + saveSlots[counters[6]][6]};
       if ( !(saveSlots[counters[6]][6] == -1)) for (int i = 0; i < info.length; i++) drawSlotText(x+60, y + 43 + 20*i, info[i], layer+2);
       else  drawSlotText(x+60, y + 43 + 20, "空", layer+2);
 }
/**
 * White text anchored top-left, one pixel down and one layer above the given layer.
 */
public void drawSlotText(int x, int y, String text, int layer) {
        Renderer.addText((byte) 4, text, x, y + 1, 20, 0xffffff, layer+1);
 }
/**
 * Draws the world map each frame. It stops the player's movement, resets scroll, and queues
 * backdrop image 3 on layer 0 and map image 62 at (32, 56) on layer 10. It then finds the zone
 * under the player, shows its name in a button at the bottom, and moves and draws the player.
 */
public void drawMenu(int x, int y) {
	 GameStage.player.moving = false;
     TileMap.setScroll(0,0);
     
     Renderer.addImage(3,0,0,20, (byte) 0,0);
     Renderer.addImage(62, x + 32, y + 56, 20, (byte) 0, 10);
     // Stays -1 when no unlocked zone is under the player.
     selectedZone = -1;
     for (int i = 0; i < mapCoords.length; i++) {
        // The hit test uses a 10-pixel band at the hero's feet. Only entries with unlockFlags[i] == 1
        // count, and the last match wins.
        if (Renderer.overlaps(GameStage.player.posX, GameStage.player.posY + 10, GameStage.player.width, 10, mapCoords[i][0]+32,mapCoords[i][1]+56, zoneHighlightSrc[i][2], zoneHighlightSrc[i][3]) && unlockFlags[i] == 1) {
         selectedZone = (byte) i;
        }
     }
     if (selectedZone > -1) {
    	 // zoneHighlightSrc rows hold source x, source y, width and height; the highlight is drawn with
    	 // its bottom edge at the entry's y.
    	 Renderer.addSprite(101, mapCoords[selectedZone][0]+32, (mapCoords[selectedZone][1] - zoneHighlightSrc[selectedZone][3]) + 56, zoneHighlightSrc[selectedZone][0], zoneHighlightSrc[selectedZone][1], zoneHighlightSrc[selectedZone][2], zoneHighlightSrc[selectedZone][3], 20, (byte) 0, 10);
     }
     if (selectedZone > -1) {
	    	 drawLabelButton(TileMap.scrollX + 32 , TileMap.scrollY+screenHeight-30  - 56+12, screenWidth - 64, 30, 200, true, zoneNames[selectedZone], 0xffffff);
	 } else {
	    	 drawLabelButton(TileMap.scrollX + 32 , TileMap.scrollY+screenHeight-30 - 56+12, screenWidth - 64, 30, 200, true, "", 0xffffff);
	 }
     GameStage.player.updateMovement();
     GameStage.player.draw();
}
/**
 * Queues a rounded frame as six round rectangles anchored bottom-left (36). The outlines sit on
 * layers around the given one, and the fill goes two layers below it.
 */
public void drawFrame(int x, int y, int width, int height, int middleColor, int innerColor, int outerColor, int fillColor, int layer) {
     Renderer.addRoundRect((byte) 0, x, y, width, height,  5,5, false, 36, outerColor, layer);
     Renderer.addRoundRect((byte) 0, x+1, y, width-2, height,  5,5, false, 36, outerColor, layer-1);
	 Renderer.addRoundRect((byte) 0, x+1, y-1, width-2, height-2, 5,5, false, 36, middleColor, layer+1);
	 Renderer.addRoundRect((byte) 0, x+2, y-1, width-4, height-2, 5,5, false, 36, middleColor, layer+1);
     Renderer.addRoundRect((byte) 0, x+2, y-2, width-4, height-4, 5,5, false, 36, innerColor, layer+2);
     Renderer.addRoundRect((byte) 0, x+2, y-2, width-2, height-4, 5,5, true, 36, fillColor, layer-2);
}
/**
 * The question is centred; 是 sits 10 px from the bottom-left corner and 否 10 px from the
 * bottom-right.
 */
public void drawMusicPrompt(Graphics g) {
        fillBackground(g, 0);
        Renderer.addText((byte)4, "是否开启音乐", screenWidth >>> 1, screenHeight >>> 1, 33, 0xffffff, 50);
        Renderer.addText((byte)4, "是",10,screenHeight-15,33, 0xffffff, 50);
        Renderer.addText((byte)4, "否",screenWidth-10,screenHeight-15,33, 0xffffff, 50);
 }

    /**
     * Startup loading screen of state 34. sceneTimer is raised before the switch, so each step
     * runs on the frame of its number, and the bar is queued with the previous value.
     */
    public void paintLoading(Graphics g) {
        fillBackground(g, 0);
        Renderer.addText((byte)4, "加载中", screenWidth / 2, screenHeight / 2 - 10, 17, 0xffffff, 10);
        Renderer.addSprite(117, TileMap.scrollX + 14 + 32, TileMap.scrollY + 194 + 56, 0, 0, 145, 21,
                36, (byte)0, 50);
        Renderer.addSprite(117, TileMap.scrollX + 20 + 32, TileMap.scrollY + 188 + 56, 0, 21, sceneTimer * 133 / 10, 9,
                36, (byte)0, 50);
        sceneTimer++;
        // each frame of the loading screen performs one step of initialization
        switch (sceneTimer) {
            case 4:
                // The player is created here, at step 4, and the title music only starts at step
                // 10.
                midiPlayer = new MidiPlayer();
                break;
            case 5:
                loadDialogs();
                break;
            case 6:
                Renderer.getImage(63);
                break;
            case 8:
                // Refreshes the four slot headers only, without applying a save.
                loadRecord(1, false);
                loadRecord(2, false);
                loadRecord(3, false);
                loadRecord(0, false);
                break;
            case 10:
                // setState resets sceneTimer. The title music starts only when musicOn is set.
                setState((byte)2);
                if (musicOn) {
                    midiPlayer.play(0);
                }
                break;
            default:
                break;
        }
    }

    public void resetGame() {
        GameStage.stageId = 1;
        this.pendingChoice = 0;
        GameStage.bossDefeated = false;
        this.permAtk = 0;
        this.permDef = 0;
        GameStage.player.exp = 0;
        // Zones 0 and 1 stay unlocked, and every other zone locks again.
        for (int i = 2; i < this.unlockFlags.length; ++i) {
            this.unlockFlags[i] = 0;
        }

        for (int i = 0; i < this.game.taskDone.length; ++i) {
            this.game.taskDone[i] = 0;
        }

        for (int i = 0; i < this.game.flags.length; ++i) {
            // -1 leaves every event unopened, which drawTaskPanel shows as no task.
            this.game.flags[i] = -1;
        }

        GameStage.stageId = 0;
        this.game.nextStage = 0;
        GameStage.player.level = 1;
        PlayerSprite.maxCycle = 0;
        // Default equipment: only slot 2 is occupied, holding item 20 in variant 2.
        equipment = new byte[][]{
                {0, 0, 0, 0},
                {0, 10, 1, 0},
                {1, 20, 2, 0},
                {0, 30, 3, 0},
                {0, 40, 0, 0}
        };
        // The bag starts with one item 0. Rows 1 to 6 name ids 50 to 55 with count 0, so they
        // count as empty, and the next item written there replaces them.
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
        // Rebuilds the player's stats for level 1.
        GameStage.player.setLevel(GameStage.player.level);
        // scriptStep becomes the first task not yet done
        for (int i = 0; i < this.game.taskDone.length; ++i) {
            if (this.game.taskDone[i] == 0) {
                this.game.scriptStep = i;
                break;
            }
        }
    }

    /**
     * Type 0 is use, 1 discard and 2 decompose. For use, ids 50 and 51 report the permanent attack
     * and defence gain, and other ids report equipping. Any other type leaves the message null.
     */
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

        // Shown as a full-width 20-px label 20 px above screen centre on layer 200.
        this.drawLabelButton(TileMap.scrollX,
                TileMap.scrollY + GameCanvas.screenHeight / 2 - 20,
                GameCanvas.screenWidth, 20,
                200, true, msg, 16777215);
    }

    // RC4 key schedule
    private void initRc4(byte[] key) {
        // RC4 key schedule over byteBuffer, repeating the key when it is shorter than 256 bytes.
        // Signed key bytes give the same result as unsigned ones because & 255 reduces the sum
        // modulo 256. Both indices restart at 0.
        for (int i = 0; i < 256; ++i) {
            this.byteBuffer[i] = (byte)i;
        }

        int j = 0;
        for (int i = 0; i < 256; ++i) {
            j = j + this.byteBuffer[i] + key[i % key.length] & 255;
            byte temp = this.byteBuffer[i];
            this.byteBuffer[i] = this.byteBuffer[j];
            this.byteBuffer[j] = temp;
        }

        this.rc4I = 0;
        this.rc4J = 0;
    }

    /**
     * Folds the string's bytes, in the platform encoding, from last to first: start at 147, then
     * for each byte multiply by 147 and XOR the byte. For "A" (65): 147 * 147 = 21609, and 21609 ^
     * 65 = 21544. Overflow wraps as int arithmetic.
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

    /**
     * Current time in milliseconds, or 0 before startup ends.
     */
    public static long timeIfEnabled() {
        return bufferIndex >= 1 ? System.currentTimeMillis() : 0L;
    }

    public static InputStream openResource(Class c, String name) {
        // Returns null until startup ends. With a class, the name resolves as getResourceAsStream
        // does for that class. With null, a leading slash is added and the name resolves from the
        // root.
        if (bufferIndex >= 1) {
            if (c != null) {
                return c.getResourceAsStream(name);
            } else {
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }

                return "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    /**
     * Maps each char c at position i to (c - 1) ^ i, since - binds tighter than ^. For example
     * "bc" becomes "ac".
     */
    private String decodeString(String in) {
        char[] out = new char[in.length()];
        in.getChars(0, in.length(), out, 0);
        int k = 0;

        for (int i = 0; i < out.length; ++i) {
            out[i] = (char)(out[i] - 1 ^ k++);
        }

        return new String(out);
    }

    // RC4 keystream applied to len bytes
    private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        // RC4 output step: for each byte, two permutation entries are swapped and the input is
        // XORed with the entry they select. The indices are stored back, so consecutive calls
        // continue one keystream.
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
        // Sets the five chain words to the SHA-1 starting values, with E taking its value from the
        // later assignment. It also clears the bit count and buffer length and allocates new
        // buffers. finishDigest drops the buffers, so this must run before each new digest.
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

    /**
     * Writes the int most significant byte first.
     */
    private static void putIntBigEndian(byte[] out, int off, int value) {
        out[off] = (byte)(value >>> 24);
        out[off + 1] = (byte)(value >>> 16);
        out[off + 2] = (byte)(value >>> 8);
        out[off + 3] = (byte)value;
    }

    /**
     * SHA-1 compression of one 64-byte block at off. It expands 16 big-endian words to 80 and runs
     * four 20-step rounds, each with its own mixing function and constant. It then adds the result
     * to the chain words and counts 512 more bits.
     */
    private void processBlock(byte[] block, int off) {
        int[] w = this.indexBuffer;

        for (int t = 0; t < 16; ++t) {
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
        this.messageBits += 512L;
    }

    /**
     * Pads with 0x80, then zeros, then the 64-bit bit length in the last eight bytes. With 60
     * bytes buffered, the marker goes at 60, bytes 61 to 63 are zeroed and processed, and a second
     * block holds zeros and the length. msgBits is taken first, so the extra block does not change
     * the length written.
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
            // The buffers are dropped, so a later call skips padding and writes the same chain
            // words again.
            this.blockBuffer = null;
            this.indexBuffer = null;
        }

        putIntBigEndian(out, off, this.hashWordA);
        putIntBigEndian(out, off + 4, this.hashWordB);
        putIntBigEndian(out, off + 8, this.hashWordC);
        putIntBigEndian(out, off + 12, this.hashWordD);
        putIntBigEndian(out, off + 16, this.hashWordE);
    }

    /**
     * Returns the 20-byte result as a new array.
     */
    private final byte[] digest() {
        byte[] r = new byte[20];
        this.finishDigest(r, 0);
        return r;
    }

    private final void updateDigest(byte[] in, int inOff, int inLen) {
        // First tops up a partly filled block, then processes whole 64-byte blocks straight from
        // the input, then keeps the rest. With 7 bytes buffered, a 16-byte key does not fill the
        // block, so it is copied to bytes 7 to 22 and bufferLen becomes 23.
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
        // Null when nothing is current or startup has not ended; otherwise the MIDlet's current
        // Displayable.
        return Display.getDisplay(midlet).getCurrent() == null ? null : (bufferIndex < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    /**
     * Called once by run after the startup frames; reaching 1 enables paint's game screens and the
     * resource helpers.
     */
    private void enableRun() {
        ++bufferIndex;
    }

    /**
     * Reads four bytes as one int, most significant first, masking each so a signed byte does not
     * spread its sign.
     */
    private static int readIntBigEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16
                | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    // Layout: version byte, 7 salt bytes, then RC4-encrypted body ending in a 20-byte digest
    private byte[] decryptResource(byte[] key, byte[] input) {
        // Needs at least 36 bytes (8 header, 8 for length and marker, 20 for the digest) and the
        // expected version byte.
        int len = input.length;
        if (len >= 36 && input[0] == this.formatVersion) {
            // The RC4 key is the 20-byte digest of the seven salt bytes followed by the caller's
            // key.
            this.initSha1();
            this.updateDigest(input, 1, 7);
            this.updateDigest(key, 0, key.length);
            this.initRc4(this.digest());
            byte[] buf = new byte[len - 8];
            // Everything after the 8-byte header is decrypted into buf, which is len - 8 bytes
            // long.
            this.rc4Crypt(input, 8, buf, 0, len - 8);
            // The check digest covers the 8 header bytes and all of buf except its last 20 bytes,
            // which must equal it. For the 1083-byte table, buf holds 1075 bytes; 1055 are hashed,
            // and bytes 1055 to 1074 are compared.
            this.initSha1();
            this.updateDigest(input, 0, 8);
            this.updateDigest(buf, 0, len - 28);
            byte[] sum = this.digest();

            for (int i = 0; i < 20; ++i) {
                if (sum[i] != buf[len - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            // buf starts with the payload length and a marker that must be -1. The result array
            // has that length and receives the len - 36 bytes after them.
            int originalLength = readIntBigEndian(buf, 0);
            int marker = readIntBigEndian(buf, 4);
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

    private byte[] decryptData() {
        try {
            // The 16-byte key joins the first eight bytes of two decoded strings. Any exception,
            // including a failed check, gives null.
            byte[] key = new byte[16];
            System.arraycopy(this.decodeString("dha471fd").getBytes(), 0, key, 0, 8);
            System.arraycopy(this.decodeString("6d257>?5").getBytes(), 0, key, 8, 8);
            return this.decryptResource(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            // If decryption fails, data becomes null, the first read below throws, and the catch
            // block destroys the MIDlet.
            data = decryptData();
            int offset = 0;

            // The first 80 bytes are 20 big-endian ints, one per stringTable entry, stored as
            // decimal text.
            for (int k = 0; k < stringTable.length; ++k) {
                stringTable[k] = "" + ((data[offset] & 255) << 24
                        | (data[offset + 1] & 255) << 16
                        | (data[offset + 2] & 255) << 8
                        | data[offset + 3] & 255);
                offset += 4;
            }

            // the image data follows an 80-byte header
            this.image = Image.createImage(data, 80, data.length - 80);
            // The decrypted bytes are dropped once the image is built.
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
     * Outlined text: the string is drawn in colour 0 one pixel up, left, right and down, then in
     * white on top, all anchored top-left.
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

    /**
     * Casts the stored MIDlet to GameMIDlet, so any other MIDlet type throws ClassCastException.
     * initGame runs before startGame.
     */
    public void runStartup() throws Exception {
        ((GameMIDlet) midlet).initGame();
        ((GameMIDlet) midlet).startGame();
    }

    private void update() {
    }

    /**
     * Startup constructor. It resets the frame budget and keeps the MIDlet in a static field. It
     * decrypts resources so the startup image exists before the canvas is shown, then makes itself
     * the current display. It creates no GameStage and does not set instance.
     */
    public GameCanvas(MIDlet midlet) {
        elapsedMs = 0L;
        GameCanvas.midlet = midlet;
        this.loadResources();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Startup loop: while the canvas is shown, each pass paints one frame, sleeps out the rest of
     * 64 ms and adds 64 to elapsedMs; passes while it is not shown add nothing. Once the 2048
     * budget is reached, bufferIndex is raised so resources open, and runStartup hands over to the
     * MIDlet.
     */
    public void run() {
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

        enableRun();

        try {
            runStartup();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs run on a new thread.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * True when the hash of stringTable[12], as paint left it after decodeString, minus elapsedMs
     * differs from expectedHash12. The subtraction is done in long arithmetic. isTamperedC runs
     * the same comparison.
     */
    public static boolean isTamperedA() {
        return (expectedHash12 != hashString(stringTable[12]) - elapsedMs);
    }

    /**
     * Same test for entry 10 against expectedHash10.
     */
    public static boolean isTamperedB() {
        return (expectedHash10 != hashString(stringTable[10]) - elapsedMs);
    }

    public static boolean isTamperedC() {
        return expectedHash12 != hashString(stringTable[12]) - elapsedMs;
    }
}
