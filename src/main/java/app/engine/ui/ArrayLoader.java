package app.engine.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The .str text tables: a UTF-8 text file, one row a line, each row held as the short[] of its
 * characters. load returns null when the file is missing. Also draws such rows and numbers as text.
 */
public class ArrayLoader {

    /** Reads a UTF-8 resource into its lines, without line ends; null when it is missing. */
    public static String[] readLines(String path) {
        try {
            InputStream in = ArrayLoader.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies until read reports the end of the stream with -1.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            // A trailing newline adds no empty last line, because the loop stops once start passes
            // the end. An empty file gives an empty array, not null.
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                // Strips the carriage return of CRLF line ends.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                lines.addElement(line);
                start = end + 1;
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static short[][] load(String path) {
        String[] lines = readLines(path);
        if (lines == null) {
            return null;
        }
        short[][] rows = new short[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            rows[i] = toShorts(lines[i]);
        }
        return rows;
    }

    public static short[] toShorts(String text) {
        short[] row = new short[text.length()];
        for (int i = 0; i < row.length; i++) {
            // Each UTF-16 char is kept as its 16-bit value, and toString casts it back without
            // loss.
            row[i] = (short) text.charAt(i);
        }
        return row;
    }

    public static String toString(short[] row) {
        // A null row gives empty text.
        if (row == null) {
            return "";
        }
        char[] chars = new char[row.length];
        for (int i = 0; i < row.length; i++) {
            chars[i] = (char) row[i];
        }
        return new String(chars);
    }

    public static void drawText(Canvas2 g, short[] text, int x, int y, int anchor) {
        g.drawString(toString(text), x, y, anchor);
    }

    /** Draws value at the top left, at least digits wide, with leading zeros when zeroPad. */
    public static void drawNumber(Canvas2 g, int value, int x, int y, int digits, boolean zeroPad) {
        String text = String.valueOf(value);
        // Padding never shortens the number: 12345 with digits 3 stays 12345.
        while (zeroPad && text.length() < digits) {
            text = "0" + text;
        }
        g.drawString(text, x, y, 0);
    }

}
