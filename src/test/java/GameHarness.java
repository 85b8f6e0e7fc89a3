import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Starts the headless MicroEmulator once per JVM and the game's MIDlet as the host does, then
 * hands keys to the current canvas on the event thread, as a user presses them.
 */
final class GameHarness {
    static GameMIDlet midlet;
    /** The first screen the MIDlet showed. */
    static Object bootScreen;

    static synchronized GameMIDlet start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[0]);
            MIDletBridge.setThreadMIDletContext(null);
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            midlet = new GameMIDlet();
            MIDletBridge.setThreadMIDletContext(null);
            MIDletBridge.getMIDletAccess(midlet).startApp();
            // Faster frames for the tests; every timing in the game is counted in frames.
            GameMIDlet.frameDelay = 20;
            Display display = Display.getDisplay(midlet);
            long end = System.currentTimeMillis() + 20000;
            while (!(display.getCurrent() instanceof MainCanvas) && System.currentTimeMillis() < end) {
                if (bootScreen == null) {
                    bootScreen = display.getCurrent();
                }
                Thread.sleep(10);
            }
        }
        return midlet;
    }

    /** Holds a key down until release(). */
    static void hold(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        sync();
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sync();
    }

    /** Presses and releases a key on the event thread and waits until the canvas has seen it. */
    static void key(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sync();
    }

    /** Waits until every event queued before it has run. */
    static void sync() {
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            try {
                done.wait(5000);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Waits up to the given time for the game to reach a scene; returns whether it did. */
    static boolean waitScene(int scene, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (MainCanvas.sceneId != scene && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return MainCanvas.sceneId == scene;
    }

    /** Waits for a number of painted frames (game ticks). */
    static void frames(int count) throws InterruptedException {
        int target = MainCanvas.frameCounter + count;
        long end = System.currentTimeMillis() + count * 1000L + 5000;
        while (MainCanvas.frameCounter < target && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Waits while the scene is one of the given ones, paging dialogs (scene 10) with SELECT. */
    static void pass(int frames, int... scenes) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            boolean in = false;
            for (int j = 0; j < scenes.length; j++) {
                in |= MainCanvas.sceneId == scenes[j];
            }
            if (!in) {
                return;
            }
            if (MainCanvas.sceneId == 10) {
                key(-5);
            }
            frames(1);
        }
    }

    /** Main menu, New Game, the opening dialog paged through: play in stage 0. */
    static GameStage newGame() throws Exception {
        toMainMenu();
        if (MainCanvas.sceneId != 2) {
            MainCanvas.setScene((byte) 2);
            frames(2);
        }
        MainCanvas.menuCursor = 0;
        key(-5);
        pass(300, 10, 1, 14, 15);
        return MainCanvas.instance.stage;
    }

    /** From the start to the main menu: skips the splashes, answers the music prompt with no. */
    static void toMainMenu() throws Exception {
        start();
        long end = System.currentTimeMillis() + 60000;
        while ((MainCanvas.sceneId < 1 || MainCanvas.sceneId == 33 || MainCanvas.sceneId == 34)
                && System.currentTimeMillis() < end) {
            if (MainCanvas.sceneId == 33) {
                key(-7);
            } else if (MainCanvas.sceneId < 1) {
                key(53);
            }
            Thread.sleep(20);
        }
    }
}
