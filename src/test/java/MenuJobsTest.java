/*
 * Reaches each menu job by keys from the running game: loading from a slot, paging help, scrolling
 * about, the music setting, every pause-menu entry, the pause taken when another screen hides the
 * game, and the music prompt at start. choose and toPlay get there as a user would. show swaps the
 * current screen and waits until the show and hide calls have run. The @After step brings every
 * test back to the main menu, so no test depends on the order the tests run in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The menu jobs, each reached by keys from the running game. */
public class MenuJobsTest {

    @Test
    public void mainMenuLoadListsSlotsAndAnEmptySlotStartsANewGame() throws Exception {
        // Entry 1 opens the slot list in load mode (31); back returns to the menu, which starts
        // over on entry 0.
        choose(1);
        assertEquals("the slot list in load mode", 31, MainCanvas.sceneId);
        assertEquals("the menu reopens on its first entry", 0, MainCanvas.menuCursor);
        GameHarness.key(-7);
        assertEquals(2, MainCanvas.sceneId);
        choose(1);
        // saveSlots[s][6] is -1 for a slot never saved. The first such slot among indexes 0..3 is
        // searched for and reached by pressing down that many times.
        int slot = 0;
        while (slot < 3 && MainCanvas.saveSlots[slot][6] != -1) {
            slot++;
        }
        assertEquals("an empty slot", -1, MainCanvas.saveSlots[slot][6]);
        for (int i = 0; i < slot; i++) {
            GameHarness.key(-2);
        }
        // SELECT on an empty slot starts a new game, which opens its first dialog, 12.
        GameHarness.key(-5);
        assertEquals("loading an empty slot opens the new game's first dialog", 10, MainCanvas.sceneId);
        assertEquals(12, MainCanvas.dialogId);
    }

    @Test
    public void helpPagesThroughAndBackReturnsToTheMenu() throws Exception {
        choose(2);
        assertEquals(5, MainCanvas.sceneId);
        GameHarness.frames(1);
        // Eight presses of right against seven pages: sceneTimer holds the page, stops at 6, and
        // left then moves it back to 5.
        for (int i = 0; i < 8; i++) {
            GameHarness.key(-4);
        }
        assertEquals("paging stops on the last of 7 pages", 6, MainCanvas.sceneTimer);
        GameHarness.key(-3);
        assertEquals(5, MainCanvas.sceneTimer);
        GameHarness.key(-7);
        assertEquals(2, MainCanvas.sceneId);
    }

    @Test
    public void aboutScrollsItsLinesAndBackReturns() throws Exception {
        choose(3);
        assertEquals(6, MainCanvas.sceneId);
        // About counts its scroll in sceneTimer, so three frames raise it to at least 3. SELECT
        // does nothing there; only back leaves.
        GameHarness.frames(3);
        assertTrue("the lines scroll", MainCanvas.sceneTimer >= 3);
        GameHarness.key(-5);
        assertEquals("only back leaves", 6, MainCanvas.sceneId);
        GameHarness.key(-7);
        assertEquals(2, MainCanvas.sceneId);
    }

    @Test
    public void settingsTogglesMusicOnScreenAndLeavingRestartsIt() throws Exception {
        // Music starts off, so SELECT in Settings turns it on, and back to the menu restarts the
        // menu music.
        setMusic(false);
        choose(4);
        GameHarness.key(-5);
        // drawSettings shows the on/off word from musicOn: the value, not its glyphs, is checked.
        assertTrue(MainCanvas.musicOn);
        GameHarness.key(-7);
        assertEquals(2, MainCanvas.sceneId);
        assertEquals("menu music restarts", Player.STARTED, MainCanvas.midiPlayer.player.getState());
        // Entering Settings stops the player, and turning music off before leaving keeps it
        // stopped.
        choose(4);
        assertNotEquals("entering settings stops it", Player.STARTED, MainCanvas.midiPlayer.player.getState());
        GameHarness.key(-5);
        GameHarness.key(-7);
        assertFalse(MainCanvas.musicOn);
        assertNotEquals(Player.STARTED, MainCanvas.midiPlayer.player.getState());
    }

    @Test
    public void pauseMenuInPlayReachesEveryEntry() throws Exception {
        // Music on first, so the final check can see the menu music start again on the return to
        // the main menu.
        setMusic(true);
        toPlay();
        // -6 opens the pause menu (3), and its first entry, chosen with SELECT, returns to play
        // (7).
        GameHarness.key(-6);
        assertEquals(3, MainCanvas.sceneId);
        GameHarness.key(-5);
        assertEquals("return to game", 7, MainCanvas.sceneId);
        GameHarness.key(-6);
        int[] scenes = { 5, 6, 4 };
        // Entry e is reached by e presses of right, which counts from entry 0. Entry 2 opens help
        // (5), 3 opens about (6) and 4 opens settings (4), so each back must leave the cursor on
        // entry 0 again for the next round to land right.
        for (int entry = 2; entry <= 4; entry++) {
            for (int i = 0; i < entry; i++) {
                GameHarness.key(-4);
            }
            GameHarness.key(-5);
            assertEquals(scenes[entry - 2], MainCanvas.sceneId);
            GameHarness.key(-7);
            assertEquals("back returns to the pause menu", 3, MainCanvas.sceneId);
        }
        // Left from the first entry wraps to exit (5), and SELECT there shows the goodbye scene
        // (21).
        GameHarness.key(-3);
        assertEquals("left of the first entry wraps to exit", 5, MainCanvas.menuCursor);
        GameHarness.key(-5);
        assertEquals(21, MainCanvas.sceneId);
        // The goodbye screen quits after 30 frames (the exit test follows that); step back first.
        GameHarness.run(() -> MainCanvas.setScene((byte) 3));
        GameHarness.key(-4);
        GameHarness.key(-5);
        assertEquals("return to the main menu", 2, MainCanvas.sceneId);
        assertEquals("menu music", Player.STARTED, MainCanvas.midiPlayer.player.getState());
    }

    @Test
    public void hidingInPlayPausesAndStopsMusicAndAnyKeyContinues() throws Exception {
        setMusic(true);
        toPlay();
        // Play keeps the music going until another screen (a Form) becomes current. Hiding the
        // canvas puts the game in scene 50 and stops the player.
        assertEquals(Player.STARTED, MainCanvas.midiPlayer.player.getState());
        show(new Form(""));
        assertEquals(50, MainCanvas.sceneId);
        assertNotEquals(Player.STARTED, MainCanvas.midiPlayer.player.getState());
        // Showing the canvas and hiding it again keeps scene 50; then key 49 resumes play and
        // restarts the music.
        show(GameHarness.midlet.canvas);
        show(new Form(""));
        show(GameHarness.midlet.canvas);
        assertEquals("a second hide keeps the pause", 50, MainCanvas.sceneId);
        GameHarness.key(49);
        assertEquals("play continues", 7, MainCanvas.sceneId);
        assertEquals(Player.STARTED, MainCanvas.midiPlayer.player.getState());
    }

    @Test
    public void musicPromptYesTurnsMusicOnAndNoLeavesItOff() throws Exception {
        GameHarness.toMainMenu();
        // The prompt as at start: music off and no player yet (the loader makes it).
        GameHarness.run(() -> {
            MainCanvas.midiPlayer.stopPlayer();
            MainCanvas.midiPlayer = null;
            MainCanvas.musicOn = false;
            MainCanvas.setScene((byte) 33);
        });
        // Hiding during the prompt pauses into 50. The first 49 leaves the pause back to 33; the
        // second is ignored by the prompt.
        show(new Form(""));
        show(GameHarness.midlet.canvas);
        assertEquals("a hide at the prompt pauses", 50, MainCanvas.sceneId);
        GameHarness.key(49);
        GameHarness.key(49);
        assertEquals("other keys leave the prompt open", 33, MainCanvas.sceneId);
        // -7 answers no, and loading reaches the main menu within 300 frames with music still off.
        GameHarness.key(-7);
        assertTrue(GameHarness.waitScene(2, 300));
        assertFalse(MainCanvas.musicOn);
        // Yes, then a hide before the loader has made the music player; any key continues.
        GameHarness.run(() -> {
            MainCanvas.midiPlayer.stopPlayer();
            MainCanvas.midiPlayer = null;
            MainCanvas.setScene((byte) 33);
            // keyPressed(-6) answers yes straight on the event thread, and the Form is made
            // current in the same step, so the hide comes before the loader makes the music
            // player.
            GameHarness.midlet.canvas.keyPressed(-6);
            Display.getDisplay(GameHarness.midlet).setCurrent(new Form(""));
        });
        // Lets the hideNotify that the screen change queued run before the canvas is shown again.
        GameHarness.sync();
        show(GameHarness.midlet.canvas);
        assertEquals(50, MainCanvas.sceneId);
        // Any key leaves the pause into loading (34), which then reaches the menu with music on
        // and playing.
        GameHarness.key(49);
        assertEquals("loading continues", 34, MainCanvas.sceneId);
        assertTrue(GameHarness.waitScene(2, 300));
        GameHarness.frames(1);
        assertTrue("on, as Settings shows it", MainCanvas.musicOn);
        assertEquals("menu music", Player.STARTED, MainCanvas.midiPlayer.player.getState());
    }

    /** Leaves the game on the main menu for the next test. */
    @After
    public void backToMainMenu() throws Exception {
        // start() does nothing once the game runs. A foreign screen left current is replaced by
        // the canvas. Any scene past the splashes, other than the menu (2) or loading (34), is
        // switched straight to the menu before toMainMenu answers whatever is left.
        GameHarness.start();
        if (Display.getDisplay(GameHarness.midlet).getCurrent() != GameHarness.midlet.canvas) {
            show(GameHarness.midlet.canvas);
        }
        if (MainCanvas.sceneId > 0 && MainCanvas.sceneId != 2 && MainCanvas.sceneId != 34) {
            GameHarness.run(() -> MainCanvas.setScene((byte) 2));
        }
        GameHarness.toMainMenu();
    }

    /** Opens a main-menu entry as a user does: right until the cursor is on it, then SELECT. */
    private static void choose(int entry) throws Exception {
        GameHarness.toMainMenu();
        // At most six presses of right, one per entry, so a cursor that never matches cannot keep
        // the loop going.
        for (int i = 0; i < 6 && MainCanvas.menuCursor != entry; i++) {
            GameHarness.key(-4);
        }
        GameHarness.key(-5);
    }

    /** Sets music on or off through Settings and returns to the main menu. */
    private static void setMusic(boolean on) throws Exception {
        choose(4);
        // SELECT in Settings toggles the value, so it is pressed only when musicOn differs from
        // the wanted one.
        if (MainCanvas.musicOn != on) {
            GameHarness.key(-5);
        }
        GameHarness.key(-7);
    }

    /** New Game, then SELECT through the first dialog until the stage plays. */
    private static void toPlay() throws Exception {
        choose(0);
        // Up to 100 frames, with key 5 (53) on each dialog page, until play (7) shows.
        for (int i = 0; i < 100 && MainCanvas.sceneId != 7; i++) {
            if (MainCanvas.sceneId == 10) {
                GameHarness.key(53);
            }
            GameHarness.frames(1);
        }
        assertEquals(7, MainCanvas.sceneId);
    }

    /** Makes a screen current, as when the phone shows another screen over the game. */
    private static void show(Displayable screen) {
        Display.getDisplay(GameHarness.midlet).setCurrent(screen);
        // The first sync runs the screen change itself, which queues the hideNotify that the
        // second one waits for.
        GameHarness.sync();
        // The old screen's hideNotify is queued while the new one is shown.
        GameHarness.sync();
    }
}
