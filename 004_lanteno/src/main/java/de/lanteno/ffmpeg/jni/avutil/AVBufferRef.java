/*
 * Builds reference-counted native buffers around memory the Java side already owns, and attaches a
 * Java callback that releases that memory. fromMediaBuffer takes a hold on an AvProfiler's single
 * ByteBuffer and hands the release step to fromBytePointer as the free callback. ref and unref
 * then add or drop native references to the same data.
 */
package de.lanteno.ffmpeg.jni.avutil;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.nio.ByteBuffer;

@NativeHeader(value = {"libavutil/buffer.h"})
public class AVBufferRef extends Struct<AVBufferRef> {

    public static final long SIZEOF = SIZEOF();

    protected AVBufferRef(long address) {
        super(address);
    }

    @NativeFunction
    private static native long SIZEOF();

    // Checks that the profiler is valid and holds exactly one ByteBuffer. It then acquires the
    // profiler before the native buffer exists, and passes profiler::release as onFree. The size
    // is the buffer's limit, not its capacity: a buffer with capacity 4096 and limit 1000 yields a
    // 1000-byte AVBufferRef.
    public static AVBufferRef fromMediaBuffer(AvProfiler profiler, int flags) {
        Preconditions.checkArgument(FlowControl.isValid(profiler));
        ByteBuffer[] buffers = profiler.getBuffers();
        Preconditions.checkArgument(buffers.length == 1);
        profiler.acquire();
        try {
            return fromBytePointer(Pointer.fromByteBuffer(buffers[0]).asBytePointer(), buffers[0].limit(), profiler::release, flags);
        } catch (FFmpegException e) {
            // If creation fails, no native buffer will ever run the release callback, so release
            // here to balance the acquire above.
            profiler.release();
            throw e;
        }
    }

    public static AVBufferRef fromBytePointer(BytePointer pointer, int size, Runnable onFree, int flags) {
        // onFree is wrapped in a FreeCallback and handed to the native buffer. A null result means
        // the native allocation failed, and it is turned into an FFmpegException.
        Pointer<AVBufferRef> ptr = AVUtilLib.av_buffer_create_cb(pointer, size, new FreeCallback(onFree), flags);
        if (ptr == null) {
            throw new FFmpegException("Failed to create AVBufferRef");
        }
        return ptr.get();
    }

    public AVBufferRef ref() {
        Pointer<AVBufferRef> ptr = AVUtilLib.av_buffer_ref(this.ptr);
        return ptr == null ? null : ptr.get();
    }

    // The native unref takes a pointer-to-pointer, so this.ptr is boxed in a temporary PPointer.
    // That box is freed in finally even if the call throws. After this call, this wrapper must not
    // be used.
    public void unref() {
        final PPointer<AVBufferRef> pp = PPointer.create(this.ptr);
        try {
            AVUtilLib.av_buffer_unref(pp);
        } finally {
            STDLib.free(pp);
        }
    }

    public int get_ref_count() {
        return AVUtilLib.av_buffer_get_ref_count(this.ptr);
    }
}
