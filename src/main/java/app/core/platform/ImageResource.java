package app.core.platform;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An image with its frames, loaded from a ".dat" file on the class path (the name has no
 * leading '/'). Layout, big-endian: short frameCount; frameCount x {short x, y, w, h}, the
 * frame rectangles within the image; then the PNG bytes to the end of the file. With no
 * frames the whole image is frame 0.
 */
public class ImageResource {
    public Image image;
    public short[] frames;

    public static ImageResource load(String name) throws IOException {
        // The leading '/' makes the name absolute from the class path root.
        InputStream stream = ImageResource.class.getResourceAsStream("/" + name);
        if (stream == null) {
            throw new IOException("missing image " + name);
        }
        DataInputStream in = new DataInputStream(stream);
        ImageResource resource = new ImageResource();
        int count = in.readShort();
        // Four shorts per frame: x, y, w, h.
        resource.frames = new short[count * 4];
        for (int i = 0; i < resource.frames.length; i++) {
            resource.frames[i] = in.readShort();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // read gives -1 at the end of the stream, and with a non-empty buffer it never gives 0, so
        // this stops only at the end.
        for (int n; (n = in.read(buffer)) > 0;) {
            png.write(buffer, 0, n);
        }
        in.close();
        byte[] bytes = png.toByteArray();
        resource.image = Image.createImage(bytes, 0, bytes.length);
        // Set after decoding, because the whole-image frame needs the image's size.
        if (count == 0) {
            resource.frames = new short[] {0, 0, (short) resource.image.getWidth(), (short) resource.image.getHeight()};
        }
        return resource;
    }

    public int getFrameCount() {
        // Four shorts a frame, so the short count divided by 4.
        return frames.length >> 2;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getFrameWidth(int frame) {
        // Offset 2 within the frame is w: frame 3 reads index 14.
        return frames[(frame << 2) + 2];
    }
}
