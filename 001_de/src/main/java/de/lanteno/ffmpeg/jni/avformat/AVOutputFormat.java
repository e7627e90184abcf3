/*
 * Wraps a native output format struct by its pointer and exposes only its flags, through a native
 * getter and setter.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Include(header = "libavformat/avformat.h")
public class AVOutputFormat
extends Struct<AVOutputFormat> {

	/**
	 * Read once, when the class loads.
	 */
	public static final long SIZEOF = SIZEOF();
	
	@SizeOf
    private static native long SIZEOF();
	
	protected AVOutputFormat(long ptr) {
		super(ptr);
	}

    native public int flags();
    native public void flags(int flags);
}
