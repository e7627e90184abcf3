package de.lanteno.media.av;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers to release media buffers.
 */
public class BufferReleaser {
	private static Logger LOG = LoggerFactory.getLogger(BufferReleaser.class);

    public static void release(Frame buffer) {
        if (buffer != null) {
            try {
                buffer.release();
            } catch (Exception e) {
                LOG.error("failed releasing buffer", e);
            }
        }
    }

    /**
     * Unlike release(), exceptions propagate and stop at the first failing buffer. A null element
     * throws NullPointerException.
     */
    public static <T extends Iterable<Frame>> T releaseAll(T mediaBuffers) {
        for (Frame mediaBuffer : mediaBuffers) {
            mediaBuffer.release();
        }
        return mediaBuffers;
    }
}
