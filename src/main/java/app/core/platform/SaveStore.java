package app.core.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The save records, one RMS record store each, holding a single record. create starts a record,
 * the writes fill it and close stores it; open loads the record for the reads. A store exists
 * only once a record has been written to it.
 */
public class SaveStore {
    static DataOutputStream out;
    static ByteArrayOutputStream bytes;
    static DataInputStream in;
    static String name;

    public static boolean exists(String storeName) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when there are no stores at all.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(storeName)) {
                return true;
            }
        }
        return false;
    }

    /** Loads the record of the store; false, with nothing to read, when it was never written. */
    public static boolean open(String storeName) {
        // Stores any record begun by create and ends an earlier read first.
        close();
        if (!exists(storeName)) {
            return false;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            // Record 1 is the first one added; each store holds only that record.
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            in = new DataInputStream(new ByteArrayInputStream(record == null ? new byte[0] : record));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts a new record for the store; size is the expected length in bytes. */
    public static void create(String storeName, int size) {
        // A record still under way is stored before the new one starts.
        close();
        name = storeName;
        // size is only the starting capacity; the buffer grows past it.
        bytes = new ByteArrayOutputStream(size);
        out = new DataOutputStream(bytes);
    }

    public static void writeByte(int value) {
        try {
            out.writeByte(value);
        } catch (IOException e) {
        }
    }

    public static void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
        }
    }

    public static byte readByte() {
        try {
            // Reading past the end of the record, or with no record open, gives 0.
            return in.readByte();
        } catch (Exception e) {
            return 0;
        }
    }

    public static int readInt() {
        try {
            return in.readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Stores a record begun by create, and ends any reading. */
    public static void close() {
        if (out != null) {
            try {
                byte[] record = bytes.toByteArray();
                RecordStore store = RecordStore.openRecordStore(name, true);
                // The first close on a new store adds record 1; later closes overwrite it, so the
                // store keeps a single record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared even when storing failed, so a record that failed to store is lost.
        out = null;
        bytes = null;
        in = null;
    }

}
