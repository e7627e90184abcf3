/*
 * Wraps a native IO context built on a Java Channel, with a buffer of the requested size, for
 * reading or writing.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

import java.nio.channels.Channel;

@NativeHeader("libavformat/avio.h")
public class AVIOContext extends Struct<AVIOContext> {
	public static final long SIZEOF = SIZEOF();
	protected AVIOContext(long peer) {
		super(peer);
	}

	@NativeFunction
	private static native long SIZEOF();
	
	public native Pointer<?> buffer();
	
	public static AVIOContext alloc_context(Channel ch, int buffer_size, int write_fl) {
		return AVFormatLib.avio_alloc_context(ch, buffer_size, write_fl).get();
	}

	/**
	 * Frees the IO buffer before the context, because buffer() is read through the context. Null
	 * or zero-peer pointers are skipped. Returns null so callers can store the result back.
	 */
	public static Pointer<AVIOContext> safeFree(Pointer<AVIOContext> s) {
		if ((s != null) && (s.getPeer() != 0)) {
			Pointer<?> buffer = s.get().buffer();
			if (buffer != null && buffer.getPeer() != 0) {
				AVUtilLib.av_free(buffer);
			}
			AVFormatLib.avio_free_context(s);
		}
		return null;
	}

	
}
