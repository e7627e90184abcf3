package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

/**
 * Java view of a native output format; only its flags are exposed, and SIZEOF is taken from the
 * native struct.
 */
@Include("libavformat/avformat.h")
public class AVOutputFormat extends Struct<AVOutputFormat> {


	public final static long SIZEOF = SIZEOF();



	protected AVOutputFormat(long ptr) {
		super(ptr);
	}



	@SizeOf
	private static native long SIZEOF();

	
	/**
	 * Can use flags: AVFMT_NOFILE, AVFMT_NEEDNUMBER, AVFMT_GLOBALHEADER, AVFMT_NOTIMESTAMPS, 
	 * AVFMT_VARIABLE_FPS, AVFMT_NODIMENSIONS, AVFMT_NOSTREAMS, AVFMT_TS_NONSTRICT, AVFMT_TS_NEGATIVE
	 */
	public native int flags();
	
	
	/**
	 * @see #flags()
	 */
	public native void flags(int i);

}
