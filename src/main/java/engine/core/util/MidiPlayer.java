package engine.core.util;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player, one track at a time, driven in the order its callers use: music on is
 * playFile then stop, music off is pause then resume, and a restart is pause, resume, playFile,
 * stop. So playFile starts a track, stop makes sure the prepared track is playing, pause halts
 * it and resume releases it.
 */
public class MidiPlayer {
    static Player player;

    /** MIDP's Manager needs no device to be opened: the locator and channel count go unused. */
    public static void open(String locator, int channels) {
    }

    public static void playFile(String path, String mimeType) throws Exception {
        resume();
        InputStream in = MidiPlayer.class.getResourceAsStream(path);
        player = Manager.createPlayer(in, mimeType);
        player.realize();
        player.prefetch();
        player.start();
    }

    /** The loop count is set on a halted player, as MIDP requires, and a playing track goes on. */
    public static void setLooping(boolean looping) throws Exception {
        if (player != null) {
            boolean playing = isPlaying();
            pause();
            player.setLoopCount(looping ? -1 : 1);
            if (playing) {
                player.start();
            }
        }
    }

    public static void setVolume(int level) throws Exception {
        if (player != null) {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(level);
            }
        }
    }

    public static void stop() throws Exception {
        if (player != null && player.getState() != Player.STARTED && player.getState() != Player.CLOSED) {
            player.start();
        }
    }

    public static void pause() throws Exception {
        if (player != null && player.getState() == Player.STARTED) {
            player.stop();
        }
    }

    public static void resume() throws Exception {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
