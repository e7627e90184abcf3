/*
 * Wraps a native reference-counted buffer. create builds one over existing data with a Java free
 * callback, ref adds a reference, unref drops this one, and get_ref_count reports how many remain.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.jni.Block;
import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

@Imports("libavutil/buffer.h")
public class AVBufferRef extends Struct<AVBufferRef> {
    public static final long SIZEOF = SIZEOF();

    protected AVBufferRef(long ptr) {
        super(ptr);
    }

    @NativeBinding
    private static native long SIZEOF();

    public static AVBufferRef create(Pointer<Byte> data, int size, AVUtilLib.FreeAVBufferCallback free, int flags) {
        // The wrapper is constructed before its heap block exists, so it gets a one-slot array
        // that is filled with its own block right after.
        Block[] held = new Block[1];
        Block cb = Block.heapBlock(new FreeCallbackWrapper(free, held));
        held[0] = cb;
        Pointer p = AVUtilLib.av_buffer_create_b(data, size, cb, flags);
        if (p == null) {
            // Creation returned null, so the callback block is released here instead of staying
            // held.
            cb.release();
            throw new FFmpegException("unable to create buffer");
        } else {
            return (AVBufferRef) p.get();
        }
    }

    public AVBufferRef ref() {
        Pointer p = AVUtilLib.av_buffer_ref(ptr);
        return p == null ? null : (AVBufferRef) p.get();
    }

    public void unref() {
        AVUtilLib.av_buffer_unref(PPointer.pointingTo(ptr).collect());
    }

    public int get_ref_count() {
        return AVUtilLib.av_buffer_get_ref_count(ptr);
    }
}
