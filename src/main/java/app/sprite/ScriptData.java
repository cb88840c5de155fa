/*
 * Holds one script resource read from three files that share a base name. These are a name table,
 * a binary file holding section offsets, section types, a length table and a data block, and an
 * extension file read either as strings or as a short grid. Lookups index straight into these
 * arrays, with getInt reading four data bytes as one big-endian int. release sets the arrays to
 * null, so the accessors then throw until the data is loaded again.
 */
package app.sprite;

import app.battle.MathUtil;
import app.engine.ui.ArrayLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class ScriptData {
    int[] counts;
    String fileName;
    boolean loaded = false;
    byte[] data;
    String[] names;
    int[] lengths;
    short[][] grid;
    String[] extraNames;
    int[] offsets;
    byte mode;
    byte step;
    byte[] sectionTypes;

    /**
     * Linear search that returns the first matching index or -1, and name must not be null.
     */
    protected int indexOfName(String name) {
        for (int i = 0; i < this.names.length; i++) {
            if (name.equals(this.names[i])) {
                return i;
            }
        }
        return -1;
    }

    protected int getLength(int index) {
        return this.lengths[index];
    }

    protected byte getByte(int index) {
        return this.data[index];
    }

    /**
     * The & 255 masks keep negative bytes from sign-extending, so bytes 0, 0, 1, 2 give 258, and
     * index + 3 must lie inside data.
     */
    protected int getInt(int index) {
        return ((this.data[index] & 255) << 24) | ((this.data[index + 1] & 255) << 16) | ((this.data[index + 2] & 255) << 8) | (this.data[index + 3] & 255);
    }

    protected void release() {
        if (this.counts != null) {
            this.counts = null;
        }
        if (this.offsets != null) {
            this.offsets = null;
        }
        if (this.names != null) {
            for (int i = 0; i < this.names.length; i++) {
                if (this.names[i] != null) {
                    this.names[i] = null;
                }
            }
            this.names = null;
        }
        if (this.fileName != null) {
            this.fileName = null;
        }
        if (this.data != null) {
            this.data = null;
        }
        if (this.extraNames != null) {
            for (int i = 0; i < this.extraNames.length; i++) {
                if (this.extraNames[i] != null) {
                    this.extraNames[i] = null;
                }
            }
            this.extraNames = null;
        }
        if (this.lengths != null) {
            this.lengths = null;
        }
        if (this.sectionTypes != null) {
            this.sectionTypes = null;
        }
    }

    void loadNames(String filePath) throws IOException {
        this.names = MathUtil.loadStringTable(this.names, filePath, true);
    }

    void load(String filePath) throws IOException {
        InputStream is = getClass().getResourceAsStream(filePath);
        DataInputStream dis = new DataInputStream(is);
        // counts only gets its size here, from a signed byte, and its elements stay 0.
        this.counts = new int[dis.readByte()];
        int sectionCount = dis.readInt();
        this.offsets = new int[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            this.offsets[i] = dis.readInt();
        }
        // the first section has type 0; each stored value belongs to the following section
        this.sectionTypes = new byte[sectionCount];
        // Needs sectionCount of at least 1, or this write throws.
        this.sectionTypes[0] = 0;
        // With sectionCount 3 and stored values 5, 7 and 9, sectionTypes becomes 0, 5, 7 and the 9
        // is read and dropped.
        for (int i = 0; i < sectionCount; i++) {
            if (i != sectionCount - 1) {
                this.sectionTypes[i + 1] = (byte) dis.readInt();
            } else {
                dis.readInt();
            }
        }
        // The length table has its own count, separate from sectionCount.
        int lengthCount = dis.readInt();
        this.lengths = new int[lengthCount];
        for (int i = 0; i < lengthCount; i++) {
            this.lengths[i] = dis.readInt();
        }
        int dataLength = dis.readInt();
        this.data = new byte[dataLength];
        // readFully fills all dataLength bytes or throws EOFException.
        dis.readFully(this.data, 0, dataLength);
        is.close();
        is = null;
        dis = null;
    }

    /**
     * Reads the names, then the script, then the extension, each from basePath plus fileName plus
     * its suffix.
     */
    protected ScriptData(String fileName, boolean extensionHasNames) throws IOException {
        this.fileName = fileName;
        loadNames(new StringBuffer(String.valueOf(ScriptContext.basePath)).append(fileName).append(".stn").toString());
        load(new StringBuffer(String.valueOf(ScriptContext.basePath)).append(fileName).append(".sct").toString());
        // With extensionHasNames set the data-extension file is read as a string table and grid stays null;
        // otherwise it is read as a short grid and extraNames stays null.
        if (extensionHasNames) {
            this.extraNames = MathUtil.loadStringTable(this.extraNames, new StringBuffer(String.valueOf(ScriptContext.basePath)).append(fileName).append(ScriptContext.dataExtension).toString(), true);
            return;
        }
        this.grid = ArrayLoader.load(new StringBuffer(String.valueOf(ScriptContext.basePath)).append(fileName).append(ScriptContext.dataExtension).toString());
    }
}
