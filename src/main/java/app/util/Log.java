/*
 * Writes debug messages, one per line, to standard output.
 */
package app.util;

public class Log {
    public static void debug(String message) {
        System.out.println(message);
    }
}
