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
            long end = System.currentTimeMillis() + 120000;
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
        run(() -> {
        });
    }

    /** Set once the event thread stopped (an exception ends it, as it ends the game). */
    static boolean stopped;

    /**
     * Runs a step on the event thread, between two frames, as the game's own key handlers run, and
     * waits until it has run: state a test sets never changes under a frame being played.
     */
    static void run(Runnable step) {
        if (stopped) {
            throw new AssertionError("the event thread has stopped");
        }
        final boolean[] done = new boolean[1];
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(() -> {
                step.run();
                synchronized (done) {
                    done[0] = true;
                    done.notify();
                }
            });
            // Only a stopped event thread takes a minute; a busy machine merely slows it.
            long end = System.currentTimeMillis() + 60000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }
        if (!done[0]) {
            stopped = true;
            throw new AssertionError("the event thread has stopped");
        }
    }

    /** Waits up to a number of frames for the game to reach a scene; returns whether it did. */
    static boolean waitScene(int scene, int frames) throws InterruptedException {
        for (int i = 0; i < frames && MainCanvas.sceneId != scene; i++) {
            frames(1);
        }
        return MainCanvas.sceneId == scene;
    }

    /** Waits until a number of frames (game ticks) have been painted whole. */
    static void frames(int count) throws InterruptedException {
        int target = MainCanvas.frameCounter + count;
        // Only a stopped frame thread takes this long; a busy machine merely slows it.
        long end = System.currentTimeMillis() + count * 1000L + 60000;
        while (MainCanvas.frameCounter < target && System.currentTimeMillis() < end && !stopped) {
            Thread.sleep(10);
        }
        // frameCounter counts a frame as it starts: the paint ends before the next event runs.
        sync();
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
        run(() -> {
            if (MainCanvas.sceneId != 2) {
                MainCanvas.setScene((byte) 2);
            }
            MainCanvas.menuCursor = 0;
        });
        frames(2);
        key(-5);
        pass(300, 10, 1, 14, 15);
        return MainCanvas.instance.stage;
    }

    /** From the start to the main menu: skips the splashes, answers the music prompt with no. */
    static void toMainMenu() throws Exception {
        start();
        for (int i = 0; i < 1000 && (MainCanvas.sceneId < 1 || MainCanvas.sceneId == 33 || MainCanvas.sceneId == 34); i++) {
            if (MainCanvas.sceneId == 33) {
                key(-7);
            } else if (MainCanvas.sceneId < 1) {
                key(53);
            }
            frames(1);
        }
    }
}
