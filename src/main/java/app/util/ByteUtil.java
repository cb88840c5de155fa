/*
 * Reads a signed byte as unsigned, 0 to 255.
 */
package app.util;

public class ByteUtil {
    public static int toUnsigned(byte value) {
        // Byte -1 gives 255.
        return value & 0xFF;
    }
}
