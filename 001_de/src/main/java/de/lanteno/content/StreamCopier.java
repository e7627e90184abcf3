package de.lanteno.content;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copying between streams and closing them. Null streams are ignored when closing.
 */
public final class StreamCopier {

    private static final Logger logger = LoggerFactory.getLogger(StreamCopier.class);

    private StreamCopier() {
    }

    /**
     * Copies everything the input holds to the output through a buffer of the given size; neither
     * stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out, long bufferSize, ByteUnit unit) throws IOException {
        byte[] buffer = new byte[(int) Math.max(1, Math.min(Integer.MAX_VALUE - 8, unit.toBytes(bufferSize)))];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Closes the stream and passes on the error of closing it.
     */
    public static void close(Closeable closeable) throws IOException {
        if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * Closes the stream; an error of closing it is only logged.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            close(closeable);
        } catch (IOException e) {
            logger.debug("error closing {}", closeable, e);
        }
    }
}
