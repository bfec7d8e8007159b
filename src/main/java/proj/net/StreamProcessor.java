package proj.net;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Consumes the body of a response.
 */
public interface StreamProcessor {
    /**
     * @param start the offset in the whole file that the stream begins at
     * @param size the whole size, or -1 when unknown
     * @return true when the body was taken in full
     */
    boolean process(InputStream in, OutputStream out, long start, long size, Callback callback);
}
