/*
 * Wraps an FFmpeg byte FIFO. alloc creates it, and write and read move bytes through
 * caller-supplied native buffers. size and space report how many bytes can be read or written.
 * free releases the FIFO through a temporary pointer-to-pointer holder.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.NativeAutoLoad;

@PlatformTarget(name = "libavutil/fifo.h")
@NativeAutoLoad(enabled = false)
public class AVFifo extends Struct<AVFifo> {
    private AVFifo(long peer) {
        super(peer);
    }

    // elements are single bytes, so the element count is the byte capacity
    public static AVFifo alloc(int elementCount) {
        return AVUtilLib.av_fifo_alloc2(elementCount, 1L, 0).get();
    }

    public int size() {
        return AVUtilLib.av_fifo_can_read(ptr);
    }

    public int space() {
        return AVUtilLib.av_fifo_can_write(ptr);
    }

    public void grow(int capacity) {
        FfmpegException.checkError(AVUtilLib.av_fifo_grow2(ptr, capacity));
    }

    /**
     * Returns the native result without checking it, so callers must test for a negative FFmpeg
     * error code. Comparing against space(), or calling grow, helps avoid writing more than fits.
     */
    public int write(Pointer<?> buffer, int nCapacity) {
        return AVUtilLib.av_fifo_write(ptr, buffer, nCapacity);
    }

    public int read(Pointer<?> buffer, int nCapacity) {
        return AVUtilLib.av_fifo_read(ptr, buffer, nCapacity);
    }

    public void reset() {
        AVUtilLib.av_fifo_reset2(ptr);
    }

    public void free() {
        PPointer<AVFifo> fifo = PPointer.pointingTo(ptr);
        try {
            AVUtilLib.av_fifo_freep2(fifo);
        } finally {
            STDLib.free(fifo);
        }
    }
}
