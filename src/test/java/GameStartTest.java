/*
 * Checks start-up by keys. The splashes, the music prompt and loading lead to the main menu with a
 * music player and six entries. The boot canvas shows before the game canvas, and its three
 * isTampered checks report false afterwards. The menu cursor wraps both ways, on the arrow keys
 * and on 4 and 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void startShowsSplashesPromptLoadingThenMainMenu() throws Exception {
        GameHarness.start();
        // start() returns once MainCanvas is current, which may still be a splash, the prompt (33)
        // or loading (34), or already the menu (2) when an earlier test in this JVM got there.
        assertTrue("first splash", MainCanvas.sceneId <= 0 || MainCanvas.sceneId == 33 || MainCanvas.sceneId == 34
                || MainCanvas.sceneId == 2);
        GameHarness.toMainMenu();
        assertEquals(2, MainCanvas.sceneId);
        assertNotNull("the loading screen created the music player", MainCanvas.midiPlayer);
        assertEquals(6, MainCanvas.instance.mainMenuNames.length);
    }

    @Test
    public void bootCanvasShowsFirstThenStartsTheGameWithItsTableIntact() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.bootScreen instanceof GameCanvas);
        assertTrue(MainCanvas.instance != null && MainCanvas.instance.isShown());
        assertFalse(GameCanvas.isTamperedA());
        assertFalse(GameCanvas.isTamperedB());
        assertFalse(GameCanvas.isTamperedC());
    }

    @Test
    public void mainMenuCursorWrapsBothWays() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.run(() -> MainCanvas.menuCursor = 0);
        // From entry 0, left wraps to 5 and right comes back to 0. Key 54 steps right to 1, and
        // two presses of 52 go 1, 0, then wrap to 5.
        GameHarness.key(-3);
        assertEquals(5, MainCanvas.menuCursor);
        GameHarness.key(-4);
        assertEquals(0, MainCanvas.menuCursor);
        GameHarness.key(54);
        assertEquals(1, MainCanvas.menuCursor);
        GameHarness.key(52);
        GameHarness.key(52);
        assertEquals(5, MainCanvas.menuCursor);
    }
}
