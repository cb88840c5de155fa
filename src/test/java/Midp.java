/** Starts MicroEmulator headless once, so that RecordStore, Image and Manager work in tests. */
public class Midp {
    static boolean started;

    public static synchronized void start() {
        if (!started) {
            org.microemu.app.Headless.main(new String[0]);
            started = true;
        }
    }
}
