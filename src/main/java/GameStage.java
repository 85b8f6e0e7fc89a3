/*
 * Runs one play stage around a map view, a player, an enemy array built from per-stage tables and
 * shared lists of bullets, hazards, drops and pending effects. enterState does one setup step per
 * state number; update moves enemies, objects, player and camera and checks the exit; paint queues
 * drawing through Renderer, then runs scripts, combat and effects. The flags and taskDone arrays
 * steer exits, scenes and dialogs, and openDialog hands control to scene 10. Nearly every method
 * returns, with false, null or 0 where due, when its guardKey field differs from Guard.keys.
 * enterState(4) must precede update and paint, as it creates the lists.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Fields are declared after the methods. Static ones such as player, enemies, stageId and the
 * object lists are shared by every instance, and each constructor call repoints instance at the
 * newest stage.
 */
public final class GameStage
{

    /**
     * Holds only the guard test, so both outcomes return without changing any state.
     */
    public void tickCheck()
    {
        if (guardKey8 != Guard.keys[8])
        {
            return;
        }
    }

    public static final byte STAGE_TITLE = 0;
    public static final byte STAGE_FIELD = 1;
    public static final byte STAGE_TOWN = 2;
    public static final byte STAGE_CAVE = 3;
    public static final byte STAGE_FOREST = 5;
    public final static byte STATE_ACTIVE = 1;
    public final static byte STATE_CLEAR = 5;
    public static final byte STATE_END = 8;
    public final static byte STAGE_SHRINE = 13;
    public final static byte STAGE_TEMPLE = 14;
    public static final byte STAGE_GATE = 15;
    public static final byte STAGE_BRIDGE = 20;
    public final static byte STAGE_RIVER = 21;
    public final static byte STAGE_PEAK = 22;
    public static final byte STAGE_FINAL = 25;

    /**
     * Sets the static instance and gameCore before building a map view the size of MainCanvas's
     * screen and a player sprite, both handed this stage. gameCore is read from
     * MainCanvas.instance at this moment, and static helpers such as paintDrops and addDrop later
     * reach the game core through it.
     */
    public GameStage()
    {
         instance = this;
         gameCore = MainCanvas.instance;
         mapView = new TileMap(MainCanvas.screenWidth, MainCanvas.screenHeight, this);
         player = new PlayerSprite(this);
    }

    /**
     * Performs the one setup step chosen by state and returns. An unlisted state value only
     * performs the resets before the switch. Each case is independent, so the caller decides the
     * order; bullets, hazards and drops exist only once state 4 has run.
     */
    public void enterState(int state)
    {
        if (guardKey9 != Guard.keys[9])
        {
            return;
        }
        // warned and bossTriggered are cleared on every call, so warning dialog 11 can appear
        // again and the stage-16 boss start can fire again after any state change.
        warned = false;
        // Starting stage 6 at -10 keeps paint's stage-6 figure, drawn only when scriptTimer is 0
        // or more, hidden until the timer has been advanced ten times by runScript or openDialog.
        if (stageId == 6)
            scriptTimer = -10;
        bossTriggered = false;
        switch(state)
        {
            default:
                return;

            // Image 55 is the one paintHud draws from and image 29 the one effect type 1 uses.
            // barHp is refreshed from the player here, though paintHud recomputes it on every
            // frame.
            case 9:
                onStageEvent();
                barHp = player.hp;
                stageTimer = 0;
                Renderer.getImage(55);
                Renderer.getImage(29);
                return;

            // Builds the enemy array for the current stageId and releases the script and the
            // player lock, so play can resume.
            case 7:
                loadEnemies(stageId);
                scriptActive = false;
                player.locked = false;
                return;

            // Only requests images. Among them, 49 is drawn by effect type 5, 23 by
            // paintActorParts, 41 by object type 50 and 31 by object type 51.
            case 5:
                Renderer.getImage(49);
                Renderer.getImage(69);
                Renderer.getImage(90);
                Renderer.getImage(91);
                Renderer.getImage(23);
                Renderer.getImage(0);
                Renderer.getImage(41);
                Renderer.getImage(31);
                Renderer.getImage(32);
                Renderer.getImage(139);
                Renderer.getImage(82);
                return;

            // Resets the player for the current stage and sets needsRedraw.
            case 6:
                player.reset(stageId);
                needsRedraw = true;
                return;

            // Reloads item data and clears the per-stage runtime state.
            case 4:
                gameCore.loadItemData();
                stageTimer = 0;
                resetPending = false;
                // pendingEffects is emptied in place, keeping the same Vector object, while
                // bullets, hazards and drops are replaced by new Vectors; a reference to an old
                // list taken earlier keeps its old entries.
                pendingEffects.removeAllElements();
                bullets = new Vector();
                hazards = new Vector();
                drops = new Vector();
                Renderer.getImage(56);
                Renderer.getImage(57);
                // With helperRows null, paintHelpers and placeHelpers do nothing until initHelpers
                // builds the helper rows again.
                helperRows = null;
                return;

            case 8:
                // Loads the tile level for stageId and clears the player's flying flag.
                mapView.loadLevel(stageId);
                player.flying = false;
                return;

            case 2:
                // Releasing every image first means the stage starts with only the images
                // requested below and by other states. loadStageData refills the static clip and
                // frame tables, and counter 0 lets updateEnemies run on the next update.
                Renderer.releaseAllImages();
                loadStageData();
                counter = 0;
                switch(stageId)
                {
                 
                 case 0: 
                 case 1: 
                     Renderer.getImage(100);
                     Renderer.getImage(110);
                     break;

                 case 2: 
                     Renderer.getImage(39);
                     Renderer.getImage(51);
                     // Sprite 2 draws from image 128 and sprite 4 from 129. With the initial flags
                     // (flags[3] 1, flags[16] 0) image 128 is loaded, and 129 too while
                     // bossDefeated is false.
                     if(flags[3] != 0 && flags[16] != 1)
                     {
                         Renderer.getImage(128);
                         if(!bossDefeated)
                             Renderer.getImage(129);
                     }
                     // Image 134 is what sprite 9 draws from. The test reduces to flags[3] being 0
                     // or flags[9] not being 1; with the initial flags (both 1) it is not loaded.
                     if(flags[3] == 0 || (flags[9] != 1 && flags[3] != 0))
                         Renderer.getImage(134);
                     break;

                 case 3: 
                     Renderer.getImage(131);
                     Renderer.getImage(134);
                     Renderer.getImage(133);
                     Renderer.getImage(135);
                     break;

                 case 9: 
                 case 10: 
                     Renderer.getImage(34);
                     Renderer.getImage(121);
                     break;

                 case 11: 
                     Renderer.getImage(34);
                     Renderer.getImage(121);
                     break;

                 case 4: 
                 case 5: 
                 case 6: 
                     // Stage 6 uses the same flags[5] test that paint applies before drawing
                     // sprite 13, from image 113, and sprite 5, from image 130.
                     if(stageId == 6 && flags[5] != 1)
                     {
                         Renderer.getImage(113);
                         Renderer.getImage(130);
                     }
                     Renderer.getImage(39);
                     Renderer.getImage(38);
                     break;

                 case 7:
                 case 8:
                     Renderer.getImage(39);
                     Renderer.getImage(100);
                     Renderer.getImage(135);
                     break;

                 case 12:
                 case 13:
                     Renderer.getImage(38);
                     Renderer.getImage(119);
                     // Images 135 and 137 are the ones behind sprites 11 and 12, which paint draws
                     // on stage 13.
                     if(stageId == 13)
                     {
                         Renderer.getImage(135);
                         Renderer.getImage(137);
                     }
                     break;

                 case 16: 
                     Renderer.getImage(121);
                     break;

                 case 15: 
                     Renderer.getImage(34);
                     break;

                 case 14: 
                     Renderer.getImage(136);
                     Renderer.getImage(121);
                     break;
                }
                return;
        }
    }

    /**
     * In scene 32 the key goes straight to the player's direction handler. In any other scene the
     * switch has only a default, so the key is ignored.
     */
    public void onKeyPressed(int key)
    {
        if (guardKey10 != Guard.keys[10])
        {
            return;
        }
        if(MainCanvas.sceneId == 32)
        {
            player.onDirectionKey(key);
            return;
        }
        switch(key)
        {
        default:
            return;
        }
    }
    
    /**
     * Builds one enemy per row of the table for mapId. When the guard fails the whole body is
     * skipped, so the previous enemies stay in place.
     */
    public void loadEnemies(int mapId)
    {
      if (guardKey13 == Guard.keys[13]) {
      // Both are cleared first, so a mapId with no case (3, or any value above 16) leaves enemies
      // null and prints the failure message.
      enemies = null;
      enemyData = null;
    // Row order matters: a row's position becomes its index in enemies. checkStageEnd and paint
    // rely on enemies[0] on stage 16, and checkStageEnd and runScript step 4 on enemies[14] on
    // stage 11; table 11 has exactly 15 rows, so its last row is that enemy.
    switch (mapId)
    {     
    case 0:
        this.enemyData = new short[][] { { 158, 122, 2, 0, 100, 2 }, { 800, 75, 2, 0, 80, 3 }, { 1348, 101, 2, 0, 100, 4 }, { 1613, 169, 2, 0, 100, 5 }, { 542, 101, 2, 0, 100, 3 }, { 1141, 170, 2, 0, 100, 4 }, { 1568, 170, 2, 0, 100, 2 } };
        break;
    case 1:
        this.enemyData = new short[][] { { 473, 147, 2, 0, 100, 4 }, {800, 146, 2, 0, 80, 6}, { 1250, 76, 2, 0, 70, 5 }, { 1313, 170, 2, 0, 100, 6 }, { 270, 102, 2, 0, 80, 4 }, { 437, 76, 2, 0, 100, 6 }, { 511, 147, 2, 0, 100, 5 }, { 1038, 123, 2, 0, 100, 6 }, { 1282, 170, 2, 0, 100, 5 } };
        break;
    case 2: 
        this.enemyData = new short[][] { { 250, 172, 4, 0, 100, 6 }, { 444, 171, 4, 0, 100, 7 }, { 714, 100, 4, 0, 100, 8 }, { 1173, 75, 4, 0, 100, 5 }, { 1136, 171, 4, 0, 100, 4 }, { 1327, 147, 4, 0, 100, 6 }, { 510, 98, 4, 0, 100, 7 }, { 1113, 172, 4, 0, 100, 4 } };
        break;     
    case 4:
        this.enemyData = new short[][] { { 476, 172, 4, 0, 100, 10 }, { 129, 171, 4, 0, 100, 16 }, { 639, 124, 4, 0, 100, 10 }, { 1472, 124, 4, 0, 100, 10 }, { 1704, 172, 4, 0, 100, 10 }, { 717, 124, 5, 0, 100, 12 }, { 1257, 99, 5, 0, 100, 10 }, { 1516, 124, 5, 0, 100, 10 }, { 431, 172, 5, 0, 100, 10 }, { 1213, 99, 5, 0, 100, 13 }, { 594, 125, 5, 0, 100, 10 } };
        break;
    case 5:
        this.enemyData = new short[][] { { 66, 172, 4, 0, 100, 12 }, { 203, 75, 4, 0, 100, 12 }, { 571, 171, 4, 0, 100, 13 }, { 836, 172, 4, 0, 100, 15 }, { 1435, 148, 4, 0, 100, 12 }, { 1692, 172, 4, 0, 100, 11 }, { 1632, 173, 4, 0, 100, 10 }, { 807, 76, 4, 0, 100, 13 }, { 198, 147, 5, 0, 100, 15 }, { 575, 76, 5, 0, 100, 12 }, { 508, 75, 5, 0, 100, 14 }, { 862, 76, 5, 0, 100, 16 }, { 1264, 100, 5, 0, 100, 15 }, { 1587, 173, 5, 0, 100, 12 }, { 791, 172, 5, 0, 100, 10 } };
        break;
    case 6:
        this.enemyData = new short[][]{ {365, 123, 4, 0, 174, 18}, {564, 171, 4, 0, 174, 18}, {638, 171, 4, 0, 174, 18}, {912, 99, 4, 0, 174, 15}, {1245, 171, 4, 0, 174, 18}, {433, 123, 5, 0, 174, 16}, {581, 75, 5, 0, 174, 18}, {626, 75, 5, 0, 174, 18}, {1106, 147, 5, 0, 174, 18}, {1309, 171, 5, 0, 174, 13}, {1257, 75, 5, 0, 174, 18}, {1334, 75, 5, 0, 174, 18}};
        break;
    case 7:
        this.enemyData = new short[][] { { 129, 176, 4, 0, 87, 20 }, { 354, 78, 4, 0, 87, 20 }, { 388, 152, 4, 0, 87, 20 }, { 585, 174, 4, 0, 87, 20 }, { 820, 54, 4, 0, 87, 20 }, { 761, 54, 4, 0, 87, 20 }, { 1071, 126, 4, 0, 87, 20 }, { 1258, 78, 4, 0, 87, 20 }, { 1525, 54, 4, 0, 87, 20 }, { 1463, 55, 4, 0, 87, 20 }, { 215, 126, 2, 0, 87, 20 }, { 417, 78, 2, 0, 87, 22 }, { 485, 78, 2, 0, 87, 20 }, { 620, 102, 2, 0, 87, 20 }, { 904, 103, 2, 0, 87, 20 }, { 825, 104, 2, 0, 87, 20 }, { 1198, 174, 2, 0, 87, 20 }, { 1418, 102, 2, 0, 87, 20 } };
        break;
    case 8:
        this.enemyData = new short[][] { { 218, 102, 4, 0, 87, 20 }, { 304, 102, 4, 0, 87, 20 }, { 367, 54, 4, 0, 87, 20 }, { 504, 174, 4, 0, 87, 20 }, { 538, 101, 4, 0, 87, 20 }, { 915, 77, 4, 0, 87, 20 }, { 998, 77, 4, 0, 87, 20 }, { 1061, 125, 4, 0, 87, 20 }, { 1202, 77, 4, 0, 87, 20 }, { 1407, 102, 4, 0, 87, 20 }, { 411, 54, 2, 0, 87, 20 }, { 587, 173, 2, 0, 87, 20 }, { 896, 175, 2, 0, 87, 20 }, { 1172, 174, 2, 0, 87, 20 }, { 1233, 174, 2, 0, 87, 20 }, { 1471, 102, 2, 0, 87, 20 } };
        break;
    case 9:
        this.enemyData = new short[][] { { 198, 75, 14, 0, 87, 20 }, { 380, 123, 14, 0, 87, 20 }, { 615, 75, 14, 0, 87, 20 }, { 1092, 147, 14, 0, 87, 23 }, { 1201, 124, 14, 0, 87, 20 }, { 321, 123, 14, 0, 87, 20 }, { 131, 75, 11, 0, 87, 20 }, { 185, 171, 11, 0, 87, 24 }, { 556, 148, 11, 0, 87, 20 }, { 679, 76, 11, 0, 87, 20 }, { 831, 124, 11, 0, 87, 20 }, { 907, 124, 11, 0, 87, 20 }, { 1255, 124, 11, 0, 87, 20 }, { 1405, 100, 11, 0, 87, 25 }, { 1346, 100, 11, 0, 87, 20 }, { 772, 124, 11, 0, 87, 20 } };
        break;
    case 10:
        this.enemyData = new short[][] { { 254, 75, 14, 0, 87, 20 }, { 119, 171, 14, 0, 87, 20 }, { 466, 99, 14, 0, 87, 20 }, {393, 99, 14, 0, 87, 25}, { 629, 147, 14, 0, 87, 20 }, { 1018, 75, 14, 0, 87, 20 }, { 1439, 99, 14, 0, 87, 26 }, { 1614, 51, 14, 0, 87, 25 }, { 1575, 51, 14, 0, 87, 20 }, { 185, 76, 11, 0, 87, 20 }, { 256, 148, 11, 0, 87, 20 }, { 661, 52, 11, 0, 87, 20 }, { 717, 52, 11, 0, 87, 27 }, { 605, 52, 11, 0, 87, 20 }, { 831, 124, 11, 0, 87, 20 }, { 978, 76, 11, 0, 87, 20 }, { 1238, 124, 11, 0, 87, 20 }, { 1728, 172, 11, 0, 87, 25 }, { 1688, 172, 11, 0, 87, 20 } };
        break;
    case 11:
        this.enemyData = new short[][] { { 139, 75, 14, 0, 87, 26 }, { 290, 51, 14, 0, 87, 25 }, { 719, 123, 14, 0, 87, 20 }, { 1056, 51, 14, 0, 87, 20 }, { 1083, 171, 14, 0, 87, 25 }, { 1463, 51, 14, 0, 87, 20 }, { 232, 52, 11, 0, 87, 30 }, { 280, 148, 11, 0, 87, 25 }, { 135, 172, 11, 0, 87, 26 }, { 474, 76, 11, 0, 87, 25 }, { 786, 124, 11, 0, 87, 20 }, { 909, 76, 11, 0, 87, 20 }, { 1003, 51, 11, 0, 87, 25 }, { 1313, 99, 11, 0, 87, 26 },{ 1313, 99, 9, 0, 87, 30}};
        break;
    case 12:
        this.enemyData = new short[][] { { 128, 99, 10, 0, 99, 28 }, { 291, 147, 10, 0, 99, 28 }, { 723, 147, 10, 0, 99, 30 }, { 1040, 51, 10, 0, 99, 35 }, { 1437, 75, 10, 0, 99, 28 }, { 263, 75, 5, 0, 99, 30 }, { 454, 99, 5, 0, 99, 30 }, { 522, 99, 5, 0, 99, 35 }, { 779, 147, 5, 0, 99, 27 }, { 920, 171, 5, 0, 99, 35 }, { 1067, 123, 5, 0, 99, 28 }, { 995, 51, 5, 0, 99, 30 }, { 1272, 123, 5, 0, 99, 30 }, { 1217, 123, 5, 0, 99, 30 }, { 207, 75, 5, 0, 99, 30 } };
        break;
    case 13:
        this.enemyData = new short[][] { { 191, 123, 10, 0, 99, 30 }, { 539, 75, 10, 0, 99, 35 }, { 405, 171, 10, 0, 99, 30 }, { 845, 99, 10, 0, 99, 31 }, { 1084, 171, 10, 0, 99, 30 }, { 1139, 99, 10, 0, 99, 30 }, { 353, 75, 5, 0, 99, 30 }, { 477, 75, 5, 0, 99, 35 }, { 612, 75, 5, 0, 99, 30 }, { 336, 171, 5, 0, 99, 32 }, { 485, 171, 5, 0, 99, 30 }, { 789, 99, 5, 0, 99, 35 }, { 1270, 75, 5, 0, 99, 35 }, { 1361, 147, 5, 0, 99, 35 } };
        break;
    case 14:
        this.enemyData = new short[][] { { 234, 124, 14, 0, 87, 20 }, { 392, 172, 14, 0, 87, 20 }, { 690, 76, 14, 0, 87, 20 }, { 634, 76, 14, 0, 87, 20 }, { 911, 52, 14, 0, 87, 20 }, { 1088, 76, 14, 0, 87, 20 }, { 1301, 76, 14, 0, 87, 20 }, { 1444, 99, 14, 0, 87, 20 }, { 1614, 99, 14, 0, 87, 20 }, { 183, 124, 14, 0, 87, 32 }, { 849, 52, 14, 0, 87, 28 }, { 743, 147, 14, 0, 87, 28 }, { 676, 147, 14, 0, 87, 32 }, { 970, 124, 14, 0, 87, 28 }, { 1290, 173, 14, 0, 87, 32 }, { 1367, 173, 14, 0, 87, 28 }, { 1222, 173, 14, 0, 87, 32 }, { 1534, 99, 14, 0, 87, 32 }, { 1187, 75, 14, 0, 87, 28 } };
        break;
    case 15:
        this.enemyData = new short[][] { { 300, 52, 11, 0, 87, 35 }, { 245, 52, 11, 0, 87, 35 }, { 580, 52, 11, 0, 87, 28 }, { 801, 52, 11, 0, 87, 35 }, { 1029, 98, 11, 0, 87, 35 }, { 1244, 76, 11, 0, 87, 28 }, { 1065, 170, 11, 0, 87, 28 }, { 1319, 76, 11, 0, 87, 28 }, { 172, 148, 11, 0, 87, 35 }, { 373, 172, 11, 0, 87, 35 }, { 323, 172, 11, 0, 87, 28 }, { 448, 100, 11, 0, 87, 35 }, { 710, 51, 11, 0, 87, 35 }, { 569, 148, 11, 0, 87, 35 }, { 691, 147, 11, 0, 87, 28 }, { 959, 172, 11, 0, 87, 35 }, { 1165, 171, 11, 0, 87, 28 }, { 1460, 100, 11, 0, 87, 40 }, { 1532, 100, 11, 0, 87, 28 }, { 1651, 99, 11, 0, 87, 28 } };
        break;
    case 16:
        this.enemyData = new short[][] { { 1745, 147, 6, 0, 87, 45 }, { 447, 148, 14, 0, 87, 30 }, { 567, 100, 14, 0, 87, 40 }, { 736, 99, 14, 0, 87, 30 }, { 1072, 100, 14, 0, 87, 30 }, { 1242, 124, 14, 0, 87, 30 }, { 127, 99, 14, 0, 87, 40 }, { 276, 147, 14, 0, 87, 33 }, { 543, 171, 14, 0, 87, 33 }, { 622, 170, 14, 0, 87, 40 }, { 947, 172, 14, 0, 87, 33 }, { 972, 51, 14, 0, 87, 40 }, { 1141, 172, 14, 0, 87, 33 }, { 1385, 124, 14, 0, 87, 33 }, { 1312, 122, 14, 0, 87, 40 }, { 1016, 171, 14, 0, 87, 33 } };
        break;
    }
    if (this.enemyData != null)
    {
    	// Each enemy is a PlayerSprite built with this stage and then initialised from its
    	// six-short row, so the array length equals the row count; for example stage 0 gets 7
    	// enemies.
    	this.enemies = new PlayerSprite[this.enemyData.length];
        for (int i = 0; i < this.enemyData.length; ++i)
        {
            this.enemies[i] = new PlayerSprite(this);
            this.enemies[i].init(this.enemyData[i]);
        }
    }
    else System.out.println("Load Enemy Data Fail");
    // The table is dropped once the enemies are built, so enemyData is null whenever this method
    // is not running.
    this.enemyData = null;
      }
    }
 
  /**
   * Advances every enemy once, in array order. update calls this only when counter is below 1, and
   * a null array, left by a stage without a table or by clearStage, is skipped.
   */
  public void updateEnemies()
  {
      if (guardKey12 != Guard.keys[12])
      {
          return;
      }
      if (this.enemies != null)
      {
          for (int i = 0; i < this.enemies.length; i++)
              this.enemies[i].update();
      }
      return;
  }
  
  /**
   * g is not passed on; each enemy draws itself.
   */
  public void paintEnemies(Graphics g)
  {
      if (guardKey13 != Guard.keys[13])
      {
          return;
      }
      if (this.enemies != null)
         {
             for (int i = 0; i < this.enemies.length; i++)
             {
                 // State 19 is skipped here because paint draws it itself on stage 16, as sprite 18
                 // at enemy 0's position.
                 if (this.enemies[i] != null)
                     if (this.enemies[i].state != 19)
                         this.enemies[i].draw();
             }
             return;
         }
  }

    public void paint(Graphics g, boolean dirty)
    {
        if (guardKey8 != Guard.keys[8])
        {
            return;
        }
        // nextStage -2 skips the whole frame, including script, combat and effects, and frameCount
        // does not advance either.
        if(nextStage == -2)
            return;
        // frameCount counts painted frames and drives the blinking mark in paintHud.
        frameCount++;
        // Draw order sets the layering: map, player, helpers, stage figures, HUD, enemies,
        // objects, drops, and effects last.
        mapView.render(g);
        player.draw();
        paintHelpers(helperRows);
        
        // On stage 2, sprite 2 and, until bossDefeated, sprite 4 need flags[3] -1 or flags[9] 1
        // together with flags[16] -1; otherwise sprite 9 stands at x 90. With the initial flags
        // (flags[9] 1, flags[16] 0) the first test passes, the inner one fails and nothing is
        // drawn.
        if(stageId == 2)
        {
            if(flags[3] == -1 || flags[9] == 1)
            {
                if(flags[16] == -1)
                {
                    paintSprite(2, 90, 172, (byte)0, false);
                    if(!bossDefeated)
                        paintSprite(4, 1770, 172, (byte)0, false);
                }
            }
            else
                paintSprite(9, 90, 172, (byte)0, false);
        }
        // These four positions equal figurePositions rows 6 to 9, which checkInteraction tests.
        // Changing one here without the matching row moves the drawing but not its talk box.
        if(stageId == 3)
        {
            paintSprite(6, 319, 125, (byte)0, false);
            paintSprite(7, 664, 173, (byte)0, false);
            paintSprite(8, 197, 173, (byte)0, false);
            paintSprite(9, 408, 125, (byte)0, false);
        }
        if(stageId == 6 && flags[5] != 1)
        {
            paintSprite(13, 1746, 123, (byte)0, false);
            // Sprite 5 sits 18 pixels left of the map's pixel width once scriptTimer reaches 0.
            // runScript step 3 draws the same sprite at the same spot.
            if(scriptTimer >= 0)
                paintSprite(5, TileMap.mapSize[0] * TileMap.tileWidth - 18, 123, (byte)0, false);
        }
        if(stageId == 8)
            paintSprite(11, 1749, 174, (byte)0, false);
        // checkInteraction's stage-13 talk box starts at x 1720, over sprite 11.
        if(stageId == 13)
        {
            paintSprite(11, 1720, 123, (byte)0, false);
            paintSprite(12, 1738, 123, (byte)0, false);
        }
        // checkInteraction's stage-14 talk box starts at x 57, five pixels right of this drawing.
        if(stageId == 14)
            paintSprite(10, 52, 172, (byte)0, false);
        // On stage 16, enemy 0 is the first row of table 16. While its hp is below 0 and its
        // state is 19, it is drawn here as sprite 18, lifted 10 pixels and flipped when it faces
        // right.
        if(stageId == 16)
            if(enemies[0].hp < 0 && enemies[0].state == 19)
                paintSprite(18, enemies[0].posX, enemies[0].posY + 10, !enemies[0].facingLeft ? (byte)1 : (byte)0, false);
        // The HUD is hidden only while a script runs on stage 0; on any other stage it is drawn
        // whatever scriptActive is. It sits 2 pixels in from the view's top-left corner.
        if(!scriptActive || stageId != 0)
            paintHud(g, TileMap.scrollX + 2, TileMap.scrollY + 2);
        paintEnemies(g);
        // updateObjects both draws the objects and removes those more than 40 pixels outside the
        // view, and this happens only in scene 7. update's advanceObjects moves them in every
        // scene.
        if(MainCanvas.sceneId == 7)
        {
            updateObjects(bullets);
            updateObjects(hazards);
        }
        paintDrops(g);
        // Script, combat and effects run here, after all other drawing is queued, so hits,
        // scripted steps and effect frames advance once per paint, not once per update.
        runScript();
        updateCombat();
        paintEffects(g);
    }

    /**
     * Watches for the player reaching the stage's exit or trigger points. An exit sets scene 15,
     * stores stageId in savedStage and picks nextStage: stageId + 1 on linear stages, 1 from stage
     * 0, and -1 with a selectedZone elsewhere.
     */
    public void checkStageEnd()
    {
        if(guardKey10 != Guard.keys[10])
        {
            return;
        }
        if(MainCanvas.sceneId != 7 || mapView.reachedEnd)
            return;
        switch(stageId)
        {
        case 0:
            // alive becomes true if any enemy has positive hp.
            boolean alive = false;
            // Setting i to enemies.length ends the scan at the first living enemy.
            for (int i = 0; i < enemies.length; i++)
            {
                if (enemies[i].hp > 0)
                {
                    alive = true;
                    i = enemies.length;
                }
            }
            // The exit line is the map's pixel width, cut to a short, minus 20. For example 100
            // tiles of 20 pixels give 2000, so the player must pass x 1980.
            if(player.posX > (short)(mapView.mapSize[0] * mapView.tileWidth) - 20)
                if (alive && flags[0] != 1)
                {
                    if(!warned)
                    {
                        openDialog(11);
                        warned = true;
                    }
                }
                else
                {
                    MainCanvas.setScene((byte)15);
                    savedStage = stageId;
                    nextStage = 1;
                    gameCore.selectedZone = 0;
                }
            return;

        case 1:
            boolean alive2 = false;
            for (int j = 0; j < enemies.length; j++)
            {
                if (enemies[j].hp > 0)
                {
                    alive2 = true;
                    j = enemies.length;
                }
            }
            // Stage 1 uses a 30-pixel margin and no short cast. Once the last enemy dies, the
            // first tick past the line opens dialog 0 and sets flags[0]; the next tick past the
            // line exits.
            if(player.posX > mapView.mapSize[0] * mapView.tileWidth - 30)
                if(flags[0] == 1)
                {
                    MainCanvas.setScene((byte)15);
                    savedStage = stageId;
                    nextStage = -1;
                    gameCore.selectedZone = 0;
                }
                else
                if(!alive2)
                {
                    if(flags[0] != 1)
                    {
                        scriptTimer = 0;
                        openDialog(0);
                        flags[0] = 1;
                    }
                }
                else
                if(!warned)
                {
                    openDialog(11);
                    warned = true;
                }
            return;

        case 2:
            // Stage 2 exits with nextStage -1 and selectedZone 1.
            if(player.posX > (short)(mapView.mapSize[0] * mapView.tileWidth) - 20)
            {
                MainCanvas.setScene((byte)15);
                savedStage = stageId;
                nextStage = -1;
                gameCore.selectedZone = 1;
            }
            return;

        case 3:
            if(player.posX > mapView.mapSize[0] * mapView.tileWidth - 30)
            {
                MainCanvas.setScene((byte)15);
                savedStage = stageId;
                nextStage = -1;
                gameCore.selectedZone = 2;
            }
            return;

        // These stages lead straight to the next number; for example stage 9 sets nextStage 10.
        // Stages 6, 8, 11, 13 and 16 have their own cases below.
        case 4:
        case 5:
        case 9:
        case 10:
        case 12:
        case 14:
        case 15:
        case 7:
            if(player.posX > (short)(mapView.mapSize[0] * mapView.tileWidth) - 20)
            {
                MainCanvas.setScene((byte)15);
                savedStage = stageId;
                nextStage = (byte)(stageId + 1);
                gameCore.selectedZone = 0;
            }
            return;

        case 6:
            // Past x 1700 with flags[5] 0 and no script running, dialog 17 opens and the exit test
            // is skipped. Because openDialog switches to scene 10, no further check runs until
            // scene 7 returns.
            if(player.posX > 1700 && flags[5] == 0 && !scriptActive)
            {
                openDialog(17);
                return;
            }
            if(player.posX > (short)(mapView.mapSize[0] * mapView.tileWidth) - 20)
            {
                MainCanvas.setScene((byte)15);
                nextStage = -1;
                savedStage = stageId;
                gameCore.selectedZone = 7;
            }
            return;

        case 8:
            if(player.posX > (short)(mapView.mapSize[0] * mapView.tileWidth) - 20)
            {
                // flags[8] -1 blocks the exit, leaving the player at the edge.
                if(flags[8] == -1)
                {
                    return;
                }
                MainCanvas.setScene((byte)15);
                savedStage = stageId;
                nextStage = -1;
                gameCore.selectedZone = 8;
            }
            return;

        case 11:
            // While flags[11] is 0 only the boss trigger is tested; the exit needs flags[11] to
            // have left 0.
            if(flags[11] == 0)
            {
                // The stage-11 boss starts when the camera reaches the map's right end (scrollX at
                // map width less view width). Enemy 14 must also have state 48.
                if(TileMap.scrollX >= (short)(mapView.mapSize[0] * mapView.tileWidth) - mapView.viewWidth && !scriptActive && enemies[14].state == 48)
                {
                    // Images 34 and 121, loaded for stage 11 by enterState(2), are released, and
                    // midiPlayer.play(2) runs before dialog 25 opens.
                    bossTriggered = true;
                    Renderer.releaseImage(34);
                    Renderer.releaseImage(121);
                    gameCore.midiPlayer.play(2);
                    openDialog(25);
                }
            } else
            if(flags[12] == 1 && player.posX > (short)(mapView.mapSize[0] * mapView.tileWidth) - 40)
            {
                MainCanvas.setScene((byte)15);
                nextStage = -1;
                savedStage = stageId;
                gameCore.selectedZone = 5;
            }
            return;

        case 13:
            // With the initial flags[14] of 0 this exit is open; only -1 closes it.
            if(flags[14] != -1 && player.posX > (short)(mapView.mapSize[0] * mapView.tileWidth) - 40)
            {
                MainCanvas.setScene((byte)15);
                nextStage = -1;
                savedStage = stageId;
                gameCore.selectedZone = 9;
            }
            return;

        case 16:
            // Unlike stage 11, this compares player.posX rather than scrollX with map width minus
            // view width, and bossTriggered stops a repeat. With the initial flags[15] of -1 only
            // the image release and music run; dialog 35 and enemy 0's state 21 need flags[15] 0.
            // State 21 is the one state in which hitEnemies lets a type-8 enemy be hit.
            if(player.posX >= (short)(mapView.mapSize[0] * mapView.tileWidth) - mapView.viewWidth && enemies[0].hp > 0 && !bossTriggered)
            {
                Renderer.releaseImage(121);
                gameCore.midiPlayer.play(2);
                bossTriggered = true;
                if(flags[15] == 0)
                {
                    openDialog(35);
                    enemies[0].setState((byte)21);
                }
            }
            return;
        }
    }

    /**
     * Holds only the guard test and changes nothing.
     */
    public void onIdle()
    {
        if (guardKey9 != Guard.keys[9])
        {
            return;
        }
    }

    /**
     * One logic tick, in a fixed order: the camera follows the player after the player has moved,
     * and the exit check sees the new position and scroll.
     */
    public void update()
    {
        if(guardKey10 != Guard.keys[10])
        {
            return;
        }
        // counter delays enemy updates. For example counter 3 skips three ticks, counting down to
        // 0, and enemies move again on the fourth.
        if(counter < 1)
            updateEnemies();
        if(counter > 0)
            counter--;
        // Objects move here in every scene. The lists must exist, which enterState(4) ensures.
        advanceObjects(bullets);
        advanceObjects(hazards);
        player.update();
        mapView.updateCamera(player.posX, player.posY, player.facingLeft);
        mapView.updateScroll();
        checkStageEnd();
        // The helper rows in helperRows are moved to follow the player after the player has moved.
        placeHelpers(helperRows);
    }

    /**
     * Switches to scene 10 with the given dialog and resets its line counters. The id is cast to a
     * byte, so ids above 127 wrap.
     */
    public void openDialog(int id)
    {
        if(guardKey8 != Guard.keys[8])
        {
            return;
        }
        MainCanvas.sceneTimer = 0;
        MainCanvas.sceneId = 10;
        MainCanvas.dialogId = (byte)id;
        MainCanvas.dialogLine = 0;
        MainCanvas.textLine = 0;
        // Raising scriptTimer here is part of the timing that runScript steps count on; see the
        // skip noted in runScript step 0.
        scriptTimer++;
        // Every dialog except 12 freezes the player in state 9, with nextState 9, and drops any
        // held direction.
        if(MainCanvas.dialogId != 12)
        {
            player.setState((byte)9);
            player.nextState = 9;
            player.directionHeld = false;
        }
    }

    private void applyEffectDamage()
    {
        if(guardKey8 != Guard.keys[8])
        {
            return;
        }
        // Tests every bullet against the player's box, which grows by hitOffsetX and
        // hitOffsetY. Damage depends on bullet type: 5 gives 150 (300 on stage 17), 6 gives 1, 7
        // and 8 give 20, and any other type gives 50.
        for(int i = bullets.size() - 1; i >= 0; i--)
        {
            int bullet[] = (int[])bullets.elementAt(i);
            if(!Renderer.overlaps(player.posX, player.posY + 5, player.height, player.width - 2 + player.hitOffsetX + player.hitOffsetY, bullet[0], bullet[1], bullet[6], bullet[7]))
                continue;
            switch(bullet[2])
            {
            case 5: 
                if(stageId == 17) player.receiveDamage(300, player.magicDefense);
                else player.receiveDamage(150, player.magicDefense);
                break;
            case 6:
                player.receiveDamage(1, player.magicDefense);
                break;
            case 7:
                player.receiveDamage(20, player.magicDefense);
                break;
            case 8:
                player.receiveDamage(20, player.magicDefense);
                break;

            default:
                player.receiveDamage(50, player.magicDefense);
                break;
            }
        }
    }

    /**
     * Settles contact and attacks between the player and each living enemy. The first matching
     * branch wins per enemy: checkEnemyCollision contact, then a player attack frame (isKnockedBy,
     * then inSpecialBox), then collidesWithEnemy contact. Contact damage uses the enemy's strength
     * against the player's defense.
     */
    private void hitEnemies()
    {
        if (guardKey11 != Guard.keys[11])
        {
            return;
        }
        if(enemies != null)
        {
            for(int i = 0; i < enemies.length; i++)
            {
                // The empty statement skips dead enemies and states 35, 17, 19, 7 and 48.
                // applyHazardHits repeats the same list, so change both together.
                if(enemies[i].hp <= 0 || enemies[i].state == 35 || enemies[i].state == 17
                    || enemies[i].state == 19 || enemies[i].state == 7 || enemies[i].state == 48);
                else
                if(checkEnemyCollision(enemies[i]))
                    player.receiveDamage(enemies[i].strength, player.defense);
                else
                if(isKnockedBy(enemies[i]) || inSpecialBox(enemies[i]))
                {
                    // An enemy of type 8 takes no hit unless its state is 21. The player's state
                    // picks the hit: 10 and 25 call receiveHit(false), 11 and 12 call
                    // receiveHit(true), and 41 calls receiveRangedHit.
                    if(enemies[i].type != 8 || enemies[i].state == 21)
                        if(player.state == 10 || player.state == 25)
                        {
                            // takeHit(false) for states 10 and 25 and takeHit(true) for 11 and 12
                            // is the only difference between these branches; each marks the enemy
                            // waiting afterwards.
                            enemies[i].takeHit(false);
                            enemies[i].waiting = true;
                        } else
                        if(player.state == 12 || player.state == 11)
                        {
                            enemies[i].takeHit(true);
                            enemies[i].waiting = true;
                        } else
                        if(player.state == 41)
                        {
                            enemies[i].receiveRangedHit();
                            enemies[i].waiting = true;
                        }
                } else
                if(collidesWithEnemy(enemies[i]))
                    player.receiveDamage(enemies[i].strength, player.defense);
            }

        }
    }

    /**
     * The overlap test stretches each box. The player's box extends left by offsetRight when facing
     * left and by offsetLeft otherwise, the enemy's the other way round. The value passed as each
     * box's width also grows by offsetLeft plus offsetRight.
     */
    public boolean collidesWithEnemy(PlayerSprite enemy)
    {
        if(guardKey10 != Guard.keys[10])
        {
            return false;
        }
        // Example: a player at x 100 facing left with offsetLeft 4 and offsetRight 10 starts its
        // box at 90 and passes height + 14. An enemy facing left pulls back by its offsetLeft
        // instead.
        if(!Renderer.overlaps(player.posX + (player.facingLeft ? -player.offsetRight : -player.offsetLeft), player.posY, player.height + player.offsetLeft + player.offsetRight, player.width, enemy.posX + (enemy.facingLeft ? -enemy.offsetLeft : -enemy.offsetRight), enemy.posY, enemy.height + enemy.offsetLeft + enemy.offsetRight, enemy.width))
            return false;
        switch(enemy.type)
        {   
        // Whatever the type, contact counts only for state 10.
        default:
            if(enemy.state == 10)
                return true;
            break;
        }
        return false;
    }
	
    public boolean checkEnemyCollision(PlayerSprite enemy)
    {
        if (guardKey13 != Guard.keys[13])
        {
            return false;
        }
        // Uses the same stretched boxes as collidesWithEnemy.
        if(!Renderer.overlaps(player.posX + (player.facingLeft ? -player.offsetRight : -player.offsetLeft), player.posY, player.height + player.offsetLeft + player.offsetRight, player.width, enemy.posX + (enemy.facingLeft ? -enemy.offsetLeft : -enemy.offsetRight), enemy.posY, enemy.height + enemy.offsetLeft + enemy.offsetRight, enemy.width))
            return false;
        switch(enemy.type)
        {   
        default:
            return false;
        }
    }

    /**
     * True when the player's current frame is one of the attack frames below and the same
     * stretched boxes as collidesWithEnemy overlap. hitEnemies calls it only after isKnockedBy has
     * returned false.
     */
    public boolean inSpecialBox(PlayerSprite enemy)
    {
        if(guardKey12 != Guard.keys[12])
        {
            return false;
        }
        // Frames 39 to 45; the loop returns on the first frame equal to player.frameIndex, so each
        // call runs the overlap test at most once.
        byte attackFrames[] = {
            39, 40, 41, 42, 43, 44, 45
        };
        for(int i = 0; i < attackFrames.length; i++)
            if(player.frameIndex == attackFrames[i] && Renderer.overlaps(player.posX + (player.facingLeft ? -player.offsetRight : -player.offsetLeft), player.posY, player.height + player.offsetLeft + player.offsetRight, player.width, enemy.posX + (enemy.facingLeft ? -enemy.offsetLeft : -enemy.offsetRight), enemy.posY, enemy.height + enemy.offsetLeft + enemy.offsetRight, enemy.width))
                return true;

        return false;
    }

    public boolean isKnockedBy(PlayerSprite enemy)
    {
        if(guardKey11 != Guard.keys[11])
        {
            return false;
        }
        // Frames 17 to 24, 31 and 32 count as a swing.
        byte swingFrames[] = {
            17, 18, 19, 20, 21, 22, 23, 24, 31, 32
        };
        // The strike box is offsetRight wide beside the body: it starts offsetRight left of posX
        // when facing left, and at posX + player.height otherwise. For example posX 100, height 20
        // and offsetRight 15 facing right give a box from 120.
        for(int i = 0; i < swingFrames.length; i++)
            if(player.frameIndex == swingFrames[i] && Renderer.overlaps(player.posX + (player.facingLeft ? -player.offsetRight : player.height), player.posY, player.offsetRight, player.width, enemy.posX + (enemy.facingLeft ? -enemy.offsetLeft : -enemy.offsetRight), enemy.posY, enemy.height + enemy.offsetLeft + enemy.offsetRight, enemy.width))
            {
                // This predicate changes the enemy. It sets facingLeft to the opposite of the
                // player's, which changes the enemy's box for every later overlap test this frame.
                // In hitEnemies it runs before inSpecialBox, and when it returns true inSpecialBox
                // is not called.
                enemy.facingLeft = !player.facingLeft;
                return true;
            }

        return false;
    }

    /**
     * Holds only the guard test and returns false for every enemy.
     */
    public boolean isBlocked(PlayerSprite enemy)
    {
        if(guardKey10 != Guard.keys[10])
        {
            return false;
        }
        return false;
    }

    /**
     * Called from paint. Order: hazards hit enemies, enemies and player trade hits, bullets hit
     * the player, then updateScript may start the next scripted scene.
     */
    public void updateCombat()
    {
        if(guardKey9 != Guard.keys[9])
        {
            return;
        }
        applyHazardHits();
        hitEnemies();
        applyEffectDamage();
        updateScript();
    }

    /**
     * Hazards damage living enemies; dead enemies and the excluded states are skipped exactly as
     * in hitEnemies.
     */
    public void applyHazardHits()
    {
        if (guardKey12 != Guard.keys[12])
        {
            return;
        }
        if(enemies != null)
        {
            for(int i = 0; i < enemies.length; i++)
            {
                if(enemies[i].hp <= 0 || enemies[i].state == 35 || enemies[i].state == 17
                    || enemies[i].state == 19 || enemies[i].state == 7 || enemies[i].state == 48);
                else
                for(int j = 0; j < hazards.size(); j++)
                {
                    int hazard[] = (int[])hazards.elementAt(j);
                    if(Renderer.overlaps(hazard[0], hazard[1], hazard[6], hazard[7], enemies[i].posX, enemies[i].posY, enemies[i].height, enemies[i].width))
                        enemies[i].takeHit(true);
                }

            }

        }
    }

    /**
     * Picks up the last-added drop that the player touches, using a 20 by 20 box. Returns true
     * when any drop is touched, even when the bag is full.
     */
    public boolean pickUpDrop()
    {
        if(guardKey10 != Guard.keys[10])
        {
            return false;
        }
        // Scanning from the end means the removeElementAt(i) below cannot shift a drop that has
        // not been checked yet. The scan stops at the first touched drop.
        for(int i = drops.size() - 1; i >= 0; i--)
        {
            int drop[] = (int[])drops.elementAt(i);
            if(Renderer.overlaps(player.posX, player.posY, player.height, player.width - 2, drop[0], drop[1], 20, 20))
            {
                // The item type and quality become the bag entry and also ride in effect slots 5
                // and 6.
                byte count = gameCore.countEntries(gameCore.bagItems);
                // The bag holds 20 entries. When it is full, the drop stays and effect 25 shows
                // a message instead.
                if(count < 20)
                {
                    gameCore.addEntry(count, gameCore.bagItems, (byte)drop[2], (byte)drop[3]);
                    addEffect(0, 0, (byte)20, 0, drop[2], drop[3]);
                    drops.removeElementAt(i);
                } else
                {
                    addEffect(0, 0, (byte)25, 0, drop[2], drop[3]);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Queues the HUD at the given point: the frame from image 55, a blinking mark, hp, mp and exp
     * bars, the skill icon from image 78 and the level number.
     */
    private void paintHud(Graphics g, int x, int y)
    {
        if (guardKey8 != Guard.keys[8])
        {
            return;
        }
        Renderer.addImageRegion(55, x, y, hudClips[0], 20, (byte)0, 100);
        // frameCount modulo 16 picks an entry; entries 0, 7 and 9 are 1, so the mark shows on 3 of
        // every 16 frames.
        byte showId[] = {
            1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 
            0, 0, 0, 0, 0, 0
        };
        if(showId[frameCount % showId.length] == 1)
            Renderer.addImageRegion(55, x + 4, y + 7, hudClips[1], 20, (byte)0, 101);
        // Bar widths are in pixels. For example, hp 50 of maxHp 100 gives 58 * 50 / 100 =
        // 29. The divisors must be nonzero.
        barHp = 58 * player.hp / player.maxHp;
        Renderer.addSprite(55, x + 30, y + 3, 18, 32, barHp, 4, 16 | 4, (byte)0, 103);
        barMp = 58 * player.mp / player.maxMp;
        Renderer.addSprite(55, x + 30, y + 12, 18, 36, barMp, 4, 16 | 4, (byte)0, 103);
        // The exp bar is 40 pixels at most; for example exp 30 of expToNext 120 gives 40 * 30 /
        // 120 = 10.
        barExp = 40 * player.exp / player.expToNext;
        Renderer.addSprite(55, x + 47, y + 22, 18, 40, barExp, 4, 16 | 4, (byte)0, 103);
        // The skill icon is the 20 by 20 cell at x skillIndex * 20 of image 78, so skillIndex 2
        // takes x 40. It sits near the bottom of the screen, 4 pixels up.
        Renderer.addSprite(78, x + 4, y + MainCanvas.screenHeight - 4, player.skillIndex * 20, 0, 20, 20, 36, (byte)0, 103);
        // Levels below 10 get a leading 0 drawn 6 pixels to the left, so level 7 shows as 07;
        // levels from 10 up are drawn as one number.
        if(player.level < 10)
        {      
            gameCore.drawNumber((byte)68, 0, x + 30, y + 22, 6, 20, 103);
            gameCore.drawNumber((byte)68, player.level, x + 30 + 6, y + 22, 6, 20, 103);
        } else
        {
            gameCore.drawNumber((byte)68, player.level, x + 30, y + 22, 6, 20, 103);
        }
    }

    /**
     * The switch has only a default, so every stage returns without action.
     */
    public void onStageEvent()
    {
        if (guardKey10 != Guard.keys[10])
        {
            return;
        }
        switch(stageId)
        {
        default:
            return;
        }
    }

    /**
     * Draws each drop's item icon, chosen by slot 2, at its position; drops must already exist,
     * which enterState(4) ensures.
     */
    public static void paintDrops(Graphics g)
    {
        if(guardKey10 != Guard.keys[10])
        {
            return;
        }
        for(int i = 0; i < drops.size(); i++)
        {
            int drop[] = (int[])drops.elementAt(i);
            gameCore.drawItemIcon(drop[2], drop[0], drop[1], 19);
        }

    }

    /**
     * Drop layout: x, y, item type, quality. Types and qualities above 127 are cut to a byte
     * when added to the bag in pickUpDrop.
     */
    public static void addDrop(int x, int y, int itemType, int itemQuality)
    {
        if(guardKey10 != Guard.keys[10])
        {
            return;
        }
        // Six slots are allocated but only slots 0 to 3 are written, so slots 4 and 5 stay 0.
        int drop[] = new int[6];
        drop[0] = x;
        drop[1] = y;
        drop[2] = itemType;
        drop[3] = itemQuality;
        drops.addElement(drop);
    }

    /**
     * Splits the distance into per-step moves with integer division, truncated toward zero. For
     * example from (0, 0) to (95, -40) in 10 steps gives (9, -4). When both parts truncate to 0,
     * as for a 5-pixel gap over 10 steps, (10, 10) is returned instead; steps 0 throws
     * ArithmeticException.
     */
    public static int[] computeStep(int fromX, int fromY, int toX, int toY, int steps)
    {

        if(guardKey10 != Guard.keys[10])
        {
            return null;
        }
        int delta[] = new int[2];
        delta[0] = (toX - fromX) / steps;
        delta[1] = (toY - fromY) / steps;
        if(delta[0] == 0 && delta[1] == 0)
        {
            delta[0] = 10;
            delta[1] = 10;
        }
        return delta;
    }

    /**
     * Draws one frame of every pending effect and advances its counter in slot 2. An effect is
     * removed when the counter reaches its type's length, for example 3 frames for type 1, 13 for
     * type 8 and 20 for types 20 and 25. When the guard fails nothing is drawn and no effect
     * advances.
     */
    public void paintEffects(Graphics g)
    {
        if (guardKey13 == Guard.keys[13])
        {	for(int effectIndex = 0; effectIndex < pendingEffects.size(); effectIndex++)
			{
            int effect[] = (int[])pendingEffects.elementAt(effectIndex);
            int imageId = -1;
            short frames[][] = null;
            byte frameOrder[] = null;
            byte offsetsX[] = null;
            byte flippedOffsetsX[] = null;
            byte offsetsY[] = null;
            // Effect layout from addEffect: x, y, frame counter, type, facing, item id, value.
            // Types 1 and 5 only fill in tables and fall through to the shared draw after the
            // switch; every other listed type draws itself and continues.
            switch(effect[3])
            {
            // Example for type 1: frame 1 with facing 0 draws clip {17, 0, 19, 18} of image 29 at
            // x - 9, y - 2; with any other facing it is drawn flipped at x + 6.
            case 1:
                frames = new short[][]{
                    {
                        0, 2, 17, 16
                    }, {
                        17, 0, 19, 18
                    }, {
                        36, 0, 19, 18
                    }
                };
                frameOrder = (new byte[] {
                    0, 1, 2
                });
                offsetsX = (new byte[] {
                    0, -9, -12
                });
                flippedOffsetsX = (new byte[] {
                    0, 6, 10
                });
                offsetsY = (new byte[] {
                    0, -2, -6
                });
                imageId = 29;
                break;

            // Type 5 steps through three 32 by 32 cells of image 49 with no offsets.
            case 5:
                frames = (new short[][]{
                    {
                        0, 0, 32, 32
                    }, {
                        32, 0, 32, 32
                    }, {
                        64, 0, 32, 32
                    }
                });
                frameOrder = (new byte[] {
                    0, 1, 2
                });
                offsetsX = (new byte[] {
                    0, 0, 0
                });
                flippedOffsetsX = (new byte[] {
                    0, 0, 0
                });
                offsetsY = (new byte[] {
                    0, 0, 0
                });
                imageId = 49;
                break;

            case 8:
                byte type8Poses[] = {
                    0, 1, 2, 3, 4, 5, 4, 7, 4, 7, 
                    4, 7, 4
                };
                byte type8OffsetsY[] = {
                    0, -4, -3, 5, -2, -1, -2, 0, -2, 0, 
                    -2, 0, -2
                };
                byte type8OffsetsX[] = {
                    0, -8, -11, -6, -9, -10, -9, 0, -9, 0, 
                    -9, 0, -9
                };
                byte echo2[] = {
                    0, -2, -3, -9, -12, -15, -12, 0, -12, 0, 
                    -12, 0, -12
                };
                // Type 8 draws a body-part figure per frame; frames 7, 9 and 11 use pose 7, which
                // draws nothing, so the figure blinks between pose 4 and nothing before it ends.
                paintActorParts(effect[0] + type8OffsetsX[effect[2]], effect[1] + type8OffsetsY[effect[2]], type8Poses[effect[2]], false);
                effect[2]++;
                if (effect[2] == type8Poses.length)
                    pendingEffects.removeElementAt(effectIndex--);
                continue;
                
            case 15:
                short type15Clips[][] = {
                    {
                        0, 9, 28, 24
                    }, {
                        29, 0, 32, 33
                    }, {
                        62, 3, 36, 30
                    }, {
                        99, 4, 36, 29
                    }
                };
                byte type15Order[] = {
                    0, 1, 2, 3
                };
                // Type 15 runs four clips of image 30 once, flipped when facing is not 0.
                Renderer.addShortRegion(30, effect[0], effect[1], type15Clips[type15Order[effect[2]]], 32 | 1, effect[4] == 0 ? (byte)0 : (byte)1, 50);                
                effect[2]++;
                if (effect[2] == type15Order.length)
                    pendingEffects.removeElementAt(effectIndex--);
                continue;

            case 13:
                // Type 13 shows the item message for item id and value for 10 frames.
                gameCore.drawItemMessage(0, 0, effect[5], effect[6]);
                if(++effect[2] == 10)
                {
                    pendingEffects.removeElementAt(effectIndex--);
                }
                continue;

            case 14:
                byte type14Values[] = {
                    80, 50, 30, 10, 10, 10, 10, 10, 10
                };
                // The fifth argument is the table value times ten: 800, 500 and 300, then 100 for
                // the last six of nine frames.
                Renderer.addLine((byte)6, 25, effect[0], effect[1], type14Values[effect[2]] * 10, 3, 0, 100);
                effect[2]++;
                if(effect[2] == type14Values.length)
                {
                    pendingEffects.removeElementAt(effectIndex--);
                }
                continue;

            case 20:
                // Slot 5 indexes itemNames and slot 6 indexes rarityColors. pickUpDrop fills them
                // with the drop's item type and quality.
                gameCore.drawLabelButton(TileMap.scrollX, (TileMap.scrollY + MainCanvas.screenHeight) - 20, MainCanvas.screenWidth, 20, 200, false, (new StringBuffer()).append("获得").append(gameCore.itemNames[effect[5]][0]).toString(), gameCore.rarityColors[effect[6]]);
                effect[2]++;
                if(effect[2] == 20)
                {
                    pendingEffects.removeElementAt(effectIndex--);
                }
                continue;

            case 21:
                // Type 21 rises 6 pixels before each draw; added at y 100 it shows the number from
                // slot 6 at 94, 88, 82 and 76, then ends.
                effect[1] -= 6;
                gameCore.drawNumber((byte)69, effect[6], effect[0], effect[1], 15, 20, 30);
                if(++effect[2] == 4)
                {
                    pendingEffects.removeElementAt(effectIndex--);
                }
                continue;

            case 22:
                short type22Clips[][] = {
                    {
                        0, 0, 27, 26
                    }, {
                        0, 26, 32, 64
                    }, {
                        31, 0, 41, 102
                    }, {
                        72, 0, 39, 95
                    }, {
                        0, 101, 37, 80
                    }, {
                        37, 102, 37, 53
                    }
                };
                byte type22Order[] = {
                    0, 1, 2, 3, 4, 5
                };
                byte type22OffsetsY[] = {
                    0, 0, 0, -4, -12, -32
                };
                // Each frame draws the clip twice as a mirrored pair: unflipped, its clip width
                // left of x, and flipped at x - 1. For example frame 2, width 41, puts them at x -
                // 41 and x - 1; the last frames rise 4, 12 and 32 pixels.
                Renderer.addShortRegion(90, effect[0] - type22Clips[type22Order[effect[2]]][2], effect[1] + type22OffsetsY[effect[2]], type22Clips[type22Order[effect[2]]], 32 | 4, (byte)0, 19);
                Renderer.addShortRegion(90, effect[0] - 1, effect[1] + type22OffsetsY[effect[2]],  type22Clips[type22Order[effect[2]]], 32 | 4, (byte)1, 19);
                effect[2]++;
                if(effect[2] == type22Order.length)
                {
                    pendingEffects.removeElementAt(effectIndex--);
                }
                continue;

            case 25:
                // Type 25 shows the bag-full message across the bottom 20 pixels of the view for
                // 20 frames.
                gameCore.drawLabelButton(TileMap.scrollX, (TileMap.scrollY + MainCanvas.screenHeight) - 20, MainCanvas.screenWidth, 20, 200, false, "包裹满了请清理。", 0);
                if(++effect[2] == 20)
                {
                    pendingEffects.removeElementAt(effectIndex--);
                }
                continue;
            } 
			// Facing 0 takes the x offset from offsetsX and any other facing takes it from
			// flippedOffsetsX. offsetsY gives the y offset for both.
			Renderer.addShortRegion(imageId, effect[0] + (effect[4] == 0 ? offsetsX[effect[2]] : flippedOffsetsX[effect[2]]), effect[1] + offsetsY[effect[2]], frames[frameOrder[effect[2]]], 32 | 4, effect[4] == 0 ? (byte)0 : (byte)1, 50);
            effect[2]++;
			// Decrementing effectIndex after a removal keeps the loop from skipping the effect
			// that slides into this index.
			if(effect[2] == frameOrder.length)
            {
                pendingEffects.removeElementAt(effectIndex--);
            }
        }
    } 
	}

    // Draws a figure assembled from body parts; each part is five bytes: clip, x, y, mirrored x, flip.
    private void paintActorParts(int x, int y, int pose, boolean mirrored)
    {
        if(guardKey12 != Guard.keys[12])
        {
            return;
        }
        byte parts[] = null;
        // Effect type 8 passes only poses 0 to 5 and 7; pose 7 returns without drawing.
        switch(pose)
        {
        case 0:
            parts = new byte[] {
                2, 4, -26, 11, 0, 0, 0, 0, 0, 0
            };
            break;

        case 1:
            parts = new byte[] {
                1, 8, -8, 3, 0, 4, 12, -30, 8, 0, 
                4, 0, -37, 20, 0, 3, 13, -39, 5, 0, 
                4, 20, -37, 0, 1, 2, 4, -51, 21, 0, 
                5, 12, 0, 6, 0
            };
            break;

        case 2:
            parts = new byte[] {
                5, 15, -1, 7, 0, 4, 11, -10, 13, 0, 
                4, 3, -17, 21, 0, 4, 24, -17, 0, 0, 
                3, 18, -19, 4, 0, 2, 0, -28, 29, 0, 
                4, 15, 0, 9, 1
            };
            break;

        case 3:
            parts = new byte[] {
                5, 10, -9, 13, 0, 4, 14, 0, 11, 0, 
                4, 9, -16, 16, 1, 3, 15, -6, 8, 0, 
                4, 25, -7, 0, 0, 2, 0, -20, 30, 0, 
                4, 1, -4, 24, 0
            };
            break;

        case 4:
            parts = new byte[] {
                5, 13, -2, 16, 0, 4, 16, 0, 15, 0, 
                4, 31, -4, 0, 1, 3, 19, -8, 10, 0, 
                4, 2, -7, 29, 0, 4, 7, -15, 24, 1, 
                2, 0, -9, 36, 0
            };
            break;

        case 5:
            parts = new byte[] {
                5, 14, -3, 19, 0, 4, 19, 0, 16, 0, 
                4, 35, -4, 0, 0, 4, 2, -11, 33, 0, 
                4, 10, -16, 25, 1, 3, 23, -15, 10, 0, 
                2, 0, -18, 40, 0
            };
            break;

        case 7:
            return;

        default:
            break;
        }
        // A part's x comes from slot 3 when mirrored and slot 1 otherwise. The flip byte is
        // inverted, 1 drawing unflipped, and every part uses depth y + 18. For example pose 1's
        // first part uses bodyClips[1] at x + 8, y - 8 and is drawn flipped.
        for(int i = 0; i < parts.length; i += 5)
            Renderer.addImageRegion(23, x + parts[i + (mirrored ? 3 : 1)], y + parts[i + 2], bodyClips[parts[i]], 36, parts[i + 4] == 1 ? (byte)0 : (byte)1, y + 18);
    }

    public static void addEffect(int x, int y, byte type, int facing, int itemId, int value)
    {
        if(guardKey8 != Guard.keys[8])
        {
            return;
        }
        // Every effect starts at frame 0. itemId and value land in slots 5 and 6, which types 13,
        // 20 and 21 read.
        pendingEffects.addElement(new int[] {
            x, y, 0, type, facing, itemId, value
        });
    }

    // Object layout: x, y, type, direction, speed x, speed y, width, height, frame counter.
    public static void addObject(int x, int y, int type, boolean flipped, int speedX, int speedY, int width, int height, int frame, Vector list)
    {
        if(guardKey12 != Guard.keys[12])
        {
            return;
        }
        int obj[] = new int[9];
        obj[0] = x;
        obj[1] = y;
        obj[2] = type;
        // Direction is stored as -1 when flipped and 1 otherwise, so advanceObjects can multiply
        // speed x by it.
        obj[3] = flipped ? -1 : 1;
        obj[4] = speedX;
        obj[5] = speedY;
        obj[6] = width;
        obj[7] = height;
        obj[8] = frame;
        list.addElement(obj);
    }

    /**
     * Draws each object still within 40 pixels of the view and removes the rest. The list is
     * walked from the end so removals do not skip entries. Only types 7 and 51 advance their frame
     * counter here; the other types rely on advanceObjects.
     */
    public void updateObjects(Vector list)
    {
        if(guardKey10 != Guard.keys[10])
        {
            return;
        }
        for(int i = list.size() - 1; i >= 0; i--)
        {
            int obj[] = (int[])list.elementAt(i);
            // Example: scrollX 200 and screenWidth 240 keep objects with x from 160 to 480, with
            // the same 40-pixel margin applied vertically.
            if(obj[0] <= TileMap.scrollX + MainCanvas.screenWidth + 40 && obj[0] >= TileMap.scrollX - 40
                && obj[1] <= TileMap.scrollY + MainCanvas.screenHeight + 40 && obj[1] >= TileMap.scrollY - 40)
            {
                int flipped = obj[3] == -1 ? 1 : 0;
                switch(obj[2])
                {
                // The flip byte depends on type: types 6, 9 and 10 pass 1 when direction is 1,
                // while type 50 passes 1 when direction is -1.
                case 6:
                    Renderer.addSprite(124, obj[0], obj[1], 43, 41, 24, 16, 36, obj[3] == 1 ? (byte)1 : (byte)0, 20);
                    continue;

                case 7:
                    short frames[][] = {
                        {
                            46, 87, 8, 15
                        }, {
                            36, 87, 10, 23
                        }, {
                            24, 87, 12, 31
                        }, {
                            12, 81, 12, 39
                        }, {
                            0, 81, 12, 46
                        }, {
                            12, 81, 12, 39
                        }, {
                            24, 87, 12, 31
                        }, {
                            36, 87, 10, 23
                        }, {
                            46, 87, 8, 15
                        }
                    };
                    byte order[] = {
                        0, 1, 2, 3, 4, 5, 6, 7, 8
                    };
                    // The nine clips grow and then shrink back, repeating every 9 frames through
                    // obj[8] % 9.
                    Renderer.addShortRegion(122, obj[0], obj[1], frames[obj[8] % 9], 36, (byte)0, 21);
                    obj[8]++;
                    continue;

                case 8:
                    Renderer.addSprite(122, obj[0], obj[1], 48, 103, 10, 10, 36, (byte)0, 20);
                    continue;

                case 9:
                    Renderer.addSprite(119, obj[0], obj[1], 92, 55, 11, 12, 36, flipped != 0 ? (byte)0 : (byte)1, 19);
                    continue;

                case 10:
                    Renderer.addSprite(121, obj[0], obj[1], 122, 48, 45, 8, 36, flipped != 0 ? (byte)0 : (byte)1, 20);
                    continue;

                case 50:
                    short clips[][] = {
                        {
                            0, 0, 66, 26
                        }, {
                            0, 26, 66, 33
                        }
                    };
                    // Type 50 alternates two clips of image 41 on its counter, which
                    // advanceObjects raises.
                    Renderer.addShortRegion(41, obj[0], obj[1], clips[obj[8] % 2], 36, obj[3] == -1 ? (byte)1 : (byte)0, 21);
                    continue;

                case 51:
                    short parts[][] = {
                        {
                            0, 0, 11, 40
                        }, {
                            18, 0, 8, 40
                        }, {
                            0, 41, 34, 9
                        }
                    };
                    // Type 51 alternates clips 0 and 1 while falling. Once advanceObjects has
                    // landed it (speed y 0), the third clip is drawn beside it, hazards are tested
                    // against enemies once more and the object is removed.
                    Renderer.addShortRegion(31, obj[0], obj[1], parts[obj[8] % 2], 36, (byte)0, 21);
                    obj[8]++;
                    if(obj[5] == 0)
                    {
                        Renderer.addShortRegion(31, obj[0] - 15, obj[1] + 6, parts[2], 36, (byte)0, 21);
                        applyHazardHits();
                        list.removeElementAt(i);
                    }
                    continue;

                default:
                    // Any other type is kept but draws nothing.
                    continue;
                }
            }
            list.removeElementAt(i);
        }
    }

    /**
     * Moves each object by its type, once per update, independently of drawing. Types 6, 9 and 10
     * move speed x times direction and speed y per tick and expire after 20 ticks.
     */
    public void advanceObjects(Vector list)
    {
        if(guardKey12 != Guard.keys[12])
        {
            return;
        }
        for(int i = list.size() - 1; i >= 0; i--)
        {
            int obj[] = (int[])list.elementAt(i);
            switch(obj[2])
            {
            case 6:
            case 9:
            case 10:
                obj[0] += obj[4] * obj[3];
                obj[1] += obj[5];
                if(++obj[8] == 20)
                    list.removeElementAt(i);
                break;

            case 7:
                // Type 7 moves only in x, and only once updateObjects has drawn it at least once,
                // raising its counter. This method gives it no time limit.
                if(obj[8] > 0)
                    obj[0] += obj[4];
                break;

            case 8:
                // Type 8 stays put on its first tick, then moves by both speeds, and expires when
                // its counter reaches 20.
                if(obj[8] > 0)
                {
                    obj[0] += obj[4];
                    obj[1] += obj[5];
                }
                if(++obj[8] == 20)
                    list.removeElementAt(i);
                break;

            case 50:
                byte speeds[] = {
                    20, 20, 20, 20, 20, 20
                };
                // Type 50 takes speed 20 from its table for six ticks, so with direction -1 it
                // travels 120 pixels left and is then removed. The counter must start below 6 to
                // index the table.
                obj[4] = speeds[obj[8]];
                obj[0] += obj[4] * obj[3];
                obj[1] += obj[5];
                if(++obj[8] == speeds.length)
                    list.removeElementAt(i);
                break;

            case 51:
                // Type 51 falls by speed y, then tests the point one more step below.
                obj[1] += obj[5];
                if(!mapView.isFreeAt(obj[0], obj[1] + obj[5]))
                {
                    // Snap onto the top of the tile below.
                    short groundY = (short)((obj[1] + obj[5]) / TileMap.tileHeight * TileMap.tileHeight - 1);
                    // Example with tile height 24: y 96 and speed 20 move to 116, the test point
                    // 136 is blocked, groundY becomes 5 * 24 - 1 = 119, y becomes 124 and speed y
                    // becomes 0, which updateObjects treats as landed.
                    obj[1] = groundY + 5;
                    obj[5] = 0;
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Reads a big-endian short count, then count records of four signed bytes each.
     */
    public byte[][] loadClipData(String filename)
    {
        if(guardKey8 != Guard.keys[8])
        {
            return null;
        }
        // A missing resource gives a null stream, so the first read throws and the method returns
        // null.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
        byte result[][] = null;
        try
        {
            // A count of 0 gives an empty array; a negative count throws and the method returns
            // null.
            short count = dis.readShort();
            result = new byte[count][4];
            for(int i = 0; i < count; i++)
            {
                result[i][0] = dis.readByte();
                result[i][1] = dis.readByte();
                result[i][2] = dis.readByte();
                result[i][3] = dis.readByte();
            }
            dis.close();
            return result;
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        catch(Exception ex) { }
        return result;
    }

    /**
     * Reads a byte count of frames, then for each frame a byte part count followed by five bytes
     * per part. Only the frame table is returned.
     */
    public byte[][] loadFrameData(String filename)
    {
      if (guardKey13 != Guard.keys[13])
      {
          return null;
      }
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
    Object parts[] = new Object[2];
    byte result[][] = null;
    try
    {
       // The count is a signed byte, so a value above 127 in the file reads negative and the
       // method returns null.
       byte count = dis.readByte();
       result = new byte[count][];
       for(int i = 0; i < result.length; i++)
       {
          // A part count of 3 gives a 15-byte row.
          result[i] = new byte[dis.readByte() * 5];
          for(int j = 0; j < result[i].length; j++)
             result[i][j] = dis.readByte();
        }
       parts[0] = result;

       byte info[][] = new byte[count][2];
       for(int i = 0; i < info.length; i++)
       {
          info[i][0] = dis.readByte();
          info[i][1] = dis.readByte();
       }
       parts[1] = info;
       dis.close();
       return result;
      } 
      catch (Exception ex) { }
      return result;
    }

    /**
     * Refills the static tables: literal clip tables first, then tables read from resources in a
     * fixed order. enterState(2) calls it right after releasing all images. A file that fails to
     * load leaves its field null or partly filled, as the loaders return it.
     */
    public void loadStageData()
    {
        if(guardKey13 != Guard.keys[13])
        {
            return;
        }
        eventScript = new byte[][] {
            {13, 0, -5, 0}, {7, 0, 0, 1}, {8, 0, 1, 1}, {7, 1, 0, 2}, {8, 0, 1, 0}, {8, 0, 0, 1},
            {5, 0, 1, 1}, {8, 2, -7, 0}, {2, 0, -6, 1}, {2, 0, -5, 0}
        };
        animScript = new byte[][] {
            {11, 0, 1, 0}, {10, -4, 1, 1}, {11, -4, 2, 4}, {11, -2, 1, 2}, {11, 2, 1, 3}, {2, -4, 5, 3},
            {20, 10, 1, 9}, {6, 4, -1, 4}, {10, 3, 0, 4}
        };
        bonusFrames = new byte[][] {
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 1}, {0, 0, 0, 0}, {0, 0, 0, 0},
            {0, 0, 0, 0}, {0, 3, 0, 3}, {7, 3, 0, 2}, {6, 2, -1, 3}, {-4, 4, -2, 2}
        };
        bossClips = new short[][] {
            {0, 0, 33, 39}, {33, 0, 36, 39}, {69, 0, 35, 39}, {104, 0, 33, 39}, {137, 1, 28, 16}
        };
        bossFlameClips = new byte[][] {
            {0, 0, 59, 48}, {59, 0, 47, 47}, {0, 48, 42, 47}, {42, 48, 42, 47}, {92, 55, 11, 12}
        };
        enemy2Clips = new short[][] {
            {0, 1, 40, 40}, {40, 0, 40, 41}, {80, 0, 44, 41}, {124, 0, 45, 40}, {170, 0, 42, 40},
            {1, 60, 40, 42}, {42, 60, 33, 42}, {75, 41, 31, 42}, {106, 42, 56, 31}, {162, 42, 56, 28},
            {163, 78, 54, 27}, {99, 85, 21, 18}, {127, 87, 21, 16}
        };
        enemy2Frames = loadFrameData("enemy2frame.dat");
        enemy4Clips = new short[][] {
            {0, 1, 35, 45}, {35, 1, 35, 45}, {70, 1, 48, 44}, {118, 0, 49, 47}, {0, 47, 43, 23},
            {43, 47, 39, 35}, {82, 47, 39, 35}, {122, 48, 45, 8}, {126, 60, 21, 16}, {151, 57, 15, 8},
            {151, 72, 12, 8}
        };
        jianrenFrames = loadFrameData("jianrenframe.dat");
        zyClips = new short[][] {
            {0, 0, 18, 51}, {18, 0, 37, 38}, {55, 0, 37, 38}, {93, 0, 17, 31}, {110, 0, 14, 23},
            {0, 51, 30, 30}, {30, 38, 32, 40}, {62, 38, 30, 33}, {92, 31, 26, 32}, {62, 71, 28, 32},
            {90, 63, 34, 45}, {124, 0, 33, 24}, {124, 24, 36, 10}, {124, 34, 34, 17}, {124, 51, 28, 28},
            {124, 79, 20, 34}, {157, 0, 33, 24}, {160, 24, 36, 10}, {158, 34, 34, 17}, {152, 51, 28, 28},
            {144, 79, 20, 34}, {0, 81, 12, 46}, {12, 81, 12, 39}, {24, 87, 12, 31}, {36, 87, 10, 23},
            {46, 87, 8, 15}, {48, 103, 10, 10}, {165, 79, 30, 29}, {30, 79, 24, 8}, {36, 113, 13, 9},
            {50, 115, 10, 6}, {62, 111, 13, 6}, {62, 119, 14, 7}, {82, 111, 10, 6}, {80, 118, 13, 9},
            {97, 109, 12, 9}, {115, 115, 14, 9}, {161, 113, 10, 14}
        };
        zyFrames = loadFrameData("zyframe.dat");
        miscClips = new byte[][] {
            {0, 0, 31, 38}, {31, 0, 31, 38}, {0, 38, 20, 20}, {20, 38, 20, 20}, {62, 0, 16, 16},
            {62, 19, 16, 16}, {43, 41, 24, 16}
        };
        fxClips = new short[][] {
            {0, 0, 43, 58}, {43, 0, 41, 26}, {84, 0, 35, 39}, {119, 0, 33, 32}, {152, 0, 45, 48},
            {43, 26, 41, 32}, {101, 40, 18, 18}, {120, 37, 30, 21}, {171, 49, 16, 9}
        };
        laoyingFrames = loadFrameData("laoyingframe.dat");
        playerParts = loadClipData("roleclip.dat");
        roleFrames = loadFrameData("roleframe.dat");
        playerFrames = loadClipData("roleindent.dat");
        bearClips = loadClipData("bearsclip.dat");
        bearFrames = loadFrameData("bearsframe.dat");
        enemy3Clips = loadClipData("enemy3clip.dat");
        enemy3Frames = loadFrameData("enemy3frame.dat");
        enemy5Clips = loadClipData("enemy5clip.dat");
        enemy5Frames = loadFrameData("enemy5frame.dat");
        birdClips = loadClipData("birdclip.dat");
        birdFrames = loadFrameData("birdframe.dat");
        hudLayout = new byte[][] {
            {0, 0, 46, 41}, {46, 0, 45, 41}, {91, 0, 41, 41}, {0, 41, 46, 41}, {47, 41, 47, 41},
            {96, 41, 30, 30}, {95, 73, 30, 4}, {104, 81, 12, 1}
        };
    }

    /**
     * Runs from updateCombat, only while no script is active, and chooses which scripted scene
     * runScript will play next.
     */
    public void updateScript()
    {
      if (guardKey12 != Guard.keys[12])
      {
          return;
      }
      if(this.scriptActive)
        return;
		// Takes the first taskDone entry equal to 0. With the initial array that is index 9, which
		// no case below handles, so no scene starts. If no entry is 0, scriptStep keeps its
		// previous value.
		for(int i = 0; i < this.taskDone.length; i++)
       {
          if (this.taskDone[i] == 0)
             {
             	this.scriptStep = i;
    			break;
              }
        }
        switch(this.scriptStep)
        {    
        // Step 0 on stage 2 puts the player at x 50, the figure in row 2 at x 90 and the one in
        // row 3 at 120, all at y 172, and starts the script at timer 0; runScript then opens
        // dialog 1 on the next paint.
        case 0: 
            if (stageId == 2)
            {
                gameCore.restoreMusic();
                GameStage.figurePositions[3][0] = 120;
                GameStage.figurePositions[3][1] = 172;
                this.player.posX = 50;
                this.player.posY = 172;
                this.player.setState((byte)9);
                GameStage.figurePositions[2][0] = 90;
                GameStage.figurePositions[2][1] = 172;
                this.scriptTimer = 0;
                this.scriptActive = true;
            }
            break;
        case 1: 
	    // Steps 1 and 2 wait for the player to pass x 180, or to come within 100 pixels of the
	    // map's right edge, on stage 2.
	    if (stageId == 2 && this.player.posX >= 180)
            {
                this.scriptStep = 1;
                this.scriptActive = true;
                this.scriptTimer = 0;
            }
	    break;
        case 2: 
            if (stageId == 2 && this.player.posX >= TileMap.mapSize[0] * TileMap.tileWidth - 100)
            {
                this.scriptActive = true;
                this.scriptTimer = 0;
                this.scriptStep = 2;
            }
         break;                 
        }
    }

    public static int randomUpTo(int limit)
    {
        if (guardKey11 != Guard.keys[11])
        {
            return 0;
        }
        // The unsigned shift makes the value non-negative, so the result lies in 0 to limit
        // inclusive. For example, limit 45 gives 0 to 45. limit must be at least 0, because -1
        // would divide by zero.
        return (random.nextInt() >>> 1) % (limit + 1);
    }

    public void runScript()
    {
        if(guardKey12 != Guard.keys[12])
        {
            return;
        }
        // Scene steps are keyed by scriptTimer values. The timer advances only while the scene is
        // 7, so it stands still during any dialog that openDialog opens.
        if(!scriptActive)
            return;
        // Each step reads scriptTimer to decide what to draw and which dialog to open.
        switch(scriptStep)
        {
        case 0:
            if(scriptTimer < 10)
                paintSprite(3, figurePositions[3][0], figurePositions[3][1], (byte)0, false);
            else
                paintSprite(3, figurePositions[3][0], figurePositions[3][1], (byte)1, true);
            // Step 0 shows dialogs 1, 2 and 3. From tick 10 the figure in figurePositions row 3 walks
            // right 8 pixels a tick until it passes the view's right edge, which marks task 0 done
            // and ends the script.
            switch(scriptTimer)
            {
            case 0:
                openDialog(1);
                // openDialog already adds one, so this leaves the timer at 2 and skips tick 1.
                scriptTimer++;
                break;

            case 6:
                openDialog(2);
                break;

            case 15:
                openDialog(3);
                break;

            default:
                if(scriptTimer >= 10)
                {
                    figurePositions[3][0] += 8;
                    if(figurePositions[3][0] >= TileMap.scrollX + TileMap.viewWidth)
                    {
                        taskDone[0] = 1;
                        scriptTimer = 15;
                        scriptActive = false;
                    }
                }
                break;
            }
            break;

        case 1:
            // Step 1 opens dialog 4 at tick 5, sets flags[0] and marks task 1 done. It leaves
            // scriptActive set, so updateScript picks no new step.
            switch(scriptTimer)
            {
            case 5:
                openDialog(4);
                scriptTimer++;
                flags[0] = 1;
                taskDone[1] = 1;
                break;

            default:
                break;
            }
            break;

        case 2:
            // Step 2 opens dialog 5 at tick 5, which leaves the timer at 7, and dialog 6 at tick
            // 10, which marks task 2 done.
            switch(scriptTimer)
            {
            case 5:
                openDialog(5);
                scriptTimer++;
                break;

            case 10:
                openDialog(6);
                scriptTimer++;
                taskDone[2] = 1;
                break;

            default:
                break;
            }
            break;

        case 3:
            // Step 3 draws the stage-6 figure from tick 0 and ends at tick 5 with dialog 18.
            if(scriptTimer >= 0)
                paintSprite(5, TileMap.mapSize[0] * TileMap.tileWidth - 18, 123, (byte)0, false);
            if(scriptTimer == 5)
            {
                openDialog(18);
                scriptActive = false;
            }
            break;

        case 4:
            if(scriptTimer == 0)
            {
                // Tick 0 puts enemy 14 in state 9 at a random spot in view. For example viewWidth
                // 240 gives x from scrollX to scrollX + 167 and y from scrollY + 95 to scrollY +
                // 140.
                enemies[14].setState((byte)9);
                enemies[14].posX = TileMap.scrollX + randomUpTo(TileMap.viewWidth - 73);
                enemies[14].posY = TileMap.scrollY + 95 + randomUpTo(45);
            }
            if(scriptTimer == 10)
            {
                openDialog(27);
                bossTriggered = true;
                scriptActive = false;
            }
            break;

        case 5:
            // Step 5 opens dialog 29 at tick 0, adds figures 13 to 17 one every 10 ticks from tick
            // 5 to tick 45 at fixed map positions, and opens dialog 31 at tick 50.
            if(scriptTimer >= -10)
                paintSprite(5, TileMap.scrollX, 148, (byte)1, false);
            if(scriptTimer == 0)
                openDialog(29);
            if(scriptTimer >= 5)
                paintSprite(13, 1707, 24, (byte)0, false);
            if(scriptTimer >= 15)
                paintSprite(14, 1743, 120, (byte)0, false);
            if(scriptTimer >= 25)
                paintSprite(15, 1672, 120, (byte)0, false);
            if(scriptTimer >= 35)
                paintSprite(16, 1767, 72, (byte)0, false);
            if(scriptTimer >= 45)
                paintSprite(17, 1646, 72, (byte)0, false);
            if(scriptTimer == 50)
                openDialog(31);
            break;

        case 6:
            // Step 6 keeps the player facing left, switches the player to state 50 at tick 10 and
            // 49 at tick 15, opens dialogs 39 and 40 at ticks 20 and 30, and draws sprite 4 at the
            // left edge up to tick 25.
            player.facingLeft = true;
            if(scriptTimer == 10)
                player.setState((byte)50);
            if(scriptTimer == 15)
                player.setState((byte)49);
            if(scriptTimer == 20)
                openDialog(39);
            if(scriptTimer <= 25)
                paintSprite(4, 0, 168, (byte)1, false);
            if(scriptTimer == 30)
                openDialog(40);
            if(scriptTimer == 32)
            {
                // The jump to 33 makes the state-21 change run once.
                scriptTimer = 33;
                player.setState((byte)21);
            }
            // Once the player has walked 20 pixels past the left edge, the ending text (22) starts;
            // with endingFlag set it leads on to the thanks screen (18).
            if(player.posX <= -20)
            {
                gameCore.endingFlag = true;
                MainCanvas.setScene((byte)22);
            }
            break;

        default:
            break;
        }
        // On a call that opened a dialog this increment is skipped, because openDialog has just
        // set scene 10; openDialog's own increment takes its place.
        if(MainCanvas.sceneId == 7)
            scriptTimer++;
    }

    /**
     * Sets lastFlagIndex to the first flag not equal to 1 and, when that index is 0 or 1, sets
     * that flag to 0. With the initial flags the index is 14, so nothing changes. If every flag is
     * 1, lastFlagIndex keeps its old value. Every path returns false.
     */
    public boolean advanceTask()
    {
        if(guardKey12 != Guard.keys[12])
        {
            return false;
        }
        for(int i = 0; i < flags.length; i++)
        {
            if(flags[i] != 1)
            {
                lastFlagIndex = i;
                break;
            }
        }
        switch(lastFlagIndex)
        {
        case 0:
            flags[lastFlagIndex] = 0;
            break;

        case 1:
            flags[lastFlagIndex] = 0;
            break;

        default:
            break;
        }
        return false;
    }

    public boolean checkTaskState()
    {
        if(guardKey10 != Guard.keys[10])
        {
            return false;
        }
        if(flags[lastFlagIndex] != 0)
            return false;
        switch(lastFlagIndex)
        {
        default:
            return false;
        }
    }
    
    /**
     * The chance is clamped to 1 to 99, so a roll is never certain or impossible: chance 150 acts
     * as 99 and chance 0 as 1. The unsigned shift keeps the value non-negative before % 100.
     */
    public static boolean rollPercent(int chance)
    {
        if (guardKey10 != Guard.keys[10])
        {
            return false;
        }
        if(chance > 99)
        {
            chance = 99;
        }
        if(chance < 1)
        {
            chance = 1;
        }
        return (random.nextInt() >>> 1) % 100 < chance;
    }

    /**
     * Returns 0 to max - 1 for a positive max; max 0 throws ArithmeticException.
     */
    public int randomBelow(int max)
    {
        if (guardKey9 != Guard.keys[9])
        {
            return 0;
        }
        return (random.nextInt() >>> 1) % max;
    }

    public int randomBetween(int minValue, int maxValue)
    {
        if (guardKey12 != Guard.keys[12])
        {
            return 0;
        }
        // Both bounds must exceed 1, otherwise 1 is returned; for example (0, 10) gives 1. With
        // maxValue at or below minValue, maxValue is returned; otherwise the result runs from
        // minValue to maxValue - 1, so (3, 7) gives 3 to 6.
        if (minValue > 1 && maxValue > 1)
        {
            if (maxValue <= minValue)
                return maxValue;
            else
                return (random.nextInt() >>> 1) % (maxValue - minValue) + minValue;
        } else
        {
            return 1;
        }
    }

    /**
     * Tests the player's box, stretched on the facing side, against fixed talk boxes on stages 8,
     * 13, 14, 3 and 2 and opens the dialog the flags select. Unlike the combat boxes, which pull
     * back by offsetRight when facing left, this one uses offsetLeft when facing left.
     */
    public boolean checkInteraction()
    {
        if(guardKey12 != Guard.keys[12])
        {
            return false;
        }
        if(stageId == 8 && Renderer.overlaps(player.posX - (player.facingLeft ? player.offsetLeft : player.offsetRight), player.posY, player.height + (player.facingLeft ? player.offsetLeft : player.offsetRight), player.width, 1749, 174, 19, 33))
        {
            // Stage 8 tests flags 7, 9 and 8 in that order and opens dialog 20, 23 or 21 for the
            // first that is 0; with all set, as initially, dialog 50 opens.
            if(flags[7] == 0)
            {
                openDialog(20);
                return true;
            }
            if(flags[9] == 0)
            {
                openDialog(23);
                return true;
            }
            if(flags[8] == 0)
            {
                openDialog(21);
                return true;
            } else
            {
                openDialog(50);
                return true;
            }
        }
        if(stageId == 13 && Renderer.overlaps(player.posX - (player.facingLeft ? player.offsetLeft : player.offsetRight), player.posY, player.height + (player.facingLeft ? player.offsetLeft : player.offsetRight), player.width, 1720, 123, 19, 33))
        {
            if(flags[13] == 0)
            {
                openDialog(33);
                return true;
            } else
            {
                openDialog(50);
                return true;
            }
        }
        if(stageId == 14 && Renderer.overlaps(player.posX - (player.facingLeft ? player.offsetLeft : player.offsetRight), player.posY, player.height + (player.facingLeft ? player.offsetLeft : player.offsetRight), player.width, 57, 172, 19, 33))
        {
            if(flags[14] == 0)
            {
                openDialog(34);
                return true;
            } else
            {
                openDialog(49);
                return true;
            }
        }
        if(stageId == 3)
        {
            // figurePositions rows 6 to 9 hold the same positions that paint uses for the four stage-3
            // figures. Row i answers for figure i.
            for(int i = 6; i <= 9; i++)
            {
                // Each stage-3 talk box is 25 by 35 from its figurePositions row; the first figure
                // touched wins.
                if(!Renderer.overlaps(player.posX - (player.facingLeft ? player.offsetLeft : player.offsetRight), player.posY, player.height + (player.facingLeft ? player.offsetLeft : player.offsetRight), player.width, figurePositions[i][0], figurePositions[i][1], 25, 35))
                    continue;
                switch(i)
                {
                case 6:
                    if(flags[8] == 0)
                    {
                        openDialog(22);
                    } else
                    {
                        openDialog(48);
                    }
                    break;

                case 7:
                    if(flags[4] == 0)
                    {
                        openDialog(16);
                    } else
                    if(flags[2] == 0)
                    {
                        openDialog(13);
                    } else
                    {
                        openDialog(51);
                    }
                    break;

                case 8:
                    openDialog(47);
                    break;

                case 9:
                    if(flags[6] == 0)
                    {
                        openDialog(19);
                    } else
                    {
                        openDialog(46);
                    }
                    break;

                default:
                    return true;
                }

                return true;
            }

        }
        // On stage 2 dialogs 14 and 46 return true, while dialogs 9, 24 and 10 open but the method
        // goes on to return false.
        if(stageId == 2 && Renderer.overlaps(player.posX - (player.facingLeft ? player.offsetLeft : player.offsetRight), player.posY, player.height + (player.facingLeft ? player.offsetLeft : player.offsetRight), player.width, 90, 172, 25, 35))
        {
            if(flags[3] == 0)
            {
                openDialog(14);
                return true;
            }
            if(flags[1] != 1)
            {
                openDialog(9);
            } else
            if((flags[3] == 0 || flags[9] != 1 && flags[3] != 0) && flags[2] == 1)
            {
                openDialog(46);
                return true;
            } else
            if(flags[10] == 0)
            {
                openDialog(24);
            } else
            {
                openDialog(10);
            }
        }
        return false;
    }

    /**
     * Queues stage figure id at the given position; an unlisted id draws nothing. Most ids toggle
     * between two frames with frameCounter.
     */
    public void paintSprite(int id, int x, int y, byte flip, boolean animated)
    {
        if(guardKey8 != Guard.keys[8])
        {
            return;
        }
        int tick = MainCanvas.frameCounter;
        switch(id)
        {
        // Case 2 ignores x and y and draws at 90, 172.
        case 2:
            // frameCounter % 4 / 2 switches between two frames every 2 ticks: ticks 0 and 1 show
            // the first frame, and ticks 2 and 3 the second.
            Renderer.addSprite(128, 90, 172, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 19, 0, 19, 33, 36, flip, 18);
            break;

        case 3:
            // When animated, the three 32-pixel cells of image 111 cycle one per tick: x 0, 32,
            // 64.
            if(animated)
            {
                Renderer.addSprite(111, x, y, tick % 3 * 32, 0, 32, 29, 36, flip, 18);
                break;
            }
            Renderer.addSprite(111, x, y, 0, 0, 32, 29, 36, flip, 18);
            break;

        case 4:
            Renderer.addSprite(129, x, y, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 22, 0, 22, 33, 36, flip, 18);
            break;

        case 5:
            Renderer.addSprite(130, x, y, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 21, 0, 21, 33, 36, flip, 18);
            break;

        case 6:
            Renderer.addSprite(132, x, y, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 19, 0, 19, 33, 36, flip, 18);
            break;

        case 7:
            Renderer.addSprite(131, x, y, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 22, 0, 22, 33, 36, flip, 18);
            break;

        case 8:
            Renderer.addSprite(133, x, y, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 18, 0, 18, 33, 36, flip, 18);
            break;

        case 9:
            Renderer.addSprite(134, x, y, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 21, 0, 21, 33, 36, flip, 18);
            break;

        case 10:
            Renderer.addSprite(136, x, y, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 19, 0, 19, 33, 36, flip, 18);
            break;

        case 11:
            Renderer.addSprite(135, x, y, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 19, 0, 19, 33, 36, flip, 18);
            break;

        case 12:
            Renderer.addSprite(137, x, y, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 53, 0, 53, 57, 36, flip, 18);
            break;

        case 13:
            // Ids 13 to 17 share image 113: the id picks the column, 54, 36, 18, 72 or 0, and the
            // frame toggle picks row 0 or 18.
            Renderer.addSprite(113, x, y, 54, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 18, 18, 18, 36, flip, 18);
            break;

        case 14:
            Renderer.addSprite(113, x, y, 36, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 18, 18, 18, 36, flip, 18);
            break;

        case 15:
            Renderer.addSprite(113, x, y, 18, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 18, 18, 18, 36, flip, 18);
            break;

        case 16:
            Renderer.addSprite(113, x, y, 72, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 18, 18, 18, 36, flip, 18);
            break;

        case 17:
            Renderer.addSprite(113, x, y, 0, MainCanvas.frameCounter % 4 / 2 == 0 ? 0 : 18, 18, 18, 36, flip, 18);
            break;

        case 18:
            // Sprite 18 is the whole of image 138, with no animation.
            Renderer.addImage(138, x, y, 36, flip, 18);
            break;

        default:
            break;
        }
    }

    // Keeps the two helpers positioned above the player.
    public void placeHelpers(int helpers[][])
    {
        if(guardKey8 != Guard.keys[8])
        {
            return;
        }
        // helperRows is null between enterState step 4 and initHelpers.
        if(helpers == null)
            return;
        // For example a player at (300, 172) puts the helpers at (270, 112) and (320, 112).
        helpers[0][0] = player.posX - 30;
        helpers[0][1] = player.posY - 60;
        helpers[1][0] = player.posX + 20;
        helpers[1][1] = player.posY - 60;
    }

    /**
     * Both helpers start in phase 1 at frame 0 with no attacks; the first faces 1 and the second
     * 0.
     */
    public void initHelpers()
    {
        if(guardKey8 != Guard.keys[8])
        {
            return;
        }
        helperRows = new int[][] {
            {0, 0, 1, 0, 0, 1}, {0, 0, 1, 0, 0, 0}
        };
    }

    // Helper layout: x, y, phase, frame, attack count, facing.
    public void paintHelpers(int helpers[][])
    {
        if(guardKey12 != Guard.keys[12])
        {
            return;
        }
        if(helpers == null)
            return;
        byte clips[][] = {
            {0, 0, 39, 39}, {39, 0, 38, 39}, {77, 0, 37, 39}
        };
        // Each helper cycles 5 frames in phase 1 and 4 in phase 2, dropping one object per cycle,
        // so its 8 drops take 72 paint calls before phase 0 stops its drawing. Any phase other
        // than 1 or 2 draws nothing.
        for(int i = 0; i < helpers.length; i++)
        {
            switch(helpers[i][2])
            {
            case 1:
                Renderer.addImageRegion(32, helpers[i][0], helpers[i][1], clips[0], 36, helpers[i][5] == 0 ? (byte)0 : (byte)1, 19);
                Renderer.addSprite(19, helpers[i][0] + (helpers[i][5] == 0 ? -11 : -3), helpers[i][1] + 13, 0, 0, 53, 25, 36, helpers[i][5] == 0 ? (byte)0 : (byte)1, 18);
                if(++helpers[i][3] == 5)
                {
                    helpers[i][2] = 2;
                    helpers[i][3] = 0;
                }
                break;

            case 2:
                byte steps[] = {
                    1, 2, 2, 2
                };
                // Phase 2 uses clip 1 then clip 2 three times; a helper facing 1 shifts 1 pixel
                // left on clip 1, and one facing 0 shifts 2 pixels right.
                Renderer.addImageRegion(32, helpers[i][0] + (helpers[i][5] == 1 ? steps[helpers[i][3]] == 1 ? -1 : 0 : 2), helpers[i][1], clips[steps[helpers[i][3]]], 36, helpers[i][5] == 0 ? (byte)0 : (byte)1, 19);
                Renderer.addSprite(19, helpers[i][0] + (helpers[i][5] == 0 ? -11 : -3), helpers[i][1] + 13, 0, 0, 53, 25, 36, helpers[i][5] == 0 ? (byte)0 : (byte)1, 18);
                if(++helpers[i][3] == steps.length)
                {
                    // The drop is a 40 by 40 type-51 object in hazards, falling at 20 a tick,
                    // placed at x - 5 for facing 1 or x + 35 otherwise, 40 pixels below the
                    // helper.
                    addObject(helpers[i][0] + (helpers[i][5] == 1 ? -5 : 35), helpers[i][1] + 40, 51, true, 0, 20, 40, 40, 0, hazards);
                    helpers[i][2] = 1;
                    if(++helpers[i][4] == 8)
                    {
                        helpers[i][2] = 0;
                        needsRedraw = true;
                    }
                    helpers[i][3] = 0;
                }
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Releases images 33 to 36, 38 and 39 and drops the enemy array; updateEnemies, paintEnemies,
     * hitEnemies and applyHazardHits skip a null array.
     */
    public void clearStage()
    {
         if (guardKey8 != Guard.keys[8])
         {        
            return;
         }	
        Renderer.releaseImage(33);
        Renderer.releaseImage(34);
        Renderer.releaseImage(35);
        Renderer.releaseImage(36);
        Renderer.releaseImage(38);
        Renderer.releaseImage(39);
        enemies = null;
    }

    public void completeTask(int flagIndex)
    {
        if(guardKey12 != Guard.keys[12])
        {
            return;
        }
        // After marking the flag, lastFlagIndex moves to the first flag still not 1. With the
        // initial flags, completeTask(14) gives 15, since flags[15] is -1.
        flags[flagIndex] = 1;
        for(int i = 0; i < flags.length; i++)
        {
            if(flags[i] != 1)
            {
                lastFlagIndex = i;
                break;
            }
        }
    }

    /**
     * Countdown of update ticks during which enemies are not updated; enterState(2) sets it to 0.
     */
    int counter;
    byte timerLimit = 60;
    boolean warned = false;
    byte savedStage;
    
    static GameStage instance;
    static MainCanvas gameCore;
    boolean resetPending = false;
    static boolean bossDefeated;
    /**
     * -2 makes paint skip the frame; checkStageEnd sets 1, -1 or stageId + 1 on an exit.
     */
    byte nextStage;
    short[][] enemyData;
    static PlayerSprite enemies[];
    static PlayerSprite player;
    int scriptStep;
    boolean needsRedraw = true;
    /**
     * Created once and shared by every instance; enterState(4) empties it in place.
     */
    public static Vector pendingEffects = new Vector();
    static byte stageId;
    static byte prevStageId;
    static Vector bullets;
    static Vector hazards;
    /**
     * Set by the stage-11 and stage-16 boss starts and by runScript step 4, and cleared by every
     * enterState call.
     */
    static boolean bossTriggered;
    static Vector drops;
    static Random random = new Random();
    static int frameCount = 0;
    static TileMap mapView;
    int reserveCount = 0;
    static int stageTimer;
    /**
     * Step clock for scripted scenes, raised by runScript in scene 7 and by openDialog; some steps
     * set it directly.
     */
    int scriptTimer;
    static short scoreBonus;
    static byte reserveFlag;
    int reserveIndex;
    
    /**
     * Bar widths in pixels, recomputed by paintHud on every frame.
     */
    int barMp = 100;
    int barHp = 100;
    int barExp = 100;
	
    byte hitSound;
    int barrierCount;

    /**
     * paintHud reads rows 0 and 1 here; the bars take their source positions directly.
     */
    byte hudClips[][] = {
        {0, 0, 93, 32}, {0, 32, 19, 19}, {19, 32, 60, 4}, {19, 36, 60, 4}, {19, 40, 43, 4}
    };
    /**
     * Six rows, so a body part's clip byte must be 0 to 5; pose 0's second part uses clip 0.
     */
    byte bodyClips[][] = {
        {0, 0, 24, 31}, {24, 0, 23, 23}, {24, 23, 9, 10}, {33, 23, 16, 14}, {19, 33, 14, 8}, {0, 31, 16, 6}
    };
    
    public static final byte ACTION_A = 50;
    public static final byte ACTION_B = 51;
    public static final byte ACTION_C = 3;
    public static final byte ACTION_D = 4;
    public static final byte ACTION_E = 5;
    public static final byte ACTION_F = 6;
    public static final byte ACTION_G = 7;
    public static final byte ACTION_H = 8;
    public static final byte ACTION_I = 9;
    public static final byte ACTION_J = 10;
    
    static byte[][] roleFrames;
    static byte[][] playerParts;
    
    static byte[][] hudLayout;

    static short[][] bossClips;
    
    static byte[][] enemy5Clips;
    static byte[][] enemy5Frames;
    
    static byte[][] bearClips;
    static byte[][] bearFrames;
    static byte[][] enemy3Clips;
    static byte[][] enemy3Frames;
    static short[][] fxClips;
    static byte[][] laoyingFrames;
    
    static byte[][] miscClips;
    static byte[][] spareClips;
    static byte[][] birdClips;
    static byte[][] birdFrames;
    
    static byte[][] bossFlameClips;
    
    static short[][] enemy2Clips;
    static byte[][] enemy2Frames;
    static short[][] enemy4Clips;
    static byte[][] jianrenFrames;
    
    static short[][] zyClips;
    static byte[][] zyFrames;
    
    static byte[][] bonusFrames;    
    
    static byte[][] playerFrames;
    
    static byte[][] animScript;
    static byte[][] eventScript;

    public static final byte DIR_NONE = 0;
    public static final byte DIR_UP = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;
    public static final byte DIR_RIGHT = 4;
    public static final byte KEY_FIRE = 5;
    public static final byte KEY_JUMP = 6;
    public static final byte KEY_ITEM = 7;
    public static final byte KEY_MENU = 8;
    public static final byte KEY_PAUSE = 9;
    public static final byte KEY_SKILL = 10;
    public static final byte KEY_GUARD = 11;
    public static final byte KEY_DASH = 12;    
    public static final byte KEY_LOCK = 13;
    public static final byte KEY_USE = 14;    
    public static final byte KEY_TALK = 15;
    public static final byte KEY_SAVE = 16;
    public static final byte KEY_LOAD = 17;
    public static final byte KEY_HOME = 18; 

    /**
     * Seventeen rows of four shorts; only columns 0 and 1 are read or written here. Rows 2 and 3
     * are placed by updateScript step 0 and row 3 is walked by runScript.
     */
    static short figurePositions[][] = {
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {319, 125, 0, 0}, {664, 173, 0, 0}, {197, 173, 0, 0}, {408, 125, 0, 0}, {332, 273, 0, 0}, {528, 297, 0, 0},
            {416, 273, 0, 0}, {605, 297, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}
        };

    /**
     * One entry per task, 1 meaning done; updateScript plays the step of the first 0, index 9 at
     * start.
     */
    byte taskDone[] = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 
        0, 0, 0
    };
    /**
     * True while a scripted scene plays; updateScript picks no new step and runScript acts only
     * while it is set.
     */
    boolean scriptActive;
    String taskTexts[] = {
        "\u4efb\u52a1\uff1a\u6d88\u706d\u6240\u6709\u7684\u718a\u3002",
        "\u4efb\u52a1\uff1a\u6d88\u706d\u6240\u6709\u602a\u7269\uff0c\u6349\u5230\u9e21\uff0c\u56de\u53bb\u4ea4\u5dee",
        "\u4efb\u52a1\uff1a\u5f80\u82d7\u4eba\u6751\u53bb\u8ffd\u4e0a\u7ea2\u8863\u5973\u5b50\u3002",
        "\u4efb\u52a1\uff1a\u56de\u5357\u82d7\u5c71\u7684\u5bb6\u3002",
        "\u4efb\u52a1\uff1a\u53bb\u82d7\u4eba\u6751\u6253\u542c\u9547\u72f1\u660e\u738b\u7684\u4e0b\u843d\u3002",
        "\u4efb\u52a1\uff1a\u53bb\u7389\u4f5b\u5bfa\u67e5\u770b\u9547\u72f1\u660e\u738b\u4e0b\u843d\u3002",
        "\u4efb\u52a1\uff1a\u56de\u82d7\u4eba\u6751\u5bfb\u627e\u4e94\u7075\u73e0\u4e0b\u843d\u3002",
        "\u4efb\u52a1\uff1a\u53bb\u8ff7\u96fe\u68ee\u6797\u5bfb\u627e\u5176\u4f59\u7684\u4e94\u7075\u73e0\u3002",
        "\u4efb\u52a1\uff1a\u53bb\u4e66\u7fc1\u5904\u62ff\u300a\u9053\u5fb7\u7ecf\u300b\u7684\u4e0b\u534a\u90e8\u3002",
        "\u4efb\u52a1\uff1a\u628a\u300a\u9053\u5fb7\u7ecf\u300b\u4e0b\u534a\u90e8\u4ea4\u7ed9\u4ed9\u6797\u9053\u4eba\u3002",
        "\u4efb\u52a1\uff1a\u56de\u5357\u82d7\u5c71\u5bb6\u4e2d\u3002",
        "\u4efb\u52a1\uff1a\u53bb\u5929\u575b\u3002",
        "\u4efb\u52a1\uff1a\u6d88\u706d\u9547\u72f1\u660e\u738b\u3002",
        "\u4efb\u52a1\uff1a\u53bb\u72d0\u6b67\u6d1e\u627e\u78a7\u4e91\u3002",
        "\u4efb\u52a1\uff1a\u53bb\u98d8\u6e3a\u5cad\u627e\u78a7\u4e91",
        "\u4efb\u52a1\uff1a\u5728\u98d8\u6e3a\u5cad\u6df1\u5904\u6551\u78a7\u4e91\u3002",
        "\u4efb\u52a1\uff1a\u6d88\u706d\u55dc\u8840\u517d\u5996\u3002"
    };
    /**
     * Index of the first flag not equal to 1, as found by advanceTask or completeTask.
     */
    int lastFlagIndex;
    /**
     * Eighteen progress flags taking 1, 0 or -1. Initially flags 0 to 13 are 1, flags 14, 16 and
     * 17 are 0, and flags 15 is -1.
     */
    byte flags[] = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
        1, 1, 1, 1, 0, -1, 0, 0
    };
    /**
     * Starts as a zeroed 2 by 6 array, so both helpers are in phase 0 and draw nothing until
     * initHelpers; enterState(4) sets it to null.
     */
    int helperRows[][] = new int[2][6];

    // Compared with Guard.keys; on a mismatch the guarded methods do nothing.
    public static int guardKey8 = 0x92c1;
    public static int guardKey9 = 0x64fc;
    public static int guardKey10 = 0x65fb;
    public static int guardKey11 = 0xbb3d;
    public static int guardKey12 = 0x9083;
    public static int guardKey13 = 0x256f;
}
