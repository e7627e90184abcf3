/*
 * Wraps native reference-counted buffers so that Java-owned memory can be handed to native code.
 * fromMediaBuffer retains a MediaBuffer and wraps its single ByteBuffer through fromBytePointer.
 * That method registers a callback that runs a Runnable when the native side frees the buffer;
 * here the Runnable releases the MediaBuffer, balancing the retain. ref, unref and get_ref_count
 * pass this struct's pointer to AVUtilLib.
 */
package de.lanteno.ffmpeg.jni.avutil;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.nio.ByteBuffer;

@PlatformTarget(name = "libavutil/buffer.h")
public class AVBufferRef extends Struct<AVBufferRef> {

    public static final long SIZEOF;

    protected AVBufferRef(long ptr) {
        super(ptr);
    }

    @NativeOnly
    private static native long SIZEOF();

    static {
        SIZEOF = SIZEOF();
    }

    /**
     * Adapts a Runnable to the native free-callback interface, so free() simply runs it.
     */
    private static class RunnableFreeCallback implements AVUtilLib.FreeAVBufferCallback {
        private final Runnable r;

        private RunnableFreeCallback(Runnable r) {
            this.r = r;
        }

        @Override
        public void free() {
            r.run();
        }
    }

    /**
     * Requires side data and exactly one ByteBuffer, otherwise it throws IllegalArgumentException.
     * The native buffer's size is that ByteBuffer's limit().
     */
    public static AVBufferRef fromMediaBuffer(MediaBuffer av, int flags) {
        Preconditions.checkArgument(FlowControl.hasSideData(av));
        ByteBuffer[] frms = av.getBuffers();
        Preconditions.checkArgument(frms.length == 1);
        // Retains before creating the native buffer. The free callback av::release undoes the
        // retain later, and the catch below undoes it if creation throws, so the count stays
        // balanced either way.
        av.retain();
        try {
            return AVBufferRef.fromBytePointer(
                    Pointer.fromByteBuffer(frms[0]).asBytePointer(),
                    frms[0].limit(),
                    av::release,
                    flags);
        } catch (FfmpegException exc) {
            av.release();
            throw exc;
        }
    }

    public static AVBufferRef fromBytePointer(
            BytePointer data,
            int size,
            Runnable freeHandler,
            int flags
    ) {
        Pointer<AVBufferRef> ptr = AVUtilLib.av_buffer_create_cb(
                data,
                size,
                new RunnableFreeCallback(freeHandler),
                flags);
        // A null pointer from the native create call means failure and becomes an FfmpegException;
        // the callback will then never run, so freeHandler's cleanup is left to the caller.
        if (ptr == null) {
            throw new FfmpegException("Failed to create AVBufferRef");
        }
        return ptr.get();
    }

    /**
     * Returns a wrapper for a new native reference to the same data, or null when the native call
     * returns null.
     */
    public AVBufferRef ref() {
        Pointer<AVBufferRef> ptr = AVUtilLib.av_buffer_ref(this.ptr);
        return ptr == null ? null : ptr.get();
    }

    public void unref() {
        // The unref call takes a pointer to a pointer, so a temporary PPointer holding this.ptr is
        // built and then released in finally, even if unref throws.
        PPointer<AVBufferRef> ptr = PPointer.pointingTo(this.ptr);
        try {
            AVUtilLib.av_buffer_unref(ptr);
        } finally {
            STDLib.release(ptr);
        }
    }

    /**
     * Reads the native reference count for this buffer.
     */
    public int get_ref_count() {
        return AVUtilLib.av_buffer_get_ref_count(ptr);
    }
}
