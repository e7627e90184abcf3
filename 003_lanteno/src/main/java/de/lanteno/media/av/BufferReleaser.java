/*
 * Releases media buffers while skipping nulls; for a single buffer, a failed release is logged
 * instead of thrown.
 */
package de.lanteno.media.av;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers to release media buffers.
 */
public class BufferReleaser {
	private static Logger LOG = LoggerFactory.getLogger(BufferReleaser.class);

    public static void release(MediaBuffer buffer) {
        if (buffer != null) {
            try {
                buffer.release();
            } catch (Exception e) {
                LOG.error("failed releasing buffer", e);
            }
        }
    }

    /**
     * Returns its argument so calls can be chained; unlike release, an exception from any buffer
     * ends the loop and propagates to the caller.
     */
    public static <T extends Iterable<MediaBuffer>> T releaseAll(T mediaBuffers) {
        for (MediaBuffer mediaBuffer : mediaBuffers) {
            mediaBuffer.release();
        }
        return mediaBuffers;
    }
}
