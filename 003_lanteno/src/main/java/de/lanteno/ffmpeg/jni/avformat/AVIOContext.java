/*
 * Wraps a native I/O context struct. alloc_context asks AVFormatLib to build one around a Java
 * Channel and returns the struct behind the resulting pointer. safeFree tears it down. The native
 * struct size is read once, when the class is initialized.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

import java.nio.channels.Channel;

@PlatformTarget(name = "libavformat/avio.h")
public class AVIOContext extends Struct<AVIOContext> {

    public static final long SIZEOF;

    protected AVIOContext(long ptr) {
        super(ptr);
    }

    @NativeOnly
    private static native long SIZEOF();

    static {
        SIZEOF = SIZEOF();
    }

    public native Pointer<?> buffer();

    /**
     * The channel, buffer size and write flag go straight to AVFormatLib.createIoContext, and the
     * returned pointer is dereferenced without a null check.
     */
    public static AVIOContext alloc_context(final Channel ch, final int bufferSize, final int writeFlag) {
        Pointer<AVIOContext> ptr = AVFormatLib.createIoContext(ch, bufferSize, writeFlag);
        return ptr.get();
    }

    /**
     * Frees the context's buffer with av_free before freeing the context itself, and does nothing
     * for a null or zero pointer. It returns null in every case, so a caller can overwrite its own
     * reference with the result.
     */
    public static Pointer<AVIOContext> safeFree(final Pointer<AVIOContext> pointer) {
        if (pointer != null && pointer.getPeer() != 0) {
            final Pointer<?> buffer = pointer.get().buffer();
            if (buffer != null && buffer.getPeer() != 0) {
                AVUtilLib.av_free(buffer);
            }
            AVFormatLib.avio_free_context(pointer);
        }
        return null;
    }
}
