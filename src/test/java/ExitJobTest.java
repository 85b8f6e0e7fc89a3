/*
 * Walks the main menu to its last entry by keys and checks that the goodbye scene (21) ends the
 * game. The frame loop stops, and the emulator swaps the MIDlet for its launcher list, so no later
 * test in this JVM could use the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Exit ends the MIDlet, so it runs in a JVM of its own (the pom forks one per test class). */
public class ExitJobTest {

    @Test
    public void exitShowsTheGoodbyeThenQuitAppEndsTheMidlet() throws Exception {
        GameHarness.toMainMenu();
        // At most six presses of right, so a cursor that never lands on entry 5 cannot keep the
        // loop going.
        for (int i = 0; i < 6 && MainCanvas.menuCursor != 5; i++) {
            GameHarness.key(-4);
        }
        GameHarness.key(-5);
        assertEquals(21, MainCanvas.sceneId);
        GameMIDlet ended = GameHarness.midlet;
        long end = System.currentTimeMillis() + 60000;
        // Polls for up to a minute while the emulator still holds the ended MIDlet; the asserts
        // below report a timeout.
        while (MIDletBridge.getCurrentMIDlet() == ended && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse("the frame loop stops", GameMIDlet.running);
        assertNotSame(ended, MIDletBridge.getCurrentMIDlet());
        assertTrue("the emulator shows its MIDlet list", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
