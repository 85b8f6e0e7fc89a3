/*
 * Drives the system panel, opened with -7 in play, tab by tab from a new game. It checks
 * attributes recomputed from level and equipment, equipment detail and taking gear off, and the
 * bag's view, decompose, use and discard, both with a packed bag and with a full one. It also
 * checks quests, and saving to a slot in the record store and loading it again from the main menu.
 * tab and keys press their keys, then wait two frames. bag replaces the bag's rows on the event
 * thread. The @After step walks back to the main menu by keys, so every test starts there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The system panel (soft key -7 in play) and its tabs, driven by keys from a new game. */
public class PanelJobsTest {

    /** From wherever the game is back to the main menu, as a user would; every test ends there. */
    @After
    public void toMainMenu() throws Exception {
        GameHarness.start();
        // Each pass answers the scene it finds, for at most 1000 frames. In play, pause, right and
        // SELECT pick the main-menu entry. Dialogs are paged, panel scenes (23 and up) are backed
        // out, and splashes are skipped with 5.
        for (int i = 0; i < 1000 && MainCanvas.sceneId != 2; i++) {
            if (MainCanvas.sceneId == 7) {
                keys(-6, -4, -5);
            } else if (MainCanvas.sceneId == 10) {
                GameHarness.key(-5);
            } else if (MainCanvas.sceneId >= 23) {
                GameHarness.key(-7);
            } else if (MainCanvas.sceneId < 1) {
                GameHarness.key(53);
            }
            GameHarness.frames(1);
        }
    }

    /** Main menu, New Game, dialog 12 paged through, into play on stage 0. */
    MainCanvas newGame() throws Exception {
        toMainMenu();
        // The cursor is set on the event thread, so New Game is chosen whichever entry the menu
        // last showed.
        GameHarness.run(() -> MainCanvas.menuCursor = 0);
        GameHarness.key(-5);
        for (int i = 0; i < 500 && MainCanvas.sceneId != 7; i++) {
            if (MainCanvas.sceneId == 10) {
                GameHarness.key(-5);
            }
            GameHarness.frames(1);
        }
        assertEquals(7, MainCanvas.sceneId);
        return MainCanvas.instance;
    }

    /** Back to the system panel, then opens tab t (0 attributes ... 4 save). */
    static void tab(int t) throws Exception {
        // Back is pressed until the panel (23) is current. From play one press opens it; from a
        // tab the first press closes the tab. Six presses at most.
        for (int i = 0; i < 6 && MainCanvas.sceneId != 23; i++) {
            GameHarness.key(-7);
        }
        // The panel lists its tabs in order, so t presses of down from the first reach tab t.
        for (int i = 0; i < t; i++) {
            GameHarness.key(-2);
        }
        GameHarness.key(-5);
        GameHarness.frames(2);
    }

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            GameHarness.key(codes[i]);
        }
        GameHarness.frames(2);
    }

    static void bag(MainCanvas mc, byte[][] rows) {
        GameHarness.run(() -> {
            for (int i = 0; i < mc.bagItems.length; i++) {
                // Rows past the given ones become {0, 0, 0}, a count of 0, so the bag holds just
                // the given items, packed at its top.
                mc.bagItems[i] = i < rows.length ? rows[i] : new byte[3];
            }
        });
    }

    @Test
    public void attributesShowStatsRecomputedFromLevelAndEquipment() throws Exception {
        MainCanvas mc = newGame();
        // Level 3 is set before the tab opens, and opening it recomputes the stats from level and
        // equipment.
        GameHarness.run(() -> GameStage.player.level = 3);
        tab(0);
        assertEquals(24, MainCanvas.sceneId);
        PlayerSprite p = GameStage.player;
        // level 3: strength 18, defence 15, max hp 120; item 20 at level 2 sits in slot 2
        assertEquals(18 + mc.itemStats[20][4] + mc.itemStats[20][6], p.attackMin);
        assertEquals(18 + mc.itemStats[20][5] + mc.itemStats[20][6], p.attackMax);
        assertTrue("the weapon adds to attack", p.attackMin > 18);
        assertEquals(15, p.defense);
        assertEquals(120, p.maxHp);
        keys(-7, -7);
        assertEquals(7, MainCanvas.sceneId);
    }

    @Test
    public void equipmentShowsDetailAndTakingOffChangesAttack() throws Exception {
        MainCanvas mc = newGame();
        tab(1);
        // Down twice to slot 2. The first SELECT opens the slot's actions, and the second, on the
        // first action, shows item 20's detail (28).
        keys(-2, -2, -5, -5);
        assertEquals(28, MainCanvas.sceneId);
        assertEquals(20, mc.itemType);
        keys(-7);
        assertEquals(25, MainCanvas.sceneId);
        // SELECT and down pick the slot's second action, which takes the weapon off: the slot's
        // byte 0 becomes 0 and row {1, 20, 2} moves to bag row 1.
        keys(-5, -2, -5);
        assertEquals(0, MainCanvas.equipSlots[2][0]);
        assertArrayEquals(new byte[] { 1, 20, 2 }, mc.bagItems[1]);
        tab(0);
        // Without the weapon both attack values fall to 6, the level 1 base.
        assertEquals(6, GameStage.player.attackMin);
        assertEquals(6, GameStage.player.attackMax);
    }

    @Test
    public void itemsViewDecomposeUseDiscardKeepTheBagPacked() throws Exception {
        MainCanvas mc = newGame();
        // Four rows, each count, item, then a third byte: one 21, one item 0, two of 50 and one
        // 51.
        bag(mc, new byte[][] { { 1, 21, 1 }, { 1, 0, 0 }, { 2, 50, 0 }, { 1, 51, 0 } });
        int drops = GameStage.drops.size();
        tab(2);
        keys(-5, -5);
        assertEquals(28, MainCanvas.sceneId);
        assertEquals(21, mc.itemType);
        keys(-7);
        assertEquals(26, MainCanvas.sceneId);
        // decompose the single item 21 (a 20s id gives item 50; the rows below move up)
        keys(-5, -2, -2, -5);
        // Row 0 takes the next row up after 21 goes. The 50 it gives joins the two already held,
        // so row 1 holds 3 of 50.
        assertArrayEquals(new byte[] { 1, 0, 0 }, mc.bagItems[0]);
        assertArrayEquals(new byte[] { 3, 50, 0 }, mc.bagItems[1]);
        // use item 0: equipped into slot 0
        keys(-5, -1, -5);
        assertEquals(1, MainCanvas.equipSlots[0][0]);
        // use 50 once, then 51: attack and defence go up for good
        keys(-5, -5, -4, -5, -5);
        // Using 50 and 51 raises permAtk and permDef by 1 each. The single 51 leaves its row
        // empty, and the 50s fall from 3 to 2.
        assertEquals(1, mc.permAtk);
        assertEquals(1, mc.permDef);
        assertArrayEquals(new byte[] { 2, 50, 0 }, mc.bagItems[0]);
        assertEquals(0, mc.bagItems[1][0]);
        // discard one 50: it drops at the player's feet
        keys(-5, -2, -2, -5);
        // Discarding one 50 leaves a count of 1 in row 0 and adds one entry to GameStage.drops.
        assertEquals(1, mc.bagItems[0][0]);
        assertEquals(drops + 1, GameStage.drops.size());
        tab(0);
        // Defense is base 5 plus item 0's column 9 and permDef 1. Attack is 6 plus weapon 20's
        // columns 4 and 6 and permAtk 1.
        assertEquals(5 + mc.itemStats[0][9] + 1, GameStage.player.defense);
        assertEquals(6 + mc.itemStats[20][4] + mc.itemStats[20][6] + 1, GameStage.player.attackMin);
        // A full bag of 20 rows: what comes back from a stack finds no free row and drops at the
        // player's feet, as a discarded item does
        byte[][] full = new byte[20][];
        // Two of 21 in row 0 and one item in each of rows 1..19: all 20 rows are in use.
        full[0] = new byte[] { 2, 21, 1 };
        for (int i = 1; i < full.length; i++) {
            full[i] = new byte[] { 1, (byte) i, 1 };
        }
        bag(mc, full);
        int dropped = GameStage.drops.size();
        tab(2);
        // Decomposing one stacked 21 leaves a count of 1 in row 0. The 50 it gives finds no free
        // row and goes to drops, whose int[] holds 50 in element 2.
        keys(-5, -2, -2, -5);
        assertEquals("decomposed from the stack", 26, MainCanvas.sceneId);
        assertArrayEquals(new byte[] { 1, 21, 1 }, mc.bagItems[0]);
        assertEquals(dropped + 1, GameStage.drops.size());
        assertEquals(50, ((int[]) GameStage.drops.lastElement())[2]);
        // Two of item 0 in row 0. Equipping one keeps the other in its row, so what slot 0 wore
        // has no row either and drops with elements 2 and 3 both 0.
        GameHarness.run(() -> mc.bagItems[0] = new byte[] { 2, 1, 0 });
        tab(2);
        keys(-5, -2, -5);
        assertEquals("equipped from the stack", 26, MainCanvas.sceneId);
        assertEquals(1, MainCanvas.equipSlots[0][1]);
        assertEquals(dropped + 2, GameStage.drops.size());
        assertArrayEquals("the item taken off", new int[] { 0, 0 }, Arrays.copyOfRange((int[]) GameStage.drops.lastElement(), 2, 4));
        // Row 0 holds a single item and every other row is full, so taking off what slot 0 wears
        // has nowhere to go, and the slot keeps it.
        GameHarness.run(() -> mc.bagItems[0] = new byte[] { 1, 2, 1 });
        tab(1);
        keys(-5, -2, -5);
        assertTrue("no room to take it off: it stays on", MainCanvas.equipSlots[0][0] > 0);
    }

    @Test
    public void questsShowTheFirstUnfinishedTask() throws Exception {
        MainCanvas mc = newGame();
        // Flag 0 done and flag 1 not: the quests tab (35) sets lastFlagIndex to 1, the first
        // unfinished task.
        GameHarness.run(() -> {
            mc.stage.flags[0] = 1;
            mc.stage.flags[1] = 0;
        });
        tab(3);
        assertEquals(35, MainCanvas.sceneId);
        assertEquals(1, mc.stage.lastFlagIndex);
        keys(-7);
        assertEquals(23, MainCanvas.sceneId);
    }

    @Test
    public void saveToSlotThenLoadFromMainMenuRestoresTheGameAndAnEmptySlotStartsANewOne() throws Exception {
        MainCanvas mc = newGame();
        // A state different from a new game, so the load can be told apart: level 4, maxCycle 1,
        // stage 1, an item worn in slot 0, and two bag rows.
        GameHarness.run(() -> {
            GameStage.player.level = 4;
            PlayerSprite.maxCycle = 1;
            GameStage.stageId = 1;
            MainCanvas.equipSlots[0] = new byte[] { 1, 2, 1, 0 };
        });
        bag(mc, new byte[][] { { 2, 51, 0 }, { 1, 31, 1 } });
        tab(4);
        // Down and SELECT save to the second slot (index 1) and show scene 30; byte 6 of the slot
        // holds the level.
        keys(-2, -5);
        assertEquals(30, MainCanvas.sceneId);
        assertEquals(4, MainCanvas.saveSlots[1][6]);
        // The save is record 2 of the store, the slot index plus one. Its byte 6 is the level 4,
        // and its byte 1 matches the slot in memory.
        RecordStore rs = RecordStore.openRecordStore("kbz", false);
        byte[] record = rs.getRecord(2);
        rs.closeRecordStore();
        assertTrue(record.length > 7 && record[6] == 4 && record[1] == MainCanvas.saveSlots[1][1]);

        // play on elsewhere, then back to the main menu and load slot 2
        GameHarness.run(() -> {
            // Live state is changed and the slot's level cleared in memory, so the level 4 seen in
            // the load list can only come from the record store.
            GameStage.player.level = 1;
            PlayerSprite.maxCycle = 0;
            MainCanvas.equipSlots[0] = new byte[4];
            MainCanvas.saveSlots[1][6] = -1;
        });
        bag(mc, new byte[0][]);
        // Back twice leaves tab and panel, pause, right and SELECT return to the main menu, and
        // right and SELECT open the load list (31).
        keys(-7, -7, -6, -4, -5);
        assertEquals(2, MainCanvas.sceneId);
        keys(-4, -5);
        assertEquals(31, MainCanvas.sceneId);
        assertEquals(4, MainCanvas.saveSlots[1][6]);
        keys(-2, -5);
        // Loading may take several frames, so play (7) is waited for over up to 500 frames.
        assertTrue(GameHarness.waitScene(7, 500));
        assertEquals(1, GameStage.stageId);
        assertEquals(4, GameStage.player.level);
        // Max hp rises from 120 at level 3 to 140 at level 4. Defense is 20 plus item 2's columns
        // 9 and 10 from slot 0.
        assertEquals(140, GameStage.player.maxHp);
        assertEquals(20 + mc.itemStats[2][9] + mc.itemStats[2][10], GameStage.player.defense);
        assertEquals(1, PlayerSprite.maxCycle);
        assertArrayEquals(new byte[] { 1, 31, 1 }, mc.bagItems[1]);
        assertArrayEquals(new byte[] { 1, 2, 1, 0 }, MainCanvas.equipSlots[0]);

        // slot 4 was never saved: choosing it starts a new game
        keys(-6, -4, -5, -4, -5, -1);
        assertEquals(-1, MainCanvas.saveSlots[3][6]);
        // SELECT on the empty slot starts a new game: dialog 12 opens, and the player is back at
        // level 1.
        keys(-5);
        assertEquals(10, MainCanvas.sceneId);
        assertEquals(12, MainCanvas.dialogId);
        assertEquals(1, GameStage.player.level);
    }
}
