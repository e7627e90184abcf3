package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Include(header = "libavformat/avformat.h")
public class AVInputFormat
extends Struct<AVInputFormat> {

	/**
	 * Size of the native struct, read once when the class loads through the SIZEOF native below.
	 */
	public static final long SIZEOF = SIZEOF();
	
	protected AVInputFormat(long ptr) {
		super(ptr);
	}

	/**
     * A comma separated list of short names for the format. New names
     * may be appended with a minor bump.
     */
	native public String name();
	
	@SizeOf
    private static native long SIZEOF();
}
