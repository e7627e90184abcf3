/*
 * Wraps a native I/O context backed by a Java channel. alloc_context delegates to
 * AVFormatLib.allocIOContext, and safeFree releases both the context's data buffer and the context
 * itself.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Include;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

import java.nio.channels.Channel;

@Include("libavformat/avio.h")
public class AVIOContext extends Struct<AVIOContext> {


	public static final long SIZEOF = SIZEOF();



	protected AVIOContext(long ptr) {
		super(ptr);
	}


	@SizeOf private static native long SIZEOF();
	
	
	public native Pointer<?> buffer();
	
	
	public static AVIOContext alloc_context(final Channel channel, final int buffer_size, int write_flag) {
		Pointer<AVIOContext> ioCtx = AVFormatLib.allocIOContext(channel, buffer_size, write_flag);
		return ioCtx.get();
	}


	/**
	 * Safely free the given AVIOContext and return nullptr.
	 */
	public static Pointer<AVIOContext> safeFree(Pointer<AVIOContext> p) {
		// A null or zero-address pointer is a no-op, so repeated calls are harmless once the
		// caller stores the returned null.
		if (p == null || p.getPeer() == 0) {
			return null;
		}
		
		AVIOContext s = p.get();
		
		// free buffer
		Pointer<?> buffer = s.buffer();
		// The buffer is read from the context's fields, so it must be freed before the context is.
		if (buffer != null && buffer.getPeer() != 0) {
			AVUtilLib.av_free(buffer);
		}
		
		// free io context
		AVFormatLib.avio_free_context(p);
		
		// its gone
		return null;
	}

	
}
