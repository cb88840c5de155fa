/*
 * Checks MidiPlayer.setLooping against a dynamic Player proxy that refuses setLoopCount while
 * started. The proxy records the player's state and loop count in the test's fields for the
 * asserts to read.
 */
package engine.core.util;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class MidiPlayerTest {
    int state = Player.PREFETCHED;
    int loopCount = 1;

    /** A player that keeps MIDP's rule: the loop count may not be set while it plays. */
    Player player() {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    // Only start, stop, setLoopCount and getState have effects, and every other
                    // call returns null.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("start")) {
                            state = Player.STARTED;
                        } else if (name.equals("stop")) {
                            state = Player.PREFETCHED;
                        } else if (name.equals("setLoopCount")) {
                            if (state == Player.STARTED) {
                                throw new IllegalStateException();
                            }
                            loopCount = ((Integer) args[0]).intValue();
                        } else if (name.equals("getState")) {
                            return Integer.valueOf(state);
                        }
                        return null;
                    }
                });
    }

    @Test
    public void aPlayingTrackIsSetToLoopAndGoesOn() throws Exception {
        MidiPlayer.player = player();
        MidiPlayer.player.start();
        // To pass, setLooping has to call setLoopCount outside the started state and then start
        // the player again. The proxy throws otherwise, and the track must still be playing
        // afterwards.
        MidiPlayer.setLooping(true);
        // -1 is MIDP's loop-forever count.
        assertEquals(-1, loopCount);
        assertEquals(Player.STARTED, state);
    }
}
