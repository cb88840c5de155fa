package engine.core.util;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player, one track at a time, driven in the order its callers use: music on is
 * playFile then ensurePlaying, music off is pause then release, and a restart is pause, release,
 * playFile, ensurePlaying. So playFile starts a track, ensurePlaying makes sure the prepared track
 * is playing, pause halts it and release closes it.
 */
public class MidiPlayer {
    static Player player;

    /** MIDP's Manager needs no device to be opened: the locator and channel count go unused. */
    public static void open(String locator, int channels) {
    }

    public static void playFile(String path, String mimeType) throws Exception {
        // Any previous track is closed first, so only one player exists.
        release();
        InputStream in = MidiPlayer.class.getResourceAsStream(path);
        player = Manager.createPlayer(in, mimeType);
        // Realized and prefetched here, so that ensurePlaying later only has to start it.
        player.realize();
        player.prefetch();
        player.start();
    }

    /** The loop count is set on a halted player, as MIDP requires, and a playing track goes on. */
    public static void setLooping(boolean looping) throws Exception {
        if (player != null) {
            boolean playing = isPlaying();
            pause();
            // -1 loops without end; 1 plays once.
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

    public static void ensurePlaying() throws Exception {
        // A closed player cannot start again, and a started one needs nothing.
        if (player != null && player.getState() != Player.STARTED && player.getState() != Player.CLOSED) {
            player.start();
        }
    }

    public static void pause() throws Exception {
        if (player != null && player.getState() == Player.STARTED) {
            player.stop();
        }
    }

    public static void release() throws Exception {
        if (player != null) {
            // Cleared after closing, so later calls see no track.
            player.close();
            player = null;
        }
    }

    public static boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
