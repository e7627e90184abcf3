package de.lanteno.imageio.turbojpeg;

import de.lanteno.jni.TypedPointer;

/**
 * Wrapper for <code>tjhandle</code>.
 */
public class TurboJPEG$tjhandle
    extends TypedPointer<TurboJPEG$tjhandle>
{

    /**
     * Built by TurboJPEG.createDecompressor once a nonzero handle is returned.
     */
    TurboJPEG$tjhandle(long peer) {
        super(peer, TurboJPEG$tjhandle.class);
    }

}
