package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads unsigned numbers from a stream.
 */
public final class StreamUtils {

    /**
     * Reads numBytes bytes as one unsigned number, big-endian unless littleEndian is set.
     *
     * @throws IOException if the stream ends first
     */
    public static int readUnsigned(InputStream in, int numBytes, boolean littleEndian) throws IOException {
        int value = 0;
        for (int i = 0; i < numBytes; i++) {
            int b = in.read();
            if (b == -1) throw new IOException("no more bytes");
            value = littleEndian ? value | (b << (i * 8)) : (value << 8) | b;
        }
        return value;
    }
}
