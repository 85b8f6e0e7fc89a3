/*
 * Runs a phone game's screens as a scene state machine on a MIDP Canvas. sceneId chooses what
 * paint draws each frame and how keyPressed handles each key, and setScene switches scenes while
 * clearing the shared sceneTimer. Most drawing is queued into Renderer with a depth, then sorted
 * and drawn at the end of paint by flushSprites; a few calls draw straight to the Graphics before
 * or after that flush. Alongside the screens it keeps the bag and equipment arrays, derives the
 * player's stats from them, reads dialog and item tables from resources and keeps four save slots
 * in a RecordStore. Every method first compares one checkSeed field with the matching Guard.seeds
 * entry, and when they differ it returns at once, with a default value where it has one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is expected. The constructor stores itself in instance and creates the
 * GameStage that the scenes update, paint and pass keys to. Most of the state is static, so any
 * code that reaches the class shares it.
 */
public final class MainCanvas extends Canvas
{
    public static byte flag = 0;
    /**
     * Canvas size used for all layout. The constructor derives the transition grid from these
     * values, so they must hold their final values before a MainCanvas is built. With 240 x 320
     * the grid is 8 columns of 30 px cells and 11 rows.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * MIDP font sizes: 8 is SIZE_SMALL, 0 is SIZE_MEDIUM and 16 is SIZE_LARGE, with face and style
     * 0 for system and plain. paint sets defaultFont every frame, and the dialog box switches to
     * smallFont while it draws.
     */
    protected static final Font smallFont = Font.getFont(0, 0, 8);
    protected static final Font defaultFont = Font.getFont(0, 0, 0);
    protected static final Font largeFont = Font.getFont(0, 0, 16);
    /**
     * Negative codes received for the navigation and soft keys. keyPressed compares keyCode with
     * the literal numbers, so changing a constant here does not change key handling.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    /**
     * Digit, star and pound codes are the character codes of '0' to '9', '*' and '#', the same
     * values as Canvas.KEY_NUM0 and its siblings. keyPressed uses the KEY_NUM names as alternates
     * to the navigation codes.
     */
    public static final byte KEY_NUM0 = 48;
    public static final byte KEY_NUM1 = 49;
    public static final byte KEY_NUM2 = 50;
    public static final byte KEY_NUM3 = 51;
    public static final byte KEY_NUM4 = 52;
    public static final byte KEY_NUM5 = 53;
    public static final byte KEY_NUM6 = 54;
    public static final byte KEY_NUM7 = 55;
    public static final byte KEY_NUM8 = 56;
    public static final byte KEY_NUM9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    /**
     * Named scene ids. paint, keyPressed and the setScene callers use the same values as literals.
     * The negative ids are the splash screens shown before the sound prompt.
     */
    protected static final byte SCENE_M3 = -3;
    protected static final byte SCENE_M2 = -2;
    protected static final byte SCENE_M1 = -1;
    protected static final byte SCENE_0 = 0;
    protected static final byte SCENE_1 = 1;
    protected static final byte SCENE_2 = 2;
    protected static final byte SCENE_3 = 3;
    protected static final byte SCENE_4 = 4;
    protected static final byte SCENE_5 = 5;
    protected static final byte SCENE_6 = 6;
    protected static final byte SCENE_7 = 7;
    protected static final byte SCENE_8 = 8;
    protected static final byte SCENE_9 = 9;
    protected static final byte SCENE_10 = 10;
    protected static final byte SCENE_11 = 11;
    protected static final byte SCENE_13 = 13;
    protected static final byte SCENE_14 = 14;
    protected static final byte SCENE_15 = 15;
    protected static final byte SCENE_16 = 16;
    protected static final byte SCENE_17 = 17;
    protected static final byte SCENE_18 = 18;
    protected static final byte SCENE_19 = 19;
    protected static final byte SCENE_20 = 20;
    protected static final byte SCENE_21 = 21;
    protected static final byte SCENE_22 = 22;
    protected static final byte SCENE_23 = 23;
    protected static final byte SCENE_24 = 24;
    protected static final byte SCENE_25 = 25;
    protected static final byte SCENE_26 = 26;
    protected static final byte SCENE_27 = 27;
    protected static final byte SCENE_28 = 28;
    protected static final byte SCENE_29 = 29;
    protected static final byte SCENE_30 = 30;
    protected static final byte SCENE_31 = 31;
    protected static final byte SCENE_32 = 32;
    protected static final byte SCENE_33 = 33;
    protected static final byte SCENE_34 = 34;
    protected static final byte SCENE_35 = 35;
    protected static final byte SCENE_36 = 36;
    protected static final byte SCENE_37 = 37;
    protected static final byte SCENE_50 = 50;
    protected static final byte SCENE_51 = 51;
    protected static final byte SCENE_52 = 52;
    /**
     * Created on the fourth tick of the startup loading screen (scene 34). showNotify, hideNotify
     * and restoreMusic check it for null; the menu and loading code call it directly and rely on
     * it existing by then.
     */
    static MidiPlayer midiPlayer;
    String[] mainTabNames = { "\u5c5e\u6027", "\u88c5\u5907", "\u7269\u54c1", "\u4efb\u52a1", "\u5b58\u6863" };
    String[] itemActionNames = { "\u67e5\u770b", "\u4f7f\u7528", "\u5206\u89e3", "\u4e22\u5f03", "\u53d6\u6d88" };
    String[] equipActionNames = { "\u67e5\u770b", "\u4e22\u5f03", "\u53d6\u6d88" };
    /**
     * Current scene. It chooses both the paint branch and the key branch. It changes through
     * setScene, except where the pause screen sets or restores it directly.
     */
    static byte sceneId;
    /**
     * Scene that settings, help, credits, quests, the detail view and the save lists go back to on
     * the right soft key. setScene does not record the item popups 27 and 29, so the path 25 to 27
     * to 28 leaves 25 here, and Back from 28 lands on the equipment list rather than the popup.
     */
    static byte lastSceneId;
    /**
     * Per-scene counter that setScene clears. Animated scenes count frames with it. The help list,
     * the retry choice, scene 8 and dialog scrolling use it as a page, a cursor row or a scroll
     * step.
     */
    static int sceneTimer;
    /**
     * Row of the main or pause menu, 0 to 5. Both menus wrap it at either end and reset it to 0
     * after any selection.
     */
    static int menuCursor;
    /**
     * Set by the static initializer and by every main-menu frame. It is cleared when the flash
     * into play (drawFlash) ends.
     */
    static boolean introFlag;
    /**
     * Counts paint calls. Drawing code takes it modulo small numbers to pick animation frames and
     * blink states.
     */
    public static int frameCounter;
    public static boolean soundOn;
    public static boolean vibrateOn;
    GameStage stage;
    /**
     * Set by the constructor so that static code can reach the canvas.
     */
    static MainCanvas instance;
    String[] mainMenuNames;
    String[] pauseMenuNames;
    String[] choiceList;
    int subIndex;
    /**
     * Chooses which story text drawEndingText scrolls and where its confirm key leads: true goes
     * to the thanks screen (18), false back to loading (1). drawMainMenu clears it.
     */
    boolean endingFlag;
    /**
     * Mode of the loading scene. 0 loads a stage through stage.enterState and 1 returns to the
     * world map. drawBurst sets 1 when nextStage is -1, and the map branch of drawLoading puts it
     * back to 0 when it finishes.
     */
    byte subState;
    String[] characterNames;
    /**
     * Per dialog and per line, the portrait id that drawDialogBox shows, with 0 for none.
     * loadDialogData fills it together with dialogTexts, which has the same shape.
     */
    byte[][] dialogScripts;
    String[][] dialogTexts;
    /**
     * drawDialogBox writes 8 and 2 as literals and does not read these constants.
     */
    static final int WRAP_CHARS = 8;
    static final int DIALOG_LINES = 2;
    /**
     * Index of the wrapped chunk of the current dialog line that sits at the top of the box.
     */
    static int textLine;
    /**
     * Dialog being shown. paint also reads it: dialog 12 drives the background scroll and skips
     * the stage update.
     */
    static byte dialogId;
    /**
     * Line within dialogTexts[dialogId]. drawDialogBox advances it when a line's chunks have all
     * been shown.
     */
    static byte dialogLine;
    /**
     * True while the box moves one chunk upward after a confirm key in scene 10. Confirm presses
     * are ignored until it clears.
     */
    boolean textScrolling;
    static final byte BASE_STEP = 1;
    static boolean pendingClear;
    static boolean introDone;
    byte tickSeq;
    /**
     * Columns of the transition grid. The constructor computes cellSize, cellRows, burstRadius and
     * burstLimit from it, so changing it later does not resize the grid.
     */
    byte cellCols;
    /**
     * Frames of lag between neighbouring rows of the transition: a row starts growing once the row
     * above has a radius larger than this.
     */
    byte burstStep;
    byte DEFAULT_SPEED;
    /**
     * Side of one square cell in pixels, screenWidth / cellCols.
     */
    int cellSize;
    /**
     * Rows needed to cover the screen plus one, so that a partial row at the bottom is also
     * filled.
     */
    int cellRows;
    /**
     * Current half-size of the squares in each transition row. The array is zeroed again when a
     * transition finishes.
     */
    int[] burstRadius;
    /**
     * Radius that row 0 must reach before the transition ends. The constructor's numbers show why
     * this leaves the last row fully closed.
     */
    int burstLimit;
    /**
     * Lines that drawCredits scrolls upward, 30 px apart.
     */
    private static final String[] creditStrings;
    /**
     * Lines that drawHelpList pages through, seven per page.
     */
    static final String[] helpStrings;
    /**
     * Page count. drawHelpList sets it each frame and the help key handler reads it, so page keys
     * only take effect after the list has been painted once.
     */
    private int helpPages;
    int flashPhase;
    boolean pendingDone;
    boolean actionLocked;
    /**
     * Music preference chosen at the sound prompt (scene 33) and toggled in settings. restoreMusic
     * does nothing while it is false.
     */
    static boolean musicOn;
    /**
     * Scene to return to when the pause screen (50) is left. hideNotify writes it only when no
     * pause is pending, so a second hide while paused keeps the original scene instead of 50.
     */
    byte savedScene;
    boolean dialogPending;
    /**
     * True from hideNotify until a key resumes the paused scene.
     */
    boolean pendingHide;
    public static final byte OPT_15 = 15;
    public static final byte OPT_0 = 0;
    public static final byte OPT_1 = 1;
    public static final byte OPT_2 = 2;
    public static final byte OPT_3 = 3;
    public static final byte OPT_4 = 4;
    public static final byte OPT_5 = 5;
    public static final byte OPT_6 = 6;
    public static final byte OPT_7 = 7;
    public static final byte OPT_8 = 8;
    public static final byte OPT_9 = 9;
    public static final byte OPT_10 = 10;
    public static final byte OPT_11 = 11;
    public static final byte OPT_12 = 12;
    public static final byte OPT_13 = 13;
    public static final byte OPT_14 = 14;
    public static final byte SEL_0 = 0;
    public static final byte SEL_1 = 1;
    public static final byte SEL_2 = 2;
    public static final byte SEL_3 = 3;
    public static final byte SEL_4 = 4;
    public static final byte DIGIT_3 = 51;
    public static final byte DIGIT_2 = 50;
    public static final byte DIGIT_4 = 52;
    public static final byte DIGIT_5 = 53;
    public static final byte DIGIT_6 = 54;
    public static final byte DIGIT_7 = 55;
    public static final byte PAGE_0 = 0;
    public static final byte PAGE_1 = 1;
    public static final byte PAGE_2 = 2;
    /**
     * Five equipment slots, each {count, itemId, level, unused}. useItem picks the slot as
     * itemId / 10, so ids 0-9 go to slot 0, 10-19 to slot 1, and so on up to 49. A count of 0
     * means the slot is empty even if an id is stored.
     */
    static byte[][] equipSlots;
    /**
     * Four strings per item id. Column 0 is the name and column 1 the first detail line.
     * drawItemDetail shows column 2 from level 1 and column 3 only at level 2. The table is sized
     * for ids 0 to 59.
     */
    String[][] itemNames;
    /**
     * Fifteen stats per item id. loadItemData fills columns 4 to 14 and leaves 0 to 3 at zero.
     * recomputeStats picks columns by the item's category (id / 10) and level.
     */
    short[][] itemStats;
    /**
     * Cursor of each sub-menu: [0] tab list, [2] equipment slot, [3] bag cell, [4] equipment
     * actions, [5] item actions, [6] save slot, [7] short item menu. setScene clears all of them
     * on entering the tab list (23) or the main menu (2).
     */
    static int[] menuIndexes;
    static final byte TAB_0 = 0;
    static final byte TAB_1 = 1;
    static final byte TAB_2 = 2;
    static final byte TAB_3 = 3;
    static final byte TAB_4 = 4;
    static final byte TAB_5 = 5;
    static final byte TAB_6 = 6;
    static final byte TAB_7 = 7;
    /**
     * Name colour by item level, indexed 0 to 3. The bag, the equipment list and the detail view
     * all index it with the stored level, so a level above 3 would run past the end.
     */
    int[] rarityColors;
    /**
     * Item id and level that drawItemDetail shows in scene 28. The key handlers copy them from a
     * bag row or an equipment slot just before switching to that scene.
     */
    int itemType;
    int itemLevel;
    /**
     * Twenty bag rows of {count, itemId, level}, kept packed: occupied rows come first, and
     * countEntries counts rows until the first one whose count is below 1. The bag panel lays them
     * out five to a row, so index i sits at column i % 5 and row i / 5.
     */
    byte[][] bagItems;
    /**
     * Equipment bonuses that recomputeStats sums from itemStats. Each call zeroes them first, so
     * they reflect only the items equipped now.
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
     * Permanent points from consumed items: id 50 adds attack and any other id above 49 adds
     * defense. They are saved with the game and cleared by resetGame.
     */
    int permAtk;
    int permDef;
    /**
     * Opened by openRecords at the start of each save or load and closed again at its end.
     */
    RecordStore recordStore;
    /**
     * Seven header bytes per save slot: year modulo 100, month, day, hour, minute, second and
     * player level. A level byte of -1 marks the slot empty, and the static initializer sets every
     * byte to -1.
     */
    static byte[][] saveSlots;
    Calendar calendar;
    final String[] zoneNames;
    /**
     * One flag per world-map zone, where 1 lets drawWorldMap select that zone. Zones 0 and 1 start
     * open and resetGame closes the rest. onDialogEnd opens others as dialogs finish.
     */
    byte[] unlockFlags;
    /**
     * Stage id to load for each world-map zone, indexed like zoneNames, mapCoords and zoneHighlightSrc.
     * All four arrays need ten entries in the same order.
     */
    final byte[] zoneStageIds;
    final byte[][] directionTable;
    int cursorX;
    int cursorY;
    int eventCode;
    /**
     * Per zone {srcX, srcY, width, height}: the region of image 101 drawn as the highlight. The
     * same width and height size the zone's hit area in drawWorldMap.
     */
    short[][] zoneHighlightSrc;
    /**
     * Per zone point relative to the map image. The hit test and the highlight both add the map
     * offset (32, 56), and the highlight is raised by the zone's height from this point.
     */
    short[][] mapCoords;
    /**
     * Unlocked zone under the player on the world map, or -1 when there is none. drawWorldMap
     * recomputes it every frame and the confirm key reads it.
     */
    byte selectedZone;
    /**
     * Each method compares one of these with the same index of Guard.seeds on entry and returns at
     * once when they differ. A mismatch therefore turns that method into a silent no-op.
     */
    public static int checkSeed0 = 45032;
    public static int checkSeed1 = 32946;
    public static int checkSeed2 = 60698;
    public static int checkSeed3 = 35550;
    public static int checkSeed4 = 29638;
    public static int checkSeed5 = 9855;
    public static int checkSeed6 = 28496;
    public static int checkSeed7 = 38153;
    
    /**
     * Sets up the menu labels, the transition grid and the world-map tables, switches to
     * full-screen mode, then stores the instance and creates the GameStage last.
     */
    public MainCanvas() {
        this.mainMenuNames = new String[] { "\u65b0\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u5e2e\u52a9", "\u5173\u4e8e", "\u8bbe\u7f6e", "\u9000\u51fa" };
        this.pauseMenuNames = new String[] { "\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u83dc\u5355", "\u5e2e\u52a9", "\u5173\u4e8e", "\u8bbe\u7f6e", "\u9000\u51fa" };
        this.choiceList = null;
        this.subIndex = 0;
        this.subState = 0;
        this.characterNames = new String[] { "", "\u5b59\u609f\u7a7a", "\u5510\u50e7", "\u732a\u516b\u6212", "\u6c99\u50e7", "\u5b54\u96c0\u516c\u4e3b", "\u571f\u5730", "\u5c0f\u94bb\u98ce", "\u4e8c\u5927\u738b", "\u5934\u76d4\u7537", "\u8299\u84c9\u59d0\u59d0", "\u5929\u7ebf\u59b9\u59b9", "\u5434\u68a6\u8fbe", "\u9ec4\u8d31\u7965", "", "", "" };
        this.cellCols = 8;
        this.burstStep = 1;
        this.DEFAULT_SPEED = 3;
        // With the default 240 x 320 screen: cellSize = 240 / 8 = 30, cellRows = 320 / 30 + 1 =
        // 11, and burstLimit = 11 * 1 + 30 / 2 + 2 = 28.
        this.cellSize = MainCanvas.screenWidth / this.cellCols;
        this.cellRows = MainCanvas.screenHeight / this.cellSize + 1;
        this.burstRadius = new int[this.cellRows];
        this.burstLimit = this.cellRows * this.burstStep + this.cellSize / 2 + 2;
        this.flashPhase = 0;
        this.dialogPending = false;
        this.itemNames = new String[60][4];
        this.itemStats = new short[60][15];
        this.rarityColors = new int[] { 16777215, 65292, 16711926, 16711926 };
        this.bagItems = new byte[20][3];
        this.zoneNames = new String[] { "\u82d7\u5bb6\u6797", "\u5357\u82d7\u5c71", "\u82d7\u4eba\u6751", "\u8700\u5c71", "\u98d8\u6e3a\u5cad", "\u5929\u575b", "\u5357\u4f5b\u5c71", "\u7389\u4f5b\u5bfa", "\u8ff7\u96fe\u68ee\u6797", "\u72d0\u6b67\u6d1e" };
        this.unlockFlags = new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
        // Zones 2 and 3 both load stage 3, and zones 4 and 6 both load stage 14.
        this.zoneStageIds = new byte[] { 0, 2, 3, 3, 14, 9, 14, 4, 7, 12 };
        this.directionTable = new byte[][] { { -1, -1, -1, 1 }, { 5, 0, 8, 2 }, { 0, 3, 1, -1 }, { 2, 4, -1, -1 }, { 3, -1, -1, -1 }, { 6, 1, -1, -1 }, { -1, 5, -1, 7 }, { -1, -1, 6, -1 }, { 9, -1, -1, 1 }, { 10, 8, -1, -1 }, { -1, 9, -1, -1 } };
        this.zoneHighlightSrc = new short[][] { { 50, 41, 49, 41 }, { 0, 41, 51, 41 }, { 50, 0, 49, 41 }, { 149, 0, 52, 41 }, { 150, 41, 50, 41 }, { 0, 0, 50, 41 }, { 201, 41, 49, 41 }, { 100, 0, 49, 41 }, { 100, 41, 50, 41 }, { 200, 0, 50, 41 } };
        this.mapCoords = new short[][] { { 55, 164 }, { 7, 185 }, { 64, 117 }, { 6, 107 }, { 7, 57 }, { 59, 48 }, { 119, 101 }, { 118, 49 }, { 117, 145 }, { 113, 197 } };
        this.selectedZone = 0;
        // MIDP full-screen mode hands the canvas the whole display, which the layout built on
        // screenWidth and screenHeight expects.
        this.setFullScreenMode(true);
        MainCanvas.instance = this;
        this.stage = new GameStage();
    }
    
    /**
     * Switches scene. Every change clears sceneTimer, so a scene that reads it as a cursor or page
     * always starts at 0.
     */
    public static void setScene(final byte newScene) {
        if (MainCanvas.checkSeed0 != Guard.seeds[0]) {
            return;
        }
        MainCanvas.sceneTimer = 0;
        // Popups 27 and 29 are not recorded, so Back from the detail view returns to the list
        // under the popup.
        if (MainCanvas.sceneId != 27 && MainCanvas.sceneId != 29) {
            MainCanvas.lastSceneId = MainCanvas.sceneId;
        }
        MainCanvas.sceneId = newScene;
        // Entering the tab list (23) or the main menu (2) resets every sub-menu cursor, so the
        // bag, equipment and slot lists open at their first entry again.
        if (newScene == 23 || newScene == 2) {
            for (int i = 0; i < MainCanvas.menuIndexes.length; ++i) {
                MainCanvas.menuIndexes[i] = 0;
            }
        }
    }
    
    private void drawStartup() {
        if (MainCanvas.checkSeed2 != Guard.seeds[2]) {
            return;
        }
        Renderer.addImage(60, TileMap.scrollX, TileMap.scrollY, 20, (byte)0, 0);
    }
    
    public void drawMainMenu(final Graphics graphics) {
        if (MainCanvas.checkSeed7 != Guard.seeds[7]) {
            return;
        }
        this.endingFlag = false;
        this.fillScreen(graphics, 0);
        // Identity mapping: main-menu row n uses row n of the label strip in image 63.
        final byte[] labelRows = { 0, 1, 2, 3, 4, 5 };
        Renderer.addImage(60, TileMap.scrollX, TileMap.scrollY, 20, (byte)0, 0);
        this.drawMenuSelector(MainCanvas.screenWidth / 2, MainCanvas.screenHeight, labelRows[MainCanvas.menuCursor], 10);
    }
    
    public void drawMenuSelector(final int x, final int y, final int labelRow, final int depth) {
        if (MainCanvas.checkSeed4 != Guard.seeds[4]) {
            return;
        }
        Renderer.addImage(61, x, y, 33, (byte)0, depth);
        // Label strip: row labelRow is 13 px high and starts at source y = labelRow * 13 in image 63.
        Renderer.addSprite(63, x, y - 10 + 5, 0, labelRow * 13, 49, 13, 33, (byte)0, depth);
        // The two markers sit 48 px left and right of x. Each picks one of four 12 px frames from
        // frameCounter, and the right one adds 2 so the pair runs half a cycle apart: at
        // frameCounter 5 the left uses source x 12 and the right source x 36.
        Renderer.addSprite(64, x - 28 - 10 - 10, y - 17 + 5, MainCanvas.frameCounter % 4 * 12, 0, 12, 12, 3, (byte)0, depth);
        Renderer.addSprite(64, x + 28 + 10 + 10, y - 17 + 5, (MainCanvas.frameCounter + 2) % 4 * 12, 0, 12, 12, 3, (byte)0, depth);
    }
    
    private void drawPauseMenu(final Graphics graphics, final int offsetX, final int offsetY) {
        if (MainCanvas.checkSeed3 != Guard.seeds[3]) {
            return;
        }
        // Pause rows 0 and 1 take label rows 7 and 6 of the strip. Rows 2 to 5 reuse the main
        // menu's labels because they lead to the same screens.
        final byte[] labelRows = { 7, 6, 2, 3, 4, 5 };
        // Centred 15 px above the middle of the view and queued at depth 1000, above the map drawn
        // underneath.
        this.drawMenuSelector(offsetX + MainCanvas.screenWidth / 2, offsetY + MainCanvas.screenHeight / 2 - 15, labelRows[MainCanvas.menuCursor], 1000);
    }
    
    /**
     * Draws at once instead of queuing, at absolute coordinates with no scroll offset. It
     * therefore lies under everything flushSprites draws later in the same paint.
     */
    public void fillScreen(final Graphics graphics, final int color) {
        if (MainCanvas.checkSeed5 != Guard.seeds[5]) {
            return;
        }
        graphics.setColor(color);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    
    private void drawThanks() {
        if (MainCanvas.checkSeed7 != Guard.seeds[7]) {
            return;
        }
        ++MainCanvas.sceneTimer;
        // The text rises 5 px per frame from the bottom and is held at -20. At sceneTimer 30 on
        // the default screen it stands at 320 - 150 = 170.
        int textY = MainCanvas.screenHeight - MainCanvas.sceneTimer * 5;
        if (textY < -20) {
            textY = -20;
        }
        // After 30 frames every image is released, track 0 starts and the main menu (2) takes
        // over.
        if (MainCanvas.sceneTimer <= 30) {
            final String[] lines = { "\u611f\u8c22\u4f7f\u7528\uff01", "\u6e38\u620f\u7ed3\u675f\uff01" };
            for (int i = 0; i < lines.length; ++i) {
                Renderer.addText((byte)4, lines[i], MainCanvas.screenWidth / 2, textY + i * 20, 33, 16777215, 0);
            }
        }
        else {
            Renderer.releaseAllImages();
            MainCanvas.midiPlayer.play(0);
            setScene((byte)2);
        }
    }
    
    private void drawSplash(final Graphics graphics, final int splashId) {
        if (MainCanvas.checkSeed4 != Guard.seeds[4]) {
            return;
        }
        // Each splash id names one image. An id outside -3 to 0 leaves splashImage null.
        Image splashImage = null;
        switch (splashId) {
            case -3: {
                splashImage = Renderer.getImage(65);
                break;
            }
            case -2: {
                splashImage = Renderer.getImage(80);
                break;
            }
            case -1: {
                splashImage = Renderer.getImage(22);
                break;
            }
            case 0: {
                splashImage = Renderer.getImage(60);
                break;
            }
        }
        // The image shows for 19 frames, centred with HCENTER | VCENTER on a screen filled with
        // colour 16777215. Then a '0' key press is faked, so keyPressed frees the image and moves
        // on; that call also reaches stage.onKeyPressed.
        if (++MainCanvas.sceneTimer < 20) {
            this.fillScreen(graphics, 16777215);
            graphics.drawImage(splashImage, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 1 | 0x2);
        }
        else {
            this.keyPressed(48);
        }
    }
    
    /**
     * The platform calls this for each frame. It updates and draws the current scene, flushes the
     * queued drawing, and in the dialog scene draws the box last so that it sits above everything.
     */
    protected void paint(final Graphics graphics) {
        if (MainCanvas.checkSeed4 != Guard.seeds[4]) {
            return;
        }
        ++MainCanvas.frameCounter;
        // While dialog 12 is shown, the background scroll base moves 8 px left each frame and
        // jumps back to 0 once it reaches -1000.
        if (MainCanvas.dialogId == 12) {
            TileMap.scrollBase -= 8;
            if (TileMap.scrollBase <= -1000) {
                TileMap.scrollBase = 0;
            }
        }
        // Reset every frame because drawDialogBox switches to the small font.
        graphics.setFont(MainCanvas.defaultFont);
        switch (MainCanvas.sceneId) {
            case -3: {
                this.drawSplash(graphics, -3);
                break;
            }
            case -2: {
                this.drawSplash(graphics, -2);
                break;
            }
            case -1: {
                this.drawSplash(graphics, -1);
                break;
            }
            case 0: {
                this.drawSplash(graphics, 0);
                break;
            }
            case 1: {
                this.drawLoading(graphics);
                break;
            }
            // A main-menu frame also resets play state: scroll to the origin, stage 0, introFlag
            // on and subIndex 0. Recording 2 sends help, credits and settings back to the menu.
            case 2: {
                TileMap.setScroll(0, 0);
                MainCanvas.lastSceneId = 2;
                this.fillScreen(graphics, 0);
                this.drawMainMenu(graphics);
                GameStage.stageId = 0;
                MainCanvas.introFlag = true;
                this.subIndex = 0;
                break;
            }
            // Pause menu over the still map. Recording 3 sends help, credits and settings back
            // here.
            case 3: {
                MainCanvas.lastSceneId = 3;
                GameStage.mapView.render(graphics);
                this.drawPauseMenu(graphics, TileMap.scrollX, TileMap.scrollY);
                break;
            }
            case 4: {
                this.fillScreen(graphics, 0);
                this.drawSettings(graphics);
                break;
            }
            case 5: {
                this.fillScreen(graphics, 0);
                this.drawHelpList(graphics);
                break;
            }
            case 6: {
                this.fillScreen(graphics, 0);
                this.drawCredits(graphics);
                break;
            }
            // Normal play updates the stage before drawing it. Recording 7 makes the sub-screens
            // opened from play return here.
            case 7: {
                MainCanvas.lastSceneId = 7;
                this.stage.update();
                this.stage.paint(graphics, true);
                break;
            }
            // Dialog scene: the stage keeps drawing but only the player updates. Dialog 12 paints
            // its own full-screen background in drawDialogBox, so the stage is skipped then.
            case 10: {
                if (MainCanvas.dialogId != 12) {
                    GameStage.player.update();
                    this.stage.paint(graphics, true);
                    break;
                }
                break;
            }
            case 11: {
                this.stage.paint(graphics, false);
                break;
            }
            // Scene 14 is the flash that follows loading. drawFlash switches to play after 10
            // frames.
            case 14: {
                GameStage.player.update();
                this.stage.paint(graphics, false);
                this.drawFlash(graphics);
                break;
            }
            case 15: {
                this.drawBurst(graphics);
                break;
            }
            case 16: {
                this.finishIntro(graphics);
                break;
            }
            case 18: {
                TileMap.setScroll(0, 0);
                this.fillScreen(graphics, 0);
                this.drawThanks();
                break;
            }
            // Scene 19 keeps the stage running while updateTransition counts 20 frames before the
            // burst transition.
            case 19: {
                this.stage.update();
                this.stage.paint(graphics, true);
                this.updateTransition();
                break;
            }
            case 20: {
                this.fillScreen(graphics, 0);
                this.drawConfirmQuit(graphics);
                break;
            }
            case 21: {
                this.fillScreen(graphics, 0);
                this.drawThanksPage(graphics);
                break;
            }
            case 22: {
                this.drawEndingText(graphics);
                break;
            }
            // Menu panels add 32 and 56 to scroll-relative positions, the same offset that the
            // world map and the loading bar use.
            case 23: {
                GameStage.mapView.drawBackdrop(graphics);
                GameStage.mapView.render(graphics);
                this.drawMenuTabs(50 + TileMap.scrollX + 32, 40 + TileMap.scrollY + 56, 100);
                break;
            }
            case 24: {
                this.drawStatPanel(8 + TileMap.scrollX + 32, 4 + TileMap.scrollY + 56, 100);
                this.dialogPending = false;
                break;
            }
            case 25: {
                this.drawEquipList(23 + TileMap.scrollX + 32, 25 + TileMap.scrollY + 56, 100);
                break;
            }
            case 26: {
                GameStage.mapView.drawBackdrop(graphics);
                GameStage.mapView.render(graphics);
                this.drawBagPanel(23 + TileMap.scrollX + 32, 25 + TileMap.scrollY + 56, 100);
                this.stage.paintEffects(graphics);
                break;
            }
            case 27: {
                this.drawEquipActions(58 + TileMap.scrollX + 32, 60 + TileMap.scrollY + 56, 100);
                break;
            }
            case 28: {
                this.drawItemDetail(48 + TileMap.scrollX - 15 + 32, 50 + TileMap.scrollY + 56, 100, this.itemType, this.itemLevel);
                break;
            }
            case 29: {
                this.drawItemActions(50 + TileMap.scrollX + 32, 40 + TileMap.scrollY + 56, 100);
                break;
            }
            case 30:
            case 31: {
                this.drawSaveSlots(18 + TileMap.scrollX + 32, 35 + TileMap.scrollY + 56, 100);
                break;
            }
            case 32: {
                this.drawWorldMap(0, 0);
                break;
            }
            case 33: {
                this.drawSoundPrompt(graphics);
                break;
            }
            case 34: {
                this.drawLoadingScreen(graphics);
                break;
            }
            case 35: {
                // Before drawing the quest panel, lastFlagIndex moves to the first flag that is
                // not 1, which is the first task not yet finished. If every flag is 1 it keeps its
                // previous value.
                for (int i = 0; i < this.stage.flags.length; ++i) {
                    if (this.stage.flags[i] != 1) {
                        this.stage.lastFlagIndex = i;
                        break;
                    }
                }
                this.drawQuestPanel(18 + TileMap.scrollX + 32, 35 + TileMap.scrollY + 56, 100, this.stage.lastFlagIndex);
                break;
            }
            case 36: {
                this.drawShortItemMenu(50 + TileMap.scrollX + 32, 40 + TileMap.scrollY + 56, 100);
                break;
            }
            // Pause screen set by hideNotify. Any key resumes the saved scene.
            case 50: {
                this.fillScreen(graphics, 0);
                Renderer.addText((byte)4, "\u6682   \u505c", TileMap.scrollX + MainCanvas.screenWidth / 2, TileMap.scrollY + MainCanvas.screenHeight / 2 - 10, 17, 16777215, 1);
                Renderer.addText((byte)4, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", TileMap.scrollX + MainCanvas.screenWidth / 2, TileMap.scrollY + MainCanvas.screenHeight / 2 + 20, 17, 16777215, 1);
                break;
            }
        }
        // All queued entries are sorted by depth and drawn here, after the scene code has queued
        // them.
        this.flushSprites(graphics);
        // The dialog box draws straight to the Graphics after the flush, so it covers the stage
        // and any queued effects.
        if (MainCanvas.sceneId == 10) {
            this.drawDialogBox(graphics, 0, 0);
        }
    }
    
    /**
     * Scene 20, reached from the transition when the player's hp is 0 or less. sceneTimer is the
     * chosen row, 0 or 1, set by the keys. The three strings draw at once, while the cursor is
     * queued.
     */
    public void drawConfirmQuit(final Graphics graphics) {
        if (MainCanvas.checkSeed2 != Guard.seeds[2]) {
            return;
        }
        Renderer.drawStringDirect(graphics, "\u662f\u5426\u7ee7\u7eed\u6e38\u620f", MainCanvas.screenWidth / 2 + TileMap.scrollX, 50 + TileMap.scrollY, 17, 16777215);
        Renderer.drawStringDirect(graphics, "\u662f", MainCanvas.screenWidth / 2 + TileMap.scrollX, 80 + TileMap.scrollY, 17, 16777215);
        Renderer.drawStringDirect(graphics, "\u5426", MainCanvas.screenWidth / 2 + TileMap.scrollX, 100 + TileMap.scrollY, 17, 16777215);
        // The cursor alternates between two 10 px frames on every paint and is queued 20 px lower
        // for row 1.
        final byte[][] cursorFrames = { { 0, 0, 10, 12 }, { 10, 0, 10, 12 } };
        Renderer.addImageRegion(71, 50 + TileMap.scrollX, 80 + 20 * MainCanvas.sceneTimer + TileMap.scrollY, cursorFrames[MainCanvas.frameCounter % 2], 20, (byte)1, 10);
    }
    
    public void updateTransition() {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return;
        }
        // A player in state 21 or 9 is stopped and held in state 21 for the rest of the countdown.
        if (GameStage.player.state == 21 || GameStage.player.state == 9) {
            GameStage.player.moving = false;
            GameStage.player.setState((byte)21);
        }
        // Pre-increment: the burst (15) starts on the 20th call.
        if (++MainCanvas.sceneTimer == 20) {
            setScene((byte)15);
        }
    }
    
    private void finishIntro(final Graphics graphics) {
        if (MainCanvas.checkSeed4 != Guard.seeds[4]) {
            return;
        }
        setScene((byte)7);
    }
    
    public void drawEndingText(final Graphics graphics) {
        if (MainCanvas.checkSeed5 != Guard.seeds[5]) {
            return;
        }
        this.fillScreen(graphics, 0);
        graphics.setColor(16777215);
        String storyText;
        if (this.endingFlag) {
            storyText = "\u5230\u6b64\uff0c\u8fd9\u6bb5\u9c9c\u4e3a\u4eba\u77e5\u7684\u6545\u4e8b\u5c31\u544a\u4e00\u6bb5\u843d\u4e86\u3002\u4f46\u8fd9\u53ea\u662f\u4ed6\u4eec\u5e08\u5f92\u56db\u4eba\u897f\u5929\u53d6\u7ecf\u7684\u4e00\u6bb5\u5c0f\u5c0f\u7684\u63d2\u66f2\uff0c\u53d6\u7ecf\u4e4b\u8def\u5371\u9669\u91cd\u91cd\uff0c\u4e4b\u540e\u7684\u8def\u7a0b\u4ed6\u4eec\u5c06\u9047\u89c1\u4e0d\u540c\u7684\u4e8b\u3001\u4e0d\u540c\u7684\u5996\u602a\uff0c\u53d1\u751f\u7684\u6545\u4e8b\u4e5f\u5c06\u66f4\u52a0\u6709\u8da3\u3001\u7cbe\u5f69\u2026\u2026";
        }
        else {
            storyText = "\u81ea\u592a\u53e4\u4ee5\u6765\uff0c\u4eba\u7c7b\u773c\u89c1\u5468\u906d\u4e16\u754c\uff0c\u8bf8\u822c\u5947\u5f02\u4e4b\u4e8b\uff0c\u7535\u95ea\u96f7\u9e23\uff0c\u72c2\u98ce\u66b4\u96e8\uff0c\u53c8\u6709\u5929\u707e\u4eba\u7978\uff0c\u4f24\u4ea1\u65e0\u6570\uff0c\u54c0\u9e3f\u904d\u91ce\uff0c\u51b3\u975e\u4eba\u529b\u6240\u80fd\u4e3a\u4e4b\u3002\u4e8e\u662f\u795e\u4ed9\u4e4b\u8bf4\uff0c\u76db\u884c\u4e8e\u4e16.\u795e\u5dde\u5927\u5730\uff0c\u56e0\u4e3a\u5f53\u5e74\u9501\u5996\u5854\u5d29\u6bc1\uff0c\u4e07\u5343\u5996\u9b54\u5c3d\u51fa\uff0c\u4ece\u6b64\u5929\u4e0b\u707e\u7978\u8fde\u8fde\u2026\u2026.";
        }
        // Nine characters per line. The lines are 20 px apart and rise 2 px per frame.
        final Vector wrappedLines = this.wrapText(storyText, 9);
        // The scroll continues while the last line is still above the top. With 30 lines on a 320
        // px screen, 320 - 20 - t + 600 > 0 holds until t reaches 900, that is 450 frames. Then a
        // left soft key press (-6) is faked, which scene 22 treats as confirm.
        if (MainCanvas.screenHeight - 20 - MainCanvas.sceneTimer + wrappedLines.size() * 20 > 0) {
            for (int i = 0; i < wrappedLines.size(); ++i) {
                graphics.drawString((String)wrappedLines.elementAt(i), MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 10 - MainCanvas.sceneTimer + i * 20, 0x10 | 0x1);
            }
            MainCanvas.sceneTimer += 2;
        }
        else {
            this.keyPressed(-6);
        }
        // Black 30 px bands over the top and bottom, drawn after the text, hide the lines as they
        // enter and leave.
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, 30);
        graphics.fillRect(0, MainCanvas.screenHeight - 30, MainCanvas.screenWidth, 30);
    }
    
    private void drawLoading(final Graphics graphics) {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return;
        }
        // Runs once per frame for scene 1, with sceneTimer counting ticks. Music is stopped on
        // every tick and is restored only when loading ends.
        MainCanvas.midiPlayer.stopPlayer();
        this.fillScreen(graphics, 0);
        switch (this.subState) {
            case 0: {
                // stage.enterState receives the tick number, once for every tick from 0 up to 11.
                this.stage.enterState(MainCanvas.sceneTimer);
                // From tick 11 the music resumes first. sceneId is still 1 at that point, so
                // restoreMusic chooses the track from stageId. nextStage -2 then goes to play with
                // dialog 38 open; any other value goes to the flash (14).
                if (MainCanvas.sceneTimer >= 11) {
                    this.restoreMusic();
                    if (this.stage.nextStage == -2) {
                        setScene((byte)7);
                        this.stage.openDialog(38);
                    }
                    else {
                        setScene((byte)14);
                    }
                    return;
                }
                break;
            }
            case 1: {
                // World-map return. Tick 3 frees all images, tick 5 places the player by the zone
                // it chose, and tick 11 opens the map (32) with track 0 and resets subState.
                switch (MainCanvas.sceneTimer) {
                    case 3: {
                        Renderer.releaseAllImages();
                        break;
                    }
                    case 5: {
                        // Same map origin (32, 56) as drawWorldMap, shifted 5 px right and 15 px
                        // up. For zone 0 at (55, 164) the player lands at (92, 205).
                        GameStage.player.posX = this.mapCoords[this.selectedZone][0] + 5 + 32;
                        GameStage.player.posY = this.mapCoords[this.selectedZone][1] - 15 + 56;
                        GameStage.player.stateTimer = 0;
                        break;
                    }
                    case 11: {
                        MainCanvas.midiPlayer.play(0);
                        setScene((byte)32);
                        GameStage.player.state = 9;
                        this.subState = 0;
                        return;
                    }
                }
                break;
            }
        }
        Renderer.addText((byte)4, "\u52a0\u8f7d\u4e2d", MainCanvas.screenWidth / 2 + TileMap.scrollX, MainCanvas.screenHeight / 2 + TileMap.scrollY - 10, 17, 16777215, 10);
        Renderer.addSprite(117, TileMap.scrollX + 14 + 32, TileMap.scrollY + 194 + 56, 0, 0, 145, 21, 36, (byte)0, 50);
        // Progress bar width is sceneTimer * 133 / 10, so tick 5 gives 66 px and tick 10 the full
        // 133 px.
        Renderer.addSprite(117, TileMap.scrollX + 20 + 32, TileMap.scrollY + 188 + 56, 0, 21, MainCanvas.sceneTimer * 133 / 10, 9, 36, (byte)0, 50);
        ++MainCanvas.sceneTimer;
    }
    
    public void drawBorder(final Graphics graphics, final int x, final int y) {
        if (MainCanvas.checkSeed3 != Guard.seeds[3]) {
            return;
        }
        Renderer.addImage(16, x, y, 36, (byte)0, 50);
    }
    
    public void drawPlaceholder(final int n, final int n2, final int n3, final int n4) {
        if (MainCanvas.checkSeed6 != Guard.seeds[6]) {
            return;
        }
    }
    
    public void loadDialogData() {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return;
        }
        // The name has no leading slash, so it resolves against the class's package. MainCanvas
        // declares no package, so that is the jar root.
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("dialog.dat"));
        this.dialogScripts = null;
        this.dialogTexts = null;
        try {
            // Format: a short dialog count, then per dialog an unsigned byte line count, then per
            // line a portrait byte, a short byte length and that many UTF-8 bytes. A read error is
            // printed and leaves the arrays partly filled, with the entries not reached still
            // null.
            final short dialogCount = dataInputStream.readShort();
            this.dialogScripts = new byte[dialogCount][];
            this.dialogTexts = new String[dialogCount][];
            for (int i = 0; i < dialogCount; ++i) {
                final int lineCount = Renderer.toUnsigned(dataInputStream.readByte());
                this.dialogScripts[i] = new byte[lineCount];
                this.dialogTexts[i] = new String[lineCount];
                for (int j = 0; j < lineCount; ++j) {
                    this.dialogScripts[i][j] = dataInputStream.readByte();
                    final byte[] textBytes = new byte[dataInputStream.readShort()];
                    dataInputStream.readFully(textBytes);
                    this.dialogTexts[i][j] = new String(textBytes, "UTF-8");
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Cuts the string into chunks of chunkLength characters with no word handling. With
     * chunkLength = 8, a 10-character string gives an 8-character chunk and a 2-character chunk.
     * An empty string gives an empty Vector.
     */
    public Vector wrapText(String text, final int chunkLength) {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return null;
        }
        final Vector<String> chunks = new Vector<String>();
        while (!text.equals("")) {
            if (text.length() > chunkLength) {
                chunks.addElement(text.substring(0, chunkLength));
                text = text.substring(chunkLength);
            }
            else {
                chunks.addElement(text);
                text = "";
            }
        }
        return chunks;
    }
    
    public void drawPortrait(final Graphics graphics, final int x, final int y, final int portraitId) {
        if (MainCanvas.checkSeed0 != Guard.seeds[0]) {
            return;
        }
        // Portrait id 0 means no portrait. drawDialogBox then also starts the text 20 px further
        // left.
        if (portraitId == 0) {
            return;
        }
        int portraitFrame = portraitId;
        int namePlateFrame = portraitId;
        // Ids 14 and 15 reuse frames: 14 shows portrait frame 3 with name plate 15, and 15 shows
        // frame 14 for both. Every other id uses its own frame.
        switch (portraitId) {
            case 14: {
                portraitFrame = 3;
                namePlateFrame = 15;
                break;
            }
            case 15: {
                portraitFrame = 14;
                namePlateFrame = 14;
                break;
            }
        }
        // Frames count from 1. Portrait frame f starts at source x (f - 1) * 40 in image 82, and
        // name plate f at (f - 1) * 13 in image 139. For id 5 those are 160 and 52.
        Renderer.drawRegionDirect(graphics, 82, x + 16, y - 5, (portraitFrame - 1) * 40, 0, 40, 38, 36, 0);
        Renderer.drawRegionDirect(graphics, 139, x, y, (namePlateFrame - 1) * 13, 0, 13, 49, 36, 0);
    }
    
    public void drawHealthBar(final Graphics graphics, final int fillEighths, final int offsetX, final int y) {
        if (MainCanvas.checkSeed6 != Guard.seeds[6]) {
            return;
        }
        // fillEighths is the bar fill in eighths of 176 px. With fillEighths = 4 the middle is 88 px
        // wide and the 6 px end caps sit 44 px either side of centre.
        Renderer.drawRegionDirect(graphics, 16, offsetX + MainCanvas.screenWidth / 2, y, 6, 0, 176 * fillEighths / 8, 54, 33, 0);
        Renderer.drawRegionDirect(graphics, 16, offsetX + MainCanvas.screenWidth / 2 - 176 * fillEighths / 16, y, 0, 0, 6, 54, 40, 0);
        Renderer.drawRegionDirect(graphics, 16, offsetX + MainCanvas.screenWidth / 2 + 176 * fillEighths / 16, y, MainCanvas.screenWidth - 6, 0, 6, 54, 36, 0);
    }
    
    public void drawDialogBox(final Graphics graphics, final int offsetX, final int offsetY) {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return;
        }
        // Dialog 12 blacks the screen and shows a 240 x 140 band of image 3 that moves left one
        // pixel per frame. Two copies one screen width apart leave no gap while it wraps.
        if (MainCanvas.dialogId == 12) {
            this.fillScreen(graphics, 0);
            graphics.drawRegion(Renderer.getImage(3), 0, 55, 240, 140, 0, TileMap.scrollX + MainCanvas.screenWidth - MainCanvas.frameCounter % MainCanvas.screenWidth, offsetY + 30, 20);
            graphics.drawRegion(Renderer.getImage(3), 0, 55, 240, 140, 0, TileMap.scrollX - MainCanvas.frameCounter % MainCanvas.screenWidth, offsetY + 30, 20);
        }
        // Dialog 38 is shown on plain black.
        if (MainCanvas.dialogId == 38) {
            this.fillScreen(graphics, 0);
        }
        // offsetY + screenHeight is the bottom edge of the box. drawRoundBox grows upward by the 64 px
        // height.
        this.drawRoundBox(offsetX, offsetY + MainCanvas.screenHeight, 240, 64, 8971775, 11923967, 0, 10037772, 0, graphics);
        // Portrait of the current line, 0 for none.
        final byte portraitId = this.dialogScripts[MainCanvas.dialogId][MainCanvas.dialogLine];
        this.drawPortrait(graphics, offsetX + 6, offsetY + MainCanvas.screenHeight - 7, portraitId);
        // The continue arrow switches between two 14 px frames every second frame.
        Renderer.drawRegionDirect(graphics, 17, offsetX + MainCanvas.screenWidth - 5, offsetY + MainCanvas.screenHeight, (MainCanvas.frameCounter / 2 % 2 == 0) ? 14 : 0, 0, 14, 12, 40, 0);
        graphics.setColor(16777215);
        graphics.setFont(MainCanvas.smallFont);
        // The line is cut into 8-character chunks. The box shows two of them at a time, 20 px
        // apart, starting at textLine.
        final Vector wrappedLines = this.wrapText(this.dialogTexts[MainCanvas.dialogId][MainCanvas.dialogLine], 8);
        final int lineCount = wrappedLines.size();
        // While scrolling, a third chunk is drawn and all three move up 5 px per frame under a 40
        // px clip. After 4 frames, which is 20 px or one row, textLine advances by one.
        if (this.textScrolling) {
            graphics.setClip(offsetX, offsetY + MainCanvas.screenHeight - 47, MainCanvas.screenWidth, 40);
            for (int i = MainCanvas.textLine; i < MainCanvas.textLine + 2 + 1; ++i) {
                if (i <= lineCount - 1) {
                    graphics.drawString((String)wrappedLines.elementAt(i), offsetX + 50 + 14 + ((portraitId == 0) ? -20 : 0), offsetY + MainCanvas.screenHeight - 46 + (i - MainCanvas.textLine) * 20 - MainCanvas.sceneTimer * 5, 20);
                }
            }
            // On the last dialog line with no wrapped line left below, the dialog ends and
            // onDialogEnd applies its effect. Otherwise, once the current line's chunks run out,
            // the next dialog line starts from its first chunk.
            if (MainCanvas.dialogLine >= this.dialogTexts[MainCanvas.dialogId].length - 1) {
                if (MainCanvas.textLine + 1 > lineCount - 1) {
                    this.onDialogEnd();
                    this.textScrolling = false;
                    return;
                }
            }
            else if (MainCanvas.textLine + 1 >= lineCount) {
                ++MainCanvas.dialogLine;
                MainCanvas.textLine = 0;
                MainCanvas.sceneTimer = 0;
                this.textScrolling = false;
                return;
            }
            // Example: a 20-character line gives chunks of 8, 8 and 4. The first confirm scrolls
            // to textLine 1 and the second to textLine 2, leaving the last chunk alone at the top.
            // The third confirm finds no chunk below and ends the line, or the dialog if it was
            // the last line.
            ++MainCanvas.sceneTimer;
            if (MainCanvas.sceneTimer >= 4) {
                this.textScrolling = false;
                if (MainCanvas.dialogLine >= this.dialogTexts[MainCanvas.dialogId].length - 1) {
                    if (MainCanvas.textLine + 1 > lineCount - 1) {
                        this.onDialogEnd();
                        MainCanvas.sceneTimer = 0;
                        this.textScrolling = false;
                        return;
                    }
                    ++MainCanvas.textLine;
                }
                else {
                    if (MainCanvas.textLine + 1 >= lineCount) {
                        ++MainCanvas.dialogLine;
                        MainCanvas.textLine = 0;
                        MainCanvas.sceneTimer = 0;
                        this.textScrolling = false;
                        return;
                    }
                    ++MainCanvas.textLine;
                }
                this.textScrolling = false;
            }
        }
        else {
            // At rest only two chunks are drawn and no clip is set.
            for (int j = MainCanvas.textLine; j < MainCanvas.textLine + 2; ++j) {
                if (j <= lineCount - 1) {
                    graphics.drawString((String)wrappedLines.elementAt(j), offsetX + 50 + 14 + ((portraitId == 0) ? -20 : 0), offsetY + MainCanvas.screenHeight - 46 + (j - MainCanvas.textLine) * 20, 20);
                }
            }
        }
    }
    
    /**
     * Nested outlines of a box whose bottom edge is bottomY, growing upward by height. unusedColor
     * is not used.
     */
    public void drawRoundBox(final int x, final int bottomY, final int width, final int height, final int middleColor, final int innerColor, final int outerColor, final int fillColor, final int unusedColor, final Graphics graphics) {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return;
        }
        graphics.setColor(outerColor);
        graphics.drawRect(x, bottomY - height, width, height);
        graphics.setColor(outerColor);
        graphics.drawRect(x + 1, bottomY - height, width - 2, height);
        graphics.setColor(middleColor);
        graphics.drawRect(x + 1, bottomY + 1 - height, width - 2, height - 2);
        graphics.setColor(middleColor);
        graphics.drawRect(x + 2, bottomY + 1 - height, width - 4, height - 2);
        graphics.setColor(innerColor);
        graphics.drawRect(x + 2, bottomY + 2 - height, width - 4, height - 4);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, bottomY + 2 - height, width - 2, height - 4);
    }
    
    /**
     * Applies the effect of the dialog that just ended, chosen by dialogId. Cases 0, 12 and 37
     * start a transition or a load and return early. The other cases, and dialog ids without a
     * case, end in the common tail that resumes play.
     */
    public void onDialogEnd() {
        if (MainCanvas.checkSeed7 != Guard.seeds[7]) {
            return;
        }
        // stage.flags tracks tasks: -1 not started, 0 current, 1 finished. Most cases finish task
        // n and make task n + 1 current; for example dialog 13 sets flags[2] = 1 and flags[3] = 0.
        switch (MainCanvas.dialogId) {
            // Dialog 0 keeps the current stage in savedStage and starts the burst with nextStage
            // -1, which drawBurst turns into a return to the world map.
            case 0: {
                setScene((byte)15);
                this.stage.savedStage = GameStage.stageId;
                this.stage.nextStage = -1;
                this.stage.scriptTimer = -10;
                for (int i = 0; i < this.stage.flags.length; ++i) {
                    if (this.stage.flags[i] == 0) {
                        this.stage.lastFlagIndex = i;
                        break;
                    }
                }
                return;
            }
            case 2: {
                this.stage.scriptActive = true;
                break;
            }
            case 3:
            case 4: {
                this.stage.scriptActive = false;
                if (MainCanvas.dialogId == 4) {
                    this.stage.flags[1] = 0;
                }
                break;
            }
            case 5: {
                GameStage.bossDefeated = true;
                break;
            }
            // Dialogs 6, 16, 19, 24, 31 and 33 open world-map zones 2, 7, 8, 5, 9 and 4.
            case 6: {
                this.stage.scriptActive = false;
                this.unlockFlags[2] = 1;
                this.stage.flags[1] = 1;
                this.stage.flags[2] = 0;
                this.stage.nextStage = -1;
                break;
            }
            // Dialog 12 ends the new-game opening. Task 0 becomes current and loading starts with
            // the stageId and nextStage that resetGame left.
            case 12: {
                setScene((byte)1);
                this.stage.flags[0] = 0;
                for (int j = 0; j < this.stage.flags.length; ++j) {
                    if (this.stage.flags[j] == 0) {
                        this.stage.lastFlagIndex = j;
                        break;
                    }
                }
                return;
            }
            case 13: {
                this.stage.flags[2] = 1;
                this.stage.flags[3] = 0;
                break;
            }
            case 14: {
                this.stage.flags[3] = 1;
                this.stage.flags[4] = 0;
                break;
            }
            case 16: {
                this.unlockFlags[7] = 1;
                this.stage.flags[4] = 1;
                this.stage.flags[5] = 0;
                break;
            }
            // Dialogs 17, 25, 28 and 38 restart the stage script at steps 3, 4, 5 and 6, each with
            // scriptTimer -10.
            case 17: {
                this.stage.scriptTimer = -10;
                this.stage.scriptStep = 3;
                this.stage.scriptActive = true;
                break;
            }
            case 18: {
                this.stage.flags[5] = 1;
                this.stage.flags[6] = 0;
                this.stage.scriptActive = false;
                break;
            }
            case 19: {
                this.stage.flags[6] = 1;
                this.stage.flags[7] = 0;
                this.unlockFlags[8] = 1;
                PlayerSprite.maxCycle = 1;
                break;
            }
            case 20: {
                this.stage.flags[7] = 1;
                this.stage.flags[8] = 0;
                break;
            }
            case 22: {
                this.stage.flags[8] = 1;
                this.stage.flags[9] = 0;
                break;
            }
            case 23: {
                this.stage.flags[9] = 1;
                this.stage.flags[10] = 0;
                PlayerSprite.maxCycle = 2;
                break;
            }
            case 24: {
                this.stage.flags[10] = 1;
                this.stage.flags[11] = 0;
                this.unlockFlags[5] = 1;
                break;
            }
            case 25: {
                TileMap.shakeTimer = 6;
                this.stage.scriptTimer = -10;
                this.stage.scriptStep = 4;
                this.stage.scriptActive = true;
                break;
            }
            case 27: {
                this.stage.flags[11] = 1;
                this.stage.flags[12] = 0;
                break;
            }
            case 28: {
                this.stage.flags[12] = 1;
                this.stage.scriptTimer = -10;
                this.stage.scriptStep = 5;
                this.stage.scriptActive = true;
                break;
            }
            case 31: {
                this.stage.flags[13] = 0;
                this.unlockFlags[9] = 1;
                this.stage.scriptActive = false;
                break;
            }
            case 33: {
                this.stage.flags[13] = 1;
                this.stage.flags[14] = 0;
                this.unlockFlags[4] = 1;
                break;
            }
            case 34: {
                this.stage.flags[14] = 1;
                this.stage.flags[15] = 0;
                break;
            }
            case 35: {
                this.stage.flags[15] = 1;
                this.stage.flags[16] = 0;
                break;
            }
            // Dialog 37 starts the burst with nextStage -2. drawBurst then loads stage 0, and
            // drawLoading opens dialog 38 when that load finishes.
            case 37: {
                setScene((byte)15);
                this.stage.nextStage = -2;
                return;
            }
            // Dialog 38 sets nextStage 0 so the next load is ordinary, finishes the last task and
            // places the player at (100, 168) in state 50.
            case 38: {
                this.stage.nextStage = 0;
                this.stage.flags[16] = 1;
                this.stage.scriptTimer = -10;
                this.stage.scriptStep = 6;
                this.stage.scriptActive = true;
                GameStage.player.setState((byte)50);
                GameStage.player.posX = 100;
                GameStage.player.posY = 168;
                break;
            }
        }
        // Common tail: back to play, with lastFlagIndex on the first current task (flag 0). If no
        // flag is 0 it keeps its value.
        MainCanvas.pendingClear = false;
        setScene((byte)7);
        for (int k = 0; k < this.stage.flags.length; ++k) {
            if (this.stage.flags[k] == 0) {
                this.stage.lastFlagIndex = k;
                break;
            }
        }
    }
    
    private void drawBurst(final Graphics graphics) {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return;
        }
        // Each cell gets a square centred in it whose side is twice the row's radius, capped at
        // cellSize. A row is therefore fully closed once its radius passes cellSize / 2, which is
        // 15 px on the default screen.
        if (this.burstRadius[0] < this.burstLimit) {
            for (int i = 0; i < this.cellRows; ++i) {
                for (int j = 0; j < this.cellCols; ++j) {
                    Renderer.addRect((byte)1, TileMap.scrollX + this.cellSize / 2 + j * this.cellSize - ((this.burstRadius[i] > this.cellSize / 2) ? (this.cellSize / 2) : this.burstRadius[i]), TileMap.scrollY + this.cellSize / 2 + i * this.cellSize - ((this.burstRadius[i] > this.cellSize / 2) ? (this.cellSize / 2) : this.burstRadius[i]), (this.burstRadius[i] * 2 > this.cellSize) ? this.cellSize : (this.burstRadius[i] * 2), (this.burstRadius[i] * 2 > this.cellSize) ? this.cellSize : (this.burstRadius[i] * 2), true, 20, 0, 500);
                }
            }
        }
        else {
            // Finished: the radii are cleared and the next scene is chosen from the player's hp
            // and the stage's nextStage.
            for (int k = 0; k < this.cellRows; ++k) {
                this.burstRadius[k] = 0;
            }
            TileMap.setScroll(0, 0);
            // hp 0 or less goes to the retry or menu choice (20) and sets eventCode to -1.
            if (GameStage.player.hp <= 0) {
                Renderer.releaseAllImages();
                setScene((byte)20);
                this.eventCode = -1;
            }
            else if (this.stage.nextStage == -2) {
                setScene((byte)1);
                GameStage.stageId = 0;
                this.restoreMusic();
            }
            else {
                // nextStage -1 means back to the world map through loading mode 1. The early
                // return also skips the counters below.
                if (this.stage.nextStage == -1) {
                    this.subState = 1;
                    setScene((byte)1);
                    return;
                }
                setScene((byte)1);
                GameStage.stageId = this.stage.nextStage;
            }
        }
        ++MainCanvas.sceneTimer;
        ++this.burstRadius[0];
        // Each frame row 0 grows by one, and each later row grows once the row above exceeds
        // burstStep. Since the loop runs top to bottom within one frame, row k starts one frame
        // after row k - 1 and stays k behind. When row 0 reaches burstLimit 28, row 10 has 18,
        // past the 15 needed.
        for (int l = 0; l < this.burstRadius.length - 1; ++l) {
            if (this.burstRadius[l] > this.burstStep) {
                ++this.burstRadius[l + 1];
            }
        }
    }
    
    private void drawFlash(final Graphics graphics) {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return;
        }
        // For the first 10 frames, four entries starting at 0, 90, 180 and 270 are queued at depth
        // 3000 over a 500 px square around the view centre. Their last size argument shrinks from
        // 90 by 9 each frame down to 9. Then play (7) starts and introFlag clears.
        if (MainCanvas.sceneTimer < 10) {
            for (int i = 0; i < 4; ++i) {
                Renderer.addRoundRect((byte)2, TileMap.scrollX - 250 + MainCanvas.screenWidth / 2, TileMap.scrollY - 250 + MainCanvas.screenHeight / 2, 500, 500, i * 90, (10 - MainCanvas.sceneTimer) * 9, true, 20, 0, 3000);
            }
        }
        else {
            setScene((byte)7);
            MainCanvas.introFlag = false;
        }
        ++MainCanvas.sceneTimer;
    }
    
    void drawCredits(final Graphics graphics) {
        if (MainCanvas.checkSeed6 != Guard.seeds[6]) {
            return;
        }
        for (int i = 0; i < MainCanvas.creditStrings.length; ++i) {
            // Lines are 30 px apart and rise 4 px per frame from the bottom edge.
            Renderer.addText((byte)4, MainCanvas.creditStrings[i], TileMap.scrollX + (MainCanvas.screenWidth >>> 1), TileMap.scrollY + MainCanvas.screenHeight - MainCanvas.sceneTimer * 4 + i * 30, 0x10 | 0x1, 16777215, 1);
        }
        // The roll restarts from the bottom once sceneTimer passes (screenHeight + lines * 20) / 2
        // + 10. With 6 lines on 320 px that is 230 frames. It repeats until the right soft key
        // leaves.
        if (++MainCanvas.sceneTimer > (MainCanvas.screenHeight + MainCanvas.creditStrings.length * 20) / 2 + 10) {
            MainCanvas.sceneTimer = 0;
        }
    }
    
    void drawHelpList(final Graphics graphics) {
        if (MainCanvas.checkSeed0 != Guard.seeds[0]) {
            return;
        }
        drawPanel(TileMap.scrollX, TileMap.scrollY, MainCanvas.screenWidth, MainCanvas.screenHeight, 1, 14609617);
        final int linesPerPage = 7;
        // Page count is the ceiling of lines / 7. The 43 lines now in helpStrings give 42 / 7 +
        // 1 = 7 pages, the last holding one line.
        this.helpPages = (MainCanvas.helpStrings.length - 1) / linesPerPage + 1;
        // An out-of-range page wraps by one page count, so -1 becomes 6 when there are 7 pages.
        // The keys themselves only step within range.
        if (MainCanvas.sceneTimer >= this.helpPages || MainCanvas.sceneTimer < 0) {
            MainCanvas.sceneTimer = (MainCanvas.sceneTimer + this.helpPages) % this.helpPages;
        }
        // Page p starts at line p * 7 and the loop stops at the end of the list, so the last page
        // may hold fewer lines.
        final int firstLine = MainCanvas.sceneTimer * linesPerPage;
        graphics.setFont(MainCanvas.defaultFont);
        for (int i = 0; i < linesPerPage && firstLine + i < MainCanvas.helpStrings.length; ++i) {
            Renderer.addText((byte)4, MainCanvas.helpStrings[firstLine + i], TileMap.scrollX + (MainCanvas.screenWidth >>> 1), 20 + i * 30 + TileMap.scrollY, 17, 0, 111);
        }
        // An arrow shows only when a page exists in that direction.
        if (MainCanvas.sceneTimer != 0) {
            Renderer.addText((byte)4, "<<", (MainCanvas.screenWidth >>> 1) - 1 + TileMap.scrollX, 280 + TileMap.scrollY, 24, 0, 111);
        }
        if (MainCanvas.sceneTimer != this.helpPages - 1) {
            Renderer.addText((byte)4, ">>", (MainCanvas.screenWidth >>> 1) + 1 + TileMap.scrollX, 280 + TileMap.scrollY, 20, 0, 111);
        }
        Renderer.addText((byte)4, "\u8fd4\u56de", TileMap.scrollX + MainCanvas.screenWidth, MainCanvas.screenHeight - 1 + TileMap.scrollY, 40, 0, 111);
    }
    
    void drawThanksPage(final Graphics graphics) {
        if (MainCanvas.checkSeed7 != Guard.seeds[7]) {
            return;
        }
        TileMap.setScroll(0, 0);
        final String[] lines = { "\u611f\u8c22\u4f7f\u7528" };
        graphics.setFont(MainCanvas.defaultFont);
        for (int i = 0; i < lines.length; ++i) {
            Renderer.addText((byte)4, lines[i], MainCanvas.screenWidth >>> 1, 40 + i * 20, 0x10 | 0x1, 16777215, 1);
        }
        // Scene 21: after 30 frames the application quits through GameMIDlet.quitApp.
        if (++MainCanvas.sceneTimer > 30) {
            GameMIDlet.quitApp();
        }
    }
    
    void drawSettings(final Graphics graphics) {
        if (MainCanvas.checkSeed2 != Guard.seeds[2]) {
            return;
        }
        this.fillScreen(graphics, 0);
        Renderer.addText((byte)4, "\u6e38\u620f\u8bbe\u7f6e", (MainCanvas.screenWidth >>> 1) + 1 + TileMap.scrollX, 30 + TileMap.scrollY, 17, 15790335, 1);
        Renderer.addText((byte)4, "\u58f0\u97f3", 70 + TileMap.scrollX, 90 + TileMap.scrollY, 0x10 | 0x1, 16777215, 1);
        // One of two labels appears depending on musicOn. The confirm keys in scene 4 toggle it
        // and the right soft key leaves.
        Renderer.addText((byte)4, MainCanvas.musicOn ? "\u5f00" : "\u5173", 110 + TileMap.scrollX, 90 + TileMap.scrollY, 0x10 | 0x1, 16777215, 1);
        Renderer.addText((byte)4, "\u8fd4\u56de", TileMap.scrollX + MainCanvas.screenWidth, MainCanvas.screenHeight - 1 + TileMap.scrollY, 40, 15790335, 111);
    }
    
    /**
     * Wraps a cursor one step past either end: below 0 gives count - 1, above count - 1 gives 0.
     * Values further out than one step are not wrapped.
     */
    public int wrapIndex(final int index, final int count) {
        if (MainCanvas.checkSeed5 != Guard.seeds[5]) {
            return 0;
        }
        int wrapped = (byte)index;
        if (index < 0) {
            wrapped = count - 1;
        }
        if (index > count - 1) {
            wrapped = 0;
        }
        return wrapped;
    }
    
    public void restoreMusic() {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return;
        }
        // The loader makes the player on its fourth tick; before that there is nothing to play.
        if (!MainCanvas.musicOn || MainCanvas.midiPlayer == null) {
            return;
        }
        // The main menu always gets track 0. Elsewhere stage -1 gets track 0 and any other stage
        // track 1.
        if (MainCanvas.sceneId == 2) {
            MainCanvas.midiPlayer.play(0);
        }
        else {
            switch (GameStage.stageId) {
                case -1: {
                    MainCanvas.midiPlayer.play(0);
                    break;
                }
                default: {
                    MainCanvas.midiPlayer.play(1);
                    break;
                }
            }
        }
    }
    
    /**
     * Every key first goes to stage.onKeyPressed, whatever the scene, and then the scene's own
     * branch runs. Scenes without a case here ignore the key. Codes match by number: -1 to -4 are
     * the directions, -5 is fire, and -6 and -7 are the left and right soft keys.
     */
    public void keyPressed(final int keyCode) {
        if (MainCanvas.checkSeed0 != Guard.seeds[0]) {
            return;
        }
        this.stage.onKeyPressed(keyCode);
        switch (MainCanvas.sceneId) {
            // Splash chain: -3 leads to -2, then to the sound prompt (33). -1 also leads to 33,
            // and 0 to the main menu. Each step frees the image its splash showed.
            case -3: {
                Renderer.releaseImage(65);
                setScene((byte)-2);
                break;
            }
            case -2: {
                Renderer.releaseImage(80);
                setScene((byte)33);
                break;
            }
            case -1: {
                Renderer.releaseImage(22);
                setScene((byte)33);
                break;
            }
            case 0: {
                Renderer.releaseImage(60);
                setScene((byte)2);
                break;
            }
            case 2: {
                switch (keyCode) {
                    // Left and right move through the six rows and wrap at both ends.
                    case -4:
                    case KEY_NUM6: {
                        if (MainCanvas.menuCursor < this.mainMenuNames.length - 1) {
                            ++MainCanvas.menuCursor;
                            break;
                        }
                        MainCanvas.menuCursor = 0;
                        break;
                    }
                    case -3:
                    case KEY_NUM4: {
                        if (MainCanvas.menuCursor > 0) {
                            --MainCanvas.menuCursor;
                            break;
                        }
                        MainCanvas.menuCursor = this.mainMenuNames.length - 1;
                        break;
                    }
                    case -5:
                    case -6:
                    case KEY_NUM5: {
                        // Row 0 opens dialog 12 and resets the game. Row 1 reads the headers of
                        // all four slots and opens the load list (31). Rows 2 to 4 open help,
                        // credits and settings, and settings stops the music. Row 5 opens the exit
                        // screen and closes the player.
                        switch (MainCanvas.menuCursor) {
                            case 0: {
                                this.stage.openDialog(12);
                                this.resetGame();
                                break;
                            }
                            case 1: {
                                this.loadGame(1, false);
                                this.loadGame(2, false);
                                this.loadGame(3, false);
                                this.loadGame(0, false);
                                setScene((byte)31);
                                break;
                            }
                            case 2: {
                                setScene((byte)5);
                                break;
                            }
                            case 3: {
                                setScene((byte)6);
                                break;
                            }
                            case 4: {
                                setScene((byte)4);
                                MainCanvas.midiPlayer.stopPlayer();
                                break;
                            }
                            case 5: {
                                setScene((byte)21);
                                MainCanvas.midiPlayer.closePlayer();
                                break;
                            }
                        }
                        MainCanvas.menuCursor = 0;
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (keyCode) {
                    case -4:
                    case KEY_NUM6: {
                        if (MainCanvas.menuCursor < this.pauseMenuNames.length - 1) {
                            ++MainCanvas.menuCursor;
                            break;
                        }
                        MainCanvas.menuCursor = 0;
                        break;
                    }
                    case -3:
                    case KEY_NUM4: {
                        if (MainCanvas.menuCursor > 0) {
                            --MainCanvas.menuCursor;
                            break;
                        }
                        MainCanvas.menuCursor = this.pauseMenuNames.length - 1;
                        break;
                    }
                    case -5:
                    case -6:
                    case KEY_NUM5: {
                        // Pause rows: 0 resumes play, and 1 returns to the main menu, restarting
                        // track 0 when music is on. Rows 2 to 5 act as on the main menu, except
                        // that exit here leaves the player open.
                        switch (MainCanvas.menuCursor) {
                            case 0: {
                                setScene((byte)7);
                                break;
                            }
                            case 1: {
                                setScene((byte)2);
                                if (MainCanvas.musicOn) {
                                    MainCanvas.midiPlayer.play(0);
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                setScene((byte)5);
                                break;
                            }
                            case 3: {
                                setScene((byte)6);
                                break;
                            }
                            case 4: {
                                setScene((byte)4);
                                MainCanvas.midiPlayer.stopPlayer();
                                break;
                            }
                            case 5: {
                                setScene((byte)21);
                                break;
                            }
                        }
                        MainCanvas.menuCursor = 0;
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (keyCode) {
                    case -5:
                    case -6:
                    case KEY_NUM5: {
                        // Confirm only flips the flag. Entering settings stopped the player, and
                        // the right soft key's restoreMusic restarts it only if musicOn is then
                        // true.
                        MainCanvas.musicOn = !MainCanvas.musicOn;
                        break;
                    }
                    case -7: {
                        setScene(MainCanvas.lastSceneId);
                        this.restoreMusic();
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (keyCode) {
                    case -4:
                    case KEY_NUM6: {
                        // Page keys stop at the first and last page instead of wrapping.
                        if (MainCanvas.sceneTimer < this.helpPages - 1) {
                            ++MainCanvas.sceneTimer;
                            break;
                        }
                        break;
                    }
                    case -3:
                    case KEY_NUM4: {
                        if (MainCanvas.sceneTimer > 0) {
                            --MainCanvas.sceneTimer;
                            break;
                        }
                        break;
                    }
                    case -7: {
                        MainCanvas.sceneTimer = 0;
                        setScene(MainCanvas.lastSceneId);
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (keyCode) {
                    case -7: {
                        setScene(MainCanvas.lastSceneId);
                        break;
                    }
                }
                break;
            }
            case 28: {
                switch (keyCode) {
                    case -7: {
                        setScene(MainCanvas.lastSceneId);
                        break;
                    }
                }
                break;
            }
            case 7: {
                GameStage.player.keyPressed(keyCode);
                break;
            }
            case 8: {
                switch (keyCode) {
                    case -1: {
                        // Scene 8 uses sceneTimer as a three-row cursor that wraps at both ends.
                        // Confirm goes to loading (1), the main menu (2) or the exit screen (21).
                        MainCanvas.sceneTimer = ((MainCanvas.sceneTimer - 1 <= -1) ? 2 : (MainCanvas.sceneTimer - 1));
                        break;
                    }
                    case -2: {
                        MainCanvas.sceneTimer = ((MainCanvas.sceneTimer + 1 >= 3) ? 0 : (MainCanvas.sceneTimer + 1));
                        break;
                    }
                    case -6:
                    case -5: {
                        switch (MainCanvas.sceneTimer) {
                            case 0: {
                                setScene((byte)1);
                                break;
                            }
                            case 1: {
                                setScene((byte)2);
                                break;
                            }
                            case 2: {
                                setScene((byte)21);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (keyCode) {
                    case -6: {
                        setScene((byte)7);
                        break;
                    }
                }
                break;
            }
            case 10: {
                switch (keyCode) {
                    case -5:
                    case KEY_NUM5: {
                        // Confirm starts one scroll step, with its frame count at 0, only when no
                        // step is already running.
                        if (!this.textScrolling) {
                            this.textScrolling = true;
                            MainCanvas.sceneTimer = 0;
                        }
                        break;
                    }
                }
                break;
            }
            case 20: {
                switch (keyCode) {
                    case -1:
                    case KEY_NUM2: {
                        // Up and down switch sceneTimer between rows 0 and 1.
                        if (MainCanvas.sceneTimer > 0) {
                            --MainCanvas.sceneTimer;
                            break;
                        }
                        MainCanvas.sceneTimer = 1;
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        if (MainCanvas.sceneTimer < 1) {
                            ++MainCanvas.sceneTimer;
                            break;
                        }
                        MainCanvas.sceneTimer = 0;
                        break;
                    }
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        Renderer.releaseAllImages();
                        switch (MainCanvas.sceneTimer) {
                            // Row 0 retries: the script stops, experience is zeroed, stages 11 and
                            // 16 set their task flags back, and loading (1) starts without
                            // changing stageId. Row 1 goes to the main menu.
                            case 0: {
                                this.stage.scriptActive = false;
                                GameStage.player.exp = 0;
                                if (GameStage.stageId == 11) {
                                    this.stage.flags[11] = 0;
                                }
                                if (GameStage.stageId == 16) {
                                    this.stage.flags[15] = 0;
                                    this.stage.flags[16] = -1;
                                }
                                setScene((byte)1);
                                break;
                            }
                            case 1: {
                                setScene((byte)2);
                                if (MainCanvas.musicOn) {
                                    MainCanvas.midiPlayer.play(0);
                                    break;
                                }
                                break;
                            }
                        }
                        MainCanvas.sceneTimer = 0;
                        break;
                    }
                }
                break;
            }
            case 22: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        // Confirm, also sent by drawEndingText when its scroll ends, goes to the
                        // thanks screen (18) after the closing text and to loading (1) after the
                        // opening text.
                        if (this.endingFlag) {
                            setScene((byte)18);
                            this.choiceList = null;
                            break;
                        }
                        this.choiceList = null;
                        setScene((byte)1);
                        break;
                    }
                }
                break;
            }
            case 23: {
                switch (keyCode) {
                    case -1:
                    case KEY_NUM2: {
                        // Five tabs that wrap. Confirm opens the stat panel, the equipment list,
                        // the bag, the quest panel, or the save list after reading all four
                        // headers.
                        MainCanvas.menuIndexes[0] = (((MainCanvas.menuIndexes[0] - 1 < 0) ? 4 : (MainCanvas.menuIndexes[0] - 1)));
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        MainCanvas.menuIndexes[0] = (((MainCanvas.menuIndexes[0] + 1 > 4) ? 0 : (MainCanvas.menuIndexes[0] + 1)));
                        break;
                    }
                    case -5:
                    case -6:
                    case KEY_NUM5: {
                        switch (MainCanvas.menuIndexes[0]) {
                            case 0: {
                                setScene((byte)24);
                                break;
                            }
                            case 1: {
                                setScene((byte)25);
                                break;
                            }
                            case 2: {
                                setScene((byte)26);
                                break;
                            }
                            case 3: {
                                setScene((byte)35);
                                break;
                            }
                            case 4: {
                                this.loadGame(0, false);
                                this.loadGame(1, false);
                                this.loadGame(2, false);
                                this.loadGame(3, false);
                                setScene((byte)30);
                                break;
                            }
                        }
                        break;
                    }
                    case -7: {
                        // Leaving the menu recomputes stats from the equipment and clears pending
                        // effects before play resumes.
                        this.recomputeStats();
                        GameStage.pendingEffects.removeAllElements();
                        setScene((byte)7);
                        break;
                    }
                }
                break;
            }
            case 24: {
                switch (keyCode) {
                    case -7: {
                        setScene((byte)23);
                        break;
                    }
                }
                break;
            }
            case 25: {
                switch (keyCode) {
                    case -7: {
                        setScene((byte)23);
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        // The five equipment slots wrap. Confirm opens the action popup (27) only
                        // for an occupied slot.
                        MainCanvas.menuIndexes[2] = (((MainCanvas.menuIndexes[2] + 1 > 4) ? 0 : (MainCanvas.menuIndexes[2] + 1)));
                        break;
                    }
                    case -1:
                    case KEY_NUM2: {
                        MainCanvas.menuIndexes[2] = (((MainCanvas.menuIndexes[2] - 1 < 0) ? 4 : (MainCanvas.menuIndexes[2] - 1)));
                        break;
                    }
                    case -5:
                    case -6:
                    case KEY_NUM5: {
                        if (MainCanvas.equipSlots[MainCanvas.menuIndexes[2]][0] > 0) {
                            setScene((byte)27);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 26: {
                // number of occupied bag slots
                int bagCount = 0;
                // Movement is limited to occupied cells, so the cursor never lands on an empty
                // one.
                for (int i = 0; i < this.bagItems.length && this.bagItems[i][0] != 0; ++i) {
                    ++bagCount;
                }
                switch (keyCode) {
                    case -1:
                    case KEY_NUM2: {
                        // Up and down move a whole row of five. With 12 items, cell 3 moves down
                        // to 8, but cell 8 stays because 8 is not below 12 - 5 = 7.
                        if (MainCanvas.menuIndexes[3] > 4) {
                            MainCanvas.menuIndexes[3] -= 5;
                            break;
                        }
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        if (MainCanvas.menuIndexes[3] < bagCount - 5) {
                            MainCanvas.menuIndexes[3] += 5;
                            break;
                        }
                        break;
                    }
                    case -4:
                    case KEY_NUM6: {
                        if (MainCanvas.menuIndexes[3] < bagCount - 1) {
                            ++MainCanvas.menuIndexes[3];
                            break;
                        }
                        break;
                    }
                    case -3:
                    case KEY_NUM4: {
                        if (MainCanvas.menuIndexes[3] != 0) {
                            --MainCanvas.menuIndexes[3];
                            break;
                        }
                        break;
                    }
                    case -5:
                    case -6:
                    case KEY_NUM5: {
                        // An empty bag ignores confirm. Items with id 52 or more get the short
                        // menu, which has no use or decompose; the rest get the full action menu.
                        if (countEntries(this.bagItems) < 1) {
                            return;
                        }
                        if (this.bagItems[MainCanvas.menuIndexes[3]][1] >= 52) {
                            setScene((byte)36);
                            break;
                        }
                        setScene((byte)29);
                        break;
                    }
                    case -7: {
                        setScene((byte)23);
                        break;
                    }
                }
                break;
            }
            case 27: {
                switch (keyCode) {
                    case -2:
                    case KEY_NUM8: {
                        MainCanvas.menuIndexes[4] = (((MainCanvas.menuIndexes[4] + 1 > 2) ? 0 : (MainCanvas.menuIndexes[4] + 1)));
                        break;
                    }
                    case -1:
                    case KEY_NUM2: {
                        MainCanvas.menuIndexes[4] = (((MainCanvas.menuIndexes[4] - 1 < 0) ? 2 : (MainCanvas.menuIndexes[4] - 1)));
                        break;
                    }
                    case -5:
                    case -6:
                    case KEY_NUM5: {
                        switch (MainCanvas.menuIndexes[4]) {
                            case 0: {
                                // View checks the slot again before copying its id and level for
                                // the detail view.
                                if (MainCanvas.equipSlots[MainCanvas.menuIndexes[2]][0] > 0) {
                                    this.itemLevel = MainCanvas.equipSlots[MainCanvas.menuIndexes[2]][2];
                                    this.itemType = MainCanvas.equipSlots[MainCanvas.menuIndexes[2]][1];
                                    setScene((byte)28);
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                this.unequipItem();
                                setScene((byte)25);
                                break;
                            }
                            case 2: {
                                setScene((byte)25);
                                break;
                            }
                        }
                        break;
                    }
                    case -7: {
                        setScene((byte)25);
                        break;
                    }
                }
                break;
            }
            case 29: {
                switch (keyCode) {
                    case -1:
                    case KEY_NUM2: {
                        if (MainCanvas.menuIndexes[5] > 0) {
                            --MainCanvas.menuIndexes[5];
                            break;
                        }
                        MainCanvas.menuIndexes[5] = 4;
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        if (MainCanvas.menuIndexes[5] < 4) {
                            ++MainCanvas.menuIndexes[5];
                            break;
                        }
                        MainCanvas.menuIndexes[5] = 0;
                        break;
                    }
                    // This popup confirms only on fire and 5; the left soft key does nothing here.
                    case -5:
                    case KEY_NUM5: {
                        switch (MainCanvas.menuIndexes[5]) {
                            case 0: {
                                this.itemType = this.bagItems[MainCanvas.menuIndexes[3]][1];
                                this.itemLevel = this.bagItems[MainCanvas.menuIndexes[3]][2];
                                setScene((byte)28);
                                break;
                            }
                            case 1: {
                                // Use, decompose and drop can remove or shift bag rows, so each of
                                // them returns the cursor to cell 0.
                                GameStage.addEffect(0, 0, (byte)13, 0, this.bagItems[MainCanvas.menuIndexes[3]][1], 0);
                                this.useItem(MainCanvas.menuIndexes[3]);
                                setScene((byte)26);
                                MainCanvas.menuIndexes[3] = 0;
                                break;
                            }
                            case 2: {
                                this.decomposeItem(MainCanvas.menuIndexes[3]);
                                setScene((byte)26);
                                MainCanvas.menuIndexes[3] = 0;
                                break;
                            }
                            case 3: {
                                GameStage.addEffect(0, 0, (byte)13, 0, this.bagItems[MainCanvas.menuIndexes[3]][1], 1);
                                GameStage.addDrop(GameStage.player.posX + 15, GameStage.player.posY + 5, this.bagItems[MainCanvas.menuIndexes[3]][1], this.bagItems[MainCanvas.menuIndexes[3]][2]);
                                removeEntry(MainCanvas.menuIndexes[3], this.bagItems);
                                setScene((byte)26);
                                MainCanvas.menuIndexes[3] = 0;
                                break;
                            }
                            case 4: {
                                setScene((byte)26);
                                break;
                            }
                        }
                        break;
                    }
                    case -7: {
                        setScene((byte)26);
                        break;
                    }
                }
                break;
            }
            case 30:
            case 31: {
                switch (keyCode) {
                    case -1:
                    case KEY_NUM2: {
                        if (MainCanvas.menuIndexes[6] > 0) {
                            --MainCanvas.menuIndexes[6];
                            break;
                        }
                        MainCanvas.menuIndexes[6] = 3;
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        if (MainCanvas.menuIndexes[6] < 3) {
                            ++MainCanvas.menuIndexes[6];
                            break;
                        }
                        MainCanvas.menuIndexes[6] = 0;
                        break;
                    }
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        // The load list (31) restores the slot and starts loading, or starts a new
                        // game with dialog 12 when the slot's level byte is -1. The save list (30)
                        // writes the slot and stays open.
                        if (MainCanvas.sceneId == 31) {
                            this.loadGame(MainCanvas.menuIndexes[6], true);
                            if (MainCanvas.saveSlots[MainCanvas.menuIndexes[6]][6] == -1) {
                                this.resetGame();
                                this.stage.openDialog(12);
                                return;
                            }
                            setScene((byte)1);
                            break;
                        }
                        this.saveGame(MainCanvas.menuIndexes[6]);
                        break;
                    }
                    case -7: {
                        setScene(MainCanvas.lastSceneId);
                        break;
                    }
                }
                break;
            }
            case 32: {
                switch (keyCode) {
                    case -5:
                    case KEY_NUM5: {
                        // Off the unlocked zones selectedZone is -1, and the key does nothing.
                        if (this.selectedZone < 0) {
                            break;
                        }
                        // Entering a zone starts loading (1) with that zone's stage id. When the
                        // current stageId is 2, task 1 is also marked finished.
                        setScene((byte)1);
                        this.actionLocked = true;
                        if (GameStage.stageId == 2) {
                            this.stage.flags[1] = 1;
                        }
                        GameStage.player.moving = false;
                        GameStage.stageId = this.zoneStageIds[this.selectedZone];
                        break;
                    }
                }
                break;
            }
            case 33: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        // Both answers go to the startup loading screen; they differ only in
                        // musicOn.
                        MainCanvas.musicOn = true;
                        setScene((byte)34);
                        break;
                    }
                    case -7: {
                        setScene((byte)34);
                        MainCanvas.musicOn = false;
                        break;
                    }
                }
                break;
            }
            case 35: {
                switch (keyCode) {
                    case -7: {
                        setScene(MainCanvas.lastSceneId);
                        break;
                    }
                }
                break;
            }
            case 36: {
                switch (keyCode) {
                    case -1:
                    case KEY_NUM2: {
                        if (MainCanvas.menuIndexes[7] > 0) {
                            --MainCanvas.menuIndexes[7];
                            break;
                        }
                        MainCanvas.menuIndexes[7] = 2;
                        break;
                    }
                    case -2:
                    case KEY_NUM8: {
                        if (MainCanvas.menuIndexes[7] < 2) {
                            ++MainCanvas.menuIndexes[7];
                            break;
                        }
                        MainCanvas.menuIndexes[7] = 0;
                        break;
                    }
                    case -5:
                    case KEY_NUM5: {
                        // Short menu: view, drop or cancel, with the same effects as the matching
                        // rows of the full menu.
                        switch (MainCanvas.menuIndexes[7]) {
                            case 0: {
                                this.itemType = this.bagItems[MainCanvas.menuIndexes[3]][1];
                                this.itemLevel = this.bagItems[MainCanvas.menuIndexes[3]][2];
                                setScene((byte)28);
                                break;
                            }
                            case 1: {
                                GameStage.addEffect(0, 0, (byte)13, 0, this.bagItems[MainCanvas.menuIndexes[3]][1], 1);
                                GameStage.addDrop(GameStage.player.posX + 15, GameStage.player.posY + 5, this.bagItems[MainCanvas.menuIndexes[3]][1], this.bagItems[MainCanvas.menuIndexes[3]][2]);
                                removeEntry(MainCanvas.menuIndexes[3], this.bagItems);
                                setScene((byte)26);
                                MainCanvas.menuIndexes[3] = 0;
                                break;
                            }
                            case 2: {
                                setScene((byte)26);
                                break;
                            }
                        }
                        break;
                    }
                    case -7: {
                        setScene((byte)26);
                        break;
                    }
                }
                break;
            }
            case 50: {
                // Resumes without setScene, so the paused scene keeps its sceneTimer and
                // lastSceneId. The music is picked for that scene.
                MainCanvas.sceneId = this.savedScene;
                this.restoreMusic();
                this.pendingHide = false;
                break;
            }
        }
    }
    
    public void keyReleased(final int keyCode) {
        if (MainCanvas.checkSeed6 != Guard.seeds[6]) {
            return;
        }
        // Releases matter only in play and on the world map, where they end the player's movement.
        if (MainCanvas.sceneId == 7) {
            GameStage.player.keyReleased(keyCode);
        }
        else if (MainCanvas.sceneId == 32) {
            GameStage.player.stopDirectionMove(keyCode);
        }
    }
    
    public void drawSlotFrame(final Graphics graphics, final int x, final int y, final int n3, final int n4) {
        if (MainCanvas.checkSeed3 != Guard.seeds[3]) {
            return;
        }
        Renderer.addSprite(16, x, y, 0, 0, 177, 47, 20, (byte)0, 100);
    }
    
    private void flushSprites(final Graphics graphics) {
        if (MainCanvas.checkSeed6 != Guard.seeds[6]) {
            return;
        }
        // Sort first, then draw in depth order through effectOrder. Resetting effectCount empties
        // the queue for the next frame.
        this.sortSprites();
        for (int i = 0; i < Renderer.effectCount; ++i) {
            Renderer.drawEffect(graphics, Renderer.effectOrder[i]);
        }
        Renderer.effectCount = 0;
    }
    
    // insertion sort of the queued entries by their depth value
    private void sortSprites() {
        if (MainCanvas.checkSeed7 != Guard.seeds[7]) {
            return;
        }
        // Orders entries ascending by effectDepth, so lower values are drawn first and end up
        // underneath. Equal values keep their queued order.
        for (int j = 1; j < Renderer.effectCount; ++j) {
            // effectOrder holds entry indexes and is the only array reordered; effectDepth stays
            // indexed by entry.
            if (Renderer.effectDepth[Renderer.effectOrder[j]] < Renderer.effectDepth[Renderer.effectOrder[j - 1]]) {
                final int entry = Renderer.effectOrder[j];
                int slot = j - 1;
                do {
                    Renderer.effectOrder[slot + 1] = Renderer.effectOrder[slot];
                } while (--slot >= 0 && Renderer.effectDepth[entry] < Renderer.effectDepth[Renderer.effectOrder[slot]]);
                Renderer.effectOrder[slot + 1] = entry;
            }
        }
    }
    
    public void showNotify() {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return;
        }
        // Returning to the foreground only stops the player. Music restarts when a key leaves the
        // pause screen.
        if (MainCanvas.midiPlayer != null) {
            MainCanvas.midiPlayer.stopPlayer();
        }
    }
    
    public void hideNotify() {
        if (MainCanvas.checkSeed5 != Guard.seeds[5]) {
            return;
        }
        if (MainCanvas.midiPlayer != null) {
            MainCanvas.midiPlayer.stopPlayer();
        }
        if (!this.pendingHide) {
            this.savedScene = MainCanvas.sceneId;
        }
        this.pendingHide = true;
        // Forcing scene 50 directly skips setScene, so the hidden scene's sceneTimer and
        // lastSceneId stay as they were.
        MainCanvas.sceneId = 50;
    }
    
    public void loadItemData() {
        if (MainCanvas.checkSeed2 != Guard.seeds[2]) {
            return;
        }
        try {
            // The leading slash resolves the name from the jar root.
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/item.dat"));
            // Format: a short count, then per item one ignored byte, four length-prefixed UTF-8
            // strings and eleven shorts for columns 4 to 14, where column 12 comes before 11 in
            // the file. An id past 59 overflows the arrays; that or any read error ends the load
            // silently and keeps the items already read.
            for (short itemCount = dataInputStream.readShort(), item = 0; item < itemCount; ++item) {
                dataInputStream.readByte();
                for (int i = 0; i < 4; ++i) {
                    final byte[] utf8Bytes = new byte[dataInputStream.readShort()];
                    dataInputStream.readFully(utf8Bytes);
                    this.itemNames[item][i] = new String(utf8Bytes, "UTF-8");
                }
                this.itemStats[item][4] = dataInputStream.readShort();
                this.itemStats[item][5] = dataInputStream.readShort();
                this.itemStats[item][6] = dataInputStream.readShort();
                this.itemStats[item][7] = dataInputStream.readShort();
                this.itemStats[item][8] = dataInputStream.readShort();
                this.itemStats[item][9] = dataInputStream.readShort();
                this.itemStats[item][10] = dataInputStream.readShort();
                this.itemStats[item][12] = dataInputStream.readShort();
                this.itemStats[item][11] = dataInputStream.readShort();
                this.itemStats[item][13] = dataInputStream.readShort();
                this.itemStats[item][14] = dataInputStream.readShort();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Decorated panel at the given depth. The fill sits one layer below it. Four corner images use
     * transforms 0-3, and each edge is four 1 px lines starting 13 px in from the corners.
     */
    public static void drawPanel(final int x, final int y, final int width, final int height, final int depth, final int fillColor) {
        if (MainCanvas.checkSeed3 != Guard.seeds[3]) {
            return;
        }
        Renderer.addRect((byte)1, x + 4, y + 4, width - 8, height - 8, true, 20, fillColor, depth - 1);
        Renderer.addImage(72, x - 2, y - 2, 20, (byte)0, depth);
        Renderer.addImage(72, x + width + 2 - 21, y - 2, 20, (byte)1, depth);
        Renderer.addImage(72, x - 2, y + height + 2, 36, (byte)2, depth);
        Renderer.addImage(72, x + width + 2 - 21, y + height + 2, 36, (byte)3, depth);
        Renderer.addLine((byte)3, x + 13, y, x + width - 13, y, 20, 0, depth);
        Renderer.addLine((byte)3, x + 13, y + 1, x + width - 13, y + 1, 20, 16768256, depth);
        Renderer.addLine((byte)3, x + 13, y + 2, x + width - 13, y + 2, 20, 12807680, depth);
        Renderer.addLine((byte)3, x + 13, y + 3, x + width - 13, y + 3, 20, 0, depth);
        Renderer.addLine((byte)3, x + width - 4, y + 13, x + width - 4, y + height - 13, 20, 0, depth);
        Renderer.addLine((byte)3, x + 1 + width - 4, y + 13, x + 1 + width - 4, y + height - 13, 20, 16768256, depth);
        Renderer.addLine((byte)3, x + 2 + width - 4, y + 13, x + 2 + width - 4, y + height - 13, 20, 12807680, depth);
        Renderer.addLine((byte)3, x + 3 + width - 4, y + 13, x + 3 + width - 4, y + height - 13, 20, 0, depth);
        Renderer.addLine((byte)3, x, y + 13, x, y + height - 13, 20, 0, depth);
        Renderer.addLine((byte)3, x + 1, y + 13, x + 1, y + height - 13, 20, 16768256, depth);
        Renderer.addLine((byte)3, x + 2, y + 13, x + 2, y + height - 13, 20, 12807680, depth);
        Renderer.addLine((byte)3, x + 3, y + 13, x + 3, y + height - 13, 20, 0, depth);
        Renderer.addLine((byte)3, x + 13, y + height - 4, x + width - 13, y + height - 4, 20, 0, depth);
        Renderer.addLine((byte)3, x + 13, y + height - 3, x + width - 13, y + height - 3, 20, 12807680, depth);
        Renderer.addLine((byte)3, x + 13, y + height - 2, x + width - 13, y + height - 2, 20, 16768256, depth);
        Renderer.addLine((byte)3, x + 13, y + height - 1, x + width - 13, y + height - 1, 20, 0, depth);
    }
    
    public static void drawLabelButton(final int x, final int y, final int width, final int height, final int depth, final boolean highlighted, final String label, final int textColor) {
        if (MainCanvas.checkSeed6 != Guard.seeds[6]) {
            return;
        }
        if (highlighted) {
            // highlighted picks the fill colour and draws the label 1 px lower.
            Renderer.addRoundRect((byte)0, x, y, width, height, 4, 4, true, 20, 6639095, depth);
        }
        else {
            Renderer.addRoundRect((byte)0, x, y, width, height, 4, 4, true, 20, 9027195, depth);
        }
        Renderer.addText((byte)4, label, x + width / 2 + 1, highlighted ? (y + 2) : (y + 1), 17, textColor, depth);
    }
    
    public void drawStatPanel(final int x, final int y, final int depth) {
        if (MainCanvas.checkSeed5 != Guard.seeds[5]) {
            return;
        }
        final String[] statLabels = { "\u7b49\u7ea7", "\u751f\u547d", "\u9b54\u6cd5", "\u653b\u51fb", "\u9632\u5fa1", "\u9b54\u653b", "\u9b54\u9632", "\u7ecf\u9a8c" };
        drawPanel(x, y, 160, 200, depth, 14609617);
        Renderer.addText((byte)4, "\u5c5e    \u6027", x + 40 + 45 + 1, y + 8 + 1, 17, 0, depth);
        for (int i = 0; i < statLabels.length; ++i) {
            Renderer.addText((byte)4, statLabels[i], x + 45 + 1, y + 30 + i * 20 + 1, 17, 0, depth);
        }
        final String[] statValues = { "100", "100", "100", "100", "100", "500", "120", "99999/99999" };
        // Stats are recomputed before they are read so that the panel shows the current equipment.
        // All eight placeholder strings are then replaced.
        this.recomputeStats();
        statValues[0] = intToString(GameStage.player.level);
        statValues[1] = new StringBuffer().append(intToString(GameStage.player.hp)).append("/").append(intToString(GameStage.player.maxHp)).toString();
        statValues[2] = new StringBuffer().append(intToString(GameStage.player.mp)).append("/").append(intToString(GameStage.player.maxMp)).toString();
        // Attack is shown as a range, minimum then maximum.
        statValues[3] = new StringBuffer().append(intToString(GameStage.player.attackMin)).append("-").append(intToString(GameStage.player.attackMax)).toString();
        statValues[4] = intToString(GameStage.player.defense);
        statValues[5] = intToString(GameStage.player.magicPower);
        statValues[6] = intToString(GameStage.player.magicDefense);
        statValues[7] = new StringBuffer().append(intToString(GameStage.player.exp)).append("/").append(intToString(GameStage.player.expToNext)).toString();
        for (int j = 0; j < statValues.length; ++j) {
            Renderer.addText((byte)4, statValues[j], x + 7 + 50 + 45 + 1, y + 30 + j * 20 + 1, 17, 0, depth);
        }
    }
    
    public void drawMenuTabs(final int x, final int y, final int depth) {
        if (MainCanvas.checkSeed5 != Guard.seeds[5]) {
            return;
        }
        drawPanel(x, y, 60, 135, depth, 14609617);
        final String[] tabLabels = { "\u5c5e\u6027", "\u88c5\u5907", "\u7269\u54c1", "\u4efb\u52a1", "\u5b58\u6863" };
        for (int i = 0; i < tabLabels.length; ++i) {
            // Tabs are 22 px apart. The selected one uses colour 8193783 and sits 1 px lower, as
            // in the other popup menus.
            Renderer.addText((byte)4, tabLabels[i], x + 20 + 11, (MainCanvas.menuIndexes[0] == i) ? (y + 15 + i * 22 + 2) : (y + 15 + i * 22 + 1), 17, (MainCanvas.menuIndexes[0] == i) ? 8193783 : 0, depth);
        }
    }
    
    public static final String intToString(final int value) {
        if (MainCanvas.checkSeed7 != Guard.seeds[7]) {
            return null;
        }
        return new Integer(value).toString();
    }
    
    /**
     * selected draws the selected look. showIcon draws the item icon, one layer above the slot.
     */
    public void drawItemSlot(final int x, final int y, final int width, final int height, final int depth, final boolean selected, final int itemId, final boolean showIcon) {
        if (MainCanvas.checkSeed7 != Guard.seeds[7]) {
            return;
        }
        if (selected) {
            Renderer.addRoundRect((byte)0, x, y, width, height, 4, 4, false, 20, 6571331, depth);
            Renderer.addRect((byte)1, x + 2, y + 2, width - 4, height - 4, true, 20, 10057590, depth - 1);
            Renderer.addLine((byte)3, x + 2, y + height - 2, x + width - 2, y + height - 2, 20, 8220026, depth);
            Renderer.addLine((byte)3, x + width - 2, y + 2, x + width - 2, y + height - 2, 20, 8220026, depth);
        }
        else {
            Renderer.addRoundRect((byte)0, x, y, width, height, 4, 4, true, 20, 12032632, depth);
        }
        if (showIcon) {
            drawItemIcon(itemId, x + width / 2, y + height / 2, depth + 1);
        }
    }
    
    public static void drawItemIcon(final int iconId, final int x, final int y, final int depth) {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return;
        }
        // Ids below 50 come from image 56 and the rest from image 57, with ten 20 px icons per
        // row. Id 23 is at (60, 40) in image 56, and id 52 at (40, 0) in image 57.
        if (iconId < 50) {
            Renderer.addSprite(56, x, y, iconId % 10 * 20, iconId / 10 * 20, 20, 20, 3, (byte)0, depth);
        }
        else {
            Renderer.addSprite(57, x, y, (iconId - 50) % 10 * 20, (iconId - 50) / 10 * 20, 20, 20, 3, (byte)0, depth);
        }
    }
    
    public void drawEquipList(final int x, final int y, final int depth) {
        if (MainCanvas.checkSeed6 != Guard.seeds[6]) {
            return;
        }
        drawPanel(x, y, 130, 160, depth, 14609617);
        Renderer.addText((byte)4, "\u88c5    \u5907", x + 25 + 40 + 1, y + 8 + 2, 17, 0, depth);
        Renderer.addRoundRect((byte)0, x + 35, y + 35, 80, 110, 4, 4, true, 20, 6639095, depth - 1);
        // Slots are 23 px apart. An empty slot shows no icon and an empty name, and the name
        // colour follows the slot's level.
        for (int i = 0; i < MainCanvas.equipSlots.length; ++i) {
            this.drawItemSlot(x + 10, y + 35 + 23 * i, 20, 20, depth + 1, MainCanvas.menuIndexes[2] == i, MainCanvas.equipSlots[i][1], MainCanvas.equipSlots[i][0] != 0);
            Renderer.addText((byte)4, (MainCanvas.equipSlots[i][0] == 0) ? "" : this.itemNames[MainCanvas.equipSlots[i][1]][0], x + 35 + 40 + 1, y + 35 + 23 * i + 2, 17, this.rarityColors[MainCanvas.equipSlots[i][2]], depth);
        }
    }
    
    public void drawQuestPanel(final int x, final int y, final int depth, final int taskId) {
        if (MainCanvas.checkSeed7 != Guard.seeds[7]) {
            return;
        }
        drawPanel(x, y, 130, 160, depth, 14609617);
        String text = null;
        // Task flag -1 (not started) and 1 (finished) show the same no-task text. Only 0 shows the
        // task's own text, wrapped at 6 characters per 20 px line.
        if (this.stage.flags[taskId] == -1) {
            text = "\u73b0\u5728\u6ca1\u6709\u4efb\u52a1";
        }
        else if (this.stage.flags[taskId] == 0) {
            text = this.stage.taskTexts[taskId];
        }
        else if (this.stage.flags[taskId] == 1) {
            text = "\u73b0\u5728\u6ca1\u6709\u4efb\u52a1";
        }
        final Vector lines = this.wrapText(text, 6);
        for (int i = 0; i < lines.size(); ++i) {
            this.drawLine(depth, false, x + 6, y + 10 + i * 20, (String)lines.elementAt(i), 16777215);
        }
    }
    
    public void drawEquipActions(final int x, final int y, final int depth) {
        if (MainCanvas.checkSeed5 != Guard.seeds[5]) {
            return;
        }
        drawPanel(x, y, 60, 80, depth, 14609617);
        final String[] actionLabels = { "\u67e5\u770b", "\u5378\u4e0b", "\u53d6\u6d88" };
        for (int i = 0; i < actionLabels.length; ++i) {
            Renderer.addText((byte)4, actionLabels[i], x + 20 + 11, (MainCanvas.menuIndexes[4] == i) ? (y + 10 + i * 22 + 2) : (y + 10 + i * 22 + 1), 17, (MainCanvas.menuIndexes[4] == i) ? 8193783 : 0, depth);
        }
    }
    
    public void drawSlotLabel(final int x, final int y, final int width, final int height, final int depth, final boolean selected, final int textX, final int textY, final String text, final int n8) {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return;
        }
        if (selected) {
            Renderer.addRoundRect((byte)0, x, y, width, height, 4, 4, false, 20, 6571331, depth);
        }
        else {
            Renderer.addRoundRect((byte)0, x, y, width, height, 4, 4, true, 20, 12032632, depth);
        }
        Renderer.addText((byte)4, text, textX, selected ? (textY + 2) : (textY + 1), 20, 0, depth + 1);
    }
    
    public void drawLine(final int depth, final boolean shiftDown, final int x, final int y, final String text, final int color) {
        if (MainCanvas.checkSeed0 != Guard.seeds[0]) {
            return;
        }
        Renderer.addText((byte)4, text, x, shiftDown ? (y + 1) : y, 20, 0, depth + 1);
    }
    
    public void drawLabelLine(final int depth, final boolean shiftDown, final int x, final int y, final String text, final int color) {
        if (MainCanvas.checkSeed4 != Guard.seeds[4]) {
            return;
        }
        Renderer.addText((byte)4, text, x, shiftDown ? (y + 1) : y, 17, 0, depth + 1);
    }
    
    public void drawItemDetail(final int x, final int y, final int depth, final int itemId, final int level) {
        if (MainCanvas.checkSeed6 != Guard.seeds[6]) {
            return;
        }
        // Panel of 140 x 140. The name is centred on x + 70 and the description lines follow 20 px
        // apart.
        drawPanel(x, y, 140, 140, depth, 10057590);
        this.drawLabelLine(depth, false, x + 70, y + 5, this.itemNames[itemId][0], this.rarityColors[level]);
        this.drawLine(depth, false, x + 6, y + 30, this.itemNames[itemId][1], 16777215);
        if (level == 1) {
            this.drawLine(depth, false, x + 6, y + 30 + 20, this.itemNames[itemId][2], 16777215);
        }
        if (level == 2) {
            this.drawLine(depth, false, x + 6, y + 30 + 20, this.itemNames[itemId][2], 16777215);
            this.drawLine(depth, false, x + 6, y + 30 + 40, this.itemNames[itemId][3], 16777215);
        }
    }
    
    public void drawBagPanel(final int x, final int y, final int depth) {
        if (MainCanvas.checkSeed6 != Guard.seeds[6]) {
            return;
        }
        drawPanel(x, y, 130, 170, depth, 14609617);
        Renderer.addText((byte)4, "\u80cc    \u5305", x + 25 + 40 + 1, y + 9, 17, 0, depth);
        for (int i = 0; i < this.bagItems.length; ++i) {
            // Cells are 22 px apart, five to a row. Each occupied cell has its count drawn at its
            // top-left corner with 6 px digits from image 68.
            this.drawItemSlot(x + 11 + i % 5 * 22, y + 38 + i / 5 * 22, 20, 20, depth, MainCanvas.menuIndexes[3] == i, this.bagItems[i][1], this.bagItems[i][0] > 0);
            if (this.bagItems[i][0] > 0) {
                drawNumber((byte)68, this.bagItems[i][0], x + 11 + i % 5 * 22 + 1, y + 38 + i / 5 * 22 + 1, 6, 20, depth + 1);
            }
        }
        // An empty bag stops here, before the box with the selected item's name.
        if (this.bagItems[0][0] < 1) {
            return;
        }
        final int cell = MainCanvas.menuIndexes[3];
        final int itemId = this.bagItems[cell][1];
        Renderer.addText((byte)4, this.itemNames[itemId][0], x + 4 + 61 + 1, y + 150 - 3, 17, this.rarityColors[this.bagItems[cell][2]], depth);
        Renderer.addRoundRect((byte)0, x + 4, y + 150 - 14, 122, 30, 4, 4, true, 20, 6639095, depth - 1);
    }
    
    public void drawItemActions(final int x, final int y, final int depth) {
        if (MainCanvas.checkSeed2 != Guard.seeds[2]) {
            return;
        }
        drawPanel(x, y, 60, 125, depth, 14609617);
        final String[] actionLabels = { "\u67e5\u770b", "\u4f7f\u7528", "\u5206\u89e3", "\u4e22\u5f03", "\u53d6\u6d88" };
        for (int i = 0; i < actionLabels.length; ++i) {
            Renderer.addText((byte)4, actionLabels[i], x + 10 + 20 + 1, (MainCanvas.menuIndexes[5] == i) ? (y + 10 + i * 22 + 2) : (y + 10 + i * 22 + 1), 17, (MainCanvas.menuIndexes[5] == i) ? 8193783 : 0, depth);
        }
    }
    
    public void drawShortItemMenu(final int x, final int y, final int depth) {
        if (MainCanvas.checkSeed2 != Guard.seeds[2]) {
            return;
        }
        drawPanel(x, y, 60, 90, depth, 14609617);
        final String[] actionLabels = { "\u67e5\u770b", "\u4e22\u5f03", "\u53d6\u6d88" };
        for (int i = 0; i < actionLabels.length; ++i) {
            Renderer.addText((byte)4, actionLabels[i], x + 10 + 20 + 1, (MainCanvas.menuIndexes[7] == i) ? (y + 40 + i * 22 + 2) : (y + 40 + i * 22 + 1), 17, (MainCanvas.menuIndexes[7] == i) ? 8193783 : 0, depth);
        }
    }
    
    /**
     * Takes the item out of the selected slot. It joins a bag stack with the same id and level, or
     * else becomes a new row after the last occupied one when a row is free. With no room it
     * stays equipped.
     */
    public void unequipItem() {
        if (MainCanvas.checkSeed6 != Guard.seeds[6]) {
            return;
        }
        final byte bagCount = countEntries(this.bagItems);
        // Only occupied rows are searched for a matching stack.
        for (int i = 0; i < bagCount; ++i) {
            if (this.bagItems[i][0] > 0 && this.bagItems[i][1] == MainCanvas.equipSlots[MainCanvas.menuIndexes[2]][1] && this.bagItems[i][2] == MainCanvas.equipSlots[MainCanvas.menuIndexes[2]][2]) {
                MainCanvas.equipSlots[MainCanvas.menuIndexes[2]][0] = 0;
                ++this.bagItems[i][0];
                return;
            }
        }
        // When the bag is not full, bagCount is its first free row.
        if (bagCount != this.bagItems.length) {
            MainCanvas.equipSlots[MainCanvas.menuIndexes[2]][0] = 0;
            this.bagItems[bagCount][1] = MainCanvas.equipSlots[MainCanvas.menuIndexes[2]][1];
            this.bagItems[bagCount][2] = MainCanvas.equipSlots[MainCanvas.menuIndexes[2]][2];
            this.bagItems[bagCount][0] = 1;
        }
    }
    
    public void decomposeItem(final int row) {
        if (MainCanvas.checkSeed0 != Guard.seeds[0]) {
            return;
        }
        // Only equipment (ids below 50) breaks down. Category 2 (ids 20 to 29) yields item 50 and
        // any other category yields item 51, both at level 0. Id 25, for example, is removed and
        // one 50 is added, stacking onto an existing 50 if there is one.
        if (this.bagItems[row][1] < 50) {
            GameStage.addEffect(0, 0, (byte)13, 0, this.bagItems[MainCanvas.menuIndexes[3]][1], 2);
            final int category = this.bagItems[row][1] / 10;
            removeEntry(row, this.bagItems);
            // Counted after the removal, so the new material goes into the row freed by the shift.
            final byte bagCount = countEntries(this.bagItems);
            if (category == 2) {
                this.addEntry(bagCount, this.bagItems, (byte)50, (byte)0);
            }
            else {
                this.addEntry(bagCount, this.bagItems, (byte)51, (byte)0);
            }
        }
    }
    
    public void useItem(final int row) {
        if (MainCanvas.checkSeed6 != Guard.seeds[6]) {
            return;
        }
        // Consumables: id 50 adds one permanent attack point, 51 and higher one defense point, and
        // one unit is removed. The bag only offers use for ids below 52.
        if (this.bagItems[row][1] > 49) {
            if (this.bagItems[row][1] == 50) {
                ++this.permAtk;
            }
            else {
                ++this.permDef;
            }
            removeEntry(row, this.bagItems);
            return;
        }
        // Equipment goes to slot id / 10; id 34, for example, goes to slot 3.
        final int slot = this.bagItems[row][1] / 10;
        if (MainCanvas.equipSlots[slot][0] == 0) {
            addCount(slot, MainCanvas.equipSlots, this.bagItems[row][1], this.bagItems[row][2]);
            removeEntry(row, this.bagItems);
        }
        else {
            // Slot taken: the old id and level are kept aside, the new item is put in and taken
            // out of the bag, and the old item goes back through addEntry, which stacks it or uses
            // the first free row.
            final byte oldId = MainCanvas.equipSlots[slot][1];
            final byte oldLevel = MainCanvas.equipSlots[slot][2];
            addCount(slot, MainCanvas.equipSlots, this.bagItems[row][1], this.bagItems[row][2]);
            removeEntry(row, this.bagItems);
            this.addEntry(countEntries(this.bagItems), this.bagItems, oldId, oldLevel);
        }
    }
    
    public boolean hasItem(final int itemId) {
        if (MainCanvas.checkSeed4 != Guard.seeds[4]) {
            return false;
        }
        // Stops at the first empty row, which ends the packed bag.
        for (int i = 0; i < this.bagItems.length; ++i) {
            if (this.bagItems[i][0] < 1) {
                return false;
            }
            if (this.bagItems[i][1] == itemId) {
                return true;
            }
        }
        return false;
    }
    
    public int findItemSlot(final int itemId) {
        if (MainCanvas.checkSeed4 != Guard.seeds[4]) {
            return 0;
        }
        // Returns the first row holding itemId, or -1 once an empty row or the end is reached.
        for (int i = 0; i < this.bagItems.length; ++i) {
            if (this.bagItems[i][0] < 1) {
                return -1;
            }
            if (this.bagItems[i][1] == itemId) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Adds one to the row's count and sets its id and level.
     */
    public static void addCount(final int row, final byte[][] rows, final byte itemId, final byte level) {
        if (MainCanvas.checkSeed2 != Guard.seeds[2]) {
            return;
        }
        ++rows[row][0];
        rows[row][1] = itemId;
        rows[row][2] = level;
    }
    
    public void addEntry(final int row, final byte[][] rows, final byte itemId, final byte level) {
        if (MainCanvas.checkSeed4 != Guard.seeds[4]) {
            return;
        }
        for (int i = 0; i < row && rows[i][1] != 51; ++i) {}
        // Stacks onto an occupied row with the same id and level if there is one. Otherwise the
        // given row is used; callers pass countEntries, the first free row. With every row taken
        // the item drops at the player's feet, as a discarded one does.
        for (int j = 0; j < row; ++j) {
            if (rows[j][1] == itemId && rows[j][2] == level && rows[j][0] > 0) {
                ++rows[j][0];
                return;
            }
        }
        if (row == rows.length) {
            GameStage.addDrop(GameStage.player.posX + 15, GameStage.player.posY + 5, itemId, level);
            return;
        }
        ++rows[row][0];
        rows[row][1] = itemId;
        rows[row][2] = level;
    }
    
    /**
     * Removes one unit from the row. A stack above 1 only loses a count. A single item is removed by
     * shifting the rows below it up one, which keeps the rows packed.
     */
    public static void removeEntry(final int row, final byte[][] rows) {
        if (MainCanvas.checkSeed0 != Guard.seeds[0]) {
            return;
        }
        final byte rowCount = countEntries(rows);
        if (rowCount < 1) {
            return;
        }
        // When the only occupied row is the first, it is just decremented; at count 1 that empties
        // the bag.
        if (row == 0 && rowCount == 1) {
            --rows[row][0];
            return;
        }
        if (rows[row][0] > 1) {
            --rows[row][0];
            return;
        }
        // A full bag has no empty row to pull up, so the rows are shifted up to the last one and
        // the last row's count is cleared by hand. Index 19 is the last of the bag's 20 rows.
        if (rowCount == rows.length) {
            for (int i = row; i < rowCount - 1; ++i) {
                rows[i][0] = rows[i + 1][0];
                rows[i][1] = rows[i + 1][1];
                rows[i][2] = rows[i + 1][2];
            }
            rows[19][0] = 0;
            return;
        }
        // Copying up to rowCount also pulls the first empty row into the gap, which clears the
        // old last row.
        for (int j = row; j < rowCount; ++j) {
            rows[j][0] = rows[j + 1][0];
            rows[j][1] = rows[j + 1][1];
            rows[j][2] = rows[j + 1][2];
        }
    }
    
    public static byte countEntries(final byte[][] rows) {
        if (MainCanvas.checkSeed2 != Guard.seeds[2]) {
            return 0;
        }
        byte count = 0;
        int row = 0;
        // Counts from the top until the first row with a count below 1. For a packed bag that is
        // both the number of occupied rows and the index of the first free row.
        while (row < rows.length && rows[row][0] >= 1) {
            ++count;
            ++row;
        }
        return count;
    }
    
    /**
     * Draws a non-negative int with one source frame per digit. Frames are digitWidth wide and 19
     * px high. Digits are collected least significant first and drawn most significant first, so
     * 305 is stored as 5, 0, 3 and drawn as 3, 0, 5.
     */
    public static void drawNumber(final byte imageId, int value, int x, final int y, int digitWidth, final int anchor, final int depth) {
        if (MainCanvas.checkSeed5 != Guard.seeds[5]) {
            return;
        }
        final int digitHeight = 19;
        final int pitch = digitWidth;
        int digitCount = 0;
        final int[] digits = new int[10];
        do {
            digits[digitCount] = value % 10;
            value /= 10;
            ++digitCount;
        } while (value > 0);
        for (int i = 0; i < digitCount; ++i) {
            Renderer.addSprite(imageId, x + i * pitch, y, digits[digitCount - 1 - i] * digitWidth, 0, digitWidth, digitHeight, anchor, (byte)0, depth);
        }
    }
    
    public void recomputeStats() {
        if (MainCanvas.checkSeed5 != Guard.seeds[5]) {
            return;
        }
        this.bonusAttackMin = 0;
        this.bonusAttackMax = 0;
        this.bonusAttack = 0;
        this.bonusDef = 0;
        this.bonusMagicPower = 0;
        this.bonusDefense = 0;
        this.bonusDefenseExtra = 0;
        this.bonusMagicDefense = 0;
        this.bonusMagicDefenseExtra = 0;
        this.bonusMaxHp = 0;
        this.bonusMaxMp = 0;
        for (int i = 0; i < MainCanvas.equipSlots.length; ++i) {
            if (MainCanvas.equipSlots[i][0] >= 1) {
                int itemId = MainCanvas.equipSlots[i][1];
                final int category = itemId / 10;
                int level = MainCanvas.equipSlots[i][2];
                // Category id / 10 picks the columns. Categories 0, 3 and 4 add column 9 to
                // defense and, from level 1, column 10. At level 2, category 0 also adds column 8
                // to magic power, while 3 and 4 add column 13 to max hp. Category 1 works on magic
                // defense (11, then 12) and max mp (14). Category 2 adds columns 4 and 5 to the
                // attack range, column 6 from level 1 and column 7 at level 2.
                switch (category) {
                    case 0: {
                        this.bonusDefense += this.itemStats[itemId][9];
                        switch (level) {
                            case 1: {
                                this.bonusDefenseExtra += this.itemStats[itemId][10];
                                break;
                            }
                            case 2: {
                                this.bonusDefenseExtra += this.itemStats[itemId][10];
                                this.bonusMagicPower += this.itemStats[itemId][8];
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        this.bonusMagicDefense += this.itemStats[itemId][11];
                        switch (level) {
                            case 1: {
                                this.bonusMagicDefenseExtra += this.itemStats[itemId][12];
                                break;
                            }
                            case 2: {
                                this.bonusMagicDefenseExtra += this.itemStats[itemId][12];
                                this.bonusMaxMp += this.itemStats[itemId][14];
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        this.bonusAttackMin += this.itemStats[itemId][4];
                        this.bonusAttackMax += this.itemStats[itemId][5];
                        switch (level) {
                            case 1: {
                                this.bonusAttack += this.itemStats[itemId][6];
                                break;
                            }
                            case 2: {
                                this.bonusAttack += this.itemStats[itemId][6];
                                this.bonusDef += this.itemStats[itemId][7];
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        this.bonusDefense += this.itemStats[itemId][9];
                        switch (level) {
                            case 1: {
                                this.bonusDefenseExtra += this.itemStats[itemId][10];
                                break;
                            }
                            case 2: {
                                this.bonusDefenseExtra += this.itemStats[itemId][10];
                                this.bonusMaxHp += this.itemStats[itemId][13];
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        this.bonusDefense += this.itemStats[itemId][9];
                        switch (level) {
                            case 1: {
                                this.bonusDefenseExtra += this.itemStats[itemId][10];
                                break;
                            }
                            case 2: {
                                this.bonusDefenseExtra += this.itemStats[itemId][10];
                                this.bonusMaxHp += this.itemStats[itemId][13];
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // setLevel runs before the bonuses are added, so the sums below apply on top of the values
        // it sets for the level.
        GameStage.player.luck = this.bonusAttack;
        GameStage.player.setLevel(GameStage.player.level);
        GameStage.player.maxHp += this.bonusMaxHp;
        GameStage.player.maxMp += this.bonusMaxMp;
        // Attack is assigned, not added: strength plus the slot bonuses, column 6 and permAtk.
        // With strength 10 and item 20 at level 1 whose columns 4, 5 and 6 hold 3, 7 and 2, the
        // range is 15 to 19 with no permanent points.
        GameStage.player.attackMin = GameStage.player.strength + this.bonusAttackMin + this.bonusAttack + this.permAtk;
        GameStage.player.attackMax = GameStage.player.strength + this.bonusAttackMax + this.bonusAttack + this.permAtk;
        GameStage.player.defense += this.bonusDefense + this.bonusDefenseExtra + this.permDef;
        GameStage.player.magicPower += this.bonusMagicPower;
        GameStage.player.magicDefense += this.bonusMagicDefense + this.bonusMagicDefenseExtra;
        // Max hp can drop after unequipping, so hp is clamped to it.
        if (GameStage.player.hp > GameStage.player.maxHp) {
            GameStage.player.hp = GameStage.player.maxHp;
        }
    }
    
    private void openRecords() {
        if (MainCanvas.checkSeed7 != Guard.seeds[7]) {
            return;
        }
        try {
            // Opens the record store named kbz, creating it if it does not exist. A failure is
            // only printed.
            this.recordStore = RecordStore.openRecordStore("kbz", true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void saveGame(final int slot) {
        if (MainCanvas.checkSeed3 != Guard.seeds[3]) {
            return;
        }
        this.openRecords();
        this.calendar = Calendar.getInstance();
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Header: Calendar.YEAR modulo 100, MONTH + 1 because it counts from 0, DAY_OF_MONTH,
            // HOUR_OF_DAY, MINUTE and SECOND, then the level. The same bytes stay in saveSlots for
            // the slot list.
            MainCanvas.saveSlots[slot][0] = (byte)(this.calendar.get(1) % 100);
            MainCanvas.saveSlots[slot][1] = (byte)(this.calendar.get(2) + 1);
            MainCanvas.saveSlots[slot][2] = (byte)this.calendar.get(5);
            MainCanvas.saveSlots[slot][3] = (byte)this.calendar.get(11);
            MainCanvas.saveSlots[slot][4] = (byte)this.calendar.get(12);
            MainCanvas.saveSlots[slot][5] = (byte)this.calendar.get(13);
            MainCanvas.saveSlots[slot][6] = (byte)GameStage.player.level;
            // Field order must match loadGame exactly: header, taskDone, flags, unlockFlags,
            // level, permAtk, permDef, 20 bag rows of 3 bytes, 5 equipment slots of 4 bytes,
            // stageId, eventCode, bossDefeated, maxCycle.
            dataOutputStream.write(MainCanvas.saveSlots[slot]);
            dataOutputStream.write(this.stage.taskDone);
            dataOutputStream.write(this.stage.flags);
            dataOutputStream.write(this.unlockFlags);
            dataOutputStream.writeInt(GameStage.player.level);
            dataOutputStream.writeInt(this.permAtk);
            dataOutputStream.writeInt(this.permDef);
            dataOutputStream.write(this.bagItems[0]);
            dataOutputStream.write(this.bagItems[1]);
            dataOutputStream.write(this.bagItems[2]);
            dataOutputStream.write(this.bagItems[3]);
            dataOutputStream.write(this.bagItems[4]);
            dataOutputStream.write(this.bagItems[5]);
            dataOutputStream.write(this.bagItems[6]);
            dataOutputStream.write(this.bagItems[7]);
            dataOutputStream.write(this.bagItems[8]);
            dataOutputStream.write(this.bagItems[9]);
            dataOutputStream.write(this.bagItems[10]);
            dataOutputStream.write(this.bagItems[11]);
            dataOutputStream.write(this.bagItems[12]);
            dataOutputStream.write(this.bagItems[13]);
            dataOutputStream.write(this.bagItems[14]);
            dataOutputStream.write(this.bagItems[15]);
            dataOutputStream.write(this.bagItems[16]);
            dataOutputStream.write(this.bagItems[17]);
            dataOutputStream.write(this.bagItems[18]);
            dataOutputStream.write(this.bagItems[19]);
            for (int i = 0; i < MainCanvas.equipSlots.length; ++i) {
                dataOutputStream.write(MainCanvas.equipSlots[i]);
            }
            dataOutputStream.writeByte(GameStage.stageId);
            dataOutputStream.writeInt(this.eventCode);
            dataOutputStream.writeBoolean(GameStage.bossDefeated);
            dataOutputStream.writeByte(PlayerSprite.maxCycle);
            final byte[] recordBytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            try {
                // Record ids start at 1, so a slot is stored as record slot + 1.
                this.recordStore.setRecord(slot + 1, recordBytes, 0, recordBytes.length);
            }
            catch (Exception ex) {
                this.recordStore.addRecord(recordBytes, 0, recordBytes.length);
                this.recordStore.addRecord(recordBytes, 0, recordBytes.length);
                this.recordStore.addRecord(recordBytes, 0, recordBytes.length);
                this.recordStore.addRecord(recordBytes, 0, recordBytes.length);
            }
            this.recordStore.closeRecordStore();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    /**
     * Reads the slot. With fullLoad false only the 7-byte header is read, for the slot list. With
     * fullLoad true the whole save is restored. Returns false when any step throws.
     */
    public boolean loadGame(final int slot, final boolean fullLoad) {
        if (MainCanvas.checkSeed5 != Guard.seeds[5]) {
            return false;
        }
        this.openRecords();
        try {
            // An empty store gets four 5-byte placeholder records, ids 1 to 4, so that saveGame's
            // setRecord finds a record for any slot. This first call then resets the game and
            // reads nothing.
            if (this.recordStore.getNumRecords() < 1) {
                final byte[] placeholder = { 0, 1, 2, 3, 4 };
                this.recordStore.addRecord(placeholder, 0, placeholder.length);
                this.recordStore.addRecord(placeholder, 0, placeholder.length);
                this.recordStore.addRecord(placeholder, 0, placeholder.length);
                this.recordStore.addRecord(placeholder, 0, placeholder.length);
                this.resetGame();
                this.recordStore.closeRecordStore();
                return true;
            }
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.recordStore.getRecord(slot + 1));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // A placeholder record fills only the first five header bytes. Byte 6 keeps the -1
            // from the static initializer, so the slot still shows as empty.
            dataInputStream.read(MainCanvas.saveSlots[slot]);
            if (fullLoad) {
                // An empty slot resets the game instead of reading the rest.
                if (MainCanvas.saveSlots[slot][6] == -1) {
                    this.resetGame();
                    byteArrayInputStream.close();
                    dataInputStream.close();
                    this.recordStore.closeRecordStore();
                    return true;
                }
                dataInputStream.read(this.stage.taskDone);
                dataInputStream.read(this.stage.flags);
                dataInputStream.read(this.unlockFlags);
                GameStage.player.level = dataInputStream.readInt();
                this.permAtk = dataInputStream.readInt();
                this.permDef = dataInputStream.readInt();
                dataInputStream.read(this.bagItems[0]);
                dataInputStream.read(this.bagItems[1]);
                dataInputStream.read(this.bagItems[2]);
                dataInputStream.read(this.bagItems[3]);
                dataInputStream.read(this.bagItems[4]);
                dataInputStream.read(this.bagItems[5]);
                dataInputStream.read(this.bagItems[6]);
                dataInputStream.read(this.bagItems[7]);
                dataInputStream.read(this.bagItems[8]);
                dataInputStream.read(this.bagItems[9]);
                dataInputStream.read(this.bagItems[10]);
                dataInputStream.read(this.bagItems[11]);
                dataInputStream.read(this.bagItems[12]);
                dataInputStream.read(this.bagItems[13]);
                dataInputStream.read(this.bagItems[14]);
                dataInputStream.read(this.bagItems[15]);
                dataInputStream.read(this.bagItems[16]);
                dataInputStream.read(this.bagItems[17]);
                dataInputStream.read(this.bagItems[18]);
                dataInputStream.read(this.bagItems[19]);
                for (int i = 0; i < MainCanvas.equipSlots.length; ++i) {
                    dataInputStream.read(MainCanvas.equipSlots[i]);
                }
                GameStage.stageId = dataInputStream.readByte();
                this.eventCode = dataInputStream.readInt();
                // After the restore, lastFlagIndex points at the first unfinished task and
                // scriptStep at the first task not marked done.
                for (int j = 0; j < this.stage.flags.length; ++j) {
                    if (this.stage.flags[j] != 1) {
                        this.stage.lastFlagIndex = j;
                        break;
                    }
                }
                for (int k = 0; k < this.stage.taskDone.length; ++k) {
                    if (this.stage.taskDone[k] == 0) {
                        this.stage.scriptStep = k;
                        break;
                    }
                }
                // Still in saved order: bossDefeated and maxCycle follow eventCode in the record.
                GameStage.bossDefeated = dataInputStream.readBoolean();
                PlayerSprite.maxCycle = dataInputStream.readByte();
            }
            byteArrayInputStream.close();
            dataInputStream.close();
            this.recordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // A short or unreadable record still closes the store.
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
            return false;
        }
    }
    
    public void drawSaveSlots(final int x, final int y, final int depth) {
        if (MainCanvas.checkSeed3 != Guard.seeds[3]) {
            return;
        }
        drawPanel(x, y, 160, 170, depth, 14531190);
        Renderer.addText((byte)4, "\u6e38\u620f\u5b58\u6863", x + 25 + 5 + 40 + 1, y + 8, 17, 0, depth);
        final String[] slotNames = { "\u5b58\u68631", "\u5b58\u68632", "\u5b58\u68633", "\u5b58\u68634" };
        for (int i = 0; i < slotNames.length; ++i) {
            Renderer.addText((byte)4, slotNames[i], x + 10 + 20 + 1, (MainCanvas.menuIndexes[6] == i) ? (y + 40 + i * 22 + 2) : (y + 40 + i * 22 + 1), 17, (MainCanvas.menuIndexes[6] == i) ? 8193783 : 0, depth);
        }
        // Header lines for the selected slot. Only the year gets a leading zero below 10, so 5
        // minutes shows as 5, not 05.
        final String[] headerLines = { "\u5b58\u6863\u4e8e", new StringBuffer().append((MainCanvas.saveSlots[MainCanvas.menuIndexes[6]][0] < 10) ? "0" : "").append(MainCanvas.saveSlots[MainCanvas.menuIndexes[6]][0]).append("\u5e74").append(MainCanvas.saveSlots[MainCanvas.menuIndexes[6]][1]).append("\u6708").toString(), new StringBuffer().append(MainCanvas.saveSlots[MainCanvas.menuIndexes[6]][2]).append("\u65e5").append(MainCanvas.saveSlots[MainCanvas.menuIndexes[6]][3]).append("\u65f6").toString(), new StringBuffer().append(MainCanvas.saveSlots[MainCanvas.menuIndexes[6]][4]).append("\u5206").append(MainCanvas.saveSlots[MainCanvas.menuIndexes[6]][5]).append("\u79d2").toString(), new StringBuffer().append("\u7b49\u7ea7").append(MainCanvas.saveSlots[MainCanvas.menuIndexes[6]][6]).toString() };
        // A level byte of -1 shows a single placeholder line instead.
        if (MainCanvas.saveSlots[MainCanvas.menuIndexes[6]][6] != -1) {
            for (int j = 0; j < headerLines.length; ++j) {
                this.drawSlotText(x + 60, y + 43 + 20 * j, headerLines[j], depth + 2);
            }
        }
        else {
            this.drawSlotText(x + 60, y + 43 + 20, "\u7a7a", depth + 2);
        }
    }
    
    public void drawSlotText(final int x, final int y, final String text, final int depth) {
        if (MainCanvas.checkSeed3 != Guard.seeds[3]) {
            return;
        }
        Renderer.addText((byte)4, text, x, y + 1, 20, 16777215, depth + 1);
    }
    
    public void drawWorldMap(final int mapX, final int mapY) {
        if (MainCanvas.checkSeed4 != Guard.seeds[4]) {
            return;
        }
        GameStage.player.moving = false;
        TileMap.setScroll(0, 0);
        Renderer.addImage(3, 0, 0, 20, (byte)0, 0);
        Renderer.addImage(62, mapX + 32, mapY + 56, 20, (byte)0, 10);
        // Recomputed every frame. When the player overlaps several unlocked zones, the highest
        // index wins.
        this.selectedZone = -1;
        for (int i = 0; i < this.mapCoords.length; ++i) {
            // The player's test box is its width by 10 px, starting 10 px below posY.
            if (Renderer.overlaps(GameStage.player.posX, GameStage.player.posY + 10, GameStage.player.width, 10, this.mapCoords[i][0] + 32, this.mapCoords[i][1] + 56, this.zoneHighlightSrc[i][2], this.zoneHighlightSrc[i][3]) && this.unlockFlags[i] == 1) {
                this.selectedZone = (byte)i;
            }
        }
        if (this.selectedZone > -1) {
            Renderer.addSprite(101, this.mapCoords[this.selectedZone][0] + 32, this.mapCoords[this.selectedZone][1] - this.zoneHighlightSrc[this.selectedZone][3] + 56, this.zoneHighlightSrc[this.selectedZone][0], this.zoneHighlightSrc[this.selectedZone][1], this.zoneHighlightSrc[this.selectedZone][2], this.zoneHighlightSrc[this.selectedZone][3], 20, (byte)0, 10);
        }
        if (this.selectedZone > -1) {
            drawLabelButton(32 + TileMap.scrollX, -56 + TileMap.scrollY + MainCanvas.screenHeight - 30 + 12, -64 + MainCanvas.screenWidth, 30, 200, true, this.zoneNames[this.selectedZone], 16777215);
        }
        else {
            drawLabelButton(32 + TileMap.scrollX, -56 + TileMap.scrollY + MainCanvas.screenHeight - 30 + 12, -64 + MainCanvas.screenWidth, 30, 200, true, "", 16777215);
        }
        // Movement is applied after the map is queued and before the player is drawn.
        GameStage.player.updateMovement();
        GameStage.player.draw();
    }
    
    public void drawBevelBox(final int x, final int y, final int width, final int height, final int midColor, final int innerColor, final int outerColor, final int fillColor, final int depth) {
        if (MainCanvas.checkSeed3 != Guard.seeds[3]) {
            return;
        }
        Renderer.addRoundRect((byte)0, x, y, width, height, 5, 5, false, 36, outerColor, depth);
        Renderer.addRoundRect((byte)0, x + 1, y, width - 2, height, 5, 5, false, 36, outerColor, depth - 1);
        Renderer.addRoundRect((byte)0, x + 1, y - 1, width - 2, height - 2, 5, 5, false, 36, midColor, depth + 1);
        Renderer.addRoundRect((byte)0, x + 2, y - 1, width - 4, height - 2, 5, 5, false, 36, midColor, depth + 1);
        Renderer.addRoundRect((byte)0, x + 2, y - 2, width - 4, height - 4, 5, 5, false, 36, innerColor, depth + 2);
        Renderer.addRoundRect((byte)0, x + 2, y - 2, width - 2, height - 4, 5, 5, true, 36, fillColor, depth - 2);
    }
    
    public void drawSoundPrompt(final Graphics graphics) {
        if (MainCanvas.checkSeed0 != Guard.seeds[0]) {
            return;
        }
        this.fillScreen(graphics, 0);
        Renderer.addText((byte)4, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", MainCanvas.screenWidth >>> 1, MainCanvas.screenHeight >>> 1, 33, 16777215, 50);
        // The two choices sit at the bottom corners, left for the left soft key (music on) and
        // right for the right soft key (music off), matching scene 33's keys.
        Renderer.addText((byte)4, "\u662f", 10, (MainCanvas.screenHeight - 15), 33, 16777215, 50);
        Renderer.addText((byte)4, "\u5426", MainCanvas.screenWidth - 10, (MainCanvas.screenHeight - 15), 33, 16777215, 50);
    }
    
    public void drawLoadingScreen(final Graphics graphics) {
        if (MainCanvas.checkSeed4 != Guard.seeds[4]) {
            return;
        }
        this.fillScreen(graphics, 0);
        Renderer.addText((byte)4, "\u52a0\u8f7d\u4e2d", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - 10, 17, 16777215, 10);
        Renderer.addSprite(117, TileMap.scrollX + 14 + 32, TileMap.scrollY + 194 + 56, 0, 0, 145, 21, 36, (byte)0, 50);
        Renderer.addSprite(117, TileMap.scrollX + 20 + 32, TileMap.scrollY + 188 + 56, 0, 21, MainCanvas.sceneTimer * 133 / 10, 9, 36, (byte)0, 50);
        ++MainCanvas.sceneTimer;
        // Startup work runs one step per frame so the bar moves between steps. Tick 4 creates the
        // MIDI player, 5 reads the dialogs, 6 loads image 63, 8 reads the slot headers in the
        // order 1, 2, 3, 0, and 10 opens the main menu. On an empty store the first of those reads
        // creates the records.
        switch (MainCanvas.sceneTimer) {
            case 4: {
                // midiPlayer is null until this tick; restoreMusic and the notify handlers check
                // for that.
                MainCanvas.midiPlayer = new MidiPlayer();
                break;
            }
            case 5: {
                this.loadDialogData();
                break;
            }
            case 6: {
                Renderer.getImage(63);
                break;
            }
            case 8: {
                this.loadGame(1, false);
                this.loadGame(2, false);
                this.loadGame(3, false);
                this.loadGame(0, false);
                break;
            }
            case 10: {
                setScene((byte)2);
                if (MainCanvas.musicOn) {
                    MainCanvas.midiPlayer.play(0);
                    break;
                }
                break;
            }
        }
    }
    
    public void resetGame() {
        if (MainCanvas.checkSeed1 != Guard.seeds[1]) {
            return;
        }
        GameStage.stageId = 1;
        this.eventCode = 0;
        GameStage.bossDefeated = false;
        this.permAtk = 0;
        this.permDef = 0;
        GameStage.player.exp = 0;
        // Zones 0 and 1 stay open. Every task goes back to not started (-1) and none is marked
        // done.
        for (int i = 2; i < this.unlockFlags.length; ++i) {
            this.unlockFlags[i] = 0;
        }
        for (int j = 0; j < this.stage.taskDone.length; ++j) {
            this.stage.taskDone[j] = 0;
        }
        for (int k = 0; k < this.stage.flags.length; ++k) {
            this.stage.flags[k] = -1;
        }
        GameStage.stageId = 0;
        this.stage.nextStage = 0;
        GameStage.player.level = 1;
        PlayerSprite.maxCycle = 0;
        // Starting equipment: only slot 2 is occupied, with item 20 at level 2. The other slots
        // keep their ids but have count 0.
        MainCanvas.equipSlots = new byte[][] { { 0, 0, 0, 0 }, { 0, 10, 1, 0 }, { 1, 20, 2, 0 }, { 0, 30, 3, 0 }, { 0, 40, 0, 0 } };
        // Starting bag: one item 0. Rows 1 to 6 hold ids with count 0, so countEntries stops at
        // row 1 and treats them as empty.
        this.bagItems = new byte[][] { { 1, 0, 0 }, { 0, 50, 0 }, { 0, 51, 0 }, { 0, 52, 0 }, { 0, 53, 0 }, { 0, 54, 0 }, { 0, 55, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
        // setLevel runs with the level just set to 1. scriptStep then becomes 0, since every
        // taskDone entry was just cleared.
        GameStage.player.setLevel(GameStage.player.level);
        for (int l = 0; l < this.stage.taskDone.length; ++l) {
            if (this.stage.taskDone[l] == 0) {
                this.stage.scriptStep = l;
                break;
            }
        }
    }
    
    public void drawItemMessage(final int n, final int n2, final int itemId, final int messageType) {
        if (MainCanvas.checkSeed6 != Guard.seeds[6]) {
            return;
        }
        String message = null;
        // messageType 0 is the equip or consume message, with ids 50 and 51 getting their own
        // text. 1 and 2 prefix the item name with their own message.
        switch (messageType) {
            case 0: {
                if (itemId == 50) {
                    message = "\u653b\u51fb\u6c38\u4e45\u52a01";
                    break;
                }
                if (itemId == 51) {
                    message = "\u9632\u5fa1\u6c38\u4e45\u52a01";
                    break;
                }
                message = new StringBuffer().append("\u5df2\u88c5\u5907").append(this.itemNames[itemId][0]).toString();
                break;
            }
            case 1: {
                message = new StringBuffer().append("\u5df2\u820d\u5f03").append(this.itemNames[itemId][0]).toString();
                break;
            }
            case 2: {
                message = new StringBuffer().append("\u5df2\u5206\u89e3").append(this.itemNames[itemId][0]).toString();
                break;
            }
        }
        // The message is drawn on a 20 px strip across the full width, ending at the vertical
        // centre, at depth 200.
        drawLabelButton(TileMap.scrollX, -20 + TileMap.scrollY + MainCanvas.screenHeight / 2, MainCanvas.screenWidth, 20, 200, true, message, 16777215);
    }
    
    static {
        MainCanvas.introFlag = true;
        MainCanvas.frameCounter = 0;
        MainCanvas.soundOn = false;
        MainCanvas.vibrateOn = false;
        creditStrings = new String[] { "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u6e38\u620f\u5728\u60a8\u624b\u4e2d", "\u5ba2\u670d\u7535\u8bdd\uff1a", "12345678900", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@mail.example" };
        helpStrings = new String[] { "\u6e38\u620f\u80cc\u666f", "50\u5e74\u524d\u674e\u900d\u9065", "\u4e0e\u8d75\u7075\u513f\u6d88\u706d\u4e86", "\u62dc\u6708\u6559\u4e3b,\u89e3\u6551", "\u4e86\u5357\u90b5\u56fd\u7684\u5b50\u6c11", ",\u4ed6\u4eec\u611f\u4eba\u7684\u7231", "\u60c5\u6545\u4e8b\u4e00\u76f4\u5728\u4e16", "\u95f4\u6d41\u4f20\uff0c\u8d75\u7075\u513f", "\u5374\u5728\u90a3\u573a\u6218\u6597\u4e2d", "\u6b7b\u53bb,\u53ea\u7559\u4e0b\u4e00", "\u5973,\u674e\u900d\u9065\u4e3a\u4e86", "\u6000\u5ff5\u8d75\u7075\u513f,\u4e8e", "\u662f\u53d6\u540d\u4e3a\u674e\u7075\u513f", "\uff0c\u5f85\u674e\u7075\u513f\u957f\u5927", "\u4e4b\u540e\uff0c\u674e\u900d\u9065\u4fbf", "\u5fa1\u5251\u4e91\u6e38\u56db\u65b9\uff0c", "\u674e\u7075\u513f\u4e0d\u518d\u60f3\u7406", "\u4f1a\u4eba\u9b54\u795e\u4e4b\u95f4\u7684", "\u6069\u6069\u6028\u6028\uff0c\u4fbf\u9690", "\u5c45\u5728\u5357\u82d7\u5c71\u4e2d\uff0c", "50\u5e74\u540e\u674e\u7075\u513f", "\u4e4b\u5b50\u8427\u9065\u53c8\u4f1a\u6709", "\u600e\u6837\u60b2\u6b22\u79bb\u5408\u7684", "\u52a8\u4eba\u6545\u4e8b\u2026\u2026", "\u6309\u952e\u8bf4\u660e", "\u65b9\u5411\u5de6\u3001\u53f3\u4e0e4\u30016", "\u952e\uff1a\u5411\u5de6\u53f3\u79fb\u52a8", "\u65b9\u5411\u4e0a\u4e0e2\u952e\uff1a", "\u5411\u4e0a\u8df3", "\u65b9\u5411\u4e0b\u4e0e8\u952e\uff1a", "\u8e72\u4e0b", "1\u30013\u952e\uff1a\u5411\u5de6", "\u53f3\u8df3", "\u5bfc\u822a\u4e2d\u952e\u4e0e5\u952e\uff1a", "\u653b\u51fb/\u5bf9\u8bdd", "\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u5c06", "\u5b66\u5230\u65b0\u7684\u6280\u80fd\u3002", "\u6570\u5b57\u952e7:\u5207\u6362\u5fc5\u6740", "\u6570\u5b57\u952e9:\u5fc5\u6740", "\u6740\u6b7b\u654c\u4eba\u4f1a\u589e\u52a0", "\u81ea\u5df1\u7684\u8840\u548c\u9b54\u6cd5\u503c", "\u5de6\u53f3\u529f\u80fd\u952e\uff1a\u7cfb", "\u7edf\u4e0e\u5c5e\u6027\u83dc\u5355" };
        // The game starts on the first splash (-3).
        MainCanvas.sceneId = -3;
        MainCanvas.lastSceneId = -3;
        MainCanvas.sceneTimer = 0;
        MainCanvas.menuCursor = 0;
        // Before any reset, slot 2 holds item 20 at level 0.
        MainCanvas.equipSlots = new byte[][] { { 0, 0, 0, 0 }, { 0, 10, 0, 0 }, { 1, 20, 0, 0 }, { 0, 30, 0, 0 }, { 0, 40, 0, 0 } };
        MainCanvas.menuIndexes = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        MainCanvas.saveSlots = new byte[4][7];
        // Every header byte starts at -1, so all slots show as empty until a record is read.
        for (int i = 0; i < MainCanvas.saveSlots.length; ++i) {
            for (int j = 0; j < MainCanvas.saveSlots[0].length; ++j) {
                MainCanvas.saveSlots[i][j] = -1;
            }
        }
    }
}
