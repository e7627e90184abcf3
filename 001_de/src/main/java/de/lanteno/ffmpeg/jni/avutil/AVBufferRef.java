/*
 * Wraps the native reference-counted buffer handle and can create one over Java memory.
 * fromMediaBuffer takes an extra retain on a single-buffer media buffer and hands the matching
 * release to the native free callback, so the memory stays valid until the native side drops its
 * last reference. ref adds a reference and unref drops this one.
 */
package de.lanteno.ffmpeg.jni.avutil;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Include;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;

import java.nio.ByteBuffer;

@Include(header = "libavutil/buffer.h")
public class AVBufferRef
extends Struct<AVBufferRef> {

	public static final long SIZEOF = SIZEOF();
	
	protected AVBufferRef(long ptr) {
		super(ptr);
	}

	@SizeOf
	private static native long SIZEOF();
	
	public static AVBufferRef fromMediaBuffer(final MediaBuffer mb, int flags) {
		// Only media buffers that have data and exactly one ByteBuffer are accepted; the wrapped
		// size is that buffer's limit.
		Preconditions.checkArgument(FlowControl.hasData(mb));
		final ByteBuffer[] buffers = mb.getBuffers();
		Preconditions.checkArgument(buffers.length == 1);
		
		// the media buffer is released again by the free callback of the created AVBufferRef
		mb.retain();
		try {
			Pointer<Byte> ptr = Pointer.<Byte>fromByteBuffer(buffers[0]);
			return AVBufferRef.fromBytePointer(ptr.asBytePointer(), buffers[0].limit(), mb::release, flags);
		} catch (FFmpegException e) {
			// Creation failed, so the free callback will never run; undo the retain here to avoid
			// leaking it.
			mb.release();
			throw e;
		}
	}
	
	public static AVBufferRef fromBytePointer(BytePointer data, int size, Runnable runnable, int av_buffer_flags) {
        Pointer<AVBufferRef> ptr = AVUtilLib.av_buffer_create_cb(data, size, new RunnableFreeCallback(runnable), av_buffer_flags);
        if (ptr == null) {
        	throw new FFmpegException("Failed to create AVBufferRef");
        }
        return ptr.get();
	}
    
	public AVBufferRef ref() {
		Pointer<AVBufferRef> ptr2 = AVUtilLib.av_buffer_ref(ptr);
		return ptr2 == null ? null : ptr2.get();
	}
	
	public void unref() {
		// The native unref takes a pointer to the pointer, so a temporary one is allocated here
		// and freed even if the call throws.
		PPointer<AVBufferRef> ppRef = PPointer.pointingTo(ptr);
		try {
			AVUtilLib.av_buffer_unref(ppRef);
		} finally {
			STDLib.free(ppRef);
		}
	}
	
	public int get_ref_count() {
		return AVUtilLib.av_buffer_get_ref_count(ptr);
	}
}
