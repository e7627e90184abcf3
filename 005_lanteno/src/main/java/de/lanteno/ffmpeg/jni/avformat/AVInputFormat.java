/*
 * Wraps a native input format description, such as one from av_find_input_format. Only its name
 * and struct size are exposed.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Include("libavformat/avformat.h")
public class AVInputFormat extends Struct<AVInputFormat> {


	public final static long SIZEOF = SIZEOF();


	protected AVInputFormat(long ptr) {
		super(ptr);
	}


	public native String name();

	
	@SizeOf private static native long SIZEOF();
}
