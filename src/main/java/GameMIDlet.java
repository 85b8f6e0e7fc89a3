import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. initGame() builds the game's canvas and makes it current;
 * startGame() starts the frame thread, which repaints the canvas once per frame (one paint is one
 * game tick) and sleeps what is left of frameDelay.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    /** Milliseconds per frame; PlayerSprite sets 300 during the death animation, then 100. */
    public static int frameDelay = 100;
    static GameMIDlet instance;
    static boolean running;
    MainCanvas canvas;
    private boolean started;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp comes again after pauseApp: the game is built once.
        if (started) {
            return;
        }
        started = true;
        // The boot canvas shows its picture, then calls initGame() and startGame(). Its thread
        // starts once the canvas is current: its loop counts only the frames shown.
        final GameCanvas boot = new GameCanvas(this);
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                boot.startThread();
            }
        });
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void initGame() {
        canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void startGame() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            canvas.repaint();
            canvas.serviceRepaints();
            long spent = System.currentTimeMillis() - start;
            if (spent < frameDelay) {
                try {
                    Thread.sleep(frameDelay - spent);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Ends the MIDlet after the goodbye screen. */
    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
