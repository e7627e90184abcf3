/*
 * Wraps a native filter context from a libavfilter graph. It exposes the filter's input links,
 * plus the buffer source and sink calls that push frames in and pull filtered frames out.
 */
package de.lanteno.ffmpeg.jni.avfilter;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.jni.Include;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Struct;

@Include("libavfilter/avfilter.h")
public class AVFilterContext extends Struct<AVFilterContext> {


	private AVFilterContext(long ptr) {
		super(ptr);
	}


	public native PPointer<AVFilterLink> inputs();


	/**
	 * A null frame reaches the native call as a null pointer. The error code goes through
	 * FFmpegException.check.
	 */
	public void add_frame_flags(AVFrame frame, int flags) {
		int err = AVFilterLib.av_buffersrc_add_frame_flags(ptr, (frame == null ? null : frame.ptr), flags);
		FFmpegException.check(err);
	}


	/**
	 * Returns the native code unchecked, so the caller must test it. The frame must not be null,
	 * because its ptr is read directly.
	 */
	public int get_frame(AVFrame frame) {
		return AVFilterLib.av_buffersink_get_frame(ptr, frame.ptr);
	}

}
