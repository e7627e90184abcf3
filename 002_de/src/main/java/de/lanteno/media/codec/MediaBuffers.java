/*
 * Releases buffers: one helper skips null and logs failures, the other releases each buffer of an
 * iterable and returns it.
 */
package de.lanteno.media.codec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaBuffers {

    private static Logger LOG = LoggerFactory.getLogger(MediaBuffers.class);

    public static void releaseQuietly(MediaBuffer m) {

        if(m != null) {
            try {
                m.release();
            } catch(Exception e) {
                LOG.error("failed releasing buffer", e);
            }
        }
    }

    public static <T extends Iterable<MediaBuffer>> T releaseAll(T m) {

        // An exception stops the loop and leaves later buffers unreleased.
        for(MediaBuffer mb : m) {
            mb.release();
        }
        return m;
    }
}
