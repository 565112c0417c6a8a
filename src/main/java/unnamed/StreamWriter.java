package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a payload to the given {@link OutputStream}.
 */
public interface StreamWriter {
    /**
     * Write payload body to {@link OutputStream} argument
     * @param out the {@link OutputStream} which will be used to write the body
     */
    void writeTo(OutputStream out) throws IOException;
}
