/*
 * Plays one looping MIDI track at a time from the /mid resources; play closes the current player,
 * builds a new one for the chosen index and starts it, but only while MainCanvas.musicOn is set.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
    /**
     * trackId indexes this array and mimeTypes in parallel, so both must keep the same length.
     */
    static String[] trackNames = {
        "menu.mid",
        "shanjiao.mid",
        "boss.mid"
    };
    static String[] mimeTypes = {
        "audio/midi", "audio/midi", "audio/midi"
    };
    Player player;
    int position = 0;
    int state = 0;

    public MidiPlayer() {
        loadTrack(0); // load track 0 by default
    }

    public void loadTrack(int trackId) {
        InputStream stream = "".getClass().getResourceAsStream("/mid" + "/" + trackNames[trackId]);
        try {
            player = Manager.createPlayer(stream, mimeTypes[trackId]);
            player.realize();
            player.prefetch();
            player.setLoopCount(-1); // loop indefinitely
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With music off, the current player is left untouched.
     */
    public void play(int trackId) {
        if (MainCanvas.musicOn) {
            stopPlayer();
            loadTrack(trackId);
            try {
                player.start();
            } catch (MediaException e) {
            } catch (Exception e) {
            }
        }
    }

    public final void stopPlayer() {
        try {
            player.stop();
            player.deallocate();
            player.close();
        } catch (Exception e) {
        }
    }

    /**
     * Unlike stopPlayer, this skips stop and deallocate and lets exceptions reach the caller.
     */
    public final void closePlayer() {
        player.close();
    }
}
