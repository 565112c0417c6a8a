package unnamed;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what ExifParser needs from the Exif segment of a jpeg.
 */
public final class JpegUtils {

    /**
     * Reads the length bytes of Exif (TIFF) data the stream is at and returns their orientation
     * tag, 0 if there is none.
     */
    public static int readSegment(InputStream in, int length) throws IOException {
        byte[] tiff = new byte[length];
        new DataInputStream(in).readFully(tiff);
        return new ExifInterface(new ByteArrayInputStream(tiff)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }
}
