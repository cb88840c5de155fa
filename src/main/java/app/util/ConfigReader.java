package app.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reader of the data files on the class path (the layout DataInputStream writes).
 * readData reads a block framed as an int length followed by that many bytes.
 */
public class ConfigReader {
    DataInputStream in;

    public void open(String path) throws IOException {
        InputStream stream = ConfigReader.class.getResourceAsStream(path);
        // getResourceAsStream gives null for a missing file; it becomes an IOException, so callers
        // see one failure path.
        if (stream == null) {
            throw new IOException("missing resource " + path);
        }
        in = new DataInputStream(stream);
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public short readUnsignedByte() throws IOException {
        return (short) in.readUnsignedByte();
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public byte[] readBytes(byte[] buffer, int offset, int length) throws IOException {
        // With no buffer, a new one of offset + length bytes is made, so the data lands at offset.
        if (buffer == null) {
            buffer = new byte[offset + length];
        }
        // readFully throws EOFException when the file ends early.
        in.readFully(buffer, offset, length);
        return buffer;
    }

    public byte[] readData() throws IOException {
        return readBytes(null, 0, in.readInt());
    }

    /**
     * Close errors are ignored and in is always cleared, so close can be called twice.
     */
    public void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        in = null;
    }
}
