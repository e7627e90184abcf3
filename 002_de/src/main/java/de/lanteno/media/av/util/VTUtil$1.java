/*
 * Release callback for planar pixel buffer bytes. Depending on freeNativeBuffers, it either
 * releases the backing MediaBuffer or frees the native memory behind each plane's direct buffer,
 * then drops its own KeepAlive registration.
 */
package de.lanteno.media.av.util;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.quartzcore.QuartzCore;
import de.lanteno.jna.KeepAlive;
import de.lanteno.media.codec.MediaBuffer;

import java.nio.ByteBuffer;

final class VTUtil$1 implements QuartzCore.CVPixelBufferReleasePlanarBytesCallback {

    final boolean freeNativeBuffers;
    final MediaBuffer buffer;
    final ByteBuffer[] buffers;

    VTUtil$1(boolean freeNativeBuffers, MediaBuffer buffer, ByteBuffer[] buffers) {
        this.freeNativeBuffers = freeNativeBuffers;
        this.buffer = buffer;
        this.buffers = buffers;
    }

    @Override
    public void invoke(Pointer releaseRefCon, Pointer dataPtr, NativeLong dataSize, NativeLong numberOfPlanes, Pointer planeAddresses) {
        // The two modes exclude each other: when the plane buffers are freed natively, the
        // MediaBuffer is not released here.
        if (!freeNativeBuffers) {
            buffer.release();
        } else {
            for (int i = 0; i < buffers.length; i++) {
                Native.free(Pointer.nativeValue(Native.getDirectBufferPointer(buffers[i])));
            }
        }
        // Runs in both modes, after the memory has been handled.
        KeepAlive.release(this);
    }
}
