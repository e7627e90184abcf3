/*
 * Thin wrapper over a native byte FIFO. alloc creates one, size and space report filled and free
 * bytes, and grow enlarges it, throwing on a negative native result. The generic read and write
 * copy data out and in through an optional function pointer, reset empties the FIFO, and free
 * releases it. After free, no other method may be called.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.jni.Imports;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

@Imports("libavutil/fifo.h")
public class AVFifoBuffer extends Struct<AVFifoBuffer> {
    private AVFifoBuffer(long ptr) {
        super(ptr);
    }

    public static AVFifoBuffer alloc(int initialSize) {
        return AVUtilLib.av_fifo_alloc(initialSize).get();
    }

    public int size() {
        return AVUtilLib.av_fifo_size(ptr);
    }

    public int space() {
        return AVUtilLib.av_fifo_space(ptr);
    }

    public void grow(int size) {
        FFmpegException.checkError(AVUtilLib.av_fifo_grow(ptr, size));
    }

    public int generic_write(Pointer<?> src, int size, /* function pointer */ Pointer<?> func) {
        return AVUtilLib.av_fifo_generic_write(ptr, src, size, func);
    }

    public int generic_read(Pointer<?> dest, int bufSize, /* function pointer */ Pointer<?> func) {
        return AVUtilLib.av_fifo_generic_read(ptr, dest, bufSize, func);
    }

    public void reset() {
        AVUtilLib.av_fifo_reset(ptr);
    }

    public void free() {
        AVUtilLib.av_fifo_free(ptr);
    }

}
