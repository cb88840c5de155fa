/** Starts MicroEmulator headless once, so that RecordStore, Image and Manager work in tests. */
public class Midp {
    static boolean started;

    public static synchronized void start() {
        // Headless.main sets up the emulator for the whole JVM, so it runs only once. The method
        // is synchronized so that two threads cannot both start it.
        if (!started) {
            org.microemu.app.Headless.main(new String[0]);
            started = true;
        }
    }

    /** Starts MicroEmulator and deletes every record store, so that no save is left. */
    public static void startWithoutSaves() throws Exception {
        start();
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        // listRecordStores gives null rather than an empty array when there are no stores.
        for (int i = 0; names != null && i < names.length; i++) {
            javax.microedition.rms.RecordStore.deleteRecordStore(names[i]);
        }
    }
}
