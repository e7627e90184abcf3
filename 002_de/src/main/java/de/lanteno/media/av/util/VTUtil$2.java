/*
 * Release callback for single-plane pixel buffer bytes: when invoked, it releases the backing
 * MediaBuffer and then drops its own KeepAlive registration.
 */
package de.lanteno.media.av.util;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.quartzcore.QuartzCore;
import de.lanteno.jna.KeepAlive;
import de.lanteno.media.codec.MediaBuffer;

final class VTUtil$2 implements QuartzCore.CVPixelBufferReleaseBytesCallback {

    final MediaBuffer buffer;

    VTUtil$2(MediaBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void invoke(Pointer releaseRefCon, Pointer dataPtr) {
        buffer.release();
        KeepAlive.release(this);
    }
}
